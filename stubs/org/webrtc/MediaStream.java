package org.webrtc;

/**
 * Stand-in for the native WebRTC library's media stream: the id that groups remote tracks.
 */
public class MediaStream {

    private final String id;

    MediaStream(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
