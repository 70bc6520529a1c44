package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.QueryEnvironmentHelper;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPCacheBase;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPCacheManager;
import com.norbevia.xqe.trace.TraceContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

/** Manages the cube update process. Instances of this class are keeping track
 * of the state of the update process. They also hold all the locks acquired
 * during the process to ensure that the appropriate locks are released
 * in case of successful or unsuccessful execution.
 *
 * The caches of dependent cubes are handled via the dedicated cache
 * handler instances (in a recursive manner).
 *
 * To customize the behaviour for different cache types, a strategy pattern is
 * used, with the actual strategies being instances of the
 * IROLAPCacheProcessor interface. */
public class ROLAPCacheUpdater
{
    /** Callback for specific update behaviours. Implemented as a strategy
     * pattern. */
    public interface IROLAPCacheProcessor
    {
        /* Everything working, update succeeded. */
        IMessageKey.Param0 getSuccessMessage();
        /* Starting update message */
        IMessageKey.Param0 getStartMessage();
        /* Starting indirect update. */
        IMessageKey.Param1 getIndirectStartMessage();
        /* Something went wrong. */
        IMessageKey.Param0 getFailedMessage();
        /* Try to build the new cache. */
        ROLAPCacheBase buildCache(ROLAPCacheUpdater updater);
        /* Install the given cache as the current one. */
        void setCurrentCache(ROLAPCacheUpdater updater, ROLAPCacheBase cache);
        /** Get the cache manager that handles this type of cache. */
        ROLAPCacheManager<?> getCacheManager(ROLAPCube cube);
        /** Actions to take when update is done. */
        void postUpdateActions(ROLAPCube rolapCube);

        /**
         * Get the cube associated with this processor.
         *
         * @return associated ROLAPCube instance
         */
        public ROLAPCube getCube();
    }

    /**
     * Strategy shared by this updater and every dependent updater it creates.
     */
    private IROLAPCacheProcessor mProcessor;
    private ROLAPCubeAction mCubeAction;
    private ROLAPCubeReservation mReservation;
    private boolean mStateLockAcquired;
    private boolean mNewCacheLockAcquired;
    private boolean mCurrentCacheLockAcquired;
    /**
     * Dependent updaters in name order, used for acquiring locks and for work; the reverse list
     * below holds the same updaters in the opposite order for releasing.
     */
    private LinkedList <ROLAPCacheUpdater> mDependentStates =
            new LinkedList <ROLAPCacheUpdater>();
    private LinkedList <ROLAPCacheUpdater> mReverseDependentStates =
            new LinkedList <ROLAPCacheUpdater>();
    private ROLAPCube mCube;
    private boolean mUseCube;
    /**
     * Cleared when the same cube turns up again later in the dependency walk, so that only the
     * last updater for a cube builds and installs its cache.
     */
    private boolean mUseInstance;
    private ROLAPCacheBase mCache;
    private ArrayList<ROLAPCubeReservation> mMissingLeafReservations;

    /**
     * A new updater both uses its cube and is the active instance until the dependency walk says
     * otherwise.
     */
    ROLAPCacheUpdater(ROLAPCube cube,
                      IROLAPCacheProcessor processor,
                      ROLAPCubeAction cubeAction)
    {
        mCube = cube;
        mProcessor = processor;
        mUseCube = true;
        mCubeAction = cubeAction;
        mUseInstance = true;
    }

    /** Perform a update operation. */
    public static void synchronizeUpdate(ROLAPCube cube,
                                         IROLAPCacheProcessor processor,
                                         ROLAPCubeAction cubeAction)
    {
        // we have to be in the cube's environment during the whole process
        QueryEnvironmentHelper envHelper =
                cube.setUpExecutionEnvironment(true, true);
        // The environment is torn down even when the update fails.
        try {
            ROLAPCacheUpdater updater = new ROLAPCacheUpdater(cube, processor, cubeAction);
            updater.synchronizeUpdate();
        } finally {
            envHelper.tearDownEnvironment();
        }
    }

    /**
     * Order of steps: take the state and new-cache locks on the whole dependency tree, check that
     * the cube is running, wait for permission, build every cache, then swap the caches in while
     * holding the current-cache locks. Post-update actions run only when no exception was thrown.
     */
    private void synchronizeUpdate()
    {
        Throwable exception = null;
        try {
            // Time to set up an appropriate timer.
            AtomicLong waitTime = new AtomicLong(ROLAPCubeManager.setUpAdminWait());
            acquireNewCacheLock(new HashMap <ROLAPCube, ROLAPCacheUpdater>(), false, waitTime);
            if (!mCube.isRunning())
                throw new XQERuntimeException(XQEMessageKeys.ROL_CubeNotRunning, mCube.getName());
            waitForCacheCreationPermission(waitTime);
            buildCache();
            try {
                acquireCurrentCacheLock(waitTime);
                replaceCurrentCache();
            } finally {
                releaseCurrentCacheLock();
            }
        } catch (Throwable ex) {
            // Keeps the wrapped exception so that the release step can record the failure on each
            // cube before the exception is rethrown.
            exception = XQERuntimeException.wrap(ex);
            throw (XQERuntimeException) exception;
        } finally {
            // Always runs, so the state and new-cache locks taken so far are released on both
            // success and failure.
            releaseNewCacheLock(exception);
        }
        postUpdateActions();
    }

    /**
     * Walks the dependent cubes depth first. latestUpdaterInstances maps each cube to the last
     * updater created for it. When a cube is reached twice, the earlier updater is deactivated and
     * the latest one does the work.
     */
    private void acquireNewCacheLock
        (HashMap <ROLAPCube, ROLAPCacheUpdater> latestUpdaterInstances,
         boolean dependent,
         AtomicLong waitTime)
    {
        boolean cubeSeenFirstTime = false;
        if (!dependent)
            mCube.getMessages().addMessage(mProcessor.getStartMessage());
        // Sort the dependent cubes by name so that locks are acquired
        // in a consistent order.
        TreeMap <String, ROLAPCube> sortedDependents = new TreeMap <String, ROLAPCube>();
        for (ROLAPCube cube : mCube.getDependentCubes())
            sortedDependents.put(cube.getName(), cube);
        ROLAPCacheUpdater prevInstance = latestUpdaterInstances.get(mCube);
        if (prevInstance == null)
            cubeSeenFirstTime = true;
        else
            // Tell the previous instance that it doesn't need to use the cube anymore.
            // The second instance will take care of it.
            prevInstance.setUseInstance(false);
        latestUpdaterInstances.put(mCube, this);
        for (String cubeName : sortedDependents.keySet())
        {
            ROLAPCube cube = sortedDependents.get(cubeName);
            ROLAPCacheUpdater depState = new ROLAPCacheUpdater(cube,
                                                               mProcessor,
                                                               mCubeAction);
            // For consistency reasons (releasing locks in the opposite
            // order they've been acquired in), we'll release the locks
            // in the reverse order they've been aquired.
            mDependentStates.addLast(depState);
            mReverseDependentStates.addFirst(depState);
            depState.acquireNewCacheLock(latestUpdaterInstances, true, waitTime);
        }
        // Dependents lock before this cube, so the state lock on a cube is taken only after all of
        // its dependents are locked.
        mCube.acquireStateLock();
        mStateLockAcquired = true;
        if (dependent) {
            // A dependent that is not running is left out of every later step, but its state lock
            // is still held and later released.
            if (mCube.isRunning()) {
                // We use this update instance for this cube after all.
                if (cubeSeenFirstTime) {
                    TraceContext traceContext = TraceContext.enter();
                    traceContext.addAttribute("rolapCube", mCube.getName());
                    try {
                        mCube.getMessages().addMessage(
                            mProcessor.getIndirectStartMessage(),
                            mProcessor.getCube().getName());
                    } finally {
                        traceContext.exit();
                    }
                }
                mCube.acquireNewCacheLock(waitTime);
                mNewCacheLockAcquired = true;
            } else
                mUseCube = false;
        } else {
            mCube.acquireNewCacheLock(waitTime);
            mNewCacheLockAcquired = true;
        }
    }

    private void waitForCacheCreationPermission(AtomicLong waitTime)
    {
        // A deactivated instance skips its own cube but still walks its dependents.
        if (useInstance())
            mCube.waitUntilNewCacheCanBeCreated(mProcessor.getCacheManager(mCube), waitTime);
        for (ROLAPCacheUpdater depState : mDependentStates)
            if (depState.useCube()) {
                depState.waitForCacheCreationPermission(waitTime);
            }
    }

    private void buildCache()
    {
        if (useInstance())
            mCache = mProcessor.buildCache(this);
        for (ROLAPCacheUpdater depState : mDependentStates)
            if (depState.useCube()) {
                depState.buildCache();
            }
    }

    private void releaseNewCacheLock(Throwable ex)
    {
        // The failure is recorded only by active instances, so each cube gets a single failure
        // message.
        if ((ex != null) && useInstance()) {
            // Record the failed cache update, with its cause, in our
            // cube's messages.
            TraceContext traceContext = TraceContext.enter();
            traceContext.addAttribute("rolapCube", mCube.getName());
            try {
                mCube.getMessages().addMessage(
                    mProcessor.getFailedMessage(), ex);
            } finally {
                traceContext.exit();
            }
        }
        // The flags make release safe after a partial acquire and make a second release call do
        // nothing.
        if (mNewCacheLockAcquired) {
            mCube.releaseNewCacheLock();
            mNewCacheLockAcquired = false;
        }
        if (mStateLockAcquired)
        {
            mCube.releaseStateLock();
            mStateLockAcquired = false;
        }
        // Follow reverse order to assure that locks
        // are released in the reverse order they have been acquired in.
        for (ROLAPCacheUpdater depState : mReverseDependentStates) {
            depState.releaseNewCacheLock(ex);
        }
    }

    /**
     * Dependents take the current-cache lock first, the same bottom-up order used for the state
     * locks.
     */
    private void acquireCurrentCacheLock(AtomicLong waitTime)
    {
        for (ROLAPCacheUpdater depState : mDependentStates)
            if (depState.useCube()) {
                depState.acquireCurrentCacheLock(waitTime);
            }
        mCube.acquireCurrentCacheLock(waitTime);
        mCurrentCacheLockAcquired = true;
    }

    private void replaceCurrentCache()
    {
        if (useInstance()) {
            // Runs only while all current-cache locks are held, so every cache in the tree is
            // replaced within the same locked span.
            mProcessor.setCurrentCache(this, mCache);
            TraceContext traceContext = TraceContext.enter();
            traceContext.addAttribute("rolapCube", mCube.getName());
            try {
                mCube.getMessages().addMessage(
                    mProcessor.getSuccessMessage());
            } finally {
                traceContext.exit();
            }
        }
        for (ROLAPCacheUpdater depState : mDependentStates)
            if (depState.useCube()) {
                depState.replaceCurrentCache();
            }
    }

    /**
     * This cube's lock is released first, then the dependents in reverse order, which undoes
     * acquireCurrentCacheLock exactly.
     */
    private void releaseCurrentCacheLock()
    {
        if (mCurrentCacheLockAcquired) {
            mCube.releaseCurrentCacheLock();
            mCurrentCacheLockAcquired = false;
        }
        // Follow reverse order...
        for (ROLAPCacheUpdater depState : mReverseDependentStates)
            if (depState.useCube()) {
                depState.releaseCurrentCacheLock();
            }
    }

    private void postUpdateActions()
    {
        if (useInstance()) {
            mProcessor.postUpdateActions(mCube);
        }
        for (ROLAPCacheUpdater depState : mDependentStates)
            if (depState.useCube()) {
                depState.postUpdateActions();
            }
    }

    private boolean useCube()
    {
        return mUseCube;
    }

    private void setUseInstance(boolean useInstance)
    {
        mUseInstance = useInstance;
    }

    private boolean useInstance()
    {
        return mUseInstance;
    }

    public void setReservation(ROLAPCubeReservation res)
    {
        mReservation = res;
    }

    public ROLAPCubeReservation getReservation()
    {
        return mReservation;
    }

    public ROLAPCube getCube()
    {
        return mCube;
    }

    public ROLAPCubeAction getCubeAction()
    {
        return mCubeAction;
    }

    /** Optional list of missing leaf reservations associated with this update. */
    public ArrayList<ROLAPCubeReservation> getMissingLeafReservations()
    {
        return mMissingLeafReservations;
    }

    /** Optional list of missing leaf reservations associated with this update. */
    public void setMissingLeafReservations(ArrayList<ROLAPCubeReservation> missingRes)
    {
        mMissingLeafReservations = missingRes;
    }
}
