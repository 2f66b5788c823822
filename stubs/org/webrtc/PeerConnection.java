/*
 * Answers a remote offer with no real transport behind it; unlike the native library, which calls
 * its observers asynchronously from its own signaling thread, each observer here is called before
 * the triggering method returns, so an observer can be re-entered from inside its own call into
 * this class.
 */
package org.webrtc;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native WebRTC library's peer connection, on the answering side. It parses the
 * remote offer, raises the remote tracks it announces, writes an answer for the same media
 * sections, gathers one host candidate on 127.0.0.1 (a UDP port bound on loopback), reports ICE
 * connected once both descriptions are set and it has a remote candidate, opens the offer's data
 * channel, and reports statistics built from the candidates and the descriptions. No media flows,
 * so every packet and byte counter is zero. Callbacks run on the calling thread.
 */
public class PeerConnection {

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    /**
     * A STUN or TURN server, with the credentials that TURN needs.
     */
    public static class IceServer {

        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(Collections.singletonList(url));
        }

        public static class Builder {

            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {

        public List<IceServer> iceServers;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {

        void onIceConnectionChange(IceConnectionState newState);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onDataChannel(DataChannel dataChannel);

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    /**
     * One m= section of a description.
     */
    private static class Section {
        String media;
        String proto;
        String mid;
        String direction = "sendrecv";
        String msid;
        boolean rtcpMux;
        final List<String> formats = new ArrayList<>();
        final Map<String, String> rtpmaps = new LinkedHashMap<>();
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final RTCConfiguration config;
    private final Observer observer;
    private final List<MediaStreamTrack> localTracks = new ArrayList<>();
    private final List<String[]> remoteCandidates = new ArrayList<>();
    private final String ufrag = token(4);
    private final String pwd = token(22);
    private List<Section> remote;
    private List<Section> local;
    private DatagramSocket socket;
    private IceConnectionState iceState = IceConnectionState.NEW;

    PeerConnection(RTCConfiguration config, Observer observer) {
        this.config = config;
        this.observer = observer;
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        localTracks.add(track);
        return new RtpSender();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        List<Section> sections;
        try {
            if (iceState == IceConnectionState.CLOSED) {
                throw new IllegalStateException("Peer connection is closed");
            }
            // Only an offer is taken, so this stub can only answer; the native connection also
            // takes a remote answer once it has created a local offer.
            if (description.type != SessionDescription.Type.OFFER) {
                throw new IllegalStateException("Called in wrong state: no local offer");
            }
            sections = parse(description.description);
            for (Section section : sections) {
                if (config.rtcpMuxPolicy == RtcpMuxPolicy.REQUIRE && !section.rtcpMux
                        && !section.media.equals("application")) {
                    throw new IllegalArgumentException("rtcp-mux is required for " + section.media);
                }
            }
        } catch (RuntimeException e) {
            sdpObserver.onSetFailure("Failed to set remote offer sdp: " + e.getMessage());
            return;
        }
        remote = sections;
        for (Section section : sections) {
            boolean remoteSends = section.direction.equals("sendrecv")
                    || section.direction.equals("sendonly");
            if (remoteSends && !section.media.equals("application")) {
                String trackId = section.msid != null ? section.msid : section.media + section.mid;
                MediaStreamTrack track = section.media.equals("audio")
                        ? new AudioTrack(trackId) : new VideoTrack(trackId);
                observer.onAddTrack(new RtpReceiver(track), new MediaStream[] {new MediaStream()});
            }
        }
        sdpObserver.onSetSuccess();
    }

    /**
     * The constraints are ignored, and the answer has no a=fingerprint, a=msid or SSRC lines;
     * local tracks only pick each section's direction, whereas a native answer announces its
     * tracks and its DTLS fingerprint.
     */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remote == null) {
            sdpObserver.onCreateFailure("CreateAnswer called without remote offer");
            return;
        }
        StringBuilder sdp = new StringBuilder("v=0\r\n")
                .append("o=- ").append(Math.abs(RANDOM.nextLong())).append(" 2 IN IP4 127.0.0.1\r\n")
                .append("s=-\r\nt=0 0\r\n");
        StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
        for (Section section : remote) {
            bundle.append(' ').append(section.mid);
        }
        sdp.append(bundle).append("\r\n");
        for (Section section : remote) {
            sdp.append("m=").append(section.media).append(" 9 ").append(section.proto);
            for (String format : section.formats) {
                sdp.append(' ').append(format);
            }
            sdp.append("\r\nc=IN IP4 0.0.0.0\r\n")
                    .append("a=ice-ufrag:").append(ufrag).append("\r\n")
                    .append("a=ice-pwd:").append(pwd).append("\r\n")
                    .append("a=setup:active\r\n")
                    .append("a=mid:").append(section.mid).append("\r\n");
            if (section.media.equals("application")) {
                sdp.append("a=sctp-port:5000\r\n");
                continue;
            }
            sdp.append("a=").append(answerDirection(section)).append("\r\n");
            if (section.rtcpMux) {
                sdp.append("a=rtcp-mux\r\n");
            }
            for (Map.Entry<String, String> rtpmap : section.rtpmaps.entrySet()) {
                sdp.append("a=rtpmap:").append(rtpmap.getKey()).append(' ')
                        .append(rtpmap.getValue()).append("\r\n");
            }
        }
        sdpObserver.onCreateSuccess(
                new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        try {
            if (remote == null || description.type != SessionDescription.Type.ANSWER) {
                throw new IllegalStateException("Called in wrong state: no remote offer");
            }
            local = parse(description.description);
        } catch (RuntimeException e) {
            sdpObserver.onSetFailure("Failed to set local answer sdp: " + e.getMessage());
            return;
        }
        sdpObserver.onSetSuccess();
        if (socket == null) {
            gather();
        }
        maybeConnect();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (remote == null) {
            return false;
        }
        String[] fields = candidate.sdp.replaceFirst("^a=", "").split(" ");
        if (fields.length < 8 || !fields[6].equals("typ")) {
            return false;
        }
        remoteCandidates.add(fields);
        maybeConnect();
        return true;
    }

    /**
     * The remote candidate in this report is the first one added, not one from a checked and
     * nominated pair as in the native report.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        if (iceState == IceConnectionState.CONNECTED) {
            String[] remoteCandidate = remoteCandidates.get(0);
            put(stats, "local-candidate", "L0", "address", "127.0.0.1",
                    "port", socket.getLocalPort(), "candidateType", "host", "protocol", "udp");
            put(stats, "remote-candidate", "R0", "address", remoteCandidate[4],
                    "port", Integer.parseInt(remoteCandidate[5]), "candidateType", remoteCandidate[7],
                    "protocol", remoteCandidate[2].toLowerCase());
            put(stats, "candidate-pair", "CP0", "localCandidateId", "L0",
                    "remoteCandidateId", "R0", "state", "succeeded", "nominated", true,
                    "bytesSent", 0L, "bytesReceived", 0L);
            put(stats, "transport", "T0", "selectedCandidatePairId", "CP0",
                    "dtlsState", "connected", "bytesSent", 0L, "bytesReceived", 0L);
        }
        for (Section section : local != null ? local : Collections.<Section>emptyList()) {
            if (section.media.equals("application") || section.formats.isEmpty()) {
                continue;
            }
            String codecId = "C" + section.mid;
            String payloadType = section.formats.get(0);
            String rtpmap = section.rtpmaps.get(payloadType);
            String[] codec = (rtpmap != null ? rtpmap : payloadType + "/90000").split("/");
            put(stats, "codec", codecId, "payloadType", Integer.parseInt(payloadType),
                    "mimeType", section.media + "/" + codec[0], "clockRate", Long.parseLong(codec[1]));
            if (!section.direction.equals("sendonly") && !section.direction.equals("inactive")) {
                put(stats, "inbound-rtp", "IT" + section.mid, "kind", section.media,
                        "mid", section.mid, "codecId", codecId,
                        "packetsReceived", 0L, "bytesReceived", 0L);
            }
            if (section.direction.equals("sendonly") || section.direction.equals("sendrecv")) {
                put(stats, "outbound-rtp", "OT" + section.mid, "kind", section.media,
                        "mid", section.mid, "codecId", codecId, "packetsSent", 0L, "bytesSent", 0L);
            }
        }
        callback.onStatsDelivered(new RTCStatsReport(stats));
    }

    public void close() {
        iceState = IceConnectionState.CLOSED;
        if (socket != null) {
            socket.close();
        }
    }

    public void dispose() {
        close();
        localTracks.clear();
    }

    /**
     * Only a loopback host candidate is gathered and the configured ICE servers are ignored; the
     * native library gathers host candidates on its interfaces plus server-reflexive and relay
     * candidates from those servers.
     */
    private void gather() {
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        try {
            socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            observer.onIceConnectionChange(iceState = IceConnectionState.FAILED);
            return;
        }
        observer.onIceCandidate(new IceCandidate(local.get(0).mid, 0,
                "candidate:1 1 udp 2122260223 127.0.0.1 " + socket.getLocalPort()
                        + " typ host generation 0 ufrag " + ufrag));
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    /**
     * No connectivity check is sent here, whereas the native library waits for a STUN check on a
     * candidate pair to succeed. The data channel gets a label made up from its mid, not the label
     * the remote peer sent when it opened the channel.
     */
    private void maybeConnect() {
        if (iceState != IceConnectionState.NEW || local == null || socket == null
                || remoteCandidates.isEmpty()) {
            return;
        }
        observer.onIceConnectionChange(iceState = IceConnectionState.CHECKING);
        observer.onIceConnectionChange(iceState = IceConnectionState.CONNECTED);
        for (Section section : remote) {
            if (section.media.equals("application")) {
                observer.onDataChannel(new DataChannel("data" + section.mid));
            }
        }
    }

    private String answerDirection(Section offered) {
        boolean canSend = false;
        for (MediaStreamTrack track : localTracks) {
            canSend |= track.kind().equals(offered.media) && track.enabled();
        }
        switch (offered.direction) {
            case "sendonly":
                return "recvonly";
            case "recvonly":
                return canSend ? "sendonly" : "inactive";
            case "inactive":
                return "inactive";
            default:
                return canSend ? "sendrecv" : "recvonly";
        }
    }

    /**
     * Accepts much looser SDP than the native parser: only a first line v=0 and at least one m=
     * line are required, and ICE credentials and fingerprints are neither required nor checked.
     */
    private static List<Section> parse(String sdp) {
        String[] lines = sdp.split("\r?\n");
        if (lines.length == 0 || !lines[0].equals("v=0")) {
            throw new IllegalArgumentException("Expect line: v=");
        }
        List<Section> sections = new ArrayList<>();
        Section section = null;
        for (String line : lines) {
            if (line.startsWith("m=")) {
                String[] fields = line.substring(2).split(" ");
                if (fields.length < 4) {
                    throw new IllegalArgumentException("Invalid media line: " + line);
                }
                section = new Section();
                section.media = fields[0];
                section.proto = fields[2];
                section.mid = String.valueOf(sections.size());
                for (int i = 3; i < fields.length; i++) {
                    section.formats.add(fields[i]);
                }
                sections.add(section);
            } else if (section != null && line.startsWith("a=")) {
                String attribute = line.substring(2);
                String value = attribute.substring(attribute.indexOf(':') + 1);
                if (attribute.startsWith("mid:")) {
                    section.mid = value;
                } else if (attribute.startsWith("msid:")) {
                    section.msid = value.substring(value.indexOf(' ') + 1);
                } else if (attribute.startsWith("rtpmap:")) {
                    section.rtpmaps.put(value.substring(0, value.indexOf(' ')),
                            value.substring(value.indexOf(' ') + 1));
                } else if (attribute.equals("rtcp-mux")) {
                    section.rtcpMux = true;
                } else if (attribute.matches("sendrecv|sendonly|recvonly|inactive")) {
                    section.direction = attribute;
                }
            }
        }
        if (sections.isEmpty()) {
            throw new IllegalArgumentException("No media section");
        }
        return sections;
    }

    private static void put(Map<String, RTCStats> stats, String type, String id,
                            Object... members) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < members.length; i += 2) {
            map.put((String) members[i], members[i + 1]);
        }
        stats.put(id, new RTCStats(type, map));
    }

    private static String token(int length) {
        String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return token.toString();
    }
}
