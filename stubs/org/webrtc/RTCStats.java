package org.webrtc;

import java.util.Map;

/**
 * Stand-in for the native WebRTC library's statistics object: a typed set of named members.
 */
public class RTCStats {

    private final String type;
    private final Map<String, Object> members;

    RTCStats(String type, Map<String, Object> members) {
        this.type = type;
        this.members = members;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getMembers() {
        return members;
    }
}
