package org.belrotra.signal;

/**
 * Shared base for codecs and metrics, exposing a name and a size.
 */
public interface Described {

    /**
     * @return The name.
     */
    String getName();

    /**
     * @return The size.
     */
    Long getSize();
}
