package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.LoggingConstants;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * XQE query context. Keeps track of the last access time and of the requests
 * registered with it.
 * 
 */
public class QueryContext
{

    static final String LOGMSG_STACK_TRACE = "; Stack Trace: ";

    private final String mQueryContextID;

    private boolean mReleased ;

    private volatile boolean mInUse;
    private volatile long mLastAccessTime;
    
    /**
     * Map of request ids for this QueryContext.  Key is request id key, Value is request id
     */
    private final Map<String, String> requestIDsMap = new HashMap<String, String> ();

    // Get a Logger for Resource purposes
    private static final XQELogger QUERYCONTEXT_LOGGER = XQELog
            .getLogger(ServiceEnumeration.XQE, "XQE", "Resources.Session",
                    LogLevel.INFO);

    /**
     * Read Write lock for the query context.  Use this lock to protect access to the requestIDsMap.
     */
    private final ReadWriteLock contextLock = new ReentrantReadWriteLock(true);

    /**
     * Create a new XQE query context.
     * 
     * @param queryContextID
     *            The ID for the new context
     */
    public QueryContext(final String queryContextID)
    {
        mQueryContextID = queryContextID;
        mReleased = false;
        mInUse = false;
        mLastAccessTime = System.currentTimeMillis();

        if (QUERYCONTEXT_LOGGER.isOn(LogLevel.INFO))
        {
            StringBuilder buffer = new StringBuilder();
            buffer.append("Created SessionContext:").append(queryContextID);
            QUERYCONTEXT_LOGGER.log(LogLevel.INFO, buffer.toString());
        }
    }

    /**
     * Get the ID for this query context.
     * 
     * @return The ID for this query context.
     */
    public String getQueryContextID()
    {
        return mQueryContextID;
    }

    public boolean isInUse()
    {
        return mInUse;
    }
    
    public void setInUse( final boolean inUse )
    {
        mInUse = inUse;
        // Every change to the in-use flag also counts as an access and resets the expiry clock.
        setLastAccessTime( System.currentTimeMillis() );
    }
    
    public long getLastAccessTime()
    {
        return mLastAccessTime;
    }
    
    private void setLastAccessTime( final long lastAccessTime ) {
        this.mLastAccessTime = lastAccessTime;
    }    

    /**
     * A context is live when it was accessed at or after timeStamp. An expiring context is logged
     * at ERROR with the current, cutoff and last-access times.
     */
    public boolean accessedSince( long timeStamp )
    {
        // The volatile field is read once, so the check and the log message use the same value.
        long accTime = mLastAccessTime;
        boolean live = accTime >= timeStamp;
        if ( !live ) {
            long currTime = System.currentTimeMillis();
            String str = String
                .format( 
                        "QueryContext %s is expiring:\n" +
                        "  Current time: %s (%,d ms)\n" + 
                        "  Last valid time: %s (%,d ms)\n" +
                        "  Last accessed: %s (%,d ms)\n",
                        mQueryContextID,
                        LoggingConstants.TIMESTAMP_FORMAT.format( currTime ), currTime,
                        LoggingConstants.TIMESTAMP_FORMAT.format( timeStamp ), timeStamp,
                        LoggingConstants.TIMESTAMP_FORMAT.format( accTime ), accTime );
              QUERYCONTEXT_LOGGER.log( LogLevel.ERROR, str );
        }
        
        return live;
    }

    /**
     * Releases this context. The context is marked as released from this
     * point forward; further calls do nothing.
     */
    public void release()
    {
        // The flag is neither volatile nor locked, so two concurrent callers can both pass this
        // check and both log.
        if ( mReleased )
        {
            return;
        }

        try
        {
            StringBuilder buffer = new StringBuilder ();
            if ( QUERYCONTEXT_LOGGER.isOn( LogLevel.INFO ) )
            {
                buffer.append("Releasing QueryContext with id=").append(getQueryContextID());
                QUERYCONTEXT_LOGGER.log( LogLevel.INFO, buffer.toString() );
            }       
        }
        finally
        {
            // Set in finally so the context counts as released even when logging throws.
            mReleased = true;
        }    
    }
    
    @Override
    public String toString()
    {
        long now = System.currentTimeMillis();
        String msg = String.format( 
            "QueryContext %s:\n" +
            "   In use: %s\n" + 
            "   Time since last access: %d (ms)\n",
            mQueryContextID, Boolean.toString(mInUse), now - mLastAccessTime );
        return msg;
    }
    
    /**
     * Register a request with this context
     * @param requestIDKey the key for the request
     * @param requestIDVal the value of the request id
     */
    public void registerRequest ( String requestIDKey, String requestIDVal )
    {
        contextLock.writeLock().lock();
        try 
        {
            requestIDsMap.put(requestIDKey, requestIDVal);
        } 
        finally
        {
            contextLock.writeLock().unlock();
        }
    }

    /**
     * Request has been finished and can be unregistered.
     * @param requestIDKey the key for the request
     * @return the request id that was registered under the key, or null
     */
    public String unregisterRequest ( String requestIDKey )
    {
        contextLock.writeLock().lock();
        try
        {
            return requestIDsMap.remove(requestIDKey);
        }
        finally
        {
            contextLock.writeLock().unlock();
        }

    }
    
    /**
     * Unregister the given request by ID
     * @param requestID the ID of the request 
     * @return true if the request id was found and removed, false otherwise
     */
    public boolean unregisterRequestByID ( String requestID )
    {
        contextLock.writeLock().lock();
        try
        {
            // Only the first entry with a matching value is removed. A null value in the map
            // throws NullPointerException here.
            for ( Map.Entry<String, String> mapEntry : requestIDsMap.entrySet() )
            {
                if ( mapEntry.getValue().equals(requestID) )
                {
                    // Returning straight away keeps the entry set from being iterated after the
                    // map has changed.
                    return ( requestIDsMap.remove( mapEntry.getKey() ) != null );
                }
            }
            return false;
        }
        finally
        {
            contextLock.writeLock().unlock();
        }        
    }  
    
    /**
     * Returns a list of requestID keys associated with this QueryContext.
     * @return a list of key values
     */
    public List<String> getRequestIDKeys()
    {
        // Read-only access still takes the write lock, so readers are serialized too.
        contextLock.writeLock().lock();
        try
        {
            // A copy is returned, so callers can iterate it after the lock is released.
            List<String>requestIDKeys = new ArrayList<String> ();
            requestIDKeys.addAll(requestIDsMap.keySet());
            return requestIDKeys;
        }
        finally
        {
            contextLock.writeLock().unlock();
        }        
    }    
   
    /**
     * Return the value of the given requestID key
     * @param requestIDKey a request key value
     * @return the value associated with the key
     */
    public String getRequestIDValue( String requestIDKey )
    {
        // This also takes the write lock, so lookups never run at the same time as each other or
        // as changes.
        contextLock.writeLock().lock();
        try
        {
            return requestIDsMap.get(requestIDKey);
        }
        finally
        {
            contextLock.writeLock().unlock();
        }  
    }
}
