/*
 * Adds no members to Codec; its name and size come from Described.
 */
package org.belrotra.signal;

public interface AudioPreference extends Codec {
}
