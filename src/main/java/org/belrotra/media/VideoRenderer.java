/*
 * Wraps a remote WebRTC video track so callers can attach or detach video sinks and switch it on
 * or off; its ID is the track's own.
 */
package org.belrotra.media;

import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

/**
 * Remote video track, rendered to the sinks added to it.
 */
public class VideoRenderer {

    private final VideoTrack track;

    public VideoRenderer(VideoTrack track) {
        this.track = track;
    }

    public String getId() {
        return track.id();
    }

    public void addSink(VideoSink sink) {
        track.addSink(sink);
    }

    public void removeSink(VideoSink sink) {
        track.removeSink(sink);
    }

    public void setEnabled(boolean enabled) {
        track.setEnabled(enabled);
    }
}
