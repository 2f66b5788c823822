package org.belrotra.call.api;

import org.belrotra.media.api.LocalMedia;
import org.belrotra.signal.Peer;
import org.json.JSONObject;

/**
 * Connects calls and hangs them up.
 */
public interface CallService {

    /**
     * Creates and starts the peer of a call.
     */
    Peer createCall(LocalMedia media, CallRequest request, Peer.PeerConfigBuilder peerConfig,
                    Peer.PeerListener listener);

    /**
     * Tells the backend that the call ended, with the reason in the metadata.
     */
    void hangUp(Frame frame, JSONObject metadata);
}
