package org.webrtc;

/**
 * Stand-in for the native WebRTC library's sender of one local track.
 */
public class RtpSender {

    RtpSender() {
    }
}
