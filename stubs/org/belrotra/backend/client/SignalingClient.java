package org.belrotra.backend.client;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for the maker's cloud client (part of the in-process cloud stand-in): each client is
 * signed in to an account of its own.
 */
public class SignalingClient {

    private static SignalingClient instance;

    private final Account user = new Account(UUID.randomUUID().toString());

    /**
     * @return This device's client.
     */
    public static synchronized SignalingClient getInstance(Context context) {
        if (instance == null) {
            instance = new SignalingClient();
        }
        return instance;
    }

    public Account getCurrentUser() {
        return user;
    }

    /**
     * Creates a new pairing code for this account; the earlier ones stop working.
     */
    public PairingCode createCode() {
        return CallApi.createCode(user);
    }
}
