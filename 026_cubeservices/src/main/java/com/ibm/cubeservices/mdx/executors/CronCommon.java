/*
 * Keeps in static fields the process-wide state of a periodic scheduler: the Common it draws
 * services from, the trace flag, the last status code, the active flag, its user name and id, and
 * the current CronStatus and CronService. Construction stops any running schedule and resets that
 * state. initialized then reads the trace bit and interval from the data source and calls
 * startCron, which builds a CronStatus and a CronService and starts a fixed-rate task. Job
 * bookkeeping is forwarded to CronStatus only while active, and stopCron and shutdown undo the
 * start.
 */
package com.ibm.cubeservices.mdx.executors;

import com.norbevia.cubics.providers.cubingservices.model.CSMetaCube;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.DataSource;
import com.ibm.cubeservices.mdx.comms.ComCommon;
import com.ibm.cubeservices.mdx.logger.LogCommon;
import com.ibm.cubeservices.mdx.security.SecCommon;

import java.text.DateFormat;

/*=================================================================================*/
/*        MDX Cron data and methods....                                            */
/*=================================================================================*/
public class CronCommon  {

    // ---------------------------------------------------------------------------------------------------- 
    //  Cron System Status Codes
    // ---------------------------------------------------------------------------------------------------- 
    public static final int CRONSYS_OK             = 0;
    /**
     * Codes stored through setErrCode; 0 means no error has been recorded.
     */
    public static final int CRONSYS_NO_DATASOURCE  = 1;
    public static final int CRONSYS_START_ERR      = 2;
    public static final int CRONSYS_NOT_ACTIVATED  = 3;
    public static final int CRONSYS_DOOR_ERR       = 4;
    public static final int CRONSYS_SUBMIT_ERR     = 5;
    public static final int CRONSYS_CUBE_OWNER_ERR = 6;
    
    // ----------------------------------------------------------------------------------------------------
    //  Switches for closing or opening the schedule door...
    // ----------------------------------------------------------------------------------------------------
    public static final int NOOP          = 0;
    public static final int OPEN_THE_DOOR = 1;
    public static final int CLOSE_THE_DOOR= 2;
    
    
    // Cached reference to Common....
    private static Common common;
    
    protected static Common getCommon()  {
        return common;
    }
    
    /**
     * These accessors dereference common, so a CronCommon must have been constructed first.
     */
    protected static LoaderCommon getLoader()  {
        return common.getLoader();
    }

    protected static LoaderService getLoaderService()  {
        return getLoader().getLoaderService();
    }

    protected static QueryCommon getQuery()  {
        return common.getQuery();
    }

    protected static QueryService getQueryService()  {
        return getQuery().getQueryService();
    }


    public static LogCommon getLog()  {
        return common.getLog();
    }
    
    protected static ComCommon getComSys()  {
        return common.getCom();
    }

    protected static SecCommon getSec()  {
        return common.getSec();
    }

    
    
    
    // ===================================================================================
    //       STANDARD TRACE BIT STUFF
    // ===================================================================================
      private static boolean traceIt = false;
      
      public static boolean traceEnabled() {
          return traceIt;
      }
      
      public static void enableTrace()  {
          traceIt = true;
      }

      public static void disableTrace()  {
          traceIt = false;
      }
      
      /**
       * With no data source the trace flag keeps whatever value it had before.
       */
      private static void initTrace()  {
          DataSource ds = common.getDataSource();
          if(ds!=null)   { traceIt = ds.getCrnSysTrace(); }
      }
    
      
    // ===================================================================================
    //       STATUS CODE STUFF
    // ===================================================================================
      private static int statusCode = 0;
      
      /**
       * An instance getter over a static field, so every instance sees the last code set by any of
       * them.
       */
      public int getErrCode()  {
          return statusCode;
      }
      
      private void setErrCode(int p_statusCode)  {
          statusCode = p_statusCode;
      }    
      
    // ===================================================================================
    //        ACTIVE/NOTACTIVE stuff
    // ===================================================================================
    private static boolean  active = false;
    
    public static boolean isActive() {
        return active;
    }
    
    // ===================================================================================
    //        CRON USERS STUFF
    // ===================================================================================
    private static String  cronUser;
    private static int     cronUserID;
    
    public static String getCronUser()   { return cronUser;  }
    /**
     * Compares against the name built in the constructor, so it needs a constructed CronCommon.
     */
    public static boolean isCronUser(String user)  { return cronUser.equals(user);  }

    public static int  getCronUserID()  { return cronUserID;  }
    public static boolean isCronUserID(int id)  { return id == cronUserID;  }
    
    public static boolean isSystemUserID(int id) {
        return common.isInternalUser(id);
    }
    
    // ===================================================================================
    //        CRONSERVICE stuff
    // ===================================================================================
    private static CronService   cronService;
    private static CronStatus    scheduleStatus;
    
    public static CronService getCronService()   { return cronService; }
    public static CronStatus   getScheduleStatus() {
        return scheduleStatus;
    }

    
    // ===================================================================================
    //        COMMON CONSTRUCTOR 
    //        ...don't allow unauthorized or default constructors
    // ===================================================================================
    private CronCommon()     {   
    }
    
    
    public CronCommon(Common gc)  {
        // All state is static, so every construction stops any running cron, replaces the shared
        // Common and clears the schedule and service left by an earlier instance.
        stopCron();
        common          = gc;
        scheduleStatus  = null;
        cronService     = null;
        // With a system user named SYS and id 100, this gives the user SYS$Cron and the id 99.
        cronUser        = common.getSystemUser() + "$Cron";
        cronUserID      = common.getSystemUserID() - 1;
        
    }
    
    
    
    /**
     * Records and logs the code but returns the current active flag rather than false, so a
     * scheduler started earlier still reports true.
     */
    private boolean errExit(int code)  {
        setErrCode(code);
        getLog().print(90149,code);
        return active;
    }
    
    // ===================================================================================
    //        WAKEUP INTERVAL stuff
    // ===================================================================================
    public static final int  CRON_INTERVAL_NOT_SET = 0;
    public static final int  DEFAULT_CRON_INTERVAL = 300;
    
    private static long     wakeupInterval;
    private static boolean wakeupIsSet() {
        // Zero or any negative interval counts as unset, which is what makes initialized fall back
        // to the security system's interval.
        return wakeupInterval > 0;
    }
    public static long getWakeupInterval() {
        return wakeupInterval;
    }
    /**
     * Only stores the number of seconds; a running scheduler keeps the period it was started with.
     */
    public static void setWakeupInterval(int timePeriod) {
        wakeupInterval = timePeriod;
    }
    
    // ===================================================================================
    //        SCHEDULED/NOTSCHEDULED  stuff
    // ===================================================================================
    public static int getNotScheduled()  {
        return CronStatus.getNotScheduled();
    }
    
    
    /**
     * A job counts as scheduled only if CronStatus knows it and the scheduler is active; each
     * failing case is traced with its own message.
     */
    public static boolean isScheduled(int jobID)  {
        boolean jobIsScheduled = CronStatus.isScheduled(jobID);
        
        if(!jobIsScheduled)  {
            if(traceEnabled())  {  getLog().printASCII(90143);  }            
            return false;
        }
        else if(!active)  {
            if(traceEnabled())  {  getLog().printASCII(90142,jobID);  } 
            return false;
        }
        
        return true;
    }
    
    
    public static int setScheduled(CSMetaCube metacube)  {
        int jobID;

        // While inactive nothing is recorded and the not-scheduled value is returned, for which
        // isScheduled gives false.
        if(!active)  {
            getLog().print(90141,metacube.getCubeName());
            jobID = getNotScheduled();
        }
        else    {
            jobID = scheduleStatus.setScheduled(metacube);
            // The returned id is checked again; if CronStatus did not schedule it, the failure is
            // logged with a stack trace.
            if(scheduleStatus.isScheduled(jobID))  {
                getLog().print(90140,metacube.getCubeName(),jobID);            
            }
            else   {
                getLog().print(90139,metacube.getCubeName());
                getLog().logStackTrace("90139");
            }
        }
        return jobID;
    }
    
    
    public static void setNotScheduled(int jobID)  {
        
        // scheduleStatus is null after construction and after stopCron, so this guard also keeps
        // it from being dereferenced then.
        if(active)  {
            if(scheduleStatus.removeSchedule(jobID))  {
                getLog().print(90138,jobID);
            }
            else  {
                getLog().print(90137,jobID);
                getLog().logStackTrace("90137");
            }
        }
    }
        
    // ===================================================================================
    //        DATA INITIALIZED ONCE STUFF
    //        1 a datasource exists
    //        2 not activated or
    //        3 start failed
    // ===================================================================================
    public boolean initialized() {

        // get the trace bit before doing anything...
        initTrace();
        
        DataSource  ds = common.getDataSource();

        if(ds == null)  {
            // Goes through errExit, so on a first call this returns false.
            return errExit(CRONSYS_NO_DATASOURCE);
        }

        long timeInterval;
        try  {
            // Any exception from the data source falls back to 300 seconds; a value of 0 is kept
            // and then replaced by the security interval if that one is set.
            timeInterval  = ds.getCronInterval();
        }catch(Exception e)  {
            timeInterval  = DEFAULT_CRON_INTERVAL;
        }
        
        // -----------------------------------------------------------
        // fall back to the security system's wakeup interval if
        // the data source doesn't provide one....
        // -----------------------------------------------------------
        wakeupInterval = timeInterval;
        if(!wakeupIsSet())  {
            if(getSec().wakeupIsSet())  {
                wakeupInterval = getSec().getWakeupInterval();
                getLog().print(90159);
            }
        }
           
        // An interval of 300 starts the scheduler with a 300-second first delay and period; 0 with
        // no security interval leaves it inactive and records CRONSYS_NOT_ACTIVATED.
        if(wakeupIsSet())  {
            // A repeated call while active neither restarts the scheduler nor applies a new
            // interval.
            if(!active)  {
                active = startCron();
            }
            if(!active)  {
                return errExit(CRONSYS_START_ERR);
            }
        }
        else  {
            getLog().print(90146); 
            setErrCode(CRONSYS_NOT_ACTIVATED);
        }
        
        return active;
    }

    
    
    // ===========================================================================
    //  Lets Go:  Start an instance of the cron scheduler
    // ===========================================================================
    public boolean startCron()   {
        
        boolean started = false;       
        
        if((!active) && wakeupIsSet()) {

            // The status must exist before the service, because startCronService reads it through
            // getScheduleStatus and sets its flags.
            scheduleStatus = new  CronStatus(this);
            cronService    = new  CronService(this);
            // Delay and period are both the wakeup interval in seconds, so the first run waits one
            // full interval.
            started        = active = cronService.startCronService(wakeupInterval,wakeupInterval);

        }  
        return started;
    }
    
    
    public static void stopCron()   {
        // Has no effect when inactive, so calling it twice or before any start does nothing.
        if(active)  {
            scheduleStatus.setStopped();
            cronService.stopCronService();
            
            // Times are printed with a short date and medium time style in the server's utility
            // locale.
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.MEDIUM,getCommon().getUtilServerLocale());
            getLog().print(90147, df.format(scheduleStatus.getStartTime()),
                                  df.format(scheduleStatus.getEndTime()),
                                  scheduleStatus.getNumProcessed(),
                                  scheduleStatus.getNumRemoved(),
                                  scheduleStatus.getNumSchedules(),
                                  scheduleStatus.getJobsStarted(),
                                  scheduleStatus.getStatus());
            // cronService is kept here and cleared only by shutdown.
            scheduleStatus = null;
            active         = false;            

        }
    }

    
    public static void shutdown()  {
        // Stops first, because stopCron needs cronService to cancel the running task.
        stopCron();
        cronService = null;
    }
}
