/*
 * Adds no members; ordering by name comes from Named's default methods.
 */
package org.belrotra.signal;

public interface NamedItem extends Named {
}
