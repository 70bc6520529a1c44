package com.norbevia.pogo.transport;

import com.norbevia.pogo.pdk.PogoEngine;

/**
 * The servlet front of the message engine. The process's engine registers itself here when it
 * has been built; handlers that need the engine look it up.
 */
public final class PogoServlet {

    /**
     * Volatile, so an engine set by one thread is seen by handlers running on others.
     */
    private static volatile PogoEngine sEngine;

    private PogoServlet() {
    }

    public static void setPogoEngineStatic(PogoEngine engine) {
        sEngine = engine;
    }

    /** The process's engine; fails when no engine has been built yet. */
    public static PogoEngine getPogoEngineStatic() {
        // Read once into a local, so the null check and the return see the same value.
        PogoEngine engine = sEngine;
        if (engine == null) {
            throw new IllegalStateException("The message engine is not started");
        }
        return engine;
    }
}
