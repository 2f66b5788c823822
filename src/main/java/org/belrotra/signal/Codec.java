/*
 * Adds no members; codecs expose only Described's name and size.
 */
package org.belrotra.signal;

public interface Codec extends Described {
}
