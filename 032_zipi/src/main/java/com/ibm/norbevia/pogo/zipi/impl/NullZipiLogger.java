/*
 * Stands in for ZipiLogger as one shared instance that records nothing. getZipiID returns
 * ZipiID.NULL, and every timer request returns ZipiTimer.NULL, so callers can keep starting and
 * stopping timers without a null check.
 */
package com.ibm.norbevia.pogo.zipi.impl;

import com.norbevia.pogo.pdk.MessageContext;
import com.ibm.norbevia.pogo.zipi.RequestAdapter;
import com.ibm.norbevia.pogo.zipi.ZipiID;
import com.ibm.norbevia.pogo.zipi.ZipiLogger;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

/**
 * No-op implementation of ZipiLogger.
 * 
 */
public class NullZipiLogger implements ZipiLogger {

    private static final ZipiLogger SINGLETON = new NullZipiLogger();

    public static ZipiLogger getInstance() {
        return SINGLETON;
    }

    protected NullZipiLogger() {
        // Enforce singleton.
    }

    public ZipiTimer getCurrentTimer() {
        return ZipiTimer.NULL;
    }

    public ZipiID getZipiID() {
        return ZipiID.NULL;
    }

    /**
     * All four startTimer overloads and startConnectionTimer ignore their argument, null included,
     * and return the same null timer.
     */
    public ZipiTimer startTimer() {
        return ZipiTimer.NULL;
    }

    public ZipiTimer startTimer(RequestAdapter request) {
        return ZipiTimer.NULL;
    }

    @Override
    public ZipiTimer startTimer(MessageContext mc) {
        return ZipiTimer.NULL;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    public ZipiTimer startTimer(String action) {
        return ZipiTimer.NULL;
    }

    public ZipiTimer startConnectionTimer() {
        return ZipiTimer.NULL;
    }
}
