/*
 * Runs the load of one dimension's hierarchy as a Callable task for a child session of a cube
 * load. call binds the session to the current thread and takes this child's
 * HierarchyMemberInitializer from the session's shared list by child index. It then waits out what
 * is left of the session delay in one-second steps, checking for cancellation, test-allocates a
 * memory cushion and executes the initializer. Each path that returns counts down the session's
 * dispatched latch, terminates the session and clears the thread binding. Spawned, started and
 * loaded counts are kept on the parent LoadCubeWorker.
 */
package com.ibm.cubeservices.mdx.executors;

import com.zalnenex.mdx.CubeException;
import com.norbevia.cubics.providers.cubingservices.CSHierarchy;
import com.norbevia.cubics.providers.cubingservices.HierarchyMemberInitializer;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.CommonFunctions;
import com.ibm.cubeservices.mdx.common.ServerInfo;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.comms.ComCommon;
import com.ibm.cubeservices.mdx.logger.LogCommon;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

public class LoadDimWorker implements Callable<Session>, Cloneable {

	/**
	 * Static, so every constructor call replaces it for all instances, including those already
	 * created.
	 */
	private static LoaderCommon loaderCommon = null;

	private FutureTask<Session> loaderTask = null;

	private Session session = null;

	@SuppressWarnings("unused")
	private LoadDimWorker() {
	}

	public LoadDimWorker(LoaderCommon p_loaderCommon) {
		loaderCommon = p_loaderCommon;
	}

	/**
	 * Object.clone gives a shallow copy, so the copy shares the session, task and initializer
	 * references with this worker.
	 */
	public Object clone() {
		LoadDimWorker newWorker;
		try {
			newWorker = (LoadDimWorker) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
		return newWorker;
	}

	protected void setSession(Session p_session) {
		session = p_session;
	}

	public Session getSession() {
		return session;
	}

	protected void setLoaderTask(FutureTask<Session> p_loaderTask) {
		loaderTask = p_loaderTask;
	}

	protected FutureTask<Session> getLoaderTask() {
		return loaderTask;
	}

	/**
	 * Must be undone by resetLocalSessionInfo on every return from call, or the thread keeps this
	 * session bound after the task ends.
	 */
	private void setLocalSessionInfo() {
		loaderCommon.getCommon().setLocal(session);
		session.setThreadID(loaderCommon.getCommon().getServerInfo().getTID());
		session.setExecLoad();
	}

	private void resetLocalSessionInfo() {
		session.resetExecLoad();
		loaderCommon.getCommon().setLocal(null);
		session.setThreadID(0);
	}

	// test allocation; if it fails the load is not started
	private void allocCushion() {
		// 16 * 1024 ints, 16384 elements; if this allocation fails the dimension load is not
		// attempted.
		int size = 16 * 1024;
		cushion = new int[size];
	}

	private Object cushion = null;
	private LogCommon log = null;

	private int loopIndex = 0;
	private int chldIdx = 0;
	private int numDims = 0;
	private int dimNum = 0;

	private CountDownLatch dispatched = null;

	private ArrayList<HierarchyMemberInitializer> dimWrkrs = null;
	private HierarchyMemberInitializer[] dWs = null;
	private HierarchyMemberInitializer currentDimWorker = null;

	private Session parent = null;
	private LoadCubeWorker parentWorker = null;

	private CubeException.OutOfMemEx outOfMem = null;
	private CubeException.CancelException cancelEx = null;

	private ServerInfo serverInfo = null;

	private CSHierarchy hierarchy = null;

	private long elapsedTime = 0;
	private long delayTime = 0;

	private int[] elapsedTimeParts = null;
	private int[] waitTimeParts = null;

	/**
	 * When cancellation is seen this does the whole teardown itself (done flags, error status,
	 * latch, termination), so callers must return at once. It reads dWs and numDims, so it may
	 * only run after dWs is filled.
	 */
	private boolean isCancelled() {
		if (currentDimWorker.isCancelled()) {
			loopIndex = 0;
			while (loopIndex < numDims) {
				dWs[loopIndex].setDone(true);
				loopIndex++;
			}
			session.resetCubeContext();
			session.setStatus(Session.FLAGS_IN_ERROR);
			cancelEx = new CubeException.CancelException(session);
			session.setExcepted(cancelEx);
			dispatched.countDown();
			loaderCommon.getComSys().terminateSession(session);
			resetLocalSessionInfo();
			return true;
		}
		return false;
	}

	public Session call() throws Exception {
		setLocalSessionInfo();
		parent = session.getParent();
		parentWorker = (LoadCubeWorker) parent.getWorkObject();
		session.setStatus(Session.FLAGS_DIM_INIT_SPAWNED);
		// The incremented spawn count serves only as this dimension's ordinal in the log message.
		dimNum = parentWorker.incrementDimsSpawned();
		chldIdx = session.getChildIdx();
		dimWrkrs = session.getArrayList();
		numDims = dimWrkrs.size();
		currentDimWorker = dimWrkrs.get(chldIdx);
		currentDimWorker.setSession(session);
		hierarchy = currentDimWorker.getLoadedHierarchy();

		dispatched = session.getDispatched();
		log = loaderCommon.getLog();

		// dWs copies the shared list so that every teardown path can mark all initializers done
		// through one array.
		dWs = new HierarchyMemberInitializer[numDims];

		loopIndex = 0;
		while (loopIndex < numDims) {
			dWs[loopIndex] = dimWrkrs.get(loopIndex);
			loopIndex++;
		}

		if (isCancelled())
			return session;

		elapsedTimeParts = CommonFunctions.getElapsedTimeArgs(loaderCommon.getCommon().getServerInfo().lookupCurrentTime()
				- session.getRoot().getTime());
		// The parent's wait time is multiplied by 1000 before being split into four parts for
		// logging.
		waitTimeParts = CommonFunctions.getElapsedTimeArgs(parent.getWaitTime() * 1000L);

		log.print(1872, session.getCubeName(), chldIdx, numDims, dimNum,
				parentWorker.getDimsStarted(), parentWorker.getDimsLoaded(), hierarchy.getName(), parent.getId(),
				elapsedTimeParts[0], elapsedTimeParts[1],
				elapsedTimeParts[2], elapsedTimeParts[3],
				waitTimeParts[0], waitTimeParts[1],
				waitTimeParts[2], waitTimeParts[3]);

		// Built ahead of time and reused by the out-of-memory paths below.
		outOfMem = new CubeException.OutOfMemEx(session.getCubeName(), chldIdx, hierarchy.getName());

		delayTime = session.getDelay();

		// Remaining delay is the configured delay minus the time since the root session started:
		// delay 5000 with 1200 elapsed leaves 3800, while 7000 elapsed would give -2000, which is
		// clamped to 0.
		elapsedTime = loaderCommon.getCommon().getServerInfo().lookupCurrentTime() - session.getRoot().getTime();
		
		if (elapsedTime > 0) {
			delayTime -= elapsedTime;
			if (delayTime < 0)
				delayTime = 0;
		}

		elapsedTimeParts = CommonFunctions.getElapsedTimeArgs(delayTime);

		log.print(1866, session.getCubeName(), hierarchy.getName(),
				elapsedTimeParts[0], elapsedTimeParts[1],
				elapsedTimeParts[2], elapsedTimeParts[3]);

		if (delayTime > 0) {
			try {
				// Sleeps in whole seconds and checks cancellation before each one, so 3800 runs
				// four steps (3800, 2800, 1800, 800) and sleeps 4000 in total.
				for (long ttot = delayTime; ttot > 0; ttot -= 1000) {
					if (isCancelled())
						return session;
					Thread.currentThread().sleep(1000);
				}
			} catch (InterruptedException ie) {
				// A cancellation seen after the interrupt takes precedence; otherwise the
				// InterruptedException itself is recorded as the session's failure.
				if (isCancelled())
					return session;
				loopIndex = 0;
				while (loopIndex < numDims) {
					dWs[loopIndex].setDone(true);
					loopIndex++;
				}
				session.setStatus(Session.FLAGS_IN_ERROR);
				session.setExcepted(ie);
				dispatched.countDown();
				loaderCommon.getComSys().terminateSession(session);
				resetLocalSessionInfo();
				return session;
			}
		}

		elapsedTimeParts = CommonFunctions.getElapsedTimeArgs(loaderCommon.getCommon().getServerInfo().lookupCurrentTime()
				- session.getRoot().getTime());
		serverInfo = loaderCommon.getCommon().getServerInfo();

		// The error status and outOfMem are set before allocating, so a failed allocation leaves
		// the session already marked as failed.
		session.setStatus(Session.FLAGS_DIM_INIT_PREPARE | Session.FLAGS_IN_ERROR);

		session.setExcepted(outOfMem);
		try {
			allocCushion();
		} catch (OutOfMemoryError e) {
			loopIndex = 0;
			while (loopIndex < numDims) {
				dWs[loopIndex].setDone(true);
				loopIndex++;
			}
		} finally {
			// Runs after the catch above as well, so both a caught OutOfMemoryError and a null
			// cushion end the task here with the out-of-memory message.
			if (cushion == null) {
				loopIndex = 0;
				while (loopIndex < numDims) {
					dWs[loopIndex].setDone(true);
					loopIndex++;
				}
				log.print(90084);
				dispatched.countDown();
				loaderCommon.getComSys().terminateSession(session);
				resetLocalSessionInfo();
				return session;
			}
			// Only reached when the cushion was allocated; clears the pre-set error bits and
			// exception before the real load starts.
			session.setTaskException(null);
			session.resetStatus(0x40000 | Session.FLAGS_IN_ERROR);
		}

		session.setStatus(Session.FLAGS_DIM_INIT_STARTED);
		dimNum = parentWorker.incrementDimsStarted();
		log.print(1871, session.getCubeName(), chldIdx, numDims, dimNum,
				parentWorker.getDimsSpawned(), parentWorker.getDimsLoaded(), hierarchy.getName(), parent.getId(),
				elapsedTimeParts[0], elapsedTimeParts[1],
				elapsedTimeParts[2], elapsedTimeParts[3],
				waitTimeParts[0], waitTimeParts[1],
				waitTimeParts[2], waitTimeParts[3]);

		try {
			// On success only this child's initializer is marked done. isCompleted then decides
			// between counting it as loaded and recording a LOADSYS_DIM_LOAD_INCOMPLETE session
			// error.
			dWs[chldIdx].execute();
			cushion = null;
			dWs[chldIdx].setDone(true);
			session.setStatus(Session.FLAGS_DIM_INIT_ENDED);
			if (dWs[chldIdx].isCompleted()) {
				int dimsLoaded = parentWorker.incrementDimsLoaded();
				log.print(1870, session.getCubeName(), chldIdx, numDims, dimsLoaded,
						parentWorker.getDimsSpawned(), parentWorker.getDimsStarted(), hierarchy.getName(),
						session.getId(), session.getStatmentId(), session.getStatus(), session.getOp(),
						session.getError(), parent.getId());
			} else {
				session.setSessError(LoaderCommon.DIM_LOAD_STATUS, LoaderCommon.LOADSYS_DIM_LOAD_INCOMPLETE);
				log.print(1869, session.getCubeName(), chldIdx, numDims,
						parentWorker.getDimsLoaded(), parentWorker.getDimsSpawned(), parentWorker.getDimsStarted(),
						hierarchy.getName(), session.getId(), session.getStatmentId(), session.getStatus(),
						session.getOp(), session.getError(), parent.getId());
			}
		} catch (OutOfMemoryError e) {
			cushion = null;
			loopIndex = 0;
			while (loopIndex < numDims) {
				dWs[loopIndex].setDone(true);
				loopIndex++;
			}
			log.print(90084);
			serverInfo.runGC();
			session.setTaskException(outOfMem);
			session.setStatus(0x40000 | Session.FLAGS_IN_ERROR);
		} catch (CubeException ce) {
			cushion = null;
			loopIndex = 0;
			while (loopIndex < numDims) {
				dWs[loopIndex].setDone(true);
				loopIndex++;
			}
			session.setTaskException(ce);
			session.setStatus(0x40000 | Session.FLAGS_IN_ERROR);
		} catch (Exception ex) {
			cushion = null;
			loopIndex = 0;
			while (loopIndex < numDims) {
				dWs[loopIndex].setDone(true);
				loopIndex++;
			}
			session.setTaskException(ex);
			session.setStatus(0x40000 | Session.FLAGS_IN_ERROR);
		} finally {
			cushion = null;
			// The child is still not done only if execute threw something none of the catches
			// handled; that case is reported as out of memory. The return below discards any
			// throwable still propagating, so the caller receives the session.
			if (!dWs[chldIdx].getDone()) {
				loaderCommon.getCommon().getServerInfo().runGC();
				loopIndex = 0;
				while (loopIndex < numDims) {
					dWs[loopIndex].setDone(true);
					loopIndex++;
				}
				log.print(90084);
				dWs = null;
				serverInfo.runGC();
				session.setTaskException(outOfMem);
				session.setStatus(0x40000 | Session.FLAGS_IN_ERROR);
			}
			// Counted down once on each path, so whoever waits on the latch is released whether
			// the load succeeded or failed.
			dispatched.countDown();
			loaderCommon.getComSys().terminateSession(session);
			resetLocalSessionInfo();
			return session;
		}

	}

	/**
	 * Handles a session whose task was not run: fails it with codes (2, 2), terminates it and
	 * marks all initializers done. The initializer list and parent are read from this worker's
	 * session field, and only the child index comes from rejectedSession, so setSession must have
	 * been called first.
	 */
	protected void execRejected(Session rejectedSession) {
		rejectedSession.setSessionFailed(2, 2);
		loaderCommon.getComSys().terminateSession(rejectedSession);
		log = loaderCommon.getLog();
		dimWrkrs = session.getArrayList();
		numDims = dimWrkrs.size();
		parent = session.getParent();
		parentWorker = (LoadCubeWorker) parent.getWorkObject();
		chldIdx = rejectedSession.getChildIdx();
		HierarchyMemberInitializer currentDimWorker = null;
		// mark every dimension worker as done
		for (int dimIndex = 0; dimIndex < numDims; dimIndex++) {
			currentDimWorker = dimWrkrs.get(dimIndex);
			currentDimWorker.setDone(true);
		}
		currentDimWorker = dimWrkrs.get(chldIdx);
		// The logged session count is read after rejectedSession was terminated above.
		log.print(1868, rejectedSession.getCubeName(), chldIdx, numDims,
				currentDimWorker.getLoadedHierarchy().getName(), parentWorker.getDimsSpawned(),
				parentWorker.getDimsStarted(), parentWorker.getDimsLoaded(), rejectedSession.getId(),
				rejectedSession.getStatmentId(), rejectedSession.getStatus(), rejectedSession.getOp(),
				rejectedSession.getError(), rejectedSession.getParent().getId(), loaderCommon.getComSys()
						.getNumOfSessions());

	}
}
