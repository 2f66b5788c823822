/*
 * Carries signaling messages for one session over a device channel. Outgoing messages are wrapped
 * in an envelope holding the event name "signal", the session id and the message body. Incoming
 * "signal" events are filtered by session id and passed to the listener on the handler thread.
 * start subscribes and stop unsubscribes, guarded by the connected flag, and both post a lifecycle
 * notice to the listener. attachListener also posts its assignment, so it must be called before
 * start for the listener to be set when the posted onStarted runs.
 */
package org.belrotra.call;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import org.belrotra.device.channel.ChannelEvents;
import org.belrotra.device.channel.DeviceChannel;
import org.belrotra.signal.Signaling;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signal channel carried over the device channel.
 */
class SignalChannel implements Signaling {

    private static final String TAG = "SignalChannel";

    private Handler handler;
    private String sessionId;
    /**
     * Guards against subscribing twice or unsubscribing when not subscribed.
     */
    private boolean connected;
    private Signaling.Listener listener;
    private DeviceChannel channel;

    /**
     * Constructor.
     *
     * @param handler Handler instance.
     * @param sessionId Session ID.
     * @param channel Device channel instance.
     */
    public SignalChannel(@NonNull Handler handler, @NonNull String sessionId,
                         @NonNull DeviceChannel channel) {
        this.handler = handler;
        this.sessionId = sessionId;
        this.channel = channel;
    }

    @Override
    public void start() {
        if (this.connected) {
            Log.w(TAG, "Already started.");
            return;
        }
        // The signalHandler field is subscribed rather than this, and stop passes the same object
        // to unsubscribe.
        channel.subscribe(this.signalHandler, "signal");
        this.connected = true;
        handler.post(() -> onStarted());
    }

    @Override
    public void send(@Nullable String deviceId, @Nullable JSONObject message) {
        try {
            Log.d(TAG, "Sending signal to '" + deviceId + "': " + message);
            JSONObject userEvent = new JSONObject();
            userEvent.put("event", "signal");
            userEvent.put("session", sessionId);
            userEvent.put("body", message);
            // Without a target device the signal is published to the whole session.
            if (deviceId == null) {
                // Publishing reports how many recipients got the message; a count of 0 only logs a
                // warning, as does a false result from a direct send, and neither is reported as
                // an error.
                channel.publish(sessionId, userEvent,
                        delivered -> checkDeliveredCount(message, delivered),
                        cause -> onPublishFailed(message, cause)
                );
            } else {
                channel.send(deviceId, userEvent,
                        delivered -> checkDelivered(message, delivered),
                        cause -> onSendFailed(cause)
                );
            }
        } catch (Exception e) {
            // A failure while building or sending the envelope reaches the listener synchronously
            // on the caller's thread, unlike the posted callbacks.
            this.listener.onError(e);
        }
    }

    @Override
    public void attachListener(@Nullable Signaling.Listener listener) {
        // The assignment is posted so that it runs in handler order, ahead of any onStarted,
        // onStopped or signal dispatch that start posts after it.
        handler.post(() -> setListener(listener));
    }

    @Override
    public void stop() {
        if (!connected) {
            Log.w(TAG, "Not started.");
            return;
        }
        channel.unsubscribe(this.signalHandler);
        this.connected = false;
        handler.post(() -> onStopped());
    }

    private void setListener(Signaling.Listener listener) {
        this.listener = listener;
    }

    private void onStarted() {
        this.listener.onStarted();
    }

    private void onStopped() {
        this.listener.onStopped();
    }

    private static void checkDelivered(JSONObject message, Boolean deliver) {
        if (!deliver) {
            Log.w(TAG, "Message not delivered: " + message);
        }
    }

    private static void checkDeliveredCount(JSONObject message, Integer deliverCount) {
        if (deliverCount <= 0) {
            Log.w(TAG, "Message not delivered: " + message);
        }
    }

    private void onPublishFailed(JSONObject message, Throwable e) {
        Log.e(TAG, "Failed to publish message: " + message, e);
        this.listener.onError(e);
    }

    private void onSendFailed(Throwable e) {
        Log.e(TAG, "Failed to send message.", e);
        this.listener.onError(e);
    }

    /**
     * The adapter is kept in a field so that subscribe and unsubscribe get the same listener
     * object.
     */
    private ChannelEvents.Listener signalHandler = (channel, timestamp, event, body, synced) -> onSignal(channel, timestamp, event, body, synced);

    private void onSignal(String channel, long timestamp, String event, JSONObject body, boolean synced) throws JSONException {
        // getString throws JSONException when "session" is absent, and the exception propagates to
        // the device channel.
        String sessionId = body.getString("session");
        // Ignore signals that belong to other sessions.
        if (this.sessionId.equals(sessionId)) {
            JSONObject payload = body.optJSONObject("body");
            Log.d(TAG, "Received signal from '" + channel + "': " + payload);
            // optJSONObject gives null when "body" is missing, so the listener can receive a null
            // payload; delivery is posted to the handler thread.
            handler.post(() -> dispatchSignal(channel, payload, synced));
        }
    }

    private void dispatchSignal(String channel, JSONObject payload, boolean synced) {
        this.listener.onSignal(channel, payload, synced);
    }

}
