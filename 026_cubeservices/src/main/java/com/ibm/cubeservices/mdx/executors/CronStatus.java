package com.ibm.cubeservices.mdx.executors;

import com.norbevia.cubics.providers.cubingservices.model.CSMetaCube;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.logger.LogCommon;
import com.ibm.cubeservices.mdx.security.SecCommon;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * CronStatus maintains the current state of CronTab. It handles a ConcurrentLinkedQueue that houses
 * the jobs that we're watching.
 */
public class CronStatus
{
   final static public int FLAGS_CREATED = 0x00000001;
   final static public int FLAGS_EXECUTED = 0x00000002;
   final static public int FLAGS_REJECTED = 0x00000004;
   final static public int FLAGS_SCHEDULED = 0x00000008;
   final static public int FLAGS_STARTED = 0x00000010;
   final static public int FLAGS_STOPPED = 0x00000020;
   final static public int FLAGS_CANCELLED = 0x00000040;
   final static public int FLAGS_UNKNOWN = 0x00000080;
   final static public int FLAGS_SHUTDOWN = 0x00000100;
   final static public int FLAGS_CLOSED = 0x00000200;
   final static public int FLAGS_TERMINATED = 0x00000400;
   final static public int FLAGS_ENTERED = 0x00000800;
   final static public int FLAGS_RUNNING = 0x00001000;

   /**
    * Bit set built from the FLAGS_* masks; setStatus ORs flags in and resetStatus clears them, so
    * several states can hold at once, e.g. FLAGS_CREATED | FLAGS_RUNNING = 0x1001.
    */
   private static volatile int status;
   private static CronCommon cronCommon;
   private static Date timeCreated;
   private static Date timeClosed;
   private static AtomicInteger scheduleNo;
   private static AtomicInteger removedSchedules;
   private static ConcurrentLinkedQueue<Crontab> jobList;
   private static int callNumber;

   public CronCommon getCronSys() {
      return cronCommon;
   }

   /**
    * Every construction replaces the shared static queue, counters and timestamps, dropping any
    * schedules held so far; only the first non-null CronCommon is kept.
    */
   public CronStatus(CronCommon p_cronCommon) {
      timeCreated = new Date();
      timeClosed = timeCreated;
      scheduleNo = new AtomicInteger(0);
      removedSchedules = new AtomicInteger(0);
      callNumber = 0;

      jobList = new ConcurrentLinkedQueue<Crontab>();

      // Crontab's constructor reads cronCommon, so a CronStatus must be built before any Crontab
      // is created.
      if (cronCommon == null) {
         cronCommon = p_cronCommon;
      }

      // Assignment rather than setStatus, so any flags left by an earlier instance are wiped.
      status = FLAGS_CREATED;
   }

   /**
    * The Crontab structure is the request artifact for what we watch over. This is the work item by
    * which we control things.
    */
   public static class Crontab {		
      /**
       * The constants that control the timing
       */
      final public static int DUMMY_SCHEDULE = -1;
      final public static int DUMMY_INTERVAL = -1;
      final public static int THIS_STATION = 1; 
      final public static int QUERY_STATION = 2;
      final public static int LOADER_STATION = 3;

      // schedule types
      final public static int HOURLY_TYPE = 0; 
      final public static int REGULAR_TYPE = -1; 
      final public static int DAILY_TYPE = 1;
      final public static int WEEKLY_TYPE = 2;
      final public static int MONTHLY_TYPE = 3;

      private int scheduleNo;
      private int scheduleType;			// 0 is reserved for hourly, -1 is reserved for regular
      private boolean enabled;
      private int targetStation;
      private boolean lockTheStation;		
      private Calendar refreshCalendar;
      // the calendar field that the increment is applied to
      private int refreshField;	
      // if this is not positive the schedule is removed (unless it's regular)
      private int refreshIncrement;
      private String runAsUser;	
      private int runAsUserId;
      private FutureTask<Session> cronJob;
      private String paramString;
      private String jobName;

      /**
       * Requires the static cronCommon to be set already, because the run-as user and id are read
       * from it here.
       */
      Crontab() {
         scheduleNo = DUMMY_SCHEDULE;
         scheduleType = HOURLY_TYPE;
         enabled = true;
         targetStation = THIS_STATION;
         lockTheStation = true;
         refreshCalendar = new GregorianCalendar();
         refreshField = Calendar.MINUTE;
         refreshIncrement = 0;
         runAsUser = cronCommon.getCronUser();
         runAsUserId = cronCommon.getCronUserID();
         cronJob = null;
         paramString = "";
         jobName = "";
      }
      public int getScheduleNumber(){
         return this.scheduleNo;
      }
      public void setScheduleNumber(int num){
         this.scheduleNo = num;
      }
      public int getScheduleType() {
         return this.scheduleType;
      }
      public void setScheduleType(int type) {
         this.scheduleType = type;
      }

      public boolean isEnabled(){
         return enabled;
      }
      public void setEnabled(boolean onOff){
         this.enabled = onOff;
      }
      public boolean isJobForHere(){
         return (this.targetStation == THIS_STATION);
      }
      public boolean isQueryJob(){
         return (this.targetStation == QUERY_STATION);
      }
      public boolean isLoaderJob(){
         return (this.targetStation == LOADER_STATION);
      }
      public void setJobForHere(){
         this.targetStation = THIS_STATION;
      }
      public void setQueryJob(){
         this.targetStation = QUERY_STATION;
      }
      public void setLoaderJob(){
         this.targetStation = LOADER_STATION;
      }
      public boolean getLockStation(){
         return lockTheStation;
      }
      public void setLockStation(boolean onOff){
         this.lockTheStation = onOff;
      }
      public Calendar getCalendar() {
         return refreshCalendar;
      }
      public void setCalendar(Calendar cal) {
         this.refreshCalendar = cal;
      }
      public int getRefreshField() {
         return refreshField;
      }
      public void setRefreshField(int rf){
         this.refreshField = rf;
      }
      public int getRefreshIncrement(){
         return refreshIncrement;
      }
      public void setRefreshIncrement(int increment){
         this.refreshIncrement = increment;
      }
      public String getRunAsUser(){
         return runAsUser;
      }
      public void setRunAsUser(String user){
         this.runAsUser = user;
      }
      public int getRunAsUserId(){
         return runAsUserId;
      }
      public void setRunAsUserId(int id){
         this.runAsUserId = id;
      }
      public FutureTask<Session> getJob() {
         return cronJob;
      }
      public void setJob(FutureTask<Session> job) {
         this.cronJob = job;
      }
      public String getParamString() {
         return paramString;
      }
      public void setParamString(String param) {
         this.paramString = param;
      }
      public String getJobName() {
         return jobName;
      }
      public void setJobName(String name) {
         this.jobName = name;
      }

      /**
       * Computes the delay until the next run, advancing the calendar by the refresh increment
       * until the wakeup time lies in the future. Returns -1 if the delay exceeds the given
       * interval, or if the schedule has no further runs and has been removed.
       */
      protected long getDelayTime(long interval) {		
         // Default one-second delay; a regular schedule always uses it, and it is also kept when
         // the increment is not positive.
         long sleepybyTime = 1000;
         Date curTime = new Date(); 
         traceTime("current time", curTime);
         Date nextWakeupTime = refreshCalendar.getTime();
         // Regular schedules ignore the calendar and the increment and wake again after one second
         // each time.
         if (scheduleType == REGULAR_TYPE) {
            nextWakeupTime = new Date();
            traceTime("next regular wakeup call", nextWakeupTime);
            traceInterval("regular sleep interval", sleepybyTime);	
         } else {
            // Only a positive increment can move the wakeup forward; with zero or less the loop
            // would never end, so it is skipped.
            if (refreshIncrement > 0) { 
               traceTime("next scheduled wakeup call", nextWakeupTime);
               sleepybyTime = nextWakeupTime.getTime() - curTime.getTime();
               traceInterval("current scheduled sleep interval", sleepybyTime);
               // Rolls the calendar forward in whole increments until the next wakeup is no longer
               // in the past. Example: a daily job at 02:00 checked at 09:30 moves to 02:00 the
               // next day, a delay of 16.5 hours in milliseconds. The calendar is changed for
               // good.
               while (sleepybyTime < 0) { 
                  refreshCalendar.add(refreshField, refreshIncrement);
                  nextWakeupTime = refreshCalendar.getTime();
                  traceTime("correcting scheduled wakeup call", nextWakeupTime);
                  sleepybyTime = nextWakeupTime.getTime() - curTime.getTime();
                  traceInterval("correcting scheduled sleep interval", sleepybyTime);
               } 
               traceInterval("correct sleep interval", sleepybyTime);
            }
         }
         if (CronCommon.traceEnabled()) {
            cronCommon.getLog().print(1934, jobName, nextWakeupTime);
         }
         // A delay longer than the caller's interval means no run in this window, and the schedule
         // stays on the list.
         if (sleepybyTime > interval) {
            // the next run does not fall within this interval
            return DUMMY_SCHEDULE;
         }
         // Non-regular schedules with no positive increment run once and are then removed from the
         // shared list, even though a delay was computed.
         if ((scheduleType != REGULAR_TYPE) && (refreshIncrement <= 0)) { 
            // there is nothing more to do for this job so we remove it
            CronStatus cronStatus = cronCommon.getScheduleStatus();
            // A false result means another caller already removed this number, or it was
            // renumbered; only the log message differs.
            if (cronStatus.removeSchedule(scheduleNo)){
               cronCommon.getLog().print(90129, scheduleNo, jobName);
            }  else {
               cronCommon.getLog().print(90128, scheduleNo, jobName);
            }
            return DUMMY_SCHEDULE;
         }
         return sleepybyTime;
      }

      // utility methods for tracing
      private void traceTime(String label, Date date) {
         if (CronCommon.traceEnabled()) {
            String message = String.format("%s : %tc", label, date);
            cronCommon.getLog().printASCII(1955, scheduleNo, scheduleType, jobName, message);
         }
      }
      private void traceInterval(String label, long value) {
         if (CronCommon.traceEnabled()) {
            String message = String.format("%s : %d", label, value);
            cronCommon.getLog().printASCII(1955, scheduleNo, scheduleType, jobName, message);
         }
      }

   }

   /**
    * Sets the state of the Cron subsystem
    */
   public static synchronized void setStatus(int p_status){
      // The read-modify-write is done under the class lock, shared with resetStatus, so flags set
      // at once by different threads are all kept.
      status |= p_status;
   }

   /**
    * Gets the state of the Cron subsystem
    */
   public static int getStatus() {
      return status;
   }

   /**
    * Clears the given state flags of the Cron subsystem
    */
   public static synchronized void resetStatus(int p_status) {
      status &= ~p_status;
   }

   /**
    * Test the state of the Cron subsystem
    */
   public static boolean isStatus(int p_status) {
      return ((status & p_status) != 0);
   }

   // The following is a set of status operations on the subsystem

   /**
    * Set the time stamp
    */
   public static void setTime() {
      timeClosed = new Date();
   }

   /**
    * Get the time of start of Cron subsystem 
    */
   public static Date getStartTime() {
      return timeCreated;
   }

   /**
    * Get the time of end of Cron subsystem 
    */
   public static Date getEndTime() {
      return timeClosed;
   }

   /**
    * Is the Cron service running
    */
   public static boolean isRunning() {
      return (isStatus(FLAGS_RUNNING));
   }

   /**
    * Set the Cron service running
    */
   public static void setRunning() {
      setStatus(FLAGS_RUNNING);
   }

   /**
    * Set the Cron service stopped
    */
   public static void setStopped() {
      resetStatus(FLAGS_RUNNING);
   }

   /**
    * Is there a waiting job to handle
    */
   public static boolean isEntered() {
      return (isStatus(FLAGS_ENTERED));
   }

   /**
    * Is there no waiting job to handle
    */
   public static boolean isExited() {
      return !isEntered();
   }

   /**
    * Indicate absence of waiting job
    */
   public static void setExited() {
      resetStatus(FLAGS_ENTERED);
   }

   /**
    * Indicate presence of waiting job
    */
   public static void setEntered() {
      setStatus(FLAGS_ENTERED);
   }

   /**
    * Has this subsystem ever been closed
    */
   public static boolean isClosed() {
      return (isStatus(FLAGS_CLOSED));
   }

   public static void setClosed() {
      setStatus(FLAGS_CLOSED);
   }
   /**
    * Check if this is the first call, to start supervision
    */
   protected static boolean firstCall() {
      return (callNumber == 0); // If this number is 0, then never been called before for this queue
   }

   /**
    * Call when incoming Cron process is activated get the new number of processing requests This
    * represents the current calling number being activated.
    */
   protected static void incrementCallNo() {
      // Stops at Integer.MAX_VALUE and restarts at 1, never 0, so firstCall stays false after the
      // wrap.
      if (callNumber < Integer.MAX_VALUE) {
         callNumber++;
      }
      else { 
         // the counter wraps around
         callNumber = 1;
         cronCommon.getLog().print(90123, Integer.MAX_VALUE);
      }
   }

   /**
    * Get the number of Cron processes started
    */
   protected static int getJobsStarted() {
      return callNumber;
   }

   /**
    * Generate the next Cron process for the Cron service So that the engine to process all the
    * parameter strings that come in receive a unique ordinal in a sequential manner so that they can
    * be uniquely identified. This only counts up to Integer.MAX_VALUE. When it has finished this it
    * retrenches
    */
   private static int getNextScheduleNo() {
      // getAndIncrement returns the old value, so the number handed out is the incremented one;
      // the first schedule gets 1.
      int numOfRequests = scheduleNo.getAndIncrement();
      // On reaching Integer.MAX_VALUE the queued schedules are numbered again from 0 in queue
      // order, and the counter continues from the last of them. Example: with three queued
      // schedules they become 0, 1 and 2, and the next number given out is 2, the same as the last
      // queued one.
      if (numOfRequests == Integer.MAX_VALUE) {
         // renumber the schedules from zero
         int ordinal = -1;
         Iterator<Crontab> schedules = jobList.iterator();
         while (schedules.hasNext()) {
            Crontab e = schedules.next();
            ordinal++;
            e.setScheduleNumber(ordinal);
         }
         // With an empty queue ordinal stays -1, so the returned number equals DUMMY_SCHEDULE and
         // the caller sees the schedule as not scheduled.
         scheduleNo.set(ordinal);
         cronCommon.getLog().print(90122, Integer.MAX_VALUE, ordinal);
         return ordinal;
      }
      // Derived from this caller's own getAndIncrement result, so concurrent adds get distinct
      // numbers.
      return (numOfRequests + 1);
   }

   /**
    * Handles the event of never adding this process to the Cron service
    * 
    * The reason for this is that some services will not be scheduled.
    * This method explicitly handles this, it makes the code a little less ambiguous.
    */
   protected static int getNotScheduled() {
      return Crontab.DUMMY_SCHEDULE;
   }

   /**
    * Handle to decide whether a job was scheduled (not '-1' for yes, '-1' for no) A convenience
    * method to decide whether a schedule was set up or not
    */
   protected static boolean isScheduled(int scheduleOrdinal) {
      // Only -1 means not scheduled; any other value, 0 included, counts as scheduled.
      return (scheduleOrdinal != Crontab.DUMMY_SCHEDULE);
   }

   /**
    * Call when incoming Crontab schedule is activated get the new number of processing schedules
    */
   protected static int getNumProcessed() {
      // Reports the counter, which renumbering resets; it is not the count of schedules added over
      // time.
      return scheduleNo.get();
   }
   
   /**
    * Call when incoming Crontab schedule is activated get the new number of removed schedules
    */
   protected static int getNumRemoved() {
      return removedSchedules.get();
   }

   /**
    * Get the number of current schedules on the list
    */
   protected static int getNumSchedules() {
      return (jobList.size());
   }

   /**
    * Push a schedule through the Cron subsystem
    */
   private static int addSchedule(Crontab entry) {
      int ordinal = getNextScheduleNo();
      entry.setScheduleNumber(ordinal);
      // ConcurrentLinkedQueue.add always returns true, so the DUMMY_SCHEDULE return below is not
      // reached in practice.
      if (jobList.add(entry)) {
         return ordinal;
      }
      return Crontab.DUMMY_SCHEDULE;
   }

   /**
    * Delete a schedule from the Cron subsystem, because it's either done or failed
    */
   protected static boolean removeSchedule(int ordinal) {
      Crontab scheduleToRemove = null;
      Iterator<Crontab> schedules = jobList.iterator();
      // Stops at the first match; if renumbering left duplicate numbers, only the earliest entry
      // in the queue is taken.
      while (schedules.hasNext() && scheduleToRemove == null) {
         Crontab e = schedules.next();
         if (e.getScheduleNumber() == ordinal) {
            scheduleToRemove = e;
         }
      }
      if (scheduleToRemove != null) {
            // Counted before the remove, so the removed count rises even if another thread took
            // the entry first and remove returns false.
            removedSchedules.incrementAndGet();
         return (jobList.remove(scheduleToRemove));
      }
      return false;
   }

   /**
    * Get the current set of schedules that are represented by the queue for the Cron service
    */
   protected static Object[] getJobs() {
      return jobList.toArray();
   }

   /**
    * Schedule the default regular job, using the security wakeup interval as its refresh increment.
    */
   protected static int setScheduled() {
      Crontab cronJob = new Crontab();
      cronJob.setScheduleType(CronStatus.Crontab.REGULAR_TYPE);
      cronJob.setJobForHere();
      cronJob.setLockStation(false);
      cronJob.setRunAsUser(cronCommon.getCronUser());
      cronJob.setRunAsUserId(cronCommon.getCronUserID());
      cronJob.setJobName("Default Schedule");
      cronJob.setJob(null);
      // The wakeup interval is cut to int; values beyond the int range do not stay as they were.
      // For this regular job the increment has no effect on the delay.
      int reAuthTime = new Long(cronCommon.getSec().getWakeupInterval()).intValue();
      cronJob.setRefreshIncrement(reAuthTime);
      return addSchedule(cronJob);
   }

   /**
    * Schedule loading of a cube according to the schedule settings of its metadata.
    */
   protected static int setScheduled(CSMetaCube metacube) {
      // Disabled cubes get no Crontab and no schedule number.
      if (!metacube.getScheduleEnabled()) {
         return getNotScheduled();
      }
      Crontab cronJob = new Crontab();
      cronJob.setLoaderJob();
      cronJob.setLockStation(true);		
      cronJob.setScheduleType(metacube.getScheduleType());			
      Calendar cal = cronJob.getCalendar();
      switch (cronJob.getScheduleType()) {
      case CronStatus.Crontab.HOURLY_TYPE:
         int hh = metacube.getHour();
         int mm = metacube.getMinute();
         // Hourly interval in minutes: 1 hour 30 gives 90. It starts from the current time and is
         // not aligned to a clock time.
         int timeInterval = (hh * 60) + mm;
         cronJob.setRefreshIncrement(timeInterval);
         cronJob.setRefreshField(Calendar.MINUTE);
         break;
      case CronStatus.Crontab.DAILY_TYPE:
         int ss=0;
         mm = metacube.getDayMinute();
         hh = metacube.getDayHour();
         int dd = metacube.getDayIncrement();
         // Seconds are cleared but milliseconds keep the creation time's value, so the wakeup can
         // lie up to a second after the set minute.
         cal.set(Calendar.SECOND, ss);
         cal.set(Calendar.MINUTE, mm);						
         cal.set(Calendar.HOUR_OF_DAY, hh);		
         cronJob.setRefreshIncrement(dd);
         cronJob.setRefreshField(Calendar.DAY_OF_YEAR);
         break;
      case CronStatus.Crontab.WEEKLY_TYPE:
         cal.set(Calendar.SECOND, 0);
         cal.set(Calendar.MINUTE, metacube.getWeekMinute());				
         cal.set(Calendar.HOUR_OF_DAY, metacube.getWeekHour());		
         // Sets the weekday inside the current week, which can lie in the past; getDelayTime then
         // moves it forward by whole increments.
         cal.set(Calendar.DAY_OF_WEEK, metacube.getWeekDay());
         // Sets the week field to the value it already reads, which fixes the week before the
         // weekday is resolved.
         cal.set(Calendar.WEEK_OF_YEAR, cal.get(Calendar.WEEK_OF_YEAR));	
         cronJob.setRefreshIncrement(metacube.getWeekIncrement());
         cronJob.setRefreshField(Calendar.WEEK_OF_YEAR);	
         break;
      case CronStatus.Crontab.MONTHLY_TYPE:
         cal.set(Calendar.SECOND, 0);
         cal.set(Calendar.MINUTE, metacube.getMonthMinute());
         cal.set(Calendar.HOUR_OF_DAY, metacube.getMonthHour());		
         // Day of month is set in the current month. With a lenient GregorianCalendar a day past
         // the month's end rolls into the next month, e.g. 31 in a 30-day month becomes the 1st.
         cal.set(Calendar.DAY_OF_MONTH, metacube.getMonthDay());	
         cronJob.setRefreshIncrement(metacube.getMonthIncrement());	
         cronJob.setRefreshField(Calendar.MONTH);					
         break;
      // Unknown types, the regular type among them, are refused here, so cube loads are never
      // regular.
      default:
         return getNotScheduled();
      }
      // Runs as the current local session's user when there is one, otherwise as the cron user.
      Session s = cronCommon.getCommon().getLocal();
      if (s == null) {
         cronJob.setRunAsUser(cronCommon.getCronUser());
         cronJob.setRunAsUserId(cronCommon.getCronUserID());
      }
      else {
         cronJob.setRunAsUser(s.getUserName());
         cronJob.setRunAsUserId(s.getUserID());
      }			
      String n = metacube.getCubeName();
      cronJob.setParamString(n);
      cronJob.setJobName("Load Cube: " + n);
      // The load task is created now but only started later by whoever runs the schedule.
      cronJob.setJob(cronCommon.getLoaderService().produceDelayedLoadTask(n));
      return addSchedule(cronJob);
   }

}
