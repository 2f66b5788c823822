package org.belrotra.media.api;

/**
 * A media session that local streams are sent in.
 */
public interface Session {
}
