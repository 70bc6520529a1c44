/*
 * Tracks objects through weak references and notifies a listener for each object once the garbage
 * collector has cleared it. addWatch registers each record with a shared reference queue and holds
 * it strongly in a map. The record therefore survives until poll drains the queue, drops the
 * record and calls its listener on the polling thread.
 */
package com.norbevia.xqe.util.resource;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class WeakReferenceWatcher
{
	public WeakReferenceWatcher()
	{
	}


	public void addWatch(Object obj, IWeakReferenceListener listener)
	{
		if (null == obj)
		{
			throw new IllegalArgumentException("obj was null");
		}

		if (null == listener)
		{
			throw new IllegalArgumentException("listener was null");
		}

		WatchRecord rec = new WatchRecord(obj, mRefQueue, listener);
		mRecords.put(rec, rec);
	}

	public void removeWatch(Object obj)
	{
		Iterator<WatchRecord> iter = mRecords.keySet().iterator();
		while (iter.hasNext())
		{
			WatchRecord rec = iter.next();
			// Identity match; the loop stops at the first one, so a second watch on the same
			// object stays registered.
			if (null != rec && rec.get() == obj)
			{
				iter.remove();
				break;
			}
		}
	}

	public void poll()
	{
		poll(Integer.MAX_VALUE);
	}

	public void poll(int maxIterations)
	{
		// A zero or negative limit reads nothing from the queue.
		for (int i = 0; i < maxIterations; ++i)
		{
			WatchRecord rec = (WatchRecord) mRefQueue.poll();
			if (null == rec)
				break;

			mRecords.remove(rec);

			rec.getListener().onWeaklyReachable();
		}
	}

	private static final class WatchRecord extends WeakReference<Object>
	{
		private final IWeakReferenceListener mListener;

		WatchRecord(Object reference, ReferenceQueue<Object> queue, IWeakReferenceListener listener)
		{
			super(reference, queue);
			mListener = listener;
		}

		public IWeakReferenceListener getListener()
		{
			return mListener;
		}
	}

	/**
	 * Records act as their own keys, compared by identity, since WeakReference does not override
	 * equals.
	 */
	private final Map<WatchRecord, WatchRecord> mRecords = new ConcurrentHashMap<WatchRecord, WatchRecord>();
	private final ReferenceQueue<Object> mRefQueue = new ReferenceQueue<Object>();
}
