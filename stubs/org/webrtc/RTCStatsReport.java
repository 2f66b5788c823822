package org.webrtc;

import java.util.Map;

/**
 * Stand-in for the native WebRTC library's statistics report, keyed by statistics id.
 */
public class RTCStatsReport {

    private final Map<String, RTCStats> stats;

    RTCStatsReport(Map<String, RTCStats> stats) {
        this.stats = stats;
    }

    public Map<String, RTCStats> getStatsMap() {
        return stats;
    }
}
