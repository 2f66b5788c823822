package org.belrotra.sdp;

import android.support.annotation.NonNull;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belrotra.media.AudioCodec;
import org.belrotra.media.VideoCodec;

/**
 * Class with static helper methods to filter and modify SDP.
 */
public class SdpMunger {

    /**
     * Argument |sdpDescription| is an SDP which we will modify.
     * Arguments |videoCodecs| and |audioCodecs| are ordered lists with preferred codecs first.
     */
    public static String preferCodecs(
            String sdpDescription,
            @NonNull VideoCodec[] videoCodecs,
            @NonNull AudioCodec[] audioCodecs) {

        List<VideoCodec> preferredVideoCodecs = new ArrayList<>(Arrays.asList(videoCodecs));
        Log.d("SdpUtil", "Preferring video codecs: " + preferredVideoCodecs);
        // Each preferCodec call moves its codec to the front, so going last to first leaves the
        // first codec in front. With VP8 and H264 in that order, H264 moves first, then VP8 ends
        // up ahead of it.
        Collections.reverse(preferredVideoCodecs);

        for (VideoCodec videoCodec : preferredVideoCodecs) {
            sdpDescription = preferCodec(sdpDescription, videoCodec.getName(), false);
        }

        List<AudioCodec> preferredAudioCodecs = new ArrayList<>(Arrays.asList(audioCodecs));
        Log.d("SdpUtil", "Preferring audio codecs: " + preferredAudioCodecs);
        Collections.reverse(preferredAudioCodecs);

        // Audio is processed after video but changes only the m=audio line, so the order between
        // the two does not matter.
        for (AudioCodec audioCodec : preferredAudioCodecs) {
            sdpDescription = preferCodec(sdpDescription, audioCodec.getName(), true);
        }

        return sdpDescription;
    }

    /**
     * Joins the given strings with a given non-null delimiter.
     */
    private static String joinLines(
            Iterable<? extends CharSequence> strings,
            String delimiter, boolean appendLastDelimiter) {

        // An empty input gives an empty string, even when a trailing delimiter is requested.
        Iterator<? extends CharSequence> iterator = strings.iterator();
        if (!iterator.hasNext()) {
            return "";
        }

        StringBuilder builder = new StringBuilder(iterator.next());
        while (iterator.hasNext()) {
            builder.append(delimiter).append(iterator.next());
        }

        if (appendLastDelimiter) {
            builder.append(delimiter);
        }

        return builder.toString();
    }

    /**
     * Returns the line number containing "m=audio|video", or -1 if no such line exists.
     * @param isAudio If true, looks for the audio media type, otherwise looks for the video media type.
     */
    private static int findMediaLineIndex(boolean isAudio, String[] sdpLines) {

        // The trailing space stops a match on longer media names that share the prefix.
        String mediaLinePrefix = isAudio ? "m=audio " : "m=video ";

        for (int i = 0; i < sdpLines.length; ++i) {
            // Only the first matching m= line is found, so later sections of the same media stay
            // unchanged.
            if (sdpLines[i].startsWith(mediaLinePrefix)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the SDP with the payload types of the specified codec moved to the front of the m= line.
     */
    private static String preferCodec(String sdp, String codec, boolean isAudio) {

        // Splitting on CRLF splits nothing in an SDP that uses plain LF, so no m= line is found.
        String[] lines = sdp.split("\r\n");
        int mLineIndex = findMediaLineIndex(isAudio, lines);

        if (mLineIndex == -1) {
            Log.w("SdpUtil", "No mediaDescription line, so can't prefer " + codec);
            return sdp;
        }
        // A list with all the payload types with name |codec|.
        List<String> codecPayloadTypes = new ArrayList<String>();
        // a=rtpmap:<payload type> <encoding name>/<clock rate> [/<encoding parameters>]
        Pattern codecPattern = Pattern.compile(
                "^a=rtpmap:(\\d+) "
                        + codec
                        + "(/\\d+)+[\r]?$");

        // A codec can map to several payload types, and all of them are moved together.
        for (String line : lines) {
            Matcher matcher = codecPattern.matcher(line);
            if (matcher.matches()) {
                codecPayloadTypes.add(matcher.group(1));
            }
        }
        if (codecPayloadTypes.isEmpty()) {
            Log.w("SdpUtil", "No payload types with name " + codec);
            return sdp;
        }

        // Null means the m= line is malformed, so the SDP is returned unchanged.
        String mLineReplacement = replacePayloadTypes(codecPayloadTypes, lines[mLineIndex]);

        if (mLineReplacement == null) {
            return sdp;
        }

        Log.d("SdpUtil", "Change media description from: " + lines[mLineIndex]
                + " to " + mLineReplacement);

        lines[mLineIndex] = mLineReplacement;
        // The SDP is rebuilt with a trailing CRLF, which split dropped.
        return joinLines(Arrays.asList(lines), "\r\n", true /* appendLastDelimiter */);
    }

    private static String replacePayloadTypes(List<String> newPayloadTypes, String mLine) {

        List<String> origLineParts = Arrays.asList(mLine.split(" "));

        // The format of ML should be: m=<media> <port> <proto> <fmt> ...
        final int kHeaderLength = 3;

        // The line needs at least one payload type after the three header fields.
        if (origLineParts.size() <= kHeaderLength) {
            Log.e("SdpUtil", "Wrong SDP media description format: " + mLine);
            return null;
        }

        List<String> header = origLineParts.subList(0, kHeaderLength);
        List<String> unpreferredPayloadTypes
                = new ArrayList<String>(origLineParts.subList(kHeaderLength, origLineParts.size()));
        // removeAll drops the preferred types from the rest, so they appear only once, at the
        // front.
        unpreferredPayloadTypes.removeAll(newPayloadTypes);
        // Reconstruct the line with |newPayloadTypes| moved to the beginning of the payload types.
        List<String> newLineParts = new ArrayList<String>();

        newLineParts.addAll(header);
        newLineParts.addAll(newPayloadTypes);
        newLineParts.addAll(unpreferredPayloadTypes);

        return joinLines(newLineParts, " ", false);
    }
}
