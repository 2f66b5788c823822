package org.webrtc;

/**
 * Stand-in for the native WebRTC library's audio track: it keeps its playout volume.
 */
public class AudioTrack extends MediaStreamTrack {

    private double volume = 1.0;

    AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }

    /**
     * Sets the playout volume, from 0 to 10.
     */
    public void setVolume(double volume) {
        // The volume is only stored here; the real track passes it to native playout.
        this.volume = volume;
    }
}
