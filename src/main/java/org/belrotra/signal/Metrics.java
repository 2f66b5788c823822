package org.belrotra.signal;

/**
 * Packet counters are boxed Longs, so a missing value can be null.
 */
public interface Metrics extends Described {

    /**
     * @return The number of packets sent.
     */
    Long getPacketsSent();

    /**
     * @return The number of packets received.
     */
    Long getPacketsReceived();
}
