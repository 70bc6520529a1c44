/*
 * Bounds the number of keys mapped to latches to about MAX_SIZE by evicting in first-in, first-out
 * order. A new key is appended to the queue and the oldest entry is polled off, so the queue
 * length stays at MAX_SIZE.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;

public class DMRFetchingLRUCache {
	public static final int MAX_MEMBERS = 5000;
	private static final int MAX_SIZE = 30;
	private final ConcurrentMap<DMRFetchingContextKey, CountDownLatch> theMap;
	private final ConcurrentLinkedQueue<DMRFetchingContextKey> theQueue;

	public DMRFetchingLRUCache() {
		theMap = new ConcurrentHashMap<DMRFetchingContextKey, CountDownLatch>();
		theQueue = new ConcurrentLinkedQueue<DMRFetchingContextKey>();

		// Placeholder keys report not initialised, so polling one removes nothing from the map
		// until real keys have filled the queue.
		DMRFetchingContextKey dummy = new DMRFetchingContextKey();
		for (int i = 0; i < MAX_SIZE; i++) {
			theQueue.add(dummy);
		}
	}

	/**
	 * This emulates the putIfAbsent method of ConcurrentMap However, since only
	 * one false could be returned by the put we don't have to sync
	 */
	public CountDownLatch putIfAbsent(
			final DMRFetchingContextKey key, final CountDownLatch latch) {
		CountDownLatch prev = theMap.putIfAbsent(key, latch);
		
		// An existing key returns its latch and does not touch the queue.
		if (prev != null)
			return prev;

		// Eviction follows insertion order; reading an entry does not move it.
		DMRFetchingContextKey dlqk = theQueue.poll();
		if (dlqk != null && dlqk.isInitialized()) {
			theMap.remove(dlqk);
		}
		theQueue.add(key);

		return null;
	}
}
