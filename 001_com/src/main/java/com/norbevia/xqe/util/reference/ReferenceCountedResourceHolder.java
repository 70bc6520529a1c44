package com.norbevia.xqe.util.reference;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.IReleasable;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A reference counted holder of an <code>IReleasable</code> instance.
 * <p>
 * This class may be used in conjunction with the various reference counted constructs to properly share instances of
 * <code>IReleasable</code>
 * objects.
 */
public final class ReferenceCountedResourceHolder<T extends IReleasable> extends ReferenceCountedBase implements IResourceHolder<T> {
	private final AtomicReference<T> mReferent;
	private static final XQELogger ERROR_LOGGER =
		XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

	/**
	 * Constructs a new instance using the specified referent. Initial reference-count is set to 1.
	 * 
	 * @param referent - The encapsulated referent.
	 */
	public ReferenceCountedResourceHolder(final T referent) {

		super(1);
		mReferent = new AtomicReference<T>(null);
		mReferent.set(referent);

	} // ReferenceCountedResourceHolder(T)

	/**
	 * Constructs a new instance using the specified referent. Initial reference-count is set to the specified count.
	 * 
	 * @param referent - The encapsulated referent.
	 * @param initialRefCount - The initial reference-count.
	 */
	public ReferenceCountedResourceHolder(final T referent, int initialRefCount) {

		super(initialRefCount);
		mReferent = new AtomicReference<T>(null);
		mReferent.set(referent);

	} // ReferenceCountedResourceHolder(T, int)

	public T reset(T value) {

		// Swaps in a new referent without releasing or touching the count; the caller owns the old
		// value that is returned.
		return mReferent.getAndSet(value);

	} // reset(T)

	/**
	 * @see com.norbevia.xqe.util.reference.IResourceHolder#acquire()
	 */
	public T acquire() {

		return mReferent.get();

	} // acquire()

	/**
	 * @see com.norbevia.xqe.util.reference.IResourceHolder#release()
	 */
	public void release() {

		// The referent is released only when this brings the count to 0, which is 1 release for a
		// holder built with the default count.
		decrementRefCount();

	} // release

	/**
	 * @see com.norbevia.xqe.util.reference.IResourceHolder#isSessionScope()
	 */
	public boolean isSessionScope() {
		return true;
	}
	
	/**
	 * @see com.norbevia.xqe.util.reference.IResourceHolder#isValid()
	 */
	public boolean isValid() {

		// An already released holder, with count 0 or a null referent, reports itself as not
		// valid.
		return (0 < getRefCount()) && (null != mReferent.get());

	} // isValid()

	/**
	 * Will release the referent when the reference count hits 0.
	 * 
	 * @see com.norbevia.xqe.util.reference.ReferenceCountedBase#onDecrementRefCount(int)
	 */
	@Override
	protected void onDecrementRefCount(int newRefCount) {

		// Only the thread that moves the count to 0 runs this branch. Because getAndSet takes the
		// referent away, it is released at most once here.
		if (0 == newRefCount) {
			try {
				final T resource = mReferent.getAndSet(null);

				if (null != resource) {
					resource.release();
				}
			} catch (Throwable ex) {
				ERROR_LOGGER.log(ex);
			}
		}

	} // onDecrementRefCount(int)

	@Override
	protected void onIncrementRefCount(int newRefCount) {

	} // onIncrementRefCount(int)

	@Override
	public String toString() {

		StringBuilder buffer = new StringBuilder();
		buffer.append("ReferenceCountedResourceHolder[ref=").append(mReferent.get()).append(", count=").append(getRefCount()).append(
			"]");

		return buffer.toString();

	} // toString()

} // class ReferenceCountedResourceHolder
