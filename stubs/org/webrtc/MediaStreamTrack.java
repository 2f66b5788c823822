package org.webrtc;

/**
 * Stand-in for the native WebRTC library's media track (the engine is native and Android-only).
 * A track has an id, a kind and an enabled flag; no media flows through it.
 */
public class MediaStreamTrack {

    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";

    private final String id;
    private final String kind;
    private boolean enabled = true;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        return id;
    }

    public String kind() {
        return kind;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public void dispose() {
        // Only disables the track here; the real library frees the native track, and later calls
        // on it throw IllegalStateException.
        enabled = false;
    }
}
