package org.belrotra.device.channel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the maker's device channel events (part of the in-process cloud stand-in).
 */
public final class ChannelEvents {

    private ChannelEvents() {
    }

    /**
     * Receives the events that it subscribed to by name.
     */
    public interface Listener {

        /**
         * @param channel The ID of the device that sent the event.
         * @param timestamp When the event was delivered, in milliseconds.
         * @param eventName The event's {@code event} field.
         * @param body The whole event.
         * @param synced Whether the event was replayed from history rather than delivered live.
         */
        void onEvent(String channel, long timestamp, String eventName, JSONObject body, boolean synced)
                throws JSONException;
    }
}
