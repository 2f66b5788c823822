package org.belrotra.backend.client;

/**
 * Stand-in for the maker's answer response (part of the in-process cloud stand-in).
 */
public class AnswerResponse {

    private final String sessionId;

    AnswerResponse(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
