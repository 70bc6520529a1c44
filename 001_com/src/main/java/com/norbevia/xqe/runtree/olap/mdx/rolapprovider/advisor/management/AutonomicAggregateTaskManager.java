/*
 * Process-wide manager that lazily creates one aggregate-optimize server task and schedules it to
 * run repeatedly on a single-threaded scheduler. Cube lifecycle events are forwarded to that
 * server task: start and unpause register a cube, stop and pause cancel its task. Only a start
 * event for a cube with autonomic aggregate optimization enabled can create the server task; the
 * other events are ignored until it exists. Scheduling happens once, on the first start that finds
 * a server task, either daily at a configured hour and minute or with fixed delays read from JVM
 * arguments. The singleton is obtained through getInstance and released through releaseInstance,
 * which shuts the scheduler down.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.management;

import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPBaseCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPConfiguration;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util.JVMArguments;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.SingletonHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class AutonomicAggregateTaskManager 
{
   /**
    * Owns the single instance; the nested helper below supplies construction, initialization and
    * release hooks to it.
    */
   private static AutonomicAggregateTaskManagerSingletonHelper singletonHelper = new AutonomicAggregateTaskManagerSingletonHelper();

   private static final XQELogger LOGGER = ROLAPLog.getLogger("ROLAPAggregateAdvisor.Management");     
   /**
    * 86,400,000, used as the fixed-rate period so the task repeats once a day.
    */
   private static final int MILLISECONDS_PER_DAY = 24*60*60*1000;

   private ROLAPConfiguration rolapConfiguration = new ROLAPConfiguration();
   
   /**
    * One scheduler thread, so consecutive runs of the server task never overlap: with a fixed
    * rate, a run that overruns delays the next rather than running alongside it.
    */
   private ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);

   private AutonomicAggregateOptimizeServerTask aggregateOptimizeServerTask;
   /**
    * Guards against scheduling the same server task more than once when several cubes start,
    * possibly on different threads.
    */
   private AtomicBoolean scheduledAggregateOptimizeServerTask;

   /**
    * Delegates creation and release of the singleton to this manager's constructor, initialize and
    * release.
    */
   private static class AutonomicAggregateTaskManagerSingletonHelper extends SingletonHelper<AutonomicAggregateTaskManager>
   {
      @Override
      protected AutonomicAggregateTaskManager newInstance() 
      {
         return new AutonomicAggregateTaskManager();
      }

      @Override
      protected void initializeImpl(AutonomicAggregateTaskManager theInstance) 
      {
         theInstance.initialize();
      }

      @Override
      protected void releaseImpl(AutonomicAggregateTaskManager theInstance) 
      {
         theInstance.release();
      }
   }

   public AutonomicAggregateTaskManager()
   {
      super();
      
      scheduledAggregateOptimizeServerTask = new AtomicBoolean();
   }

   public static AutonomicAggregateTaskManager getInstance() 
   {
      return singletonHelper.getInstance();    
   } 

   public static void releaseInstance()
   {                              
      singletonHelper.releaseInstance();
   }   

   private void initialize()
   {
   }
   
   /**
    * Interrupts any running server task and cancels future runs; the scheduler is not recreated,
    * so the instance is unusable afterwards.
    */
   private void release() 
   {
      if (scheduledExecutorService != null)
      {
         scheduledExecutorService.shutdownNow();
         scheduledExecutorService = null;
      }
   }

   /**
    * Scheduling is attempted on every start, but the compare-and-set in
    * scheduleAggregateOptimizeServerTaskToRun lets only the first attempt through.
    */
   public void handleCubeStart(ROLAPBaseCube cube)
   {
      boolean createServerTask = cube.isAutonomicAggregateOptimizationEnabled();
      AutonomicAggregateOptimizeServerTask serverTask = getAggregateOptimizeServerTask(createServerTask);

      if (serverTask != null)
      {
         serverTask.handleCubeStart(cube);
            
         scheduleAggregateOptimizeServerTaskToRun(serverTask);
      }
   }    

   /**
    * Passing false means a stop never creates a server task; with none existing there is nothing
    * to cancel.
    */
   public void handleCubeStop(ROLAPBaseCube cube)
   {
      AutonomicAggregateOptimizeServerTask serverTask = getAggregateOptimizeServerTask(false);
      
      if (serverTask != null)
      {
         serverTask.handleCubeStop(cube);
      }
   }    

   /**
    * A pause is treated the same as a stop: the cube's task is cancelled and removed.
    */
   public void handleCubePause(ROLAPBaseCube cube) 
   {
      AutonomicAggregateOptimizeServerTask serverTask = getAggregateOptimizeServerTask(false);
      
      if (serverTask != null)
      {
         serverTask.handleCubeStop(cube);
      }
   }

   /**
    * No scheduling is needed here because a server task can only exist if a start already created
    * and scheduled it.
    */
   public void handleCubeUnpause(ROLAPBaseCube cube) 
   {
      AutonomicAggregateOptimizeServerTask serverTask = getAggregateOptimizeServerTask(false);
      
      if (serverTask != null)
      {
         serverTask.handleCubeStart(cube);
      }
   }

   /**
    * Unsynchronized fast path for the common case; creation falls through to the synchronized
    * method, which re-checks the field.
    */
   private AutonomicAggregateOptimizeServerTask getAggregateOptimizeServerTask(boolean create)
   {   
      if (aggregateOptimizeServerTask != null)
      {
         return aggregateOptimizeServerTask;
      }
      
      if (! create)
      {
         return null;
      }
      
      return (createAggregateOptimizeServerTask());
   }
   
   /**
    * Synchronized so that two concurrent first starts still produce exactly one server task; the
    * second caller gets the instance created by the first.
    */
   private synchronized AutonomicAggregateOptimizeServerTask createAggregateOptimizeServerTask()
   {
      // Check if someone else created it before you.
      
      if (aggregateOptimizeServerTask == null)
      {
         AutonomicAggregateOptimizeServerTask serverTask = new AutonomicAggregateOptimizeServerTask();
               
         LOGGER.log(String.format("Created the %s", serverTask));
               
         aggregateOptimizeServerTask = serverTask;
      }
      
      return aggregateOptimizeServerTask;
   }
   
   private void scheduleAggregateOptimizeServerTaskToRun(AutonomicAggregateOptimizeServerTask serverTask)
   {  
      // Only the first caller flips false to true and proceeds; every later call returns without
      // scheduling.
      if (! scheduledAggregateOptimizeServerTask.compareAndSet(false, true)) 
      {
         // The AutonomicAggregateOptimizeServerTask has already been scheduled to run.
         return;
      }

      // A configured start time selects a daily run at that time; otherwise the JVM-argument
      // delays are used.
      if (isAggregateOptimizeServerTaskConfiguredToRunAtFixedRate())
      {
         scheduleAggregateOptimizeServerTaskToRunAtFixedRate(serverTask);
      }
      else
      {
         scheduleAggregateOptimizeServerTaskToRunWithFixedDelay(serverTask);
      }         
   }
   
   /**
    * The first run waits until the next occurrence of the configured time, and every later run
    * starts one day after the previous start time.
    */
   private void scheduleAggregateOptimizeServerTaskToRunAtFixedRate(AutonomicAggregateOptimizeServerTask serverTask)
   {
      long initialDelayInMs = getInitialDelayForSchedulingAggregateOptimizeServerTaskToRunAtFixedRate();
      
      long periodInMs = MILLISECONDS_PER_DAY;
      
      scheduledExecutorService.scheduleAtFixedRate(serverTask, initialDelayInMs, periodInMs, TimeUnit.MILLISECONDS);      
      
      LOGGER.log
      (
         String.format
         (
            "Scheduled the %s for execution with an initial delay of %,d ms and period of %,d ms", 
            serverTask,
            initialDelayInMs,
            periodInMs
         )
      );
   }
   
   /**
    * Each subsequent run starts the given delay after the previous run finishes, so run length
    * shifts the timing.
    */
   private void scheduleAggregateOptimizeServerTaskToRunWithFixedDelay(AutonomicAggregateOptimizeServerTask serverTask)
   {
      long initialDelayInMs = JVMArguments.getAutonomicAggregateOptimizeServerTaskInitialDelay();
      long subsequentDelayInMs = JVMArguments.getAutonomicAggregateOptimizeServerTaskSubsequentDelay();
      
      scheduledExecutorService.scheduleWithFixedDelay(serverTask, initialDelayInMs, subsequentDelayInMs, TimeUnit.MILLISECONDS);      
      
      LOGGER.log
      (
         String.format
         (
            "Scheduled the %s for execution with an initial delay of %,d ms and subsequent delay of %,d ms", 
            serverTask,
            initialDelayInMs,
            subsequentDelayInMs
         )
      );
   }
   
   /**
    * Any start time other than the empty string selects fixed-rate daily scheduling.
    */
   public boolean isAggregateOptimizeServerTaskConfiguredToRunAtFixedRate()
   {
      return (! "".equals(rolapConfiguration.getAutomaticAggregateOptimizationStartTime()));
   }
   
   /**
    * Returns the milliseconds from now until the next occurrence of the configured HH:mm, e.g. at
    * 14:30:20.000 with start time 02:00 today's 02:00 has passed, so the target is tomorrow 02:00
    * and the delay is 41,380,000 ms.
    */
   private long getInitialDelayForSchedulingAggregateOptimizeServerTaskToRunAtFixedRate()
   {                   
      SimpleDateFormat dateFormatForFormatting = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");
   
      String startTime = rolapConfiguration.getAutomaticAggregateOptimizationStartTime();

      LOGGER.log
      (
         LogLevel.TRACE, 
         String.format
         (
            "Parsing the configuration parameter: name = %s, value = %s", 
            "qsAutomaticAggregateOptimizationStartTime",
            startTime
         )
      );
   
      // These defaults stay in effect when parsing fails, so an invalid start time makes the task
      // run daily at 00:00.
      int hourToScheduleTask = 0;
      int minuteToScheduleTask = 0;
      
      try
      {
         // Parse the start time parameter, and extract the hour and minute to schedule the 
         // AutonomicAggregateOptimizeServerTask to run every day at that time. Note that the lenient parameter is
         // set to false to ensure that the configuration parameter meets the required syntax.
         
         SimpleDateFormat dateFormatForParsing = new SimpleDateFormat("HH:mm");
         
         dateFormatForParsing.setLenient(false);
         
         // The parsed Date carries a default day rather than today; only its hour and minute are
         // used below.
         Date dateWithNonCurrentDayAndConfiguredTime = dateFormatForParsing.parse(startTime);
   
         LOGGER.log
         (
            LogLevel.TRACE, 
            String.format
            (
               "Created a Date object with a non-current day and the configured time: %s", 
               dateFormatForFormatting.format(dateWithNonCurrentDayAndConfiguredTime)
            ) 
         );
         
         // The Calendar is used only to read the hour of day and minute from the parsed Date in
         // the default time zone.
         Calendar calendarWithNonCurrentDayAndConfiguredTime = Calendar.getInstance();
         calendarWithNonCurrentDayAndConfiguredTime.setTime(dateWithNonCurrentDayAndConfiguredTime);
   
         LOGGER.log
         (
            LogLevel.TRACE, 
            String.format
            (
               "Created a Calendar object with a non-current day and the configured time: %s", 
               dateFormatForFormatting.format(calendarWithNonCurrentDayAndConfiguredTime.getTime())
            ) 
         );
   
         hourToScheduleTask = calendarWithNonCurrentDayAndConfiguredTime.get(Calendar.HOUR_OF_DAY);
         minuteToScheduleTask = calendarWithNonCurrentDayAndConfiguredTime.get(Calendar.MINUTE);
      }
      catch (Exception ex)
      {
         LOGGER.log
         (
            LogLevel.ERROR, 
            String.format
            (
               "An exception occurred parsing the configuration parameter: name = %s, value = %s", 
               "qsAutomaticAggregateOptimizationStartTime",
               startTime
            ),
            ex
         );       
      }
      
      LOGGER.log(LogLevel.TRACE, String.format("Using the hour: %d", hourToScheduleTask));
      LOGGER.log(LogLevel.TRACE, String.format("Using the minute: %d", minuteToScheduleTask));
      
      // Create a Calendar object with the current day and time. Next, create Calendar object with the current day
      // and the scheduled time at which to run the AutonomicAggregateOptimizeServerTask. Clear the fields smaller
      // than minutes because they will be insignificant in the calculation of the initial delay in milliseconds. If 
      // the current day's scheduled time of day has already occurred then default to the next day's scheduled time of 
      // day and increment the calendar by one day.
      
      Calendar calendarWithCurrentDayAndTime = Calendar.getInstance();

      LOGGER.log
      (
         LogLevel.TRACE, 
         String.format
         (
            "Created a Calendar object with the current day and time: %s", 
            dateFormatForFormatting.format(calendarWithCurrentDayAndTime.getTime())
         ) 
      );
      
      // Starts from the current date and time, then overwrites the time of day with the configured
      // hour and minute.
      Calendar calendarWithDayAndTimeToScheduleTask = Calendar.getInstance();
      calendarWithDayAndTimeToScheduleTask.set(Calendar.HOUR_OF_DAY, hourToScheduleTask);
      calendarWithDayAndTimeToScheduleTask.set(Calendar.MINUTE, minuteToScheduleTask);         
      // Clearing seconds and milliseconds makes the target exactly HH:mm:00.000, so the delay is
      // not skewed by the current time's seconds.
      calendarWithDayAndTimeToScheduleTask.clear(Calendar.SECOND);         
      calendarWithDayAndTimeToScheduleTask.clear(Calendar.MILLISECOND);         
      
      LOGGER.log
      (
         LogLevel.TRACE, 
         String.format
         (
            "Created a Calendar object with the current day and the scheduled time: %s", 
            dateFormatForFormatting.format(calendarWithDayAndTimeToScheduleTask.getTime())
         ) 
      );
      
      // If the target is already past today, for example 02:00 when it is 14:30, move it to
      // tomorrow so the delay is never negative.
      if (calendarWithDayAndTimeToScheduleTask.before(calendarWithCurrentDayAndTime))
      {
         calendarWithDayAndTimeToScheduleTask.add(Calendar.DAY_OF_MONTH, 1);

         LOGGER.log
         (
            LogLevel.TRACE, 
            String.format
            (
               "Adjusted the Calendar object with the scheduled time to the next day: %s", 
               dateFormatForFormatting.format(calendarWithDayAndTimeToScheduleTask.getTime())
            )
         );
      }
      
      long currentTimeInMs = calendarWithCurrentDayAndTime.getTimeInMillis();
      long scheduledTimeInMs = calendarWithDayAndTimeToScheduleTask.getTimeInMillis();
      
      // Both values are absolute epoch milliseconds, so the difference is the wait until the
      // target time, at most about one day.
      long initialDelayInMs = scheduledTimeInMs - currentTimeInMs;
      
      LOGGER.log
      (
         LogLevel.TRACE, 
         String.format
         (
            "Calculated the initial delay to be: %d - %d = %d ms", 
            scheduledTimeInMs,
            currentTimeInMs,
            initialDelayInMs
         ) 
      );
      
      return initialDelayInMs;
   }   
}
