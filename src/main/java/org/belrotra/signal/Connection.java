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
     * Adds a channel listener for this connection.
     */
    void addStatsListener(@Nullable ChannelListener listener);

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
         * A new stream has been added to the connection.
         */
        void onStreamAdded(
                @NonNull Connection channel,
                @NonNull org.belrotra.media.api.Session session,
                @NonNull AudioPreference preference);

        /**
         * A new track has been added to the connection.
         */
        void onTrackAdded(
                @NonNull Connection channel,
                @NonNull FullTrack track,
                @NonNull VideoMetrics preference);

        /**
         * A new data stream has been added to the connection.
         */
        void onDataChannelAdded(
                @NonNull Connection channel,
                @NonNull GainStream dataStream,
                @NonNull VideoPreference preference);

        /**
         * A new marker has been received on the connection.
         */
        void onMarkerReceived(
                @NonNull Connection channel,
                @NonNull Marker marker);

        /**
         * A new sender has been added to the connection.
         */
        void onSenderAdded(
                @NonNull Connection channel,
                @NonNull VideoRenderer sender,
                @NonNull TimedMetrics preference);
    }

    /**
     * Connection channel listener.
     */
    interface ChannelListener {

        /**
         * Called when a data stream is opened.
         */
        void onDataChannelOpened(@NonNull Connection channel, @NonNull GainStream dataStream);

        /**
         * Called when a receiver is opened.
         */
        void onReceiverOpened(@NonNull Connection channel, @NonNull AudioTrack2 sender);

        /**
         * Called when a sender is opened.
         */
        void onSenderOpened(@NonNull Connection channel, @NonNull VideoRenderer sender);

        /**
         * Called when a data stream is closed.
         */
        void onDataChannelClosed(@NonNull Connection channel, @NonNull GainStream dataStream);

        /**
         * Called when a receiver is closed.
         */
        void onReceiverClosed(@NonNull Connection channel, @NonNull AudioTrack2 receiver);

        /**
         * Called when a sender is closed.
         */
        void onSenderClosed(@NonNull Connection channel, @NonNull VideoRenderer sender);
    }
}
