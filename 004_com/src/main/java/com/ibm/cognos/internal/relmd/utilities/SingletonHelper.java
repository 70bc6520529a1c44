package com.ibm.cognos.internal.relmd.utilities;

import com.ibm.norbevia.internal.relmd.bibus.RelmdException;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class SingletonHelper<T>
{
    /**
     * The singleton instance, created on first use.
     */
    private volatile T mInstance = null;

    /**
     * Lock protecting initialization of the instance
     */
    private final Lock mInitLock = new ReentrantLock();

    /**
     * Set to true while the instance is being created, used to detect
     * recursive initialization.
     */
    private final AtomicBoolean mInitInProgress = new AtomicBoolean(false);

    public final T getInstance()
    {
        return getInstance(false);
    }
    /**
     * Implement some low overhead boilerplate around an instance of a singleton
     * class.  The derived classes need only implement instantiation of the
     * instance of the derived class (newInstance) and initialization of the
     * instance (initializeImpl),
     *
     * Note that derived classes should not call back to the singleton instance
     * during initialization since doing so will cause a RelmdException.  The
     * assumption here is that this would be abnormal behaviour.
     *
     * @param  noInit     When true, null is returned instead of creating the instance.
     *
     * @return The singleton instance.
     */
    public final T getInstance(boolean noInit)
    {
        // Fast path with no lock; mInstance is volatile so a published instance is fully visible.
        if (null != mInstance)
            return mInstance;
        if (noInit)
            return null;
        mInitLock.lock();
        try
        {
            // Ensure not initialized by another thread in parallel
            if (null != mInstance)
                return mInstance;
            // The lock is reentrant, so only this flag catches the same thread re-entering from
            // newInstance or initializeImpl.
            if (!mInitInProgress.compareAndSet(false, true))
            {
                throw new RelmdException(RelmdException.EErrorType.client,
                                         RelmdException.EErrorCode.SINGLETON_CREATION_ERROR,
                                         "Recursive initialization detected for singleton."); //$NON-NLS-1$
            }
            try
            {
                T temp = newInstance();
                initializeImpl(temp);
                // Published only after initialization, so other threads never see a half-built
                // instance; if either step throws, mInstance stays null and a later call retries.
                mInstance = temp;
            }
            finally
            {
                // Cleared even on failure so a later attempt is not taken for recursion.
                mInitInProgress.set(false);
            }
        }
        finally
        {
            mInitLock.unlock();
        }

        return mInstance;
    }

    /**
     * Release the resources associated with the singleton class.
     * This should only be called once.
     */
    public final void releaseInstance()
    {
        T temp = null;
        mInitLock.lock();
        try
        {
            temp = mInstance;
            mInstance = null;
        }
        finally
        {
            mInitLock.unlock();
        }

        // releaseImpl runs outside the lock so it cannot block getInstance callers; a second call
        // finds null and does nothing.
        if (null != temp)
            releaseImpl(temp);
    }

    /**
     * Must be implemented by derived classes to create a new instance.
     *
     * @return A new instance, not initialized.
     */
    protected abstract T newInstance();

    /**
     * This must be implemented by derived classes to initialize the new instance.
     * The derived classes should take care of attempting new initialization calls or
     * accessing getInstance(true).  The normal call to getInstance() will fail due
     * to recursive call detection.  Take care to ensure internal helpers are only using
     * the uninitialized instance if they need the instance.
     *
     * @param  instance    The instance to initialize
     */
    protected abstract void initializeImpl(T instance);

    /**
     * How objects are released.  Perform object specific release operations here.
     *
     * @param  instance         The instance to use for the release.  This must be the
     *                          same as the instance created by newInstance.
     */
    protected abstract void releaseImpl(T instance);
}
