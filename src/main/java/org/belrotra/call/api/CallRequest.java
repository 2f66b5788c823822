package org.belrotra.call.api;

import android.os.Parcelable;

import java.util.Date;

import org.webrtc.PeerConnection;

/**
 * An incoming call request with what is needed to connect it.
 */
public interface CallRequest extends Frame, Parcelable {

    String getCaller();

    String getCallee();

    /**
     * @return The time by which the call must be picked up.
     */
    Date getDate();

    /**
     * @return The session ID that both peers signal on.
     */
    String getToken();

    String getRemoteSession();

    PeerConnection.IceServer[] getIceServers();

    /**
     * @return Whether ICE candidates are exchanged one by one.
     */
    boolean isTrickleIce();
}
