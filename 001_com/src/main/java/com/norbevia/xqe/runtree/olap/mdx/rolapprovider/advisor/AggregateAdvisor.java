package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.ICalculation;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPBaseCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeConfiguration;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log.QuerySummaryInfoLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.metadata.AggregateType;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.metadata.ExistingInDatabaseAggregate;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.strategy.LastAggregateLoadStrategy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAggregateCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaMeasure;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateUtilities;
import com.norbevia.xqe.trace.XQELogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AggregateAdvisor
{
  // The cube being advised
  private ROLAPBaseCube cube = null;
  
  // The model of the cube being advised
  private ROLAPMetaCube metaCube = null;

  // The unit test parameters
  private AdvisorUnitTestParameters  unitTestParameters = new AdvisorUnitTestParameters();

  // The workload summary and metrics
  private WorkloadSummary workloadSummary = null;
  private AdvisorMetrics metrics = new AdvisorMetrics();
  
  // The advisor API.  Provides notifications and saves recommendations.
  private Advisor advisor = null;
  private AdvisorRequestParameters requestParameters = null;
  
  // The last aggregate load strategy
  private LastAggregateLoadStrategy lastAggregateLoadStrategy;
  
  // Represents samples for doing member filtering efficiently
  private AdvisorMemberSample advisorMemberSample = new AdvisorMemberSample();
  
  // Coordinates for the entire cube region
  private SliceCombination entireCubeRegion = new SliceCombination();
  
  // Coordinates for the optimizable region
  private SliceCombination optimizeCubeRegion = new SliceCombination();

  // The random number generator used for random aggregate generation
  private static final int SEED = 0;
  private Random generator = new Random(SEED);
  
  // A different generator is used for experimental slices so it does not
  // disturb the sequence of the other generator.
  private Random generatorForExperimentalSlices = new Random(SEED);
  
  // The measure used for all generated queries so that slice cardinalities
  // are determined with the same measure and can be compared fairly.
  private ROLAPMetaMeasure measureForGeneratedQueries = null;
  
  // Analysis of the time (sampling hierarchy and selected sampling level)
  private ROLAPMetaHierarchy samplingHierarchy = null;
  private ROLAPMetaLevel samplingLevel = null;
  private int samplingHierarchyIndex = -1;
  private double[] interLevelExpansionRatio;
  private static final int NUM_SLICES_TO_TEST_SAMPLING_ON = 3;
  
  // Metrics and cost model objects
  private CubeCardinalityMetrics cubeCardinalityMetrics = null;
  
  private List<ExistingInDatabaseAggregate> existingInDatabaseAggregates = new ArrayList<>();
  private List<ROLAPMetaMeasure> supportedMeasures = new ArrayList<>();
  private List<ROLAPMetaMeasure> additiveMeasures = new ArrayList<>();
 
  private List<Aggregate> sliceUsageAggregates = new ArrayList<>();
  private List<Aggregate> rejectedAggregateSet = new ArrayList<>();
  private static final XQELogger INFO_LOGGER = ROLAPLog.getLogger("ROLAPAggregateAdvisor");
  
  // Approximate default calculations for how much space an aggregate 
  // will likely take up in the database with no compression.
  private static final long IN_DATABASE_AGGREGATE_AVG_BYTES_PER_MEASURE = 10;
  private static final long IN_DATABASE_AGGREGATE_AVG_OVERHEAD_PER_ROW  = 50;
  
  // A very large cardinality value
  public static final long HUGE_CARDINALITY = 1000000000000000L;
  
  // Value used when unable to determine the cardinality of an aggregate
  public static final long ERROR_GETTING_CARDINALITY = 10000000000000000L;
  
  // Hard coded ratios and limits used for making recommendations
  public static final int SMALLEST_DATABASE_AGGREGATE_RATIO = 10000;
  private static final long SMALL_AGGREGATE_CARDINALITY = 10000L;
  protected static final int PROGRESS_VALUE_SLICE_CARDINALITY = 10;
  public static final int FACT_RATIO = 5;
  private static final int SMALL_FACT_CARDINALITY = 1000;
  private static final String DATE_STRING_UPPER = "DATE";
  private static final String TIME_STRING_UPPER = "TIME";
  private static final String DAY_LEVEL_IDENTIFIER = "time_days";
  private static final String COMMASPACE_STR = ", ";

  
  // If this JVM parameter is set, then non-additive measures in the workload are included in aggregates
  // for NRT cubes.  Normally these are excluded for NRT cubes.
  public static final String NRT_CUBE_INCLUDE_NON_ADDITIVE_MEASURES_JVM_PARAM = "includeNonAdditiveMeasuresForNRTCube";

  private static final String YES_STRING = "yes";
  private static final String NO_STRING = "no";
  
  /**
   * Normal constructor for usage by advisor.
   * 
   * @param aCube
   * @param aMetaCube
   */
  public AggregateAdvisor(ROLAPBaseCube aCube, ROLAPMetaCube aMetaCube, Advisor anAdvisor, AdvisorRequestParameters theRequestParameters, 
      AdvisorUnitTestParameters theUnitTestParameters)
  {
    INFO_LOGGER.log(AdvisorTrace.majorHeading("Aggregate Advisor constructor - begin"));
    cube = aCube;
    metaCube = aMetaCube;
    advisor = anAdvisor;
    requestParameters = theRequestParameters;
    if (theUnitTestParameters != null)
    {
      unitTestParameters = theUnitTestParameters;
    }
    
    // Metrics logging available to all methods
    metrics = new AdvisorMetrics();
        
    // Get the saved cardinality metrics if available otherwise initialize them
    try
    {
      cubeCardinalityMetrics = CubeCardinalityMetricsFileUtility.readAdvisorMetrics(metaCube);
      
      // To track delta, save the current fact row count prior to overwriting it
      cubeCardinalityMetrics.setFactCardinalityWhenAdvisorLastRan(cubeCardinalityMetrics.getFactCardinality());
      
      // Zero out the fact count until it is determined again
      cubeCardinalityMetrics.setFactCardinality(0);
      INFO_LOGGER.log("Read cube cardinality metrics file successfully");
    }
    catch (Exception e)
    {
      // Initialize the cardinality to be empty
      cubeCardinalityMetrics = new CubeCardinalityMetrics(metaCube);
      INFO_LOGGER.log("Failed to read cube cardinality metrics file");
    }
    
    // Figure out which measures can be inspected by the advisor and which are additive
    initializeMeasures();
    
    // Representative measure is needed by the advisor
    this.measureForGeneratedQueries = selectMeasureForQueries();
     
    // Initially the optimize region is the entire cube region.
    Aggregate aggregate = new Aggregate(metaCube);
    // Both regions start as the slice id of a fresh Aggregate. determineLevelCardinalities later
    // narrows only optimizeCubeRegion.
    entireCubeRegion.copy(aggregate.getSliceId());
    
    optimizeCubeRegion.copy(aggregate.getSliceId());
    
    INFO_LOGGER.log(AdvisorTrace.majorHeading("Aggregate Advisor constructor - end"));
  }
    
  public AdvisorRequestParameters getRequestParameters()
  {
    return requestParameters;
  }
  
  public AdvisorUnitTestParameters getUnitTestParameters()
  {
    return unitTestParameters;
  }
  
  public QuerySummaryInfoLog getQuerySummaryInfoLog()
  {
    return advisor.getQuerySummaryInfoLog();
  }

  public LastAggregateLoadStrategy getLastAggregateLoadStrategy()
  {
    return lastAggregateLoadStrategy;
  }

  /**
   * @param theLastAggregateLoadStrategy the lastAggregateLoadStrategy to set
   */
  public void setLastAggregateLoadStrategy(LastAggregateLoadStrategy theLastAggregateLoadStrategy)
  {
    this.lastAggregateLoadStrategy = theLastAggregateLoadStrategy;
  }
  
  public CubeCardinalityMetrics getCubeCardinalityMetrics()
  {
    return cubeCardinalityMetrics;
  }
  
  public AdvisorMetrics getMetrics()
  {
    return metrics;
  }
  
  public void setWorkloadSummary(WorkloadSummary theWorkloadSummary)
  {
    this.workloadSummary = theWorkloadSummary;
  }
  
  /**
   * Gets a summary of the queries analyzed.
   * 
   * @return the workloadSummary
   */
  public WorkloadSummary getWorkloadSummary()
  {
    return workloadSummary;
  }

  /**
   * @return the optimizeCubeRegion
   */
  public SliceCombination getOptimizationRegion()
  {
    return optimizeCubeRegion;
  }
  
  /**
   * @return the autonomic flag
   */
  public boolean isCubeAutonomic()
  {
    // Unit test may override the cube setting
    return (cube.getConfigAutoAggrOptimizationEnum() == ROLAPCubeConfiguration.AutoAggrOptimization.On ||
      unitTestParameters.getAutonomic());
  }

  /**
   * Get the progress value
   */
  public int getProgessValue()
  {
    return progressValue;
  }
  
  /**
   * Set the progress value
   * @param theProgressValue
   */
  public void setProgressValue(int theProgressValue)
  {
    this.progressValue = theProgressValue;
  }
  private int progressValue = 0;
  
  /**
   * Select a representative measure for the cube which will be used for all queries to
   * avoid skewed slice cardinality estimates.
   * - prefer additive measure but don't require it
   * - must be a supported measure
   */
  public ROLAPMetaMeasure selectMeasureForQueries()
  {
    // Additive is preferred
    ROLAPMetaMeasure queryMeasure = null;
    for (ROLAPMetaMeasure measure : metaCube.getMeasures())
    {
      if (isMeasureSupported(measure))
      {
        if (isMeasureAdditive(measure))
        {
          // The first supported additive measure wins immediately. Otherwise the last supported
          // non-additive measure is kept as the fallback.
          return measure;
        }
        else
        {
          queryMeasure = measure;
        }
      }
    }
    
    // No additive measure found so use the last non-additive found
    return queryMeasure;
  }
  
  /**
   * Determine the fact row count and adjust the cached slice cardinalities
   * based on the change of the fact row count.
   */
  public void determineFactRowCount()
  {
    INFO_LOGGER.log("Obtain fact row count.");
    
    // Get the fact row count
    HighPrecisionStopWatch stopWatch = new HighPrecisionStopWatch();
    stopWatch.start();
    
    long factRowCountCurrent = AdvisorUtils.getFactCardinality(advisor, metaCube, measureForGeneratedQueries);
    cubeCardinalityMetrics.setFactCardinality(factRowCountCurrent);
    long elapsedTime = stopWatch.getElapsedTimeInMilliseconds();
    metrics.logEvent("getFactCardinality", elapsedTime);

    // Compute the change of the fact row count since the advisor last ran
    long factRowCountPrior = cubeCardinalityMetrics.getFactCardinalityWhenAdvisorLastRan();
    long factRowCountDelta = factRowCountCurrent - factRowCountPrior;
    String msg = String.format("Fact cardinality: prior = %,d rows, current = %,d rows, delta = %,d, " +
      "time = %.3f seconds. \n", factRowCountPrior, factRowCountCurrent, 
      factRowCountDelta, (elapsedTime)/1000.0);
    INFO_LOGGER.log(msg);
    
    // This must follow setFactCardinality, because the trimming uses the new fact size.
    adjustSliceCardinalityMetricsBasedOnFactChange();
  }
  
  /**
   * Adjust slice cardinality metrics based on the change of the fact table size.
   */
  public void adjustSliceCardinalityMetricsBasedOnFactChange()
  {
    int oldSliceCardinalityCount = cubeCardinalityMetrics.getSliceCardinalityCount();

    // Trim the slice cardinality metrics based on the new fact table size.
    cubeCardinalityMetrics.trimSliceCardinalitiesBasedOnFactSizeChange();
    
    // Report on the status of the reduction in cache size
    int newSliceCardinalityCount = cubeCardinalityMetrics.getSliceCardinalityCount();
    int deltaSliceCardinalityCount = oldSliceCardinalityCount - newSliceCardinalityCount;
    if (deltaSliceCardinalityCount > 0)
    {
      INFO_LOGGER.log(String.format("Reduced slice cardinality cache from %,d to %,d entries",
          oldSliceCardinalityCount, newSliceCardinalityCount));
    }
  }


  /**
   * Get the row count of the fact table.
   * 
   * If cardinality of the fact table has not been computed yet, zero is returned.
   * 
   * @return the fact row count
   */
  public long getFactRowCount()
  {
    return cubeCardinalityMetrics.getFactCardinality();
  }

  /**
   * Get the row count for the aggregate.  The cached metrics are queried first.
   * If the value is not available and sampling is enabled,  
   * then an estimate is returned and the estimate cached for
   * future use.
   * If sampling is disabled, then an actual value is obtained 
   * by executing the query, and is cached for future use.
   * 
   * @param aggregate to get the number of rows for.
   * @param caller String providing source of request for logging
   * 
   * @return the number of rows in the aggregate
   * 
   * @throws OperationCanceledException from XQE on request to cancel
   */
  public long getSliceCardinality(Aggregate aggregate, String caller)
    throws OperationCanceledException
  {
    long rows = 0;
    SliceCombination sliceId = aggregate.getSliceId();
    // Cached values are returned whether they were estimated or actual. Only unknown slices
    // trigger a query, and the result is always cached before returning.
    if (cubeCardinalityMetrics.isSliceCardinalityKnown(sliceId))
    {
      // Already known so return it
      return cubeCardinalityMetrics.getSliceCardinality(sliceId);
    }
    else
    {
      // Unknown so find out the cardinality.
      // If sampling is enabled, the value returned will be an estimate.
      if (isSamplingEnabled())
      {
        // Estimate the cardinality of the slice (based on sampled data)
        rows = getEstimatedSliceCardinality(aggregate, caller);
        
        // Cache the value and return the value as held by the cache
        cubeCardinalityMetrics.setEstimatedSliceCardinality(sliceId, rows);
        // The value is re-read from the cache rather than returning rows directly, so the caller
        // gets whatever the cache holds after setEstimatedSliceCardinality.
        rows = cubeCardinalityMetrics.getSliceCardinality(sliceId);
      }
      else
      {
        // Get the actual cardinality and cache it
        rows = getActualSliceCardinality(aggregate, caller);
        cubeCardinalityMetrics.setActualSliceCardinality(sliceId, rows);
      }
    }
    return rows;
  }
    
  /**
   * Get the actual row count for a slice
   * 
   * @param aggregate
   * @param caller String providing source of request for logging
   * 
   * @return the actual row count of the slice
   * 
   * @throws OperationCanceledException propagate if seen when executing query
   */
  public long getActualSliceCardinality(Aggregate aggregate, String caller)
    throws OperationCanceledException
  {
    long rows = 0;
    
    HighPrecisionStopWatch stopWatch = new HighPrecisionStopWatch();
    stopWatch.start();
    try
    {
      // Execute MDX to fact query to see actual aggregate cardinality
      rows = AdvisorUtils.getSliceCardinality(advisor, metaCube, aggregate.getLevels(),
        measureForGeneratedQueries, null);
      
      long elapsedTime = stopWatch.getElapsedTimeInMilliseconds();
      metrics.logEvent("getSliceCardinality", elapsedTime);
      INFO_LOGGER.log(String.format(
        "Get actual slice cardinality: %,d rows; %.3f seconds; caller=%s; id=%s; " +
      	"depth=%d; name=%s ",
        rows, elapsedTime/1000.0,
        caller, aggregate.getSliceId().valueToString(), 
        aggregate.getSliceId().getNumberOfTurns(),
        aggregate.getName()));
    }
    catch (XQERuntimeException ex)
    {
      long elapsedTime = stopWatch.getElapsedTimeInMilliseconds();
      metrics.logEvent("getSliceCardinality", elapsedTime);
      INFO_LOGGER.log(String.format(
        "Get actual slice cardinality - failed: ? rows; %.3f seconds; caller=%s; id=%s; " +
        "depth=%d; name=%s ",
        elapsedTime/1000.0,
        caller, aggregate.getSliceId().valueToString(), 
        aggregate.getSliceId().getNumberOfTurns(), 
        aggregate.getName()));
        
      // Propagate loss of connection, killed statement, etc
      throw ex;
    }     

    return rows;
  }
  
  /**
   * Get the estimated row count for an aggregate based on sampled data
   * 
   * @param aggregate
   * @param caller String providing source of request for logging
   * 
   * @return the approximate row count of the slice
   * 
   * @throws OperationCanceledException propagate if seen when executing query
   */
  public long getEstimatedSliceCardinality(Aggregate aggregate, String caller)
    throws OperationCanceledException
  {
    long rows = 0;
    
    HighPrecisionStopWatch stopWatch = new HighPrecisionStopWatch();
    stopWatch.start();
    try
    {
      rows = getEstimatedSliceCardinality(aggregate);
      long elapsedTime = stopWatch.getElapsedTimeInMilliseconds();
      metrics.logEvent("getSliceCardinality", elapsedTime);
      String msg = String.format(
        "Get estimated slice cardinality (call, rows, time, caller, dimId, hierId, depth, name):;" +
        "%d; %,d; %.3f; " +
        "%s; %s; %s; %d; %s;",
        metrics.getEventCount("getSliceCardinality"),
        rows, elapsedTime/1000.0,
        caller,
        AdvisorTrace.formatDimensionSliceIdAsString(aggregate), 
        aggregate.getSliceId().valueToString(), 
        aggregate.getSliceId().getNumberOfTurns(),
        aggregate.getName());
      INFO_LOGGER.log(msg);
    }
    catch (XQERuntimeException ex)
    {
      long elapsedTime = stopWatch.getElapsedTimeInMilliseconds();
      metrics.logEvent("getSliceCardinality", elapsedTime);
      String msg = String.format(
        "Get estimated slice cardinality - failed (call, rows, time, caller, dimId, hierId, depth, name):;" +
        "%d; ?; %.3f; " +
        "%s; %s; %s; %d; %s;",
        metrics.getEventCount("getSliceCardinality"),
        elapsedTime/1000.0,
        caller,
        AdvisorTrace.formatDimensionSliceIdAsString(aggregate), 
        aggregate.getSliceId().valueToString(), 
        aggregate.getSliceId().getNumberOfTurns(),
        aggregate.getName());
      INFO_LOGGER.log(msg);

      // Propagate loss of connection, killed statement, etc
      throw ex;
    }    
    
    return rows;
  }

  /**
   * Get the estimated cardinality of an aggregate based on sampled data.
   * 
   * @param aggregate
   * @return the estimated cardinality
   */
  private long getEstimatedSliceCardinality(Aggregate aggregate)
  {
    long rows = 0;
    
    // If the slice is at the sampling level of the sampling hierarchy, 
    // then the single member sampling filter is used, otherwise the
    // multiple member sampling filter is used.
    String selectedSamplingHierarchyLevelName = 
        aggregate.getLevelName(samplingHierarchy.getDimensionName(), samplingHierarchy.getName());
    List<String> filters;
    // The same level-name test decides both the filter and the rate further down. The two must
    // stay paired, or the sampled count would be scaled by the wrong rate.
    if (selectedSamplingHierarchyLevelName.equals(samplingLevel.getName()))
    {
      filters = advisorMemberSample.getSingleMemberSamplingFilterStrings();
    }
    else
    {
      filters = advisorMemberSample.getMultipleMemberSamplingFilterStrings();
    }
    
    // Execute MDX to fact query to see sampled aggregate cardinality
    long sampledRows = AdvisorUtils.getSliceCardinality(advisor, metaCube, 
      aggregate.getLevels(), measureForGeneratedQueries, filters);
    
    // Determine sampling rate for sampling filter used
    double samplingRate = 0.0;
    if (selectedSamplingHierarchyLevelName.equals(samplingLevel.getName()))
    {
      samplingRate = advisorMemberSample.getSingleMemberSamplingRate();
    }
    else
    {
      samplingRate = advisorMemberSample.getMultipleMemberSamplingRate();
    }
    
    // Estimate size based on sample size.
    rows = (long)(sampledRows/samplingRate);

    // Limit the estimated size if it is too large for this aggregate
    long maxRows = getMaxSliceCardinality(aggregate);
    if (rows > maxRows)
    {
      rows = maxRows;
    }
    
    return rows;
  }
  
  /**
   * Get a ballpark estimate of the cardinality of an aggregate 
   * based on the fact cardinality scaled by a formula that uses the
   * cardinality of the levels forming the slice combination.
   * 
   * The ratio of the logarithmic cardinality of the aggregate to the
   * logarithmic cardinality of the bottom slice is raised to the power
   * of 4 and applied to the fact row count.
   */
  public long getEstimatedSliceCardinalityUsingLogarithmicApproach(Aggregate aggregate)
  {
    long rows = 0;
    
    // Get the slice id for the bottom slice.
    SliceCombination sliceId = aggregate.getSliceId();
    // This moves the caller's own slice id to its last combination, but only when getSliceId
    // returns the aggregate's own instance.
    sliceId.last();
    Aggregate bottomSliceAggregate = Aggregate.createAggregateForSliceId(metaCube, sliceId);
    bottomSliceAggregate.setAggregateAdvisor(this);
    bottomSliceAggregate.addMeasures(selectMeasuresBasedOnModel());
    
    // Get logarithm cardinalities for big slice
    double maxLogarithmicCardinality = getLogarithmicCardinality(bottomSliceAggregate);
     
    // Get logarithmic size for aggregate being evaluated
    double currLogarithmicCardinality = getLogarithmicCardinality(aggregate);
    
    // Get cardinality ratio -- remember the logs are base 10
    double ratio = currLogarithmicCardinality/maxLogarithmicCardinality;
    
    // Take it to the power of 4
    final int power = 4;
    ratio = Math.pow(ratio, power);
    rows = (long)(ratio * getFactRowCount());
    
    return rows;
  }
  
  /**
   * Get the logarithmic cardinality of all level cardinalities
   * 
   * @param aggregate
   * @return the cardinality as in log10(level1) + log10(level2) + ...
   */
  public double getLogarithmicCardinality(Aggregate aggregate)
  {
    double logarithmicCardinality = 0;
    
    int hierarchyIndex = -1;
    for (ROLAPMetaDimension dimension : metaCube.getDimensions())
    {
      for (ROLAPMetaHierarchy hierarchy : metaCube.getHierarchies(dimension))
      {
        // Enumerate all non-recursive hierarchy non-All levels
        hierarchyIndex++;
        final String levelName = aggregate.getLevelName(hierarchyIndex);
         if (!hierarchy.isRecursive() && !levelName.equals("[All]"))
         {

           // Get the cardinality of the level from the cube cardinality metrics.
           long levelCardinality = cubeCardinalityMetrics.getLevelCardinality(
             dimension.getName(), hierarchy.getName(), levelName);
           
           // A level cardinality of 0 gives a log10 of negative infinity.
           logarithmicCardinality += Math.log10(levelCardinality);
         }
        }
    }
    return logarithmicCardinality;
  }

  /**
   * Setup slice sampling.  The sampling level is selected, the
   * samples and sampling rates are determined and the sampled row
   * counts are traced.
   */
  public void setupSampling()
  {
    INFO_LOGGER.log(AdvisorTrace.majorHeading("Setup sampling - begin"));
    HighPrecisionStopWatch stopWatch = new HighPrecisionStopWatch();
    stopWatch.start();
    
    // Examine the cube and determine the time dimension hierarchy level
    // used for sampling.  A day level is preferred if it is available.
    selectSamplingLevel();
    if (samplingLevel != null)
    {
      // We have a sampling level.  Note the level in the log and then set up
      // the samples for the sampling hierarchy and sampling level.
      INFO_LOGGER.log(String.format("Sample on dimension %s, hierarchy %s, level %s",
          samplingLevel.getParent().getName(), samplingHierarchy.getName(),
          samplingLevel.getName()));
      advisorMemberSample.setSamplingLevel(metaCube, measureForGeneratedQueries, samplingHierarchy, 
         samplingLevel, requestParameters.isEnableTestFeatures());
    
      // Trace actual versus model sizes for future debugging
      traceSamplingHierarchyLevelCardinalities();
      
      // Trace sampling filter and sampling rates
      final String format = "\n\nSampling filters:\nSingle   member sampling: %s\n" +
        "Multiple member sampling: %s\n\nSampling rates:\n" +
        "Single   member sampling: %.6f\nMultiple member sampling: %.6f\n"; 
      String msg = String.format(format, 
        advisorMemberSample.getSingleMemberSamplingFilterStrings(), 
        advisorMemberSample.getMultipleMemberSamplingFilterStrings(),
        advisorMemberSample.getSingleMemberSamplingRate(),
        advisorMemberSample.getMultipleMemberSamplingRate());
      INFO_LOGGER.log(msg);
      
      // Test the sampling by running MDX and trace the results
  
      // Create an aggregate for the expected sample level
      {
      Aggregate aggregate = new Aggregate(metaCube);
      aggregate.setLevel(samplingHierarchy.getDimensionName(), samplingHierarchy.getName(), 
         samplingLevel.getName());
        
      // Execute MDX to fact query to see sampled aggregate cardinality
      long sampledRows = AdvisorUtils.getSliceCardinality(advisor, metaCube, 
       aggregate.getLevels(), measureForGeneratedQueries, advisorMemberSample.getSingleMemberSamplingFilterStrings());
      msg = String.format("Single member sampled row count = %d", sampledRows);
      INFO_LOGGER.log(msg);
      
      // Execute MDX to fact query to see sampled aggregate cardinality
      sampledRows = AdvisorUtils.getSliceCardinality(advisor, metaCube, 
       aggregate.getLevels(), measureForGeneratedQueries, advisorMemberSample.getMultipleMemberSamplingFilterStrings());
      msg = String.format("Multiple member sampled row count = %d", sampledRows);
      INFO_LOGGER.log(msg);
      }
    }
    else
    {
      INFO_LOGGER.log("No sampling level was selected");
    }
    
    // Log metrics
    long elapsedTime = stopWatch.getElapsedTimeInMilliseconds();
    metrics.logEvent("SetupSampling", elapsedTime);
    INFO_LOGGER.log(String.format("Setup sampling took %.3f seconds.", elapsedTime/1000.0));
    INFO_LOGGER.log(AdvisorTrace.majorHeading("Setup sampling - end"));
  }

   
  /**
   * Return true if sampling is enabled.  
   * @return true if sampling was set up.  
   */
  private boolean isSamplingEnabled()
  {
    // A single-member sampling rate of 0.0 means no sampling was set up. It is also the divisor
    // used in getEstimatedSliceCardinality, so this check keeps a zero rate out of that division.
    return advisorMemberSample.getSingleMemberSamplingRate() != 0.0;
  }
  
  /**
   * Trace actual versus model sizes for future debugging
   */
  private void traceSamplingHierarchyLevelCardinalities()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("\n\nLevel cardinalities based on dimension and actual fact data\n");
    List<Integer> levelActualCardinality = advisorMemberSample.getActualLevelCardinalties();
    int levelIndex = -1;
    for (ROLAPMetaLevel level : samplingHierarchy.getLevels())
    {
      levelIndex++;
      long levelCardInDimension = cubeCardinalityMetrics.getLevelCardinality(
        samplingHierarchy.getDimensionName(), samplingHierarchy.getName(), level.getName());
      sb.append(String.format("%-25s  %,15d  %,15d \n", 
        level.getName(), levelCardInDimension, levelActualCardinality.get(levelIndex)));
    }
    INFO_LOGGER.log(sb.toString());
  }
  
  /**
   * Determine how sampled cardinality scales between the levels of the
   * sampling hierarchy.
   */
  protected void determineExtrapolationBetweenLevels()
  {
    INFO_LOGGER.log("Setup sampling - determine extrapolation between levels - begin");
    ROLAPMetaLevel[] levels = samplingHierarchy.getLevels();
    
    // Expansion ratio per level, index 0 being the [All] level
    interLevelExpansionRatio = new double[levels.length + 1];
    
    // Sampled slice sizes per level for each experimental slice
    long[][] levelSampleCardinality = new long[levels.length + 1][NUM_SLICES_TO_TEST_SAMPLING_ON];
    
    // Note the time dimension level cardinalities from the dimension and actual fact data
    long[] levelCardinality = new long[levels.length + 1];
    StringBuilder sb;
   
    {
      sb = new StringBuilder();
      sb.append("\nLevel cardinalities based on dimension\n");
      // The [All] level has exactly one member, which makes it the divisor base for the upward
      // ratio derivation.
      levelCardinality[0] = 1;
      int levelIndex = 0;
      for (ROLAPMetaLevel level : samplingHierarchy.getLevels())
      {
        levelIndex++;
        long card = cubeCardinalityMetrics.getLevelCardinality(
          samplingHierarchy.getDimensionName(), samplingHierarchy.getName(), level.getName());
        levelCardinality[levelIndex] = card;
        sb.append(String.format("%s level cardinality is %d\n", level.getName(), card));
      }
      INFO_LOGGER.log(sb.toString());
    }
 
    {
      sb = new StringBuilder();
      sb.append("\nLevel cardinalities based on actual fact data\n");
      List<Integer> levelActualCardinality = advisorMemberSample.getActualLevelCardinalties();
      int levelIndex = 0;
      sb.append(String.format("[All] level actual cardinality is %d\n", levelActualCardinality.get(levelIndex)));
      for (ROLAPMetaLevel level : samplingHierarchy.getLevels())
      {
        levelIndex++;
        sb.append(String.format("%s level real cardinality is %d\n", level.getName(), levelActualCardinality.get(levelIndex)));
      }
      INFO_LOGGER.log(sb.toString());
    }
    
    // Generate the slices to experiment with.
    List<Aggregate> aggregates = generateSlicesToExperimentWith();
    
    // For each experimental slice, get the sampled cardinality using the
    // sampling filter of each level.
    int aggregateIndex = -1;
    for (Aggregate aggregate : aggregates)
    {
      aggregateIndex++;
  
      // Start from the middle level down to the leaf level
      for (int levelIndex = levels.length/2; levelIndex < levels.length; levelIndex++)
      {
        ROLAPMetaLevel level = levels[levelIndex];
        List<String> filter = advisorMemberSample.getSamplingFilterStrings(level);
        long count = AdvisorUtils.getSliceCardinality(advisor, metaCube, aggregate.getLevels(), 
          measureForGeneratedQueries, filter);
        levelSampleCardinality[levelIndex+1][aggregateIndex] = count;  
      }
    }
    
    // Trace the level slice cardinalities
    for (aggregateIndex = 0; aggregateIndex < NUM_SLICES_TO_TEST_SAMPLING_ON; aggregateIndex++)
    {
     sb = new StringBuilder();
     sb.append(String.format("Slice %s \n", aggregates.get(aggregateIndex).getName()));
     sb.append("Cardinality of filtered slice sampling at various time levels:\n"
     );
     sb.append(String.format("[All] level : %d \n", levelSampleCardinality[0][aggregateIndex]));
     for (int levelIndex = 0; levelIndex < levels.length; levelIndex++)
     {
       sb.append(String.format("%s level : %d \n", levels[levelIndex].getName(), 
         levelSampleCardinality[levelIndex+1][aggregateIndex]));
     }
     INFO_LOGGER.log(sb.toString());
    }

    // First use sample results and compute the average expansion ratios
    // relative to the leaf level for all experimental slices.
    for (int levelIndex = 0; levelIndex <= levels.length; levelIndex++)
    {
      if (levelIndex == levels.length)
      {
        // The leaf level is the reference so its ratio is 1.0.
        interLevelExpansionRatio[levelIndex] = 1.0;
      }
      else if (levelSampleCardinality[levelIndex][0] > 0)
      {
        // Sampled results are available for this level
        double totalExpansionRatio = 0.0;
        for (int sliceIndex = 0; sliceIndex < NUM_SLICES_TO_TEST_SAMPLING_ON; sliceIndex++)
        {
          double expansionRatioForOneSlice = 1.0*levelSampleCardinality[levelIndex][sliceIndex]/
            levelSampleCardinality[levels.length][sliceIndex];
          totalExpansionRatio += expansionRatioForOneSlice;
        }
        double averageExpansionRatio = totalExpansionRatio/NUM_SLICES_TO_TEST_SAMPLING_ON;
        interLevelExpansionRatio[levelIndex] = averageExpansionRatio;
      }
    }
    
    // Now derive the remaining ratios from the level cardinalities, working upwards
    for (int levelIndex = levels.length-1; levelIndex >= 0; levelIndex--)
    {
      // Walking upward means each missing ratio uses the already known ratio of the level below
      // it. For example, with 365 days and 12 months, a month ratio of 1.0 times 12/365 gives a
      // ratio of about 0.033 for the level above.
      if (interLevelExpansionRatio[levelIndex] == 0.0)
      {
        // No sampled ratio is available.  Apply the ratio of the level
        // cardinalities to the ratio of the level below.
        final double cardRatio = 1.0 * levelCardinality[levelIndex+1]/levelCardinality[levelIndex];
        interLevelExpansionRatio[levelIndex] = interLevelExpansionRatio[levelIndex+1]*cardRatio;
      }
    }
    
    // Trace the interlevel expansion ratios
    sb = new StringBuilder();
    sb.append("Inter-level expansion ratios:\n"
    );
    sb.append(String.format("[All] level : %.2f \n", interLevelExpansionRatio[0]));
    for (int levelIndex = 0; levelIndex < levels.length; levelIndex++)
    {
      sb.append(String.format("%s level : %.2f \n", levels[levelIndex].getName(), 
        interLevelExpansionRatio[levelIndex+1]));
    }
    INFO_LOGGER.log(sb.toString());

    INFO_LOGGER.log("Setup sampling - determine extrapolation between levels - end");
  } 
  
  /**
   * Generate the slices to experiment with.
   * 
   * @return the aggregates to experiment with
   */
  private List<Aggregate> generateSlicesToExperimentWith()
  {
    List<Aggregate> aggregates = new ArrayList<>();
    Aggregate aggregate =  new Aggregate(metaCube);
    SliceCombination cubeId = aggregate.getSliceId();
    for (int count = 1; count <= NUM_SLICES_TO_TEST_SAMPLING_ON; count++)
    {
      // Random slice at half the maximum depth with the sampling hierarchy value set to 1
      SliceCombination sliceId = new SliceCombination();
      sliceId.copy(cubeId);
      // A separate generator is used so that these draws do not change the sequence that
      // randomAggregateInRegion produces. Both generators are seeded the same, so each run is
      // reproducible.
      sliceId.random(sliceId.getMaxNumberOfTurns()/2, generatorForExperimentalSlices);
      // Setting the sampling hierarchy to value 1 puts it at the first coordinate value, so every
      // experimental slice has the same time level.
      sliceId.setValue(samplingHierarchyIndex, 1);

      aggregate =  Aggregate.createAggregateForSliceId(metaCube, sliceId);
      aggregates.add(aggregate);
    }
    return aggregates;
  }

  
  /**
   * Determine the cardinality of all the levels of the non-recursive hierarchies.
   * Levels without members are excluded from the optimize region.
   */
  public void determineLevelCardinalities()
  {
    INFO_LOGGER.log("Obtain level cardinalities");
    
    // Obtain the level cardinalities and cache them.
    int position = -1;
    boolean modelHasEmptyLevels = false;
    for (ROLAPMetaDimension dimension : metaCube.getDimensions())
    {
      for (ROLAPMetaHierarchy hierarchy : metaCube.getHierarchies(dimension))
      {
        {
          // The position is counted for recursive hierarchies too, so it lines up with the
          // optimize region coordinates.
          position++;
          if (hierarchy.isRecursive())
          {
            // Don't get hierarchy level counts for a recursive hierarchy 
            continue;
          }
          else
          {
            for (ROLAPMetaLevel level : hierarchy.getLevels())
            {
              // Do the level cardinality
              {
                INFO_LOGGER.log("Get cardinality of level " + level.getName());
                HighPrecisionStopWatch stopWatch = new HighPrecisionStopWatch();
                stopWatch.start();
                
                // Execute query to get level cardinality
                long card = AdvisorUtils.getLevelCardinality(advisor, metaCube, hierarchy, level);
                
                long elapsedTime = stopWatch.getElapsedTimeInMilliseconds();
                metrics.logEvent("getLevelCardinality", elapsedTime);
                cubeCardinalityMetrics.setLevelCardinality(dimension.getName(), 
                  hierarchy.getName(), level.getName(), card);

                if (card == 0 )
                {
                  // A level with no members: notify and restrict the
                  // optimize region of this hierarchy to its minimum.
                  INFO_LOGGER.log(String.format("Level %s cardinality is 0", level.getName()));
                  advisor.addMessage(Advisor.buildNotification(new XQERuntimeException(
                    XQEMessageKeys.ROL_AdvisorLevelHasNoMembers, level.getName(), dimension.getName())));
                  modelHasEmptyLevels = true;
                  // Setting the maximum equal to the minimum collapses this hierarchy's range in
                  // the optimize region, so deeper slices in it are never considered.
                  optimizeCubeRegion.setMaximum(position, optimizeCubeRegion.getMinimum(position));
                }
              }
            }
          }
        } 
      }
    }
    INFO_LOGGER.log(String.format("Optimize region %s of cube %s", 
        optimizeCubeRegion.rangeToString(), entireCubeRegion.rangeToString()));

    if (modelHasEmptyLevels)
    {
      advisor.addMessage(Advisor.buildNotification(new XQERuntimeException(
        XQEMessageKeys.ROL_AdvisorCubeHasLevelsWithoutRows, metaCube.getName())));
    }
  }
  
  /**
   * Determine which aggregates should go in-memory and which should go in-database
   */
  public void assignAggregates(List<Aggregate> candidateAggregates, List<Aggregate> inMemoryAggregates,
    List<Aggregate> inDatabaseAggregates)
  {
    INFO_LOGGER.log("Assign aggregates - began.");

    List<Aggregate> acceptableAggregates = new ArrayList<> ();
    List<Aggregate> rejectedAggregates = new ArrayList<> ();

    // Reject recommendations which are too large
    determineAggregatesCardinalityAcceptability(candidateAggregates, acceptableAggregates,
     rejectedAggregates);
   
    if (!rejectedAggregates.isEmpty())
    {
      String msg = "\n\nCandidate aggregates eliminated because their cardinality is too large " +
        "compared to fact table:\n" +
        AdvisorTrace.formatAggregates(rejectedAggregates);
      INFO_LOGGER.log(msg);
    }
    
    // Assign aggregates to in-memory or in-database
    if (requestParameters.getInMemoryAggregatesLimit() > 0 && requestParameters.getInDatabaseAggregatesLimit() > 0)
    {
      assignAggregatesAsInMemoryAndInDatabase(acceptableAggregates, inMemoryAggregates, inDatabaseAggregates);
    }
    else if (requestParameters.getInMemoryAggregatesLimit() > 0)
    {
      assignAggregatesAsInMemory(acceptableAggregates, inMemoryAggregates);
    }
    else if (requestParameters.getInDatabaseAggregatesLimit() > 0)
    {
      assignAggregatesAsInDatabase(acceptableAggregates, inDatabaseAggregates);
    }
    else
    {
      INFO_LOGGER.log("No aggregates recommended because no space was provided for in-memory and in-database aggregates.");
    }
    INFO_LOGGER.log("Assign aggregates - ended.");
  }
  
  /**
   * Classify candidate aggregates as rejected if they are too big compared to the fact table.
   * 
   * @param candidateAggregates
   * @param acceptableAggregates
   * @param rejectedAggregates
   */ 
  public void determineAggregatesCardinalityAcceptability(List<Aggregate> candidateAggregates, List<Aggregate> acceptableAggregates,
      List<Aggregate> rejectedAggregates)
  {
    // An empty candidate list returns before the fact count check. The output lists are then left
    // as they were and are not cleared.
    if (candidateAggregates.isEmpty())
    {
      return;
    }
    
    if (cubeCardinalityMetrics.getFactCardinality() <= 0)
    {
      // Callers must run determineFactRowCount first. Without a positive fact count, every
      // non-user aggregate would be judged against a threshold of zero.
      throw new IllegalStateException("Fact row count must be known at this point");
    }

    acceptableAggregates.clear();
    rejectedAggregates.clear();
    
    for (Aggregate aggregate : candidateAggregates)
    {
      if (aggregate.getRecommendedBy() == AggregateRecommendedByEnum.USER)
      {
        // The user recommended the aggregate so accept it 
        // regardless of cardinality.
       acceptableAggregates.add(aggregate);
      }
      else if (isAggregateSmallRelativetoFact(aggregate))
      {
        acceptableAggregates.add(aggregate);
      }
      else
      {
        rejectedAggregates.add(aggregate);
      }
    }
  }
  
  /**
   * Compare the aggregate cardinality to the fact row count.  If the fact
   * row count is small, the aggregate is always considered small.
   *
   * @param aggregate the aggregate to test
   * @return true if small compared to fact
   */
  public boolean isAggregateSmallRelativetoFact(Aggregate aggregate)
  {
    long factRowCount = cubeCardinalityMetrics.getFactCardinality();
    
    // The fact count is integer-divided by FACT_RATIO, so with 1,000,000 fact rows an aggregate of
    // up to 200,000 rows counts as small. At 1,000 fact rows or fewer every aggregate is small,
    // because the second clause holds whatever the cardinality.
    return aggregate.getCardinality() <= factRowCount/FACT_RATIO || 
      factRowCount <= SMALL_FACT_CARDINALITY;
  }

  /**
   * Select user given recommendations, then up to 
   * the maximum number of in-memory aggregates from the supplied candidates which can fit within
   * the given limit.
   * 
   * @param candidateAggregates list of candidates to assign from
   * @param inMemoryAggregates recommended aggregates
   */
  private void assignAggregatesAsInMemory(List<Aggregate> candidateAggregates, 
      List<Aggregate> inMemoryAggregates)
  {
    // Copy the candidates then remove duplicates for recommendation purposes
    List<Aggregate> candidateAggregatesToAssign = new ArrayList<>(candidateAggregates);
    removeDuplicates(candidateAggregatesToAssign);
    
    // Create a list of aggregates which are valid to store in-memory.
    List<Aggregate> validAggregatesForInMemory = new ArrayList<>();
    for (Aggregate aggregate : candidateAggregatesToAssign)
    {
      if (validateAggregateForInMemory(aggregate))
      {
        validAggregatesForInMemory.add(aggregate);
      }
    }

    // Assign user-recommended to in-memory and save aggregate size
    long inMemorySpaceUsed = 0;
    List<Aggregate> userAggregates = new ArrayList<>();
    for (Aggregate aggregate : validAggregatesForInMemory)
    {
      if (aggregate.getRecommendedBy() == AggregateRecommendedByEnum.USER)
      {
        // The aggregate is a user recommended aggregate.  It always goes in-memory.
        long inMemorySpaceForCandidate = estimateInMemoryAggregateSize(aggregate);
        aggregate.setEstimatedSize(inMemorySpaceForCandidate);
        inMemorySpaceUsed += inMemorySpaceForCandidate;
        aggregate.setType(AggregateType.IN_MEMORY);
        userAggregates.add(aggregate);
      }
    }
    inMemoryAggregates.addAll(userAggregates);
    validAggregatesForInMemory.removeAll(userAggregates);
    
    // Sort the remaining aggregates so smaller aggregates get in first.
    // They are sorted in the following order.
    //      smallAggregates, bigAggregates, and lastAggregates
    List<Aggregate> smallAggregates = new ArrayList<>();
    List<Aggregate> bigAggregates = new ArrayList<>();
    List<Aggregate> lastAggregates = new ArrayList<>();
    for (Aggregate aggregate : validAggregatesForInMemory)
    {
      // Once the count limit is reached in classification, the remaining candidates go last
      // without regard to size. The selection loop below still enforces both limits.
      if ((smallAggregates.size() + bigAggregates.size()) >= requestParameters.getMaxNumberOfInMemoryAggregates())
      {
        // Enough aggregates have been classified to reach the count limit
        lastAggregates.add(aggregate);
      }
      else if (estimateInMemoryAggregateSize(aggregate) <= 
          (requestParameters.getInMemoryAggregatesLimit()/
              requestParameters.getMaxNumberOfInMemoryAggregates()))
      {
        smallAggregates.add(aggregate);
      }
      else
      {
        bigAggregates.add(aggregate);
      }
    }
    
    // The candidate aggregates are now sorted in priority of recommendation.
    List<Aggregate> orderedAggregates = new ArrayList<>();
    orderedAggregates.addAll(smallAggregates);
    orderedAggregates.addAll(bigAggregates);
    orderedAggregates.addAll(lastAggregates);
    
    // Select aggregates up to the count and space limits.
    for (Aggregate aggregate : orderedAggregates)
    {
      long inMemorySpaceForCandidate = estimateInMemoryAggregateSize(aggregate);
      if (inMemoryAggregates.size() >= requestParameters.getMaxNumberOfInMemoryAggregates())
      {
        INFO_LOGGER.log(String.format(
          "Aggregate %s rejected because in-memory aggregates count limit reached.",
          aggregate.getName()));
      }
      else if (inMemorySpaceUsed + inMemorySpaceForCandidate > requestParameters.getInMemoryAggregatesLimit())
      {
        INFO_LOGGER.log(String.format(
          "Aggregate %s rejected because in-memory aggregates space limit reached.",
          aggregate.getName()));
      }
      else
      {
        aggregate.setEstimatedSize(inMemorySpaceForCandidate);
        inMemorySpaceUsed += inMemorySpaceForCandidate;
        aggregate.setType(AggregateType.IN_MEMORY);
        inMemoryAggregates.add(aggregate);
      }
    }
  }
  
  /**
   * Assign aggregates as in-database aggregates.
   * 
   * @param candidateAggregates list of candidates to assign from
   * @param inDatabaseAggregates 
   */
  private void assignAggregatesAsInDatabase(List<Aggregate> candidateAggregates, 
    List<Aggregate> inDatabaseAggregates)
  {
    // Remove duplicates for recommendation purposes
    List<Aggregate> candidateAggregatesToAssign = new ArrayList<>(candidateAggregates);
    removeDuplicates(candidateAggregatesToAssign);
    
    // In-database are chosen greedily in recommendation order.
    long inDatabaseSpaceUsed = 0;
    for (Aggregate aggregate : candidateAggregatesToAssign)
    {
      long inDatabaseSpaceForCandidate = estimateInDatabaseAggregateSize(aggregate);
      if (inDatabaseAggregates.size() >= requestParameters.getMaxNumberOfInDatabaseAggregates())
      {
        INFO_LOGGER.log(String.format(
          "Aggregate %s rejected because in-database aggregates count limit reached.",
          aggregate.getName()));
      }
      else if (aggregate.getCardinality() < cubeCardinalityMetrics.getFactCardinality()/SMALLEST_DATABASE_AGGREGATE_RATIO)
      {
        INFO_LOGGER.log(String.format(
          "Aggregate %s rejected because in-database aggregates must have more rows.",
          aggregate.getName()));
      }
      else if (inDatabaseSpaceUsed + inDatabaseSpaceForCandidate > requestParameters.getInDatabaseAggregatesLimit())
      {
        INFO_LOGGER.log(String.format(
          "Aggregate %s rejected because in-database aggregates space limit reached.",
          aggregate.getName()));
      }
      else
      {
        aggregate.setEstimatedSize(inDatabaseSpaceForCandidate);
        inDatabaseSpaceUsed += inDatabaseSpaceForCandidate;
        aggregate.setType(AggregateType.IN_DATABASE);
        inDatabaseAggregates.add(aggregate);
      }
    }
  }
  
  /**
   * Assign aggregates as in-memory or in-database.
   * 
   * @param candidateAggregates
   * @param inMemoryAggregates
   * @param inDatabaseAggregates
   */
  private void assignAggregatesAsInMemoryAndInDatabase(List<Aggregate> candidateAggregates,
    List<Aggregate> inMemoryAggregates, List<Aggregate> inDatabaseAggregates)
  {
    // Deep model-based slices are only considered for in-database,
    // all other candidates are considered for in-memory first.
    List<Aggregate> deepModelBasedCandidates = new ArrayList<>();
    List<Aggregate> inMemoryCandidates = new ArrayList<>();
    for (Aggregate aggregate : candidateAggregates)
    {
      // Only deep slices recommended by the model skip in-memory entirely.
      if (aggregate.getRecommendedBy() == AggregateRecommendedByEnum.MODEL && 
        aggregate.isDeepSlice())
      {
        deepModelBasedCandidates.add(aggregate);
      }
      else
      {
        inMemoryCandidates.add(aggregate);
      }
    }
    
    // Assign in-memory Candidates
    assignAggregatesAsInMemory(inMemoryCandidates, inMemoryAggregates);
    
    // Collect the in-database candidates
    List<Aggregate> rejectedAsInMemoryButConsiderForInDatabaseAggregates = new ArrayList<>();
    for (Aggregate inMemoryCandidate : inMemoryCandidates)
    {
      if (!inMemoryAggregates.contains(inMemoryCandidate))
      {
        // Workload and hybrid aggregates not assigned in-memory are
        // considered for in-database.
        if (inMemoryCandidate.getRecommendedBy().equals(AggregateRecommendedByEnum.WORKLOAD) ||
            inMemoryCandidate.getRecommendedBy().equals(AggregateRecommendedByEnum.HYBRID))
        {
          rejectedAsInMemoryButConsiderForInDatabaseAggregates.add(inMemoryCandidate);
        }
      }
    }
    
    // Assign in-database candidates
    List<Aggregate>inDatabaseCandidates = new ArrayList<>();
    inDatabaseCandidates.addAll(deepModelBasedCandidates);
    inDatabaseCandidates.addAll(rejectedAsInMemoryButConsiderForInDatabaseAggregates);
    assignAggregatesAsInDatabase(inDatabaseCandidates, inDatabaseAggregates);
  }

  /**
   * Remove duplicate aggregates.
   * 
   * @param candidateAggregates
   */
  private static void removeDuplicates(List<Aggregate> candidateAggregates)
  {
    List<Aggregate> removedAggregates = new ArrayList<>(candidateAggregates);
    AggregateUtils.removeAggregatesWithIdenticalLevels(candidateAggregates);
    // What remains in this list are the entries that were dropped as duplicates, which are logged
    // only.
    removedAggregates.removeAll(candidateAggregates);
    if (!removedAggregates.isEmpty())
    {
      INFO_LOGGER.log(String.format("\nCandidate aggregates removed because they are duplicates:\n%s",
        AdvisorTrace.formatAggregates(removedAggregates)));
    }    
  }

  /**
   * Validate whether an aggregate can be in-memory.  If the aggregate is
   * user advised, then the number of cells is not relevant.
   *
   * @param aggregate
   * @return true if aggregate is valid for in-memory
   */
  public boolean validateAggregateForInMemory(Aggregate aggregate)
  {
    // Validate size if candidate aggregate was not user advised.
    // User advised aggregates bypass the number of cells limit check.
    if (aggregate.getRecommendedBy() != AggregateRecommendedByEnum.USER)
    {
      // Reject the aggregate if it has more cells than allowed.
      long maxNumberOfInMemoryAggregateCells = requestParameters.getMaxNumberOfInMemoryAggregateCells();
      long numberOfInMemoryAggregateCells = aggregate.getNumberOfCells();
      if (numberOfInMemoryAggregateCells > maxNumberOfInMemoryAggregateCells)
      {
        INFO_LOGGER.log(aggregate.getName() + 
        " rejected because it has " + numberOfInMemoryAggregateCells + 
        " cells which exceeds limit of " + maxNumberOfInMemoryAggregateCells + " cells");
        return false;
      }
    }

    // Reject the aggregate if its level member counts exceed the maximum dimensional size.
    boolean valid = AggregateUtilities.validateDimensionalSize(cubeCardinalityMetrics.getLevelMemberCounts(aggregate, true));
    if (!valid)
    {
      INFO_LOGGER.log(aggregate.getName() + " rejected because it exceeds maximum dimensional size");
    }
    return valid;
  }

  /**
   * Get estimated aggregate in-memory size based on the level member counts,
   * the hierarchy member counts, the number of cells and the measure formats.
   *
   * @param aggregate
   *
   * @return the aggregate size in bytes
   */
  public long estimateInMemoryAggregateSize(Aggregate aggregate)
  {
    // Obtain the measure formats.
    List<ROLAPMetaMeasure> measures = aggregate.getMeasures(); 
    boolean measuresHaveSameFormatIds = AggregateUtilities.measuresHaveSameFormatIds(measures);
    
    // The dimensional structure for the aggregate.
    boolean leafNullsRequired = true;
    int[] levelSizes = cubeCardinalityMetrics.getLevelMemberCounts(aggregate, leafNullsRequired);
    int[] hierarchyDimensionCardinalities = cubeCardinalityMetrics.getHierarchyDimensionMemberCounts(aggregate);

    long totalSpace = AggregateUtilities.estimateAggregateSize(aggregate.getName(), levelSizes, 
      hierarchyDimensionCardinalities, aggregate.getNumberOfCells(), measuresHaveSameFormatIds);
    
    return totalSpace;
  }

  /**
   * Get estimated aggregate in-database size.
   *
   * The row width is the number of measures times the average bytes per measure
   * plus the average overhead per row.  The size is the row width times the cardinality.
   *
   * @param aggregate
   *
   * @return the aggregate size in bytes
   */
  public long estimateInDatabaseAggregateSize(Aggregate aggregate)
  {
    long rowWidth = (aggregate.getMeasures().size() * IN_DATABASE_AGGREGATE_AVG_BYTES_PER_MEASURE) + 
      IN_DATABASE_AGGREGATE_AVG_OVERHEAD_PER_ROW;
    // Each row is 10 bytes per measure plus 50 bytes of overhead. For 3 measures and 100,000 rows,
    // that is 80 × 100,000 = 8,000,000 bytes.
    long space = aggregate.getCardinality() * rowWidth;
    return space;
  }
  
  
  /**
   * Get the upper bound for an aggregate's cardinality as the product of
   * the level member counts, limited to 1e15.
   * 
   * @param aggregate
   * @return the maximum cardinality
   */
  public long getMaxSliceCardinality(Aggregate aggregate)
  {
    double cardinality = 1;

    int[] levelSizes = cubeCardinalityMetrics.getLevelMemberCounts(aggregate);
    for (int levelSize : levelSizes)
    {
      cardinality *= levelSize;
      // The running product is capped at 1e15 before converting to long. This keeps the cast in
      // range, and the early break skips the remaining levels.
      if (cardinality > 1e15)
      {
        cardinality = 1e15;
        break;
      }
    }
    return (long)cardinality;
  }
  
  /**
   * Determine the time dimension in the cube.
   * 
   * @return the time dimension or null if none is found
   */
  public ROLAPMetaDimension determineTimeDimension()
  {
    // Use the first dimension which has the time type 
    for (ROLAPMetaDimension dimension : metaCube.getDimensions())
    {
      if (dimension.isTimeDimension())
      {
        return dimension;
      }
    }
    
    // The time type was not configured for any dimension so match on the name
    
    // Name "DATE" is first choice
    for (ROLAPMetaDimension dimension : metaCube.getDimensions())
    {
      if (dimension.getName().equalsIgnoreCase(DATE_STRING_UPPER))
      {
        return dimension;
      }
    }
    
    // Name "TIME" is second choice
    for (ROLAPMetaDimension dimension : metaCube.getDimensions())
    {
      if (dimension.getName().equalsIgnoreCase(TIME_STRING_UPPER))
      {
        return dimension;
      }
    }
    
    // Dimension name starting with "DATE" is 3rd choice
    for (ROLAPMetaDimension dimension : metaCube.getDimensions())
    {
      
      if (dimension.getName().toUpperCase().startsWith(DATE_STRING_UPPER))
      {
        return dimension;
      }
    }

    // Dimension name starting with "TIME" is 4th choice
    for (ROLAPMetaDimension dimension : metaCube.getDimensions())
    {
      
      if (dimension.getName().toUpperCase().startsWith(TIME_STRING_UPPER))
      {
        return dimension;
      }
    }
    
    // No time dimension found
    return null;
  }
  
  /**
   * Determine the time dimensions from the cube
   */
  private List<ROLAPMetaDimension> getTimeDimensions()
  {
    List<ROLAPMetaDimension> timeDimensions =  new ArrayList<>();
    
    // Usual case: dimension configured with time type
    for (ROLAPMetaDimension dimension : metaCube.getDimensions())
    {
      if (dimension.isTimeDimension())
      {
        timeDimensions.add(dimension);
      }
    }
     
    // The time type was not configured for any dimension so match on the name
    if (timeDimensions.isEmpty())
    {
      for (ROLAPMetaDimension dimension : metaCube.getDimensions())
      {
        // Name "DATE"
        if (dimension.getName().equalsIgnoreCase(DATE_STRING_UPPER))
        {
          timeDimensions.add(dimension);
        }
        
        // Name "TIME"
        if (dimension.getName().equalsIgnoreCase(TIME_STRING_UPPER))
        {
          timeDimensions.add(dimension);
        }
        
        // Dimension name starting with "DATE"
        if (dimension.getName().toUpperCase().startsWith(DATE_STRING_UPPER))
        {
          timeDimensions.add(dimension);
        }

        // Dimension name starting with "TIME"
        if (dimension.getName().toUpperCase().startsWith(TIME_STRING_UPPER))
        {
          timeDimensions.add(dimension);
        }
      }
    }
    
    return timeDimensions;
  }
  
  /**
   * Given a cube, search for the level to perform the sampling on.
   * It should be the time dimension day level.
   */
  public void selectSamplingLevel()
  {
    // Determine the time dimensions
    List<ROLAPMetaDimension> timeDimensions = getTimeDimensions(); 
    if (timeDimensions.isEmpty())
    {
      INFO_LOGGER.log("Could not locate a time dimension.  Sampling will not be used.");
      return;
    }
    
    // Find a day level in one of the time dimensions
    for (ROLAPMetaDimension timeDimension : timeDimensions)
    {
      searchForDayLevelByTypeName(timeDimension);
      if (null != samplingLevel)
      {
        break;
      }
    }
    
    // No day level found -- use the last level of the time hierarchy with the most levels
    if (null == samplingLevel)
    {
      ROLAPMetaHierarchy hierarchyWithMostLevels = null;
      int currentHighestLevelCount = 0;
      for (ROLAPMetaDimension timeDimension : timeDimensions)
      {
        for (ROLAPMetaHierarchy hierarchy : metaCube.getHierarchies(timeDimension))
        {
          if (hierarchy.getLevels().length > currentHighestLevelCount)
          {
            currentHighestLevelCount = hierarchy.getLevels().length;
            hierarchyWithMostLevels = hierarchy;
          }
        }
      }
      // This throws NullPointerException if the time dimensions have no hierarchy with at least
      // one level.
      ROLAPMetaLevel[] hierarchyLevels = hierarchyWithMostLevels.getLevels();
      samplingHierarchy = hierarchyWithMostLevels;
      samplingLevel = hierarchyLevels[hierarchyLevels.length-1];
    }
    
    // The sampling hierarchy index is also needed by the cube cardinality metrics
    if (samplingHierarchy != null)
    {
      samplingHierarchyIndex = AdvisorUtils.getHierarchyIndex(metaCube, 
          samplingHierarchy.getDimensionName(), samplingHierarchy.getName());
      cubeCardinalityMetrics.setSamplingHierarchyIndex(samplingHierarchyIndex);
    }
  }

  /**
   * Search for the day level by type name.
   * 
   * @param timeDimension the time dimension to search
   */
  private void searchForDayLevelByTypeName(ROLAPMetaDimension timeDimension)
  {
    for (ROLAPMetaHierarchy hierarchy : metaCube.getHierarchies(timeDimension))
    {
      for (ROLAPMetaLevel level : hierarchy.getLevels())
      {
        // Uses compareTo equal to 0, which is an exact, case-sensitive match on the level type
        // string.
        if ( 0 == level.getType().compareTo(DAY_LEVEL_IDENTIFIER))
        {
          // Day level found.
          samplingHierarchy = hierarchy;
          samplingLevel = level;
          return;
        }
      }
    }
  }

  /**
   * Select the measures from the cube which are supported, additive and visible.
   * 
   * @return the selected measures
   */
  public List<ROLAPMetaMeasure> selectMeasuresBasedOnModel()
  {
    List<ROLAPMetaMeasure> measures = new ArrayList<>();
    for (ROLAPMetaMeasure measure : metaCube.getMeasures())
    {
      if (isMeasureSupported(measure) && isMeasureAdditive(measure) && measure.isVisible())
      {
        measures.add(measure);
      }
    }
    
    return measures;
  }
  
  /**
   * Save the optimizable (supported) measures and the additive measures.
   */
  private void initializeMeasures()
  {
    INFO_LOGGER.log(formatMeasureProperties());
    
    // Separate supported and unsupported measures
    List<ROLAPMetaMeasure> unsupportedMeasures = new ArrayList<>();
    List<ROLAPMetaMeasure> excludedBecauseNRTMeasures = new ArrayList<>();
    String includeNonAdditiveMeasuresForNRTCubeStr = null;
    if (metaCube.isNearRealTimeCube())
    {
      includeNonAdditiveMeasuresForNRTCubeStr = 
        System.getProperty(AggregateAdvisor.NRT_CUBE_INCLUDE_NON_ADDITIVE_MEASURES_JVM_PARAM);
      // Only the presence of the property counts. Any value, including "no", enables inclusion.
      if (includeNonAdditiveMeasuresForNRTCubeStr != null)
      {
        String msg = String.format("JVM argument %s is set so non-additive measures found in the " +
          "workload will be included in aggregates", AggregateAdvisor.NRT_CUBE_INCLUDE_NON_ADDITIVE_MEASURES_JVM_PARAM);
        INFO_LOGGER.log(msg);
      }
    }
    for (ROLAPMetaMeasure measure : metaCube.getMeasures())
    {
      // Additive optimizable measures are always supported. Non-additive ones are dropped only for
      // NRT cubes without the property.
      if (isMeasureOptimizable(measure))
      {
        
        if (isAggregateTypeAdditive(getAggregateType(measure)))
        {
          supportedMeasures.add(measure);
          additiveMeasures.add(measure);
        }
        else
        {
          // For NRT cubes, non-additive measures are excluded unless the
          // JVM parameter to include non-additive measures is set.
          if (!metaCube.isNearRealTimeCube())
          {
            supportedMeasures.add(measure);
          }
          else if (includeNonAdditiveMeasuresForNRTCubeStr != null)
          {
            supportedMeasures.add(measure);
          }
          else
          {
            excludedBecauseNRTMeasures.add(measure);
          }
        }
      }
      else
      {
        unsupportedMeasures.add(measure);
      }
    }
    
    // Send message when unsupported measures are found
    if (!unsupportedMeasures.isEmpty() && advisor != null)
    {
      List<String> measureNames = AdvisorUtils.getMeasureNames(unsupportedMeasures);
      String measureNamesAsString = AdvisorTrace.formatStringsAsString(measureNames, COMMASPACE_STR);
      advisor.addMessage(
        Advisor.buildNotification(new XQERuntimeException(XQEMessageKeys.ROL_AdvisorMeasuresNotOptimized, measureNamesAsString)));
    }
    
    // Send message when excluded-due-to-NRT-measures are found
    if (!excludedBecauseNRTMeasures.isEmpty() && advisor != null)
    {
      List<String> measureNames = AdvisorUtils.getMeasureNames(excludedBecauseNRTMeasures);
      String measureNamesAsString = AdvisorTrace.formatStringsAsString(measureNames, COMMASPACE_STR);
      advisor.addMessage(
        Advisor.buildNotification(new XQERuntimeException(XQEMessageKeys.ROL_AdvisorMeasuresNotOptimizedForNRT, measureNamesAsString)));
    }
    
    // Trace
    StringBuilder sb = new StringBuilder();
    sb.append('\n');
    sb.append("\nSupported measures (measures that may be optimized by the advisor):\n");
    sb.append(AdvisorTrace.formatStringsAsList(AdvisorUtils.getMeasureNames(supportedMeasures)));
    sb.append("\nUnsupported measures (measures that will not be optimized by the advisor):\n");
    sb.append(AdvisorTrace.formatStringsAsList(AdvisorUtils.getMeasureNames(unsupportedMeasures)));
    sb.append("\nNon-additive measures excluded because cube is NRT:\n");
    sb.append(AdvisorTrace.formatStringsAsList(AdvisorUtils.getMeasureNames(excludedBecauseNRTMeasures)));
    INFO_LOGGER.log(sb.toString());
  }

  
  /**
   * Format measure properties for logging
   */
  private String formatMeasureProperties()
  {
    StringBuilder sb = new StringBuilder();
    
    // Headers and columns >= header length+1
    sb.append("\n\nMeasure properties:\n\n");
    String fmt = "%-12s  %-12s  %-10s  %-15s  %-15s  %s\n";
    sb.append(String.format(fmt, "Optimize?", "Calculated?", "Visible?", "Additive?", "Aggregate type", "Name"));
    
    
    for (ROLAPMetaMeasure measure : metaCube.getMeasures())
    {
      String optimizeStatus = "";
      if (isMeasureOptimizable(measure))
      {
        optimizeStatus = YES_STRING;
      }
      else
      {
        optimizeStatus = NO_STRING;
      }
      String calculatedStatus = "";
      if (measure.isCalculated())
      {
        calculatedStatus = YES_STRING;
      }
      else
      {
        calculatedStatus = NO_STRING;
      }
      String visibilityStatus = "";
      if (measure.isVisible())
      {
        visibilityStatus = YES_STRING;
      }
      else
      {
        visibilityStatus = NO_STRING;
      }
      String additiveStatus = "";
      if (measure.isCalculated())
      {
        additiveStatus = "";
      }
      else if (AdvisorUtils.isMeasureSemiAggregate(measure))
      {
        additiveStatus = "semi-aggregate";
      }
      else if (isAggregateTypeAdditive(getAggregateType(measure)))
      {
        additiveStatus = "additive";
      }
      else
      {
        additiveStatus = "non-additive";
      }
      String aggregationFunction = "";
      if (measure.getAggregationFunction().equals("calculated") || measure.getQueryItem() == null)
      {
        aggregationFunction = "";
      }
      else
      {
        aggregationFunction = getAggregateType(measure).toString();
      }
      
      String measureInfo = String.format(fmt, 
        optimizeStatus, calculatedStatus, visibilityStatus, additiveStatus, aggregationFunction, measure.getName());
      sb.append(measureInfo);
    }
    return sb.toString();
  }
  
  /**
   * Return true if measure is optimizable.
   * 
   * @return true if the measure is not calculated, not semi-aggregate and has a supported aggregate type
   */
  private boolean isMeasureOptimizable(ROLAPMetaMeasure measure)
  {
    boolean optimizable = false;
    if (!measure.isCalculated() && !AdvisorUtils.isMeasureSemiAggregate(measure) &&
        isAggregateTypeSupported(getAggregateType(measure)))
    {
      optimizable =  true;
    }
    return optimizable;
  }

  /**
   * Get the aggregate type of a measure.
   *   
   * @param measure
   * @return the aggregate type
   */
  public AggregateTypeEnum getAggregateType(ROLAPMetaMeasure measure)
  {
    return getAggregateTypeFromBind(measure);
  }
  
  /**
   * Bind to obtain the aggregate type for a measure.
   * @param measure
   * @return the aggregate type, or UNSUPPORTED if it can't be determined
   */
  private AggregateTypeEnum getAggregateTypeFromBind(ROLAPMetaMeasure measure)
  {
    // Get the aggregation function from the model
    MetadataConnection metadataConnection = cube.getConnection();
    IMetadata metadata = metadataConnection.bindMetadataReference(measure.getQueryItem());
    if (metadata != null)
    {
      if (metadata.getObjectType() == MetadataType.CALCULATION)
      {
        ICalculation calculation = (ICalculation)metadata;
        return AggregateTypeEnum.valueOfModelString(calculation.getRegularAggregate());
      }
      else if (metadata.getObjectType() == MetadataType.QUERY_ITEM)
      {
        IQueryItem queryItem = (IQueryItem)metadata;
        return AggregateTypeEnum.valueOfModelString(queryItem.getRegularAggregate());
      }
    }
    // A query item that cannot be bound, or that has any other metadata type, is treated as
    // unsupported, which makes the measure non-optimizable.
    return AggregateTypeEnum.UNSUPPORTED;
  }


  /**
   * @return true if the measure is supported, false otherwise
   */
  public boolean isMeasureSupported(ROLAPMetaMeasure measure)
  {
    return supportedMeasures.contains(measure);
  }
  
  /**
   * Get the measures that may be optimized by the advisor.
   * 
   * @return a list of supported measures
   */
  public List<ROLAPMetaMeasure> getSupportedMeasures()
  {
    return supportedMeasures;
  }
  
  /**
   * Return true if the aggregate type is supported.
   * 
   * @return true if supported
   */
  private boolean isAggregateTypeSupported(AggregateTypeEnum type)
  {
    switch (type)
    {
      case COUNT:
      case SUM:
      case MIN: 
      case MAX:    
        return true;
      case AVG:
      case COUNT_DISTINCT:
        return true;
      case CALCULATED:
        return true;
      case MEDIAN:
      case STDDEV:
      case VAR:
        return false;
      case UNKNOWN:
        return false;
      default:
        return false;
    }
  }
  
  /**
   * @return true if the measure is additive, false otherwise
   */
  public boolean isMeasureAdditive(ROLAPMetaMeasure measure)
  {
    return additiveMeasures.contains(measure);
  }
  
  /**
   * Get the additive measures from the model
   * 
   * @return the additive measures 
   */
  public List<ROLAPMetaMeasure> getAdditiveMeasures()
  {
    return new ArrayList<> (additiveMeasures);
  }
  
  /**
   * Return true if aggregation function is additive.
   * 
   * @return true if additive
   */
   private boolean isAggregateTypeAdditive(AggregateTypeEnum type)
  {
    switch (type)
    {
      case COUNT:
      case SUM:
      case MIN: 
      case MAX:    
        return true;
      case AVG:
      case COUNT_DISTINCT:
      case STDDEV:
      case MEDIAN:
      case VAR:
        return false;
      case CALCULATED:
      case UNKNOWN:
        return false;
      default:
        return false;
    }
  }
  
  /**
   * Initialize the existing in-database aggregates from the aggregate cubes of the model.
   */
  public void initializeExistingInDatabaseAggregates()
  {
    INFO_LOGGER.log("Initialize the existing in-database aggregates.");
   
    ROLAPMetaAggregateCube[] metaAggregateCubes = metaCube.getAggregateCubes();
    INFO_LOGGER.log(String.format("There are %d existing in-database aggregates", metaAggregateCubes.length));
    for (ROLAPMetaAggregateCube metaAggregateCube :  metaAggregateCubes)
    {
      ExistingInDatabaseAggregate existingInDatabaseAggregate = 
        new ExistingInDatabaseAggregate(metaCube, metaAggregateCube);
      existingInDatabaseAggregates.add(existingInDatabaseAggregate);
      INFO_LOGGER.log(existingInDatabaseAggregate.toTraceString());
    }
  }

  /**
   * Get the existing aggregates
   * 
   * @return the existing aggregates
   */
  public List<ExistingInDatabaseAggregate> getExistingInDatabaseAggregates()
  {
    return existingInDatabaseAggregates;
  }
  
  /**
   * Save the recommendations through the advisor.
   * 
   * @param aggregates
   */
  public void saveRecommendations(List<Aggregate> aggregates)
  {
    advisor.saveRecommendations(aggregates);
  }

  /**
   * @return the in-memory aggregates limit
   */
  public long getInMemoryAggregatesLimit()
  {
    return requestParameters.getInMemoryAggregatesLimit();
  }
  
  /**
   * @return the includeWorkloadInfo
   */
  public boolean isIncludeWorkloadInfo()
  {
    return requestParameters.getIncludeWorkloadInfo();
  }

  /**
   * Generate a random slice for the region
   * 
   * @param region
   * 
   * @return the random aggregate
   */
  public Aggregate randomAggregateInRegion(CubeRegion region)
  {
    Aggregate aggregate = new Aggregate(metaCube);
    for (ROLAPMetaDimension dimension : metaCube.getDimensions())
    {
      for (ROLAPMetaHierarchy hierarchy : metaCube.getHierarchies(dimension))
      {
        List<String> levels = region.getLevels(dimension.getName(), hierarchy.getName());
        if (levels.size() == 0)
        {
          String msg = String.format("Dimension %s hierarchy %s has no levels so can't generate slice.",
            dimension.getName(), hierarchy.getName());
          throw new IllegalArgumentException(msg);
        }
        // The bounds are inclusive. For three levels, this draws 0, 1 or 2.
        int randomLevelIndex = random(0, levels.size() - 1);
        String levelName = levels.get(randomLevelIndex);
        aggregate.setLevel(dimension.getName(), hierarchy.getName(), levelName);
      }
    }
    return aggregate;
  }

  /**
   * Generate an integer random number between min and max.
   * 
   * @param min minimum
   * @param max maximum
   * @return the random number
   */
  private int random(int min, int max)
  {
    int num = 0;

    num = generator.nextInt((max - min) + 1) + min;
    return num;
  }
   
  /**
   * Improve the cardinality estimates of the aggregates.
   */ 
  public void improveCardinalityEstimates(List<Aggregate> aggregates, String caller)
  {
    // Just iterate all
    INFO_LOGGER.log("Get estimated slice cardinality for large candidate aggregates - begin.");
    for (Aggregate aggregate : aggregates)
    {
      improveCardinalityEstimate(aggregate, caller);
    }
    INFO_LOGGER.log("Get estimated slice cardinality for large candidate aggregates - end.");
  }
  
  /**
   * Improve the aggregate cardinality only if the cardinality is large.
   * If the improvement fails, the aggregate gets an error cardinality.
   */
  public void improveCardinalityEstimate(Aggregate aggregate, String caller)
  {
    // Only aggregates above 10,000 estimated rows trigger a cardinality query. Smaller ones keep
    // their current value.
    if (aggregate.getCardinality() > SMALL_AGGREGATE_CARDINALITY)
    {
      try
      {
        long cardinality = getSliceCardinality(aggregate, caller);
        aggregate.setCardinality(cardinality);

        // Note the cardinality was just a progress point
        setProgressValue(getProgessValue() + PROGRESS_VALUE_SLICE_CARDINALITY);
      }
      catch (OperationCanceledException canceled)
      {
        // Rethrow to trigger a graceful halting of processing back up the stack
        INFO_LOGGER.log("Get slice cardinality failed due to operation canceled exception.");
        throw canceled;
      }
      catch (Exception ex)
      {
        // Give the aggregate an outrageous cardinality so it gets rejected
        // and continue processing.
        aggregate.setCardinality(ERROR_GETTING_CARDINALITY);
        String fmt = "Get slice cardinality failed for aggregate %s.  Continue processing.  Exception: %s";
        String msg = String.format(fmt, aggregate.getName(), ex.getMessage());
        INFO_LOGGER.log(msg);
      }
    }
    else
    {
      // Don't get slice cardinality since aggregate is small
      INFO_LOGGER.log("Get slice cardinality not done since max cardinality is small - " + aggregate.getName());
    }
  }

  /**
   * Set aggregates for the workload
   * @param theSliceUsageAggregates
   */
  public void setSliceUsageAggregates(List<Aggregate> theSliceUsageAggregates)
  {
    sliceUsageAggregates.clear();
    sliceUsageAggregates.addAll(theSliceUsageAggregates);
  }
  
  /**
   * Get the aggregates for the workload
   * @return the aggregates
   */
  public List<Aggregate> getSliceUsageAggregates()
  {
    return sliceUsageAggregates;
  }

  public void addRejectedAggregates(List<Aggregate> theRejectedAggregates)
  {
    rejectedAggregateSet.addAll(theRejectedAggregates);
  }
  
  /**
   * @return the rejectedAggregateSet
   */
  public List<Aggregate> getRejectedAggregates()
  {
    return rejectedAggregateSet;
  }
  
  /**
   * Get the aggregate from a list of aggregates that will get matched
   * for the given aggregate.
   * @param aggregate
   * @param aggregates
   * @return the matching aggregate with the smallest logarithmic cardinality
   */
  public Aggregate determineAggregateThatWillBeMatched(Aggregate aggregate, List<Aggregate> aggregates)
  {
    Aggregate bestMatchingAggregate = null;
    List<Aggregate> matchingAggregates = AggregateUtils.getMatchingAggregates(aggregate, aggregates);
    // If there are no matches, null is returned.
    double bestLogarithmicCardinality = Double.MAX_VALUE;
    
    // Pick the smallest matching aggregate by logarithmic cardinality
    for (Aggregate matchingAggregate : matchingAggregates)
    {
      double currLogarithmicCardinality = getLogarithmicCardinality(matchingAggregate);
      if (currLogarithmicCardinality < bestLogarithmicCardinality)
      {
        bestLogarithmicCardinality = currLogarithmicCardinality;
        bestMatchingAggregate = matchingAggregate;
      }
    }
    return bestMatchingAggregate;
  }
}
