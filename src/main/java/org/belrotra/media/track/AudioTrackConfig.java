/*
 * Holds the optional status listener that PeerFactory notifies, on its handler, when it fails to
 * create the local audio track.
 */
package org.belrotra.media.track;

import org.belrotra.media.StatusListener;

/**
 * Configuration of a local audio track.
 */
public class AudioTrackConfig {

    private StatusListener statusListener;

    public AudioTrackConfig setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
        return this;
    }

    public StatusListener getStatusListener() {
        return statusListener;
    }
}
