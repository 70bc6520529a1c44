/*
 * Keeps a process-wide record of which threads are working on each request, keyed by request ID,
 * so the threads of one request can be looked up together. Callers register a thread with
 * addRequestThread, unregister it with removeThread, or drop a whole request with removeThreads,
 * and getRequestedThreads hands out the recorded queue. The map is static and is built when the
 * singleton helper initializes the instance, then cleared and set to null on releaseInstance, so
 * the instance methods expect an initialized instance. Once the cleanup interval has passed,
 * removeThread also sweeps finished threads out of every request.
 */
package com.norbevia.xqebifw.cubingservices;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.SingletonHelper;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

/**
 * Memorizes the DQ Threads involved in the execution of a request, can be used to interrupt the DQ Threads via cancel.
 */
public final class DQThreadContext
{
    /**
     * Null until the helper's initializeImpl runs, and null again after releaseImpl. Shared by all
     * callers, with one queue per request ID.
     */
    private static ConcurrentMap<String, ConcurrentLinkedQueue<Thread>> dqThreads = null;
    private long startTime = System.currentTimeMillis();
    /**
     * Default sweep interval of 86,400,000 ms, which is 24 hours.
     */
    private int cleanTimeInterval = 24 * 60 * 60 * 1000;
    /**
     * Earliest moment at which removeThread may run its sweep of terminated threads.
     */
    private long cleanTime = startTime + cleanTimeInterval;
    private static final String SPACE = " ";
    private static XQELogger mLogger = null;
    
    private static final SingletonHelper<DQThreadContext> SINGLETON_HELPER = new SingletonHelper<DQThreadContext>()
    {
        @Override
        protected DQThreadContext newInstance()
        {
            return new DQThreadContext();
        }
        @Override
        protected void initializeImpl(DQThreadContext instance)
        {                       
            // Each initialization starts with an empty map, so no thread recorded before a release
            // survives it.
            dqThreads = new ConcurrentHashMap<String, ConcurrentLinkedQueue<Thread>>();
        }
        @Override
        protected void releaseImpl(DQThreadContext instance)
        {
            dqThreads.clear();
            dqThreads = null;
        }
    };

    private DQThreadContext() 
    {
        // The property is read in milliseconds, and Integer.parseInt throws NumberFormatException
        // on a non-integer value. For example, "60000" makes the first sweep possible one minute
        // after construction.
        String prop = System.getProperty("dqThreadCleanupInterval");
        if (prop != null)
         {
             cleanTimeInterval = Integer.parseInt(prop);
             cleanTime = startTime + cleanTimeInterval;
         }
    }
    
    public static DQThreadContext getInstance()
    {
        return SINGLETON_HELPER.getInstance(false);
    }
    private static XQELogger getLogger()
    {
        if (mLogger == null)
        {
            // Created on first use under the Cancel category. The add and remove messages are
            // built only when INFO is on.
            mLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Cancel", LogLevel.INFO);
        }
        return mLogger;
    }

    private static boolean isTracing()
    {
        return getLogger().isOn(LogLevel.INFO);
    }
    
    /**
     * A null requestID is ignored. Adding the same thread twice stores it twice, and each
     * removeThread call drops only one copy.
     */
    public void addRequestThread(String requestID, Thread theThread)
    {
        if (requestID != null)
        {
            // If two threads race on a new request, putIfAbsent keeps one queue and both threads
            // are recorded in it.
            ConcurrentLinkedQueue<Thread> storedThreads = dqThreads.get(requestID);
            if (storedThreads == null)
            {
                ConcurrentLinkedQueue<Thread> newThreads = new ConcurrentLinkedQueue<Thread>();
                storedThreads = dqThreads.putIfAbsent(requestID, newThreads);
                if (storedThreads == null)
                {
                    storedThreads = newThreads;
                }
            }
            storedThreads.add(theThread);
            if(isTracing())
            {
                StringBuilder logMessage = new StringBuilder("Add thread: id = ");
                logMessage.append(theThread.getId());
                logMessage.append(SPACE);
                logMessage.append(theThread.getName());
                getLogger().log(logMessage.toString());               
            }
        }
    }
    
    /**
     * Returns the queue held in the map, or null when nothing is recorded for the ID. Later adds
     * and removes show through it.
     */
    public ConcurrentLinkedQueue<Thread> getRequestedThreads(String requestID)
    {
        return dqThreads.get(requestID);
    }
    
    public void removeThread(String requestID, Thread threadToRemove)
    {
        if (requestID != null)
        {
            ConcurrentLinkedQueue<Thread> threads = dqThreads.get(requestID);
            if (threads != null)
            {
                // The queue stays in the map even when this empties it. Only the sweep below or
                // removeThreads takes the entry out.
                threads.remove(threadToRemove);
                if(isTracing())
                {
                    StringBuilder logMessage = new StringBuilder("Remove thread: id = ");
                    logMessage.append(threadToRemove.getId());
                    logMessage.append(SPACE);
                    logMessage.append(threadToRemove.getName());
                    getLogger().log(logMessage.toString());
                    getLogger().log("Number of Cancel Threads = " + threads.size());
                }
            }
                       
            // This is the only place the sweep runs: on a removeThread call with a non-null ID,
            // once the current time passes cleanTime.
            if (System.currentTimeMillis() > cleanTime && !dqThreads.isEmpty())
            {
                Map.Entry<String,ConcurrentLinkedQueue<Thread>> entry;
                
                Iterator iterator = (Iterator)dqThreads.entrySet().iterator();
                while(iterator.hasNext())
                {
                    entry =(Map.Entry)iterator.next();
                    threads = entry.getValue();
                    if (threads != null)
                    {
                        Iterator iterator_ = threads.iterator();
                        while (iterator_.hasNext())
                        {
                            Thread thread = (Thread)iterator_.next();
                            // Only threads in state TERMINATED are dropped, while NEW, running or
                            // waiting threads stay. The concurrent queue's iterator allows removal
                            // while it is being walked.
                            if (thread.getState() == Thread.State.TERMINATED)
                            {
                                threads.remove(thread);
                            }
                        }
                    }
                    if (threads != null && threads.isEmpty())
                    {
                        // This removes every queue that is empty after the purge, including ones
                        // emptied earlier by removeThread.
                        dqThreads.remove(entry.getKey());
                    }
                }
            // The next sweep is scheduled from the end of this one. With an interval of 60000 and
            // a sweep at time t, the next sweep cannot run before t + 60000.
            cleanTime = System.currentTimeMillis() + cleanTimeInterval;
            }
        }
    }
    
    public void removeThreads(String requestID) 
    {
        if (requestID != null)
        {
            // This drops the whole queue for the request whatever state its threads are in.
            dqThreads.remove(requestID);
        }
    }
    
    public void releaseInstance()
    {
        // The helper's release runs releaseImpl, which clears and nulls the shared map.
        SINGLETON_HELPER.releaseInstance();
    }
}
