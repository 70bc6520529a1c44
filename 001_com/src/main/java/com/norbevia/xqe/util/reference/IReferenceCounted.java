package com.norbevia.xqe.util.reference;

/**
 * <p>
 * Provides functionality for tracking the number of logical references that are made to a physical object or value.
 * </p>
 * <p>
 * Implementing classes must be thread-safe.
 * </p>
 */
public interface IReferenceCounted
  {
    /**
     * Gets the current number of logical references being tracked.
     * 
     * @return The current number of logical references
     */
    public int getRefCount();

    /**
     * Increments the reference count.
     * 
     * @return The (new) updated value.
     */
    public int incrementRefCount();

    /**
     * Decrements the reference count.
     * 
     * @return The (new) updated value.
     */
    public int decrementRefCount();
  }
