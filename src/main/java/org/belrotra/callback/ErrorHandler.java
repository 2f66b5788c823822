package org.belrotra.callback;

/**
 * Asynchronous operation error handler.
 */
public interface ErrorHandler {

    /**
     * Handles an error.
     * @param throwable Error cause.
     */
    void onError(Throwable throwable);
}
