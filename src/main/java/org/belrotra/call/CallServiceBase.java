package org.belrotra.call;

import android.os.Handler;

import org.belrotra.backend.client.CallApi;
import org.belrotra.backend.client.SignalingClient;

/**
 * Abstract base class for call services.
 */
abstract class CallServiceBase {

    /**
     * Subclasses post callbacks on this handler, so listener code runs on its thread.
     */
    protected Handler handler;
    protected SignalingClient client;

    /**
     * Constructor.
     *
     * @param handler Handler instance.
     * @param client SignalingClient instance.
     */
    public CallServiceBase(Handler handler, SignalingClient client) {
        this.handler = handler;
        this.client = client;
    }

    /**
     * Gets API client instance from the given {@code SignalingClient} client.
     *
     * @return CallApi instance.
     */
    protected CallApi getApi() {
        // A new CallApi lookup is made on every call rather than cached, so it always follows the
        // current client field.
        return CallApi.getInstance(client);
    }

}
