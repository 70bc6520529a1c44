package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.management;

import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorOptionName;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorPropertyName;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorRecommendationSource;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPBaseCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.Advisor;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.AdvisorRecommendTask;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.AdvisorRecommendations;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.AdvisorTrace;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.Aggregate;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log.QuerySummaryInfoLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log.QuerySummaryInfoLogger;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.recommendation.RecommendationFileUtility;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.aggregate.AutonomicAggregateLoadManagerCubeTask;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.TraceContext;
import com.norbevia.xqe.trace.XQELogger;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Cube task that waits for the in-memory aggregates to load, runs the advisor on the workload log
 * only, saves the in-memory recommendations to the content store and then loads them. A cancel at
 * any point makes the later steps do nothing.
 */
public class AutonomicAggregateOptimizeCubeTask implements AutonomicAggregateCubeTask
{

   /**
    * The time in milliseconds for the cube task to wait for in-memory
    * aggregates to load.
    */
   private static final long TIME_TO_WAIT_IN_MS = 60L * 1000L; // 1 minute

   /**
    * The frequency for logging messages when waiting for in-memory aggregates
    * to load. The value of 30 causes the messages to be logged once every 30
    * minutes.
    */
   private static final int LOG_WAIT_FREQUENCY = 30;

   /**
    * The run time limit for the advisor executed by this task in minutes. When
    * the execution time of the advisor for a cube hits this limit, then the
    * advisor is stopped.
    */
   private static final int ADVISOR_RUN_TIME_LIMIT_IN_MIN = 24 * 60; // 24 hours

   /**
    * The number of bytes in each megabyte.
    */
   private static final long BYTES_PER_MB = 1L * 1024L * 1024L;
   
   private static final int MILLISECONDS_PER_SECOND = 1000;

   /**
    * The logger used by this class.
    */
   private static final XQELogger ADVISOR_MANAGEMENT_LOGGER = ROLAPLog.getLogger("ROLAPAggregateAdvisor.Management");

   /**
    * The logger used by this class to log messages about the optimization of
    * aggregates.
    */
   private static final XQELogger AUTOMATIC_AGGREGATE_OPTIMIZATION_LOGGER = ROLAPLog.getLogger("ROLAPCubes.AutomaticAggregateOptimization");
   
   /**
    * The locale for the log messages.
    */
   private static final Locale LOG_MESSAGE_LOCALE = XQEMessages.getCurrProductLocale();

   /**
    * The ROLAP cube whose aggregates are optimized by the cube task.
    */
   private ROLAPBaseCube cube;

   /**
    * The advisor used by the cube task to optimize the aggregates of the cube.
    */
   private Advisor advisor;

   /**
    * The flag that indicates whether the execution of this task was canceled.
    */
   private boolean canceled;

   /**
    * Creates an instance of this cube task.
    * 
    * @param theCube
    *           The ROLAP cube whose aggregates are optimized by the cube task.
    */
   public AutonomicAggregateOptimizeCubeTask(ROLAPBaseCube theCube)
   {
      cube = theCube;
   }

   /**
    * Checks whether the execution of this task has been canceled.
    * 
    * @return True, if the execution of this task has been canceled,
    *         false if the execution of this task has not been canceled.
    */
   private boolean isCanceled()
   {
      return canceled;
   }

   public void run()
   {
      String cubeName = cube.getName();
      TraceContext traceContext = TraceContext.enter();
      traceContext.addAttribute("rolapCube", cubeName);
      try
      {
         ADVISOR_MANAGEMENT_LOGGER.log(String.format("The %s started.", this));
         boolean isAggregateOptimizeServerTaskConfiguredToRunAtFixedRate = AutonomicAggregateTaskManager.getInstance().isAggregateOptimizeServerTaskConfiguredToRunAtFixedRate();
         if (isAggregateOptimizeServerTaskConfiguredToRunAtFixedRate)
         {
            AUTOMATIC_AGGREGATE_OPTIMIZATION_LOGGER.log(XQEMessages.getMessage(XQEMessageKeys.RAO_ServerStartedOptimizingAggregates, LOG_MESSAGE_LOCALE, cubeName));
         }
         // This step comes first so the advisor runs with the current aggregates already loaded;
         // cancellation during the wait leaves the later steps with nothing to do.
         waitForInMemoryAggregatesToLoad();
         AdvisorRecommendations advisorRecommendations = runAdvisor();
         // Saving comes before loading so the stored XML matches what gets loaded. Both steps are
         // skipped when the recommendations are null or empty.
         saveInMemoryAggregateRecommendations(advisorRecommendations);
         loadInMemoryAggregates(advisorRecommendations);
         ADVISOR_MANAGEMENT_LOGGER.log(String.format("The %s stopped.", this));
         if (isAggregateOptimizeServerTaskConfiguredToRunAtFixedRate)
         {
            AUTOMATIC_AGGREGATE_OPTIMIZATION_LOGGER.log(XQEMessages.getMessage(XQEMessageKeys.RAO_ServerStoppedOptimizingAggregates, LOG_MESSAGE_LOCALE, cubeName));
         }
      }
      finally
      {
         traceContext.exit();
      }
   }

   /**
    * Runs the advisor for this cube and returns the recommendations.
    * 
    * @return The recommendations or null if this task is canceled.
    * @throws XQERuntimeException
    *            If running the advisor fails.
    */
   private AdvisorRecommendations runAdvisor()
   {
      try
      {
         advisor = createAdvisor();
         String sessionID = advisor.getProperty(AggregateAdvisorPropertyName.SESSION_ID);
         // The advisor field is assigned before this check, so a cancel that arrives from here on
         // can also stop the advisor run.
         if (isCanceled())
         {
            return null;
         }
         long startTime = System.currentTimeMillis();
         AdvisorRecommendTask advisorRecommendTask = new AdvisorRecommendTask(advisor, sessionID);
         ADVISOR_MANAGEMENT_LOGGER.log(String.format("Calling the %s", advisorRecommendTask));
         // Runs on the current thread and blocks until the advisor finishes or is stopped.
         advisorRecommendTask.call();
         ADVISOR_MANAGEMENT_LOGGER.log(String.format("The %s completed.", advisorRecommendTask));
         if (isCanceled())
         {
            return null;
         }
         AdvisorRecommendations advisorRecommendations = advisor.getRecommendations();
         if (!advisorRecommendationsContainInMemoryAggregates(advisorRecommendations))
         {
            ADVISOR_MANAGEMENT_LOGGER.log(LogLevel.WARN, "The advisor did not recommend any in-memory aggregates.");
         }
         else
         {
            // Whole seconds, truncated; the message reports the start as a local 12-hour time.
            long elapsedTime = (System.currentTimeMillis() - startTime) / MILLISECONDS_PER_SECOND;
            String elapsedTimeString = String.format(LOG_MESSAGE_LOCALE, "%,d", elapsedTime);
            SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss a", LOG_MESSAGE_LOCALE);
            String startTimeString = dateFormat.format(new Date(startTime));
            AUTOMATIC_AGGREGATE_OPTIMIZATION_LOGGER.log(XQEMessages.getMessage(XQEMessageKeys.RAO_AdvisorAnalyzedCube, LOG_MESSAGE_LOCALE, cube.getName(), startTimeString, elapsedTimeString));            
         }
         return advisorRecommendations;
      }
      catch (Exception ex)
      {
         // Checked exceptions from the advisor are rethrown as the runtime exception type, so they
         // reach run without a catch.
         throw XQERuntimeException.wrap(ex);
      }
   }

   /**
    * Waits for the in-memory aggregates to load into the aggregate cache.
    */
   private void waitForInMemoryAggregatesToLoad()
   {
      int waitCount = 0;
      boolean loaded = false;
      while(!loaded && !isCanceled())
      {
         try
         {
            if (waitCount % LOG_WAIT_FREQUENCY == 0)
            {
               ADVISOR_MANAGEMENT_LOGGER.log(LogLevel.TRACE, "Waiting for the in-memory aggregates to load");
            }
            ++waitCount;
            cube.waitForInMemoryAggregatesToLoad(TIME_TO_WAIT_IN_MS);
            loaded = true;
         }
         catch (XQERuntimeException ex)
         {
            // Only the "not loaded yet" timeout is retried; any other failure ends the task.
            if (ex.getMessageKey() != XQEMessageKeys.ROL_InMemoryAggregatesAreNotLoaded)
            {
               throw ex;
            }
         }
      }
   }

   /**
    * Saves the in-memory aggregate recommendations as XML to the content store
    * if they are made by the advisor.
    * 
    * @param advisorRecommendations
    *           The recommendations made by the advisor or null if the advisor
    *           is not run to completion.
    */
   private void saveInMemoryAggregateRecommendations(AdvisorRecommendations advisorRecommendations)
   {
      if (!isCanceled() && advisorRecommendationsContainInMemoryAggregates(advisorRecommendations))
      {
         ADVISOR_MANAGEMENT_LOGGER.log("Saving the in-memory aggregate XML to the content store");
         List<Aggregate> inMemoryAggregates = advisorRecommendations.getInMemoryAggregates();
         ADVISOR_MANAGEMENT_LOGGER.log(String.format("%nIn-memory aggregates:%n%n%s", AdvisorTrace.toTraceString(inMemoryAggregates)));
         StringWriter inMemoryAggregateXMLStringWriter = new StringWriter();
         advisorRecommendations.getInMemoryRecommendationsAsXML(inMemoryAggregateXMLStringWriter);
         String inMemoryAggregateXMLString = inMemoryAggregateXMLStringWriter.toString();
         cube.saveInMemoryAggregateXML(inMemoryAggregateXMLString);
      }
   }

   /**
    * Autonomically loads the in-memory aggregates if the advisor is run to
    * completion and the advisor recommends in-memory aggregates.
    * 
    * @param advisorRecommendations
    *           The recommendations made by the advisor or null if the advisor
    *           is not run to completion.
    */
   private void loadInMemoryAggregates(AdvisorRecommendations advisorRecommendations)
   {
      if (!isCanceled() && advisorRecommendationsContainInMemoryAggregates(advisorRecommendations))
      {
         ADVISOR_MANAGEMENT_LOGGER.log("Loading the in-memory aggregates autonomically");
         AutonomicAggregateLoadManagerCubeTask autonomicAggregateLoadManagerCubeTask = new AutonomicAggregateLoadManagerCubeTask(cube);
         cube.loadInMemoryAggregatesAutonomically(autonomicAggregateLoadManagerCubeTask);
      }
   }

   public void cancel()
   {
      // The flag is set before the advisor is stopped, so after the stopped advisor returns,
      // runAdvisor sees the cancel and returns null.
      canceled = true;
      if (advisor != null)
      {
         String sessionID = advisor.getProperty(AggregateAdvisorPropertyName.SESSION_ID);
         advisor.stop(sessionID, AdvisorCancelReason.CANCEL_REQUEST);
      }
   }

   /**
    * Creates an instance of the advisor and initializes its properties, run
    * options, workload log, and backup setting.
    * 
    * @return The advisor.
    */
   private Advisor createAdvisor()
   {
      Advisor advisorInstance = new Advisor(cube, createAdvisorRunProperties(), createAdvisorRunOptions());
      // The cast requires the cube's workload logger to be a QuerySummaryInfoLogger; any other
      // type throws ClassCastException.
      QuerySummaryInfoLogger querySummaryInfoLogger = (QuerySummaryInfoLogger) cube.getWorkloadLogger();
      QuerySummaryInfoLog querySummaryInfoLog = querySummaryInfoLogger.getQuerySummaryInfoLog();
      advisorInstance.setQuerySummaryInfoLog(querySummaryInfoLog);
      advisorInstance.setStoreBackupResults(true);
      return advisorInstance;
   }

   /**
    * Creates the advisor run properties.
    * 
    * @return The advisor run properties.
    */
   private Properties createAdvisorRunProperties()
   {
      Properties properties = new Properties();
      String cubeName = cube.getName();
      String recommendationID = RecommendationFileUtility.generateRecommendationID();
      // The session ID and the recommendation ID are the same value, so stopping by session
      // reaches this run.
      String sessionID = recommendationID;
      long startTime = System.currentTimeMillis();
      // The name uses a 24-hour timestamp with a zone; it is not the same as the 12-hour format
      // used in the log message.
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");
      String recommendationName = XQEMessages.getMessage(XQEMessageKeys.RLU_AutonomicAdvisorRecommendationName, XQEMessages.getCurrProductLocale(), cubeName, dateFormat.format(new Date(startTime)));
      properties.setProperty(AggregateAdvisorPropertyName.CUBE_NAME.toString(), cubeName);
      properties.setProperty(AggregateAdvisorPropertyName.RECOMMENDATION_ID.toString(), recommendationID);
      properties.setProperty(AggregateAdvisorPropertyName.RECOMMENDATION_NAME.toString(), recommendationName);
      properties.setProperty(AggregateAdvisorPropertyName.RECOMMENDATION_SOURCE.toString(), AggregateAdvisorRecommendationSource.SERVER.toString());
      properties.setProperty(AggregateAdvisorPropertyName.SESSION_ID.toString(), sessionID);
      properties.setProperty(AggregateAdvisorPropertyName.START_TIME.toString(), String.valueOf(startTime));
      properties.setProperty(AggregateAdvisorPropertyName.USER_ID.toString(), "Vendor_System");
      return properties;
   }

   /**
    * Creates the advisor run options.
    * 
    * @return The advisor run options.
    */
   private Map<String, String> createAdvisorRunOptions()
   {
      Map<String, String> options = new HashMap<String, String>();
      // A limit of 0 for in-database aggregates means only in-memory aggregates are recommended.
      options.put(AggregateAdvisorOptionName.IN_DATABASE_AGGREGATES_LIMIT.toString(), String.valueOf(0));
      // The cache size is converted from megabytes to bytes. Example: 1,024 MB becomes
      // 1,073,741,824 bytes.
      options.put(AggregateAdvisorOptionName.IN_MEMORY_AGGREGATES_LIMIT.toString(), String.valueOf(cube.getConfigMaxAggregateCacheSize() * BYTES_PER_MB));
      options.put(AggregateAdvisorOptionName.INCLUDE_WORKLOAD_INFO.toString(), String.valueOf(true));
      // Passed as 1,440 minutes, the limit enforced by the run time limit task.
      options.put(AggregateAdvisorOptionName.RUN_TIME_LIMIT.toString(), String.valueOf(ADVISOR_RUN_TIME_LIMIT_IN_MIN));
      options.put(AggregateAdvisorOptionName.USE_WORKLOAD_ONLY.toString(), String.valueOf(true));
      return options;
   }

   @Override
   public String toString()
   {
      return String.format("autonomic cube task that optimizes the aggregates of the cube %s", cube.getName());
   }

   /**
    * Checks whether the set of recommendations in the given advisor
    * recommendations contains in-memory aggregates.
    * 
    * @param advisorRecommendations
    *           The recommendations made by the advisor or null if the advisor
    *           is not run to completion.
    * @return True, if the set of recommendations is not null and it contains
    *         in-memory aggregates, otherwise, return false.
    */
   private static boolean advisorRecommendationsContainInMemoryAggregates(AdvisorRecommendations advisorRecommendations)
   {
      // Null stands for a cancelled run; it counts as having no in-memory aggregates.
      return advisorRecommendations != null && !advisorRecommendations.getInMemoryAggregates().isEmpty();
   }

}
