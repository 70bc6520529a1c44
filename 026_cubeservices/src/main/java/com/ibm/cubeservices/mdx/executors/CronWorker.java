/*
 * Runs one pass over a scheduled job table and dispatches each due entry to one of three handlers:
 * a countdown that periodically revalidates cached users, a query job that is only traced, or a
 * cube load. doTheWork drives the pass and tallies successes and failures per job type. The
 * handlers share the static cronSys and cronStatus that the constructor assigns, so a CronWorker
 * must be built before doTheWork runs. The loader path opens a session, can lock the station,
 * claims the cube and hands a FutureTask to the loader service, then undoes its setup before
 * returning.
 */
package com.ibm.cubeservices.mdx.executors;

import com.norbevia.cubics.providers.cubingservices.CSBaseCube;
import com.norbevia.cubics.providers.cubingservices.CSProvider;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.CommonFunctions;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.logger.LogCommon;
import com.ibm.cubeservices.mdx.security.SecHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

// This is the work that this job needs to do
// First check if the job is schedule to be
//  (a) this default job needs to just count down the next clearing of Cache else
//  (b) a query needs to be run else
//  (c) updates need to be loaded

public class CronWorker 
{
    private static final Common common = Common.getInstance();
    /**
     * Static fields are shared by every instance; each new CronWorker reassigns them from
     * Common.getCron().
     */
    private static CronCommon cronSys;
    private static CronStatus cronStatus;
    /**
     * Overwritten by every produceLoaderTask call, so it holds only the most recently created
     * worker.
     */
    private static LoadCubeWorker loaderWorker;
	
	public Common getCommon()
	{
		return common;
	}
	public CronWorker()
	{
		cronSys = Common.getCron();
		cronStatus = cronSys.getScheduleStatus();
		cronStatus.setScheduled();
	}
	
	/*****************************************************************
	/   Main bit of work for this job: go through the job table and
	/ run the jobs that are due
	/
	/    (1) mark the schedule as entered, set it running on the
	/		first call and count the call
	/    (2) while still running and no exit signal 
	/    		go through all job table entries 
	/    		tally the successes and failures
	/    (3) 		trace the number of successes and failures
	/    (4) 		add signal to cause orderly exit of job	  
	*****************************************************************/
	
	public void doTheWork()
	{
		    cronStatus.setEntered();

		    // the first call marks the schedule as running
		    if ( cronStatus.firstCall() )
				cronStatus.setRunning();
			// The call number is counted on every entry, not only the first.
			cronStatus.incrementCallNo();

			while ( cronStatus.isRunning() )
			{
			    // stop when the exit signal arrives
				if (cronStatus.isExited() )
				{
						// Leaving here skips the job scan and the trace for this call.
						break;
				}

				Object[] jobs = cronStatus.getJobs();
				int numOfJobs = jobs.length;
				int numSuccDefault = 0;
				int numSuccQuery = 0;
				int numSuccLoad = 0;
				int numFailedDefault = 0;
				int numFailedQuery = 0;
				int numFailedLoad = 0;
				long delay = 0;
				// Multiplying by 1000L makes the product a long, so a large interval cannot
				// overflow int arithmetic. If the result is zero or negative, no job runs, but the
				// trace and exit signal below still happen.
				long wakeupInterval = cronSys.getWakeupInterval() * 1000L; 
				
				if (wakeupInterval > 0)
				{
					// run each job that is due
					for ( int i = 0; i < numOfJobs; i++ )
					{
						CronStatus.Crontab entry = (CronStatus.Crontab) jobs[i];
						if ( entry != null )
						{
							// Delay is computed for every entry; a negative value means the query
							// or loader job is not due and it is skipped. Default entries run
							// whatever the delay is.
							delay = entry.getDelayTime(wakeupInterval);
							if ( entry.isJobForHere() )
							{
								if ( runDefaultSchedule(entry) )
									numSuccDefault++;
								else
									 numFailedDefault++;
							}
							else
							{
								if ( entry.isQueryJob() &&  (delay >= 0) )
								{
									if ( runQuerySchedule(entry, delay) )
										numSuccQuery++;
									else
										numFailedQuery++;
								}
								else
								{
									if (  entry.isLoaderJob() && (delay >= 0) )
									{
									    if ( runLoaderSchedule(entry, delay) )
									    	numSuccLoad++;
									    else
									    	numFailedLoad++;
                                    }
								}
							}
						}
					}
				}
				
				// Counts only jobs that were actually run, so null, not-due or untyped entries
				// make this smaller than numOfJobs.
				int numSelected = numSuccDefault + numFailedDefault + numSuccQuery+ numFailedQuery + numSuccLoad + numFailedLoad;
				
			   if ( cronSys.traceEnabled() )
			   {
				    cronSys.getLog();
				    LogCommon.print(90136,
				  						cronStatus.getJobsStarted(), numSelected,
				  		 				numOfJobs, numSuccDefault, numFailedDefault,
				  		 				numSuccQuery, numFailedQuery, numSuccLoad, numFailedLoad);
			   }
				// Sets the exit signal that the check at the top of the loop tests, so each call
				// scans the table once.
				cronStatus.setExited();
			}
		    
	}
	
	private boolean runDefaultSchedule(CronStatus.Crontab myJob)
	{
		boolean success = true;
		
		if ( cronSys.traceEnabled() )
		{
		 	  cronSys.getLog();			  
			  LogCommon.print(90135, myJob.getScheduleNumber(), myJob.getJobName(),myJob.getScheduleType(),myJob.getRunAsUser());
		}
		
		// A negative increment means the countdown is switched off. It returns false, counted as a
		// failed default job, until a security wakeup interval is set and restores it.
		int remainingTime = myJob.getRefreshIncrement();
		
		if ( remainingTime < 0 )
		{
			if ( cronSys.getSec().wakeupIsSet() )
			{
				// intValue narrows the long, so a value beyond int range would wrap.
				myJob.setRefreshIncrement(new Long(cronSys.getSec().getWakeupInterval()).intValue());
			}
			
			success = false;

			return success; 
		}

		// Example: remaining 300 with a wakeup interval of 60 stores 240; remaining 60 reaches 0
		// and triggers the revalidation below.
		int newRemainingTime = remainingTime - new Long(cronSys.getWakeupInterval()).intValue();
		
		if ( newRemainingTime <= 0 )
		{
			SecHelpers.validateCachedUsers(cronSys.getSec());
			if ( cronSys.getSec().wakeupIsSet() )
			{
				myJob.setRefreshIncrement(new Long(cronSys.getSec().getWakeupInterval()).intValue());
			}
			else
				 myJob.setRefreshIncrement(-1);
		}
		else
			myJob.setRefreshIncrement(newRemainingTime);

		return success; 
	}
	
	private boolean runQuerySchedule(CronStatus.Crontab queryJob, long delay)
	{
        boolean success = true;
        
        if ( cronSys.traceEnabled() )
		{
			int[] delayTimeParts = CommonFunctions.getElapsedTimeArgs(delay);
			cronSys.getLog();			  
			LogCommon.print(90134,
								queryJob.getScheduleNumber(), queryJob.getJobName(),queryJob.getScheduleType(),queryJob.getRunAsUser(),
								delayTimeParts[0],delayTimeParts[1],delayTimeParts[2],delayTimeParts[3]);
		}
        
		// Reports success every time; it only traces the job and its delay split into four parts.
		return success; 
	}
	
	
	private boolean runLoaderSchedule(CronStatus.Crontab loadJob, long delay)
	{
		boolean success = true;
		String cubeName = loadJob.getParamString();
		
		if ( cubeName == null )
		{
			    cronSys.getLog();
			    LogCommon.print(1834);
			    cronSys.getLog();
			    LogCommon.logStackTrace("1834");
			    success = false;
			    // Both early returns happen before any session exists, so they need none of the
			    // cleanup at the end.
			    return success;
		}
		
		// get the cube
		CSProvider provider = Common.getCubics();
		CSBaseCube csBaseCube = (CSBaseCube) provider.getCube(cubeName);
		if ( csBaseCube == null )
		{
			    cronSys.getLog();
			    LogCommon.print(1835, cubeName);
			    cronSys.getLog();
			    LogCommon.logStackTrace("1835");
			    success = false;
			    return success;
		}
		
			if ( cronSys.traceEnabled() )
			{
				int[] delayTimeParts = CommonFunctions.getElapsedTimeArgs(delay);
				cronSys.getLog();			  
				LogCommon.print(90133,
										loadJob.getScheduleNumber(), loadJob.getJobName(),loadJob.getScheduleType(),loadJob.getRunAsUser(),
										delayTimeParts[0],delayTimeParts[1],delayTimeParts[2],delayTimeParts[3]);
		 	  
			}

			loadJob.getScheduleNumber();
			loadJob.getJobName();
			String runAsUser = loadJob.getRunAsUser();
			int runAsUserID = loadJob.getRunAsUserId();
			cronSys.isSystemUserID( runAsUserID );
			
			Session session = null;
			
			// System user IDs get a system session and all others a user session; both are
			// terminated at the end of this method.
			if ( cronSys.isSystemUserID(runAsUserID) )
				session = cronSys.getComSys().getSystemSession(runAsUser,runAsUserID);
			else
				session = cronSys.getComSys().getUserSession(runAsUser,runAsUserID);
			
			cronSys.getCommon().setLocal(session);
			session.setThreadID(cronSys.getCommon().getServerInfo().getTID());
			// This start time is later used to shorten the delay by the time spent here, including
			// any wait for the station lock.
			session.setTime(cronSys.getCommon().getServerInfo().lookupCurrentTime());
			long doorWait = 10000;
			session.setWaitTime(doorWait);
			session.setDelay(delay);
			session.setOp(1);
			
			
			boolean closedTheDoor = false;
			if ( loadJob.getLockStation() )
			{
				// A non-zero result means the lock was not obtained; the load is skipped and the
				// failure is logged with the 10000 wait that was configured.
				int lockResult = cronSys.getLoaderService().lockStationForCubeLoad(session);
				cronSys.getLoader();
				if ( lockResult != 0 )
				{
					session.setError(4);
					int[] delayTimeParts = CommonFunctions.getElapsedTimeArgs(doorWait);
						  cronSys.getLog();			  
						  LogCommon.print(90132,
													loadJob.getScheduleNumber(), loadJob.getJobName(),loadJob.getScheduleType(),loadJob.getRunAsUser(),
													delayTimeParts[0],delayTimeParts[1],delayTimeParts[2],delayTimeParts[3],
													session.getId(),session.getStatmentId(),session.getStatus(),session.getOp(),session.getError());
	 
					success = false;
				}
				else
				{
					// Remembers that the station must be reopened before returning.
					closedTheDoor = true;
				}
			}
			
			if ( success )
			{
				// Because the wait time is reset here, waitTimeout below is read back as 0.
				session.setWaitTime(0);
				cronSys.getLoader();
				session.setOp(8);

				int numCubes = 1;
				session.setChildren(numCubes);
				CountDownLatch dispatched = new CountDownLatch(numCubes);
				session.setDispatched(dispatched);
				long waitTimeout = session.getWaitTime();
				int[] waitTimeParts = CommonFunctions.getElapsedTimeArgs(1000*waitTimeout);
				long delayTime = session.getDelay();
				// Example: delay 5000 with 2000 already elapsed leaves 3000; with 7000 elapsed it
				// clamps to 0.
				long elaspedTime = cronSys.getCommon().getServerInfo().lookupCurrentTime() - session.getTime();
				if ( elaspedTime > 0 )
				{
					delayTime -= elaspedTime;
					if ( delayTime < 0 )
						 delayTime = 0;
				}
				int[] elapsedTimeParts = CommonFunctions.getElapsedTimeArgs(delayTime);
				cronSys.getLog();
				LogCommon.print( 1893,
						numCubes,
						waitTimeParts[0], waitTimeParts[1],
						waitTimeParts[2], waitTimeParts[3],
						elapsedTimeParts[0],elapsedTimeParts[1],
						elapsedTimeParts[2], elapsedTimeParts[3]);


				  
				  // One cube is loaded, so the child index is numCubes-1, that is 0.
				  Session child = cronSys.getComSys().getChildSession(session,(numCubes-1));

				   // The cube's session slot uses -1 for free; the swap claims the cube for the
				   // child only if no other session holds it. On failure the latch is counted down
				   // so the single count it carries is released.
				   if ( !csBaseCube.getSession().compareAndSet(-1,child.getId()) )
				   {
					   		cronSys.getLog();
						    LogCommon.print(1836, cubeName);
						    
						    cronSys.getLog();
						    LogCommon.logStackTrace("1836");
						    success = false;
						    dispatched.countDown();
						    child.removeThisChild();
							child.setError(6);
					}
				   
				   if ( success )
				   {
					  if ( !cronSys.getLoaderService().execLoadCube(produceLoaderTask(cubeName),child))
					  {
						  success = false;
						  // Releases the cube claim only if this child still holds it, then frees
						  // the latch and detaches the child as in the failure above.
						  csBaseCube.getSession().compareAndSet(child.getId(),-1);
						  dispatched.countDown();
						  child.removeThisChild();
							child.setError(5);
						  
						  cronSys.getLog();
						  LogCommon.print(90131,
								                loadJob.getScheduleNumber(), loadJob.getJobName(),loadJob.getScheduleType(),loadJob.getRunAsUser(),
								                session.getId(),session.getStatmentId(),session.getStatus(),session.getOp(),session.getError());
				  	}
				  	else
				  	{
				  		 cronSys.getLog();
				  		 LogCommon.print( 90130,
														loadJob.getScheduleNumber(), loadJob.getJobName(),loadJob.getScheduleType(),loadJob.getRunAsUser(),
														session.getId(),child.getId());
				  	}
				   }
			}
			
            if ( closedTheDoor )
            {
				cronSys.getLoader();
				session.setOp(10);
            	// A false result from open is the success case here; a true result is logged as an
            	// error and fails the job.
            	closedTheDoor = cronSys.getLoaderService().open();
            	
            	if ( !closedTheDoor )
            	{
            		cronSys.getLog();
            		LogCommon.print(90090,session.getId(),session.getStatmentId(),session.getUserName());
            	}
            	else
            	{
					session.setError(4);
            		cronSys.getLog();
            		LogCommon.print(90091,session.getId(),session.getStatmentId(),session.getUserName());
					success = false;
            	}
            }
        
		  // Clears the thread-local session and thread ID before the session is terminated; this
		  // runs on every path after the session was created, including a lock failure.
		  cronSys.getCommon().setLocal(null);
		  session.setThreadID(0);
		  cronSys.getComSys().terminateSession(session);
		  
		  return success;
	}
	
	    /**
	     * Wraps a new load worker for the named cube in a FutureTask that the loader service
	     * executes with the child session.
	     */
	    private static FutureTask<Session> produceLoaderTask( String cubeName)
	    {
		    loaderWorker = LoaderCommon.produceLoadCubeWorker(cubeName);
			return new FutureTask<Session>(loaderWorker);
        }
}
