package com.norbevia.xqe.util.resource;

import com.norbevia.xqe.util.IReleasable;

/**
 * Lightweight proxy that calls the IReleasable.release() method when it is notified that the watched object has become
 * weakly reachable.
 * It holds a strong reference to the IReleasable object.
 * 
 */
public final class ReleaseListener implements IWeakReferenceListener {

    /** The released resource. */
    private final IReleasable mResource;

    /**
     * Constructs a listener for the specified IReleasable.
     * 
     * @param resource The IReleasable object to hold.
     */
    public ReleaseListener(final IReleasable resource) {

        // Fails fast, because a null resource would otherwise only surface as an error when the
        // notification arrives.
        if (null == resource) {
            throw new IllegalArgumentException("resource was null");
        }

        mResource = resource;

    } // ReleaseListener

    /**
     * Forces the release of the underlying IReleasable object.
     */
    public void onWeaklyReachable() {

        // This listener keeps the resource strongly reachable until the notification runs, and it
        // does not guard against a second release.
        mResource.release();

    } // onWeaklyReachable

}
