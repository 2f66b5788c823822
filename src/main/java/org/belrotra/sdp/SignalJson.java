/*
 * Converts WebRTC signaling data between org.json objects and ICE candidate and session
 * description objects, plus a peer configuration's preferred codec lists. Candidates are written
 * and read with the same three keys, sdpMid, sdpMLineIndex and candidate, so jsonToCandidate
 * reverses putCandidateFields. Session descriptions carry their type and SDP text, plus an
 * optional codec object made by preferredCodecsToJson and read back by parsePreferredCodecs into
 * caller-owned lists. On decode, the caller supplies the SDP type instead of it being read from
 * the json.
 */
package org.belrotra.sdp;

import android.util.Log;

import java.util.List;

import org.belrotra.media.AudioCodec;
import org.belrotra.media.VideoCodec;
import org.belrotra.signal.Peer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class SignalJson {

    /**
     * Converts an ICE candidate to a json object.
     */
    public static JSONObject candidateToJson(IceCandidate candidate)
            throws JSONException {
        // The "candidate" type tag is added only here; the entries built by toJsonWithCandidates
        // carry just the three candidate fields.
        JSONObject json = new JSONObject();
        json.put("type", "candidate");
        putCandidateFields(candidate, json);
        return json;
    }

    /**
     * Converts an SDP description to a json object.
     */
    public static JSONObject sessionDescriptionToJson(
            SessionDescription description, String type, Peer.PeerConfigBuilder preferredCodecs)
            throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("sdp", description.description);
        // When preferredCodecsToJson returns null after a JSONException, org.json's put with a
        // null value leaves no "codec" key in the object.
        if (preferredCodecs != null) {
            json.put("codec", preferredCodecsToJson(preferredCodecs));
        }
        return json;
    }

    /**
     * Converts the preferred video and audio codec names of a peer configuration to a json object.
     */
    public static JSONObject preferredCodecsToJson(Peer.PeerConfigBuilder preferredCodecs) {
        try {
            // Codec names are written in the builder's list order; any JSONException drops the
            // whole object and returns null instead of throwing.
            JSONObject json = new JSONObject();
            JSONArray videoCodecs = new JSONArray();

            for (VideoCodec codec : preferredCodecs.getVideoCodecs()) {
                videoCodecs.put(codec.getName());
            }

            JSONArray audioCodecs = new JSONArray();

            for (AudioCodec codec : preferredCodecs.getAudioCodecs()) {
                audioCodecs.put(codec.getName());
            }

            json.put("video", videoCodecs);
            json.put("audio", audioCodecs);
            return json;
        } catch (JSONException e) {
            Log.e("JsonSignal", "Failed to create preferred codec.", e);
            return null;
        }
    }

    /**
     * Converts a Json object to a ICE candidate object.
     */
    public static IceCandidate jsonToCandidate(JSONObject json)
            throws JSONException {
        // getString and getInt throw JSONException when a key is missing, so all three keys
        // written by putCandidateFields must be present.
        return new IceCandidate(
                json.getString("sdpMid"), json.getInt("sdpMLineIndex"),
                json.getString("candidate"));
    }

    /**
     * Converts a Json object to an SDP description object.
     */
    public static SessionDescription jsonToSessionDescription(JSONObject json, String type)
            throws JSONException {
        // The type comes from the argument, not from the json; fromCanonicalForm maps a lowercase
        // form such as "offer" to its enum value.
        return new SessionDescription(
                SessionDescription.Type.fromCanonicalForm(type),
                json.getString("sdp"));
    }

    /**
     * Appends decoded codecs to the two caller lists; when the "video" or "audio" key is missing,
     * optJSONArray returns null and that half is skipped.
     */
    public static void parsePreferredCodecs(
            JSONObject json, List<VideoCodec> extractedVideoPreferences, List<AudioCodec> extractedAudioPreferences) {
        try {
            JSONArray videoCodecArray = json.optJSONArray("video");
            if (videoCodecArray != null) {
                for (int i = 0; i < videoCodecArray.length(); i++) {
                    String codec = videoCodecArray.getString(i);
                    try {
                        // A name that valueOf rejects throws; it is logged and skipped, and the
                        // remaining names are still read.
                        extractedVideoPreferences.add(VideoCodec.valueOf(codec));
                    } catch (Exception e) {
                        Log.w("JsonSignal", "Unknown video codec: " + codec);
                    }
                }
            }

            JSONArray audioCodecArray = json.optJSONArray("audio");
            if (audioCodecArray != null) {
                for (int i = 0; i < audioCodecArray.length(); i++) {
                    String codec = audioCodecArray.getString(i);
                    try {
                        extractedAudioPreferences.add(AudioCodec.valueOf(codec));
                    } catch (Exception e) {
                        Log.w("JsonSignal", "Unknown audio codec: " + codec);
                    }
                }
            }
        } catch (JSONException e) {
            // A JSONException from getString stops all further parsing, but codecs already
            // appended stay in the caller's lists.
            Log.e("JsonSignal", "Failed to process preferred codec .", e);
        }
    }

    private static void putCandidateFields(IceCandidate candidate, JSONObject json)
            throws JSONException {
        json.put("sdpMLineIndex", candidate.sdpMLineIndex);
        json.put("sdpMid", candidate.sdpMid);
        json.put("candidate", candidate.sdp);
    }

    /**
     * Builds one object with the given type and a "candidates" array; for example, two candidates
     * give an array of two objects, each with sdpMLineIndex, sdpMid and candidate.
     */
    public static JSONObject toJsonWithCandidates(String sdpType, List<IceCandidate> candidates)
            throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", sdpType);

        JSONArray jsonEncodedCandidates = new JSONArray();

        for (IceCandidate candidate : candidates) {
            JSONObject jsonCandidate = new JSONObject();
            putCandidateFields(candidate, jsonCandidate);
            jsonEncodedCandidates.put(jsonCandidate);
        }

        json.put("candidates", jsonEncodedCandidates);
        return json;
    }
}
