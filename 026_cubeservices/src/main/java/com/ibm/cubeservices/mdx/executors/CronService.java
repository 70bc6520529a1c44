/*
 * Runs CronWorker.doTheWork periodically on a single-thread scheduled executor created once, when
 * the class is loaded. startCronService schedules that task at a fixed rate, and stopCronService
 * cancels it and shuts the executor down. Both record progress flags in the CronStatus they read
 * from CronCommon. The constructor stores its CronCommon in a static field, but the CronCommon
 * methods called through it are static, so they work even before that field is set.
 */
package com.ibm.cubeservices.mdx.executors;

import com.ibm.cubeservices.mdx.comms.ComCommon;
import com.ibm.cubeservices.mdx.logger.LogCommon;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class CronService  {

    private static CronCommon  cronSys;
    
    protected static CronCommon getCronSys()  {
        return cronSys;
    }
     
    protected static ComCommon getComSys()  {
        // getComSys is static on CronCommon, so this works while cronSys is still null; the class
        // initializer relies on that when it builds the thread factory.
        return getCronSys().getComSys();
    }

    //------------------------------------------------------------
    // Make available a scheduledThreadPool from which tasks can
    // be scheduled...
    //------------------------------------------------------------
    private final static ScheduledExecutorService  cronScheduler = Executors.newSingleThreadScheduledExecutor(getCronFactory());
    
    /**
     * The same executor serves every CronService; once stopCronService shuts it down it is not
     * recreated.
     */
    public static ScheduledExecutorService getCronScheduler()  {
        return cronScheduler;
    }
    
    //------------------------------------------------------------
    // get a reference to the cron worker task
    //------------------------------------------------------------
    private final static CronWorker cronWorker = new CronWorker();
    
    
    // -----------------------------------------------------------------
    //  Create a Runnable from the Cron worker Task....
    // -----------------------------------------------------------------
    private final static Runnable cronTask = new Runnable(){
          
        public void run() {
            cronWorker.doTheWork();
        }
    };
    
    
    /**
     * Handle of the task from the last successful start; stopCronService cancels it.
     */
    private static ScheduledFuture<?> activeTask;
    
    public static ScheduledFuture<?> getActiveTask()   {
        return activeTask;      
    }
    
    
    // ===================================================================================
    //    nobody comes in this way...
    // ===================================================================================
    private CronService()   { }

    
    public CronService(CronCommon p_cronSys)  {
        cronSys = p_cronSys;
    }
    
    
     protected boolean startCronService(long delay, long period)   {

         boolean success  = false;  
         CronStatus status = getCronSys().getScheduleStatus();
         boolean activated = success;
         
         status.setStatus(2);
         
         try  {
             // With delay and period 300, runs are due 300, 600 and 900 seconds after this call; a
             // run that overruns delays the next rather than overlapping, since the executor has
             // one thread.
             activeTask = cronScheduler.scheduleAtFixedRate(cronTask,delay,period,TimeUnit.SECONDS);
             activated = true;
         } catch(RejectedExecutionException  e) {
             // The executor rejects new tasks once it has been shut down, so a start after
             // stopCronService ends here and returns false.
             status.setStatus(CronStatus.FLAGS_REJECTED);
         }

         if(activated) {
             success = activated;
             status.setStatus(CronStatus.FLAGS_SCHEDULED);
         }
         
         if(success) {
             getCronSys().getLog().print(90145,  delay, period);
         }
         else    {
             getCronSys().getLog().print(90144,  status.getStatus());
         }         
         return success;
     }

   
     
     
     
     protected int stopCronService()   {

        boolean cancelled;
        CronStatus status = getCronSys().getScheduleStatus();
        
        status.setStatus(CronStatus.FLAGS_STOPPED);
        // true interrupts a run in progress; cancel returns false when the task already finished
        // or was cancelled, and UNKNOWN is set only if it is still not done.
        cancelled = activeTask.cancel(true);
        if(cancelled)     {
            status.setStatus(CronStatus.FLAGS_CANCELLED);
        }
        else if(!activeTask.isDone()) {
             status.setStatus(CronStatus.FLAGS_UNKNOWN);
        }
        status.setTime();
         
        // ============================================================================
        // If the executor hasn't been shutdown, issue a shutdownNow() to try and 
        // get all pending tasks shutdown....
        // ============================================================================
        if(!cronScheduler.isShutdown())   {
            
            status.setStatus(CronStatus.FLAGS_SHUTDOWN);
            // Returns the queued tasks that never started; an empty list marks the status closed.
            List<Runnable>   waitingTasks = cronScheduler.shutdownNow();
            if(waitingTasks.size() == 0)  {
                status.setClosed();
            }
         }
        // Set every time, after whichever flags came before.
        status.setStatus(CronStatus.FLAGS_TERMINATED);

        if(getCronSys().traceEnabled()) {
            getCronSys().getLog().print(90127, status.getStatus());
        }
        
        return status.getNumSchedules();   
    }
 
   
     private static ThreadFactory  getCronFactory() {   
        return new CronThreadFactory();
     }

    static class CronThreadFactory implements ThreadFactory
    {
        /**
         * Read once, when the factory class is first used; setPriority throws
         * IllegalArgumentException if the value lies outside Thread.MIN_PRIORITY to
         * Thread.MAX_PRIORITY.
         */
        final static int WORKER_PRIORITY = getComSys().getCronWorkerPriority();
        final static AtomicInteger poolNumber = new AtomicInteger(1);
      
        final ThreadGroup      group;
        final AtomicInteger    threadNumber = new AtomicInteger(1);
        final String           namePrefix;

        CronThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            group = ( s != null) ? s.getThreadGroup() :
                                   Thread.currentThread().getThreadGroup();
            namePrefix = "cron-" + poolNumber.getAndIncrement() +"-worker-";
        }

        public Thread newThread(Runnable r) {
            // A stack size of 0 leaves the JVM default; threads are named cron-1-worker-1, then
            // cron-1-worker-2 if the executor has to replace its thread.
            Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(),0);
                                          
            if(t.isDaemon())  {
                // Non-daemon, so an executor that is never shut down keeps the JVM running.
                t.setDaemon(false);
            }
            
            if(t.getPriority() != WORKER_PRIORITY) {
                t.setPriority(WORKER_PRIORITY);
            }
            return t;
        }
    }
}
