package org.webrtc;

/**
 * Stand-in for the native WebRTC library's media stream, which groups remote tracks.
 */
public class MediaStream {

    MediaStream() {
    }
}
