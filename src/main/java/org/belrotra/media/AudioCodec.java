package org.belrotra.media;

/**
 * Audio codecs, each with its encoding name as an SDP rtpmap line writes it.
 */
public enum AudioCodec {

    OPUS("opus"),
    G722("G722"),
    PCMU("PCMU"),
    PCMA("PCMA");

    /**
     * getName returns this string, not name(): OPUS.name() is "OPUS", OPUS.getName() is "opus".
     */
    private final String name;

    AudioCodec(String name) {
        this.name = name;
    }

    /**
     * @return The rtpmap encoding name.
     */
    public String getName() {
        return name;
    }
}
