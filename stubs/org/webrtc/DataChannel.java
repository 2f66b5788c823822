package org.webrtc;

/**
 * Stand-in for the native WebRTC library's data channel: it is known by its label.
 */
public class DataChannel {

    private final String label;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
