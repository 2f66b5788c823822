package org.webrtc;

/**
 * Stand-in for the native WebRTC library's callbacks of SDP operations.
 */
public interface SdpObserver {

    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
