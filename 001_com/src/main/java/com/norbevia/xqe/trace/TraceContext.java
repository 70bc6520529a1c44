package com.norbevia.xqe.trace;

import com.norbevia.xqe.query.engine.SessionContext;
import com.norbevia.xqe.trace.appender.Parameters;
import com.norbevia.xqe.trace.appender.XQEFileAppender;
import com.norbevia.xqe.trace.appender.XQELogAppender;
import com.norbevia.xqe.trace.config.LoggingOverrides;
import com.norbevia.xqe.util.IReleasable;
import com.norbevia.xqe.util.context.Context;
import com.norbevia.xqe.util.context.ContextTransfer;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

/** 
 * The Class TraceContext wraps tracing related context using the Context class.
 */
public final class TraceContext extends Context
{

    /*
     * ====================================================================================
     * Public Constants.
     * ==================================================================================== .
     */

    /** The Constant TRACE_ATTRIBUTE_ROLAP_CUBE. */
    public static final String TRACE_ATTRIBUTE_ROLAP_CUBE = "rolapCube";

    /** The Constant TRACE_ATTRIBUTE_ROLAP_DIMENSION. */
    public static final String TRACE_ATTRIBUTE_ROLAP_DIMENSION = "rolapDimension";

    /** The Constant TRACE_ATTRIBUTE_ROLAP_HIERARCHY. */
    public static final String TRACE_ATTRIBUTE_ROLAP_HIERARCHY = "rolapHierarchy";

    /** The Constant TRACE_ATTRIBUTE_ROLAP_AGGREGATE. */
    public static final String TRACE_ATTRIBUTE_ROLAP_AGGREGATE = "rolapAggregate";

    /** The Constant TRACE_ATTRIBUTE_SESSION_ID. */
    public static final String TRACE_ATTRIBUTE_SESSION_ID = "sessionId";

    /** The Constant TRACE_ATTRIBUTE_REQUEST_ID. */
    public static final String TRACE_ATTRIBUTE_REQUEST_ID = "requestId";

    /*
     * ====================================================================================
     * Private Constants.
     * ==================================================================================== .
     */

    /** The Constant CONTEXT_ID_COUNTER. */
    private static final AtomicLong CONTEXT_ID_COUNTER = new AtomicLong(0);

    /*
     * ====================================================================================
     * Private Instance Members.
     * ==================================================================================== .
     */

    /** The m context id. */
    private long               mContextId              = -1;

    /** The m attributes. */
    private final Map<String, String> mAttributes             = new TreeMap<String, String>();

    /** The session specific appender for diagnostics, specified by a particular session. The
     * "SessionContext" maintains this across the session. */
    private XQELogAppender     mCustomAppender         = null;
    
    /** The m custom appender filename. */
    private String             mCustomAppenderFilename = null;
    
    /** The m manages custom appender. */
    private boolean            mManagesCustomAppender  = false;

    /** The 'shared' session appender, possibily for one transaction, for the entire XQE Service.
     * Maintains a count of the number of threads using it. */
    private static final Map<String, CachedAppender> APPENDER_CACHE          = new HashMap<String, CachedAppender>();

    /*
     * ====================================================================================
     * Construction.
     * ==================================================================================== .
     */

    /**
     * Instantiates a new trace context.
     */
    private TraceContext()
    {
    }

    /**
     * Instantiates a new trace context.
     *
     * @param contextId the context id
     * @param attributes the attributes
     * @param customAppender the custom appender
     */
    private TraceContext(long contextId, Map<String, String> attributes, XQELogAppender customAppender)
    {
        // Attributes are copied into this context's own TreeMap, so later additions on either side
        // are not shared. toString lists them in key order.
        mContextId = contextId;
        mAttributes.putAll(attributes);
        mCustomAppender = customAppender;
    }

    /*
     * ====================================================================================
     * Context implementation.
     * ==================================================================================== .
     */

    /* (non-Javadoc)
     * @see com.norbevia.xqe.util.context.Context#isTransferable() */
    protected boolean isTransferable()
    {
        // Trace contexts always follow work handed to other threads through ContextTransfer.
        return true;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.util.context.Context#transferableClone() */
    protected Context transferableClone() throws UnsupportedOperationException
    {
        // The clone carries the id, attributes and appender but not the ownership flag. Exiting a
        // clone therefore never releases the shared appender.
        return new TraceContext(getContextId(), getAttributes(), getCustomLogAppender());
    }

    /*
     * ====================================================================================
     * Public Methods.
     * ==================================================================================== .
     */

    /**
     * Returns id generated for the current context by the enter() method.
     *
     * @return long The id of the context, either auto-generated or inherited from the parent context.
     */
    public long getContextId()
    {
        return mContextId;
    }

    /**
     * Returns the collection of attributes stored in this trace context.
     *
     * @return Map collection
     */
    public Map<String, String> getAttributes()
    {
        return mAttributes;
    }

    /**
     * Adds an attribute value to the collection of attributes stored in this trace context.
     *
     * @param name string identifier for the attribute
     * @param value string value for the attribute
     */
    public void addAttribute(String name, String value)
    {
        mAttributes.put(name, value);
    }

    /**
     * Returns the custom log appender that's been specified for this session.
     *
     * @return XQELogAppender
     */
    public XQELogAppender getCustomLogAppender()
    {
        return mCustomAppender;
    }

    /**
     * Sets the custom diagnostic settings for this session/transaction, for logging XQE traces.
     * 
     * Note 1: the 'shared' appender has the same name, and is reference counted. The shared 
     * appender is committed and closed when its last reference is released.
     * 
     * Note 2: the appender is registered with the SessionContext, so that the session specific 
     * diagnostics is preserved for the entire user session.
     *
     * @param overrides the loggingOverride configuration element
     * @param sessionContext   the session context
     */
    public void createCustomAppenders(LoggingOverrides overrides, SessionContext sessionContext)
    {
        // Null overrides leave the session diagnostics unchanged.
        if (null == overrides) {
            return;
        }
        // Only the root context can alter the diagnostics for the session.
        if (getParentContext() != null) {
            // Child contexts only inherit the appender in onEnter. They never open or own one, so
            // each root holds exactly one reference.
            return;
        }
        String sessionAppenderFilename = overrides.getCustomAppenderFilename();
        if (null != sessionAppenderFilename) {
            mCustomAppenderFilename = sessionAppenderFilename;
            // This context now owns one cache reference, which onExit gives back.
            mCustomAppender = getOrCreateCustomAppender(mCustomAppenderFilename, sessionContext);
            mManagesCustomAppender = true;
        }
    }

    /**
     * Gets the or create custom appender.
     *
     * @param filename the filename
     * @param sessionContext the session context
     * @return the or create custom appender
     */
    private static XQELogAppender getOrCreateCustomAppender(String filename, SessionContext sessionContext)
    {
        XQELogAppender returnAppender = null;
        // The cache lock guards both the map and every entry's count. Lookup, counting and removal
        // must all happen under it.
        synchronized (APPENDER_CACHE) {
            CachedAppender cacheEntry = APPENDER_CACHE.get(filename);
            // An existing entry gains one reference for this caller only. The session releaser was
            // registered once, by whichever caller created the entry.
            if (null != cacheEntry) {
                cacheEntry.incrementCount();
            } else {
                Parameters parameters = new Parameters();
                parameters.addParameter("fileName", filename);
                parameters.addParameter("includeTimestampInFileName", "true");
                // The new entry starts at count 1, the reference owned by the calling context.
                cacheEntry = new CachedAppender(new XQEFileAppender(parameters));
                APPENDER_CACHE.put(filename, cacheEntry);
                
                if (sessionContext != null) {
                    // The session takes a second reference, so the count becomes 2. The file stays
                    // open after the context exits, until the session releases it.
                    sessionContext.registerResource(new AppenderReleaser(filename));
                    cacheEntry.incrementCount();
                }
            }
            returnAppender = cacheEntry.getAppender();
        }
        return returnAppender;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.util.context.Context#onEnter() */
    protected void onEnter()
    {
        // An id of -1 means the context has not been entered yet. A child shares its parent's id
        // and appender. A root gets a fresh id from a counter that starts at 1.
        if (-1 == mContextId) {
            TraceContext parentTraceContext = getParentContext();
            if (null != parentTraceContext) {
                mContextId = parentTraceContext.mContextId;
                mCustomAppender = parentTraceContext.mCustomAppender;
            } else {
                mContextId = CONTEXT_ID_COUNTER.incrementAndGet();
                mCustomAppender = null;
            }
        }
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.util.context.Context#onExit() */
	protected void onExit()
    {
        // Only the context that called createCustomAppenders gives back its reference. Children
        // and transfer clones just drop their pointer.
        if (mManagesCustomAppender) {
            releaseCustomAppender(mCustomAppenderFilename);
            mCustomAppenderFilename = null;
            mManagesCustomAppender = false;
        }
        // Cleared in every case, so a finished context never writes to an appender that may
        // already be closed.
        mCustomAppender = null;
    }

    /**
     * Releases one reference to the cached custom appender, committing and closing it
     * when the last reference is released.
     *
     * @param filename the filename, as 'id' of custom appender
     */
    private static void releaseCustomAppender(String filename)
    {
        synchronized (APPENDER_CACHE) {
            CachedAppender cacheEntry = APPENDER_CACHE.get(filename);
            // The count reaches 0 only after both the owning context and the session, if one was
            // registered, have released.
            if (cacheEntry != null && cacheEntry.decrementCount() == 0) {
                // Commit comes before close so buffered traces are written out before the file is
                // shut.
                cacheEntry.getAppender().commit();
                cacheEntry.getAppender().close();
                // Removing the entry means the next request for this filename creates a fresh
                // appender with a new timestamped file.
                APPENDER_CACHE.remove(filename);
            }
        }
    }

    /**
     * Enter a new trace context onto the context stack.
     *
     * @return the trace context
     */
    public static TraceContext enter()
    {
        TraceContext context = new TraceContext();
        Context.enter(context);
        return context;
    }

    /**
     * Exit the current context and restore the previous context.
     */
    public void exit()
    {
        exitContext(TraceContext.class);
    }

    /**
     * Creates the transfer.
     *
     * @return the context transfer
     */
    public static ContextTransfer createTransfer()
    {
        return Context.createTransfer(TraceContext.class);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString() */
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append("TraceContext[id=").append(getContextId());
        buffer.append(", attributes=").append(mAttributes.toString()).append("]");

        return buffer.toString();
    }

    /**
     * Gets the current trace context.
     *
     * @return the trace context
     */
    public static TraceContext get()
    {
        return getCurrent(TraceContext.class);
    }

    /**
     * Returns the parent trace context.
     *
     * @return TraceContext
     */
    public TraceContext getParentContext()
    {
        return (TraceContext) getNext();
    }

    /**
     * The Class CachedAppender helps support reference counting
     * of cached appenders.  The underlying diagnostic appenders
     * have the same name, specified by individual sessions.
     * 
     * This protects against two asynchronous sessions from
     * 'reusing' the diagnostic.
     */
    private static class CachedAppender
    {
        
        /** The m counter. */
        private int mCounter;
        
        /** The m appender. */
        XQELogAppender mAppender;
        
        /**
         * Instantiates a new cached appender.
         *
         * @param appender the appender
         */
        CachedAppender(XQELogAppender appender)
        {
            mAppender = appender;
            mCounter = 1;
        }
        
        /**
         * Increment count.
         *
         * @return the int
         */
        int incrementCount()
        {
            // Returns the new count. It is only called while holding the APPENDER_CACHE lock.
            return ++mCounter;
        }
        
        /**
         * Decrement count.
         *
         * @return the int
         */
        int decrementCount()
        {
            return --mCounter;
        }
        
        /**
         * Gets the appender.
         *
         * @return the appender
         */
        XQELogAppender getAppender()
        {
            return mAppender;
        }
    }
    
    /**
     * The Class AppenderReleaser.
     * 
     * This is here to help with maintaining the reference counting of
     * shared appenders specified by individual XQE sessions.  It is
     * registered with the SessionContext when the appender is created,
     * releasing its reference when the session is terminated.
     */
    private static class AppenderReleaser implements IReleasable
    {
        
        /** The m appender filename. */
        private final String mAppenderFilename;
        
        /**
         * Instantiates a new appender releaser.
         *
         * @param appenderFilename the appender filename
         */
        AppenderReleaser(String appenderFilename)
        {
            mAppenderFilename = appenderFilename;
        }
        
        /* (non-Javadoc)
         * @see com.norbevia.xqe.util.IReleasable#release() */
        public void release()
        {
            // Gives back the reference the session took when the appender was created. Other
            // holders keep the file open.
            releaseCustomAppender(mAppenderFilename);
        }
    }
}
