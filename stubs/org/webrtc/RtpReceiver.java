package org.webrtc;

/**
 * Stand-in for the native WebRTC library's receiver of one remote track.
 */
public class RtpReceiver {

    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
