/*
 * Coordinates the loading and starting of cubes and the loader's global settings, all of it held
 * in static state shared by every instance. The constructor stores the shared Common object and
 * builds the default workers, and initialized() reads the limits and lock settings from the data
 * source and starts the LoaderService; both must run before any load call. startEnabledCubes and
 * loadCube put the cube list, operation and wait time on a Session and pass it to loadCubes or
 * loadVirtualCubes. loadCubes hands one child session per cube to the LoaderService and waits on a
 * CountDownLatch, then merges the children's errors into the parent. The trace helpers only format
 * session and lock details for the log.
 */
package com.ibm.cubeservices.mdx.executors;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.ICubeLock;
import com.zalnenex.mdx.ILockManager;
import com.norbevia.cubics.providers.cubingservices.CSBaseCube;
import com.norbevia.cubics.providers.cubingservices.CSCube;
import com.norbevia.cubics.providers.cubingservices.CSHierarchy;
import com.norbevia.cubics.providers.cubingservices.CSProvider;
import com.norbevia.cubics.providers.cubingservices.HierarchyMemberInitializer;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.virtual.CSVirtualCube;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.CommonFunctions;
import com.ibm.cubeservices.mdx.common.DataSource;
import com.ibm.cubeservices.mdx.common.ServerInfo;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.comms.ComCommon;
import com.ibm.cubeservices.mdx.comms.ComService;
import com.ibm.cubeservices.mdx.logger.LogCommon;
import com.ibm.cubeservices.mdx.sapi.ICSCube;
import com.ibm.cubeservices.mdx.sapi.IServerHierarchy;
import com.ibm.cubeservices.mdx.security.SecCommon;
import com.ibm.cubeservices.mdx.server.CubeServer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Almost every field is static, so all instances read and write the same configuration, counters
 * and workers; the instance methods work on that shared state and not on per-object data.
 */
public class LoaderCommon {
	
	//LoaderService return status values
	public static final int LOADSYS_OK = 0;
	/**
	 * Positive status codes are stored through setErrCode or set on sessions with setError and
	 * setSessError, while LOADSYS_OK (0) means success.
	 */
	public static final int LOADSYS_LOADER_START_ERR = 1;
	public static final int LOADSYS_SUBMIT_ERR = 2;
	public static final int LOADSYS_RESULT_DELIVERY_ERR = 3;
	public static final int LOADSYS_NO_QUERY_SERVICE = 4;
	public static final int LOADSYS_CORE_POOL_SIZE = 5;
	public static final int LOADSYS_MAX_POOL_SIZE = 6;
	public static final int LOADSYS_KEEP_ALIVE = 7;
	public static final int LOADSYS_NO_DATASOURCE = 8;
	public static final int LOADSYS_NO_DIMS = 9;
	public static final int LOADSYS_TIME_EXPIRED = 10;
	public static final int LOADSYS_OUT_OF_MEM = 11;
	public static final int LOADSYS_DIM_EXCEPTED = 12;
	public static final int LOADSYS_DIM_LOAD_INCOMPLETE = 13;
	//cube load return status values
	public static final int LOADSYS_REPO_ERR = -1;
	/**
	 * Negative codes are returned by the cube load methods in place of a count, so a caller can
	 * tell an error (below zero) from a number of cubes loaded (zero or more).
	 */
	public static final int LOADSYS_MAX_CUBES_ERR = -2;
	public static final int LOADSYS_NO_CUBES_ERR = -3;
	public static final int LOADSYS_CHILD_ERROR = -4;
	public static final int LOADSYS_INTERNAL_ERR = -5;
	public static final int LOADSYS_INTERRUPTED = -6;
	public static final int LOADSYS_LOW_CONCURRENCY = -7;
	public static final int LOADSYS_JOB_CANCELLED = -8;
	public static final int LOADSYS_LOAD_ERR = -9;            //general
	


	//values internal to the LoaderSystem
	public static final int NOOP = 0;
	/**
	 * Operation codes are placed on a session with setOp, or passed as the first argument of
	 * setSessError, to record which step of a load was running.
	 */
	public static final int DIM_LOAD_STATUS = 1;
	public static final int DIM_INIT_DISPATCH = 2;
	public static final int DIM_INIT_WAIT = 3;
	public static final int CUBE_LOAD_STATUS = 4;
	public static final int CUBE_INIT_DISPATCH = 5;
	public static final int CUBE_OP_START = 6;
	public static final int CUBE_OP_RESTART = 7;
	public static final int HOT_SWAP_REFRESH = 8;
	public static final int CMD_OP_LOAD = 9;
	public static final int CLOSE_THE_DOOR = 10;
	public static final int RESTORE_FROM_CUBE = 11;
	//values exposed externally
	public static final int COMS_RETRY = 100;
	public static final int COMS_WAIT = 10;
	public static final int LOAD_RETRY = 100;
	public static final int LOAD_WAIT = 10;
	public static final int LOAD_WAIT_TIME_NOT_SET = -1;
	/**
	 * 172800 seconds is 48 hours; initialized() uses it when the data source gives no load time
	 * limit or fails to read one.
	 */
	public static final int LOAD_MAX_WAIT_TIME = 172800; //duration in seconds
	public static final int LOAD_MIN_WAIT_TIME = 0;
	//static value used by the main loader thread; it is loaded from the data source
	private static long loadWaitTime = 0;
	/**
	 * Value in seconds; loadCubes multiplies the session's wait time by 1000 for logging and
	 * passes it to CountDownLatch.await as seconds.
	 */
	public static long getLoadWaitTime() {
		return loadWaitTime;
	}
	public static void setLoadWaitTime(long t) {
		loadWaitTime = t;
	}
	
	public static final boolean DEFAULT_SHARED_LOCK_WAIT = true;
	//static value used by the main loader thread; it is loaded from the data source
	//it fixes how a request for a shared lock behaves when
	//there is a write lock lock request waiting to be fulfilled.
	private static boolean sharedLockWait;
	public static boolean isSharedLockWait() {
		return sharedLockWait;
	}
	//method to reset the static value; the caller must make sure
	//no lock requests or releases are active when changing this value.
	public static boolean setSharedLockWait(boolean p_sharedLockWait) {
		// Returns the previous value so a caller can put it back after a temporary change.
		boolean exSharedLockWait = sharedLockWait;
		sharedLockWait = p_sharedLockWait;
		return exSharedLockWait;
	}

	/**
	 * The lock manager passed in must be a ConcurrentCubeLockManager, otherwise the cast throws
	 * ClassCastException.
	 */
	public static ICubeLock getTryLock(ILockManager lockMgr) {
		return ((ConcurrentCubeLockManager)lockMgr).getReadTryLock();
	}
	/**
	 * The lock must be a ConcurrentReadTryLock, such as one returned by getTryLock; any other
	 * class makes the cast throw.
	 */
	public static boolean isShareLocked(ICubeLock tryLock) {
		return ((ConcurrentCubeLockManager.ConcurrentReadTryLock)tryLock).isLocked();
	}
	/**
	 * The lock must be a ConcurrentWriteTryLock, so a read try-lock from getTryLock cannot be
	 * passed here.
	 */
	public static boolean isExclusiveLocked(ICubeLock tryLock) {
		return ((ConcurrentCubeLockManager.ConcurrentWriteTryLock)tryLock).isLocked();
	}
	
	public static final boolean DEFAULT_READER_LOCK_PRIORITY = false;
	//static value used by the main loader thread; it is loaded from the data source
	//it fixes how a request for a shared lock behaves when
	//there is a write lock lock request waiting to be fulfilled.
	private static boolean readerLockPriority = DEFAULT_READER_LOCK_PRIORITY;
	public static boolean isReaderLockPriority() {
		return readerLockPriority;
	}
	//method to reset the static value; the caller must make sure
	//no lock requests or releases are active when changing this value.
	public static boolean setReaderLockPriority(boolean p_readerLockPriority) {
		// Same swap-and-return-previous pattern as setSharedLockWait, applied to reader priority.
		boolean exReaderLockPriority = readerLockPriority;
		readerLockPriority = p_readerLockPriority;
		return exReaderLockPriority;
	}
	//static value used by the main loader thread; it is loaded from the data source
	private static final int DEFAULT_MAX_CUBES = 10;
	/**
	 * A maxCubes value of -1 turns off the limit in canStartCubes; other values are an upper bound
	 * on the started-cube count.
	 */
	private static final int MAXCUBES_LOW = -1;
	private static int maxCubes;
	public static int getMaxCubes() {
		return maxCubes;
	}
	public static void setMaxCubes(int num) {
		maxCubes = num;
	}
	//method to stop loading too many cubes
	//also keeps track of the current number of running cubes;
	//be sure to decrement the value when one of these cubes terminates.
	private static AtomicInteger startedCubes = new AtomicInteger(0);
	/**
	 * Adds howMany to the shared counter first and only then compares, so the check and the
	 * reservation are one atomic step. Example: maxCubes 10, 8 already started, howMany 3 gives 11
	 * > 10, so the 3 are subtracted again, leaving 8, and false is returned. With the limit at -1
	 * the slots are always taken. A true result means the caller now owns those slots and must
	 * release them through decrementNumStartedCubes.
	 */
	public boolean canStartCubes(int howMany) {
		int activeCubes = 0;
		if (maxCubes == MAXCUBES_LOW) {
			//we are always free to start needed cubes
			activeCubes = startedCubes.addAndGet(howMany);
			getLog(); LogCommon.print(1900, howMany, activeCubes, maxCubes);
			return true;
		}
		activeCubes = startedCubes.addAndGet(howMany);
		if (	activeCubes > maxCubes) {
			getLog(); LogCommon.print(90026, howMany, activeCubes, maxCubes);
			// Gives back the slots just taken so a refused request leaves the counter unchanged.
			activeCubes = decrementNumStartedCubes(howMany);
			return false;
		}
		getLog(); LogCommon.print(1900, howMany, activeCubes, maxCubes);
		return true;
	}
	/**
	 * Subtracts howMany and returns the new count; the count is not clamped, so releasing more
	 * than was reserved drives it below zero.
	 */
	public int decrementNumStartedCubes(int howMany) {
		int activeCubes = startedCubes.addAndGet(-1 * howMany);
		getLog(); LogCommon.print(90027, howMany, activeCubes, maxCubes);
		return activeCubes;
	}
	public int getNumStartedCubes() {
		return startedCubes.get();
	}
	private static Common common;
	/**
	 * Returns null until a LoaderCommon has been constructed, and getComSys, getLog and getSec
	 * dereference it, so they throw NullPointerException before then.
	 */
	protected static Common getCommon() {
		return common;
	}
	protected static ComCommon getComSys() {
		return common.getCom();
	}
	protected ComService getComService() {
		return this.getComSys().getComService(); 
	}
	protected QueryService getQueryService() {
		return this.getComSys().getQueryService(); 
	}
	protected static LogCommon getLog() {
		return common.getLog();
	}
	protected static SecCommon getSec() {
		return common.getSec();
	}
	
	private static boolean traceIt = false;
	public boolean traceEnabled() {
		return traceIt;
	}
	public void enableTrace() {
		traceIt = true;
	}
	public void disableTrace() {
		traceIt = false;
	}
	/**
	 * Leaves traceIt unchanged when there is no data source, so an earlier enableTrace setting
	 * survives.
	 */
	private static void initTrace() {
		DataSource ds = common.getDataSource();
		if (ds != null) traceIt = ds.getLdrSysTrace(); 
	}
	private static LoaderService loaderService;
	public static LoaderService getLoaderService() {
		return loaderService;
	}

	private static LoaderWorker defaultLoaderWorker;
	// clones the default worker and binds it to the session
	protected static LoaderWorker produceLoaderWorker(Session s) {
		// Each session gets its own clone of the default worker, so per-session state set on the
		// copy does not touch the template; this requires the constructor to have built
		// defaultLoaderWorker.
		LoaderWorker newWorker = (LoaderWorker) defaultLoaderWorker.clone();
		newWorker.setSession(s);
		return newWorker;
	}
	private static LoadCubeWorker defaultLoadCubeWorker;
	// clones the default cube worker and binds it to the session
	protected static LoadCubeWorker produceLoadCubeWorker(Session s) {
		LoadCubeWorker newWorker = (LoadCubeWorker) defaultLoadCubeWorker.clone();
		newWorker.setSession(s);
		return newWorker;
	}
	/**
	 * Binds the clone to a cube name instead of a session, for work started without a session at
	 * hand.
	 */
	protected static LoadCubeWorker produceLoadCubeWorker(String cubeName) {
		LoadCubeWorker newWorker = (LoadCubeWorker) defaultLoadCubeWorker.clone();
		newWorker.setCubeName(cubeName);
		return newWorker;
	}
	private static LoadDimWorker defaultLoadDimWorker;
	// clones the default dimension worker and binds it to the session
	protected static LoadDimWorker produceLoadDimWorker(Session s) {
		LoadDimWorker newWorker = (LoadDimWorker) defaultLoadDimWorker.clone();
		newWorker.setSession(s);
		return newWorker;
	}

	/**
	 * Static, so the last error recorded by any instance is the one every instance reports through
	 * getErrCode.
	 */
	private static int statusCode = 0;
	public int getErrCode() {
		return statusCode;
	}
	private void setErrCode(int p_statusCode) {
		statusCode = p_statusCode;
	}
	private static boolean active = false;
	public static boolean isActive() {
		return active;
	}
	
	/**
	 * Keeps every instance tied to a Common, since the static helpers fail without one.
	 */
	private LoaderCommon() {	//prevents the default constructor
	}
	/**
	 * Each construction replaces the shared Common and all three default workers, so the newest
	 * instance decides what every later clone is based on.
	 */
	public LoaderCommon(Common gc) {
		common = gc;
		defaultLoaderWorker = new LoaderWorker(this);
		defaultLoadCubeWorker = new LoadCubeWorker(this);
		defaultLoadDimWorker = new LoadDimWorker(this);
	}
	/**
	 * Records the code and returns the current active flag, which is false unless an earlier start
	 * succeeded; initialized() therefore reports failure through this value.
	 */
	private boolean errExit(int code) {
		setErrCode(code);
		getLog(); LogCommon.print(90066, code);
		return active;
	}
	/**
	 * Each setting falls back to its default when the data source throws, so one bad entry does
	 * not stop the rest from loading. Only a missing data source or a failed LoaderService start
	 * makes this return false.
	 */
	public boolean initialized() {
		initTrace();
		DataSource ds = common.getDataSource();
		if (ds == null) {
			return this.errExit(LOADSYS_NO_DATASOURCE);
		}
		int loadMaxCubes = DEFAULT_MAX_CUBES;
		try {
			loadMaxCubes = ds.getMaxCubes();
		} catch (Exception e) { loadMaxCubes = DEFAULT_MAX_CUBES; }
		maxCubes = loadMaxCubes;
		long waitTime = LOAD_MAX_WAIT_TIME;
		try {
			waitTime = ds.getLoadTimeLimit();
			// Example: a stored limit of -1 (not set) becomes 172800 seconds; any other value,
			// including 0, is used as it is.
			if (waitTime == LoaderCommon.LOAD_WAIT_TIME_NOT_SET) waitTime = LOAD_MAX_WAIT_TIME;
		} catch (Exception e) { waitTime = LOAD_MAX_WAIT_TIME; }
		loadWaitTime = waitTime;
		boolean lockWait = DEFAULT_SHARED_LOCK_WAIT;
		try {
			lockWait = ds.getLockWait();
		} catch (Exception e) { lockWait = DEFAULT_SHARED_LOCK_WAIT; }
		sharedLockWait = lockWait;
		boolean readerPriority = DEFAULT_READER_LOCK_PRIORITY;
		try {
			readerPriority = ds.getReaderPriority();
		} catch (Exception e) { readerPriority = DEFAULT_READER_LOCK_PRIORITY; }
		readerLockPriority = readerPriority;
		//object used by the server and main main engine to
		//start or refresh cubes
		loaderService = new LoaderService(this);
		//start the service that will be used to run cube and dim work
		active = loaderService.startLoaderService();
		// If the service did not start, the error code is set and false is returned through
		// errExit.
		if (!active) return this.errExit(LOADSYS_LOADER_START_ERR);
		return active;
	}
	/**
	 * Interrupts running workers while stopping, and does nothing when the loader never started or
	 * is already stopped.
	 */
	public static void shutdown() {
		if (active) {
			boolean isWorkerInterrupted = true;
			loaderService.stopLoaderService(isWorkerInterrupted);
			getLog(); LogCommon.print(2263);
			active = false;
		}
	}
	
	/**
	 * Loads every enabled cube, non-virtual ones first and then virtual ones, and returns the
	 * total started. A timeOut of -1 means use the configured load wait time. Returns 0 when
	 * nothing is enabled, or a negative code on a repository error or when the cube limit would be
	 * exceeded.
	 */
	public int startEnabledCubes(long timeOut) {
		ArrayList<ICSCube> enabledNonVirtualCubes = new ArrayList<ICSCube>();
		ArrayList<ICSCube> enabledVirtualCubes = new ArrayList<ICSCube>();
		try {
			this.getCommon().getCubics().getEnabledCubes(enabledNonVirtualCubes, enabledVirtualCubes);
		} catch (Exception e) {
			//error accessing the repository
			getLog(); LogCommon.print(90028);
			getLog(); LogCommon.logStackTrace(e, "90028");
			return LoaderCommon.LOADSYS_REPO_ERR;
		}
		int numCubes = enabledNonVirtualCubes.size() + enabledVirtualCubes.size();
		if (numCubes == 0) {
			getLog(); LogCommon.print(90029);
			return numCubes;
		}
		// Tests that all enabled cubes fit under the limit; the slots are released right away, so
		// this is a check only and nothing is held while the load runs.
		if (!this.canStartCubes(numCubes)) {
			return LoaderCommon.LOADSYS_MAX_CUBES_ERR;
		}
		this.decrementNumStartedCubes(numCubes);
		Session s = this.getCommon().getLocal();
		boolean sessCreated = false;;
		// Loads may run on a thread with no session, so a system session is attached here and torn
		// down at the end.
		if (s == null) {
			//no session on this thread; use a system session
			s = this.getComSys().getSystemSession();
			this.getCommon().setLocal(s);
			s.setThreadID(this.getCommon().getServerInfo().getTID());
			sessCreated = true;
		}
		s.setArrayList(enabledNonVirtualCubes);
		s.setOp(LoaderCommon.CUBE_OP_START);
		if (timeOut == -1) s.setWaitTime(this.getLoadWaitTime());
		else s.setWaitTime(timeOut);
		// The exec-load mark stays set across both the non-virtual and the virtual pass and is
		// cleared only after both finish.
		s.setExecLoad();
		int cubesLoaded = this.loadCubes(s);
		s.setArrayList(enabledVirtualCubes);
		cubesLoaded += this.loadVirtualCubes(s);
		s.resetExecLoad();
		// Only a session created here is detached and terminated; a caller's session stays alive.
		if (sessCreated) {
			this.getCommon().setLocal(null);
			s.setThreadID(0);
			this.getComSys().terminateSession(s);
		}
		// The all-loaded signal is sent only when open-ports-early is on and at least one cube
		// started.
		if (cubesLoaded > 0) {
			if (CubeServer.getOpenPortsEarly()) this.getComSys().setAllCubesLoaded();
		}
		return cubesLoaded;
	}
	
	/**
	 * Runs cubeOp on a single named cube, choosing the path by whether the cube is virtual, and
	 * returns the count or code from that path. A timeOut of -1 selects the configured wait time.
	 * Uses the thread's session when there is one, otherwise a system session that is removed
	 * afterwards.
	 */
	public int loadCube(String cubeName, int cubeOp, long timeOut) throws Exception {
		ICSCube cube = (ICSCube)this.getCommon().getCubics().getCubeByName(cubeName);
		ArrayList<ICSCube> cubeNames = new ArrayList<ICSCube>(1);
		cubeNames.add(cube);
		Session session = this.getCommon().getLocal();
		boolean sessCreated = false;
		if (session == null) {
			session = this.getComSys().getSystemSession();
			this.getCommon().setLocal(session);
			session.setCubeName(cubeName);
			session.setThreadID(this.getCommon().getServerInfo().getTID());
			sessCreated = true;
		}
		session.setArrayList(cubeNames);
		session.setOp(cubeOp);
		if (timeOut == -1) session.setWaitTime(this.getLoadWaitTime());
		else session.setWaitTime(timeOut);
		int cubesLoaded = 0;
		// The business-name check runs after the load, so a non-virtual cube may start and then be
		// stopped by it.
		if (!cube.isVirtual()) {
			cubesLoaded = loadCubes(session);
			// check to see if cube is being started and the business name is used
			((CSBaseCube)cube).stopCubeIfBusinessNameUsedWithDimSecurity();
		} else {
			cubesLoaded = loadVirtualCubes(session);
		}
		//refresh the cube if starting it failed
		if (cubeOp==LoaderCommon.CUBE_OP_START && 
				(session.isExcepted() || session.isInError())) {
			//assume dirty
			this.getCommon().getCubics().refreshCube((Cube)cube);
		}
		// Tear-down mirrors the setup above and leaves a caller's own session untouched.
		if (sessCreated) {
			this.getCommon().setLocal(null);
			session.setThreadID(0);
			this.getComSys().terminateSession(session);
		}
		return cubesLoaded;
	}

	/**
	 * Hands one child session per cube to the LoaderService, then waits up to the session's wait
	 * time for the children to count down the latch. Returns the number of children that counted
	 * down, or a negative code when the job is cancelled, the station lock fails or dispatch
	 * fails. Child errors and exceptions are copied onto the parent session.
	 */
	private int loadCubes(Session s) {
		if (s.isCancelled()) {
			s.resetCubeContext();
			getLog(); LogCommon.print(59998,
					s.getId(), s.getStatmentId(), s.getStatus(),
					s.getOp(), s.getUserName(), s.getCommand());
			return LOADSYS_JOB_CANCELLED;					
		}
		ArrayList<ICSCube> enabledCubes = (ArrayList<ICSCube>)s.getArrayList();
		LoaderService doorService = this.getLoaderService();
		int lockResult;
		// Any result other than LOADSYS_OK from the station lock is returned unchanged, and no
		// children are created.
		if ((lockResult = doorService.lockStationForCubeLoad(s)) != LoaderCommon.LOADSYS_OK) {
			return lockResult;
		}
		int numCubes = enabledCubes.size();
		s.setChildren(numCubes);
		// One count per cube; each child is expected to count down when its work ends, and this
		// method counts down for cubes it never dispatched.
		@SuppressWarnings("all")
		CountDownLatch dispatched = new CountDownLatch(numCubes);
		s.setDispatched(dispatched);
		//setup deadline for work to complete
		long startTime = this.getCommon().getServerInfo().lookupCurrentTime();
		s.setTime(startTime);
		//basic wait time in seconds for all work to complete
		long waitTimeout = s.getWaitTime();
		// The wait time is in seconds, so it is converted to milliseconds before being split for
		// the log message.
		int[] waitTimeParts = CommonFunctions.getElapsedTimeArgs(1000 * waitTimeout);
		long delayTime = s.getDelay();
		int[] elapsedTimeParts = CommonFunctions.getElapsedTimeArgs(delayTime);
		this.getLog(); LogCommon.print(1893,
				numCubes,
				waitTimeParts[0], waitTimeParts[1], waitTimeParts[2], waitTimeParts[3],
				elapsedTimeParts[0], elapsedTimeParts[1], elapsedTimeParts[2], elapsedTimeParts[3]
				);
		
		boolean succeeded = true;
		int loopIndex = 0;
		// After the first dispatch failure the remaining cubes are not submitted, but their counts
		// are still removed so the latch total matches what was actually sent.
		for (; loopIndex < numCubes; loopIndex++) {
			ICSCube cube = enabledCubes.get(loopIndex);
			Session child = this.getComSys().getChildSession(s, loopIndex);			
			if (succeeded) {
				if(!loaderService.execLoadCube(child)) {
					succeeded = false;
					// The failed child counts down itself and is detached from the parent, since
					// no worker will ever do it.
					dispatched.countDown();
					child.removeThisChild();
				} else {
					getLog(); LogCommon.print(1898,
							cube.getName(), loopIndex, numCubes,
							child.getId(), child.getStatmentId(), child.getStatus(),
							child.getOp(), child.getError(),
							s.getId(), s.getStatmentId(), s.getStatus(),
							s.getOp(), s.getError()								
							);
				}
			} else {
				dispatched.countDown();
			}
		}
		//dispatch is complete, close the door to any new work
		boolean closedTheDoor = LoaderService.open();
		// When open() returns false the results are gathered below; when it returns true the
		// method logs and returns LOADSYS_INTERNAL_ERR without waiting.
		if (!closedTheDoor) {
			this.getLog(); LogCommon.print(90090,
					s.getId(), s.getStatmentId(), s.getUserName()
					);
			// No children left attached means nothing was dispatched, which is reported as
			// LOADSYS_NO_CUBES_ERR.
			if (s.getNumChildren() == 0) {
				s.setSessError(LoaderCommon.CUBE_INIT_DISPATCH, LoaderCommon.LOADSYS_SUBMIT_ERR);
				getLog(); LogCommon.print(1897,
						numCubes, 
						s.getId(), s.getStatmentId(), 
						s.getStatus(), s.getOp(), s.getError(),
						ComCommon.getNumOfSessions());			
				return LoaderCommon.LOADSYS_NO_CUBES_ERR;
			}
			else if (succeeded && loopIndex >= numCubes) {
				//wait for initialization of cubes to complete
				long elapsedTime = 0;
				try {
					// await returns false when the wait time runs out before every child has
					// counted down, which marks the load as timed out.
					if (!dispatched.await(waitTimeout, TimeUnit.SECONDS)) {
						succeeded= false;
					}
					elapsedTime = this.getCommon().getServerInfo().lookupCurrentTime() - startTime;
					elapsedTimeParts = CommonFunctions.getElapsedTimeArgs(elapsedTime);
					if (succeeded) {
						this.getLog(); LogCommon.print(1896,
								numCubes, 
								elapsedTimeParts[0], elapsedTimeParts[1], elapsedTimeParts[2], elapsedTimeParts[3],
								waitTimeParts[0], waitTimeParts[1], waitTimeParts[2], waitTimeParts[3],
								s.getId(), s.getStatmentId(), 
								s.getStatus(), s.getOp(), s.getError()
								);			
					} else {
						s.setError(LoaderCommon.LOADSYS_TIME_EXPIRED);
						this.getLog(); LogCommon.print(1895,
								numCubes, 
								waitTimeParts[0], waitTimeParts[1], waitTimeParts[2], waitTimeParts[3],
								s.getId(), s.getStatmentId(), 
								s.getStatus(), s.getOp(), s.getError()
								);			
					}
				} catch (InterruptedException ie) {
					// A cancelled session is reported as a CancelException; any other interrupt
					// keeps the original exception. Either way the interrupt overrides the earlier
					// error code.
					Exception excpt = null;
					if (s.isCancelled()) { 
						s.resetCubeContext();
						excpt  = new CubeException.CancelException(s);
					} else {
						excpt =  ie;
					}
					//InterruptedException trumps any others
					s.setError(LoaderCommon.LOADSYS_INTERRUPTED);
					s.setTaskException(excpt);
					elapsedTime = this.getCommon().getServerInfo().lookupCurrentTime() - startTime;
					elapsedTimeParts = CommonFunctions.getElapsedTimeArgs(elapsedTime);
					this.getLog(); LogCommon.print(1894,
							numCubes, 
							elapsedTimeParts[0], elapsedTimeParts[1], elapsedTimeParts[2], elapsedTimeParts[3],
							waitTimeParts[0], waitTimeParts[1], waitTimeParts[2], waitTimeParts[3],
							s.getId(), s.getStatmentId(), 
							s.getStatus(), s.getOp(), s.getError()
							);			
					this.getLog(); LogCommon.logStackTrace(ie, "1894");
				}
				// The first child exception found is copied to the parent, and once the parent is
				// excepted no further children are checked. A null child slot is recorded as an
				// internal dispatch error.
				Session children[] = s.getChildren();
				for (int i = 0; i < children.length; i++) {
					if (children[i] != null) {
						if (!s.isExcepted()) {
							if (children[i].isExcepted()) {
								s.setExcepted();
								s.setTaskException(children[i].getTaskException());
								s.setError(LoaderCommon.LOADSYS_CHILD_ERROR);
							}
							if (!s.isInError()) {
								if (children[i].isInError()) {
									s.setSessError(LoaderCommon.CUBE_LOAD_STATUS, LoaderCommon.LOADSYS_CHILD_ERROR);
								}
							}
						}
					} else {
						s.setSessError(LoaderCommon.CUBE_INIT_DISPATCH, LoaderCommon.LOADSYS_INTERNAL_ERR);
					}
				}
				// Example: 4 cubes dispatched and one still running when the wait ends leaves a
				// latch count of 1, so 3 is returned.
				return (numCubes - (int)dispatched.getCount());
			} else {
				//dispatch failed; terminate and detach the children
				s.setSessError(LoaderCommon.CUBE_INIT_DISPATCH, LoaderCommon.LOADSYS_INTERNAL_ERR);
				getLog(); LogCommon.print(1897,
						numCubes, 
						s.getId(), s.getStatmentId(), 
						s.getStatus(), s.getOp(), s.getError(),
						ComCommon.getNumOfSessions());			
				// Dispatch failed part way, so every attached child is terminated if still running
				// and detached, leaving the parent with no children.
				Session children[] = s.getChildren();
				for (int i = 0; i < children.length; i++) {
					if (children[i] != null) {
						if (!children[i].isTerminated()) {
							ComCommon com = this.getComSys();
							com.terminateSession(children[i]);
						}
						children[i].removeThisChild();
					}
				}
				return LoaderCommon.LOADSYS_INTERNAL_ERR;
			}
		} else {
			getLog(); LogCommon.print(90091,
					s.getId(), s.getStatmentId(), s.getUserName()
					);
			return LoaderCommon.LOADSYS_INTERNAL_ERR;
		}
	}

	/**
	 * Loads the given hierarchies through the load worker already bound to the thread's session,
	 * and returns how many were loaded. Both asserts only run when assertions are enabled, so with
	 * them off a missing session or worker appears later as a NullPointerException. Throws
	 * CubeLoadDimException when the count falls short or the session is in error or excepted.
	 */
	public int loadDimensions(String cubeName, IServerHierarchy[] hierarchies) throws CubeException {		
		Session s = this.getCommon().getLocal();
		assert(s != null);
		LoadCubeWorker worker = (LoadCubeWorker)s.getWorkObject();
		assert(worker != null);
		ArrayList<HierarchyMemberInitializer> dimWrkrs = new ArrayList<HierarchyMemberInitializer>(hierarchies.length);
		for (int index=0; index<hierarchies.length; index++) {
			// One initializer per hierarchy, kept in input order so position i matches
			// hierarchies[i].
			HierarchyMemberInitializer initializer = new HierarchyMemberInitializer((CSHierarchy)(Object)hierarchies[index]);
			dimWrkrs.add(index, initializer);
		}
		s.setArrayList((ArrayList<?>) dimWrkrs);
		// Overwrites the session's array list with the initializers; the worker is expected to
		// read them from there.
		worker.call2();
		int numDimsLoaded = worker.getDimsLoaded();
		// A short count alone puts the session in error, and the check below then turns that into
		// an exception.
		if (numDimsLoaded != hierarchies.length) {
			s.setStatus(Session.FLAGS_IN_ERROR);
			this.getLog(); LogCommon.print(1891,
					cubeName, numDimsLoaded, hierarchies.length);
		}
		if (s.isInError() || s.isExcepted()) {
			throw new CubeException.CubeLoadDimException(cubeName, hierarchies.length, numDimsLoaded);
		}			
		return numDimsLoaded;
	}
	
	//TRACE FACILITIES
	
	protected static void traceStartLoad(Session s) {
		// The trace helpers read the same session fields and write "?" when the command is null,
		// so the log call never receives a null command.
		long id = s.getId();
		int sId = s.getStatmentId();
		int status = s.getStatus();
		int currentOp = s.getOp();
		int lastError = s.getError();
		int unav = s.getTimesUnavailable();
		String command = s.getCommand();
		String c = command == null ? "?" : command;
		getLog(); LogCommon.printASCII(2270,
				id, sId, status, currentOp, lastError, unav, c);
	}
	protected static void traceExcepted(Session s) {
		long id = s.getId();
		int sId = s.getStatmentId();
		int status = s.getStatus();
		int currentOp = s.getOp();
		int lastError = s.getError();
		int unav = s.getTimesUnavailable();
		String command = s.getCommand();
		String c = command == null ? "?" : command;
		getLog(); LogCommon.printASCII(2276,
				id, sId, status, currentOp, lastError, unav, c);
		// The stack trace is logged only when a task exception is set.
		if (s.getTaskException() != null) {
			getLog(); LogCommon.logStackTrace(s.getTaskException(), "2276");
		}
	}
	protected static void traceDelivery(Session s, int ret) {
		long id = s.getId();
		int sId = s.getStatmentId();
		int status = s.getStatus();
		int currentOp = s.getOp();
		int lastError = s.getError();
		int unav = s.getTimesUnavailable();
		String command = s.getCommand();
		String c = command == null ? "?" : command;
		getLog(); LogCommon.printASCII(2235,
				id, sId, status, currentOp, lastError, unav, ret, c);		
	}
	protected static void traceReceipt(Session s, int ret) {
		long id = s.getId();
		int sId = s.getStatmentId();
		int status = s.getStatus();
		int currentOp = s.getOp();
		int lastError = s.getError();
		int unav = s.getTimesUnavailable();
		String command = s.getCommand();
		String c = command == null ? "?" : command;
		getLog(); LogCommon.printASCII(2237,
				ret, id, sId, status, currentOp, lastError, unav, 
				ComCommon.getNumOfSessions(),
				c);		
	}

	//TRACE FACILITIES FOR MONITORING LOCK BEHAVIOR
	
	public static void traceWriteLockRequest(String cubeName, String comment) {
		getLog(); LogCommon.printASCII(2286,
				cubeName, comment);
	}
	/**
	 * A ConcurrentWriteLock is logged as BLOCKING; anything else is cast to ConcurrentWriteTryLock
	 * and logged as NON-BLOCKING, so any other lock class throws ClassCastException.
	 */
	public static void traceWriteLockAcquired(String cubeName, ICubeLock lck, String cmnt) {
		int lockId = -1;
		boolean waitLock = false;
		if (lck instanceof ConcurrentCubeLockManager.ConcurrentWriteLock) {
			waitLock = true;
			lockId = ((ConcurrentCubeLockManager.ConcurrentWriteLock)lck).getLockId();
		} else {
			lockId = ((ConcurrentCubeLockManager.ConcurrentWriteTryLock)lck).getLockId();
		}
		if (waitLock) {
			getLog(); LogCommon.printASCII(2287,
				"BLOCKING", cubeName, lockId, cmnt);
		} else {
			getLog(); LogCommon.printASCII(2287,
					"NON-BLOCKING", cubeName, lockId, cmnt);
		}
	}
	public static void traceWriteLockReleased(String cubeName, ICubeLock lck, String cmnt) {
		int lockId = -1;
		boolean waitLock = false;
		if (lck instanceof ConcurrentCubeLockManager.ConcurrentWriteLock) {
			waitLock = true;
			lockId = ((ConcurrentCubeLockManager.ConcurrentWriteLock)lck).getLockId();
		} else {
			waitLock = false;
			lockId = ((ConcurrentCubeLockManager.ConcurrentWriteTryLock)lck).getLockId();
		}
		if (waitLock) {
			getLog(); LogCommon.printASCII(2288,
				"BLOCKING", cubeName, lockId, cmnt);
		} else {
			getLog(); LogCommon.printASCII(2288,
					"NON-BLOCKING", cubeName, lockId, cmnt);
		}
	}
	public static void traceReadLockRequest(String cubeName, String comment) {
		getLog(); LogCommon.printASCII(2289,
				cubeName, comment);
	}
	/**
	 * Same rule for read locks: ConcurrentReadLock is BLOCKING, anything else must be a
	 * ConcurrentReadTryLock.
	 */
	public static void traceReadLockAcquired(String cubeName, ICubeLock lck, String cmnt) {
		int lockId = -1;
		boolean waitLock = false;
		if (lck instanceof ConcurrentCubeLockManager.ConcurrentReadLock) {
			waitLock = true;
			lockId = ((ConcurrentCubeLockManager.ConcurrentReadLock)lck).getLockId();
		} else {
			lockId = ((ConcurrentCubeLockManager.ConcurrentReadTryLock)lck).getLockId();
		}
		if (waitLock) {
			getLog(); LogCommon.printASCII(2290,
					"BLOCKING", cubeName, lockId, cmnt);
		} else {
			getLog(); LogCommon.printASCII(2290,
					"NON-BLOCKING", cubeName, lockId, cmnt);
		}
	}
	public static void traceReadLockReleased(String cubeName, ICubeLock lck, String cmnt) {
		int lockId = -1;
		boolean waitLock = false;
		if (lck instanceof ConcurrentCubeLockManager.ConcurrentReadLock) {
			waitLock = true;
			lockId = ((ConcurrentCubeLockManager.ConcurrentReadLock)lck).getLockId();
		} else {
			lockId = ((ConcurrentCubeLockManager.ConcurrentReadTryLock)lck).getLockId();
		}
		if (waitLock) {
			getLog(); LogCommon.printASCII(2291,
					"BLOCKING", cubeName, lockId, cmnt);
		} else {
			getLog(); LogCommon.printASCII(2291,
					"NON-BLOCKING", cubeName, lockId, cmnt);
		}
	}
	
	// SPECIAL HANDLING FOR VIRTUAL CUBES
	private int loadVirtualCubes(Session s) {
		// Loads each virtual cube on its own; a failure is logged and the loop goes on, so the
		// result counts only the cubes that loaded without throwing.
		ArrayList vcubes = s.getArrayList();
		int numCubesLoaded = 0;
		Iterator it = vcubes.iterator();
		while (it.hasNext()) {
			Cube cube = (Cube)it.next();
			try {
				this.loadVirtualCube(s, cube);
				numCubesLoaded ++;
			} catch (CubeException e) {
				this.getLog(); LogCommon.print(1928,
						cube.getName());
				this.getLog(); LogCommon.logStackTrace(e, "1928");
			}
			catch (Exception e) {
				//report as general exceptions
				this.getLog(); LogCommon.print(1928,
						cube.getName());
				this.getLog(); LogCommon.logStackTrace(e, "1928");				
			}
		}
		return numCubesLoaded;
	}

	/**
	 * Starts one virtual cube on the session. Throws when any base cube uses a business name, when
	 * a base cube cannot be reserved for the session, or when the provider cannot load more cubes.
	 * A disabled cube does not throw; the error is recorded on the session, and on its parent if
	 * that is not already excepted.
	 */
	private void loadVirtualCube(Session session, Cube cube) 
	throws CubeException.VirtualCubeOperationError, Exception {
		this.getLog(); LogCommon.print(1904, 
				cube.getName());
		long startTime = System.currentTimeMillis();
		CSProvider provider = this.getCommon().getCubics();
		String cubeName = cube.getName();
		provider.initializeSessionForLoad(session, cubeName);
		cube = provider.getCube(cubeName);
		// not supporting business names for virtual cubes:
		Cube baseCubes[] = ((CSVirtualCube)(Object)cube).getBaseCubes();
		// The business-name check covers every base cube before any of them is reserved.
		for (int i = 0 ; i < baseCubes.length ; i++) {
			if (ServerInfo.useBusinessName(baseCubes[i].getName())) {
				throw new CubeException.VirtualCubeOperationError(1959, cube.getName());
			}
		}
		// when starting a virtual cube the base cubes must be started
		boolean baseCubesStarted = true;
		String notStartedCubes = "";
		// Every base cube is tried, so the message lists all those not running, joined by ", ",
		// for example "A, B". Null entries are skipped.
		for (int i = 0 ; i < baseCubes.length ; i++) {
			if (baseCubes[i] != null) {
				if (!((ICSCube)baseCubes[i]).reserveRunningCubeForSession(session)) {
					baseCubesStarted = false ;
					if (notStartedCubes.length() > 0) {
						notStartedCubes += ", "; 
					}
					notStartedCubes += baseCubes[i].getName();
				}
			}
		}
		if (!baseCubesStarted) {
			this.getLog(); LogCommon.print(1951, cube.getName(), notStartedCubes);
			throw new CubeException.VirtualCubeOperationError(1951, cube.getName(), notStartedCubes);
		}
		// This limit comes from the provider and is separate from the maxCubes counter used by
		// canStartCubes.
		if (!this.getCommon().getCubics().canLoadMoreCubes()) {
			Vector<Object> msgParms = new Vector<Object>(); 
			msgParms.add(cube.getName()); 
			msgParms.add(getCommon().getCubics().getMaxCubes());
			this.getCommon().getLog(); LogCommon.print(1902,  msgParms.toArray());
			throw new CubeException.MaxNumOfCubeLoaded(cube.getName(), getCommon().getCubics().getMaxCubes());
		}				

		// start the cube if it is enabled.
		boolean cubeEnabled = ((CSCube)(Object)cube).isEnabled();
		if (!cubeEnabled) {
			CubeException.CubeDisabledException e = new CubeException.CubeDisabledException(cube.getName());
			Session parent = session.getParent();
			if (parent != null) {
				// Only the first exception is kept on the parent, so an earlier child failure is
				// not overwritten.
				if (!parent.isExcepted()) {
					parent.setExcepted(e);
				}
			}
			session.setTaskException(e);
			session.setStatus(0x40000 | Session.FLAGS_IN_ERROR);
			this.getLog(); LogCommon.print(1901, cube.getName());
			this.getLog(); LogCommon.logStackTrace(e, "1901");
		} else {
			((CSVirtualCube)(Object)cube).start();
			// register the started virtual cube as running
			this.getCommon().getCubics().addRunningCube(cube);
			// The cube is registered as running before the session is renamed and the success is
			// logged.
			session.setCubeName(cube.getName());
			this.getCommon().getLog(); LogCommon.print(90072, cube.getName());
			long endTime = this.getCommon().getServerInfo().lookupCurrentTime();
			// Elapsed time is the server's current time minus the start time taken when this
			// method began, split into four parts for the log message.
			int[] elapsedTimeParts = CommonFunctions.getElapsedTimeArgs(endTime - startTime);
			this.getLog(); LogCommon.print(1905, cube.getName(), elapsedTimeParts[0], elapsedTimeParts[1], elapsedTimeParts[2], elapsedTimeParts[3]);
		}

	}
}
