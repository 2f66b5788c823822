/*
 * Wraps a WebRTC data channel and names it by the channel's label.
 */
package org.belrotra.media;

import org.webrtc.DataChannel;

/**
 * Remote data channel.
 */
public class AudioTrack2 {

    private final DataChannel channel;

    public AudioTrack2(DataChannel channel) {
        this.channel = channel;
    }

    public String getId() {
        return channel.label();
    }
}
