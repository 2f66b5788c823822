package org.belrotra.media;

/**
 * Video codecs, each with its encoding name as an SDP rtpmap line writes it.
 */
public enum VideoCodec {

    VP8("VP8"),
    VP9("VP9"),
    H264("H264");

    /**
     * Here every encoding name equals the constant's name().
     */
    private final String name;

    VideoCodec(String name) {
        this.name = name;
    }

    /**
     * @return The rtpmap encoding name.
     */
    public String getName() {
        return name;
    }
}
