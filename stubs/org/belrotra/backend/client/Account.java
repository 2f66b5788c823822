package org.belrotra.backend.client;

/**
 * Stand-in for the maker's cloud account (part of the in-process cloud stand-in); its ID is also
 * its device's ID on the device channel.
 */
public class Account {

    private final String id;

    Account(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
