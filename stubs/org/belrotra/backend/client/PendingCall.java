package org.belrotra.backend.client;

import java.util.Date;

/**
 * Stand-in for the maker's pending call (part of the in-process cloud stand-in).
 */
public class PendingCall {

    private final String id;
    private final String caller;
    private final String callee;
    private final Date date;
    private final String token;
    private final IceConfig iceConfig;
    private final boolean trickleIce;
    boolean answered;
    boolean ended;

    PendingCall(String id, String caller, String callee, Date date, String token,
                IceConfig iceConfig, boolean trickleIce) {
        this.id = id;
        this.caller = caller;
        this.callee = callee;
        this.date = date;
        this.token = token;
        this.iceConfig = iceConfig;
        this.trickleIce = trickleIce;
    }

    public String getId() {
        return id;
    }

    String getCaller() {
        return caller;
    }

    String getCallee() {
        return callee;
    }

    /**
     * @return The time by which the call must be picked up.
     */
    public Date getDate() {
        return date;
    }

    /**
     * @return The session ID that both peers signal on.
     */
    public String getToken() {
        return token;
    }

    public IceConfig getIceConfig() {
        return iceConfig;
    }

    public boolean isTrickleIce() {
        return trickleIce;
    }
}
