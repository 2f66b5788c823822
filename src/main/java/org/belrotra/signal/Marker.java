package org.belrotra.signal;

/**
 * An empty marker interface.
 */
public interface Marker {
}
