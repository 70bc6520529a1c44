package com.ibm.cognos.aurora.qls.storage.waypoint;

import com.ibm.cognos.aurora.api.storage.EStorageState;
import com.ibm.cognos.aurora.api.storage.StorageException;
import com.ibm.cognos.aurora.api.storage.StorageUnavailableException;
import com.ibm.cognos.aurora.api.storage.waypoint.IWaypointStorage;
import com.ibm.cognos.aurora.api.storage.waypoint.IWaypointStorageManager;
import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LoggerManager;

import java.util.concurrent.TimeUnit;

/**
 * Base class for waypoint storage implementations
 */
public abstract class AbstractWaypointStorage implements IWaypointStorage
{
    
    protected static final ILogger looger = LoggerManager.getLogger("ATHENA.core.qls");
        
    private final AbstractWaypointStorageManager mManager;
    private final String mUUID;
    /**
     * All state changes happen under mSync and are followed by notifyAll, so threads waiting in
     * reserve, activate, passivate or destroy re-check the state; the field is volatile so
     * getState can read it without the lock.
     */
    private volatile EStorageState mState = EStorageState.PASSIVE;
    /**
     * Counts callers between reserve and unreserve; passivate and destroy wait for it to reach
     * zero before calling their Impl methods.
     */
    private volatile int mReservationCount = 0;
    private final Object mSync = new Object();
    /**
     * Holds System.nanoTime values, so only differences are meaningful; it is set at construction,
     * so a storage that has never been touched starts idle from then.
     */
    private volatile long mLastAccessTime = System.nanoTime();
    
    /**
     * Constructs a new <code>AbstractWaypointStorage</code>
     * 
     * @param manager
     *            the manager that owns this storage
     * 
     * @param uuid
     *            the UUID assigned to the storage
     */
    public AbstractWaypointStorage(final AbstractWaypointStorageManager manager, final String uuid) {
        mManager = manager;
        mUUID = uuid;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.cognos.aurora.api.storage.waypoint.IWaypointStorage#getManager()
     */
    @Override
    public final IWaypointStorageManager getManager() {
        return mManager;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.cognos.aurora.api.storage.waypoint.IWaypointStorage#getUUID()
     */
    @Override
    public final String getUUID() {
        return mUUID;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.cognos.aurora.api.storage.waypoint.IWaypointStorage#getState()
     */
    @Override
    public final EStorageState getState() {
        return mState;
    }
    
    /**
     * Returns the time elapsed since the storage was last accessed, in the specified unit.
     */
    protected final long idleTime(final TimeUnit unit) {
        // The subtraction stays correct across nanoTime overflow, but it must not be compared with
        // wall-clock time.
        final long deltaNanos = System.nanoTime() - mLastAccessTime;
        return unit.convert(deltaNanos, TimeUnit.NANOSECONDS);
    }
    
    protected final void stampLastAccessTime() {
        mLastAccessTime = System.nanoTime();
    }
    
    /**
     * Called periodically by the storage manager while the storage is active and not idle.
     */
    protected abstract void autoCheckpoint();

    /**
     * Called to indicate that the storage is about to be used.
     */
    protected final void reserve() throws StorageException {
        // The access time is stamped before taking the lock, so a reservation that blocks still
        // counts as recent use, and the maintenance check does not passivate it while it waits.
        stampLastAccessTime();
        if (looger.isDebugEnabled()) {
            looger.debug(String.format("Reserving storage (UUID=%s)", getUUID()), getClass().getName() + "::reserve()"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        synchronized (mSync) {
            // Loops because a wait can end with another transient state or with a spurious wakeup;
            // an interrupt is swallowed, so it never ends the wait.
            while (EStorageState.ACTIVE != mState) {
                // check dispose
                if (mManager.isDisposed() || EStorageState.DESTROYED == mState || EStorageState.DESTROYING == mState) {
                    throw new StorageUnavailableException(getUUID());
                } else if (EStorageState.PASSIVE != mState && EStorageState.PASSIVATING != mState) {
                    try {
                        mSync.wait();
                    } catch (InterruptedException ex) {
                        // continue
                    }
                } else {
                    // activate locks mSync again, which the same thread may do because the monitor
                    // is reentrant.
                    activate();
                }
            }
            assertState(EStorageState.ACTIVE, mState);
            // Incremented only while ACTIVE and under the lock, so passivate, which switches to
            // PASSIVATING first, never sees new reservations while it drains.
            mReservationCount++;
            if (looger.isDebugEnabled()) {
                looger.debug(String.format("Reservation count (UUID=%s) is now %d", getUUID(), mReservationCount), getClass().getName() + "::reserve()"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }
    
    /**
     * Called to possibly reserve the storage. The storage will only be reserved if its state is <code>EStorageState#ACTIVE</code>.
     */
    protected final boolean reserveIfActive() throws StorageException {
        if (looger.isDebugEnabled()) {
            looger.debug(String.format("Reserving storage if active (UUID=%s)", getUUID()), getClass().getName() + "::reserveIfActive()"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        synchronized (mSync) {
            // Same waiting rules as reserve, except that a passive or passivating storage returns
            // false instead of being activated, and the access time is not stamped.
            while (EStorageState.ACTIVE != mState) {
                // check dispose
                if (mManager.isDisposed() || EStorageState.DESTROYED == mState || EStorageState.DESTROYING == mState) {
                    throw new StorageUnavailableException(getUUID());
                } else if (EStorageState.PASSIVE != mState && EStorageState.PASSIVATING != mState) {
                    try {
                        mSync.wait();
                    } catch (InterruptedException ex) {
                        // continue
                    }
                } else {
                    // if the storage is passive or being passivated, do not activate it
                    if (looger.isDebugEnabled()) {
                        looger.debug(String.format("Aborting reservation of storage (UUID=%s), since it is not active", getUUID()), getClass().getName() + "::reserveIfActive()"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    return false;
                }
            }
            assertState(EStorageState.ACTIVE, mState);
            mReservationCount++;
            if (looger.isDebugEnabled()) {
                looger.debug(String.format("Reservation count (UUID=%s) is now %d", getUUID(), mReservationCount), getClass().getName() + "::reserveIfActive()"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return true;
        }
    }

    /**
     * Called to indicate that the storage is no longer being used.
     */
    protected final void unreserve() throws StorageException {
        if (looger.isDebugEnabled()) {
            looger.debug(String.format("Unreserving storage (UUID=%s)", getUUID()), getClass().getName() + "::unreserve()"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        synchronized (mSync) {
            // Each unreserve must match one successful reserve or a true reserveIfActive; an extra
            // call leaves the count at -1 and throws.
            mReservationCount--;
            if (mReservationCount < 0) {
                throw new IllegalStateException("Reservation count < 0"); //$NON-NLS-1$
            }
            if (looger.isDebugEnabled()) {
                looger.debug(String.format("Reservation count (UUID=%s) is now %d", getUUID(), mReservationCount), getClass().getName() + "::unreserve()"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // Wakes passivate or destroy, which are waiting for the count to reach zero.
            mSync.notifyAll();
        }
    }
    
    /**
     * Brings the storage to an active state.
     */
    public final void activate() throws StorageException {
        stampLastAccessTime();
        if (looger.isDebugEnabled()) {
            looger.debug(String.format("Activating storage (UUID=%s)", getUUID()), getClass().getName() + "::activate()"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        synchronized (mSync) {
            // Returns without work if already ACTIVE or ACTIVATING; the ACTIVATING case can return
            // before activation finishes.
            while (EStorageState.PASSIVE != mState) {
                // check dispose
                if (mManager.isDisposed() || EStorageState.DESTROYED == mState || EStorageState.DESTROYING == mState) {
                    throw new StorageUnavailableException(getUUID());
                } else if (EStorageState.ACTIVE != mState && EStorageState.ACTIVATING != mState) {
                    // storage is in some transient state (PASSIVATING).
                    try {
                        mSync.wait();
                    } catch (InterruptedException ex) {
                        // continue
                    }
                } else {
                    // the storage is already active
                    if (looger.isDebugEnabled()) {
                        looger.debug(String.format("Storage already active (UUID=%s)", getUUID()), getClass().getName() + "::activate()"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    return;
                }
            }
            assertState(EStorageState.PASSIVE, mState);
            // The ACTIVATING state is held under the lock during activateImpl, so other threads
            // block on entering the monitor rather than in wait.
            mState = EStorageState.ACTIVATING;
            try {
                activateImpl();
                mState = EStorageState.ACTIVE;
            } catch (RuntimeException ex) {
                looger.error(ex.getLocalizedMessage(), getClass().getName() + "::activate()", ex); //$NON-NLS-1$
                mState = EStorageState.PASSIVE;
                throw ex;
            } finally {
                // Runs on success and on failure, so waiters see either ACTIVE or PASSIVE.
                mSync.notifyAll();
            }
        }
    }
    
    /**
     * Called by <code>#activate()</code> to bring the storage to an active state.
     */
    protected abstract void activateImpl() throws StorageException;
    
    /**
     * Brings the storage to a passive state, waiting until it is no longer reserved.
     */
    public final void passivate() throws StorageException {
        if (looger.isInfoEnabled()) {
            looger.info(String.format("Passivating storage (UUID=%s)", getUUID()), getClass().getName() + "::passivate()"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        synchronized (mSync) {
            while (EStorageState.ACTIVE != mState) {
                // check destruction
                if (EStorageState.DESTROYED == mState || EStorageState.DESTROYING == mState) {
                    throw new StorageUnavailableException(getUUID());
                } else if (EStorageState.PASSIVE != mState && EStorageState.PASSIVATING != mState) {
                    try {
                        mSync.wait();
                    } catch (InterruptedException ex) {
                        // continue
                    }
                } else {
                    // the storage is already passive
                    if (looger.isInfoEnabled()) {
                        looger.info(String.format("Storage already passive (UUID=%s)", getUUID()), getClass().getName() + "::passivate()"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    return;
                }
            }
            assertState(EStorageState.ACTIVE, mState);
            // Set before draining, so reserve and reserveIfActive stop granting new reservations
            // while this waits.
            mState = EStorageState.PASSIVATING;
            while (mReservationCount > 0) {
                assertState(EStorageState.PASSIVATING, mState);
                try {
                    mSync.wait();
                } catch (InterruptedException ex) {
                    // continue
                }
            }
            assertState(EStorageState.PASSIVATING, mState);
            try {
                passivateImpl();
            } finally {
                // PASSIVE is set even if passivateImpl throws, so the storage can be activated
                // again.
                mState = EStorageState.PASSIVE;
                mSync.notifyAll();
            }
        }
    }
    
    /**
     * Called by <code>#passivate()</code> to bring the storage to a passive state.
     */
    protected abstract void passivateImpl() throws StorageException;

    /**
     * Destroys the storage, waiting until it is no longer reserved.
     */
    @Override
    public final void destroy() throws StorageException {
        if (looger.isInfoEnabled()) {
            looger.info(String.format("Destroying storage (UUID=%s)", getUUID()), getClass().getName() + "::destroy()"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        synchronized (mSync) {
            // A disposed manager refuses destruction, even for storages that were already
            // passivated.
            if (mManager.isDisposed()) {
                throw new StorageUnavailableException(getUUID());
            }
            if (EStorageState.DESTROYED == mState || EStorageState.DESTROYING == mState) {
                // already destroyed nothing to do
                if (looger.isInfoEnabled()) {
                    looger.info(String.format("Storage already destroyed (UUID=%s)", getUUID()), getClass().getName() + "::destroy()"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                return;
            }
            // Set before draining: any new reserve call now throws instead of adding reservations.
            mState = EStorageState.DESTROYING;
            while (mReservationCount > 0) {
                assertState(EStorageState.DESTROYING, mState);
                try {
                    mSync.wait();
                } catch (InterruptedException ex) {
                    // continue
                }
            }
            assertState(EStorageState.DESTROYING, mState);
            try {
                destroyImpl();
            } finally {
                // DESTROYED is final even if destroyImpl throws; every later reserve, activate or
                // passivate throws StorageUnavailableException.
                mState = EStorageState.DESTROYED;
                mSync.notifyAll();
            }
        }
    }
    
    /**
     * Called by <code>#destroy()</code> to destroy the storage.
     */
    protected abstract void destroyImpl() throws StorageException;
    
    private static void assertState(EStorageState expectedState, EStorageState actualState) {
        if (expectedState != actualState) {
            throw new IllegalStateException(String.format(
                "Expected state to be <%s>, but found <%s>",
                expectedState.toString(),
                actualState.toString()));
        }
    }
}
