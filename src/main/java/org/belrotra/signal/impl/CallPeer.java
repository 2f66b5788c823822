/*
 * setListener and setRemote must come before start: the listener is called from signaling events
 * and signals are filtered on remoteId. The remote's first offer creates the connection and local
 * audio track, applies the offer, flushes early candidates and sends an answer whose codec order
 * follows the offer's preferences. Local candidates go out one by one with trickle ICE, else in
 * one batch when gathering completes. While ICE is connected, stats are read each second for the
 * remote's listeners and the selected pair is reported once. close stops signaling, disposes the
 * engine objects and reports a failure with a null error.
 */
package org.belrotra.signal.impl;

import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belrotra.media.AudioCodec;
import org.belrotra.media.AudioTrack2;
import org.belrotra.media.GainStream;
import org.belrotra.media.VideoCodec;
import org.belrotra.media.VideoRenderer;
import org.belrotra.sdp.SdpMunger;
import org.belrotra.sdp.SignalJson;
import org.belrotra.signal.AudioPreference;
import org.belrotra.signal.Connection;
import org.belrotra.signal.Marker;
import org.belrotra.signal.NamedItem;
import org.belrotra.signal.Peer;
import org.belrotra.signal.Session;
import org.belrotra.signal.Signaling;
import org.belrotra.signal.TimedMetrics;
import org.belrotra.signal.VideoPreference;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

/**
 * The callee's WebRTC peer: answers the remote's offer over the signaling channel and exposes the
 * remote participant as one Connection. Every engine callback is handled on the handler.
 */
public class CallPeer implements Peer {

    private static final String TAG = "CallPeer";
    /**
     * Period of the stats loop; the first read also waits this long after ICE connects.
     */
    private static final long STATS_INTERVAL_MS = 1000;

    private final Handler handler;
    private final String id;
    private final String localId;
    private final Signaling signaling;
    private final PeerConfigBuilder config;
    private final PeerConnectionFactory factory;
    private final ConnectionReporter reporter;
    /**
     * Filled from the offer's optional codec object and applied to the answer; they stay empty if
     * the offer has none.
     */
    private final List<VideoCodec> videoCodecs = new ArrayList<>();
    private final List<AudioCodec> audioCodecs = new ArrayList<>();
    /**
     * Used only without trickle ICE, to send all local candidates in one message when gathering
     * completes.
     */
    private final List<IceCandidate> localCandidates = new ArrayList<>();
    /**
     * Remote candidates that arrive before the offer is applied; the engine refuses candidates
     * before a remote description, so they wait here.
     */
    private final List<IceCandidate> pendingCandidates = new ArrayList<>();
    /**
     * An empty media session passed as the local stream in outbound audio stats.
     */
    private final org.belrotra.media.api.Session localStream = new org.belrotra.media.api.Session() {
    };
    /**
     * Kept as one instance so removeCallbacks can cancel exactly what postDelayed scheduled.
     */
    private final Runnable statsReader = this::readStats;

    private PeerListener listener;
    private String remoteId;
    private RemoteConnection remote;
    private PeerConnection connection;
    private AudioSource audioSource;
    private AudioTrack audioTrack;
    /**
     * The offer's and the answer's SDP text, kept to read ice-ufrag and ice-pwd for the remote and
     * local endpoints of the session.
     */
    private String offerSdp;
    private String answerSdp;
    private boolean remoteDescriptionSet;
    private boolean connected;
    /**
     * Makes the reporter hear of the connection once per peer, though stats repeat every second.
     */
    private boolean reported;
    /**
     * Set by close; post() drops queued callbacks once it is true, and a second close returns at
     * once.
     */
    private boolean closed;
    private long connectedAt;

    /**
     * @param remoteSession The remote's session of an outgoing call; null for incoming calls, the
     *                      only ones that this peer answers.
     */
    public CallPeer(Handler handler, String id, String localId, @Nullable String remoteSession,
                    Signaling signaling, PeerConfigBuilder config, PeerConnectionFactory factory,
                    ConnectionReporter reporter) {
        this.handler = handler;
        this.id = id;
        this.localId = localId;
        this.signaling = signaling;
        this.config = config;
        this.factory = factory;
        this.reporter = reporter;
    }

    public void setListener(PeerListener listener) {
        this.listener = listener;
    }

    /**
     * @param remoteId The remote device, the only one whose signals are taken.
     * @param date The call's pickup deadline, which the call session enforces.
     */
    public void setRemote(String remoteId, Date date) {
        this.remoteId = remoteId;
        // From now on only this device's signals are taken; its ID also serves as the
        // participant's ID and name.
        this.remote = new RemoteConnection(remoteId);
    }

    public void start() {
        // Attached before start so it is in place for onStarted and the first signals.
        signaling.attachListener(signalingListener);
        signaling.start();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        Log.d(TAG, "Closing peer: " + id);
        closed = true;
        connected = false;
        // Stops the stats loop before the connection it reads is disposed.
        handler.removeCallbacks(statsReader);
        signaling.stop();
        // connection, audioSource and audioTrack are created together in onOffer, so this one
        // check covers all three.
        if (connection != null) {
            connection.dispose();
            audioTrack.dispose();
            audioSource.dispose();
        }
        // Uses handler.post rather than post(), because post() would drop the task now that closed
        // is true.
        handler.post(() -> listener.onFailure(this, null));
    }

    private final Signaling.Listener signalingListener = new Signaling.Listener() {
        @Override
        public void onStarted() {
            // A started signaling channel counts as the peer being connected; the ICE connection
            // comes later and is reported as onParticipantJoined.
            listener.onConnected(CallPeer.this);
        }

        @Override
        public void onStopped() {
            Log.d(TAG, "Signaling stopped: " + id);
        }

        @Override
        public void onError(Throwable error) {
            listener.onFailure(CallPeer.this, error);
        }

        @Override
        public void onSignal(String from, JSONObject payload, boolean synced) {
            if (closed || !from.equals(remoteId)) {
                Log.w(TAG, "Ignoring signal from '" + from + "'");
                return;
            }
            try {
                // A signal is an offer or a single candidate, and either may also carry a
                // candidates array, the batch form used without trickle ICE.
                if ("offer".equals(payload.optString("type"))) {
                    onOffer(payload);
                } else if ("candidate".equals(payload.optString("type"))) {
                    addRemoteCandidate(SignalJson.jsonToCandidate(payload));
                }
                JSONArray candidates = payload.optJSONArray("candidates");
                for (int i = 0; candidates != null && i < candidates.length(); i++) {
                    addRemoteCandidate(SignalJson.jsonToCandidate(candidates.getJSONObject(i)));
                }
            } catch (JSONException e) {
                Log.e(TAG, "Malformed signal: " + payload, e);
                // A malformed signal fails the call only before the connection exists; afterwards
                // it is just logged.
                if (connection == null) {
                    fail(ErrorCode.INCOMPATIBLE, e.getMessage());
                }
            }
        }
    };

    private void onOffer(JSONObject payload) throws JSONException {
        // Only the first offer is taken; there is no renegotiation.
        if (connection != null) {
            Log.w(TAG, "Offer already taken.");
            return;
        }
        SessionDescription offer = SignalJson.jsonToSessionDescription(payload, "offer");
        JSONObject codec = payload.optJSONObject("codec");
        if (codec != null) {
            SignalJson.parsePreferredCodecs(codec, videoCodecs, audioCodecs);
        }
        PeerConnection.RTCConfiguration rtcConfig =
                new PeerConnection.RTCConfiguration(new ArrayList<>(config.getIceServers()));
        // REQUIRE makes RTP and RTCP share one transport; NEGOTIATE lets the offer decide.
        rtcConfig.rtcpMuxPolicy = config.isRtcpMux()
                ? PeerConnection.RtcpMuxPolicy.REQUIRE : PeerConnection.RtcpMuxPolicy.NEGOTIATE;
        connection = factory.createPeerConnection(rtcConfig, observer);
        audioSource = factory.createAudioSource(new MediaConstraints());
        audioTrack = factory.createAudioTrack(localId + "-audio", audioSource);
        // Added before the offer is applied, so the answer created from it includes local audio.
        connection.addTrack(audioTrack, Collections.singletonList(localId));
        offerSdp = offer.description;
        connection.setRemoteDescription(new Step() {
            @Override
            void succeeded() {
                // Set before the flush so later candidates go straight to the connection; the
                // flush has to wait for the remote description, or the engine would refuse the
                // candidates.
                remoteDescriptionSet = true;
                for (IceCandidate candidate : pendingCandidates) {
                    connection.addIceCandidate(candidate);
                }
                pendingCandidates.clear();
                // The answer can only be created once the offer is applied.
                connection.createAnswer(answerStep, new MediaConstraints());
            }
        }, offer);
    }

    private final Step answerStep = new Step() {
        @Override
        void created(SessionDescription answer) {
            // Codec lines are reordered by the offer's preferences before setting, so the local
            // description and the sent answer are the same text.
            SessionDescription munged = new SessionDescription(answer.type, SdpMunger.preferCodecs(
                    answer.description, videoCodecs.toArray(new VideoCodec[0]),
                    audioCodecs.toArray(new AudioCodec[0])));
            answerSdp = munged.description;
            connection.setLocalDescription(new Step() {
                @Override
                void succeeded() {
                    // Sent only after it is set locally, so the remote never gets an answer that
                    // this side failed to apply.
                    send(() -> SignalJson.sessionDescriptionToJson(munged, "answer", config));
                }
            }, munged);
        }
    };

    private void addRemoteCandidate(IceCandidate candidate) {
        // Before the offer is applied, candidates are queued; afterwards a refused one is only
        // logged.
        if (!remoteDescriptionSet) {
            pendingCandidates.add(candidate);
        } else if (!connection.addIceCandidate(candidate)) {
            Log.w(TAG, "Remote candidate refused: " + candidate);
        }
    }

    private final PeerConnection.Observer observer = new PeerConnection.Observer() {
        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            // Engine callbacks come on WebRTC threads; post() moves each to the handler, so peer
            // state is touched on one thread only.
            post(() -> onIceState(state));
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
            post(() -> {
                // Without trickle ICE the batch goes out once, when gathering completes, as one
                // "candidates" message.
                if (state == PeerConnection.IceGatheringState.COMPLETE && !config.isTrickleIce()) {
                    send(() -> SignalJson.toJsonWithCandidates("candidates", localCandidates));
                }
            });
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            post(() -> {
                if (config.isTrickleIce()) {
                    send(() -> SignalJson.candidateToJson(candidate));
                } else {
                    localCandidates.add(candidate);
                }
            });
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
            // Tracks and channels arriving before ICE connects are stored but not announced to
            // channel listeners; ones arriving while connected are announced at once.
            post(() -> remote.addData(new AudioTrack2(dataChannel), connected));
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
            MediaStreamTrack track = receiver.track();
            post(() -> {
                if (track instanceof VideoTrack) {
                    remote.addVideo(new VideoRenderer((VideoTrack) track), connected);
                } else if (track instanceof AudioTrack) {
                    remote.addAudio(new GainStream((AudioTrack) track), connected);
                }
            });
        }
    };

    private void onIceState(PeerConnection.IceConnectionState state) {
        Log.d(TAG, "ICE connection state: " + state);
        switch (state) {
            case CONNECTED:
            case COMPLETED:
                // CONNECTED and COMPLETED can both arrive, and ICE can reconnect after
                // DISCONNECTED; the flag gives each connected period one join report and one stats
                // loop.
                if (!connected) {
                    connected = true;
                    // Start time of the session handed to listeners and the reporter.
                    connectedAt = System.currentTimeMillis();
                    listener.onParticipantJoined(this, remote);
                    handler.postDelayed(statsReader, STATS_INTERVAL_MS);
                }
                break;
            case FAILED:
                // Only reported to the listener; the peer stays open until close is called.
                fail(ErrorCode.UNREACHABLE, "ICE connection failed");
                break;
            case DISCONNECTED:
                if (connected) {
                    connected = false;
                    handler.removeCallbacks(statsReader);
                    // Listeners hear every track's removal and the lists are emptied before the
                    // participant is reported gone.
                    remote.closeTracks();
                    listener.onParticipantLeft(this, remote);
                }
                break;
            default:
                break;
        }
    }

    private void readStats() {
        // Ends the loop once disconnected; close also clears connected.
        if (!connected) {
            return;
        }
        // The report arrives on an engine thread and is handled on the handler; the next read is
        // scheduled now, not when this report arrives.
        connection.getStats(report -> post(() -> onStats(report)));
        handler.postDelayed(statsReader, STATS_INTERVAL_MS);
    }

    private void onStats(RTCStatsReport report) {
        Map<String, RTCStats> stats = report.getStatsMap();
        for (RTCStats entry : stats.values()) {
            Map<String, Object> members = entry.getMembers();
            // Entries without a kind, such as transport, count as not audio.
            boolean audio = "audio".equals(members.get("kind"));
            // codecId names another entry of the same report; its mimeType, e.g. audio/opus, gives
            // opus once everything up to the last slash is removed. A missing codecId becomes the
            // key "null", which finds nothing, and the entry's type is used as the name.
            RTCStats codec = stats.get(String.valueOf(members.get("codecId")));
            String name = codec != null
                    ? String.valueOf(codec.getMembers().get("mimeType")).replaceFirst("^.*/", "")
                    : entry.getType();
            Metrics metrics = new Metrics(name, members);
            // Inbound stats go to the first remote track of the matching kind; outbound stats are
            // forwarded for audio only, against localStream.
            for (Connection.Listener l : remote.listeners) {
                switch (entry.getType()) {
                    case "transport":
                        l.onTransportStats(remote, metrics);
                        break;
                    case "inbound-rtp":
                        if (audio && !remote.audio.isEmpty()) {
                            l.onRemoteAudioStats(remote, remote.audio.get(0), metrics);
                        } else if (!audio && !remote.video.isEmpty()) {
                            l.onRemoteVideoStats(remote, remote.video.get(0), metrics);
                        }
                        break;
                    case "outbound-rtp":
                        if (audio) {
                            l.onLocalAudioStats(remote, localStream, metrics);
                        }
                        break;
                    default:
                        break;
                }
            }
            // Only a transport entry leads to the selected candidate pair, checked once per entry
            // after the listeners.
            if ("transport".equals(entry.getType())) {
                RTCStats pair = stats.get(String.valueOf(members.get("selectedCandidatePairId")));
                if (pair != null) {
                    onSelectedPair(stats, pair.getMembers());
                }
            }
        }
    }

    private void onSelectedPair(Map<String, RTCStats> stats, Map<String, Object> pair) {
        // The local end takes the answer's ICE credentials and the remote end the offer's; a
        // candidate missing from the report gives a null endpoint.
        Session session = new PeerSession(connectedAt,
                endpoint(stats.get(String.valueOf(pair.get("localCandidateId"))), answerSdp),
                endpoint(stats.get(String.valueOf(pair.get("remoteCandidateId"))), offerSdp));
        for (Connection.Listener l : remote.listeners) {
            l.onSessionChanged(remote, session);
        }
        // Listeners hear the session with every stats read; the reporter hears it only the first
        // time.
        if (!reported) {
            reported = true;
            // The local side is described by localId alone, as both its ID and its name.
            reporter.reportEvent(new NamedItem() {
                @Override
                public String getId() {
                    return localId;
                }

                @Override
                public String getName() {
                    return localId;
                }
            }, remote, session);
        }
    }

    private static Endpoint endpoint(RTCStats candidate, String sdp) {
        if (candidate == null) {
            return null;
        }
        Map<String, Object> members = candidate.getMembers();
        // The port member must be present as a number, or this cast fails.
        return new Endpoint(String.valueOf(members.get("candidateType")),
                String.valueOf(members.get("address")), ((Number) members.get("port")).intValue(),
                iceAttribute(sdp, "ice-ufrag"), iceAttribute(sdp, "ice-pwd"));
    }

    private static String iceAttribute(String sdp, String name) {
        // Takes the first match in the whole SDP, e.g. "a=ice-ufrag:abcd" gives abcd; no match
        // gives null.
        Matcher matcher = Pattern.compile("a=" + name + ":(\\S+)").matcher(sdp);
        return matcher.find() ? matcher.group(1) : null;
    }

    private void fail(ErrorCode code, String message) {
        Log.e(TAG, "Peer error " + code + ": " + message);
        listener.onParticipantError(this, remote, code, message);
    }

    private void send(JsonSignal signal) {
        try {
            // Addressed to the remote device only, never to the whole session.
            signaling.send(remoteId, signal.toJson());
        } catch (JSONException e) {
            Log.e(TAG, "Failed to encode signal.", e);
        }
    }

    /**
     * Runs engine callbacks on the handler, unless the peer was closed in between.
     */
    private void post(Runnable task) {
        handler.post(() -> {
            // Checked when the task runs, not when posted, so callbacks queued before close are
            // dropped too.
            if (!closed) {
                task.run();
            }
        });
    }

    private interface JsonSignal {
        JSONObject toJson() throws JSONException;
    }

    /**
     * One SDP step; a failure means that the offer cannot be applied.
     */
    private abstract class Step implements SdpObserver {

        /**
         * No-op defaults; each step overrides only the callback it expects.
         */
        void created(SessionDescription description) {
        }

        void succeeded() {
        }

        @Override
        public void onCreateSuccess(SessionDescription description) {
            post(() -> created(description));
        }

        @Override
        public void onSetSuccess() {
            post(this::succeeded);
        }

        @Override
        public void onCreateFailure(String error) {
            // Any SDP failure, in creating or in setting, is reported as incompatible.
            post(() -> fail(ErrorCode.INCOMPATIBLE, error));
        }

        @Override
        public void onSetFailure(String error) {
            post(() -> fail(ErrorCode.INCOMPATIBLE, error));
        }
    }

    /**
     * The remote participant and its tracks.
     */
    private static class RemoteConnection implements Connection {

        final String id;
        final List<VideoRenderer> video = new ArrayList<>();
        final List<GainStream> audio = new ArrayList<>();
        final List<AudioTrack2> data = new ArrayList<>();
        /**
         * Event listeners get stats and session updates; channel listeners get track additions and
         * removals.
         */
        final List<Listener> listeners = new ArrayList<>();
        final List<ChannelListener> channelListeners = new ArrayList<>();

        RemoteConnection(String id) {
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return id;
        }

        @Override
        public void addEventListener(@Nullable Listener listener) {
            if (listener != null) {
                listeners.add(listener);
            }
        }

        @Override
        public void addTrackListener(@Nullable ChannelListener listener) {
            if (listener != null) {
                channelListeners.add(listener);
            }
        }

        @Override
        public List<VideoRenderer> getVideoTracks() {
            // Read-only views of the live lists, so callers see later additions and the clearing
            // on disconnect.
            return Collections.unmodifiableList(video);
        }

        @Override
        public List<GainStream> getAudioTracks() {
            return Collections.unmodifiableList(audio);
        }

        void addVideo(VideoRenderer track, boolean announce) {
            video.add(track);
            // announce is the peer's connected flag at the time the track arrived.
            if (announce) {
                for (ChannelListener l : channelListeners) {
                    l.onVideoTrackAdded(this, track);
                }
            }
        }

        void addAudio(GainStream track, boolean announce) {
            audio.add(track);
            if (announce) {
                for (ChannelListener l : channelListeners) {
                    l.onAudioTrackAdded(this, track);
                }
            }
        }

        void addData(AudioTrack2 channel, boolean announce) {
            data.add(channel);
            if (announce) {
                for (ChannelListener l : channelListeners) {
                    l.onDataTrackAdded(this, channel);
                }
            }
        }

        void closeTracks() {
            // Each channel listener hears every removal before the lists are cleared.
            for (ChannelListener l : channelListeners) {
                for (VideoRenderer track : video) {
                    l.onVideoTrackRemoved(this, track);
                }
                for (GainStream track : audio) {
                    l.onAudioTrackRemoved(this, track);
                }
                for (AudioTrack2 channel : data) {
                    l.onDataTrackRemoved(this, channel);
                }
            }
            video.clear();
            audio.clear();
            data.clear();
        }
    }

    /**
     * One statistics entry: a stream's codec and counters, or the transport's.
     */
    private static class Metrics implements TimedMetrics, AudioPreference, VideoPreference, Marker {

        private final String name;
        private final Map<String, Object> members;

        Metrics(String name, Map<String, Object> members) {
            this.name = name;
            this.members = members;
        }

        /**
         * A missing or non-numeric member gives null; any numeric type becomes a long.
         */
        private Long number(String member) {
            Object value = members.get(member);
            return value instanceof Number ? ((Number) value).longValue() : null;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Long getSize() {
            // Adds both directions, counting a missing one as 0, e.g. 1200 sent and no received
            // field gives 1200; never null.
            Long sent = getBytesSent();
            Long received = getBytesReceived();
            return (sent != null ? sent : 0L) + (received != null ? received : 0L);
        }

        @Override
        public Long getPacketsSent() {
            return number("packetsSent");
        }

        @Override
        public Long getPacketsReceived() {
            return number("packetsReceived");
        }

        @Override
        public Long getBytesSent() {
            return number("bytesSent");
        }

        @Override
        public Long getBytesReceived() {
            return number("bytesReceived");
        }

        @Override
        public Integer getWidth() {
            Long width = number("frameWidth");
            return width != null ? width.intValue() : null;
        }

        @Override
        public Integer getHeight() {
            Long height = number("frameHeight");
            return height != null ? height.intValue() : null;
        }
    }

    /**
     * The selected candidate pair of the connection.
     */
    private static class PeerSession implements Session {

        /**
         * Milliseconds since the epoch when ICE last became connected.
         */
        private final long startTime;
        private final Credentials local;
        private final Credentials remote;

        PeerSession(long startTime, Credentials local, Credentials remote) {
            this.startTime = startTime;
            this.local = local;
            this.remote = remote;
        }

        @Override
        public long getStartTime() {
            return startTime;
        }

        @Override
        public Credentials getLocal() {
            return local;
        }

        @Override
        public Credentials getRemote() {
            return remote;
        }
    }

    /**
     * One end of the selected candidate pair.
     */
    private static class Endpoint implements Session.Credentials {

        private final String name;
        private final String address;
        private final int port;
        private final String username;
        private final String password;

        Endpoint(String name, String address, int port, String username, String password) {
            this.name = name;
            this.address = address;
            this.port = port;
            this.username = username;
            this.password = password;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getAddress() {
            return address;
        }

        @Override
        public int getPort() {
            return port;
        }

        @Override
        public String getUsername() {
            return username;
        }

        @Override
        public String getPassword() {
            return password;
        }

        @Override
        public String toString() {
            return name + " " + address + ":" + port;
        }
    }
}
