/*
 * Passes each query event to the registered listeners in registration order, so QueryBase and its
 * subclasses notify one object instead of many. Every method synchronizes on the list, so
 * callbacks run under its lock and registration from other threads waits for them. An Exception
 * from one listener is logged and the remaining listeners still run, while a Throwable that is not
 * an Exception escapes to the caller.
 */
package com.norbevia.xqe.data.providers.olap.xmla.query;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.LinkedList;
import java.util.List;

public final class QueryListenerList implements IQueryListener {

    /**
     * A listener added twice is notified twice. removeListener drops only its first entry and
     * returns false when there is none.
     */
    private final List<IQueryListener> listeners = new LinkedList<IQueryListener>();
    private final XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQEODP, "XMLA", "Exception", LogLevel.ERROR); 
    
    public synchronized void addListener(IQueryListener theListener) {
        this.listeners.add(theListener);
    }
    
    public synchronized boolean removeListener(IQueryListener theListener) {
        return this.listeners.remove(theListener);
    }
    
    public synchronized void onCancelBegin(QueryBase theQuery) {
        // Callbacks must not add or remove listeners on this list. The lock is reentrant, so the
        // change would go through, and the for-each iterator would then throw outside the
        // per-listener try.
        for (IQueryListener listener : listeners) {
            try {
                listener.onCancelBegin(theQuery);
            } catch (Exception ex) {
                logger.log(LogLevel.ERROR, "Error caught from IQueryListener.onCancelBegin(): ", ex);
            }
        }
    }
 
    public synchronized void onCancelEnd(QueryBase theQuery) {
        for (IQueryListener listener : listeners) {
            try {
                listener.onCancelEnd(theQuery);
            } catch (Exception ex) {
                logger.log(LogLevel.ERROR, "Error caught from IQueryListener.onCancelEnd(): ", ex);
            }
        }
    }

    public synchronized void onExecuteBegin(QueryBase theQuery) {
        for (IQueryListener listener : listeners) {
            try {
                listener.onExecuteBegin(theQuery);
            } catch (Exception ex) {
                logger.log(LogLevel.ERROR, "Error caught from IQueryListener.onExecuteBegin(): ", ex);
            }
        }
    }
  
    public synchronized void onExecuteEnd(QueryBase theQuery) {
        for (IQueryListener listener : listeners) {
            try {
                listener.onExecuteEnd(theQuery);
            } catch (Exception ex) {
                logger.log(LogLevel.ERROR, "Error caught from IQueryListener.onExecuteEnd(): ", ex);
            }
        }
    }

    public synchronized void onError(QueryBase theQuery, Throwable theError) {
        for (IQueryListener listener : listeners) {
            try {
                listener.onError(theQuery, theError);
            } catch (Exception ex) {
                logger.log(LogLevel.ERROR, "Error caught from IQueryListener.onError(): ", ex);
            }
        }
    }

}
