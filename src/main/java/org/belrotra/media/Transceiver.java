package org.belrotra.media;

/**
 * A data channel of a peer configuration.
 */
public interface Transceiver {
}
