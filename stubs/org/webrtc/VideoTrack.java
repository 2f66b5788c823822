package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native WebRTC library's video track: it keeps the sinks that frames would be
 * rendered to.
 */
public class VideoTrack extends MediaStreamTrack {

    private final List<VideoSink> sinks = new ArrayList<>();

    VideoTrack(String id) {
        super(id, VIDEO_TRACK_KIND);
    }

    public void addSink(VideoSink sink) {
        // Null is accepted; the library throws.
        if (!sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    List<VideoSink> getSinks() {
        return sinks;
    }
}
