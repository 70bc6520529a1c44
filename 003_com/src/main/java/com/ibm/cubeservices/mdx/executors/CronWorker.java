/*
 * Runs one scheduler pass over the job table in the shared cron status, handling each job by kind.
 * A job for this server counts down to a cached-user revalidation on every pass. Query jobs are
 * only traced, and loader jobs submit a cube load under a new session, each only when its computed
 * delay is not negative. A load may lock the loader station, reserves the cube by swapping its
 * session id from -1, hands a FutureTask to the loader service, then unlocks and ends the session.
 * The constructor must run first, since it fills the static aliases used by every other method.
 */
package com.ibm.cubeservices.mdx.executors;

import com.norbevia.cubics.providers.cubingservices.CSBaseCube;
import com.norbevia.cubics.providers.cubingservices.CSProvider;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.CommonFunctions;
import com.ibm.cubeservices.mdx.common.ServerInfo;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.security.SecHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

public class CronWorker {
	private static final Common common = Common.getInstance();
	public         Common getCommon() { return common; };
	/**
	 * Static, so each new CronWorker overwrites these aliases for all instances and marks the
	 * schedule as scheduled again.
	 */
	private static CronCommon cronSys       ; // alias for a common object
	private static CronStatus    cronStatus ; // alias for a common object
	//
	private static LoadCubeWorker loaderWorker;  // runnable object produced by LoaderCommon
    //
	public CronWorker() {
		cronSys    = common.getCron()        ;
		cronStatus = cronSys.getScheduleStatus() ;
		cronStatus.setScheduled();
	}
	//
	public void doTheWork() {
		cronStatus.setEntered();
		if (cronStatus.firstCall())
			cronStatus.setRunning();
		cronStatus.incrementCallNo();
		//
		CronStatus.Crontab tab;
		//
		// Go through the list of tabs every time, when this method is called.
		while (cronStatus.isRunning() && !cronStatus.isExited()) {
			Object[] jobs = cronStatus.getJobs();
			int      size = jobs.length;
			int          processed = 0;
			int          imProc_success = 0;
			int          imProc_errors  = 0;
			int          qProc_success  = 0;
			int          qProc_errors   = 0;
			int          lProc_success  = 0;
			int          lProc_errors   = 0;
			// The long cast keeps the product from overflowing int, so an interval of 60 gives
			// 60000; an interval of 0 or less skips every job but still traces and exits.
			long wakeupMilis = (long) 1000 * cronSys.getWakeupInterval();
			if (wakeupMilis > 0)
			for (int i=0; i<size; i++) {
				tab = (CronStatus.Crontab) jobs[i];
				if (tab != null) {
					// Every job's delay is computed, but only query and loader jobs use it; a
					// negative delay keeps them from running on this pass.
					long delay = tab.getDelayTime(wakeupMilis); // pick up the delay spec and compute the current delay
					/*
					 * Do the work according to tab.scheduleType.
					 * Ignore unknown types.
					 */
					if (tab.isJobForHere()) {
						if (runDefaultSchedule(tab))
							imProc_success++;
						else
							imProc_errors ++;
					} else
						if (tab.isQueryJob() && (delay >= 0)) {
							if (runQuerySchedule(tab, delay))
								qProc_success++;
							else
								qProc_errors ++;
						} else 
							if (tab.isLoaderJob()  && (delay >= 0)) {
								if (runLoaderSchedule(tab,delay))
									lProc_success++;
								else
									lProc_errors ++;
							}
				}
			}
			processed += imProc_success + imProc_errors;
			processed += qProc_success  + qProc_errors ;
			processed += lProc_success  + lProc_errors ;
			if (cronSys.traceEnabled())
				cronSys.getLog().print(90136,
					cronStatus.getJobsStarted(), processed, size,
					imProc_success, imProc_errors,
					qProc_success , qProc_errors ,
					lProc_success , lProc_errors );
			
			// The while condition tests isExited, which this sets, so each call makes one pass
			// over the table.
			cronStatus.setExited();
		} // while (running etc)
	}
	
	/**
	 * Counts the refresh increment down by the cron wakeup interval and revalidates cached users
	 * at zero. Example: an increment of 300 with a wakeup of 60 stores 240, 180, 120 and 60, then
	 * reaches 0 on the fifth pass, validates, and restarts from the security wakeup interval, or
	 * stores -1 when that is unset.
	 */
	private boolean runDefaultSchedule(CronStatus.Crontab myJob) {
		boolean succ = true;
		//
		if (cronSys.traceEnabled())
			cronSys.getLog().print(90135,
				myJob.getScheduleNumber(),
				myJob.getJobName (),
				myJob.getScheduleType(),
				myJob.getRunAsUser()
			);
		int remainingTime = myJob.getRefreshIncrement();
		// A negative increment means unset: it is restored from the security wakeup interval when
		// available, but this pass validates nothing and counts as an error.
		if (remainingTime < 0) {
			if (cronSys.getSec().wakeupIsSet())
				myJob.setRefreshIncrement(new Long(cronSys.getSec().getWakeupInterval()).intValue());
			succ = false;  // refresh increment was unset
		} else {
			remainingTime-= new Long(cronSys.getWakeupInterval()).intValue();
			if (remainingTime <= 0) {
				SecHelpers.validateCachedUsers(cronSys.getSec());
				if (cronSys.getSec().wakeupIsSet()) {
					myJob.setRefreshIncrement(new Long(cronSys.getSec().getWakeupInterval()).intValue());
				} else {
					myJob.setRefreshIncrement(-1);
				}
			} else
				myJob.setRefreshIncrement(remainingTime);
		}
		return succ;
	}
	/**
	 * Runs nothing: it traces the job and always returns true, so every query job counts as a
	 * success.
	 */
	private boolean runQuerySchedule (CronStatus.Crontab queryJob, long delay) {
		boolean succ = true;
		//
		if (cronSys.traceEnabled()) {
			int[] dt = CommonFunctions.getElapsedTimeArgs(delay);
			cronSys.getLog().print(90134,
				queryJob.getScheduleNumber(),
				queryJob.getJobName (),
				queryJob.getScheduleType(),
				queryJob.getRunAsUser(),
				dt[0], dt[1],dt[2],dt[3]
			);
		}
		return succ;
	}

	/**
	 * A null cube parameter or unknown cube returns false before any session exists; once the
	 * session is created, every path ends by unbinding and terminating it.
	 */
	private boolean runLoaderSchedule(CronStatus.Crontab loadJob, long delay) {
		boolean succ = true;
		String  cube_name = loadJob.getParamString();
		if (cube_name == null) {
			// log this special error
			cronSys.getLog().print(1834);
			cronSys .getLog().logStackTrace("1834");
			return false;
		}
		//
		CSProvider provider = common.getCubics();
		CSBaseCube cube = (CSBaseCube) provider.getCube(cube_name);
		if (cube == null) {
			// log this special error
			cronSys.getLog().print(1835, cube_name);
			cronSys .getLog().logStackTrace("1835");
			return false;
		}
		//
		Session tService;
		int retCode;
		//
		if (cronSys.traceEnabled()) {
			int[] dt = CommonFunctions.getElapsedTimeArgs(delay);
			cronSys.getLog().print(90133,
				loadJob.getScheduleNumber(),
				loadJob.getJobName (),
				loadJob.getScheduleType(),
				loadJob.getRunAsUser(),
				dt[0], dt[1],dt[2],dt[3]
			);
		}
		// prepare a session to obtain a worker
		String userName = loadJob.getRunAsUser();
		int    userId   = loadJob.getRunAsUserId();
		Session s = null;
		// timeout values
		long dtInitiated;
		// -----------------------------------------------------------------------------
		if (cronSys.isSystemUserID(userId))
			s = cronSys.getComSys().getSystemSession(userName, userId);
		else
			s = cronSys.getComSys().getUserSession(userName, userId);
		//
		cronSys.getCommon().setLocal(s);
		cronSys.getCommon().getServerInfo();
		s.setThreadID(ServerInfo.getTID());
		cronSys.getCommon().getServerInfo();
		s.setTime(ServerInfo.lookupCurrentTime());
		dtInitiated = 10000;
		s.setWaitTime(dtInitiated);
		s.setDelay(delay);
	  	s.setOp(1);
	  	// -----------------------------------------------------------------------------
	  	// Lock the loader service for this load job
	  	//
	  	boolean closedTheDoor = false;
	  	boolean lockStation = loadJob.getLockStation();
	  	if (lockStation) {
	  		retCode = cronSys.getLoaderService().lockStationForCubeLoad(s);
	  		// A non-zero lock result sets error 4 and makes succ false, which skips both the load
	  		// and the unlock and goes straight to session cleanup.
	  		if (retCode != 0) {
	  			// if something is wrong, fork to the end of this block
	  			s.setError(4);
		  		int[] dt = CommonFunctions.getElapsedTimeArgs(dtInitiated);
		  		cronSys.getLog().print(90132, 
		  				loadJob.getScheduleNumber()               ,
		  				loadJob.getJobName       ()               ,
		  				loadJob.getScheduleType  ()               ,
		  				loadJob.getRunAsUser     ()               ,
		  				dt[0], dt[1],dt[2],dt[3]                  ,
		  				s.getId       (), s.getStatmentId() ,
		  				s.getStatus   (), s .getOp           (),
		  				s.getError    ()
		  		);
				succ = false;
	  		} else {
	  			closedTheDoor = true;
	  		}
	  	}
      // -----------------------------------------------------------------------------
	  	// Not locked, or successfully locked: induce the loader.
  		//
	  	if (succ) {
			// Because wait time is 0 here, the logged wait wt is all zeros.
			s.setWaitTime(0);             // leave the service immediately !!
			s.setOp(8);
			// -----------------------------------------------------------------------------
			s.setChildren(1);
			CountDownLatch childrenDispatched = new CountDownLatch(1);
			s.setDispatched(childrenDispatched);
			// log this
			long  to = s.getWaitTime();
			int[] wt = CommonFunctions.getElapsedTimeArgs(1000 * to);
			long td = s.getDelay();
			cronSys.getCommon().getServerInfo();
			// The logged remaining delay is the job delay minus the time since the session was
			// stamped, floored at 0: a delay of 5000 with 1200 elapsed logs 3800, and with 6000
			// elapsed logs 0.
			long lt = ServerInfo.lookupCurrentTime() - s.getTime();
			if (lt > 0) {
				td -= lt;
				if (td < 0)
					td = 0;
			}
			int[] et = CommonFunctions.getElapsedTimeArgs(td);
			cronSys.getLog().print(1893, 1,
					wt[0], wt[1],wt[2],wt[3],
					et[0], et[1],et[2],et[3]
			);
			// ------------------------------------------------------------------
			tService = cronSys.getComSys().getChildSession(s, 0);
			// The cube's session holds -1 when free; the swap succeeds only if it still holds -1,
			// so only one child session can hold the cube.
			if (cube.getSession().compareAndSet(-1L, tService.getId()) == false) {
				// failed to acquire cube.session. Abort processing.
				cronSys.getLog().print(1836, cube_name);
				cronSys .getLog().logStackTrace("1836");
				succ = false;
				// The latch is counted down and the child removed so nothing waits on a child that
				// will never run; error 6 marks this case.
				childrenDispatched.countDown();
				tService.removeThisChild();
				tService.setError(6);
			}
			
			//
	  		if (succ) {
		  		// If the loader service rejects the task, the cube is swapped back from this
		  		// child's id to -1 and the latch and child are released with error 5; if it
		  		// accepts, the cube stays held by the child session.
		  		if (cronSys.getLoaderService().execLoadCube(produceLoaderTask(cube_name), tService) == false) {
		  			succ = false;
		  			cube.getSession().compareAndSet(tService.getId(), -1L);
		  			childrenDispatched.countDown();
		  			tService.removeThisChild();
		  			// abort the wait
		  			tService.setError(5);
					cronSys.getLog().print(90131, 
		  				loadJob.getScheduleNumber(),
						loadJob.getJobName       (),
						loadJob.getScheduleType  (),
						loadJob.getRunAsUser     (),
						s.getId       () ,
						s.getStatmentId() ,
						s.getStatus   (),
						s.getOp       (),
						s.getError    ()
					);
		  		} else {
					cronSys.getLog().print(90130, 
						loadJob.getScheduleNumber(),
						loadJob.getJobName       (),
						loadJob.getScheduleType  (),
						loadJob.getRunAsUser     (),
						s.getId       () ,
						tService.getId()
					);
		  		}
		  	} // executing runnable object (attempted)
  		} // successfully locked
	  	// ------------------------------------------------------------------
		// "else fork to the finish"
	  	// ------------------------------------------------------------------
	  	//
		if (closedTheDoor) {
			// we successfully obtained the lock
			s.setOp(10);
  			// open's result is reused in closedTheDoor: false counts as the station reopened, and
  			// true sets error 4 and fails the run even when the load was submitted.
  			closedTheDoor = cronSys.getLoaderService().open();
  			if (closedTheDoor == false) {
				cronSys.getLog().print(90090, 
					s.getId       (),
					s.getStatmentId(),
					s.getUserName ()
				);
  			} else {
  				// failed to release/close the loader service => something is seriously wrong
  				s.setError    (4);
  				succ = false;
				cronSys.getLog().print(90091, 
					s.getId       (),
					s.getStatmentId(),
					s.getUserName ()
				);
  			}
		}
		// ------------------------------------------------------------------
		// "else fork to the finish"
		// ------------------------------------------------------------------
		cronSys.getCommon().setLocal(null);
		s.setThreadID(0);
	  	// ------------------------------------------------------------------
	  	// terminate single threaded service
	  	cronSys.getComSys().terminateSession(s);
		return succ;
	}
	
	// Produce a task that loads the given cube.
	private static FutureTask<Session> produceLoaderTask(String cubeName) {
		// The worker is kept in a static field that each call overwrites; the one-argument
		// FutureTask constructor requires LoadCubeWorker to be a Callable returning a Session.
		loaderWorker = LoaderCommon.produceLoadCubeWorker(cubeName);
		return new  FutureTask<Session>(loaderWorker);
	}
} // public class CronWorker
