package org.belrotra.signal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import org.belrotra.media.AudioTrack2;
import org.belrotra.media.FullTrack;
import org.belrotra.media.GainStream;
import org.belrotra.media.VideoRenderer;

/**
 * Signaling-level connection view.
 */
public interface Connection extends Named {

    /**
     * Adds an event listener for this connection.
     */
    void addEventListener(@Nullable Listener listener);

    /**
     * Adds a track listener for this connection.
     */
    void addTrackListener(@Nullable ChannelListener listener);

    /**
     * Retrieves a list of connection's video tracks.
     */
    List<VideoRenderer> getVideoTracks();

    /**
     * Retrieves a list of connection's audio tracks.
     */
    List<GainStream> getAudioTracks();

    /**
     * Connection traffic and lifecycle listener.
     */
    interface Listener {

        /**
         * A session has been issued on the signaling channel.
         */
        void onSessionChanged(
                @NonNull Connection channel, @NonNull Session session);

        /**
         * New statistics of the local audio stream.
         */
        void onLocalAudioStats(
                @NonNull Connection channel,
                @NonNull org.belrotra.media.api.Session session,
                @NonNull AudioPreference stats);

        /**
         * New statistics of the local video track.
         */
        void onLocalVideoStats(
                @NonNull Connection channel,
                @NonNull FullTrack track,
                @NonNull VideoMetrics stats);

        /**
         * New statistics of the remote audio track.
         */
        void onRemoteAudioStats(
                @NonNull Connection channel,
                @NonNull GainStream audioTrack,
                @NonNull VideoPreference stats);

        /**
         * New statistics of the transport.
         */
        void onTransportStats(
                @NonNull Connection channel,
                @NonNull Marker marker);

        /**
         * New statistics of the remote video track.
         */
        void onRemoteVideoStats(
                @NonNull Connection channel,
                @NonNull VideoRenderer videoTrack,
                @NonNull TimedMetrics stats);
    }

    /**
     * Listener of the connection's remote tracks.
     */
    interface ChannelListener {

        /**
         * Called when an audio track is added.
         */
        void onAudioTrackAdded(@NonNull Connection channel, @NonNull GainStream audioTrack);

        /**
         * Called when a data track is added.
         */
        void onDataTrackAdded(@NonNull Connection channel, @NonNull AudioTrack2 dataTrack);

        /**
         * Called when a video track is added.
         */
        void onVideoTrackAdded(@NonNull Connection channel, @NonNull VideoRenderer videoTrack);

        /**
         * Called when an audio track is removed.
         */
        void onAudioTrackRemoved(@NonNull Connection channel, @NonNull GainStream audioTrack);

        /**
         * Called when a data track is removed.
         */
        void onDataTrackRemoved(@NonNull Connection channel, @NonNull AudioTrack2 dataTrack);

        /**
         * Called when a video track is removed.
         */
        void onVideoTrackRemoved(@NonNull Connection channel, @NonNull VideoRenderer videoTrack);
    }
}
