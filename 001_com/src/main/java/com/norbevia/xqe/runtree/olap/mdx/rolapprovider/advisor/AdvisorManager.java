/*
 * Manages the aggregate advisors that client sessions start, poll, stop, hand over and abandon,
 * and the recommendation files they leave behind. An advisor is tracked through three maps kept in
 * step by storeAdvisor and removeAdvisor: session ID to recommendation ID, recommendation ID to
 * advisor, and advisor to last access time. A fourth map holds, per session, the paged result of a
 * two-step retrieval protocol, which requires retrieveInitialAggregateAdvisorRecommendations
 * before any retrieveSubsequentAggregateAdvisorRecommendations call. Each public command catches
 * its own exceptions and reports them in an AdvisorCommandResult instead of throwing.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor;

import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorOptionName;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorPropertyName;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorRecommendationSource;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorState;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPBaseCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPConfiguration;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeConfiguration;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log.QuerySummaryFileUtility;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log.QuerySummaryInfoLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log.QuerySummaryInfoLogger;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.management.AdvisorCancelHandler;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.management.AdvisorCancelReason;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.management.AdvisorCommandResult;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.management.AdvisorGetCurrentWorkloadResult;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.management.AdvisorGetRecommendationResult;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.management.AdvisorRetrieveInitialRecommendationsResult;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.management.AdvisorRetrieveSubsequentRecommendationsResult;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.management.AdvisorStoreRecommendationResult;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.recommendation.RecommendationFileUtility;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaMdSchema;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.SingletonHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.dom4j.Element;

/**
 * One instance is shared through the singletonHelper below, so the maps that track advisors are
 * shared by every session that calls in.
 */
public class AdvisorManager {
	
	/**
	 * The information logger.
	 */ 
	private static final XQELogger INFO_LOGGER = ROLAPLog.getLogger("ROLAPAggregateAdvisor");
    /**
     * Callers pass the cube name as the first format argument; some callers append further "%s"
     * placeholders to this text before formatting.
     */
    private static final String INFO_LOG_MSG_WORKLOAD_DATA = "AdvisorManager.getCurrentWorkloadForAggregateAdvisor for cube name %s";
    private static final String COMMUNICATION_ERROR_MESSAGE_CLIENT_DID_NOT_PROVIDE_CUBE_NAME = "The client did not provide the cube name.";
    private static final String COMMUNICATION_ERROR_MESSAGE_CLIENT_DID_NOT_PROVIDE_RECOMMENDATIONS =  "The client did not provide the set of recommendations.";

    
	/**
	 * Read only by hasSessionTimedOut, for the advisor session timeout in milliseconds.
	 */
	private ROLAPConfiguration rolapConfiguration = new ROLAPConfiguration();

	//Maps session IDs to recommendation IDs.  This mapping is used to determine whether an advisor has been
	//started or should be started.
	private Map<String, String> sessionIDToRecommendationIDMap = new ConcurrentHashMap<String, String>();
	
	/**
	 * The advisors still being tracked, keyed by recommendation ID; getRunningAdvisorResults and
	 * updateAggregateAdvisorRecommendationName look advisors up here without going through a
	 * session.
	 */
	private Map<String, Advisor> recommendationIDToAdvisorMap = new ConcurrentHashMap<String, Advisor>();
	
	/**
	 * Holds at most one paged retrieval result per session, between the initial retrieval and the
	 * subsequent call that reaches a done state.
	 */
	private Map<String, AdvisorCommandResult> sessionIDToCommandResultMap = new ConcurrentHashMap<String, AdvisorCommandResult>();
	
	//Maps from an advisor to the time the session most recently accessed the advisor.
	//The time is stored as a long value that holds the number of milliseconds that have elapsed since the start of the Unix time.
	private Map<Advisor, AtomicLong>  advisorToLastSessionAccessTimeMap = new ConcurrentHashMap<Advisor, AtomicLong>();
	
	
	/**
	 * Singleton instance
	 */
	private static SingletonHelper<AdvisorManager> singletonHelper =
		new SingletonHelper<AdvisorManager>() 
	{
		@Override
		protected AdvisorManager newInstance() 
		{
			return new AdvisorManager();
		}

		@Override
		protected void initializeImpl(AdvisorManager theInstance) 
		{
			theInstance.initialize();
		}

		@Override
		protected void releaseImpl(AdvisorManager theInstance) 
		{
			theInstance.release();
		}
	};


	/**
	 * Both lifecycle hooks called by singletonHelper are empty, so initializing or releasing the
	 * singleton does not touch the maps.
	 */
	private void initialize()
	{	
	}

	private void release()
	{
	}

	/**
	 * Gets the advisor manager functional area singleton instance.
	 * If the singleton instance doesn't exist, it will be constructed.
	 * @return The advisor manager functional area singleton instance.
	 */
	public static AdvisorManager getInstance()
	{
		return singletonHelper.getInstance();
	}

	/**
	 * Releases the advisor manager functional area singleton instance if it exists.
	 */
	public static void releaseInstance()
	{
		singletonHelper.releaseInstance();
	}

	/**
	 * Starts one advisor per session, or returns a notification with the running advisor's state
	 * if this session already has one.
	 */
	public AdvisorCommandResult startAdvisor(String sessionID, String cubeName, Properties properties, Map<String, String> options)
	{
		// Passing true also refreshes the last access time of an advisor this session already
		// owns.
		Advisor advisor = getAdvisor(sessionID, true);
		try
		{		
			if (advisor == null)
			{
				ROLAPCube cube = getDefaultCube(cubeName);
				
				// Each run gets a fresh recommendation ID, and that ID becomes the key under which
				// the advisor is tracked.
				String recommendationID = RecommendationFileUtility.generateRecommendationID();
				// Writes the cube name, the current time as the start time, the session, the ID
				// and the SERVER source into the caller's properties before the advisor reads
				// them.
				addProperties(properties, cubeName, System.currentTimeMillis(), sessionID, recommendationID, AggregateAdvisorRecommendationSource.SERVER.toString());
				
				// The cast assumes getDefaultCube returns a ROLAPBaseCube.
				advisor = createAdvisor((ROLAPBaseCube) cube, properties, options);
				
				startAdvisorRecommendTask(advisor, sessionID);

				// The first result is read right after submission, so the background task may
				// still be in STARTED or EXECUTING state here.
				AdvisorCommandResult commandResult = getAggregateRecommendationsResult(advisor);
				// An advisor that is already done when first polled is not registered, so a later
				// poll from this session finds nothing and reports that no advisor exists.
				if (! advisor.getState().isDone())
				{
					storeAdvisor(sessionID, recommendationID, advisor);
				}
									
				return commandResult;
			}
			else
			{	
				// The existing advisor is left running; the client only receives a notification
				// carrying its current state.
				XQERuntimeException xqeException = new XQERuntimeException(XQEMessageKeys.ROL_AdvisorHasBeenStarted);
								
				return new AdvisorCommandResult(advisor.getState(), Advisor.buildNotification(xqeException));
			}		
		}	
		catch (Exception ex)
		{
			// Clears any mappings for this session so a failed start does not block the next
			// startAdvisor call.
			removeAdvisor(sessionID);
			return new AdvisorCommandResult(AggregateAdvisorState.COMPLETED, Advisor.buildError(ex));
		}
	}

	/**
	 * Given the name of a cube, return the ROLAPCube object for the default locale.
	 * 
	 * @param cubeName the name of the cube
	 * @return Default Cube for the supplied cube name.
	 */
	private ROLAPCube getDefaultCube(String cubeName) {
		// Looks up the cube, then swaps it for the cube registered under its default-locale name
		// when the comparison below differs.
		ROLAPCube cube = getROLAPCube(cubeName);
		String advisorCubeName = cube.getName(cube.getDefaultLocale());
		if (!cubeName.equals(cube.getName(advisorCubeName)))
		{
			//if this block is entered, then we need to replace "cube" with default cube
			cube = getROLAPCube(advisorCubeName);
		}
		return cube;
	}
        
	/**
	 * Polls this session's advisor and stops tracking it once the returned state is COMPLETED, so
	 * a later poll reports that no advisor exists.
	 */
	public AdvisorCommandResult getAggregateRecommendations(String sessionID)
	{
		Advisor advisor = getAdvisor(sessionID, true);
		if (advisor != null)
		{
			try
			{
				AdvisorCommandResult commandResult = getAggregateRecommendationsResult(advisor);
				// A state outside those handled in getAggregateRecommendationsResult leaves the
				// result null, and this call then throws into the catch below.
				if (commandResult.getState() == AggregateAdvisorState.COMPLETED)
				{
					removeAdvisor(sessionID);
				}			 
				return commandResult;
			}	
			catch (Exception ex)
			{
				removeAdvisor(sessionID);
				return new AdvisorCommandResult(AggregateAdvisorState.COMPLETED, Advisor.buildError(ex));
			}
		}
		else
		{
			// Also reached after the advisor was removed by an earlier COMPLETED poll, by
			// stopAdvisor, or by a session replacement.
			return new AdvisorCommandResult(AggregateAdvisorState.COMPLETED, 
					  Advisor.buildError(new XQERuntimeException(XQEMessageKeys.ROL_AdvisorNotExists)));	
		}
	}
	
	/**
	 * Creates the parser that reads the workload; subclasses may supply their own.
	 *  
	 * @return WorkloadParser
	 */
	protected WorkloadParser createWorkloadParser() {
		// Overridable factory method used by getCurrentWorkloadForAggregateAdvisor.
		return new WorkloadParser();
	}
	
	/**
	 * This method will create a WorkloadParser, determine the package, report name, user, start time
	 * and end time of the query traces for this cube, and then add this information to the 
	 * AdvisorCommandResult.
	 * @param cubeName the name of the cube
	 * @return the current workload of the cube
	 */
	public AdvisorCommandResult getCurrentWorkloadForAggregateAdvisor(String cubeName)
	{
		// The trailing period is appended to the cube name argument because the shared format
		// string does not end with one.
		INFO_LOGGER.log(String.format(INFO_LOG_MSG_WORKLOAD_DATA, cubeName + "."));

		AdvisorGetCurrentWorkloadResult advisorCommandResult = new AdvisorGetCurrentWorkloadResult(AggregateAdvisorState.COMPLETED);
		ROLAPCube cube = getROLAPCube(cubeName);
		
		// When autonomic optimization is on, the logs are not parsed, and the result holds one
		// fixed user name and no packages, reports or times.
		if (cube.isAutonomicAggregateOptimizationEnabled())
		{
			//Just return 1 user for the Summary tab display.
			advisorCommandResult.addUserName("IBM_System");
		}
		else
		{
			WorkloadParser logParser = createWorkloadParser();
			
			// The parser is set up with the cube's default-locale name; if setup fails, the result
			// stays COMPLETED with no names or times, but tearDown still runs.
			if (logParser.initializeParsing(cube.getName(cube.getDefaultLocale())))
			{
				
				Set<String> packageNameSet = new HashSet<String>();
				Set<String> reportNameSet = new HashSet<String>();
				Set<String> userNameSet = new HashSet<String>();
				List<WorkloadParser.WorkloadReportTraceData> traces = logParser.getReportTraces();
				Date dbStartTime = null;
				Date dbEndTime = null;
				Date traceDate = null;
				
				// Sets remove duplicates, and the loop keeps the earliest and latest trace times.
				// For traces at 10:00, 09:00 and 11:00, the start becomes 09:00 and the end
				// becomes 11:00.
				for (WorkloadParser.WorkloadReportTraceData trace: traces)
				{
					packageNameSet.add(trace.getPackageName());
					reportNameSet.add(trace.getReportName());
					userNameSet.add(trace.getUserName());
					traceDate = trace.getDateTime();
					
					// The first trace seeds both bounds, so each later trace is only compared
					// against them.
					if (null == dbStartTime) dbStartTime = traceDate;
					else if (traceDate.before(dbStartTime)) dbStartTime = traceDate;
					if (null == dbEndTime) dbEndTime = traceDate;
					else if (traceDate.after(dbEndTime)) dbEndTime = traceDate;
						
				}
				INFO_LOGGER.log(String.format(INFO_LOG_MSG_WORKLOAD_DATA + ".  Package names are: %s", cubeName, packageNameSet.toString()));
				for (String pkgName : packageNameSet) advisorCommandResult.addPackageName(pkgName);
				INFO_LOGGER.log(String.format(INFO_LOG_MSG_WORKLOAD_DATA + ".  Report names are: %s", cubeName, reportNameSet.toString()));
				for (String rptName : reportNameSet) advisorCommandResult.addReportName(rptName);
				INFO_LOGGER.log(String.format(INFO_LOG_MSG_WORKLOAD_DATA + ".  User names are: %s", cubeName, userNameSet.toString()));
				for (String usrnName : userNameSet) advisorCommandResult.addUserName(usrnName);
				//The start and end dates are only reported when there is more than one trace.
				if (traces.size() > 1)
				{
					// With more than one trace both bounds were assigned in the loop; the null
					// checks still protect against an empty list.
					if (null != dbStartTime)
					{
						INFO_LOGGER.log(String.format(INFO_LOG_MSG_WORKLOAD_DATA + ".  Start date is %s", cubeName, dbStartTime.toString()));
						advisorCommandResult.setStartTime(dbStartTime.getTime());
					}
					if (null != dbEndTime) {
						INFO_LOGGER.log(String.format(INFO_LOG_MSG_WORKLOAD_DATA + ".  End date is %s", cubeName, dbEndTime.toString()));
						advisorCommandResult.setEndTime(dbEndTime.getTime());
					}
				}
			}
			// Not inside a finally block, so an exception thrown while reading traces skips the
			// teardown.
			logParser.tearDown();
		}			
		return advisorCommandResult;
	}

	/**
	 * Stops this session's advisor and always removes it from tracking. With getRecommendations
	 * set, the result carries whatever progress and recommendations exist; otherwise it carries
	 * only the final message.
	 */
	public AdvisorCommandResult stopAdvisor(String sessionID, boolean getRecommendations)
	{
		Advisor advisor = getAdvisor(sessionID, true);
		if (advisor != null)
		{
			try
			{
				// Captured before the stop call so the warning below reflects the state the client
				// interrupted, not the state after stopping.
				AggregateAdvisorState stateBeforeStop = advisor.getState();
				AdvisorCancelReason cancelReason = null;

				// A stop request keeps the results for the client, while a cancel request discards
				// them; getFinalMessage later turns the reason into the matching message.
				if (getRecommendations)
				{
					cancelReason = AdvisorCancelReason.STOP_REQUEST;
				}
				else
				{
					cancelReason = AdvisorCancelReason.CANCEL_REQUEST;
				}
				advisor.stop(sessionID, cancelReason);

				AdvisorCommandResult commandResult = null;

				if (getRecommendations)
				{
					//If the advisor was stopped before it produced an initial set of recommendations,
					//there may not be any recommendations.
					if ((! stateBeforeStop.isOptimizing()) && (! stateBeforeStop.isDone()))
					{						
						ROLAPLog.log("ROLAPAggregateAdvisor", "Contrary to protocol, the aggregate advisor client requested that the advisor stop before the advisor generated an initial set of recommendations.  There may not be any recommendations returned.");
					}
					
					// The reported state is always COMPLETED, whatever state the advisor was in
					// before the stop.
					commandResult = new AdvisorGetRecommendationResult(AggregateAdvisorState.COMPLETED, advisor.getOptions(), advisor.getProperties(), advisor.getProgressPoints(), advisor.getRecommendations(), getFinalMessage(advisor), advisor.getMessages());
				}
				else
				{
					// No recommendations are passed here, so a cancelled advisor returns only
					// options, properties and the final message.
					commandResult = new AdvisorGetRecommendationResult(AggregateAdvisorState.COMPLETED, advisor.getOptions(), advisor.getProperties(), null, getFinalMessage(advisor));
				}

				// Done after the result is built, because building it reads from the advisor that
				// this call untracks.
				removeAdvisor(sessionID);

				return commandResult;
			}	
			catch (Exception ex)
			{
				removeAdvisor(sessionID);
				return new AdvisorCommandResult(AggregateAdvisorState.COMPLETED, Advisor.buildError(ex));
			}
		}
		else
		{
		  return new AdvisorCommandResult(AggregateAdvisorState.COMPLETED, 
				  Advisor.buildError(new XQERuntimeException(XQEMessageKeys.ROL_AdvisorNotExists)));	
		}
	}
	

	/**
	 * First step of the retrieval protocol: it returns a summary of the user's orphaned advisors
	 * and stores, for this session, a result listing their recommendation files for later paged
	 * calls.
	 */
	public AdvisorCommandResult retrieveInitialAggregateAdvisorRecommendations(String sessionID, Map<String, String> options)
	{
		AdvisorCommandResult commandResult = null;
		
		try
		{
			// A missing options map throws here and is reported through the catch as a FAILED
			// command.
			String userID = options.get(AggregateAdvisorOptionName.USER_ID.toString());
			
			INFO_LOGGER.log(String.format("Retrieving the initial set of recommendations for session %s (user %s)", sessionID, userID));
			
			// A result already stored for this session means the initial call was made twice.
			commandResult = getCommandResult(sessionID);
			
			if (commandResult == null)
			{
				//Get the results for all of the advisors.
				List<AdvisorGetRecommendationResult> runningAdvisorResults = getRunningAdvisorResults(userID);
				//Get the recommendation IDs for all the advisors.
				List<String> runningAdvisorRecommendationIDs = getRecommendationIDs(runningAdvisorResults);
				
				//Get the File objects for the stored advisor recommendations.
				List<File> recommendationFiles = RecommendationFileUtility.getRecommendationFiles(runningAdvisorRecommendationIDs);
	
				//Create an AdvisorRetrieveSubsequentRecommendationsResult and store it.
				AdvisorCommandResult commandResultToStore = new AdvisorRetrieveSubsequentRecommendationsResult(recommendationFiles);
				
				// The "%,d" pattern groups digits, for example 1234 files are logged as 1,234.
				INFO_LOGGER.log(String.format("Storing the result containing %,d recommendation files for session %s", recommendationFiles.size(), sessionID));
				
				storeCommandResult(sessionID, commandResultToStore);
	
				//Return the results for all of the advisors. 
				commandResult = new AdvisorRetrieveInitialRecommendationsResult(runningAdvisorResults);
			}
			else
			{
				//The client is not following the protocol and the retrieveInitialAggregateAdvisorRecommendations
				//method has been called more than once.
				INFO_LOGGER.log(String.format("Removing the result containing the recommendation files for session %s since the communication protocol is not being followed.", sessionID));
				
				// The stored result is dropped as well, so the client must restart the protocol
				// with a fresh initial call.
				removeCommandResult(sessionID);
				
				commandResult = new AdvisorCommandResult(AggregateAdvisorState.FAILED, 
						new XQERuntimeException(XQEMessageKeys.ROL_AdvisorCommunicationErrorDetected, "The client attempted to retrieve the initial set of recommendations again."));
			}
		}
        catch (Exception ex)
        {
			// Removing the stored result keeps a half-finished retrieval from being continued by
			// later subsequent calls.
			removeCommandResult(sessionID);
			
            String innerExceptionMessage = getExceptionMessage(ex);
            
            commandResult = new AdvisorCommandResult(AggregateAdvisorState.FAILED, 
            		new XQERuntimeException(XQEMessageKeys.ROL_AdvisorCommandFailed, ex, "retrieveInitialAggregateAdvisorRecommendations", innerExceptionMessage));
        }
		
		return commandResult;
	}

	/**
	 * Second step of the retrieval protocol: each call advances the stored result to its next
	 * batch of recommendation files and clears it once its state is done.
	 */
	public AdvisorCommandResult retrieveSubsequentAggregateAdvisorRecommendations(String sessionID)
	{
		AdvisorCommandResult commandResult = null;
		
        try
        {
            INFO_LOGGER.log(String.format("Retrieving the subsequent set of recommendations for session %s", sessionID));
		
            commandResult = getCommandResult(sessionID);
            
            if (commandResult != null)
            {
            	// Only this result type holds recommendation files to page through; other stored
            	// results are returned as they are.
            	if (commandResult instanceof AdvisorRetrieveSubsequentRecommendationsResult)
            	{
            		AdvisorRetrieveSubsequentRecommendationsResult retrieveSubsequentRecommendationsResult = (AdvisorRetrieveSubsequentRecommendationsResult)commandResult;
            		
            		//Determine the recommendation files to return.
            		retrieveSubsequentRecommendationsResult.determineRecommendationFilesToReturn();
            	}

            	// Once the state is done the stored result is removed, so another subsequent call
            	// gets a communication error.
            	if (commandResult.getState().isDone())
            	{
            		INFO_LOGGER.log(String.format("Removing the result containing the recommendation files for session %s", sessionID));
        			
            		//There are no more recommendation files to send to the client, so remove the commandResult for this sessionID.
            		removeCommandResult(sessionID);
            	}
            }
            else
            {
            	//The client is not following the protocol and the retrieveSubsequentAggregateAdvisorRecommendations
            	//method has been called before the retrieveInitialAggregateAdvisorRecommendations method.
            	commandResult = new AdvisorCommandResult(AggregateAdvisorState.FAILED, 
        				new XQERuntimeException(XQEMessageKeys.ROL_AdvisorCommunicationErrorDetected, "The client attempted to retrieve a subsequent set of recommendations before retrieving the initial set of recommendations."));
            }
        }
        catch (Exception ex)
        {
			removeCommandResult(sessionID);
			
            String innerExceptionMessage = getExceptionMessage(ex);
            
    		commandResult = new AdvisorCommandResult(AggregateAdvisorState.FAILED, 
    				new XQERuntimeException(XQEMessageKeys.ROL_AdvisorCommandFailed, ex, "retrieveSubsequentAggregateAdvisorRecommendations", innerExceptionMessage));
        }
		
		return commandResult;
	}

	/**
	 * Saves a set of recommendations the client chose as a new COMPLETED recommendation file and
	 * returns that file.
	 */
	public AdvisorCommandResult storeAggregateAdvisorRecommendation(String sessionID, Properties properties, Element recommendationsElement)
	{
		AdvisorCommandResult commandResult = null;
		
        try
        {
            String cubeName = properties.getProperty(AggregateAdvisorPropertyName.CUBE_NAME.toString());
            
            // Checks run in order, cube name first and then a non-empty recommendations element,
            // and the first failing check decides the error text.
            if ((cubeName != null) && (!cubeName.isEmpty()))
            {                 
                if ((recommendationsElement != null) && (recommendationsElement.nodeCount() != 0))
                {
                    String recommendationID = RecommendationFileUtility.generateRecommendationID();
                    // Marks the source as CLIENT and uses the current time as the start time,
                    // overwriting any values the client sent for these keys.
                    addProperties(properties, cubeName, System.currentTimeMillis(), sessionID, recommendationID, AggregateAdvisorRecommendationSource.CLIENT.toString());
                    
                    List<String> messages = new ArrayList<String>();
                    // Read after addProperties, so the user ID is at least the "Anonymous" default
                    // when the client sent none.
                    messages.add(new XQERuntimeException(XQEMessageKeys.ROL_RecommendationsWereSelectedByUser, properties.getProperty(AggregateAdvisorPropertyName.USER_ID.toString())).getLocalizedMessage());
                    
                    // No options are stored for a client-chosen recommendation; the explicit cast
                    // picks the storeRecommendation overload that takes an options map.
                    RecommendationFileUtility.storeRecommendation(cubeName, recommendationID, AggregateAdvisorState.COMPLETED, messages, (Map<String, String>)null, properties, recommendationsElement);
                    
                    String recommendationFileName = RecommendationFileUtility.getRecommendationFileName(cubeName, recommendationID);
                    File recommendationFile = new File(recommendationFileName);
                    // The file object is built from the same cube name and ID used to store it, so
                    // it names the file just written.
                    commandResult = new AdvisorStoreRecommendationResult(AggregateAdvisorState.SUCCEEDED, new XQERuntimeException(XQEMessageKeys.ROL_AdvisorCommandSucceeded, "storeAggregateAdvisorRecommendation"), recommendationFile);
                }
                else
                {
            		commandResult = new AdvisorCommandResult(AggregateAdvisorState.FAILED, 
            				new XQERuntimeException(XQEMessageKeys.ROL_AdvisorCommunicationErrorDetected, COMMUNICATION_ERROR_MESSAGE_CLIENT_DID_NOT_PROVIDE_RECOMMENDATIONS));
                }
            }
            else
            {
        		commandResult = new AdvisorCommandResult(AggregateAdvisorState.FAILED, 
        				new XQERuntimeException(XQEMessageKeys.ROL_AdvisorCommunicationErrorDetected, COMMUNICATION_ERROR_MESSAGE_CLIENT_DID_NOT_PROVIDE_CUBE_NAME));
            }
        }
        catch (Exception ex)
        {
            String innerExceptionMessage = getExceptionMessage(ex);
            
    		commandResult = new AdvisorCommandResult(AggregateAdvisorState.FAILED, 
    				new XQERuntimeException(XQEMessageKeys.ROL_AdvisorCommandFailed, ex, "storeAggregateAdvisorRecommendation", innerExceptionMessage));
        }
        
        return commandResult;

	}

	/**
	 * Imports a recommendation the client already had, keeping the client's start time, state,
	 * messages and options, under a new recommendation ID with source CLIENT_SERVER.
	 */
	public AdvisorCommandResult migrateAggregateAdvisorRecommendation(String sessionID, String state, List<String> messages, Map<String, String> options, Properties properties, Element recommendationsElement)
	{
		AdvisorCommandResult commandResult = null;
		
        try
        {
            String cubeName = properties.getProperty(AggregateAdvisorPropertyName.CUBE_NAME.toString());
            String startTime = properties.getProperty(AggregateAdvisorPropertyName.START_TIME.toString());
            // getValue is expected to yield null for unknown text; that case is rejected below
            // with the raw value quoted back to the client.
            AggregateAdvisorState aggregateAdvisorState = AggregateAdvisorState.getValue(state);
            
            if ((cubeName != null) && (!cubeName.isEmpty()))
            {                 
                // Checks run in order: start time, then state, then messages, then
                // recommendations. A missing start time also fails here, because isLong(null)
                // returns false.
                if (!isLong(startTime))
                {
            		commandResult = new AdvisorCommandResult(AggregateAdvisorState.FAILED, 
            				new XQERuntimeException(XQEMessageKeys.ROL_AdvisorCommunicationErrorDetected, String.format("The client provided an invalid value (\"%s\") for the start time.", startTime)));
                }
                else if (aggregateAdvisorState == null)
                {
            		commandResult = new AdvisorCommandResult(AggregateAdvisorState.FAILED, 
            				new XQERuntimeException(XQEMessageKeys.ROL_AdvisorCommunicationErrorDetected, String.format("The client provided an invalid value (\"%s\") for the state.", state)));
                }
                else if ((messages != null) && (!messages.isEmpty()))
                {                                
                    if ((recommendationsElement != null) && (recommendationsElement.nodeCount() != 0))
                    {
                        String recommendationID = RecommendationFileUtility.generateRecommendationID();
                        // Parsing cannot fail here, since isLong already accepted the same string.
                        addProperties(properties, cubeName, Long.parseLong(startTime), sessionID, recommendationID, AggregateAdvisorRecommendationSource.CLIENT_SERVER.toString());
                        // Unlike storeAggregateAdvisorRecommendation, the state passed in is the
                        // client's own state, not COMPLETED.
                        RecommendationFileUtility.storeRecommendation(cubeName, recommendationID, aggregateAdvisorState, messages, options, properties, recommendationsElement);
                        commandResult = new AdvisorCommandResult(AggregateAdvisorState.SUCCEEDED, new XQERuntimeException(XQEMessageKeys.ROL_AdvisorCommandSucceeded, "migrateAggregateAdvisorRecommendation"));
                    }
                    else
                    {
                		commandResult = new AdvisorCommandResult(AggregateAdvisorState.FAILED, 
                				new XQERuntimeException(XQEMessageKeys.ROL_AdvisorCommunicationErrorDetected, COMMUNICATION_ERROR_MESSAGE_CLIENT_DID_NOT_PROVIDE_RECOMMENDATIONS));
                    }
                }
                else
                {
            		commandResult = new AdvisorCommandResult(AggregateAdvisorState.FAILED, 
            				new XQERuntimeException(XQEMessageKeys.ROL_AdvisorCommunicationErrorDetected, "The client did not provide the messages."));
                }
            }
            else
            {
        		commandResult = new AdvisorCommandResult(AggregateAdvisorState.FAILED, 
        				new XQERuntimeException(XQEMessageKeys.ROL_AdvisorCommunicationErrorDetected, COMMUNICATION_ERROR_MESSAGE_CLIENT_DID_NOT_PROVIDE_CUBE_NAME));
            }       
        }
        catch (Exception ex)
        {
   			String innerExceptionMessage = getExceptionMessage(ex);
      		commandResult = new AdvisorCommandResult(AggregateAdvisorState.FAILED, 
        			new XQERuntimeException(XQEMessageKeys.ROL_AdvisorCommandFailed, ex, "migrateAggregateAdvisorRecommendation", innerExceptionMessage));

        }
        
        return commandResult;
    }

	/**
	 * Renames a recommendation: through its running advisor if one is still tracked, otherwise by
	 * rewriting the stored file.
	 */
	public AdvisorCommandResult updateAggregateAdvisorRecommendationName(String sessionID, String cubeName, String recommendationID, String recommendationName)
	{
		AdvisorCommandResult result = null;
		
		try
		{
            if ((cubeName != null) && (!cubeName.isEmpty()))
            {
            	if ((recommendationID != null) && (!recommendationID.isEmpty()))
            	{
	            	if ((recommendationName != null) && (!recommendationName.isEmpty()))
	            	{
	            		INFO_LOGGER.log(String.format("Updating the name of the recommendation for the cube %s with id %s to %s", cubeName, recommendationID, recommendationName));
	            		
	            		//It's possible that in parallel the advisor recommendations are being generated for the sessionID and recommendationID.
	            		String recommendationIDAssociatedWithSessionID = sessionIDToRecommendationIDMap.get(sessionID);
	            		// The lookup goes by recommendation ID, not by session, so an advisor
	            		// started by another session can be renamed too.
	            		Advisor advisor = recommendationIDToAdvisorMap.get(recommendationID);
	            		
	            		// No tracked advisor means the recommendation exists only as a file, so
	            		// the rename goes to the file.
	            		if (advisor == null)
	            		{
	            			INFO_LOGGER.log("The recommendation to be updated is not in the process of being generated.");

	            			RecommendationFileUtility.updateRecommendationName(cubeName, recommendationID, recommendationName);
	            			
	            			result = new AdvisorCommandResult(AggregateAdvisorState.SUCCEEDED, new XQERuntimeException(XQEMessageKeys.ROL_AdvisorCommandSucceeded, "updateAggregateAdvisorRecommendationName"));
	            		}
	            		else
	            		{
	            			// Only the owning session's rename counts as activity that delays its
	            			// session timeout.
	            			if (recommendationID.equals(recommendationIDAssociatedWithSessionID))
	            			{
	            				INFO_LOGGER.log("The recommendation to be updated is in the process of being generated for this session.");
	            				
	            				updateLastSessionAccessTime(advisor);
	            			}
	            			else
	            			{
	            				INFO_LOGGER.log(String.format("The recommendation to be updated is in the process of being generated for another session, not the session with id %s.", sessionID));
	            			}
	            			
	            			// While the advisor is running, the rename is passed to the advisor
	            			// instead of the file.
	            			advisor.updateRecommendationName(cubeName, recommendationID, recommendationName);
	            			
	            			result = new AdvisorCommandResult(AggregateAdvisorState.SUCCEEDED, new XQERuntimeException(XQEMessageKeys.ROL_AdvisorCommandSucceeded, "updateAggregateAdvisorRecommendationName"));
	            		}
	            	}
	            	else
	            	{
	            		result = new AdvisorCommandResult(AggregateAdvisorState.FAILED, new XQERuntimeException(XQEMessageKeys.ROL_AdvisorCommunicationErrorDetected, "The client did not provide the recommendation name."));
	            	}
            	}
            	else
            	{
            		result = new AdvisorCommandResult(AggregateAdvisorState.FAILED, new XQERuntimeException(XQEMessageKeys.ROL_AdvisorCommunicationErrorDetected, "The client did not provide the recommendation ID."));
            	}
            }
            else
            {
            	result = new AdvisorCommandResult(AggregateAdvisorState.FAILED, new XQERuntimeException(XQEMessageKeys.ROL_AdvisorCommunicationErrorDetected, COMMUNICATION_ERROR_MESSAGE_CLIENT_DID_NOT_PROVIDE_CUBE_NAME));
            }
		}
        catch (Exception ex)
        {
            String innerExceptionMessage = getExceptionMessage(ex);
            result = new AdvisorCommandResult(AggregateAdvisorState.FAILED, new XQERuntimeException(XQEMessageKeys.ROL_AdvisorCommandFailed, ex, "updateAggregateAdvisorRecommendationName", innerExceptionMessage));
        }
		
		return result;
	}
	
	/**
	 * Deletes the listed recommendation files for a cube and reports SUCCEEDED even when
	 * individual deletes fail; failures appear only in TRACE logging.
	 */
	public AdvisorCommandResult deleteAggregateAdvisorRecommendations(String cubeName, List<String> recommendationIDs)
	{
		AdvisorCommandResult result = null;
		
		try
		{
            if ((cubeName != null) && (!cubeName.isEmpty()))
            {
           		INFO_LOGGER.log(String.format("Deleting the recommendations for the cube %s with ids %s", cubeName, recommendationIDs));
           		
            	// A null ID list throws here and is reported as a FAILED command through the
            	// catch; an empty list deletes nothing and succeeds.
            	for (String recommendationID : recommendationIDs)
            	{
            		String recommendationFileName = RecommendationFileUtility.getRecommendationFileName(cubeName, recommendationID);

            		INFO_LOGGER.log(LogLevel.TRACE, String.format("Deleting the recommendation file %s", recommendationFileName));
            		
            		boolean deleted = RecommendationFileUtility.deleteRecommendationFile(cubeName, recommendationID);
            		
            		if (deleted)
            		{
                		INFO_LOGGER.log(LogLevel.TRACE, String.format("Deleting the recommendation file %s succeeded.", recommendationFileName));
            		}
            		else
            		{
                		INFO_LOGGER.log(LogLevel.TRACE, String.format("Deleting the recommendation file %s failed.", recommendationFileName));
            		}
            	}
            	
            	result = new AdvisorCommandResult(AggregateAdvisorState.SUCCEEDED, new XQERuntimeException(XQEMessageKeys.ROL_AdvisorCommandSucceeded, "deleteAggregateAdvisorRecommendations"));
            }
            else
            {
            	result = new AdvisorCommandResult(AggregateAdvisorState.FAILED, new XQERuntimeException(XQEMessageKeys.ROL_AdvisorCommunicationErrorDetected, COMMUNICATION_ERROR_MESSAGE_CLIENT_DID_NOT_PROVIDE_CUBE_NAME));
            }
		}
        catch (Exception ex)
        {
            String innerExceptionMessage = getExceptionMessage(ex);
            result = new AdvisorCommandResult(AggregateAdvisorState.FAILED, new XQERuntimeException(XQEMessageKeys.ROL_AdvisorCommandFailed, ex, "deleteAggregateAdvisorRecommendations", innerExceptionMessage));
        }
		
		return result;
	}

	/**
	 * Moves a tracked advisor from the old session to the new one, so the advisor survives the
	 * loss of its original session.
	 */
	public AdvisorCommandResult replaceAggregateAdvisorSession(String oldSessionID, String newSessionID)
	{
		AdvisorCommandResult result = null;
		
		try
		{
			if ((oldSessionID != null) && (!oldSessionID.isEmpty()))
			{
				INFO_LOGGER.log(String.format("Replacing session %s with %s", oldSessionID, newSessionID));
           		
				//It's possible that in parallel the advisor recommendations are being generated for the sessionID and recommendationID.
           		Advisor advisor = getAdvisor(oldSessionID, false);
           		
           		// Passing false to getAdvisor leaves the access time alone; the store below resets
           		// it anyway.
           		if (advisor == null)
           		{
               		INFO_LOGGER.log(String.format("Replacing session %s with %s failed because session %s is not associated with an advisor.", oldSessionID, newSessionID, oldSessionID));
               		
           			result = new AdvisorCommandResult(AggregateAdvisorState.FAILED, 
           					new XQERuntimeException(XQEMessageKeys.ROL_AdvisorCommunicationErrorDetected, String.format("The client requested to replace session %s with session %s but session %s is not associated with an advisor.", oldSessionID, newSessionID, oldSessionID)));
           		}
           		else
           		{
           			// Read before removal, because removeAdvisor drops the mapping from the old
           			// session to this ID.
           			String recommendationID = advisor.getProperty(AggregateAdvisorPropertyName.RECOMMENDATION_ID);
           			
           			// Removal must come before the store: both use the same recommendation ID, and
           			// removing afterwards would delete the mapping just added for the new session.
           			removeAdvisor(oldSessionID);
           			storeAdvisor(newSessionID, recommendationID, advisor);
           			// Keeps the advisor's own session property in step with the new mapping, so
           			// timeout logging shows the new session.
           			advisor.setProperty(AggregateAdvisorPropertyName.SESSION_ID, newSessionID);
           			
               		INFO_LOGGER.log(String.format("Replacing session %s with %s succeeded.", oldSessionID, newSessionID));
           			
           			result = new AdvisorCommandResult(AggregateAdvisorState.SUCCEEDED, new XQERuntimeException(XQEMessageKeys.ROL_AdvisorCommandSucceeded, "replaceAggregateAdvisorSession"));
           		}
			}
			else
			{
				result = new AdvisorCommandResult(AggregateAdvisorState.FAILED, new XQERuntimeException(XQEMessageKeys.ROL_AdvisorCommunicationErrorDetected, "The client did not provide the ID of the session to replace."));
			}
		}
        catch (Exception ex)
        {
            String innerExceptionMessage = getExceptionMessage(ex);
            result = new AdvisorCommandResult(AggregateAdvisorState.FAILED, new XQERuntimeException(XQEMessageKeys.ROL_AdvisorCommandFailed, ex, "replaceAggregateAdvisorSession", innerExceptionMessage));
        }
		
		return result;
	}

	/**
	 * Registers the cube with the cube manager on first use, so a lookup by name returns a cube as
	 * long as addCube can create one.
	 */
	private static ROLAPCube getROLAPCube(String cubeName)
	{
		ROLAPCubeManager cubeManager = ROLAPCubeManager.getInstance();
		ROLAPCube cube = cubeManager.getCube(cubeName);
		if (cube == null)
		{
			cubeManager.addCube(cubeName);
			// The cube added on this path is cast to ROLAPBaseCube, while a cube that already
			// exists is returned without a cast.
			cube = (ROLAPBaseCube) cubeManager.getCube(cubeName);
		}		
		return cube;
	}
	
	/**
	 * Picks the message that explains why the advisor ended: finished with or without aggregates,
	 * or cut short by a cancel, a stop or the run time limit.
	 */
	public static XQERuntimeException getFinalMessage(Advisor advisor)
	{
        XQERuntimeException message = null;

		AdvisorCancelHandler advisorCancelHandler = advisor.getAdvisorCancelHandler();
		//Not canceled or stopped.
		if (! advisorCancelHandler.isAdvisorThreadCanceled())
		{
			String cubeName = advisor.getCubeName();
            AdvisorRecommendations recommendations = advisor.getRecommendations();

            if ((recommendations != null) && (recommendations.getAggregates().isEmpty() == false))
            {
            	message = new XQERuntimeException(XQEMessageKeys.ROL_AdvisorCompletedWithRecommendations, cubeName);
            }
            else
            {
            	message = new XQERuntimeException(XQEMessageKeys.ROL_AdvisorCompletedWithNoRecommendations, cubeName);
            }
		}
		else
		{
			// Each reason gets its own message; a reason not listed below leaves the message null.
			AdvisorCancelReason cancelReason = advisorCancelHandler.getAdvisorCancelReason();
			switch (cancelReason)
			{
				case CANCEL_REQUEST:
					message = new XQERuntimeException(XQEMessageKeys.ROL_AdvisorTerminatedDueToCancelRequest);
				break;

				case STOP_REQUEST:
					message = new XQERuntimeException(XQEMessageKeys.ROL_AdvisorTerminatedDueToStopRequest);
				break;
					
				case RUN_TIME_LIMIT_REACHED:
					message =  new XQERuntimeException(XQEMessageKeys.ROL_AdvisorTerminatedDueToTimeLimit);
				break;
			}
		}
		
        return message;
	}

	/**
	 * Builds the result for a poll: running states get progress points and an "is recommending"
	 * notice, and COMPLETED adds the recommendations, final message and messages.
	 */
	public AdvisorCommandResult getAggregateRecommendationsResult(Advisor advisor)
	{
		AdvisorCommandResult result = null;
		
		AggregateAdvisorState state = advisor.getState();
		
        // Any state other than the four listed leaves the result null.
        switch (state)
		{
			case STARTED:
			case EXECUTING:
			case OPTIMIZING:
				result = new AdvisorGetRecommendationResult(state, advisor.getOptions(), advisor.getProperties(), advisor.getProgressPoints(), Advisor.buildNotification(new XQERuntimeException(XQEMessageKeys.ROL_AdvisorIsRecommending)));
				break;

			case COMPLETED:
				result = new AdvisorGetRecommendationResult(state, advisor.getOptions(), advisor.getProperties(), advisor.getProgressPoints(), advisor.getRecommendations(), getFinalMessage(advisor), advisor.getMessages());
				break;
		}
        
        return result;
	}
        
	/**
	 * Runs the recommendation task on its own single-thread pool so the calling request returns
	 * without waiting for the advisor.
	 */
	private void startAdvisorRecommendTask(Advisor advisor, String sessionID) throws Exception
	{
		AdvisorRecommendTask recommendTask = new AdvisorRecommendTask(advisor, sessionID);

        // A new pool is made for each advisor, so advisors never queue behind one another.
        ExecutorService executorService = Executors.newFixedThreadPool(1);
        
        try
        {
        	executorService.submit(recommendTask);
            ROLAPLog.log("ROLAPAggregateAdvisor", String.format("The task that recommends aggregates for the cube %s and session %s was submitted for execution.", advisor.getCubeName(), sessionID));
        }
        catch (Exception ex)
        {
            ROLAPLog.logError("ROLAPAggregateAdvisor", String.format("The task that recommends aggregates for the cube %s and session %s can not be scheduled for execution.", advisor.getCubeName(), sessionID), ex);
            // Rethrown so startAdvisor's catch removes the session mapping and reports the error.
            throw ex;
        }
        finally
        {
        	//The submitted task still runs; this only lets the pool's thread end afterwards.
        	executorService.shutdown();
        }
	}

	/**
	 * Registers the advisor under both keys and starts its access time at the current time;
	 * removeAdvisor undoes all three entries.
	 */
	private void storeAdvisor(String sessionID, String recommendationID, Advisor advisor)
	{
		sessionIDToRecommendationIDMap.put(sessionID, recommendationID);
		INFO_LOGGER.log(String.format("Added a mapping from session %s to recommendation %s", sessionID, recommendationID));
		
		recommendationIDToAdvisorMap.put(recommendationID, advisor);
		INFO_LOGGER.log(String.format("Added a mapping from recommendation %s to the advisor", recommendationID));
		
		// Starting the clock here means an advisor's idle time is measured from registration until
		// its session first calls again.
		storeLastSessionAccessTime(advisor);
	}
	
	/**
	 * Resolves session ID to recommendation ID to advisor, returning null if either link is
	 * missing.
	 */
	private Advisor getAdvisor(String sessionID, boolean hasSessionID)
	{
		Advisor advisor = null;
		
		String recommendationID = sessionIDToRecommendationIDMap.get(sessionID);
		
		if (recommendationID != null)
		{
			advisor = recommendationIDToAdvisorMap.get(recommendationID);
		}
		
		// The flag selects whether this lookup counts as session activity and resets the idle
		// clock.
		if ((advisor != null) && (hasSessionID))
		{
			updateLastSessionAccessTime(advisor);
		}
		
		return advisor;
	}
	
	/**
	 * Removes all three tracking entries for the session, ending with the session mapping, which
	 * is removed even when no recommendation ID was found.
	 */
	private void removeAdvisor(String sessionID)
	{
		String recommendationID = sessionIDToRecommendationIDMap.get(sessionID);
		
		if (recommendationID != null)
		{
			Advisor advisor = recommendationIDToAdvisorMap.get(recommendationID);
			
			if (advisor != null)
			{
				removeLastSessionAccessTime(advisor);
			}
			
			// The removed advisor may still be running in its executor thread; this only stops the
			// manager from tracking it.
			recommendationIDToAdvisorMap.remove(recommendationID);
			INFO_LOGGER.log(String.format("Removed the mapping from recommendation %s to the advisor",  recommendationID));
		}
		
		// The log line that follows prints "null" for the recommendation when the session had no
		// mapping.
		sessionIDToRecommendationIDMap.remove(sessionID);
		INFO_LOGGER.log(String.format("Removed the mapping from session %s to recommendation %s", sessionID, recommendationID));
	}
	
	/**
	 * Stores a fresh counter object, replacing any earlier counter held for this advisor.
	 */
	private void storeLastSessionAccessTime(Advisor advisor)
	{
		AtomicLong lastSesionAccessTime = new AtomicLong(System.currentTimeMillis());
		
		advisorToLastSessionAccessTimeMap.put(advisor, lastSesionAccessTime);
		INFO_LOGGER.log(String.format("Added a mapping from the advisor (recommendation %s) to the last session access time", advisor.getProperty(AggregateAdvisorPropertyName.RECOMMENDATION_ID)));
	}
	
	/**
	 * Changes the stored counter in place, so no map write is needed; an advisor without a counter
	 * is left unchanged.
	 */
	private void updateLastSessionAccessTime(Advisor advisor)
	{
		AtomicLong lastSesionAccessTime = advisorToLastSessionAccessTimeMap.get(advisor);
		
		if (lastSesionAccessTime != null)
		{
			lastSesionAccessTime.set(System.currentTimeMillis());
		}
	}
	
	/**
	 * Compares the idle time with the configured timeout. For a timeout of 60,000 ms and a last
	 * access 90,000 ms ago, the idle time exceeds it and the session counts as timed out.
	 */
	private boolean hasSessionTimedOut(Advisor advisor)
	{
		boolean hasSessionTimedOut = false;
		
		long lastSessionAccessTime = getLastSessionAccessTime(advisor);
		long currentTime = System.currentTimeMillis();
		long sessionTimeout = rolapConfiguration.getAdvisorSessionTimeoutInMs();
		// With no stored access time, the value is Long.MAX_VALUE and the idle time is negative,
		// so an untracked advisor never counts as timed out.
		long sessionIdleTime = currentTime - lastSessionAccessTime;
		
		// Strictly greater: an idle time equal to the timeout does not count as timed out.
		if (sessionIdleTime > sessionTimeout)
		{
			hasSessionTimedOut = true;
		}
		
		INFO_LOGGER.log(String.format("The session associated with the advisor is %s, the advisor was last accessed by the session at %s, the current time is %s, the session was idle for %,d ms, and the session timeout is %,d ms.",
				  advisor.getProperty(AggregateAdvisorPropertyName.SESSION_ID),
				  lastSessionAccessTime,
				  currentTime, sessionIdleTime, sessionTimeout));

		return hasSessionTimedOut;
	}

	/**
	 * Long.MAX_VALUE stands for "no access time stored"; hasSessionTimedOut turns it into a
	 * negative idle time.
	 */
	private long getLastSessionAccessTime(Advisor advisor)
	{
		long valueToReturn = Long.MAX_VALUE;
		
		AtomicLong lastSesionAccessTime = advisorToLastSessionAccessTimeMap.get(advisor);
		
		if (lastSesionAccessTime != null)
		{
			valueToReturn = lastSesionAccessTime.get();
		}
		
		return valueToReturn;
	}
	
	/**
	 * Called from removeAdvisor before the advisor itself is untracked.
	 */
	private void removeLastSessionAccessTime(Advisor advisor)
	{
		advisorToLastSessionAccessTimeMap.remove(advisor);
		INFO_LOGGER.log(String.format("Removed the mapping from the advisor (recommendation %s) to the last session access time", advisor.getProperty(AggregateAdvisorPropertyName.RECOMMENDATION_ID)));
	}
	
	/**
	 * Replaces any earlier result stored for this session.
	 */
	private void storeCommandResult(String sessionID, AdvisorCommandResult commandResult)
	{
		sessionIDToCommandResultMap.put(sessionID, commandResult);
	}

	/**
	 * Null means the session has not yet made, or has already finished, the retrieval protocol.
	 */
	private AdvisorCommandResult getCommandResult(String sessionID)
	{
		AdvisorCommandResult commandResult = sessionIDToCommandResultMap.get(sessionID);
		return commandResult;
	}

	/**
	 * Removing an absent session has no effect.
	 */
	private void removeCommandResult(String sessionID)
	{
		sessionIDToCommandResultMap.remove(sessionID);
	}
	
	/**
	 * Collects the advisors that are still running, were started by this user, and whose session
	 * has gone idle past the timeout; these have no active session left to poll them.
	 */
	private List<AdvisorGetRecommendationResult> getRunningAdvisorResults(String userID)
	{
		List<AdvisorGetRecommendationResult> results = new ArrayList<AdvisorGetRecommendationResult>();
		
		//Since a copy of the collection of advisors is not made, we must expect the collection to be modified by another thread as the iteration occurs.
		Collection<Advisor> advisors = recommendationIDToAdvisorMap.values();
		
		// The count is taken once, so with other threads adding or removing advisors the logged
		// number can differ from the number actually visited.
		int advisorCount = advisors.size();
		
		INFO_LOGGER.log(String.format("Iteration of %,d advisors began", advisorCount));
		
		for (Advisor advisor : advisors)
		{
			AggregateAdvisorState state = advisor.getState();
			
			String userIDThatStartedAdvisor = advisor.getProperty(AggregateAdvisorPropertyName.USER_ID);
			
			String recommendationID = advisor.getProperty(AggregateAdvisorPropertyName.RECOMMENDATION_ID);
			
	 		INFO_LOGGER.log(String.format("Determining if info about the advisor (recommendation %s) should be returned", recommendationID));
			INFO_LOGGER.log(String.format("The state of the advisor is %s, and the user who started the advisor is %s.", state, userIDThatStartedAdvisor));
			
			// Checks run left to right: the timeout check, which logs details, runs only for
			// running advisors of this user. Every tracked advisor must carry a user ID property,
			// since equals is called on it.
			if ((! state.isDone()) && 
				(userIDThatStartedAdvisor.equals(userID)) &&
				(hasSessionTimedOut(advisor)))
			{
				AdvisorGetRecommendationResult result = new AdvisorGetRecommendationResult(state, advisor.getOptions(), advisor.getProperties(), null, Advisor.buildNotification(new XQERuntimeException(XQEMessageKeys.ROL_AdvisorIsRecommending)));

				results.add(result);
				
		 		INFO_LOGGER.log(String.format("Determined that info about the advisor (recommendation %s) should be returned", recommendationID));
			}
			else
			{
		 		INFO_LOGGER.log(String.format("Determined that info about the advisor (recommendation %s) should not be returned", recommendationID));
			}
		}
		
		INFO_LOGGER.log(String.format("Iteration of %,d advisors ended", advisorCount));
		
		return results;
	}

	/**
	 * Keeps the order of the results, which is the order used when asking for their recommendation
	 * files.
	 */
	private static List<String> getRecommendationIDs(List<AdvisorGetRecommendationResult> results)
	{
		List<String> recommendationIDs = new ArrayList<String>();
		
		for (AdvisorGetRecommendationResult result : results)
		{
			Properties properties = result.getProperties();
			String recommendationID = properties.getProperty(AggregateAdvisorPropertyName.RECOMMENDATION_ID.toString());
			
			recommendationIDs.add(recommendationID);
		}
		
		return recommendationIDs;
	}

    /**
     * Overwrites five keys in the caller's properties and fills in the user ID and recommendation
     * name only if absent, so client-supplied values for those two survive.
     */
    private static void addProperties(Properties properties, String cubeName, long startTime, String sessionID, String recommendationID, String recommendationSource)
    {
        properties.setProperty(AggregateAdvisorPropertyName.CUBE_NAME.toString(), cubeName);
        properties.setProperty(AggregateAdvisorPropertyName.START_TIME.toString(), String.valueOf(startTime));
        properties.setProperty(AggregateAdvisorPropertyName.SESSION_ID.toString(), sessionID);
        properties.setProperty(AggregateAdvisorPropertyName.RECOMMENDATION_ID.toString(), recommendationID);
        properties.setProperty(AggregateAdvisorPropertyName.RECOMMENDATION_SOURCE.toString(), recommendationSource);
        
        // Defaulting the user ID matters because getRunningAdvisorResults compares the user ID of
        // every advisor.
        if (properties.containsKey(AggregateAdvisorPropertyName.USER_ID.toString()) == false)
        {
        	properties.setProperty(AggregateAdvisorPropertyName.USER_ID.toString(), "Anonymous");
        }
        
        // The default name is the cube name, a dash, then the start time formatted as yyyy-MM-dd
        // HH:mm:ss.SSS with the time zone in the default zone; for cube Sales this looks like
        // "Sales - " followed by that timestamp.
        if (properties.containsKey(AggregateAdvisorPropertyName.RECOMMENDATION_NAME.toString()) == false)
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");
        	properties.setProperty(AggregateAdvisorPropertyName.RECOMMENDATION_NAME.toString(), String.format("%s - %s", cubeName, dateFormat.format(new Date(startTime))));
        }
    }
    
    /**
     * Builds the advisor, attaching a query summary log when automatic aggregate optimization is
     * on for the cube.
     */
    private static Advisor createAdvisor(ROLAPBaseCube cube, Properties properties, Map<String, String> options)
    {
        Advisor advisor = new Advisor(cube, properties, options);
        
        if (cube.getConfigAutoAggrOptimizationEnum() == ROLAPCubeConfiguration.AutoAggrOptimization.On)
        {
        	QuerySummaryInfoLog querySummaryInfoLog = null;
        	
        	WorkloadLogger workloadLogger = cube.getWorkloadLogger();
        	
        	// Only a logger of this type keeps an in-memory summary log; for any other logger the
        	// disk file is used.
        	if (workloadLogger instanceof QuerySummaryInfoLogger)
        	{
        		QuerySummaryInfoLogger querySummaryInfoLogger = (QuerySummaryInfoLogger) workloadLogger;
        		
        		querySummaryInfoLog = querySummaryInfoLogger.getQuerySummaryInfoLog();
        	}
        	
        	//Fall back to the summary file on disk when the in-memory log is missing or empty.
        	if ((querySummaryInfoLog == null) || (querySummaryInfoLog.isEmpty()))
        	{
        		try
        		{
        			querySummaryInfoLog = QuerySummaryFileUtility.readQuerySummaryFile(getMetaCube(cube));
        		}
        		catch (Exception ex)
        		{
        			INFO_LOGGER.log(LogLevel.WARN, "The summary information about queries could not be read from disk.", ex);
        		}
        	}
        	
        	// May set null or an empty log when the disk read fails; the warning above is the only
        	// trace of that failure.
        	advisor.setQuerySummaryInfoLog(querySummaryInfoLog);
        }
        
        // Set for every advisor, whatever the optimization setting.
        advisor.setStoreBackupResults(true);
        
        return advisor;
    }

    /**
     * Returns the cube's model if already loaded; otherwise loads the schema and picks the first
     * cube whose name matches ignoring case, or null when none matches.
     */
    private static ROLAPMetaCube getMetaCube(ROLAPBaseCube cube) throws Exception
    {
        ROLAPMetaCube metaCube = cube.getModelCube();
        
        if (metaCube == null)
        {
        	String cubeName = cube.getName();
        	
			ROLAPMetaMdSchema rolapMetaMdSchema = cube.loadSchema();

            ROLAPMetaCube [] rolapMetaCubes = rolapMetaMdSchema.getCubes();
            
            for (ROLAPMetaCube rolapMetaCube : rolapMetaCubes)
            {
                // The match ignores case, so "sales" finds a schema cube named "Sales".
                if (cubeName.equalsIgnoreCase(rolapMetaCube.getName()))
                {
                    metaCube = rolapMetaCube;
                    
                    break;
                }
            }
        }
        
        return metaCube;
    }

    /**
     * Uses the localized message for XQE runtime exceptions and the full stack trace text for any
     * other exception, which is then embedded in a command-failed error.
     */
    private static String getExceptionMessage(Exception exception)
    {
        String exceptionMessage = null;
        
        if (exception instanceof XQERuntimeException)
        {
        	exceptionMessage = exception.getLocalizedMessage();
        }
        else
        {                    
        	exceptionMessage = XQEException.getStackTraceString(exception);
        }
        
        return exceptionMessage;
    }
    
    /**
     * Accepts any text Long.parseLong accepts, such as "-5" or "1700", and rejects null, empty
     * text, decimals and values outside the long range.
     */
    private static boolean isLong(String string)
    {
    	boolean returnValue = false;
    	
    	try
    	{
    		// The parsed value is thrown away; only whether parsing succeeds matters.
    		Long.parseLong(string);
    		returnValue = true;
    	}
    	catch (NumberFormatException ex)
    	{
    	}
    	
    	return returnValue;
    }
}
