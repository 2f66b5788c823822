package org.belrotra.media;

import org.webrtc.AudioTrack;

/**
 * Remote audio track, played out with an adjustable gain.
 */
public class GainStream {

    private final AudioTrack track;

    public GainStream(AudioTrack track) {
        this.track = track;
    }

    public String getId() {
        return track.id();
    }

    /**
     * Sets the playout gain, 1.0 being the original volume.
     */
    public void setGain(double gain) {
        // The gain goes to the remote track unchanged; no range check is made here.
        track.setVolume(gain);
    }

    public void setEnabled(boolean enabled) {
        track.setEnabled(enabled);
    }
}
