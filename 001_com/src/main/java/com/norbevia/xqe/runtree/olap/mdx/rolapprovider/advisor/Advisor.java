package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor;

import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorOptionName;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorOptionValueConstraintInt;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorOptionValueConstraintLong;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorProgressPoint;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorPropertyName;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorState;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.QueryEnvironmentHelper;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPBaseCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPConfiguration;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log.QuerySummaryInfoLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.management.AdvisorCancelHandler;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.management.AdvisorCancelReason;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.management.AdvisorCommandResult;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.management.AdvisorGetRecommendationResult;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.recommendation.RecommendationFileUtility;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.strategy.AutonomicStrategy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.strategy.LastAggregateLoadStrategy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.strategy.ModelBasedLowerSlicesStrategy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.strategy.ModelBasedUpperSlicesStrategy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.strategy.UserDefinedAggregatesStrategy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.strategy.WorkloadBasedStrategy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.TraceContext;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.ConfigurationValues;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**The aggregate Advisor provides a recommendation of aggregates.<br>
* Aggregate recommendations for a cube may be created from a number of factors:  <br>
* <ul>
*    <li>Dimension model structure</li>
*    <li>Relative cardinality of measure slices</li>
*    <li>Measure slice workload analysis from log files</li>
* </ul>
* 
* The implementation is based on analyzing a cube semantic model structure and behavior.
* This includes dimension hierarchies, relative cardinality of measure slices,
* and analysis of logged information on typical workloads.
*/
public class Advisor
{
	// the cube on which the advisor is generating the recommendations
	private ROLAPBaseCube cube = null;
	
	private ROLAPMetaCube metaCube = null;
	
    // the option values set by the user
	private Map<String, String> options = null;
	
	// the properties for this advisor
	private Properties properties;
	
	private AggregateAdvisor aggregateAdvisor = null; // the aggregate advisor object that we delegate to
	private AdvisorRequestParameters requestParameters = new AdvisorRequestParameters();
	private AdvisorUnitTestParameters unitTestParameters = new AdvisorUnitTestParameters();
	
	private QuerySummaryInfoLog querySummaryInfoLog = null; // summarized information of all the query logs in query log directory
	
	/**
	 * Holds the current state of the aggregate advisor
	 */
	private volatile AggregateAdvisorState state = AggregateAdvisorState.STARTED;
	// lock used on stopping the advisor
	private ReentrantLock stopLock = new ReentrantLock();

	/**
	 * Handles cancellation of the advisor
	 */
	private AdvisorCancelHandler advisorCancelHandler = new AdvisorCancelHandler();

	private List<XQERuntimeException> messages = new ArrayList<XQERuntimeException>();
	
	private HighPrecisionStopWatch stopWatch = new HighPrecisionStopWatch(); // times the advisor run
	
	// date and time when the recommendation process began
	private Date recommendationStartTime;
	
	/*
	 * Trace objects for debugging and errors.
	 */
	private static final XQELogger INFO_LOGGER = ROLAPLog.getLogger("ROLAPAggregateAdvisor");
	private static final String EQUALS_SEPARATOR = " = ";
	private static final String TRUE_STR = "true";
	
	/**
	 * Returns the current state of the aggregate advisor
	 * @return
	 */
	public AggregateAdvisorState getState()
	{
		return state;
	}
	/**
	 * Sets the current state of the aggregate advisor
	 * @param s
	 */
	public void setState(AggregateAdvisorState s)
	{
		state = s;
	}
	
	private volatile AdvisorRecommendations recommendations = null;	// the last set of recommendations for this advisor	
	private List<AggregateAdvisorProgressPoint> progress = new ArrayList<AggregateAdvisorProgressPoint>();	// contains the progress over time
	private int lastProgressPointIndexReturned = 0;	// how many progress points have already been retrieved
	
	private HighPrecisionStopWatch progressStopWatch = new HighPrecisionStopWatch(); // timer to add progress points
	private AdvisorProgressTimer progressTimer;	// provides timer functionality to periodically get progress points
	
	private volatile boolean bCompletedPostRecommendationSteps = false;	// indicates that recommendation completed, postRecommendationSteps() ran
	
	private volatile boolean bSaveBackupResults = false;	// indicates if recommendations should be saved in a file
	
	/**
	 * CTOR
	 * 
	 * @param theCube  cube metadata object
	 * @param theProperties  the advisor properties
	 * @param theOptions  the advisor options
	 */
	public Advisor(final ROLAPBaseCube theCube, final Properties theProperties, final Map<String, String> theOptions) 
	{
		INFO_LOGGER.log(AdvisorTrace.majorHeading("Advisor constructor - begin"));
		
		cube = theCube;
		if(theProperties == null) {
			properties = new Properties();
		}
		else {
			properties = theProperties;
		}
		options = theOptions;
		
		captureUserOptions();
		captureAdvancedSettings();
		
		INFO_LOGGER.log(AdvisorTrace.majorHeading("Advisor constructor - end"));
	}
	/**
	 * Returns the options used as input to the advisor.
	 * 
	 * @return  The options used as input to the advisor.
	 */
	public Map<String, String> getOptions()
	{
		return options;
	}

	/**
	 * Returns the properties used as input to the advisor.
	 * 
	 * @return  The properties used as input to the advisor.
	 */
	public Properties getProperties() {
		return properties;
	}
	
	/**
	 * Returns the value of the specified property used as input to the advisor.
	 * 
	 * @param propertyName  The property of interest
	 * @return  The property value for the specified property name.
	 */
	public String getProperty(AggregateAdvisorPropertyName propertyName) {
		return properties.getProperty(propertyName.toString());
	}
	
	/**
	 * Sets the value of the specified property for the advisor.
	 * 
	 * @param propertyName  The property of interest
	 * @param propertyValue  The value for the property of interest
	 */
	public void setProperty(AggregateAdvisorPropertyName propertyName, String propertyValue) {
		properties.setProperty(propertyName.toString(), propertyValue);
	}

	
	/**
	 * This sets the new name for the recommendation that exists in memory and (possibly) on disk.
	 * The name will be set on disk if the disk file exists (e.g., not deleted)
	 * 
	 * @param cubeName
	 * @param recommendationID
	 * @param recommendationName
	 */
	public synchronized void updateRecommendationName(String cubeName, String recommendationID, String recommendationName)throws Exception
	{
		INFO_LOGGER.log(String.format("Updating the name of the recommendation in memory and on disk for the cube %s with id %s to %s", 
				cubeName, recommendationID, recommendationName));
	
		// 1) update the recommendation name in memory.
		INFO_LOGGER.log("Updating the name of the recommendation in memory");
		setProperty(AggregateAdvisorPropertyName.RECOMMENDATION_NAME, recommendationName);
						
		// 2) If the recommendation file exists then assume it matches what is in memory
		//    Update the name on disk as well
		String recommendationFileName = RecommendationFileUtility.getRecommendationFileName(cubeName, recommendationID);
		File recommendationFile = new File(recommendationFileName);
		if(recommendationFile.exists()) {
			INFO_LOGGER.log(String.format("Updating the name of the recommendation on disk since the file %s exists", recommendationFileName));
			RecommendationFileUtility.updateRecommendationName(cubeName, recommendationID, recommendationName);
		}
		else {
			INFO_LOGGER.log(String.format("Not updating the name of the recommendation on disk since the file %s does not exist", recommendationFileName));
		}
	}
	
	/**
	 * Returns the options used by the advisor.
	 * 
	 * @return  The parameters used by the advisor.
	 */
	public AdvisorRequestParameters getRequestParameters() {
		return requestParameters;
	}
	
	/**
	 * Returns the querySummaryInfoLog
	 * 
	 * @return  The querySummaryInfoLog
	 */	
	public QuerySummaryInfoLog getQuerySummaryInfoLog() {
		return querySummaryInfoLog;
	}
	
	public void setQuerySummaryInfoLog(QuerySummaryInfoLog theQuerySummaryInfoLog) {
		querySummaryInfoLog = theQuerySummaryInfoLog;		
	}
	
	/**
	 * Sets the unit test parameters used by the advisor.
	 * To use alternate model cube or WorkloadSummary object.
	 * 
	 * @param aUnitTestParameters  The parameters used by the advisor.
	 */	
	public void setUnitTestParameters(AdvisorUnitTestParameters aUnitTestParameters) {
		unitTestParameters = aUnitTestParameters;
	}

	/**
	 * Adds a message during advisor execution.
	 * 
	 * @param exception  
	 */	
	public void addMessage(XQERuntimeException exception) {
		messages.add(exception);
	}
	
	/**
	 * Get aggregate recommendations.
	 * Determines the aggregates to be recommended.
	 * 
	 * @return  The recommendations.
	 * @throws Exception
	 */		
	public AdvisorRecommendations recommend() throws Exception
	{
		// Reset per run so postRecommendationSteps runs again for this run's results, even if a
		// previous run or stop already marked it completed.
		bCompletedPostRecommendationSteps = false;	// make sure this set to false each time
		// A fresh list is assigned rather than cleared, so recommendations saved by earlier runs
		// keep their own message lists.
		messages = new ArrayList<XQERuntimeException>();	// make sure this is cleared each time
		
		// maintain the candidate aggregates
		List<Aggregate> candidateAggregates = new ArrayList<Aggregate>();
		boolean completedAllStrategies = false; 
		
		// retrieve start time for the recommendation process. If it is not available use the current time
		final String startTimeString = getProperty(AggregateAdvisorPropertyName.START_TIME);	
		if(startTimeString != null) {
			// START_TIME is read as milliseconds since the epoch; a non-numeric value throws
			// NumberFormatException here, before the environment is set up.
			recommendationStartTime = new Date(Long.parseLong(startTimeString));
		}
		else {
			recommendationStartTime = Calendar.getInstance().getTime();
		}		

		QueryEnvironmentHelper envHelper = new QueryEnvironmentHelper();

		INFO_LOGGER.log(AdvisorTrace.majorHeading("Recommend aggregates for cube " + cube.getName()));
		INFO_LOGGER.log(AdvisorTrace.heading("Request parameters") + AdvisorTrace.formatRequestParameters(requestParameters));

		if (unitTestParameters.haveParametersChanged()){
			String msg = AdvisorTrace.heading("Unit test parameters") + AdvisorTrace.formatUnitTestParameters(unitTestParameters);
			INFO_LOGGER.log(msg);
		}

		// start timing the advisor run
		stopWatch.start();
		
		// try/finally to teardown the environment if something fails
		try 
		{
			try
			{
				// setup env and boolean to prevent cube disconnects
				envHelper.setCMRequestExecutor(cube.getAccountManager());
				envHelper.setInternalUse(true);
				envHelper.setUpEnvironment(true);
				
				// set a boolean on the thread to tell cube manager that queries are executing
				// cube manager uses this to know not to disconnect the connections
				ROLAPContext.setRelQueryExecuting();
			
				boolean makeRecommendations = setup();
				
				// when desired in database aggregates are provided
				// we do not attempt to make recommendations
				if(!(unitTestParameters.getDesiredDatabaseAggregates()).isEmpty()) {
					makeRecommendations = false;
				}
				
				if (makeRecommendations) 
				{
					aggregateAdvisor.initializeExistingInDatabaseAggregates();
					
					aggregateAdvisor.determineFactRowCount();
					
					aggregateAdvisor.setupSampling();
									
					executeRecommendationStrategies(candidateAggregates);
					
					completedAllStrategies = true;
				}
			} catch (Exception e){
				// A failure after cancellation is only logged, not reported as an advisor error,
				// since a cancel is expected to interrupt the work.
				if(advisorCancelHandler.isAdvisorThreadCanceled()) {
					INFO_LOGGER.log(LogLevel.ERROR, e);
				}else{
					// Add the error message.
					messages.add(buildError(e));
				}

				// without an aggregate advisor nothing can be saved, so report the original error
				if(aggregateAdvisor == null) {
					throw e;
				}

				// Partial candidates from a failed run are discarded in favour of the last
				// recommendations saved during the run, if any, so intermediate saves are the
				// fallback result.
				candidateAggregates.clear();
				
				// if advisor saved a recommendation add saved recommendations to
				// candidateAggregates list
				final AdvisorRecommendations savedRecommendations = getRecommendations();
				if(savedRecommendations != null) {
					candidateAggregates.addAll(savedRecommendations.getAggregates());
				}
			}

			// Called with isFinal true so the "no in-database recommendations" notifications are
			// only produced for the final result, not for intermediate saves.
			saveRecommendations(candidateAggregates, true, completedAllStrategies);	// save the best recommendations
							
			// always log metrics and errors as a major item
			INFO_LOGGER.log(AdvisorTrace.majorHeading("Advisor results"));
			
			// setup() created aggregateAdvisor; a failure before that was rethrown above.
			AdvisorMetrics metrics = aggregateAdvisor.getMetrics();
			
			metrics.logEvent("TotalAdvisorRun", stopWatch.getElapsedTimeInMilliseconds());
			INFO_LOGGER.log(AdvisorTrace.heading("Advisor metrics") + '\n' + metrics.toTraceString());

			CubeCardinalityMetrics cubeCardinalityMetrics = aggregateAdvisor.getCubeCardinalityMetrics();
			INFO_LOGGER.log(AdvisorTrace.formatSliceCardinalities(cubeCardinalityMetrics));
						
			try
			{	// write cube cardinality metrics to the advisor work directory so next advisor run gets the benefit of this run
				// The cardinality metrics are persisted so the next run can reuse them; a write
				// failure is logged and does not fail the run.
				CubeCardinalityMetricsFileUtility.writeAdvisorMetrics(metaCube, cubeCardinalityMetrics);
			} catch (Exception ex)	{
				INFO_LOGGER.log("Failed to write advisor metrics so next advisor run won't get a performance boost");
			}
			
			// print out query coverage when workload is included
			if(requestParameters.getIncludeWorkloadInfo())
			{				
				// getRecommendations() is non-null here because saveRecommendations was just
				// called.
				INFO_LOGGER.log(AdvisorTrace.formatQueryCoverage(aggregateAdvisor.getSliceUsageAggregates(), 
																 getRecommendations().getAggregates()));
			}

			INFO_LOGGER.log("Show mapping from in-memory aggregates to what they will be derived from:\n" + 
							AdvisorTrace.formatAggregateCoverageAnalysis(getRecommendations().getInMemoryAggregates(), 
									                                     getRecommendations().getInDatabaseAggregates(),
									                                     aggregateAdvisor));
			
			// Synchronized with stop(), which may also run these steps; the completed flag makes
			// sure they run at most once per run.
			postRecommendationSteps();
		} 
		finally 
		{
	    	// tear down the query environment
	    	envHelper.tearDownEnvironment();
		}

		return getRecommendations();
	}
	
	
	private boolean setup() throws Exception
	{	// set the cube metadata to use
		if(unitTestParameters.getModel() == null) {
			INFO_LOGGER.log("Get the cube metadata from the server");
			// Prefers the cube metadata already loaded on the server; only when the cube is not
			// instantiated is a copy loaded from the content store, taking its first cube.
			metaCube = cube.getModelCube();	
			if(metaCube == null) {
				// Load from Content Store since cube is not instantiated on server.
				metaCube = cube.loadSchema().getCubes()[0];
				INFO_LOGGER.log("Load a copy of the cube metadata from content store");
			}
		}
		else {	// use specific cube metadata provided by the test program
			metaCube = unitTestParameters.getModel();
			INFO_LOGGER.log("Use cube metadata provided by test program");
		}
		aggregateAdvisor = new AggregateAdvisor(cube, metaCube, this, requestParameters, unitTestParameters);

		String cubeMetadataInfo = AdvisorTrace.formatMetadata(metaCube, aggregateAdvisor);
		INFO_LOGGER.log(cubeMetadataInfo);

		// for the purpose of this advisor a cube without any supported measures will not be
		// physically realized so do not recommend aggregates for it.
		if(aggregateAdvisor.getSupportedMeasures().isEmpty()){
			messages.add(buildNotification(new XQERuntimeException(XQEMessageKeys.ROL_UnableToRecommendDueToMeasureAggregateType, metaCube.getName())));	
			return false;
		}
		
		if(! validateParameters()) {
			return false;
		}
		
		// Workload summaries are only built for non-autonomic cubes; autonomic cubes use the
		// AutonomicStrategy instead.
		if(requestParameters.getIncludeWorkloadInfo() && ! aggregateAdvisor.isCubeAutonomic()) {
			// initialize the workload to get the corresponding information needed to analyze the workload queries
			final boolean haveWorkload = initializeWorkloadSummary();
			// With workload-only requested and no workload found, recommending continues only if
			// user defined aggregates exist, since the user defined strategy always runs.
			if(aggregateAdvisor.getRequestParameters().getUseWorkloadOnly() && !haveWorkload){
				// client asked user workload only but there is none..
				INFO_LOGGER.log("Requested to only analyze workload but no workload available. ");

				// this scenario makes no recommendations unless user defined aggregates exist.
				if (!hasUserDefinedAggregates()){
					return false;
				}
			}
		}
				
		// determine the level cardinality associated with each partition maintained
		// by the cube and the familes of slices
		aggregateAdvisor.determineLevelCardinalities();
		CubeCardinalityMetrics cubeCardinalityMetrics = aggregateAdvisor.getCubeCardinalityMetrics();
		String hierarchyCardinalityInfo = AdvisorTrace.formatHierarchyCardinalities(cubeCardinalityMetrics);
		String levelCardinalityInfo = AdvisorTrace.formatLevelCardinalities(cubeCardinalityMetrics);
		INFO_LOGGER.log(hierarchyCardinalityInfo + levelCardinalityInfo);

		INFO_LOGGER.log(AdvisorTrace.formatSliceCardinalities(cubeCardinalityMetrics));
		
		return true;
	}
	
	private boolean hasUserDefinedAggregates(){
		return metaCube.getUserDefinedInMemoryAggregates().length > 0 
				|| !aggregateAdvisor.getUnitTestParameters().getUserDefinedAggregates().isEmpty(); 
	}

	private boolean validateParameters() {
		// Both limits being zero means nothing can be recommended, so the run stops with a
		// notification.
		if(requestParameters.getInMemoryAggregatesLimit() == 0 && 
		   requestParameters.getInDatabaseAggregatesLimit() == 0)
		{
			INFO_LOGGER.log("Invalid parameters - asking for neither in-memory nor in-database aggregates.");
			messages.add(buildNotification(new XQERuntimeException(XQEMessageKeys.ROL_AdvisorParametersErrorNoAggregatesRequested)));
			return false;
		}
		// User defined aggregates are in-memory aggregates, so requesting only them with an
		// in-memory limit of zero is rejected.
		if(aggregateAdvisor.getRequestParameters().getUserDefinedAggregatesOnly() &&
		   requestParameters.getInMemoryAggregatesLimit() == 0)
		{
			INFO_LOGGER.log("Invalid parameters - asking for user defined aggregates only but not in-memory aggregates.");
			messages.add(buildNotification(new XQERuntimeException(XQEMessageKeys.ROL_AdvisorParametersErrorRequestedUserDefinedOnlyButNotInMemory)));
			return false;
		}
		
		return true;
	}
	 
	private synchronized void setCompletedPostRecommendationSteps(boolean completed) {
		bCompletedPostRecommendationSteps = completed;
	}
	
	/**
	 * Processing to finalize the recommendations
	 */
	private synchronized void postRecommendationSteps() {
		if(!bCompletedPostRecommendationSteps) {
			// post processing specific to the complete set of aggegates consisting of: in-database and in-memory
			
			// determine aggregate dependencies
			getRecommendations().determineDependencies();
						
			// sort the in-database aggregates
			getRecommendations().sortInDatabaseAggregates();
			
			// trace the recommendations in expressive format 
			if(INFO_LOGGER.isOn()) {
				INFO_LOGGER.log(getRecommendations().formatForTrace());
			}
			
			// store the results for backup
			storeBackupResults();	

			// all of the post recommendation processing has been completed.
			bCompletedPostRecommendationSteps = true;
		}
	}
	
	/**
	 * Creates new copies of the specified aggregates
	 * @param aggregates  The provided aggregates
	 * @return  New copies of the provided aggregates
	 */
	private static List<Aggregate> copyAggregates(List<Aggregate> aggregates)
    {
		List<Aggregate> aggregatesToReturn = new ArrayList<Aggregate>();
		for(Aggregate aggregate: aggregates) {
			Aggregate aggregateToReturn = aggregate.copy();
			aggregatesToReturn.add(aggregateToReturn);
		}		
		return aggregatesToReturn;
    }
	
	
	/**
	 * Save aggregate recommendations for later retrieval.
	 * @param theAggregates The recommended aggregates.
	 */
	public void saveRecommendations(List<Aggregate> theAggregates)
	{
		saveRecommendations(theAggregates, false, false);		
	}
	
	// completedAllStrategies indicates if every strategy ran to completion, false means stop was encountered
	private void saveRecommendations(List<Aggregate> theRecommendedAggregates, boolean isFinal, boolean completedAllStrategies)
	{	// make a copy of the aggregates so that we can assign their sizes without affecting the cached copies
		// Copies are taken so sizes assigned while splitting into in-memory and in-database lists
		// do not alter the caller's aggregates.
		List<Aggregate> aggregatesToSave = copyAggregates(theRecommendedAggregates);

		List<Aggregate> inDatabaseAggregates = new ArrayList<Aggregate>();
		List<Aggregate> inMemoryAggregates = new ArrayList<Aggregate>();
		
		// determine which of the recommended aggregates will be in memory and which will be in database
		aggregateAdvisor.assignAggregates(aggregatesToSave, inMemoryAggregates, inDatabaseAggregates);
		
		// user desired in database aggregates should be returned as in database recommendations
		inDatabaseAggregates.addAll(unitTestParameters.getDesiredDatabaseAggregates());
		
		if (isFinal) {
			// Notifications only apply when in-database aggregates were requested but none
			// resulted; the three cases distinguish an interrupted run, no aggregates at all, and
			// existing aggregates with nothing new.
			if (requestParameters.getInDatabaseAggregatesLimit() > 0 && inDatabaseAggregates.isEmpty()) {
				if (!completedAllStrategies) {
					// advisor was stopped before running all the strategies.
					// it might be that it was running long to get this 'no aggregates' result and stopped before
					// the end of running all the strategies. i.e., we do not know that advisor actually
					// tried all the strategies. Don't know for sure that that there is no aggregate.
					messages.add(buildNotification(new XQERuntimeException(
							XQEMessageKeys.ROL_AdvisorCompletedWithNoDBRecommendations, getCubeName())));
				}
				else if (aggregateAdvisor.getExistingInDatabaseAggregates().isEmpty()) {
					// no recommendations and no existing in database aggregates.
					messages.add(buildNotification(new XQERuntimeException(
							XQEMessageKeys.ROL_AdvisorCompletedWithNoDBRecommendations, getCubeName())));
				}
				else {
					// no new recommendation this time but in database aggregates already exist.
					messages.add(buildNotification(new XQERuntimeException(
							XQEMessageKeys.ROL_AdvisorCompletedWithNoNewDBRecommendations, getCubeName())));
				}

			}
		}

		// any errors and messages
		List<XQERuntimeException> messagesToSave = new ArrayList<XQERuntimeException>(messages); 
		
		// validate the recommendations and add any messages to the list of messages
		validateRecommendations(inMemoryAggregates, inDatabaseAggregates, messagesToSave);
				
		// build the recommendations
		AdvisorRecommendations recommendationsToSave = new AdvisorRecommendations(cube.getName(),
										                                          requestParameters,
											                                      inDatabaseAggregates,
											                                      inMemoryAggregates,
											                                      messagesToSave,
											                                      aggregateAdvisor.getExistingInDatabaseAggregates(),
											                                      recommendationStartTime);
		// save some metrics with the recommendations
		recommendationsToSave.setAdvisorMetrics(aggregateAdvisor.getMetrics());

		// store the recommendations
		setRecommendations(recommendationsToSave);
				
		// once there are recommendations set the state to OPTIMIZING.
		if( getState() == AggregateAdvisorState.EXECUTING && recommendationsToSave.getAggregates().size() >  0){
			setState(AggregateAdvisorState.OPTIMIZING);
			INFO_LOGGER.log("Change advisor state to " + getState().toString());
		}
	}
		
	// Validate recommendations - add warning messages if in-memory aggregates exceed 
	// max cells or cache size limit
	private void validateRecommendations(List<Aggregate> inMemoryAggregates, 
			                             List<Aggregate> inDatabaseAggregates,
			                             List<XQERuntimeException> currentMessages)
	{
		// for each in-memory aggregate, validate that its number of cells is within
		// the maximum number of in-memory aggregate cells
		long maxNumberOfInMemoryAggregateCells = requestParameters.getMaxNumberOfInMemoryAggregateCells();
		for(Aggregate inMemoryAggregate: inMemoryAggregates) {
			long numberOfInMemoryAggregateCells = inMemoryAggregate.getNumberOfCells();
			// Each in-memory aggregate over the cell limit gets its own notification; the
			// aggregate is still kept.
			if(numberOfInMemoryAggregateCells > maxNumberOfInMemoryAggregateCells) { // in-memory aggregate exceeds limit
				currentMessages.add(buildNotification(new XQERuntimeException(XQEMessageKeys.ROL_AdvisorInMemoryAggregateHasLargeNumberOfCells, inMemoryAggregate.getName())));				
			}
		}
				
		// make sure in-memory size limit is not exceeded
		long totalSize = 0;
		for(Aggregate aggregate: inMemoryAggregates) {
			totalSize += aggregate.getEstimatedSize();			
			if(! aggregateAdvisor.isAggregateSmallRelativetoFact(aggregate)) {
				currentMessages.add(buildNotification(new XQERuntimeException(XQEMessageKeys.ROL_AdvisorInMemoryAggregateIsLargeComparedToFact, aggregate.getName())));				
			}
		}
				
		// The summed estimated size of all in-memory aggregates is compared with the in-memory
		// limit; exceeding it only adds a warning.
		if(totalSize > requestParameters.getInMemoryAggregatesLimit()) {
			currentMessages.add(buildNotification(new XQERuntimeException(XQEMessageKeys.ROL_AdvisorInMemoryAggregatesExceedInMemoryCacheLimit,
					                                                      String.valueOf(totalSize),
					                                                      String.valueOf(requestParameters.getInMemoryAggregatesLimit()))));
		}
	}
	
	// executes the recommendation strategies and adds their recommendations to the given list
	private void executeRecommendationStrategies(List<Aggregate> aggregates)
	{ 		
		// ALWAYS Add user defined strategies
		UserDefinedAggregatesStrategy userDefinedAggregatesStrategy = new UserDefinedAggregatesStrategy(metaCube, aggregateAdvisor);
		userDefinedAggregatesStrategy.recommendAggregates(aggregates);

		// if only user defined aggregates are requested, then only recommend user defined aggregates
		if(aggregateAdvisor.getRequestParameters().getUserDefinedAggregatesOnly()){
			// In user-defined-only mode, lower slice recommendations are still added when
			// in-database aggregates are allowed, then the remaining strategies are skipped.
			if(!(requestParameters.getInDatabaseAggregatesLimit() <= 0)){ 
				// add the LOW recommendations 
				ModelBasedLowerSlicesStrategy lowerStrategy = new ModelBasedLowerSlicesStrategy(metaCube, aggregateAdvisor);
				lowerStrategy.recommendAggregates(aggregates);
			}			
			return;
		}	
		
		// strategy to consider the aggregates last loaded
		LastAggregateLoadStrategy lastAggregateLoadStrategy = new LastAggregateLoadStrategy(metaCube, aggregateAdvisor);
		lastAggregateLoadStrategy.recommendAggregates(aggregates);		
		
		// adjust the slice cardinality information based on the number of facts in the cube.
		// for cubes with few facts, structural cardinalities cannot be used to determine the cardinality
		// of cube regions based on structural characteristics such as intersections of families of
		// levels, etc.
		aggregateAdvisor.adjustSliceCardinalityMetricsBasedOnFactChange();

		// add a workload based strategy if the user includes workload analysis
		if(requestParameters.getIncludeWorkloadInfo()) { 
			
			// run the autonomic strategy for autonomic cubes only
			if(aggregateAdvisor.isCubeAutonomic()) {
				AutonomicStrategy autonomicStrategy = new AutonomicStrategy(metaCube, aggregateAdvisor);
				autonomicStrategy.recommendAggregates(aggregates);
			}
			else {
				WorkloadBasedStrategy  workLoadStrategy = new WorkloadBasedStrategy(metaCube, aggregateAdvisor);
				workLoadStrategy.recommendAggregates(aggregates);
			
				// Tear down the workload. It is not needed further.
				aggregateAdvisor.getWorkloadSummary().tearDown();
			}
		}
		
		
		// Workload-only skips the upper slice model strategy, but the lower slice strategy below
		// still runs.
		if(aggregateAdvisor.getRequestParameters().getUseWorkloadOnly()){
			INFO_LOGGER.log("Requested to only analyze workload. " +
	           "Do not recommend aggregates based on the model (high aggregates).");
		}
		else {
			// add the model based strategy that focuses on the upper portion of a cube.
			ModelBasedUpperSlicesStrategy upperStrategy = new ModelBasedUpperSlicesStrategy(metaCube, aggregateAdvisor);
			upperStrategy.recommendAggregates(aggregates);
		}
		
		//add model based recommendations that focus on lower levels
		ModelBasedLowerSlicesStrategy lowerStrategy = new ModelBasedLowerSlicesStrategy(metaCube, aggregateAdvisor);
		lowerStrategy.recommendAggregates(aggregates);
	}

	
	/**
	 * Stop advisor run for sessionID.
	 * 
	 * @param sessionID
	 */
	public void stop(String sessionID,  AdvisorCancelReason cancelReason){
		TraceContext traceContext = TraceContext.enter();
		traceContext.addAttribute("rolapCube", getCubeName());
		try {
			INFO_LOGGER.log(String.format("Stop advisor process associated with session %s began.", sessionID));
			// Interruptible lock so concurrent stop requests are serialized and a waiting caller
			// can be interrupted; an interrupt is wrapped and rethrown below.
			stopLock.lockInterruptibly();
			try {
				if(getState().isDone() == false){
					advisorCancelHandler.cancelAdvisor(cancelReason);
					if(getRecommendations() != null) {
						// Run the post recommendation steps only either on a stop or when the wall clock runtime expired
						if(cancelReason == AdvisorCancelReason.RUN_TIME_LIMIT_REACHED ||
						   cancelReason == AdvisorCancelReason.STOP_REQUEST) {
							postRecommendationSteps();
						}
						// Marks the steps completed so recommend() will not run them again after a
						// cancel.
						setCompletedPostRecommendationSteps(true);
					}
				}
				else {
					INFO_LOGGER.log("The advisor is already stopped.");
				}
				INFO_LOGGER.log(String.format("Stop advisor process associated with session %s ended.", sessionID));
			}
			finally {
				stopLock.unlock();
			}
		}
		catch(Exception ex){
			INFO_LOGGER.log(String.format("Stop advisor process associated with session %s failed.", sessionID), ex);
			throw XQERuntimeException.wrap(ex);
		}
		finally {
			traceContext.exit();
		}
	}

	/**
	 * Sets the value of the parameter that specifies if the results should be saved in a file
	 * 
	 * @param  bSaveBackupResults indicates if the results should be saved in a file
	 */
	public synchronized void setStoreBackupResults(boolean bSaveBackupResults) {
		this.bSaveBackupResults = bSaveBackupResults;
	}
	
	protected void setAggregateAdvisor(AggregateAdvisor anAggregateAdvisor) {
		this.aggregateAdvisor = anAggregateAdvisor;
	}

	/**
	 * Save recommendation results to a file if storing backup results was requested.
	 */
	private synchronized void storeBackupResults() {
		try {
			final AdvisorRecommendations recs = getRecommendations();

			if(bSaveBackupResults && recs != null) { 
				final AdvisorCommandResult result = new AdvisorGetRecommendationResult(AggregateAdvisorState.COMPLETED, options, 
						                                   		    				   properties, 
						                                   		    				   null, 
						                                   		    				   recs,
							                                   		               AdvisorManager.getFinalMessage(this),
						                                   		    				   getMessages());
				String cubeName = getCubeName();
				String recommendationID = getProperty(AggregateAdvisorPropertyName.RECOMMENDATION_ID);
				String userID = getProperty(AggregateAdvisorPropertyName.USER_ID);
			
				// For autonomic we must delete the files before storing the recommendation
				final boolean isAutonomicRecommendation = "IBM_System".equals(userID);
				if(isAutonomicRecommendation) {
					// delete old autonomic aggregates
					RecommendationFileUtility.deleteAutonomicRecommendationFiles(cubeName);
				}

				RecommendationFileUtility.storeRecommendation(cubeName, recommendationID, isAutonomicRecommendation, result);
		
				// reset the flag to indicate that backup is complete
				// if advisor runs again backup will again be performed to the same file
				setStoreBackupResults(false);
		
				INFO_LOGGER.log("Completed backup of advisor results.");
			}
		} catch(Exception e) {
			// Log the error but do not throw an exception.				
			ROLAPLog.logError("ROLAPAggregateAdvisor", "Advisor encountered unexpected error when backing up results to file: ", e);
		}
	}
	
	private boolean initializeWorkloadSummary(){
		// are we supposed to get the workload summary from the unitTestParameters?
		if(unitTestParameters.getWorkloadSummary() != null) {
			aggregateAdvisor.setWorkloadSummary(unitTestParameters.getWorkloadSummary());
			return true;
		}
		
		WorkloadSummary workloadSummary = new WorkloadSummary();
		aggregateAdvisor.setWorkloadSummary(workloadSummary);
	
		// If a test workload directory is given
		if(unitTestParameters.getWorkloadDirectory().length() > 0){
			workloadSummary.setTestMode(unitTestParameters.getWorkloadDirectory());
		}	
		
		boolean haveWorkload = false; 
		
		INFO_LOGGER.log("Initialize workload.");
		boolean initialized = false; 
		try{
			initialized = workloadSummary.initialize(cube.getName(), requestParameters);
			if(initialized == false){
				INFO_LOGGER.log("Initialize workload failed.");
				messages.add(buildNotification(new XQERuntimeException(XQEMessageKeys.ROL_Advisor_NoWorkloadExists)));
			}
			else if(workloadSummary.containsWorkloads() == false){
				INFO_LOGGER.log("Initialize workload succeeded but there is no information to analyze.");
				messages.add(buildNotification(new XQERuntimeException(XQEMessageKeys.ROL_Advisor_NoWorkloadEmpty)));
			}
			else {
				INFO_LOGGER.log("Initialize workload succeeded and there is information to analyze.");
				haveWorkload = true;
			}
		}catch(XQERuntimeException ex){
			messages.add(buildNotification(ex));
		}

		return haveWorkload;
	}
	
	/** 
	 *  Get the cube name.
	 *  
	 * @return	The cube name.
	*/
	public String getCubeName()
	{
		String cubeName = null;
		if (null != cube)
			cubeName = cube.getName();
		return cubeName;
	}
	
	/**
	 *  Get the messages.
	 * @return	The messages.
	 */
	public List<XQERuntimeException> getMessages()
	{
		return messages;
	}
	
	/**
	 *  Build error message in xqe api usable format.
	 * @return	The error.
	 */
	public static XQERuntimeException buildError(Exception ex)
	{
		INFO_LOGGER.log(LogLevel.ERROR, ex);
		// XQE exceptions carry their localized message; any other exception carries its full stack
		// trace text.
		if (ex instanceof XQERuntimeException)
			return new XQERuntimeException(XQEMessageKeys.ROL_AdvisorInternalError, ex, ex.getLocalizedMessage() );
		else
			return new XQERuntimeException(XQEMessageKeys.ROL_AdvisorInternalError, ex, XQEException.getStackTraceString(ex));
	}
	
	
	/**
	 *  Build notification message in xqe api usable format.
	 * @return	The notification.
	 */
	public static XQERuntimeException buildNotification(XQERuntimeException ex)
	{
		return new XQERuntimeException(XQEMessageKeys.ROL_AdvisorMessage, ex, ex.getLocalizedMessage() );
	}

	private void captureAdvancedSettings()
	{
		try
		{
			ROLAPConfiguration rolapConfiguration = new ROLAPConfiguration(); 
			requestParameters.setMaxWorkloadQueriesToConsider(rolapConfiguration.getAdvisorMaxNumberWorkloadQueriesConsidered());
			requestParameters.setMaxNumberOfInMemoryAggregates(rolapConfiguration.getAdvisorMaxNumberInMemoryAggregates());
			requestParameters.setMaxNumberOfInDatabaseAggregates(rolapConfiguration.getAdvisorMaxNumberInDBAggregates());
			requestParameters.setEnableTestFeatures(rolapConfiguration.isAdvisorEnableTestFeatures());
			requestParameters.setIncludeAllAdditiveMeasures(rolapConfiguration.isAdvisorConsolidateAggregatesMore());
			requestParameters.setExcludeNonAdditiveMeasures(rolapConfiguration.isAdvisorExcludeNonAdditiveMeasures());	
			// Read from the general configuration with a default of false, independent of the
			// ROLAP configuration.
			requestParameters.setInMemoryAggregatesMustMatchInDatabaseAggregates(ConfigurationValues.getBoolean("qsAutomaticAggregateOptimizationMatchInDatabaseAggregates", false));
						
			requestParameters.setMaxNumberOfInMemoryAggregateCells(rolapConfiguration.getAdvisorMaxNumberOfInMemoryAggregateCells());
		}
		catch(Exception e){				
			INFO_LOGGER.log("Could not get configuration Advanced Settings. Will use defaults.", e);
		}
	}
	
	// capture the advisor request options
	private void captureUserOptions()
	{
		final StringBuilder sb = new StringBuilder();
		
		sb.append("\nAdvisor input options: \n");
		if (null != options){
			for (final Map.Entry<String, String> element : options.entrySet()) {
				sb.append(element.getKey() + EQUALS_SEPARATOR + element.getValue() + '\n');
			}
		}

		INFO_LOGGER.log(sb.toString());

		if (null != options) {
			String value = "";
			long lValue = 0;
			int iValue = 0;

			value = options.get(AggregateAdvisorOptionName.INCLUDE_WORKLOAD_INFO.toString());
			// Only the exact lowercase string "true" enables an option; "True" or "yes" leave it
			// off.
			if(value != null && value.compareTo(TRUE_STR) == 0) {
				requestParameters.setIncludeWorkloadInfo(true);
			}
			
			value = options.get(AggregateAdvisorOptionName.USE_WORKLOAD_ONLY.toString());
			if(value != null && value.compareTo(TRUE_STR) == 0) {
				// Workload-only implies including workload info.
				requestParameters.setUseWorkloadOnly(true);
				requestParameters.setIncludeWorkloadInfo(true);
			}
			
			value = options.get(AggregateAdvisorOptionName.USER_DEFINED_AGGREGATES_ONLY.toString());
			if(value != null && value.compareTo(TRUE_STR) == 0) {
				requestParameters.setUserDefinedAggregatesOnly(true);
			}
			
			value = options.get(AggregateAdvisorOptionName.IN_MEMORY_AGGREGATES_LIMIT.toString());
			if(value != null)
			{
				try
				{
					lValue = Long.parseLong(value);
					// Values below the constraint minimum are raised to the minimum; values that
					// do not parse are ignored and the default stays.
					if(lValue < AggregateAdvisorOptionValueConstraintLong.IN_MEMORY_AGGREGATES_LIMIT.getMinValue()) {
						lValue = AggregateAdvisorOptionValueConstraintLong.IN_MEMORY_AGGREGATES_LIMIT.getMinValue();
					}
					requestParameters.setInMemoryAggregatesLimit(lValue);
				}
				catch(NumberFormatException e){
				}
			}
			
			value = options.get(AggregateAdvisorOptionName.IN_DATABASE_AGGREGATES_LIMIT.toString());
			if(value != null)
			{
				try
				{
					lValue = Long.parseLong(value);
					if(lValue < AggregateAdvisorOptionValueConstraintLong.IN_DATABASE_AGGREGATES_LIMIT.getMinValue()) {
						lValue = AggregateAdvisorOptionValueConstraintLong.IN_DATABASE_AGGREGATES_LIMIT.getMinValue();
					}
					requestParameters.setInDatabaseAggregatesLimit(lValue);
				}
				catch(NumberFormatException e){
				}
			}
			value = options.get(AggregateAdvisorOptionName.RUN_TIME_LIMIT.toString());
			if(value != null)
			{
				try
				{
					iValue = Integer.parseInt(value);
					if(iValue < AggregateAdvisorOptionValueConstraintInt.RUN_TIME_LIMIT.getMinValue()) {
						iValue = AggregateAdvisorOptionValueConstraintInt.RUN_TIME_LIMIT.getMinValue();
					}
					requestParameters.setRunTimeLimit(iValue);
				}
				catch(NumberFormatException e){
				}
			}
			
			// Time window, day, usage and name filters are read only when workload info is
			// included, so they are ignored otherwise.
			if(requestParameters.getIncludeWorkloadInfo()) {
				value = options.get(AggregateAdvisorOptionName.START_TIME.toString());
				if(value != null)
				{
					try
					{
						lValue = Long.parseLong(value);
						if(lValue < AggregateAdvisorOptionValueConstraintLong.START_TIME.getMinValue()) {
							lValue = AggregateAdvisorOptionValueConstraintLong.START_TIME.getMinValue();
						}
						requestParameters.setStartTime(lValue);
					}
					catch(NumberFormatException e){
					}
				}
			
				value = options.get(AggregateAdvisorOptionName.END_TIME.toString());
				if(value != null)
				{
					try
					{
						lValue = Long.parseLong(value);
						if(lValue < AggregateAdvisorOptionValueConstraintLong.END_TIME.getMinValue()) {
							lValue = AggregateAdvisorOptionValueConstraintLong.END_TIME.getMinValue();
						}
						requestParameters.setEndTime(lValue);
					}
					catch(NumberFormatException e){					
					}
				}

				value = options.get(AggregateAdvisorOptionName.DAYS_OF_THE_WEEK.toString());
				if(value != null)
				{
					try
					{
						iValue = Integer.parseInt(value);
						if(iValue < AggregateAdvisorOptionValueConstraintInt.DAYS_OF_THE_WEEK.getMinValue()) {
							iValue = AggregateAdvisorOptionValueConstraintInt.DAYS_OF_THE_WEEK.getMinValue();
						}
						requestParameters.setDaysOfTheWeek(iValue);
					}
					catch(NumberFormatException e){
					}
				}
							
				value = options.get(AggregateAdvisorOptionName.REPORT_USAGE.toString());
				if(value != null)
				{
					try
					{
						iValue = Integer.parseInt(value);
						if(iValue < AggregateAdvisorOptionValueConstraintInt.REPORT_USAGE.getMinValue()) {
							iValue = AggregateAdvisorOptionValueConstraintInt.REPORT_USAGE.getMinValue();
						}
						requestParameters.setReportUsage(iValue);
					}
					catch(NumberFormatException e){
					}
				}

				final String semiColon = ";";
				value = options.get(AggregateAdvisorOptionName.REPORT_NAMES.toString());
				if(value != null) {
					// Names are separated by semicolons; empty entries between consecutive
					// semicolons are skipped by the tokenizer.
					final StringTokenizer tokenizer = new StringTokenizer(value, semiColon);
					while(tokenizer.hasMoreTokens()) {
						requestParameters.addReportName(tokenizer.nextToken());
					}
				}
	
				value = options.get(AggregateAdvisorOptionName.PACKAGE_NAMES.toString());
				if(value != null) {
					final StringTokenizer tokenizer = new StringTokenizer(value, semiColon);
					while(tokenizer.hasMoreTokens()) {
						requestParameters.addPackageName(tokenizer.nextToken());
					}
				}
	
				value = options.get(AggregateAdvisorOptionName.USER_NAMES.toString());
				if(value != null) {
					final StringTokenizer tokenizer = new StringTokenizer(value, semiColon);
					while(tokenizer.hasMoreTokens()) {
						requestParameters.addUserName(tokenizer.nextToken());
					}
				}
			}
		}
	}
	
	/**
	 * Returns the advisor cancel handler.
	 * 
	 * @return  The advisor cancel handler.
	 */
	public AdvisorCancelHandler getAdvisorCancelHandler() {
		return advisorCancelHandler;
	}
	
	/**
	 * Returns the latest set of recommendations.
	 * 
	 * @return  The latest set of recommendations.
	 */
	public AdvisorRecommendations getRecommendations() {
		return recommendations;
	}
	
	/**
	 * Sets the latest set of recommendations.
	 * 
	 * @param theRecommendations  The latest set of recommendations.
	 */
	private void setRecommendations(AdvisorRecommendations theRecommendations) {
		recommendations = theRecommendations;
	}
	
	/**
	 * Starts the progress timer
	 */
	public void startProgressTimer(){
		progressStopWatch.start();
		progressTimer = new AdvisorProgressTimer();
		progressTimer.runProgressTimer();		
	}
	
	/**
	 * Stops the progress timer
	 */
	public void stopProgressTimer(){
		progressTimer.stopProgressTimer();
	}
	
	/**
	 * Returns a list of progess points that have not yet been returned
	 * 
	 * @return  List of progess points
	 */
	public List<AggregateAdvisorProgressPoint> getProgressPoints(){
		List<AggregateAdvisorProgressPoint> progressPoints = new ArrayList<AggregateAdvisorProgressPoint>();
		synchronized(progress){
			// Only points added since the previous call are returned, so each progress point is
			// handed out once; with 7 points stored and 4 already returned, points 4 to 6 are
			// copied and the index moves to 7.
			final int numOfPoints = progress.size() - lastProgressPointIndexReturned;
			if(numOfPoints > 0){
				final int fromIndex = lastProgressPointIndexReturned;
				// increase to the last one
				lastProgressPointIndexReturned = progress.size();
				// The sublist is copied into a new list while the lock on progress is held, so
				// later additions cannot disturb the returned list.
				progressPoints.addAll(progress.subList(fromIndex, lastProgressPointIndexReturned));
			}		
		}
		return progressPoints;		
	}
	
	/**
	 * Adds a progress point to the list of progress points
	 */
	public void addProgressPoint(AggregateAdvisorProgressPoint progressPoint){
		synchronized(progress){
			progress.add(progressPoint);
		}
	}
	
	/**
	 * Inner class for the timer used to get progress points
	 */
	public final class AdvisorProgressTimer {
		/**
		 * Each timer owns its own one-thread scheduler, shut down in stopProgressTimer.
		 */
		private ScheduledExecutorService schedExecService = Executors.newScheduledThreadPool(1);
		private ScheduledFuture<?> schedFuture = null;
		
		/**
		 * Method to run the progress timer
		 */
		public void runProgressTimer(){
			Runnable doProgress = new Runnable(){
				@Override
				public void run() {
					addProgress();					
					// if advisor complete the scheduledFuture can be canceled.
					if( Advisor.this.getState() == AggregateAdvisorState.COMPLETED && schedFuture != null){
						schedFuture.cancel(true);
						INFO_LOGGER.log("Advisor complete, stop progress timer.");
					}
				}
				
			};
			// initial delay, period and time unit for the progress timer.
			long initialDelay = 1;
			long period = 3;
			schedFuture = schedExecService.scheduleAtFixedRate(doProgress, 
														     initialDelay, 
														     period, 
														     TimeUnit.SECONDS);
		}
		
		/**
		 * Method to stop the progress timer
		 */
		public void stopProgressTimer(){
			// save the last point.
			addProgress();
			if(schedFuture != null){
				schedFuture.cancel(true);
				INFO_LOGGER.log("Received request to stop progress timer.");
			}
			// shutdownNow releases the single scheduler thread; without it each timer would leave
			// a thread behind.
			schedExecService.shutdownNow();
		}
		
		// add progress point
		private void addProgress(){
			int time = (int) progressStopWatch.getElapsedTimeInSeconds();
			int timeDivisor = 5;
			// Progress value grows by one every five seconds of elapsed time, starting at 1, plus
			// the aggregate advisor's own progress value; e.g. 12 seconds gives 12/5 + 1 = 3
			// before adding the advisor's value.
			int timeValue = time/timeDivisor + 1;
			int value = timeValue + aggregateAdvisor.getProgessValue();
			addProgressPoint(new AggregateAdvisorProgressPoint(time, value));
		}
	}
}
