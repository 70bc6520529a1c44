package com.norbevia.mfw4j.resourcePool;

import com.norbevia.mfw4j.framework.MFWRequestContext;
import com.norbevia.mfw4j.utilities.MFWContentHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/** A record corresponding to a user <br>
 *
 * </br>
 */
final class MFWUserEntry {
	// User identity in the domain
	private ArrayList<String> mUserIdentity = null;
	/**
	 * This is filled lazily from mUserIdentity by getDigestedUserIdentity and reused after that.
	 */
	private byte[] mDigestedUserIdentity = null;
	
	// The time in milliseconds since epoch when the entry was last accessed
	private long mLastAccessTime;
	
	// The views that belong to this user, for a package
	private HashMap<String, ArrayList<String>> mPakageViews = null;
	
	// ConnectionRecords that belong to this user, for a datasource
	private HashMap<String, MFWContentHelper.ConnectionRecord[]> mDataSource2Connection = null;
	
	// SignonRecords that belong to this user, for a connection
	private HashMap<String, MFWContentHelper.SignonRecord[]> mConnection2Signon = null;
	
	// Concurrency support
	private ReentrantReadWriteLock mRWLock = new ReentrantReadWriteLock();
	
	/** Constructs an uninitialized user entry
	 */
	MFWUserEntry() {
		mPakageViews = null;
		mDataSource2Connection = null;
		mConnection2Signon = null;
	}
	
	/** Indicates whether the entry for the user is currently being used, or whether anything waits on it
	 *
	 * @return true if the entry is used/waited on, false otherwise
	 */
	boolean isInUse() {
		// isInUse only sees locks held at this moment. A caller between the read and write phases
		// of a getter shows as not in use.
		return (mRWLock.isWriteLocked() || mRWLock.getReadLockCount() > 0);
	}
	
	/** Gets the user identity
	 *
	 * @return The identity of the user
	 */
	ArrayList<String> getUserIdentity(MFWRequestContext reqContext) {
		mRWLock.readLock().lock();
		try {
			// A read lock cannot be upgraded, so it is released before the write lock is taken.
			// The null check is repeated under the write lock because another thread may fill the
			// value in between.
			if (mUserIdentity != null) {
				return mUserIdentity;
			}
		} finally {
			mRWLock.readLock().unlock();
		}
		
		mRWLock.writeLock().lock();
		try {
			if (mUserIdentity == null) {
				// The list is published only after the helper fills it. A fetch that throws leaves
				// the field null, so a later call fetches again.
				ArrayList<String> identity = new ArrayList<String>();
				
				MFWContentHelper myHelper = MFWContentHelper.create(reqContext.getProductLocale(), reqContext.getContentLocale(),
						reqContext.getCMRequestExecutor());
				myHelper.getUserIdentity(identity);
				mUserIdentity = identity;
			}
		} finally {
			mRWLock.writeLock().unlock();
		}
		
		return mUserIdentity;
	}
	
	/** Gets the digested user identity
	 *
	 * @return The digested identity of the user
	 */
	byte[] getDigestedUserIdentity(MFWRequestContext reqContext) {
		mRWLock.readLock().lock();
		try {
			if (mDigestedUserIdentity != null) {
				return mDigestedUserIdentity;
			}
		} finally {
			mRWLock.readLock().unlock();
		}
		
		// This must run before the write lock is taken. getUserIdentity may itself take the write
		// lock, and taking the read lock while this thread holds the write lock is allowed but is
		// avoided here.
		getUserIdentity(reqContext);
		mRWLock.writeLock().lock();
		try {
			if (mDigestedUserIdentity == null) {
				StringBuilder myDigest = new StringBuilder();
				// The members are joined with no separator, so ["ab","c"] and ["a","bc"] give the
				// same bytes. getBytes uses the platform default charset.
				for (int idx = 0; idx < mUserIdentity.size(); idx++) {
					String aMem = mUserIdentity.get(idx);
					myDigest.append(aMem);
				}
				mDigestedUserIdentity = myDigest.toString().getBytes();
			}
		} catch (Throwable th) {
			if (th instanceof RuntimeException) {
				throw (RuntimeException) th;
			} else {
				throw new RuntimeException(th);
			}
		} finally {
			mRWLock.writeLock().unlock();
		}
		
		return mDigestedUserIdentity;
	}
	
	/** Gets the cm: views that belong to the user, for a package
	 *
	 * @param reqContext
	 * @param aPackagePath
	 *
	 * @return The cm: views for the user, for the package
	 */
	List<String> getPackageViews(MFWRequestContext reqContext, String aPackagePath) {
		ArrayList<String> views = null;
		
		mRWLock.readLock().lock();
		try {
			// A null map and a missing key both fall through to the write path, where the map is
			// created on first use.
			if (mPakageViews != null) {
				views = mPakageViews.get(aPackagePath);
				if (views != null) {
					return views;
				}
			}
		} finally {
			mRWLock.readLock().unlock();
		}
		
		mRWLock.writeLock().lock();
		try {
			if (mPakageViews == null) {
				mPakageViews = new HashMap<String, ArrayList<String>>();
			} else {
				views = mPakageViews.get(aPackagePath);
			}
			
			if (views != null) {
				return views;
			}
			
			MFWContentHelper myHelper = MFWContentHelper.create(reqContext.getProductLocale(), reqContext.getContentLocale(),
					reqContext.getCMRequestExecutor());
			views = new ArrayList<String>();
			myHelper.getViews(aPackagePath, views);
			// The result is cached even when empty, so a later call for this package skips the
			// fetch. Only a null list would cause a refetch.
			mPakageViews.put(aPackagePath, views);
		} finally {
			mRWLock.writeLock().unlock();
		}
		
		return views;
	}
	
	/** Gets the connections that belong to the user, for a vvm data source
	 *
	 * @param reqContext
	 * @param cmDataSourceName - The CM data source for which to find Connection references
	 *
	 * @return The connections belonging to the user
	 */
	MFWContentHelper.ConnectionRecord[] getDataSourceConnections(MFWRequestContext reqContext, String cmDataSourceName) {
		MFWContentHelper.ConnectionRecord[] connSpecs = null;
		
		mRWLock.readLock().lock();
		try {
			if (mDataSource2Connection != null) {
				connSpecs = mDataSource2Connection.get(cmDataSourceName);
				if (connSpecs != null) {
					return connSpecs;
				}
			}
		} finally {
			mRWLock.readLock().unlock();
		}
		
		mRWLock.writeLock().lock();
		try {
			if (mDataSource2Connection == null) {
				mDataSource2Connection = new HashMap<String, MFWContentHelper.ConnectionRecord[]>();
			} else {
				connSpecs = mDataSource2Connection.get(cmDataSourceName);
			}
			
			if (connSpecs == null) {
				MFWContentHelper myHelper = MFWContentHelper.create(reqContext.getProductLocale(), reqContext.getContentLocale(),
						reqContext.getCMRequestExecutor());
				connSpecs = myHelper.getDatasourceConnections(cmDataSourceName);
				
				// A null result from the helper is stored, so every call for that data source
				// fetches again.
				mDataSource2Connection.put(cmDataSourceName, connSpecs);
			}
		} finally {
			mRWLock.writeLock().unlock();
		}
		
		return connSpecs;
	}
	
	/** Gets the signons that belong to the user, for a connection
	 *
	 * @param reqContext
	 * @param cmConnectionPath - The CM connection for which to find signons
	 *
	 * @return The signons belonging to the user
	 */
	MFWContentHelper.SignonRecord[] getDataSourceSignons(MFWRequestContext reqContext, String cmConnectionPath) {
		MFWContentHelper.SignonRecord[] signonSpecs = null;
		
		mRWLock.readLock().lock();
		try {
			if (mConnection2Signon != null) {
				signonSpecs = mConnection2Signon.get(cmConnectionPath);
				if (signonSpecs != null) {
					return signonSpecs;
				}
			}
		} finally {
			mRWLock.readLock().unlock();
		}
		
		mRWLock.writeLock().lock();
		try {
			if (mConnection2Signon == null) {
				mConnection2Signon = new HashMap<String, MFWContentHelper.SignonRecord[]>();
			} else {
				signonSpecs = mConnection2Signon.get(cmConnectionPath);
			}
			
			if (signonSpecs == null) {
				MFWContentHelper myHelper = MFWContentHelper.create(reqContext.getProductLocale(), reqContext.getContentLocale(),
						reqContext.getCMRequestExecutor());
				signonSpecs = myHelper.getConnectionSignons(cmConnectionPath);
				
				// As with connections, a null result is not cached and causes a fetch on every
				// call.
				mConnection2Signon.put(cmConnectionPath, signonSpecs);
			}
		} finally {
			mRWLock.writeLock().unlock();
		}
		
		return signonSpecs;
	}
	
	/** Records the access time for the user
	 */
	void recordAccessTime() {
		// This field is not volatile and is written without a lock. The eviction scan may read a
		// slightly old time.
		mLastAccessTime = System.currentTimeMillis();
	}
	
	/** Gets the time since epoch when the user last accessed the server
	 *
	 * @return Gets the number of millisecond since epoch when the user last accessed the server
	 */
	long getLastAccessTime() {
		return mLastAccessTime;
	}
}
