package org.belrotra.backend.client;

/**
 * Stand-in for the maker's pairing code (part of the in-process cloud stand-in): digits that a
 * transmitter places a call to.
 */
public class PairingCode {

    private final String text;

    PairingCode(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
