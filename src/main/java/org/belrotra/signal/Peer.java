package org.belrotra.signal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.belrotra.media.AudioCodec;
import org.belrotra.media.FullTrack;
import org.belrotra.media.Transceiver;
import org.belrotra.media.VideoCodec;
import org.webrtc.PeerConnection;

/**
 * WebRTC peer.
 */
public interface Peer {

    /**
     * An error code of a signaling error.
     */
    enum ErrorCode {

        /**
         * Any other error.
         */
        ERROR,

        /**
         * The remote endpoint could not be reached.
         */
        UNREACHABLE,

        /**
         * The remote endpoint is incompatible.
         */
        INCOMPATIBLE;

    }

    /**
     * Peer connection state.
     */
    enum ConnectionState {

        /**
         * Not connected.
         */
        DISCONNECTED,

        /**
         * Connection establishment in progress.
         */
        CONNECTING,

        /**
         * Connection established.
         */
        CONNECTED
    }

    /**
     * Peer configuration.
     */
    class PeerConfigBuilder {

        /**
         * Set only by the constructor, and no getter reads it.
         */
        private String name;
        /**
         * Can only be set; no getter reads this label.
         */
        private String label;
        private boolean trickleIce;
        private boolean rtcpMux;
        private List<PeerConnection.IceServer> iceServers;
        private List<FullTrack> tracks;
        private List<VideoCodec> videoCodecs;
        private List<org.belrotra.media.api.Session> streams;
        private List<AudioCodec> audioCodecs;
        private List<Transceiver> dataChannels;

        /**
         * Every list starts empty, so the getters never return null.
         */
        public PeerConfigBuilder(String name) {
            this.name = name;
            // Of all the lists, only iceServers can be filled, through addIceServer; the others
            // stay empty.
            iceServers = new ArrayList<>();
            tracks = new ArrayList<>();
            videoCodecs = new ArrayList<>();
            streams = new ArrayList<>();
            audioCodecs = new ArrayList<>();
            dataChannels = new ArrayList<>();
        }

        public List<PeerConnection.IceServer> getIceServers() {
            // A read-only view, so callers see later additions but cannot modify the list.
            return Collections.unmodifiableList(iceServers);
        }

        public PeerConfigBuilder setLabel(String label) {
            this.label = label;
            return this;
        }

        public PeerConfigBuilder setTrickleIce(boolean trickleIce) {
            this.trickleIce = trickleIce;
            return this;
        }

        /**
         * Varargs call appends in argument order and keeps duplicates; an empty call adds nothing.
         */
        public PeerConfigBuilder addIceServer(PeerConnection.IceServer ... iceServers) {
            // A null array makes Arrays.asList throw NullPointerException.
            this.iceServers.addAll(Arrays.asList(iceServers));
            return this;
        }

        public List<FullTrack> getTracks() {
            return Collections.unmodifiableList(tracks);
        }

        public PeerConfigBuilder setRtcpMux(boolean rtcpMux) {
            this.rtcpMux = rtcpMux;
            return this;
        }

        public boolean isTrickleIce() {
            return trickleIce;
        }

        public List<VideoCodec> getVideoCodecs() {
            return Collections.unmodifiableList(videoCodecs);
        }

        public List<org.belrotra.media.api.Session> getStreams() {
            return Collections.unmodifiableList(streams);
        }

        public boolean isRtcpMux() {
            return rtcpMux;
        }

        /**
         * Always empty, so preferredCodecsToJson writes an empty audio array.
         */
        public List<AudioCodec> getAudioCodecs() {
            return Collections.unmodifiableList(audioCodecs);
        }

        public List<Transceiver> getDataChannels() {
            return Collections.unmodifiableList(dataChannels);
        }
    }

    interface PeerListener {

        /**
         * Called when an error occurred on a connection with the peer.
         *
         * @param participant The error-raising connection.
         * @param code The error code.
         * @param message An explanation of the reason.
         */
        void onParticipantError(Peer peer, Connection participant, ErrorCode code, String message);

        /**
         * Called when the peer's signaling was connected.
         */
        void onConnected(Peer peer);

        /**
         * Called when a connection with the remote peer was established.
         */
        void onParticipantJoined(Peer peer, Connection participant);

        /**
         * Called when the peer failed.
         */
        void onFailure(Peer peer, Throwable error);

        /**
         * Connection with the remote peer was removed.
         */
        void onParticipantLeft(Peer peer, Connection participant);
    }

    /**
     * @return The ID of the peer.
     */
    String getId();

    /**
     * Closes this peer.
     */
    void close();
}
