package com.norbevia.xqe.util;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Helper base class for a SingletonHelper. This class caches
 * instances of a type in a thread safe way.
 * <BR/><BR/>
 * Subclasses must supply implementations for the following:
 * <ul>
 * <li><b>protected</b> <b>abstract</b> <code>newInstance()</code> - Must instantiate a type and return it.</li>
 * <li><b>protected</b> <b>abstract</b> <code>initializeImpl(T instance)</code> - Must initialize the type.</li>
 * <li><b>protected</b> <b>abstract</b> <code>releaseImpl(T instance)</code> - Must release the type.</li>
 * </ul>
 * <BR/><BR/>
 *
 * @param <T> The type of object to manage
 */
public abstract class SingletonHelper<T>
{
    /**
     * Volatile so the unlocked check below sees a fully set reference published by another thread.
     */
    private volatile T mInstance = null;
    private final Lock mInitLock = new ReentrantLock();
    private final AtomicBoolean mInitInProgress = new AtomicBoolean(false);

    /**
     * Public routine to allow callers to interact with the instance
     * of type or to instantiate it if it is not yet created
     *
     * @return An instance of the type
     */
    public final T getInstance()
    {
        return this.getInstance(false);
    }

    /**
     * Public routine to return and optionally instantiate an instance
     * of the type if it is has not yet been instantiated
     *
     * @param noInit If <code>true</code> then if there is no existing
     * instance of the type, do not instantiate and return a
     * <b>null</b>. If <code>false</code> then use the standard
     * instantiation process and return the resulting instance
     *
     * @return An instance of the type or a <b>null</b>
     */
    public final T getInstance(boolean noInit)
    {
        // Fast path with no lock once the instance exists.
        if (null != mInstance)
        {
            return mInstance;
        }
        if (noInit)
        {
            return null;
        }
        mInitLock.lock();
        try
        {
            // Checked again under the lock because another thread may have finished creating the
            // instance while this one waited.
            if (null != mInstance)
            {
                return mInstance;
            }
            // The lock is reentrant, so a call back into getInstance from newInstance or
            // initializeImpl on the same thread would get here; the flag turns that into an error
            // instead of a second creation.
            if (!mInitInProgress.compareAndSet(false, true))
            {
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                     "Recursive initialization detected for singleton.");
            }
            try
            {
                T temp = newInstance();
                initializeImpl(temp);
                // The instance is published only after initialization succeeds. If either step
                // throws, the field stays null and the next call tries again.
                mInstance = temp;
            }
            finally
            {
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
     * Release any instance of the type. Any subsequent requests
     * for an instance will force a complete re-initialization.
     */
    public final void releaseInstance()
    {
        T temp = null;
        mInitLock.lock();
        try
        {
            // The reference is detached under the lock, but releaseImpl runs outside it, so a
            // concurrent getInstance may create a new instance while the old one is still being
            // released.
            temp = mInstance;
            mInstance = null;
        }
        finally
        {
            mInitLock.unlock();
        }
        if (null != temp)
        {
            releaseImpl(temp);
        }
    }

    /**
     * Routine to create an instance of type. This routine is
     * needed from the base since the base has no knowledge of how
     * an object is to be instantiated.
     */
    protected abstract T newInstance();

    /**
     * Routine to initialize an instance of type. This routine is
     * needed from the base since the base has no knowledge of how
     * an object is to be initialized.
     */
    protected abstract void initializeImpl(T instance);

    /**
     * Routine to release an instance of type. This routine is
     * needed from the base since the base has no knowledge of how
     * an object is to be released.
     */
    protected abstract void releaseImpl(T instance);
}
