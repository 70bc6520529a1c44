/*
 * Decorates a scheduled task by forwarding each RunnableScheduledFuture call unchanged to the task
 * held in mTask. A subclass can override only the calls it needs to change, while running,
 * cancelling, delay and result retrieval keep the wrapped task's behaviour.
 */
package com.ibm.norbevia.aurora.core.util;

import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A scheduled task that hands every call on to the task it wraps; subclasses change some of them.
 */
public class RunnableScheduledFutureWrapper<V> implements RunnableScheduledFuture<V>
{
    protected final RunnableScheduledFuture<V> mTask;

    public RunnableScheduledFutureWrapper(RunnableScheduledFuture<V> task)
    {
        mTask = task;
    }

    public boolean isPeriodic()
    {
        return mTask.isPeriodic();
    }

    public void run()
    {
        mTask.run();
    }

    public boolean cancel(boolean mayInterruptIfRunning)
    {
        return mTask.cancel(mayInterruptIfRunning);
    }

    public boolean isCancelled()
    {
        return mTask.isCancelled();
    }

    public boolean isDone()
    {
        return mTask.isDone();
    }

    public V get() throws InterruptedException, ExecutionException
    {
        return mTask.get();
    }

    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
    {
        return mTask.get(timeout, unit);
    }

    public long getDelay(TimeUnit unit)
    {
        return mTask.getDelay(unit);
    }

    public int compareTo(Delayed o)
    {
        // When the other object is also a wrapper, it is unwrapped first, so the inner task
        // compares against another inner task rather than against a wrapper it does not know. Any
        // other Delayed is passed on as it is.
        return mTask.compareTo(o instanceof RunnableScheduledFutureWrapper ? ((RunnableScheduledFutureWrapper<?>) o).mTask : o);
    }
}
