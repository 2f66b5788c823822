/*
 * Tests SdpMunger.preferCodecs and the SignalJson conversions without a live peer connection.
 * Reordering is checked against a small SDP fixture with one audio line and one video line. Cases
 * where nothing can move must return the input unchanged. JSON helpers must round-trip candidates
 * and descriptions, and unknown codec names must be skipped.
 */
package org.belrotra.sdp;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.belrotra.media.AudioCodec;
import org.belrotra.media.VideoCodec;
import org.belrotra.signal.Peer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

@RunWith(RobolectricTestRunner.class)
public class SdpTest {

    /**
     * Both 100 and 101 map to H264, so one preferred codec can move two payload types.
     */
    private static final String SDP = "v=0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111 0\r\n"
            + "a=rtpmap:111 opus/48000/2\r\n"
            + "a=rtpmap:0 PCMU/8000\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96 98 100 101\r\n"
            + "a=rtpmap:96 VP8/90000\r\n"
            + "a=rtpmap:98 VP9/90000\r\n"
            + "a=rtpmap:100 H264/90000\r\n"
            + "a=rtpmap:101 H264/90000\r\n";

    private static String prefer(String sdp, VideoCodec[] video, AudioCodec... audio) {
        return SdpMunger.preferCodecs(sdp, video, audio);
    }

    @Test
    public void preferredCodecsMoveToTheFrontOfTheirMediaLineInOrder() {
        // Video [H264, VP9] turns "96 98 100 101" into "100 101 98 96": the H264 types keep their
        // relative order, VP9's 98 follows, and the unlisted 96 stays last. Audio PCMU turns "111
        // 0" into "0 111".
        String munged = prefer(SDP, new VideoCodec[] {VideoCodec.H264, VideoCodec.VP9}, AudioCodec.PCMU);
        assertEquals(SDP.replace("SAVPF 96 98 100 101", "SAVPF 100 101 98 96")
                .replace("SAVPF 111 0", "SAVPF 0 111"), munged);
    }

    @Test
    public void sdpStaysUnchangedWithoutCodecMediaLineOrWellFormedMediaLine() {
        // No video preference and G722 absent from the SDP, so nothing moves.
        assertEquals(SDP, prefer(SDP, new VideoCodec[0], AudioCodec.G722));
        // Cuts the SDP just before its video line, leaving no m=video line for VP8 to act on.
        String audioOnly = SDP.substring(0, SDP.indexOf("m=video"));
        assertEquals(audioOnly, prefer(audioOnly, new VideoCodec[] {VideoCodec.VP8}));
        // A media line with no payload types after the protocol is left as it is.
        String malformed = SDP.replace("SAVPF 96 98 100 101", "SAVPF");
        assertEquals(malformed, prefer(malformed, new VideoCodec[] {VideoCodec.VP8}));
    }

    @Test
    public void signalsRoundTripThroughJson() throws Exception {
        IceCandidate candidate = new IceCandidate("0", 0, "candidate:1 1 udp 1 127.0.0.1 5000 typ host");
        JSONObject json = SignalJson.candidateToJson(candidate);
        assertEquals("candidate", json.getString("type"));
        assertEquals(candidate.toString(), SignalJson.jsonToCandidate(json).toString());

        JSONObject offer = SignalJson.sessionDescriptionToJson(
                new SessionDescription(SessionDescription.Type.OFFER, SDP), "offer",
                new Peer.PeerConfigBuilder("peer"));
        SessionDescription parsed = SignalJson.jsonToSessionDescription(offer, "offer");
        assertEquals(SessionDescription.Type.OFFER, parsed.type);
        assertEquals(SDP, parsed.description);
        // A PeerConfigBuilder given only a name yields empty video and audio lists under "codec".
        assertEquals("{\"video\":[],\"audio\":[]}", offer.getJSONObject("codec").toString());

        // Puts both candidates in an array under the given key; each element must decode back to
        // the original.
        JSONObject many = SignalJson.toJsonWithCandidates("candidates", Arrays.asList(candidate, candidate));
        assertEquals(2, many.getJSONArray("candidates").length());
        assertEquals(candidate.toString(),
                SignalJson.jsonToCandidate(many.getJSONArray("candidates").getJSONObject(1)).toString());
    }

    @Test
    public void unknownCodecNamesAreSkipped() throws Exception {
        List<VideoCodec> video = new ArrayList<>();
        List<AudioCodec> audio = new ArrayList<>();
        SignalJson.parsePreferredCodecs(
                new JSONObject("{\"video\":[\"AV1\",\"H264\",\"VP8\"],\"audio\":[\"OPUS\",\"speex\"]}"), video, audio);
        assertEquals(Arrays.asList(VideoCodec.H264, VideoCodec.VP8), video);
        assertEquals(Arrays.asList(AudioCodec.OPUS), audio);
    }
}
