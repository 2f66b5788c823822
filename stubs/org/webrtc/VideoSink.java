package org.webrtc;

/**
 * Stand-in for the native WebRTC library's frame consumer.
 */
public interface VideoSink {

    void onFrame(VideoFrame frame);
}
