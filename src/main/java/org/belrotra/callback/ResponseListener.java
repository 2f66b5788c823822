package org.belrotra.callback;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

/**
 * Asynchronous operation result listener.
 *
 * @param <T> Result type.
 */
public interface ResponseListener<T> {

    /**
     * Handles a result; a signed response may fail its signature check here.
     * @param response Operation result.
     */
    void onResponse(T response)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException;
}
