package org.webrtc;

/**
 * Stand-in for the native WebRTC library's video frame. The stand-in engine carries no media, so
 * no frame is ever made.
 */
public class VideoFrame {

    private VideoFrame() {
    }
}
