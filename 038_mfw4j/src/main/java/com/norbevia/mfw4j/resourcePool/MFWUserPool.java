package com.norbevia.mfw4j.resourcePool;

import com.norbevia.mfw4j.framework.MFWRequestContext;
import com.norbevia.mfw4j.utilities.MFWConfiguration;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/** The pool containing information about all users
 * Records in this pool correspond one-to-one to the users that accessed the system
 * Any user that is not currently active can have its entry removed from the pool, if needed.
 */
public class MFWUserPool {
	// Singeton instance
	private static MFWUserPool gSingleton = new MFWUserPool();

	/** Called by clients to get hold of the sole user pool in this server instance
	 * @return The user pool
	 */
	public static MFWUserPool getInstance() {
		return gSingleton;
	}

	// Read-Write concurrency protector on the collection containing the user entries
	private ReentrantReadWriteLock mRWLockUser = new ReentrantReadWriteLock();

	// The collection mapping user passport to user info
	private HashMap<String, MFWUserEntry> mUserEntries = null;

	// Read-Write concurrency protector on the collection containing the generic entries
	private ReentrantReadWriteLock mRWLockGeneric = new ReentrantReadWriteLock();

	// The collection mapping generic keys to cache entries
	private HashMap<Object, MFWGenericEntry> mGenericEntries = null;

	/** Constructs an empty user pool with the configured initial capacity
	 */
	private MFWUserPool() {
		// The configured maximum is used only as the starting HashMap capacity; eviction enforces
		// the actual limit.
		mUserEntries = new HashMap<String, MFWUserEntry>(MFWConfiguration.getInstance().getUserPoolMaxSize());
		mGenericEntries = new HashMap<Object, MFWGenericEntry>(MFWConfiguration.getInstance().getGenericPoolMaxSize());
	}

	/** Clears all user entries
	 */
	void destroy() {
		// These clear calls take no lock; a concurrent lookup may see the map mid-clear.
		mUserEntries.clear();
	}

	/** Clears all generic cache entries
	 */
	public void clearGenericEntries() {
		mGenericEntries.clear();
	}

	/** Does the work of data source resolution.
	 *    Give details about the connection (not signon) associated with the vvm-datasource
	 *    Adds entries to the cache, if needed.
	 *
	 * @param reqContext
	 * @param dsSelectionCriteria
	 *
	 * @return The specification of the connection
	 */
	public MFWDSConnectionSpec getConnectionSpec(MFWRequestContext reqContext, MFWDSSelectionCriteria dsSelectionCriteria) {
		MFWUserEntry userEntry = findOrAddUserEntry(reqContext.getUserPassport());
		return MFWDataSourceConnectionResolver.resolve(reqContext, dsSelectionCriteria, userEntry);
	}

	/** Gets the user identity
	 *    Adds entries to the cache, if needed.
	 *
	 * @param reqContext
	 *
	 * @return The user identity
	 */
	public List<String> getUserIdentity(MFWRequestContext reqContext) {
		MFWUserEntry userEntry = findOrAddUserEntry(reqContext.getUserPassport());
		return userEntry.getUserIdentity(reqContext);
	}

	/** Gets the digested user identity
	 *    Adds entries to the cache, if needed.
	 *
	 * @param reqContext
	 *
	 * @return The digested user identity
	 */
	public byte[] getDigestedUserIdentity(MFWRequestContext reqContext) {
		MFWUserEntry userEntry = findOrAddUserEntry(reqContext.getUserPassport());
		return userEntry.getDigestedUserIdentity(reqContext);
	}

	/** Get the stored views in a package for the user
	 *		Adds entries to the cache, if needed.
	 *
	 * @param reqContext
	 * @param aPackagePath - The package to search in
	 *
	 * @return The entries found
	 */
	public List<String> getPackageViews(MFWRequestContext reqContext, String aPackagePath) {
		MFWUserEntry userEntry = findOrAddUserEntry(reqContext.getUserPassport());
		return userEntry.getPackageViews(reqContext, aPackagePath);
	}

	/** Gets a reference to the cache entry that can be used to load the entry
	 *
	 * @param aKey - The key of the entry to find
	 * @param retentionPeriod - number of millis for which a non-error value should be kept before expiring it
	 * @param ignoreRetentionPeriod - resets an existing cache entry, regardless of its staleness
	 * @return A cache entry
	 */
	public MFWGenericEntry findOrAddGenericCacheItem(Object aKey, int retentionPeriod, boolean ignoreRetentionPeriod) {
		MFWGenericEntry aCacheEntry = null;

		mRWLockGeneric.readLock().lock();
		try {
			aCacheEntry = mGenericEntries.get(aKey);
			// A stale entry, or a forced refresh, falls through to the write lock, where the same
			// entry object is reset so holders of it share the refill.
			if (aCacheEntry != null && !ignoreRetentionPeriod && !aCacheEntry.isStale(retentionPeriod)) {
				return aCacheEntry;
			}
		} finally {
			mRWLockGeneric.readLock().unlock();
		}

		mRWLockGeneric.writeLock().lock();
		try {
			// The entry is not looked up again here. If another thread added the key in between,
			// that entry is replaced by a new one.
			if (aCacheEntry != null) { // existing entry, reset it
				aCacheEntry.reset();
			} else { // new item
				aCacheEntry = addGenericCacheEntry(aKey, retentionPeriod);
			}
		} finally {
			mRWLockGeneric.writeLock().unlock();
		}

		return aCacheEntry;
	}

	/** Adds a cache entry.  Makes space as needed.
	 *
	 * @param aKey - The key mapping to the entry
	 * @param retentionPeriod - number of millis for which a non-error value should be kept before expiring it
	 * @return The added entry
	 */
	private MFWGenericEntry addGenericCacheEntry(Object aKey, int retentionPeriod) {
		// At most one stale entry is evicted per insert. If none is stale the map grows past the
		// maximum. retentionPeriod is the caller's, not the evicted entry's own.
		if (mGenericEntries.size() >= MFWConfiguration.getInstance().getGenericPoolMaxSize()) {
			for (Iterator iterator = mGenericEntries.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<Object, MFWGenericEntry> anEntry = (Map.Entry<Object, MFWGenericEntry>) iterator.next();
				if (anEntry.getValue().isStale(retentionPeriod)) {
					// Removing through the map during iteration is allowed here only because of
					// the break that follows at once.
					mGenericEntries.remove(anEntry.getKey());
					// only remove one item
					break;
				}
			}
		}

		MFWGenericEntry newEntry = new MFWGenericEntry();

		mGenericEntries.put(aKey, newEntry);
		return newEntry;
	}

	/** Called to make space if the max size of the pool has been reached
	 */
	private void enforceMaxSize() {
		// This runs under the user write lock held by findOrAddUserEntry.
		if (mUserEntries.size() < MFWConfiguration.getInstance().getUserPoolMaxSize()) {
			return;
		}

		long currentTime = System.currentTimeMillis();
		int maxIdleTime = MFWConfiguration.getInstance().getUserEntryMaxIdleTime();

		boolean removedOne = false;

		Iterator<Map.Entry<String, MFWUserEntry>> keyValuePairs = mUserEntries.entrySet().iterator();
		while (!removedOne && keyValuePairs.hasNext()) {
			Map.Entry<String, MFWUserEntry> aPair = keyValuePairs.next();
			MFWUserEntry userEntry = aPair.getValue();

			// skip entries that are in use or were accessed recently
			if (userEntry.isInUse() || (currentTime - userEntry.getLastAccessTime() < maxIdleTime)) {
				continue;
			}

			mUserEntries.remove(aPair.getKey());
			removedOne = true;
		}
	}

	/** Attempts to add a user record, if needed
	 *
	 * @param userPassport - The user passport
	 */
	private MFWUserEntry findOrAddUserEntry(String userPassport) {
		MFWUserEntry userEntry = null;

		mRWLockUser.readLock().lock();
		try {
			userEntry = mUserEntries.get(userPassport);
		} finally {
			mRWLockUser.readLock().unlock();
		}

		if (userEntry == null) {
			mRWLockUser.writeLock().lock();
			try {
				// The lookup is repeated under the write lock so two threads adding the same
				// passport share one entry.
				userEntry = mUserEntries.get(userPassport);
				if (userEntry == null) {
					enforceMaxSize();

					userEntry = new MFWUserEntry();
					mUserEntries.put(userPassport, userEntry);
				}
			} finally {
				mRWLockUser.writeLock().unlock();
			}
		}

		// The time is recorded after the lock is released, so a new entry's time is 0 until now.
		// That is harmless, because a caller holds the entry only after it has been inserted.
		userEntry.recordAccessTime();

		return userEntry;
	}
}
