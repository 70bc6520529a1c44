package com.ibm.cubeservices.mdx.executors;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.ICubeLock;
import com.zalnenex.mdx.ILockManager;
import com.norbevia.cubics.providers.cubingservices.AbstractCubeCache;
import com.norbevia.cubics.providers.cubingservices.CSBaseCube;
import com.norbevia.cubics.providers.cubingservices.CSCube;
import com.norbevia.cubics.providers.cubingservices.CSProvider;
import com.norbevia.cubics.providers.cubingservices.HierarchyMemberInitializer;
import com.ibm.cubeservices.mdx.common.CommonFunctions;
import com.ibm.cubeservices.mdx.common.ServerInfo;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.logger.LogCommon;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;

/**
 * The worker that controls the onerous task of loading the static data for the
 * cube.
 */

public class LoadCubeWorker implements Callable<Session>,
								Cloneable {
//	**************************************************************************
//	*                          Private Fields                                *
//	**************************************************************************

  /** the server-wide shared data and methods for the Loader */
	private static LoaderCommon loaderCommon;

  /** simple holder of data and wrapper of methods for the query session */
  private Session session;

  /** the java.util.concurrent.FutureTask for this job */
  private FutureTask<Session> loaderTask;

  /** the name of the cube loaded by this worker */
  private String cubeName;

  /** the log manager for the Loader */
  private LogCommon log;
  /** the cube provider, used when this worker has to create its own session */
  private CSProvider provider;
  /** the cubes held by the session's array list */
  private ArrayList enabledCubes;
  /** holder for a collection of dimension/hierarchy loader task */
  private ArrayList dimWrkrs;
  private CountDownLatch dispatched;

  /**
   * Counts down as the dimension workers finish
   */
  private CountDownLatch countSem;

  /**
   * the loop index over the dimension workers in call2()
   */
  private int loopIndex;

  /**
   * the dimension worker currently being stopped or reported on
   */
  private int dimCursor;

  /**
   * the index of this cube in enabledCubes, taken from the session
   */
  private int childIdx;
  
  /**
   * the number of enabled cubes
   */
  private int numCubes;
  
  /**
   * the number of dimension workers
   */
  private int numDims;

  /** 
   * a cube being loaded in this instance of CubeWorker
   */
  private CSBaseCube csBaseCube;
  
  /**
   * the time at which the load started
   */
  private long startTime;

  /** 
   * the wait time of the load, in seconds
   */
  private long waitTimeout;

  /**
   *elapsed time for internal operations
   */
  private long elapsedTime;

  private long parentTime;
  
  /**
   * the delay taken from the parent session
   */
  private long delayTime;

  /**
   * Utility array. Used to convert the elapsed time in milliseconds into 
   * a day-hour-minute-second format. This is performed ONLY when data is 
   * written to an informational log
   */
  private int[] elapsedTimeParts;

  /**
   * Utility array. Used to convert the set wait time in milliseconds into 
   * a day-hour-minute-second format. This is performed ONLY when data is 
   * written to an informational log
   */
  private int[] waitTimeParts;

  /**
   * operation for cube worker such as load, refresh, reload
   */
  private int cubeOp;
  
  private HierarchyMemberInitializer currentDimWorker;
  
  private HierarchyMemberInitializer dimWorkerToStop;
  
//	**************************************************************************
//	*                           Constructors                                 *
//	**************************************************************************
  /**
   * Instantiates and initializes this object.
   */
  private LoadCubeWorker() {
	  log = null;
	  provider = null;
	  enabledCubes = null;
	  dimWrkrs = null;
	  dispatched = null;
	  countSem = null;
	  loopIndex = 0;
	  dimCursor = 0;
	  childIdx = -1;
	  numCubes = 0;
	  
	  /**
	   *  the number of dims to load
	   */
	  numDims = 0;

	  csBaseCube = null;
	  
	  startTime = 0;
	  
	  /** 
	   * The maximum amount of time to wait for a cube to load
	   */
	  waitTimeout = 0;
	  elapsedTime = 0;
	  parentTime = 0;
	  delayTime = 0;
	  elapsedTimeParts = null;
	  waitTimeParts = null;

	  cubeOp = 0;
	  
	  currentDimWorker = null;
	  
	  dimWorkerToStop = null;
  }
  
  /**
   * Instantiates and initializes this object.
   * @param lc
   *   the shared instance of LoaderCommon
   */
  public LoadCubeWorker(LoaderCommon lc) {
	  // loaderCommon is static, so each new worker replaces the instance used by every other
	  // worker.
	  loaderCommon = lc;
	  
	  log = null;
	  provider = null;
	  enabledCubes = null;
	  dimWrkrs = null;
	  dispatched = null;
	  countSem = null;
	  loopIndex = 0;
	  dimCursor = 0;
	  childIdx = -1;
	  numCubes = 0;
	  
	  /**
	   *  the number of dims to load
	   */
	  numDims = 0;
	  
	  csBaseCube = null;
	  
	  startTime = 0;
	  
	  /** 
	   * The maximum amount of time to wait for a cube to load
	   */
	  waitTimeout = 0;
	  elapsedTime = 0;
	  parentTime = 0;
	  delayTime = 0;
	  elapsedTimeParts = null;
	  waitTimeParts = null;

	  cubeOp = 0;
	  
	  currentDimWorker = null;
	  
	  dimWorkerToStop = null;
  }

//	**************************************************************************
//	*                            Public methods                              *
//	**************************************************************************
  /**
   * Performs a shallow copy of this Loader identical to the implementation of
   * Object.clone().
   * 
   * @return a shallow copy of this Loader
   */
  @Override
  public Object clone() { 
	  // The copy is shallow, so the session, the lists, the latches and the counters are shared
	  // with the original. loaderCommon is static and is shared by all workers.
	  try { 
		  return super.clone(); 
	  } catch(CloneNotSupportedException e) { 
		  throw new InternalError(e.toString());
	  }
  }
  
	/**
	 * Assign the Session passed as the parameter to this object.
	 * 
	 * @param s
	 *   the Session to assign to this object
	 */
	protected void setSession(Session s) {
		session = s;
	}
	
	/**
	 * Get this object's Session object.
	 * 
	 * @return the Session object for this object
	 */
	public Session getSession() {
		return session;
	}

	/**
	 * Assign the FutureTask passed as the parameter to this object.
	 * 
	 * @param lt
	 *   the FutureTask to assign to this object
	 */
	protected void setLoaderTask(FutureTask<Session> lt) {
		loaderTask = lt;
	}
	
	/**
	 * Get this object's FutureTask object.
	 * 
	 * @return the FutureTask object for this object
	 */
	protected FutureTask<Session> getLoaderTask() {
		return loaderTask;
	}
  
  /**
   * Assign the cube name passed as the parameter to this object.
   * 
   * @param newCubeName
   *   the cube name String to assign to this object
   */
  public void setCubeName(String newCubeName) {
	  cubeName = newCubeName;
  }
  
  /** boolean valued to set when each of the dimensions has been spawned */
  private volatile boolean allDimsSpawned = false;    

  /** number of dimensions to spawn */
  private volatile int numDimsToSpawn = Integer.MAX_VALUE;

  /** counter for number of dimensions spawned */
  private AtomicInteger numDimsSpawned = null;
  

  /**
   * increments the number of spawned dimensions for this CubeWorker
   *@return the updated number of spawned dimensions
   */
  protected int incrementDimsSpawned() {
	// allDimsSpawned is set only when the count exactly equals the target. Until call2 sets the
	// target, it is Integer.MAX_VALUE, and the flag is not raised. The counter is recreated in
	// setLocalSessionInfo, so it must be called before any increment.
	int nDims = numDimsSpawned.incrementAndGet();
	if (nDims == numDimsToSpawn)
		allDimsSpawned = true;
	return nDims;
  }
  
  /**
   * get the # (int) of spawned dimensions
   */
  protected int getDimsSpawned() {
    return numDimsSpawned.get();
  }
  
  /**
   * Return the boolean status of whether all of this object's dimension
   * children have been spawned
   * 
   * @return boolean reflecting "allDimsSpawned" field
   */
  public boolean childrenSpawned() { 
    return allDimsSpawned; 
  }
  
  // -------------------------------------------------------------------

  /** boolean valued to set when each of the dimensions has been started */
  private volatile boolean allDimsStarted = false;

  /** number of dimensions to start */
  private volatile int numDimsToStart = Integer.MAX_VALUE;

  /** the counter for number of dimensions started */
  private AtomicInteger numDimsStarted = null;

  

  /**
   * increments the number of started dimensions for this CubeWorker
   * @return the updated number of started dimensions
   */
  protected int incrementDimsStarted() {
  	// This follows the same rule as incrementDimsSpawned: the flag is raised only when the count
  	// exactly equals numDimsToStart.
  	int nDims = numDimsStarted.incrementAndGet();
	if (nDims == numDimsToStart)
		allDimsStarted = true;
	return nDims;
  }
  
  /**
   * get the # (int) of started dimensions
   */
  protected int getDimsStarted() {
    return numDimsStarted.get();
  }
  
  /**
   * Return the boolean status of whether this object's dimension children
   * have been started as a means of tracking a wait condition in CubeWorker
   * 
   * @return boolean reflecting "allDimsStarted" field
   */
  public boolean childrenStarted() { 
    return allDimsStarted; 
  }
  
  // -------------------------------------------------------------------

/** boolean valued to set when each of the dimensions has been loaded */
  private volatile boolean allDimsLoaded = false;
    
  
  /** number of dimensions to load */
  private volatile int numDimsToLoad = Integer.MAX_VALUE;

  /** the count of dimensions loaded */
  private AtomicInteger numDimsLoaded = null;

  
  
  
  /**
   * increments the number of loaded dimensions for this CubeWorker
   * @return the updated number of loaded dimensions
   */
  protected int incrementDimsLoaded() {
	  // This follows the same rule as incrementDimsSpawned: the flag is raised only when the count
	  // exactly equals numDimsToLoad.
	  int nDims = numDimsLoaded.incrementAndGet();
	if (nDims == numDimsToLoad)
		allDimsLoaded = true;
	return nDims;
  }
  
  /**
   * get the # (int) of loaded dimensions
   */
  protected int getDimsLoaded() { 
	  return numDimsLoaded.get();
  }
  
  /**
   * Return the boolean status of whether this object's dimension children
   * have been loaded as a means of tracking a wait condition in CubeWorker
   * 
   * @return boolean reflecting "allDimsLoaded" field
   */
  public boolean childrenLoaded() { 
    return allDimsLoaded; 
  }
  // -------------------------------------------------------------------


  /**
   * Loads the cube of this worker's session.
   *
   * @return the session, or null if no cube or session can be found for the cube name
   * @throws Exception if unable to compute a result
   */

  public Session call() throws Exception {
	ArrayList<ICubeLock> cubeLocks = null;
    ArrayList<ICubeLock> siblingCubeLocks = null;
	  
	/**
	* this array lists all cubes (both regular and virtual) to be loaded atomically w.r.t. cube reads,
	*   where the first element is the top-most ascendant and the last element is this.cubeName, in top-down order
	*/
	ArrayList<String> cubeNamesInTopDownOrder = null;

	new ArrayList<String>();
	
	log = loaderCommon.getLog();
	
	// When no session was assigned, this worker recovers one from the id recorded on the cube. It
	// then takes over that session: it binds the session to this thread and registers itself as
	// the work object.
	if (session == null) {
		/**
		 * We initialize a new session since we rely on the session to access various
		 * information.
		 */
		if (cubeName == null) {
			// logs the error to the loader's log files..
      log.print(1834); // cubeName cannot be empty
      log.logStackTrace("1834");
			
			// we exit the Load as there's nothing to load...
			return null;
		}
				
		provider = loaderCommon.getCommon().getCubics();

		csBaseCube = (CSBaseCube)provider.getCube(cubeName); // get the cube from the current provider

		// terminate early 
		if (csBaseCube == null) {
			// logs the error to the loader's log files..
			log.print(1835, new Object[] {cubeName});  // Cube does not exist
			log.logStackTrace("1835");
			return null;
		}

		// look up the session recorded on the cube
		session = loaderCommon.getComSys().getSession(csBaseCube.getSession().get());

		if (session == null) {
			// logs the error to the loader's log files..
			log.print(1837, new Object[] {cubeName});
			log.logStackTrace("1837");
			return null;
		}

		loaderCommon.getCommon().setLocal(session); // make the session thread local
		session.setCubeName(cubeName);
		session.setWorkObject(this); // tell session we are the work object
		// The session id on the cube is set to -1 after it has been read, so the same id is not
		// picked up again.
		csBaseCube.getSession().set(-1);

		/**
		 * wrap the current cube inside an ArrayList, which becomes the session's list of cubes
		 */
		enabledCubes = new ArrayList(1);
		enabledCubes.add(csBaseCube);
		session.setArrayList(enabledCubes);
	}
	
	setLocalSessionInfo();

    dispatched = session.getDispatched();
    enabledCubes = session.getArrayList();

	if (enabledCubes == null) {
		// dispatched is counted down on each early exit as well, so whoever waits on this latch is
		// not left blocked when there are no cubes to load.
		dispatched.countDown();
		log.print(1892, session.getCubeName());
    log.logStackTrace("1892");
		loaderCommon.getComSys().terminateSession(session);
    resetLocalSessionInfo();
		return session;
	}
	
  numCubes = enabledCubes.size();
  childIdx = session.getChildIdx();
  // childIdx must be a valid index into enabledCubes. The cube and cubeName are taken from the
  // session's list and override the value set earlier.
  csBaseCube = (CSBaseCube)enabledCubes.get(childIdx);
  cubeName = csBaseCube.getName();
  session.setCubeName(cubeName);

    // the parent session's time
    parentTime = session.getParent().getTime();

    // the time this load starts
    startTime = loaderCommon.getCommon().getServerInfo().lookupCurrentTime();
    
	session.setTime(startTime);

	// the wait time is two days, in seconds
	waitTimeout = 172800L;
	session.setWaitTime(waitTimeout);
	// four elements: days, hours, minutes and seconds, used to write time to a log file
    waitTimeParts = CommonFunctions.getElapsedTimeArgs(1000L * session.getParent().getWaitTime());

    // the elapsed time since the parent session's time
    elapsedTimeParts = CommonFunctions.getElapsedTimeArgs(startTime - parentTime);
    
    // the cube operation of this session
    cubeOp = session.getOp();

    if (csBaseCube.isSessionCancelled()) {
      // A cancelled cube still counts down dispatched and terminates the session before returning.
      // The load itself is skipped.
      dispatched.countDown();
      log.print(59994, session.getCubeName());
      loaderCommon.getComSys().terminateSession(session);
      return session;
	}

	try {
	try {
		CSProvider provider = loaderCommon.getCommon().getCubics();

		provider.initializeSessionForLoad(session, cubeName);

		csBaseCube = (CSBaseCube)provider.getCube(cubeName);

		new ArrayList<String>();
		// refresh (7) and reload (8) reserve the cube and its ascendants; a load (6) works on this cube only
		switch(cubeOp) {
			case LoaderCommon.CUBE_OP_RESTART:
			case LoaderCommon.HOT_SWAP_REFRESH:
					// A refresh or a reload must also reserve every ascendant cube. An empty
					// result means the cube is not loaded, and that becomes a CubeException.
					cubeNamesInTopDownOrder = CSProvider.reserveCubeAndAscendants(csBaseCube, session);
					if (cubeNamesInTopDownOrder.isEmpty())
						throw new CubeException.CubeIsNotLoadedException(cubeName);
					break;
			default:
						// A load (6) touches only this cube, so the list holds just its name.
						cubeNamesInTopDownOrder = new ArrayList<String>();
						cubeNamesInTopDownOrder.add(cubeName);
		}
		// log the operation in progress
		switch (cubeOp) {
		case LoaderCommon.CUBE_OP_START:
			log.print(1888, 
					        new Object[]
							   {cubeName,
								childIdx, 
								numCubes, 
								elapsedTimeParts[0],
							elapsedTimeParts[1],
							elapsedTimeParts[2],
							elapsedTimeParts[3],
							waitTimeParts[0],
							waitTimeParts[1],
							waitTimeParts[2],
							waitTimeParts[3]}
			);
			break;	
					
		case LoaderCommon.CUBE_OP_RESTART:
			log.print(1889, new Object[]
			               {cubeName,
							childIdx, 
							numCubes, 
							elapsedTimeParts[0],
							elapsedTimeParts[1],
							elapsedTimeParts[2],
							elapsedTimeParts[3],
							waitTimeParts[0],
							waitTimeParts[1],
							waitTimeParts[2],
							waitTimeParts[3]}
			);
			break;
			
		case LoaderCommon.HOT_SWAP_REFRESH:
			log.print(1890, new Object[]
			               {cubeName,
							childIdx, 
							numCubes, 
							elapsedTimeParts[0],
							elapsedTimeParts[1],
							elapsedTimeParts[2],
							elapsedTimeParts[3],
							waitTimeParts[0],
							waitTimeParts[1],
							waitTimeParts[2],
							waitTimeParts[3]}
			);
			break;

		default:
			assert false;
		}

		loadCubesAtomically(cubeOp, cubeNamesInTopDownOrder);
 
	} catch (CubeException ce) {
			// rethrown unchanged so that it is not wrapped below
			throw ce;
		}
        catch (InterruptedException ce) {
        	Exception q = null;
           if (this.session.isFlaggedCancelled()) {
                q = new CubeException.CancelException(this.session);
           }
           else {
                q = new CubeException.UnexpectedException(ce);
            }
            throw q;
        }
        catch (Exception ce) {
			throw new CubeException.UnexpectedException(ce);
		}
	} catch (Exception ce) {
          	// Any failure from the load path lands here. The parent is marked excepted only by the
          	// first failing child, because a parent that is already excepted keeps its first
          	// exception.
          	this.session.getProvider().decrCubesStarted();
			Session parent = this.session.getParent();
			if (parent != null && !parent.isExcepted()) {
				parent.setExcepted(ce);
			}
			
			this.session.setTaskException(ce);
			// The session status is set to the combined flags 0x40000 | 0x10, which is 0x40010.
			this.session.setStatus(0x40000 | Session.FLAGS_IN_ERROR);
            log.print(
            	1887,
            	new Object[] {
            	    				cubeName,
									childIdx, 
									numCubes, 
									this.session.getId(),
									this.session.getStatmentId(),
									this.session.getStatus(),
									this.session.getOp(),
									this.session.getError()
            	}
            );
            log.logStackTrace(ce, "1887");
		}
        finally {
          // The finally block always counts down dispatched, logs the outcome, terminates the
          // session and returns it. Because the return is inside finally, the exception caught
          // above is not propagated and call() returns the session even on failure.
          dispatched.countDown();
          //Get internal elapsed time
          elapsedTime = loaderCommon.getCommon().getServerInfo().
              lookupCurrentTime() - startTime;
          // The wait time is reported in seconds, so it is scaled to milliseconds. For example,
          // 172800 s becomes 172800000 ms, which shows as two days.
          waitTimeParts = CommonFunctions.getElapsedTimeArgs(1000L * waitTimeout);
          elapsedTimeParts = CommonFunctions.getElapsedTimeArgs(elapsedTime);
          if (session.isInError()) {
            log.print(1886, new Object[] {cubeName, 
            		childIdx, 
					numCubes, 
					elapsedTimeParts[0],
					elapsedTimeParts[1],
					elapsedTimeParts[2],
					elapsedTimeParts[3],
					waitTimeParts[0],
					waitTimeParts[1],
					waitTimeParts[2],
					waitTimeParts[3],
					session.getId(),
					session.getStatmentId(),
					session.getStatus(),
					session.getOp(),
					session.getError()});
          }
          else {
            log.print(1885, 
            		new Object[] 
            		          {cubeName, 
            		childIdx, 
					numCubes, 
					elapsedTimeParts[0],
					elapsedTimeParts[1],
					elapsedTimeParts[2],
					elapsedTimeParts[3],
					waitTimeParts[0],
					waitTimeParts[1],
					waitTimeParts[2],
					waitTimeParts[3],
					session.getId(),
					session.getStatmentId(),
					session.getStatus(),
					session.getOp(),
					session.getError()});
          }
          loaderCommon.getComSys().terminateSession(session);
          resetLocalSessionInfo();
          return session;
       } // end finally block.
	} // end call()

	/** 
	 * this method loads the cubes specified by cubeNamesInTopDownOrder atomically w.r.t.
	 *   cube reads
	 * 
	 * @param commonLoadOperation the cube operation: 6 for load, 7 for refresh, 8 for reload
	 * @param cubeNamesInTopDownOrder the names of the cubes to load, in top-down order
	 *                                 (top-most ascendant first)
	 * 
	 * @throws Exception 
	 */
	private void loadCubesAtomically(int commonLoadOperation, 
								     List<String> cubeNamesInTopDownOrder) throws Exception {
		List<Lock> locks = new ArrayList<Lock>();
		
		try {
			// The new-cache locks on every cube in the chain are held for the whole build. The
			// finally block releases whatever subset was actually acquired, even when acquiring or
			// loading throws.
			acquireNewCacheLocksInExclusiveMode(cubeNamesInTopDownOrder, locks);
			
			loadCubes(commonLoadOperation, cubeNamesInTopDownOrder);
		}
		
		finally {
			releaseNewCacheLocksInExclusiveMode(cubeNamesInTopDownOrder, locks);
		}
	}
	
	private void acquireNewCacheLocksInExclusiveMode(List<String> cubeNamesInTopDownOrder,
													 List<Lock> locks) 
													 throws InterruptedException {
		CSProvider provider = session.getProvider();
		
		// Each cube's lock is taken in top-down order, top-most ascendant first. Every lock is
		// added to locks as soon as it is held, so the finally block in the caller can release a
		// partial set if a later acquire throws or is interrupted.
		for (String cubeName : cubeNamesInTopDownOrder) {
			ILockManager lockManager = provider.getLockManager(cubeName);
			
			// A cube may not have a lock manager yet, so one is created on first use. The release
			// methods look the manager up again by name and rely on this having happened first.
			if (lockManager == null)
				lockManager = provider.createLockManager(cubeName);
				
			Lock lock = lockManager.acquireNewCacheLockInExclusiveMode();
			
			locks.add(lock);
		}
	}
	
	private void releaseNewCacheLocksInExclusiveMode(List<String> cubeNamesInTopDownOrder,
													 List<Lock> locksInTopDownOrder) {
		CSProvider provider = session.getProvider();
		
		// Locks are released in the reverse of the order they were taken, bottom cube first, so
		// the top-most ascendant's lock is the last one freed. The index i matches a lock to its
		// cube name only because the acquire loop adds one lock per name in the same order. If
		// acquiring stopped partway, only the locks actually taken are released, since the loop
		// runs over locksInTopDownOrder.size() and not over the name list.
		for (int i = locksInTopDownOrder.size() - 1; i >= 0; i--) {
			Lock lock = locksInTopDownOrder.get(i);
			String cubeName = cubeNamesInTopDownOrder.get(i);
			
			ILockManager lockManager = provider.getLockManager(cubeName);
			
			lockManager.releaseNewCacheLockInExclusiveMode(lock);
		}
	}
	
	private void loadCubes(int commonLoadOperation, 
						   List<String> cubeNamesInTopDownOrder) 
						   throws Exception {
		int cubeLoadOperation = getCubeLoadOperation(commonLoadOperation);
		// The names arrive top-down, but the cubes are processed bottom-up, so this cube is
		// handled before the cubes that sit above it.
		List<CSCube> cubesInBottomUpOrder = getCubesInBottomUpOrder(cubeNamesInTopDownOrder);
		boolean loadSuccessful = false;
    				
		try {
			// The order of steps is preLoad, then create, initialize, swap and postLoad. If any
			// preLoad returns false, no caches are built and loadSuccessful stays false.
			// postLoadCubeStateUpdates always runs, and it is passed whether the whole sequence
			// succeeded.
			if (preLoadCubes(cubeLoadOperation, cubesInBottomUpOrder)) {
				List<AbstractCubeCache> newCaches = createCaches(cubeLoadOperation, cubesInBottomUpOrder);
				
				initializeCaches(newCaches);
				updateCachesAtomically(newCaches, cubeNamesInTopDownOrder);
				postLoadCubes(cubeLoadOperation, cubesInBottomUpOrder);
				
				loadSuccessful = true;
			}
		}
		
		finally {
			postLoadCubeStateUpdates(cubeLoadOperation, cubesInBottomUpOrder, loadSuccessful);
		}
	}
	
	private int getCubeLoadOperation(int commonLoadOperation) {
		// The session operation is mapped to the cube load mode: 6 gives 1, 7 gives 2 and 8 gives
		// 3. Any other value gives 0.
		int cubeLoadOperation = 0;
		
		if (commonLoadOperation == LoaderCommon.CUBE_OP_START)
			cubeLoadOperation = CSCube.INITIAL_LOAD;
		else if (commonLoadOperation == LoaderCommon.CUBE_OP_RESTART)
			cubeLoadOperation = CSCube.RELOAD;
		else if (commonLoadOperation == LoaderCommon.HOT_SWAP_REFRESH)
			cubeLoadOperation = CSCube.TRY_REFRESH;
		
		return cubeLoadOperation;
	}
	
	private ArrayList<String> getCubeNamesInTopDownOrder(String baseCubeName,
    											   ArrayList<String> dependingVirtualCubeNames) {
        ArrayList<String> cubeNamesInTopDownOrder = new ArrayList<String>();

        cubeNamesInTopDownOrder.addAll(dependingVirtualCubeNames);
        cubeNamesInTopDownOrder.add(baseCubeName);
    	
        return cubeNamesInTopDownOrder;
	}
	
	private List<CSCube> getCubesInBottomUpOrder(List<String> cubeNamesInTopDownOrder) {
		CSProvider provider = loaderCommon.getCommon().getCubics();
		List<CSCube> cubesInBottomUpOrder = new ArrayList<CSCube>();
		
		// This walks the names from last to first. For example, names [A, B, C] give cubes [C, B,
		// A].
		for (int index = cubeNamesInTopDownOrder.size() - 1; index >= 0; index--) {
			String cubeName = cubeNamesInTopDownOrder.get(index);
			CSCube cube = (CSCube)provider.getCube(cubeName);
			
			cubesInBottomUpOrder.add(cube);
		}
		
		return cubesInBottomUpOrder;
	}
	
	private boolean preLoadCubes(int loadMode, List<CSCube> cubes) throws Exception {
		for (CSCube cube : cubes) {
			// This stops at the first cube whose preLoad fails, and later cubes are not
			// pre-loaded. The error is logged under this worker's cubeName, not the failing cube's
			// name.
			if (!cube.preLoad(loadMode)) {
				session.setSessError(loadMode, LoaderCommon.LOADSYS_LOAD_ERR);
				log.print(1892, new Object[] {cubeName});
				log.logStackTrace("1892");
				return false;
			}
		}
		
		return true;
	}
	
	private List<AbstractCubeCache> createCaches(int loadMode, List<CSCube> cubes) {
		List<AbstractCubeCache> newCaches = new ArrayList<AbstractCubeCache>();
		
		for (CSCube cube : cubes) {
			int version = cube.getVersionForCache(loadMode);
			AbstractCubeCache newCache = cube.createCache(version);
			
			newCaches.add(newCache);
		}
		
		return newCaches;
	}
	
	private void initializeCaches(List<AbstractCubeCache> caches) throws Exception {
		try {
			for (AbstractCubeCache cache : caches) {
				CSCube cube = cache.getCube();
				
				cube.initializeCache(cache);
			}
		}
		
		catch (Exception ex) {
			// If initializing any cache fails, the elements of every newly created cache are
			// freed, including those already initialized, and the original exception is rethrown.
			for (AbstractCubeCache cache : caches)
				cache.freeElements();
				
			throw ex;
		}
	}
	
	private void updateCachesAtomically(List<AbstractCubeCache> cachesInBottomUpOrder,
			  							List<String> cubeNamesInTopDownOrder) 
			  							throws InterruptedException {
		List<Lock> locks = new ArrayList<Lock>();
		
		try {
			// The current-cache reference locks are held only while the new caches are swapped in.
			// The slower cache build in initializeCaches has already finished by the time they are
			// taken.
			acquireCurrentCacheReferenceLocksInExclusiveMode(cubeNamesInTopDownOrder, locks);
			
			updateCaches(cachesInBottomUpOrder);
		}
		
		finally {
			releaseCurrentCacheReferenceLocksInExclusiveMode(cubeNamesInTopDownOrder, locks);
		}
	}
	
	private void acquireCurrentCacheReferenceLocksInExclusiveMode(List<String> cubeNamesInTopDownOrder,
			 													  List<Lock> locks) 
			 													  throws InterruptedException {
		CSProvider provider = session.getProvider();
		
		// This uses the same top-down acquire order as the new-cache locks. Locks are recorded as
		// they are taken so a partial set can still be released in the finally block.
		for (String cubeName : cubeNamesInTopDownOrder) {
			ILockManager lockManager = provider.getLockManager(cubeName);
			
			if (lockManager == null)
				lockManager = provider.createLockManager(cubeName);
				
			Lock lock = lockManager.acquireCurrentCacheReferenceLockInExclusiveMode();
			
			locks.add(lock);
		}
	}
	
	private void releaseCurrentCacheReferenceLocksInExclusiveMode(List<String> cubeNamesInTopDownOrder,
			 													  List<Lock> locksInTopDownOrder) {
		CSProvider provider = session.getProvider();
		
		// This mirrors releaseNewCacheLocksInExclusiveMode. It releases in reverse order and only
		// as many locks as were acquired, pairing each lock with the cube name at the same index.
		for (int i = locksInTopDownOrder.size() - 1; i >= 0; i--) {
			Lock lock = locksInTopDownOrder.get(i);
			String cubeName = cubeNamesInTopDownOrder.get(i);
			
			ILockManager lockManager = provider.getLockManager(cubeName);
			
			lockManager.releaseCurrentCacheReferenceLockInExclusiveMode(lock);
		}
	}
	
	private void updateCaches(List<AbstractCubeCache> caches) {
		for (AbstractCubeCache cache : caches) {
			CSCube cube = cache.getCube();
			
			cube.refresh(cache);
		}
	}
	
	private void postLoadCubes(int loadMode, List<CSCube> cubes) throws CubeException {
		for (CSCube cube : cubes)
			cube.postLoad(loadMode);
	}
	
	private void postLoadCubeStateUpdates(int loadMode, List<CSCube> cubes, boolean loadSuccessful) throws CubeException {
		for (CSCube cube : cubes)
			cube.postLoadCubeStateUpdate(loadMode, loadSuccessful);
	}

	/**
	 * Stops the job for each of the dimension workers set up to load with the current CubeWorker 
   */
	private void stopChildren() {
		dimCursor=0; 
		while (dimCursor < numDims) {
			// numDims workers are read from dimWrkrs. numDims is 0 until call2 sets it, so before
			// then this loop stops nothing.
			dimWorkerToStop = (HierarchyMemberInitializer)dimWrkrs.get(dimCursor);
			dimWorkerToStop.setDone(true);
			dimCursor++;
	}
	return;}

	/**
	 * Spawns a dimension worker for each hierarchy of the cube, waits for them to
	 * finish and reports their status.
	 */
	public void call2() {

		dimWrkrs = session.getArrayList();
		int size = dimWrkrs.size();
		numDimsToLoad = size;
		numDimsToStart = size;			
		numDimsToSpawn = size;		
		numDims = size;			

		session.setChildren(numDims);	// allocate the child sessions
		
		// create a new countdown latch for the current cube session, initialized to the number of dimensions to process
		countSem = new CountDownLatch(numDims);
		session.setDispatched(countSem);

		delayTime = session.getParent().getDelay();
    ServerInfo serverInfo = loaderCommon.getCommon().getServerInfo();
		elapsedTime = serverInfo.lookupCurrentTime()-session.getParent().getTime();
		// the time already passed since the parent's time is taken off the delay
		if (elapsedTime>0L) {
			delayTime -= elapsedTime;
			if (delayTime<0L) delayTime = 0L;
		}
		elapsedTimeParts = CommonFunctions.getElapsedTimeArgs(delayTime);
		log.print(1884, new Object[] {
				cubeName, 
				childIdx, 
				numCubes, 
				numDims,
				waitTimeParts[0],
				waitTimeParts[1],
				waitTimeParts[2],
				waitTimeParts[3],
				// -- the last four args are the delay
				elapsedTimeParts[0],
				elapsedTimeParts[1],
				elapsedTimeParts[2],
				elapsedTimeParts[3]}
				);

		boolean succ = true;
		// loopIndex is a field, so its value after the loop is read below. It equals numDims only
		// when the loop ran to the end.
		for (loopIndex=0; loopIndex < numDims; loopIndex++) {
			// get the actual DimWorker
			currentDimWorker = (HierarchyMemberInitializer)dimWrkrs.get(loopIndex);
      Session chld = loaderCommon.getComSys().getChildSession(session, loopIndex);
			if (succ)

			if (!loaderCommon.getLoaderService().execLoadDim(chld)) { 
				// stop the dimension workers and spawn no more of them
				succ = false;
				// After the first failed spawn, succ is false, and the later iterations skip
				// execLoadDim and count the latch down for each remaining dimension.
				stopChildren(); 

				chld.removeThisChild();
			} else { // spawned
			// The log records the hierarchy, its position, and the state of both the child session
			// and the parent session.
			log.print(1883,
          new Object[] {
            cubeName,
            childIdx, 
            numCubes, 
            currentDimWorker.getLoadedHierarchy().getName(),
            loopIndex, 
            numDims, 
            chld.getId(),
            chld.getStatmentId(),
            chld.getStatus(),
            chld.getOp(),
            chld.getError(),
            session.getId(),
            session.getStatmentId(),
            session.getStatus(),
            session.getOp(),
            session.getError()
          }
        );
			} // end spawn
			else
				// count down for the dimension worker that is not spawned
				countSem.countDown();
		} // end for

    // If no child sessions remain, the cube counts as failed with error (2, 2). The latch is not
    // awaited.
    if (session.getNumChildren() == 0) {
    	stopChildren();
        session.setSessError(LoaderCommon.DIM_INIT_DISPATCH, LoaderCommon.LOADSYS_SUBMIT_ERR);
        log.print(1882,
          new Object[] {
            cubeName,
				    childIdx, 
				    numCubes, 
				    numDims,
				    session.getId(),
				    session.getStatmentId(),
				    session.getStatus(),
				    session.getOp(),
				    session.getError(),
				    loaderCommon.getComSys().getNumOfSessions()
        });
        reportStatus();
    } else // at least one DimWorker spawned and started
    if (succ && loopIndex >= numDims) {  // done spawning dims
      allDimsSpawned = true;
      try {
      /** allow the spawned Dimension Workers 1 second before checking their status */
    	Thread.sleep(1000);
			if (!allDimsStarted) {
				// loopIndex is reused here to hold the number of workers not yet started. For
				// example, 5 dimensions with 3 started gives 2.
				loopIndex = numDims - getDimsStarted(); // get remaining
				if (loopIndex>0)
					log.print(1881,
					    new Object[] {cubeName, childIdx, numCubes, loopIndex});
				}
      // await returns false on timeout. The remaining workers are then stopped, and the session
      // gets error (3, 10).
      if (!countSem.await(waitTimeout,TimeUnit.SECONDS)) { // false == timed out
      	stopChildren();
      	succ = false;
      }
          elapsedTime = loaderCommon.getCommon().getServerInfo().lookupCurrentTime() - session.getTime();
          elapsedTimeParts = CommonFunctions.getElapsedTimeArgs(elapsedTime);
      if (succ) {
        log.print(1879, new Object[]
                 {cubeName,
          	      childIdx, 
          	      numCubes,
          	      numDims,
          	      elapsedTimeParts[0],
          	      elapsedTimeParts[1],
          	      elapsedTimeParts[2],
          	      elapsedTimeParts[3],
          	      waitTimeParts[0],
          	      waitTimeParts[1],
          	      waitTimeParts[2],
          	      waitTimeParts[3],
					session.getId(),
					session.getStatmentId(),
					session.getStatus(),
					session.getOp(),
					session.getError()
		} );				
      } else {
      session.setSessError(LoaderCommon.DIM_INIT_WAIT, LoaderCommon.LOADSYS_TIME_EXPIRED);
      log.print(1880, new Object[] {cubeName, 
    		  childIdx, 
      			numCubes, 
      			numDims, 
      			waitTimeParts[0],
      			waitTimeParts[1],
      			waitTimeParts[2],
      			waitTimeParts[3],
				session.getId(),
				session.getStatmentId(),
				session.getStatus(),
				session.getOp(),
				session.getError()});
      }
      
     } catch (InterruptedException ie) {
			// After an interrupt, every worker is stopped and the session is marked with status
			// 262144 and error (3, -6). A message is logged under 59999 only when the cube session
			// was cancelled.
			if (csBaseCube.isSessionCancelled()) {
				log.print(59999,
					new Object[] {
					session.getId(),
					session.getStatmentId(),
					session.getUserName()});
			}
			// Stop all Dimension workers that have not completed.
			stopChildren();
			elapsedTime = loaderCommon.getCommon().getServerInfo().
			lookupCurrentTime() - session.getTime();
        session.setTaskException(ie); // can only store the most recent exception sent to the Session
        session.setStatus(262144);

			session.setSessError(LoaderCommon.DIM_INIT_WAIT, LoaderCommon.LOADSYS_INTERRUPTED);

      elapsedTimeParts = CommonFunctions.getElapsedTimeArgs(elapsedTime);
      log.print(1878, new Object[] 
        {cubeName,
				childIdx, 
				numCubes,
				numDims,
				elapsedTimeParts[0],
				elapsedTimeParts[1],
				elapsedTimeParts[2],
				elapsedTimeParts[3],
				waitTimeParts[0],
				waitTimeParts[1],
				waitTimeParts[2],
				waitTimeParts[3],
				session.getId(),
				session.getStatmentId(),
				session.getStatus(),
				session.getOp(),
				session.getError()}
      );
      log.logStackTrace(ie, "1878");
		} finally {
      stopChildren();
      reportStatus();
      return;
    }
  } else {
	  stopChildren();
	  session.setSessError(LoaderCommon.DIM_INIT_DISPATCH, LoaderCommon.LOADSYS_INTERNAL_ERR);
	  log.print(1882,
	    new Object[] {
	      cubeName,
	      childIdx, 
	      numCubes, 
	      numDims,
	      session.getId(),
	      session.getStatmentId(),
	      session.getStatus(),
	      session.getOp(),
	      session.getError(),
	      loaderCommon.getComSys().getNumOfSessions()
	  });
	  // terminate and detach the child sessions that were created
	  Session[] children = session.getChildren();
	  // loopIndex is reused to walk the child sessions. Null entries are skipped, and only
	  // sessions that are not already terminated are terminated, before each child is detached.
	  for (loopIndex = 0; loopIndex < children.length; loopIndex++) {
		  if (children[loopIndex] != null) {
			  if (!children[loopIndex].isTerminated())
				  loaderCommon.getComSys().terminateSession(children[loopIndex]);
			  children[loopIndex].removeThisChild();
		  }
	  }
        reportStatus();
  }
  } // end call2()

  /**
   * Logs the outcome of each dimension worker and carries the children's errors
   * over to this session.
   */
  private void reportStatus() {
	dimCursor = 0;
	while (dimCursor < numDims) {
		Session chld = session.getChild(dimCursor);
		HierarchyMemberInitializer dimWorker = (HierarchyMemberInitializer)dimWrkrs.get(dimCursor);
		// A missing child session marks the cube in error with (4, 2) only when no earlier error
		// is set, so the first error is kept.
		if (chld == null) {
			if (!session.isInError())
				session.setSessError(LoaderCommon.CUBE_LOAD_STATUS, LoaderCommon.LOADSYS_SUBMIT_ERR);
			log.print(1877, new Object[] {
					cubeName,
					childIdx,
					numCubes,
					dimCursor,
					numDims,
					dimWorker.getLoadedHierarchy().getName(),
					null,
					null,
					null,
					null,
					null,
					session.getId(),
					session.getStatmentId(),
					session.getStatus(),
					session.getOp(),
					session.getError()});
		} else if (dimWorker.isCompleted()) {
			log.print(1876, new Object[] {
					cubeName,
					childIdx,
					numCubes,
					dimCursor,
					numDims,
					dimWorker.getLoadedHierarchy().getName()});
		} else if (chld.isExcepted()) {
			session.setExcepted();
			// An out-of-memory failure in a child overrides the session's exception and error (4,
			// 11). Other child exceptions are copied only when the session has none yet, and they
			// get error (4, 12).
			if (chld.getTaskException() instanceof CubeException.OutOfMemEx) {
				session.setTaskException(chld.getTaskException());
				session.setSessError(LoaderCommon.CUBE_LOAD_STATUS, LoaderCommon.LOADSYS_OUT_OF_MEM);
				CubeException.OutOfMemEx outOfMem = (CubeException.OutOfMemEx)chld.getTaskException();
				log.print(1899, new Object[] {
						cubeName,
						childIdx,
						numCubes,
						dimCursor,
						numDims,
						dimWorker.getLoadedHierarchy().getName(),
						chld.getId(),
						chld.getStatmentId(),
						chld.getStatus(),
						chld.getOp(),
						chld.getError(),
						session.getId(),
						session.getStatmentId(),
						session.getStatus(),
						session.getOp(),
						session.getError(),
						outOfMem.getMsgNo(),
						outOfMem.getFirst(),
						outOfMem.getIndex(),
						outOfMem.getSecond()});
			}
			if (session.getTaskException() == null) {
				session.setTaskException(chld.getTaskException());
				session.setSessError(LoaderCommon.CUBE_LOAD_STATUS, LoaderCommon.LOADSYS_DIM_EXCEPTED);
			}
			log.print(1875, new Object[] {
					cubeName,
					childIdx,
					numCubes,
					numDims,
					dimCursor,
					dimWorker.getLoadedHierarchy().getName(),
					chld.getId(),
					chld.getStatmentId(),
					chld.getStatus(),
					chld.getOp(),
					chld.getError(),
					session.getId(),
					session.getStatmentId(),
					session.getStatus(),
					session.getOp(),
					session.getError()});
			// The stack trace is skipped for out-of-memory failures. Those are already logged in
			// detail under 1899.
			if (!(chld.getTaskException() instanceof CubeException.OutOfMemEx))
				log.logStackTrace(chld.getTaskException(), "1875");
		} else if (chld.isInError()) {
			// The child's error code is carried over only when this session is not already in
			// error.
			if (!session.isInError())
				session.setSessError(LoaderCommon.CUBE_LOAD_STATUS, chld.getError());
			log.print(1874, new Object[] {
					cubeName,
					childIdx,
					numCubes,
					numDims,
					dimCursor,
					dimWorker.getLoadedHierarchy().getName(),
					chld.getId(),
					chld.getStatmentId(),
					chld.getStatus(),
					chld.getOp(),
					chld.getError(),
					session.getId(),
					session.getStatmentId(),
					session.getStatus(),
					session.getOp(),
					session.getError()});
		}
		dimCursor++;
	}
	CommonFunctions.printMemoryUsage("load_worker");
  }

  /**
   * Binds the session to the current thread and resets the dimension counters.
   */
  private void setLocalSessionInfo() {
    loaderCommon.getCommon().setLocal(session);
    session.setThreadID(loaderCommon.getCommon().getServerInfo().getTID());
    // The counters are recreated for each run. The increment methods and getters dereference them
    // and need this call to have run first.
    numDimsSpawned = new AtomicInteger(0);
    numDimsStarted = new AtomicInteger(0);
    numDimsLoaded = new AtomicInteger(0);
    session.setExecLoad();
  }
  
  /**
   * Releases the session from the current thread.
   */
  private void resetLocalSessionInfo() {
	session.resetExecLoad();
    loaderCommon.getCommon().setLocal(null);
    session.setThreadID(0L);
  }
} // end LoadCubeWorker
