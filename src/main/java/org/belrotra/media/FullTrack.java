package org.belrotra.media;

/**
 * A local media track of a peer configuration.
 */
public interface FullTrack {
}
