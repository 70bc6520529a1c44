package com.norbevia.xqe.util.reference;

/**
 * <p>
 * An interface for objects interested in receiving event notifications related to changes in the value of a reference count, for a {@link IReferenceCounted}.
 * </p>
 */
public interface IReferenceCountListener
  {
    /**
     * Called when the reference count is incremented.
     * 
     * @param theNewRefCount
     *          The new value of the reference count.
     */
    public void onIncrementRefCount(final int theNewRefCount);

    /**
     * Called when the reference count is decremented.
     * 
     * @param theNewRefCount
     *          The new value of the reference count.
     */
    public void onDecrementRefCount(final int theNewRefCount);
  }
