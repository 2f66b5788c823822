package org.belrotra.media.api;

/**
 * The local media that calls are made with.
 */
public interface LocalMedia {
}
