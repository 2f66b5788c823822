package org.belrotra.signal;

/**
 * Adds byte counters to the packet counters inherited from Metrics.
 */
public interface TimedMetrics extends Metrics {

    /**
     * @return The number of bytes sent.
     */
    Long getBytesSent();

    /**
     * @return The number of bytes received.
     */
    Long getBytesReceived();

    /**
     * @return The frame width.
     */
    Integer getWidth();

    /**
     * @return The frame height.
     */
    Integer getHeight();
}
