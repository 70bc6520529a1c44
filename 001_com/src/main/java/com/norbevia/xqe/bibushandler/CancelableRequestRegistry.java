package com.norbevia.xqe.bibushandler;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.CollectionCast;

import java.util.Set;

import org.apache.commons.collections.map.ReferenceMap;

public class CancelableRequestRegistry
{
    
    /**
     * Keys and values are both held weakly (ReferenceMap constant 2), so a handler that is garbage
     * collected drops out of the registry without being deregistered; the map is used only as a
     * set, with each handler mapped to itself.
     */
    private final ReferenceMap mCancelableSet = new ReferenceMap(2, 2);
    
    private static XQELogger mLogger = null;
    
    /**
     * Get the XQE logger for this class and cache it.
     */
    private static XQELogger getLogger()
    {
        if (mLogger == null)
        {
            mLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Cancel", LogLevel.ERROR);
        }
        
        return mLogger;
    }
    
    /**
     * cancel all requests currently registered.
     * @param requestID the request id from the cancel request
     */
    public int cancel(String requestID)
    {
        return cancel(requestID, CancelRequestSourceEnum.USER);
    }
        
    /**
     * cancel all requests currently registered.
     * @param requestID the request id from the cancel request
     * @param cancelSource the source of the cancel request.
     */
    public int cancel(String requestID, CancelRequestSourceEnum cancelSource)
    {
        int result = 0;
        // Iteration and mutation all lock the map itself, so registering or deregistering during a
        // cancel waits until every handler has been notified.
        synchronized (mCancelableSet)
        {
            Set<ICancelable> cancelableSet = CollectionCast.uncheckedCast(mCancelableSet.keySet());
            for (ICancelable cancelable : cancelableSet)
            {
                try
                {
                    // A weakly held key can already have been collected, so a null key is skipped
                    // and not counted.
                    if (null != cancelable) 
                    {
                        cancelable.cancel(cancelSource);
                        result ++;
                    }
                }
                catch (RuntimeException e)
                {
                    getLogger().log("Cancel failed for request " + requestID);
                    getLogger().log(e);
                    // The first failing handler stops the loop; handlers after it are not
                    // cancelled and the exception reaches the caller.
                    throw e;
                }
            }
        }
        // Number of handlers actually told to cancel; 0 when nothing is registered.
        return result;
    }
    
    /**
     * Register that this query operation will need to be cancelled.
     */
    public void registerCancelable(String requestID, ICancelable handler)
    {
        synchronized (mCancelableSet)
        {
            // Logs only when the first handler arrives, not for every registration.
            if (mCancelableSet.isEmpty() && getLogger().isOn(LogLevel.INFO))
            {
                getLogger().log(LogLevel.INFO, "Registering request " + requestID);
            }
            
            mCancelableSet.put(handler, handler);
        }
    }
    
    /**
     * De-register this cancellable handle.
     */
    public void deregisterCancelable(String requestID, ICancelable handler)
    {
        synchronized (mCancelableSet)
        {
            mCancelableSet.remove(handler);
            
            // Logs only once the registry becomes empty again.
            if (mCancelableSet.isEmpty() && getLogger().isOn(LogLevel.INFO))
            {
                getLogger().log(LogLevel.INFO, "De-registered request " + requestID);
            }
        }
    }
}
