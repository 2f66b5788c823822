package org.webrtc;

import java.util.Map;

/**
 * Stand-in for the native WebRTC library's statistics report, keyed by statistics id.
 */
public class RTCStatsReport {

    private final long timestampUs;
    private final Map<String, RTCStats> stats;

    RTCStatsReport(long timestampUs, Map<String, RTCStats> stats) {
        this.timestampUs = timestampUs;
        this.stats = stats;
    }

    public long getTimestampUs() {
        return timestampUs;
    }

    public Map<String, RTCStats> getStatsMap() {
        return stats;
    }
}
