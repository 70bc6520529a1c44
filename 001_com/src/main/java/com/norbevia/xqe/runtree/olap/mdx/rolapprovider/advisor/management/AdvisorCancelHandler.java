/*
 * Coordinates cancelling an aggregate advisor run. One worker thread registers itself and the
 * queries it starts, and another caller can cancel them all. cancelAdvisor records the reason and
 * sets a one-way canceled flag, cancels every registered query through its cancel manager and
 * interrupts the registered thread. It then waits, within a fixed time budget, for that thread to
 * unregister. Once the flag is set, every later registration throws OperationCanceledException.
 * unregisterAdvisorThread passes to ROLAPCubeManager.adminNotify the same AtomicReference that the
 * wait loop passes to adminWait.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.management;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class AdvisorCancelHandler
{
    /**
     * Total time, in milliseconds, that cancelAdvisor waits for the advisor thread to unregister.
     */
    private static final long WAIT_TIME = 1000;

    private AtomicReference<Thread> advisorThread;
    private AtomicBoolean advisorThreadCanceled;
    /**
     * Written in cancelAdvisor just before the atomic canceled flag is set, so a reader that first
     * sees the flag set also sees this reason.
     */
    private AdvisorCancelReason advisorCancelReason;
    private ConcurrentHashMap<String, ExecutionEnvironment> advisorQueryExecutionEnvironments;

    public boolean isAdvisorThreadCanceled()
    {
        return advisorThreadCanceled.get();
    }

    public AdvisorCancelReason getAdvisorCancelReason()
    {
        return advisorCancelReason;
    }

    private void setAdvisorCancelReason(AdvisorCancelReason theAdvisorCancelReason)
    {
        this.advisorCancelReason = theAdvisorCancelReason;
    }

    public AdvisorCancelHandler()
    {
        this.advisorThread = new AtomicReference<Thread>();
        this.advisorThreadCanceled = new AtomicBoolean(false);
        this.advisorQueryExecutionEnvironments = new ConcurrentHashMap<String, ExecutionEnvironment>();
    }

    /**
     * Synchronized like cancelAdvisorThread, so a registration either finishes before the flag is
     * set, and is then interrupted, or sees the flag and throws. It returns false when a thread is
     * already registered, including the same thread registering twice. The result is meant to be
     * passed to unregisterAdvisorThread.
     */
    public synchronized boolean registerAdvisorThread()
    {
        throwExceptionIfAdvisorThreadIsCanceled();
        return advisorThread.compareAndSet(null, Thread.currentThread());
    }

    /**
     * Only a successful registration clears the reference, and only if the current thread is still
     * the one registered. The notify uses the same reference that waitUntilAdvisorThreadExits
     * passes to adminWait.
     */
    public void unregisterAdvisorThread(boolean registered)
    {
        if (registered)
        {
            advisorThread.compareAndSet(Thread.currentThread(), null);
            ROLAPCubeManager.adminNotify(this.advisorThread);
        }
    }

    /**
     * Synchronized with the flag change for the same reason as registerAdvisorThread, so a query
     * registered around a cancel is either refused or present when cancelAdvisorQueries runs.
     * Registering a name a second time replaces the earlier environment.
     */
    public synchronized void registerAdvisorQuery(String queryName, ExecutionEnvironment executionEnvironment)
    {
        throwExceptionIfAdvisorThreadIsCanceled();
        this.advisorQueryExecutionEnvironments.put(queryName, executionEnvironment);
    }

    public void unregisterAdvisorQuery(String queryName)
    {
        this.advisorQueryExecutionEnvironments.remove(queryName);
    }

    /**
     * A repeated cancel only logs and keeps the first reason. The order matters: the flag is set
     * before the queries are cancelled and the thread interrupted, so nothing new can register
     * while they are being stopped.
     */
    public void cancelAdvisor(AdvisorCancelReason cancelReason)
    {
        if (this.isAdvisorThreadCanceled())
        {
            ROLAPLog.log("ROLAPAggregateAdvisor", String.format("The advisor was already canceled with the reason = %s.", this.advisorCancelReason));
            return;
        }

        this.setAdvisorCancelReason(cancelReason);
        this.cancelAdvisorThread();
        this.cancelAdvisorQueries();
        this.interruptAdvisorThread();
        this.waitUntilAdvisorThreadExits();
    }

    private synchronized void cancelAdvisorThread()
    {
        this.advisorThreadCanceled.set(true);
        ROLAPLog.log("ROLAPAggregateAdvisor", "The advisor thread was canceled.");
    }

    private void cancelAdvisorQueries()
    {
        ROLAPLog.log("ROLAPAggregateAdvisor", "Cancel advisor queries began.");

        // The concurrent map's live key set tolerates queries unregistering during the loop. A
        // name removed between reading the key and calling get returns null and is skipped.
        Set<String> queryNames = this.advisorQueryExecutionEnvironments.keySet();
        for (String queryName : queryNames)
        {
            ExecutionEnvironment executionEnvironment = this.advisorQueryExecutionEnvironments.get(queryName);
            if (executionEnvironment != null)
            {
                try
                {
                    // A failure to cancel one query is logged, and the loop goes on with the rest.
                    executionEnvironment.getCancelManager().cancel();
                    ROLAPLog.log("ROLAPAggregateAdvisor", String.format("The advisor query %s was canceled.", queryName));
                }
                catch (Exception ex)
                {
                    ROLAPLog.logError("ROLAPAggregateAdvisor", String.format("The advisor query %s was not canceled.", queryName), ex);
                }
            }
        }

        ROLAPLog.log("ROLAPAggregateAdvisor", "Cancel advisor queries ended.");
    }

    private void interruptAdvisorThread()
    {
        ROLAPLog.log("ROLAPAggregateAdvisor", "Interrupt advisor thread began.");

        Thread thread = this.advisorThread.get();
        if (thread != null)
        {
            try
            {
                thread.interrupt();
                ROLAPLog.log("ROLAPAggregateAdvisor", String.format("Thread %d was interrupted.", thread.getId()));
            }
            catch (Exception ex)
            {
                ROLAPLog.logError("ROLAPAggregateAdvisor", String.format("Thread %d was not interrupted.", thread.getId()), ex);
            }
        }

        ROLAPLog.log("ROLAPAggregateAdvisor", "Interrupt advisor thread ended.");
    }

    private void waitUntilAdvisorThreadExits()
    {
        long maxWaitTime = WAIT_TIME;
        // Re-reads the reference on each pass and stops once it is null, which means the thread
        // has unregistered. The return value of adminWait becomes the remaining budget, so with
        // WAIT_TIME at 1000 the loop gives up after roughly one second in total and logs that the
        // thread is still running.
        for (Thread thread = this.advisorThread.get(); thread != null; thread = this.advisorThread.get())
        {
            if (maxWaitTime <= 0)
            {
                ROLAPLog.log("ROLAPAggregateAdvisor", String.format(
                    "Thread %d failed to exit within the timeout period of %,d ms.  It may fail with unexpected errors.", 
                    thread.getId(), 
                    WAIT_TIME));
                break;
            }
            
            ROLAPLog.log("ROLAPAggregateAdvisor", String.format("Waiting for thread %d to exit.", thread.getId()));
            maxWaitTime = ROLAPCubeManager.adminWait(maxWaitTime, this.advisorThread);
        }
    }

    private void throwExceptionIfAdvisorThreadIsCanceled()
    {
        if (this.isAdvisorThreadCanceled())
        {
            throw new OperationCanceledException();
        }
    }
}
