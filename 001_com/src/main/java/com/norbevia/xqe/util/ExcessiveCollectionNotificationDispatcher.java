/*
 * Fans one excessive-collection event out to two sets of listeners held in concurrent maps.
 * Regular listeners stay registered and are all told on each event. Stamped listeners also report
 * a last access time. For an event with count n, regular listeners are notified first. Then up to
 * n-1 stamped listeners are removed and notified one at a time, each round picking the one still
 * registered with the latest access time.
 */
package com.norbevia.xqe.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IExcessiveCollectionListener implementations that dispatches received events to other listeners.
 * 
 */
public class ExcessiveCollectionNotificationDispatcher implements
        ExcessiveCollectionNotifier.IExcessiveCollectionListener
{
    /**
     * Used as a set: each listener maps to itself, so registering an equal listener twice keeps
     * one entry and iteration visits it once.
     */
    private final Map<ExcessiveCollectionNotifier.IExcessiveCollectionListener, ExcessiveCollectionNotifier.IExcessiveCollectionListener> mRegularListeners;
    private final Map<IStampedExcessiveCollectionNotifier, IStampedExcessiveCollectionNotifier> mStampedListeners;

    public ExcessiveCollectionNotificationDispatcher()
    {
        mRegularListeners = new ConcurrentHashMap<ExcessiveCollectionNotifier.IExcessiveCollectionListener, ExcessiveCollectionNotifier.IExcessiveCollectionListener>();
        mStampedListeners = new ConcurrentHashMap<IStampedExcessiveCollectionNotifier, IStampedExcessiveCollectionNotifier>();
    }

    public ExcessiveCollectionNotifier.IExcessiveCollectionListener registerListener(
            ExcessiveCollectionNotifier.IExcessiveCollectionListener listener)
    {
        // Returns the earlier entry for an equal listener, or null if none was registered; a null
        // listener makes ConcurrentHashMap throw NullPointerException.
        return mRegularListeners.put(listener, listener);
    }

    public ExcessiveCollectionNotifier.IExcessiveCollectionListener unregisterListener(
            ExcessiveCollectionNotifier.IExcessiveCollectionListener listener)
    {
        return mRegularListeners.remove(listener);
    }

    public IStampedExcessiveCollectionNotifier registerStampedListener(
            IStampedExcessiveCollectionNotifier listener)
    {
        return mStampedListeners.put(listener, listener);
    }

    public IStampedExcessiveCollectionNotifier unregisterStampedListener(
            IStampedExcessiveCollectionNotifier listener)
    {
        return mStampedListeners.remove(listener);
    }

    /** {@inheritDoc} */
    @Override
    public void onExcessiveCollection(int consecutiveInvocationCount)
    {
        // Order matters: every regular listener hears the event before any stamped listener is
        // removed.
        notifyRegularListeners(consecutiveInvocationCount);
        notifyStampedListeners(consecutiveInvocationCount);
    }

    private void notifyRegularListeners(int consecutiveInvocationCount)
    {
        for(ExcessiveCollectionNotifier.IExcessiveCollectionListener listener : mRegularListeners
                .keySet())
        {
            listener.onExcessiveCollection(consecutiveInvocationCount);
        }
    }

    private void notifyStampedListeners(int consecutiveInvocationCount)
    {
        // Runs count-1 rounds, so a count of 3 evicts and notifies at most two stamped listeners,
        // while a count of 0 or 1 notifies none.
        for(int i = 1; i < consecutiveInvocationCount; i++)
        {
            IStampedExcessiveCollectionNotifier mostRecent = null;
            // Linear scan for the largest getLastAccessTime; on ties the first listener met in
            // iteration order wins, because the comparison is strict.
            for(IStampedExcessiveCollectionNotifier listener : mStampedListeners.keySet())
            {
                if(null == mostRecent)
                {
                    mostRecent = listener;
                    continue;
                }
                else if(mostRecent.getLastAccessTime() < listener.getLastAccessTime())
                {
                    mostRecent = listener;
                }
            }
            if(null != mostRecent)
            {
                // Removed before it is called, so later rounds cannot pick it again, and it gets
                // no further stamped notifications unless it is registered anew.
                unregisterStampedListener(mostRecent);
                mostRecent.onExcessiveCollection(consecutiveInvocationCount);
            }
        }
    }

    /**
     * Excessive collection notifier that keeps track of its associated object's
     * last access.
     * 
     */
    public interface IStampedExcessiveCollectionNotifier extends
            ExcessiveCollectionNotifier.IExcessiveCollectionListener,
            ITimeStamped
    {
    }
}
