package com.norbevia.xqe.runtree.olap.decoration.rulesfactory;

import com.norbevia.xqe.exception.RequestCanceledException;
import com.norbevia.xqe.runtree.olap.decoration.AbstractOLAPDecorationRules;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class OLAPDecorationRulesIndex {

	/**
	 * Zero stands for no depth limit.
	 */
	public static final int QUERYTREE_UNLIMITED_DEPTH = 0;

	private Map<Integer, AbstractOLAPDecorationRules> mIdMap = new HashMap<Integer, AbstractOLAPDecorationRules>();
	private Lock readLock;
	private Lock writeLock;

	// Add a read lock allow multiple threads to access the lookup at the same
	// time for search
	// However if a delete rule call occurs no thread can search rules
	public OLAPDecorationRulesIndex() {

		// A fair lock hands it out roughly in arrival order, so a waiting writer is not starved by
		// a stream of readers.
		ReadWriteLock lock = new ReentrantReadWriteLock(true);
		readLock = lock.readLock();
		writeLock = lock.writeLock();
	}

	/**
	 * Interrupting a thread waiting for the lock turns into RequestCanceledException rather than a
	 * checked exception.
	 */
	public void removeRule(AbstractOLAPDecorationRules rule) {
		Integer ruleid = rule.getId();

		try {
			writeLock.lockInterruptibly();
			try {
				mIdMap.remove(ruleid);
			} finally {
				writeLock.unlock();
			}
		} catch (InterruptedException ie) {
			// acquiring of the lock was interrupted
			throw new RequestCanceledException();
		}
	}

	/**
	 * Adding a rule whose id is already present replaces the earlier rule under that id.
	 */
	public void addRule(AbstractOLAPDecorationRules rule) {
		Integer ruleid = rule.getId();

		try {
			writeLock.lockInterruptibly();

			try {
				mIdMap.put(ruleid, rule);
			} finally {
				writeLock.unlock();
			}
		} catch (InterruptedException ie) {
			// acquiring of the lock was interrupted
			throw new RequestCanceledException();
		}

	}

	/**
	 * Returns null for an id that was never added or was removed.
	 */
	public AbstractOLAPDecorationRules getRuleByID(Integer ruelId) {
		AbstractOLAPDecorationRules aNode = null;

		try {
			readLock.lockInterruptibly();
			try {
				aNode = mIdMap.get(ruelId);
			} finally {
				readLock.unlock();
			}
		} catch (InterruptedException ie) {
			// acquiring of the lock was interrupted
			throw new RequestCanceledException();
		}
		return aNode;

	}

	/**
	 * Checks by id only, so a different rule object with the same id also counts as indexed.
	 */
	public boolean validateRuleIsIndex(AbstractOLAPDecorationRules rule) {
		boolean hasKey = false;

		try {
			readLock.lockInterruptibly();
			try {
				hasKey = mIdMap.containsKey(rule.getId());
			} finally {
				readLock.unlock();
			}
		} catch (InterruptedException ie) {
			// acquiring of the lock was interrupted
			throw new RequestCanceledException();
		}
		return hasKey;
	}

}
