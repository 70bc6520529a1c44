package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.management;

import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorState;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.Advisor;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.HighPrecisionStopWatch;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.TraceContext;
import com.norbevia.xqe.trace.XQELogger;

import java.util.concurrent.Callable;

/**
 * Polls the advisor every 30 seconds until its state is done, and stops it once the run time limit
 * in minutes has passed and it already holds a set of recommendations.
 */
public class AdvisorRunTimeLimitEnforcerTask implements Callable<Object>
{

   /**
    * The logger used by this class.
    */
   private static final XQELogger LOGGER = ROLAPLog.getLogger("ROLAPAggregateAdvisor.Management");

   /**
   * The number of milliseconds between checks on advisor state and run time.
   */
   private static final long SLEEP_TIME = 30L * 1000L;

   /**
    * The advisor to run the task for.
    */
   private Advisor advisor;

   /**
    * The session ID of the advisor run.
    */
   private String sessionID;

   /**
    * The advisor's run time limit in minutes.
    */
   private long runTimeLimit;

   /**
    * A stop watch to track the run time.
    */
   private HighPrecisionStopWatch stopWatch = new HighPrecisionStopWatch();

   /**
    * Creates an instance of this task with the given advisor, session ID, and
    * run time limit, and starts tracking the run time.
    * 
    * @param theAdvisor
    *           The advisor.
    * @param theSessionID
    *           The session ID of the run.
    * @param theRunTimeLimit
    *           The advisor's run time limit in minutes.
    */
   public AdvisorRunTimeLimitEnforcerTask(Advisor theAdvisor, String theSessionID, long theRunTimeLimit)
   {
      advisor = theAdvisor;
      sessionID = theSessionID;
      runTimeLimit = theRunTimeLimit;
      // The clock starts when the task is built, not when call runs, so any delay before
      // scheduling counts against the limit.
      stopWatch.start();
   }

   public Object call() throws Exception
   {
      TraceContext traceContext = TraceContext.enter();
      traceContext.addAttribute("rolapCube", advisor.getCubeName());
      try
      {
         LOGGER.log(String.format("The %s started.", this));
         enforceRunTimeLimit();
         LOGGER.log(String.format("The %s stopped.", this));
         return null;
      }
      finally
      {
         traceContext.exit();
      }
   }

   /**
    * Enforces the run time limit on the advisor.
    */
   private void enforceRunTimeLimit()
   {
      // The state is read again after every sleep; the loop also ends when the advisor finishes on
      // its own.
      for (AggregateAdvisorState state = advisor.getState(); !state.isDone(); state = advisor.getState())
      {
         long runTime = getRunTime();
         if (runTime >= runTimeLimit)
         {
            // A run over the limit is stopped only while it is optimizing, so that a set of
            // recommendations exists. Before that it keeps running past the limit, with no upper
            // bound.
            if (state.isOptimizing())
            {
               LOGGER.log(String.format("The advisor exceeded the run time limit of %d minute(s), and it has a set of recommendations.  It will be stopped.", runTimeLimit));
               advisor.stop(sessionID, AdvisorCancelReason.RUN_TIME_LIMIT_REACHED);
               // Marking the advisor COMPLETED after the stop lets it report a usable result
               // instead of a cancelled one.
               advisor.setState(AggregateAdvisorState.COMPLETED);
               break;
            }
            else
            {
               LOGGER.log(LogLevel.TRACE, String.format("The advisor exceeded the run time limit of %d minute(s), but it does not have a set of recommendations.  It will be allowed to continue to run until it has a set of recommendations.", runTimeLimit));
            }
         }
         try
         {
            Thread.sleep(SLEEP_TIME);
         }
         catch (InterruptedException ex)
         {
            LOGGER.log(String.format("The %s was interrupted.", this));
            // Interruption ends the task without restoring the thread's interrupt flag, and the
            // advisor keeps running.
            break;
         }
      }
   }

   /**
    * Returns the run time of the advisor in minutes, measured since this task
    * was created.
    * 
    * @return The run time of the advisor in minutes.
    */
   private long getRunTime()
   {
      return stopWatch.getElapsedTimeInMinutes();
   }

   @Override
   public String toString()
   {
      return "task that enforces the run time limit of the advisor";
   }

}
