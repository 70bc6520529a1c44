package com.norbevia.pogo.util.threads;

import com.norbevia.pogo.util.PogoLogger;

/**
 * A thread whose work ({@link #safeRun()}) can't end it with an uncaught exception: whatever it
 * throws is logged.
 */
public abstract class SafeThread extends Thread {

    private static final PogoLogger log = PogoLogger.getLogger();

    protected SafeThread(String name) {
        super(name);
        // Daemon, so a thread still running never keeps the JVM from exiting.
        setDaemon(true);
    }

    /**
     * Final so subclasses put their work in safeRun and can't get round the catch below.
     */
    public final void run() {
        try {
            safeRun();
        } catch (Throwable t) {
            log.error("Thread ", getName(), " failed", t);
        }
    }

    protected abstract void safeRun();
}
