package org.belrotra.media;

/**
 * Listener of a local track's state.
 */
public interface StatusListener {

    /**
     * A track state.
     */
    enum State {

        /**
         * The track could not be set up.
         */
        INIT_ERROR
    }

    /**
     * The track entered the given state, with an explanation.
     */
    void onStateChanged(State state, String message);

    /**
     * The track warns of a problem that does not stop it.
     */
    void onWarning(State state, String message);
}
