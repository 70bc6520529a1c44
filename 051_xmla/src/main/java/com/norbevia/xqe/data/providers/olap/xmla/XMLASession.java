/*
 * Mutable holder of one session's id and state; a new session starts in NONE with a null id.
 */
package com.norbevia.xqe.data.providers.olap.xmla;

public final class XMLASession {
    private SessionState state = SessionState.NONE;
    private String sessionId = null;
    public SessionState getState() {
        return state;
    }

    /**
     * The setters accept any state in any order; no transition is checked here.
     */
    public void setState(SessionState theState) {
        state = theState;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String theSessionId) {
        sessionId = theSessionId;
    }

    public enum SessionState {
        NONE,
        BEGIN,
        ESTABLISHED,
        END
    }
}
