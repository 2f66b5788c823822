package org.belrotra.signal;

import org.json.JSONObject;

/**
 * Signaling channel between the peers of one session.
 */
public interface Signaling {

    /**
     * Starts receiving signals; the listener hears onStarted.
     */
    void start();

    /**
     * Sends a signal to one device, or to the whole session when the device is null.
     */
    void send(String deviceId, JSONObject message);

    /**
     * Attaches the listener of this channel's events.
     */
    void attachListener(Listener listener);

    /**
     * Stops receiving signals; the listener hears onStopped.
     */
    void stop();

    /**
     * Signaling channel events.
     */
    interface Listener {

        /**
         * CallPeer reports its peer connected on this; media connects later, over ICE.
         */
        void onStarted();

        /**
         * CallPeer only logs this.
         */
        void onStopped();

        /**
         * CallPeer passes the error on to its listener's onFailure.
         */
        void onError(Throwable error);

        /**
         * @param from The sending device.
         * @param payload The signal.
         * @param synced Whether the signal was replayed from history.
         */
        void onSignal(String from, JSONObject payload, boolean synced);
    }
}
