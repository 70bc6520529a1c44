/*
 * Holds one releasable resource in an atomic reference without counting users, so the first
 * release releases it and empties the holder. Session scope is fixed at construction, either given
 * or read from a contextable resource. After release, acquire returns null and isValid is false.
 */
package com.norbevia.xqe.util.reference;

import com.norbevia.xqe.query.engine.IContextable;
import com.norbevia.xqe.util.IReleasable;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A non-reference counted holder of an <code>IReleasable</code> instance.
 * 
 */
public final class SimpleResourceHolder<T extends IReleasable> implements IResourceHolder<T> {
    private final AtomicReference<T> mReferent;
    private final boolean mSessionScope;

    public SimpleResourceHolder(final T resource) {

        mReferent = new AtomicReference<T>(resource);

        // A null resource fails this test and gets session scope false.
        if (resource instanceof IContextable) {
            mSessionScope = ((IContextable) resource).isSessionScope();
        } else {
            mSessionScope = false;
        }
    } // SimpleResourceHolder(T)

    public SimpleResourceHolder(final T resource, final boolean sessionScope) {

        mReferent = new AtomicReference<T>(resource);
        mSessionScope = sessionScope;

    } // SimpleResourceHolder(T, boolean)

    /**
     * @see com.norbevia.xqe.util.reference.IResourceHolder#reset(IReleasable)
     */
    public T reset(T value) {

        // The previous resource is returned, not released, so the caller must release it.
        return mReferent.getAndSet(value);

    } // reset(T)

    /**
     * @see com.norbevia.xqe.util.reference.IResourceHolder#acquire()
     */
    public T acquire() {

        return mReferent.get();

    } // acquire()

    /**
     * @see com.norbevia.xqe.util.reference.IResourceHolder#isValid()
     */
    public boolean isValid() {
        return (null != acquire());
    } // isValid()

    /**
     * @see com.norbevia.xqe.util.reference.IResourceHolder#release()
     */
    public void release() {

        final T resource = mReferent.get();
        if (null != resource) {
            // Only one of several concurrent callers can win this swap and release the resource;
            // the others do nothing.
            if (mReferent.compareAndSet(resource, null)) {
                resource.release();
            }
        }
    } // release

    /**
     * @see com.norbevia.xqe.util.reference.IResourceHolder#isSessionScope()
     */
    public boolean isSessionScope() {
        return mSessionScope;
    } // isSessionScope

} // class SimpleResourceHolder
