/*
 * Tests CallPeer as the receiving endpoint of a single session. Each peer listens on device
 * "rx-<session>" and expects remote "tx-<session>", and the test plays the transmitter through a
 * second SignalChannel in the same session. The transmitter sends offer and candidate JSON, and
 * whatever the peer sends back is collected in toTransmitter. Peer listener callbacks are recorded
 * as text in events, and the reporter lambda collects every reported Session. The tests check the
 * SDP answer, candidate exchange, stats and reports, and that signals from other devices or an
 * offer that cannot be applied produce no connection.
 */
package org.belrotra.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.belrotra.device.channel.DeviceChannel;
import org.belrotra.media.peer.PeerFactory;
import org.belrotra.signal.Connection;
import org.belrotra.signal.Peer;
import org.belrotra.signal.Session;
import org.belrotra.signal.Signaling;
import org.belrotra.signal.impl.CallPeer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The test plays the transmitter over the device channel and a SignalChannel of the same session.
 */
@RunWith(RobolectricTestRunner.class)
public class CallPeerTest {

    /**
     * Audio is sendrecv with opus (111) before PCMU (0), and video is sendonly with VP8 (96)
     * before H264 (100). Both use rtcp-mux, and msid names the tracks "mic" and "screen".
     */
    static final String OFFER = "v=0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111 0\r\na=mid:a\r\na=sendrecv\r\na=rtcp-mux\r\na=msid:s mic\r\n"
            + "a=rtpmap:111 opus/48000/2\r\na=rtpmap:0 PCMU/8000\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96 100\r\na=mid:v\r\na=sendonly\r\na=rtcp-mux\r\na=msid:s screen\r\n"
            + "a=rtpmap:96 VP8/90000\r\na=rtpmap:100 H264/90000\r\n";
    static final String CANDIDATE = "candidate:7 1 udp 2122260223 127.0.0.1 50000 typ host";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<String> events = new ArrayList<>();
    private final List<JSONObject> toTransmitter = new ArrayList<>();
    private final List<Session> reports = new ArrayList<>();
    private Connection connection;

    /**
     * The codec field names H264 and PCMU. The expected answer lists their payload types first, so
     * video reads "100 96" and audio reads "0 111".
     */
    static JSONObject offer(String sdp) throws Exception {
        return new JSONObject().put("type", "offer").put("sdp", sdp)
                .put("codec", new JSONObject("{\"video\":[\"H264\"],\"audio\":[\"PCMU\"]}"));
    }

    static JSONObject candidate() throws Exception {
        return new JSONObject().put("type", "candidate").put("sdpMid", "a").put("sdpMLineIndex", 0)
                .put("candidate", CANDIDATE);
    }

    private static DeviceChannel device(String id) {
        DeviceChannel channel = new DeviceChannel(RuntimeEnvironment.getApplication(), id);
        channel.connect(null);
        return channel;
    }

    /**
     * idle runs only tasks already due and does not move the clock, so the stats test uses idleFor
     * to reach timed work.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * With trickle off, the peer's candidates are expected in one "candidates" message instead of
     * one message per candidate.
     */
    private CallPeer peer(String session, boolean trickle) {
        PeerFactory media = new PeerFactory(RuntimeEnvironment.getApplication(), handler);
        CallPeer peer = new CallPeer(handler, session, "rx-" + session, null,
                new SignalChannel(handler, session, device("rx-" + session)),
                new Peer.PeerConfigBuilder("test").setTrickleIce(trickle).setRtcpMux(true),
                media.getConnectionFactory(), (device, remote, report) -> reports.add(report));
        peer.setListener(new Peer.PeerListener() {
            public void onParticipantError(Peer peer, Connection participant, Peer.ErrorCode code, String message) {
                events.add("error " + code + " " + participant.getId());
            }

            public void onConnected(Peer peer) {
                events.add("connected");
            }

            public void onParticipantJoined(Peer peer, Connection participant) {
                events.add("joined " + participant.getId());
                connection = participant;
            }

            public void onFailure(Peer peer, Throwable error) {
                events.add("failure " + error);
            }

            public void onParticipantLeft(Peer peer, Connection participant) {
                events.add("left " + participant.getId());
            }
        });
        // Only signals from this remote device are acted on; the second test shows that an offer
        // from "intruder" gets no reply.
        peer.setRemote("tx-" + session, new Date());
        // Start plus idle leaves "connected" as the first event before the transmitter sends
        // anything.
        peer.start();
        idle();
        return peer;
    }

    private SignalChannel transmitter(String session, String device) {
        SignalChannel signaling = new SignalChannel(handler, session, device(device));
        signaling.attachListener(new Signaling.Listener() {
            public void onStarted() {
            }

            public void onStopped() {
            }

            public void onError(Throwable error) {
            }

            public void onSignal(String from, JSONObject payload, boolean synced) {
                toTransmitter.add(payload);
            }
        });
        signaling.start();
        idle();
        return signaling;
    }

    @Test
    public void answersTheOfferConnectsAndReportsStatsUntilClosed() throws Exception {
        CallPeer peer = peer("p1", true);
        SignalChannel tx = transmitter("p1", "tx-p1");
        tx.send("rx-p1", offer(OFFER));
        idle();
        // The peer replies with the answer first and then its own candidate, both on the
        // transmitter's channel.
        assertEquals("answer", toTransmitter.get(0).getString("type"));
        String answer = toTransmitter.get(0).getString("sdp");
        // The answer reorders payload types to put the preferred codecs first, and it replies
        // recvonly to the sendonly video section.
        assertTrue(answer, answer.contains("m=video 9 UDP/TLS/RTP/SAVPF 100 96\r\n"));
        assertTrue(answer, answer.contains("m=audio 9 UDP/TLS/RTP/SAVPF 0 111\r\n"));
        assertTrue(answer, answer.contains("a=recvonly\r\n"));
        assertEquals("candidate", toTransmitter.get(1).getString("type"));
        assertTrue(toTransmitter.get(1).getString("candidate").contains(" 127.0.0.1 "));

        // The remote candidate completes the connection, and the participant's track ids come from
        // the offer's msid lines.
        tx.send("rx-p1", candidate());
        idle();
        assertEquals(List.of("connected", "joined tx-p1"), events);
        assertEquals("screen", connection.getVideoTracks().get(0).getId());
        assertEquals("mic", connection.getAudioTracks().get(0).getId());

        List<String> stats = new ArrayList<>();
        connection.addEventListener(new StatsRecorder(stats));
        // After 1100 ms, one stats round arrives in the listed order, and exactly one report
        // carries the candidate's address and port.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(List.of("marker transport", "session host 127.0.0.1:50000",
                "remote audio PCMU", "local audio PCMU", "remote video H264"), stats);
        assertEquals(1, reports.size());
        assertEquals(50000, reports.get(0).getRemote().getPort());
        assertEquals("127.0.0.1", reports.get(0).getLocal().getAddress());

        peer.close();
        idle();
        // Closing the peer is expected to produce onFailure with a null error as the third event.
        assertEquals("failure null", events.get(2));
    }

    @Test
    public void withoutTrickleIceCandidatesGoInOneMessageAndOthersSignalsAreIgnored() throws Exception {
        peer("p2", false);
        // The intruder's offer yields neither a reply nor a new event.
        transmitter("p2", "intruder").send("rx-p2", offer(OFFER));
        idle();
        assertEquals(List.of("connected"), events);
        assertEquals(List.of(), toTransmitter);

        SignalChannel tx = transmitter("p2", "tx-p2");
        JSONObject offer = offer(OFFER);
        // Without trickle, the transmitter's candidates travel inside the offer under
        // "candidates". The peer's second reply then carries its single candidate in the same
        // form.
        offer.put("candidates", new org.json.JSONArray().put(candidate()));
        tx.send("rx-p2", offer);
        idle();
        assertEquals("candidates", toTransmitter.get(1).getString("type"));
        assertEquals(1, toTransmitter.get(1).getJSONArray("candidates").length());
        assertEquals(List.of("connected", "joined tx-p2"), events);
    }

    @Test
    public void anOfferThatCannotBeAppliedIsIncompatible() throws Exception {
        peer("p3", true);
        // Stripping every rtcp-mux line clashes with the peer's rtcp-mux config. The result is an
        // INCOMPATIBLE error naming the remote, with no joined event.
        transmitter("p3", "tx-p3").send("rx-p3", offer(OFFER.replace("a=rtcp-mux\r\n", "")));
        idle();
        assertEquals(List.of("connected", "error INCOMPATIBLE tx-p3"), events);
    }

    /**
     * Each stats callback records a short text using the metric's name. Local video stats are
     * ignored, which is why the expected list has no local video entry.
     */
    static class StatsRecorder implements Connection.Listener {
        private final List<String> stats;

        StatsRecorder(List<String> stats) {
            this.stats = stats;
        }

        public void onSessionChanged(Connection channel, Session session) {
            stats.add("session " + session.getRemote());
        }

        public void onLocalAudioStats(Connection channel, org.belrotra.media.api.Session session,
                                      org.belrotra.signal.AudioPreference metrics) {
            stats.add("local audio " + metrics.getName());
        }

        public void onLocalVideoStats(Connection channel, org.belrotra.media.FullTrack track,
                                      org.belrotra.signal.VideoMetrics metrics) {
        }

        public void onRemoteAudioStats(Connection channel, org.belrotra.media.GainStream audioTrack,
                                       org.belrotra.signal.VideoPreference metrics) {
            stats.add("remote audio " + metrics.getName());
        }

        public void onTransportStats(Connection channel, org.belrotra.signal.Marker marker) {
            stats.add("marker transport");
        }

        public void onRemoteVideoStats(Connection channel, org.belrotra.media.VideoRenderer videoTrack,
                                       org.belrotra.signal.TimedMetrics metrics) {
            stats.add("remote video " + metrics.getName());
        }
    }
}
