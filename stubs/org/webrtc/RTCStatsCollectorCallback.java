package org.webrtc;

/**
 * Stand-in for the native WebRTC library's callback of a statistics request.
 */
public interface RTCStatsCollectorCallback {

    void onStatsDelivered(RTCStatsReport report);
}
