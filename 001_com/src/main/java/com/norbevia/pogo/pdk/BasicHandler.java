package com.norbevia.pogo.pdk;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * Base of the handlers: a name, the service it belongs to, the engine it was composed into, and
 * the life cycle the engine drives (compose, configure, reconfigure, all services started). A
 * subclass does its work in {@link #invokeImpl(MessageContext)}.
 */
public abstract class BasicHandler implements Handler {

    private final Logger mLogger;
    private String mName;
    private String mParentServiceName;
    private PogoEngine mEngine;

    protected BasicHandler() {
        this(null);
    }

    protected BasicHandler(Logger logger) {
        // Without a logger, the handler logs under its class name in the default hierarchy.
        mLogger = logger != null ? logger : Hierarchy.getDefaultHierarchy().getLoggerFor(getClass().getName());
        // The name starts as the class name until setName changes it; toString returns it.
        mName = getClass().getName();
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    /** The name of the service this handler is configured in, or null. */
    public String getParentServiceName() {
        return mParentServiceName;
    }

    public void setParentServiceName(String parentServiceName) {
        mParentServiceName = parentServiceName;
    }

    protected Logger getLogger() {
        return mLogger;
    }

    protected PogoEngine getEngine() {
        return mEngine;
    }

    /** Called once when the engine puts the handler in place. */
    public void compose_impl(PogoEngine engine) throws PogoException {
        // The engine stays null until the handler is composed, so getEngine returns null before
        // then.
        mEngine = engine;
    }

    public void configure(Configuration configuration) {
    }

    public void reconfigure(Configuration configuration) {
    }

    /** Called when every service of the engine has started. */
    public void allServicesStarted() {
    }

    /** Processes the message, recording the handler on the context while it runs. */
    public void invoke(MessageContext mc) throws PogoException {
        // The pop is in finally, so the handler stack stays balanced even when invokeImpl throws.
        mc.pushHandler(this);
        try {
            invokeImpl(mc);
        } finally {
            mc.popHandler();
        }
    }

    protected abstract void invokeImpl(MessageContext mc) throws PogoException;

    public String toString() {
        return mName;
    }
}
