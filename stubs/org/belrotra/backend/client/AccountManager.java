package org.belrotra.backend.client;

/**
 * Stand-in for the maker's account manager (part of the in-process cloud stand-in).
 */
public class AccountManager {

    private final SignalingClient client;

    private AccountManager(SignalingClient client) {
        this.client = client;
    }

    public static AccountManager getInstance(SignalingClient client) {
        return new AccountManager(client);
    }

    /**
     * @return The client's signed-in account.
     */
    public Account getAccount() {
        return client.getCurrentUser();
    }
}
