package com.norbevia.xqe.util.resource;

import com.norbevia.xqe.cache.ICaching;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.IReleasable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track resources that implement <code>IReleasable</code> for debugging purposes.
 * <p>
 * Usage: A <code>ReleasableResourceTracker</code> can track instances of <code>IReleasable</code> that are added to it via
 * <code>addInstance()</code>. At a later point, usually when all <code>IReleasable</code> objects are supposed to be released,
 * <code>reportAndCleanup</code> is called. This will call the release method of all added <code>IReleasable</code> objects
 * that have not been released yet. Furthermore, it will report this fact by logging an event in the logging group "Resources".
 * <p>
 * This class is for debugging purposes in order to make sure that all <code>IReleasable</code> objects have been released properly.
 * It should be used only on code paths that are expected to release all <code>IReleasable</code> objects. Other objects that
 * implement <code>IReleasable</code> to release their own resources should not use this class.
 * <p>
 * Note: By default this class uses a ConcurrentLinkedQueue, which can potentially grow unbounded.
 */
public class ReleasableResourceTracker {
	/** The default load factor for ConcurrentHashMap.*/
	private static final float DEFAULT_LOAD_FACTOR = 0.75f;

	/** System line separator. */
	private static final String LINE_END = System.getProperty("line.separator");

	/** Global keep track of the number of unreleased IReleasble objects. */
	private static final AtomicInteger GLOBAL_UNREPORTED_RELEASE_COUNT = new AtomicInteger(0);
	
	/** Number of tracked IReleasable objects that have not been removed via removeInstance. */
	private static final AtomicInteger UNRELEASED_COUNT = new AtomicInteger(0);

	/** Error-level logger. */
	private static final XQELogger ERROR_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
			"Resources", LogLevel.ERROR);

	/** Magic number for determing 64 bit architecture. */
	private static final int MAGIC64 = 64;

	/** Boolean set to true if JVM is 64 bit arch. */
	private static final boolean IS64BITARCH = Integer.getInteger(
		"sun.arch.data.model", 0).intValue() == MAGIC64;

	private static final class ResourceEntry {

		private final String mClassName;

		private final StackTraceElement[] mStack;

		private final AtomicBoolean mReleased;

		private final IReleasable mResource;

		ResourceEntry(IReleasable resource, StackTraceElement[] stack) {
			mReleased = new AtomicBoolean(false);
			mResource = resource;
			mClassName = mResource.getClass().getCanonicalName();
			mStack = stack;
		}

		private IReleasable getResource() {
			return mResource;
		}// getResource

		private boolean compareAndSetRelease() {
			return mReleased.compareAndSet(false, true);
		}// compareAndSetRelease

		public String toString() {
			return mClassName;
		}

		private boolean isReleased() {
			return mReleased.get();
		}

		private void release() {
			mResource.release();
		}

		private void appendStackTrace(StringBuilder builder) {
			for (StackTraceElement element : mStack) {
				builder.append(element.toString()).append(LINE_END);
			}
		}
	}

	private final Collection<ResourceEntry> mResourceList;

	private final Collection<ReleasableResourceTracker> mNestedTrackers;

	private ReleasableResourceTracker mNestingTracker = null;

	public ReleasableResourceTracker() {
		mResourceList = new ConcurrentLinkedQueue<ResourceEntry>();
		mNestedTrackers = new ConcurrentLinkedQueue<ReleasableResourceTracker>();
	}// ReleasableResourceTracker

	public ReleasableResourceTracker(final boolean useMap) {
		if (useMap) {
			// Sizing example: with 8 processors this gives 16, or 32 on a 64-bit JVM. The value is
			// used as both the initial capacity and the concurrency level.
			int maxWorkerThreads = (Runtime.getRuntime().availableProcessors() * 2);
			if (IS64BITARCH) {
				maxWorkerThreads *= 2;
			}

			// In map mode the collections are hash sets; ResourceEntry keeps identity equality, so
			// each added entry stays distinct.
			mResourceList = Collections.newSetFromMap(new ConcurrentHashMap<ResourceEntry, Boolean>(maxWorkerThreads,
					DEFAULT_LOAD_FACTOR, maxWorkerThreads));
			mNestedTrackers =
					Collections.newSetFromMap(new ConcurrentHashMap<ReleasableResourceTracker, Boolean>(maxWorkerThreads,
							DEFAULT_LOAD_FACTOR, maxWorkerThreads));
		} else {
			mResourceList = new ConcurrentLinkedQueue<ResourceEntry>();
			mNestedTrackers = new ConcurrentLinkedQueue<ReleasableResourceTracker>();
		}
	}

	/**
	 * Return the number of IReleasable objects added to any tracker that have not been removed via removeInstance.
	 * 
	 * @return the number of unreleased IReleasable objects.
	 */
	public static int getUnreleasedNonCacheableCount() {

		return UNRELEASED_COUNT.get();

	} // getUnreleasedNonCacheableCount

	/**
	 * Register an IReleasable object. This gives the tracker responsibility to call the release() method before it discards the
	 * object.
	 * 
	 * @param resource - the IReleasable object to be tracked.
	 * @param stack - the stack trace of the object's creation.
	 */
	public void addInstance(final IReleasable resource, final StackTraceElement[] stack) {

		// The global counter is incremented on every add and decremented only in removeInstance,
		// never by reportAndCleanup.
		UNRELEASED_COUNT.incrementAndGet();

		final ResourceEntry trackingRef = new ResourceEntry(resource, stack);

		mResourceList.add(trackingRef);

	} // addInstance

	/**
	 * Unregister a tracked IReleasable object. By calling removeInstance, the tracker will NOT call the release method any longer and
	 * considers the object released (by the caller).
	 * 
	 * @param inst - the IReleasable object to be unregistered.
	 * 
	 * @return true if the object was removed, false if it was not tracked.
	 */
	public boolean removeInstance(final IReleasable inst) {

		boolean found = false;
		final Iterator<ResourceEntry> iter = mResourceList.iterator();

		while (iter.hasNext()) {
			final ResourceEntry ref = iter.next();

			// Matching is by identity. Only the first matching entry is removed, so a resource
			// added twice needs two calls.
			if (ref.getResource() == inst) {
				iter.remove();
				UNRELEASED_COUNT.decrementAndGet();
				found = true;
				break;
			}// if
		}// while

		return found;
	} // removeInstance

	/**
	 * Adds another resource tracker as "nested" below the current tracker. This can be used if an IReleasable object needs to register
	 * other unreleased IReleasable objects from its constructor.
	 * 
	 * @param tracker The nested tracker. It is the responsibility of the caller to call the removeFromNestingTracker method.
	 * 
	 * @throws IllegalArgumentException if the tracker argument is null or
	 *         the tracker is already added to another tracker
	 */
	public void addNestedTracker(final ReleasableResourceTracker tracker) {

		if (tracker == null) {

			throw new IllegalArgumentException();
		}

		// A tracker can have only one nesting parent. Adding the same tracker twice also fails
		// through the add check below on a set.
		if (null != tracker.mNestingTracker) {
			throw new IllegalArgumentException("null != tracker.mNestingTracker");
		}

		if (!mNestedTrackers.add(tracker)) {
			throw new IllegalArgumentException("!mNestedTrackers.add(tracker)");
		}

		// removeFromNestingTracker does not reset this field, so a tracker that was removed still
		// cannot be nested again.
		tracker.mNestingTracker = this;
	} // addNestedTracker

	/**
	 * Remove a nested tracker that was added earlier.
	 * 
	 * @param tracker The tracker to remove
	 * 
	 * @return true if the nested tracker was successfully removed, false otherwise
	 */
	private boolean removeNestedTracker(final ReleasableResourceTracker tracker) {

		if (tracker == null) {
			throw new IllegalArgumentException();
		}

		return mNestedTrackers.remove(tracker);
	} // removeNestedTracker

	/**
	 * Unregisters a tracker that has been previously added as a nested tracker.
	 * 
	 * @throws IllegalArgumentException if this tracker has not been added to another tracker before
	 */
	public void removeFromNestingTracker() {

		if (null == mNestingTracker) {
			throw new IllegalArgumentException("null == tracker.mNestingTracker");
		}

		// Calls private method in class mNestingTracker
		mNestingTracker.removeNestedTracker(this);

	} // removeFromNestingTracker

	/**
	 * Call release() on all tracked IReleasable objects that have not been released yet and remove them from the tracker.
	 * <p>
	 * Note that this call includes calling reportAndCleanup on all nested trackers, too.
	 * <p>
	 * USE THIS METHOD ONLY ON CODE PATHS THAT ARE EXPECTED TO HAVE RELEASED ALL IRELEASABLE OBJECTS.
	 * 
	 * @param excludeCaching - true if instances that implement ICaching and are caching should be excluded, false otherwise.
	 * 
	 * @return the number of tracked objects remaining in this tracker and its nested trackers.
	 */
	public int reportAndCleanup(final boolean excludeCaching) {

		int result = 0;

		// First, recurse into nested trackers.
		for (final ReleasableResourceTracker tracker : mNestedTrackers) {
			// Nested trackers are cleaned first, and their remaining counts are added to this
			// tracker's total.
			final int nestedCachingNotReleased = tracker.reportAndCleanup(excludeCaching);
			result += nestedCachingNotReleased;
		} // for tracker

		// The compareAndSet on each entry claims it, so when cleanups run concurrently each entry
		// is reported and released by only one of them.
		final List<ResourceEntry> instancesToRelease = getAndSetUnreleasedInstances(excludeCaching);

		// Adds to the global figure shown by reportGlobalUnreleasedSummary; this is separate from
		// UNRELEASED_COUNT.
		GLOBAL_UNREPORTED_RELEASE_COUNT.addAndGet(instancesToRelease.size());
		mResourceList.removeAll(instancesToRelease);
		// Only excluded caching entries, or entries already claimed by another cleanup, are left
		// in the list and counted here.
		result += mResourceList.size();

		// Now release the resources
		reportAndRelease(instancesToRelease);

		return result;
	} // reportAndCleanup

	/**
	 * Return the number of active unreleased IReleasable objects for this resource tracker, including any nested trackers.
	 * 
	 * @param excludeCaching - true if instances that implement ICaching and are caching should be excluded, false otherwise.
	 * 
	 * @return the number of active unreleased IReleasable objects.
	 */
	public int getNumberOfUnreleasedInstances(final boolean excludeCaching) {

		int result = 0;
		// First, recurse into nested trackers.
		for (final ReleasableResourceTracker tracker : mNestedTrackers) {
			result += tracker.getNumberOfUnreleasedInstances(excludeCaching);
		} // for tracker

		result += getThisNumberOfUnreleasedInstances(excludeCaching);

		return result;

	} // getNumberOfUnreleasedInstances

	/**
	 * Return the number of unreleased IReleasable objects for this tracker.
	 * 
	 * @param excludeCaching - true if instances that implement ICaching and are caching should be excluded, false otherwise.
	 * 
	 * @return the number of unreleased IReleasable objects.
	 */
	private int getThisNumberOfUnreleasedInstances(final boolean excludeCaching) {

		int result = 0;

		final Iterator<ResourceEntry> iter = mResourceList.iterator();

		while (iter.hasNext()) {
			final ResourceEntry ref = iter.next();
			boolean exclude = false;

			// A resource that is currently caching is skipped only when excludeCaching is true.
			if (excludeCaching && (ref.mResource instanceof ICaching)) {
				final ICaching iCaching = (ICaching) ref.mResource;

				exclude = iCaching.isCaching();
			}// if

			if (!exclude) {
				if (!ref.isReleased()) {
					result++;
				}
			}// if
		}// while

		return result;

	} // getThisNumberOfUnreleasedInstances

	/**
	 * Return a list with all unreleased resources to be released.
	 * 
	 * @param excludeCaching - true if instances that implement ICaching and are caching should be excluded, false otherwise.
	 * 
	 * @return an ArrayList of unreleased resources
	 */
	private List<ResourceEntry> getAndSetUnreleasedInstances(final boolean excludeCaching) {

		final List<ResourceEntry> instancesToRelease = new ArrayList<ResourceEntry>(mResourceList.size());

		for (final ResourceEntry ref : mResourceList) {
			boolean attemptCompareAndRelease = true;

			// Exclude caching ICaching instances.
			if (excludeCaching && (ref.mResource instanceof ICaching)) {
				final ICaching iCaching = (ICaching) ref.mResource;

				attemptCompareAndRelease = !iCaching.isCaching();
			}

			if (attemptCompareAndRelease) {
				if (ref.compareAndSetRelease()) {
					instancesToRelease.add(ref);
				}// if
			}
		}

		return instancesToRelease;
	} // getAndSetUnreleasedInstances

	/**
	 * Logs a report on all unreleased objects and releases them.
	 * 
	 * @param resourceList the list of resources.
	 */
	private static void reportAndRelease(final List<ResourceEntry> resourceList) {

		// The per-entry stack trace is built only when error logging is on; otherwise the
		// resources are still released, without a report.
		if (ERROR_LOGGER.isOn()) {
			// Log information about source of the unreleased
			// resource
			// to stderr
			StringBuilder buffer = new StringBuilder();
			for (ResourceEntry ref : resourceList) {
				// One buffer is reused, cleared for each entry.
				buffer.delete(0, buffer.length());
				buffer.append("release() was not called for object of type ").append(ref.toString());
				buffer.append(", created at:").append(LINE_END);

				ref.appendStackTrace(buffer);
				final String msg = buffer.toString();
				ERROR_LOGGER.log(msg);
				XQEDebugLog.err.println(msg);
			}// for
		}// if

		if (ERROR_LOGGER.isOn() && !resourceList.isEmpty()) {
			ERROR_LOGGER.log("Cleaning up unreleased resources (" + resourceList + ")");
		}// if

		// Release the unreleased resources
		for (final ResourceEntry ref : resourceList) {
			// A failure in one release is logged and does not stop the remaining entries from
			// being released.
			try {
				ref.release();
			} catch (Throwable ex) {
				ERROR_LOGGER.log(ex);
			}
		}
	} // reportAndRelease

	/**
	 * Report the global count of all unreleased {@link IReleasable} objects.
	 */
	public static void reportGlobalUnreleasedSummary() {

		// Report unreleased IReleasable objects.
		final int count = GLOBAL_UNREPORTED_RELEASE_COUNT.get();

		// If an unreleased IReleasable object was found then: notify the developer.
		if (count > 0) {

			XQEDebugLog.err
				.println("*** A total of "
					+ Integer.toString(count)
					+ " provider resource(s) have not been properly released (release() method has not been called).\n"
					+ "*** Please make sure logging is enabled and check the log file (event group \""
					+ "Resources"
					+ "\") for details.\n");
		}// if

	} // reportGlobalUnreleasedSummary

	/**
	 * Decrements the global unreleased count.
	 */
	public static void decrementGlobalUnreleasedSummary() {
		GLOBAL_UNREPORTED_RELEASE_COUNT.decrementAndGet();
	}

} // class ReleasableResourceTracker
