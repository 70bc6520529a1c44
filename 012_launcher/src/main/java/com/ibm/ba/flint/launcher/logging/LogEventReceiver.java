package com.ibm.ba.flint.launcher.logging;

import java.io.Closeable;

/**
 * Defines how events will be received & handled by a LogEventHandler.
 */
interface LogEventReceiver extends Closeable {
    boolean isClosed();
    boolean isRunning();
    /**
     * JsonEventReceiver throws IllegalStateException here if it is running or closed.
     */
    void start(LogEventHandler handler);
}
