package com.norbevia.xqe.util.reference;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base class that provides reference-counting functionality for its subclasses.
 */
public abstract class ReferenceCountedBase implements IReferenceCounted {

	/** The atomic reference count. */
	private final AtomicInteger mRefCount;

	/**
	 * Constructs a new {@link ReferenceCountedBase} with an initial reference-count of 0.
	 */
	protected ReferenceCountedBase() {

		mRefCount = new AtomicInteger(0);

	} // ReferenceCountedBase()

	/**
	 * Constructs a new {@link ReferenceCountedBase} with the specified initial reference-count.
	 * 
	 * @param theRefCount - The initial reference-count.
	 */
	protected ReferenceCountedBase(final int theRefCount) {

		// Starts at 0 and then applies the given value, so a negative initial count is stored as
		// given and is not checked here.
		mRefCount = new AtomicInteger(0);
		setRefCount(theRefCount);

	} // ReferenceCountedBase(int)

	/**
	 * @see com.norbevia.xqe.util.reference.IReferenceCounted#getRefCount()
	 */
	public final int getRefCount() {

		return mRefCount.get();

	} // getRefCount()

	/**
	 * @see com.norbevia.xqe.util.reference.IReferenceCounted#decrementRefCount()
	 */
	public final int decrementRefCount() {

		// The decrement is atomic, so when several threads release at once exactly one of them
		// observes the transition to 0.
		final int count = mRefCount.decrementAndGet();

		// The counter has already gone below zero when this throws, and the subclass hook is
		// skipped for that call.
		if (count < 0) {
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Reference count became negative.");
		}

		// Runs after the counter has changed, so it sees the updated count even if another thread
		// changes it again straight away.
		onDecrementRefCount(count);

		return count;

	} // decrementRefCount()

	/**
	 * @see com.norbevia.xqe.util.reference.IReferenceCounted#incrementRefCount()
	 */
	public final int incrementRefCount() {

		final int count = mRefCount.incrementAndGet();

		onIncrementRefCount(count);

		return count;

	} // incrementRefCount()

	/**
	 * Sets the reference count for this object.
	 * 
	 * @param theRefCount - The new reference count.
	 */
	protected final void setRefCount(final int theRefCount) {

		mRefCount.set(theRefCount);

	} // setRefCount()

	/**
	 * Invoked when the reference count of this object is incremented.
	 * <p>
	 * Implementations must assume that this method may be called by multiple, concurrent threads.
	 * 
	 * @param newRefCount - The new reference count.
	 */
	protected abstract void onIncrementRefCount(int newRefCount);

	/**
	 * Invoked when the reference count of this object is decremented.
	 * <p>
	 * Implementations must assume that this method may be called by multiple, concurrent threads.
	 * 
	 * @param newRefCount - The new reference count.
	 */
	protected abstract void onDecrementRefCount(int newRefCount);

} // class ReferenceCountedBase
