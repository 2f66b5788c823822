package org.belrotra.signal;

/**
 * Adds no members to Codec; its name and size come from Described.
 */
public interface VideoPreference extends Codec {
}
