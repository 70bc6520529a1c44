/*
 * Keeps reusable objects in two concurrent queues, one for idle objects and one for objects
 * currently handed out. borrow moves an object from the idle queue to the borrowed queue, and
 * returnTo moves it back, dropping it when the idle queue is already at its limit.
 */
package com.norbevia.xqe.pool;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ObjectPool<T> {

	private final int size;

	private final Queue<T> availableRecords;

	private final Queue<T> borrowedRecords;


	public ObjectPool() {
		this(0);
	}


	// size = 0 -> return size is not limited
	public ObjectPool(final int maxSize) {
		size = maxSize;
		availableRecords = new ConcurrentLinkedQueue<T>();
		borrowedRecords = new ConcurrentLinkedQueue<T>();
	}


	public T borrow() {

		T record;

		// Returns null rather than creating an object when nothing is idle, so callers must build
		// their own and hand it in through add or returnTo.
		if (availableRecords.size() == 0)
			record = null;
		else
			try {
				record = availableRecords.remove();
				borrowedRecords.add(record);
			} catch (NoSuchElementException e) {
				// it's possible but unlikely that another thread has removed
				// the only element in availableRecords before the remove()
				record = null;
			}

		return record;
	}


	public void add(T record) {
		returnTo(record);
	}


	public void returnTo(T record) {
		if (record != null) {
			borrowedRecords.remove(record);
			// With maxSize 2 and two idle records, a third returned record is taken off the
			// borrowed queue but not kept, so the pool drops it.
			if (size == 0 || availableRecords.size() < size)
				availableRecords.add(record);
		}
	}


	public List<T> release() {

		List<T> ans = new ArrayList<T>();

		// Idle and borrowed objects are both handed back and the pool is emptied, so the caller
		// ends up with every object the pool still knew about.
		ans.addAll(availableRecords);
		ans.addAll(borrowedRecords);

		availableRecords.clear();
		borrowedRecords.clear();

		return ans;
	}


	public int size() {
		return availableRecords.size();
	}


	public int borrowedSize() {
		return borrowedRecords.size();
	}

}
