package org.belrotra.call.api;

/**
 * A call as signaling refers to it.
 */
public interface Frame {

    /**
     * @return The call ID.
     */
    String getId();
}
