/*
 * Adds no members; it offers only packet counts plus Described's name and size.
 */
package org.belrotra.signal;

public interface VideoMetrics extends Metrics {
}
