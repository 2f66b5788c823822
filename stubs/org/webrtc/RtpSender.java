package org.webrtc;

/**
 * Stand-in for the native WebRTC library's sender of one local track.
 */
public class RtpSender {

    private final MediaStreamTrack track;

    RtpSender(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
