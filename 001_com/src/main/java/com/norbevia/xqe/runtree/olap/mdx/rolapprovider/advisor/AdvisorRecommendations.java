package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log.LogUtility;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.metadata.ExistingInDatabaseAggregate;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.metadata.indatabase.xml.InDatabaseRecommendationsXMLUtility;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaMeasure;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * This class encapsulates the results of the advisor algorithms.
 * Much of the work of outputting the results in text and in XML is done here.
 */
public class AdvisorRecommendations
{
	/** Stores the user defined parameters for this request. */
	private AdvisorRequestParameters requestParameters = new AdvisorRequestParameters();
	
	/** List of in-database aggregates recommended. */
	private List<Aggregate> inDatabaseAggregates = new ArrayList<Aggregate>();
    
    /** List of in-memory aggregates recommended. */
	private List<Aggregate> inMemoryAggregates = new ArrayList<Aggregate>();
    
    /** List of existing in-database aggregates. */
    private List<ExistingInDatabaseAggregate> existingInDatabaseAggregates = new ArrayList<ExistingInDatabaseAggregate>();
		
	/** List of messages generated during the execution of the advisor for this cube. */
	private List<XQERuntimeException> messages = new ArrayList<XQERuntimeException>();
	
	/** cube name */
	private String cubeName = null;

    /** Advisor request start time. */
    private java.util.Date startTime = null;

	/** Metrics associated with the execution of the advisor for this cube. */
	private AdvisorMetrics advisorMetrics = new AdvisorMetrics();
	
	/**
	 * Both coverage getters return this same fixed value, whatever the aggregates are.
	 */
	private static final long COVERAGE = 10;
    
    /** Prefix for each line within a comment block. */
	private static final String PREFIX = "* ";
    
    /** New line character. */
    private static final String NEW_LINE = "\n";  
    
    /** String used to get ", ". */
    private static final String COMMA_SPACE  = ", ";
    
    /** String used to get " ". */
    private static final String SPACE_STR = " ";
    
    /** Text used to start of block headers. */
	protected static final String BLOCK_HEADER_LINE_START = "/*******************************************************************************"+NEW_LINE;
	
	/** Text used to end of block headers. */
	protected static final String BLOCK_HEADER_LINE_END   = "*******************************************************************************/"+NEW_LINE;
	
	/** Text used to separate block header entries. */
	protected static final String BLOCK_HEADER_SEPARATOR  = "*******************************************************************************" + NEW_LINE;
	
    // XML related Constants
	private static final String VERSION = "version";
	private static final String VERSION_1_0 = "1.0";
	private static final String UTF8 = "UTF-8";
	private static final String INDENTATION = "  ";
	
	private static final String OLAP_NS_PREFIX = "xmlns:olap";
	private static final String OLAP_URI = "http://www.ibm.com/olap";
	
	private static final String XML_NS_PREFIX = "xmlns";
	
	// name-space for what Schema doc to validate against
	private static final String XSI_SCHEMALOCATION_PREFIX = "xsi:schemaLocation";
	
	// xsi: Qualified Name
	private static final String XSI_NS_PREFIX = "xmlns:xsi";
	
	// Qualified Name for XMLSchema-instance
	private static final String XSI_URI = "http://www.w3.org/2001/XMLSchema-instance";
	
	private static final String XSD_NS_PREFIX = "xmlns:xsd";
	
	// Qualified Name for XMLSchema components
	private static final String XSD_URI = "http://www.w3.org/2001/XMLSchema";
	
	/**
	 * Each instance has its own formatters, so their state is never shared between instances.
	 */
	private final java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");
	private final java.text.SimpleDateFormat timeFormat = new java.text.SimpleDateFormat("HH:mm:ss z");


	// Backup constants
	private long timestamp = System.currentTimeMillis();
	
	private static final String BACKUP_ADVISOR_RESULTS = "BackupAdvisorResults";
	private static final String BACKUP_DIRECTORY_PREFIX = "Cache_";
	private static final String MESSAGES_BACKUP_FILE_NAME = "manifest.xml";
	private static final String INMEMORY_BACKUP_FILE_NAME = "inMemory.xml";
	private static final String INDATABASE_BACKUP_FILE_NAME = "inDatabase.xml";
	private static final String INDATABASEXML_BACKUP_FILE_NAME = "inDatabaseXML.xml";
	
	private static final String MANIFEST_TAG = "manifest";
	private static final String NAME_TAG = "name";
	private static final String TIMESTAMP_TAG = "timestamp";
	private static final String MESSAGES_TAG = "messages";
	private static final String MESSAGE_TAG = "message";

	private static final String OPTIONS_TAG = "options";
	
	private static final String INFOS_TAG = "infos";
	private static final String INFO_TAG = "info";
	private static final String COUNT_TAG = "count";
	private static final String ESTIMATED_SPACE_TAG = "estimatedSpace";
	private static final String AGGREGATES_TAG = "aggregates";
	private static final String AGGREGATE_TAG = "aggregate";
	private static final String SIZE_TAG = "size";
	private static final String LEVELS_TAG = "levels";
	private static final String LEVEL_TAG = "level";
	private static final String MEASURES_TAG = "measures";
	private static final String MEASURE_TAG = "measure";
	
	/**
	 * dom4j escapes every character above this as a character reference, so backup files hold only
	 * 7-bit output.
	 */
	private static final int MAX_ALLOWED_CHAR = 127; // Characters above this value are escaped on output.
	private final static double MAKE_PERCENTAGE = 100.0;
    private static final String ADDITIVE = "Additive";
    	
	/**
	 * Constructor. 
	 * 
	 * @param theCubeName name of the cube.
	 * @param theRequestParameters user defined request parameters 
	 * @param theInDatabaseAggregates aggregates recommended for in-database.
	 * @param theInMemoryAggregates aggregates recommended for in-memory.
	 * @param theMessages messages generated by the advisor.
	 * @param theExistingInDatabaseAggregates existing in-database aggregates in the cube's aggr cube
	 * @param theStartTime Advisor request start time
	 */
	public AdvisorRecommendations(
		String theCubeName,
		AdvisorRequestParameters theRequestParameters,
		List<Aggregate> theInDatabaseAggregates,
		List<Aggregate> theInMemoryAggregates,
		List<XQERuntimeException> theMessages,
		List<ExistingInDatabaseAggregate> theExistingInDatabaseAggregates,
		java.util.Date theStartTime)
	{
		// The lists are kept by reference, not copied; sortInDatabaseAggregates reorders the
		// caller's in-database list in place.
		requestParameters = theRequestParameters;
		inDatabaseAggregates = theInDatabaseAggregates;
		inMemoryAggregates = theInMemoryAggregates;
		messages = theMessages;
		cubeName = theCubeName;
		startTime = theStartTime;
        existingInDatabaseAggregates = theExistingInDatabaseAggregates;
	}
	
	public AdvisorRequestParameters getRequestParameters()
	{
	    return requestParameters;
	}
	
	public List<ExistingInDatabaseAggregate> getExistingInDatabaseAggregates()
	{
	    return existingInDatabaseAggregates;
	}

	/**
	 * Store the Metrics object that was used to record data collected
	 * for this recommendation.
	 */
	public void setAdvisorMetrics(AdvisorMetrics theAdvisorMetrics)
	{
		advisorMetrics = theAdvisorMetrics;
	}
	
	/**
	 * Get the Metrics object that collected data used in this
	 * recommendation.
	 */
	public final AdvisorMetrics getAdvisorMetrics()
	{
		return advisorMetrics;	
	}
	
	/**
	 * Get the messages set in this set of recommendations.
	 */
	public final List<XQERuntimeException> getMessages()
	{
		return messages;
	}	

	/**
	 * Get the list of in-database aggregate recommendations.
	 * 
	 * @return list of in-database aggregates for the cube.
	 */
	public final List<Aggregate> getInDatabaseAggregates()
	{
		return inDatabaseAggregates;
	}

	/**
	 * Get the list of in-memory aggregate recommendations.
	 * 
	 * @return list of in-memory aggregates for the cube.
	 */
	public final List<Aggregate> getInMemoryAggregates()
	{
		return inMemoryAggregates;
	}
	
	/**
	 * Get both the In Memory and In Database lists of recommended aggregates.
	 * @return A list that contains both the In Memory and In Database lists of aggregates. 
	 */
	public final List<Aggregate> getAggregates()
	{
		// Returns a new list each call, in-memory aggregates first and then in-database ones;
		// changing it does not change this object.
		List<Aggregate> aggregates = new ArrayList<Aggregate>();
		aggregates.addAll(inMemoryAggregates);
		aggregates.addAll(inDatabaseAggregates);
		return aggregates;
	}

	/**
	 * Get the name of the cube.
	 * 
	 * @return name of cube.
	 */
	public final String getCubeName()
	{
		return cubeName;
	}
	
	/**
	 * Get the total estimated size for the aggregates recommended for in-database.
	 * 
	 * @return total estimated size for the aggregates
	 */
	public final long getInDatabaseAggregatesEstimatedSize()
	{
		// Sums per-aggregate estimates; an empty list gives 0.
		long size = 0;
		for(Aggregate agg: inDatabaseAggregates)
		{
			size += agg.getEstimatedSize();
		}
		return size;
	}

	/**
	 * Get the total estimated size for all of the aggregates recommended for in-memory.
	 * 
	 * @return total size in bytes for aggregates.
	 */
	public final long getInMemoryAggregatesEstimatedSize()
	{
		long size = 0;
		for(Aggregate agg: inMemoryAggregates)
		{
			size += agg.getEstimatedSize();
		}
		return size;
	}
	
	/**
	 * Get the coverage for the in-database aggregates recommended.
	 * 
	 * @return coverage for in-database aggregates (a fixed value).
	 */
	public final long getInDatabaseAggregatesCoverage()
	{
		return COVERAGE;
	}

	/**
	 * Get the coverage for the in-memory aggregates recommended.
	 * 
	 * @return coverage for in-memory aggregates (a fixed value).
	 */
	public final long getInMemoryAggregatesCoverage()
	{
		return COVERAGE;
	}
	
	/**
	 * Analyze the dependencies of the in-database and in-memory aggregates.  Determine
	 * what in-database aggregates cover other in-database aggregates, and which
	 * in-database aggregates cover which in-memory aggregates.
	 */
	public void determineDependencies()
	{
		// Analyze dependencies for the in-database aggregates.
		// 
		// Do the following three comparisons:
		// 
		// 1.  For each in-database aggregate, see if its slice / level set is covered by another
		//     in-database aggregate.  If so, we have determined a one to many relationship.
		// 
		// 2.  For each in-database aggregate, see if its slice / level set is covered by any existing in-database aggregate cubes.
		//     If so, we have determined a one to many relationship.
		// 
		// 3.  For each in-database aggregate, compare its slice / level set against the levels of each in-memory aggregate,
		//     and see if the in-database agg can produce the in-memory agg.  If so, we create
		//     a one to many relationship.
		try
		{
			// The checks below must run before sortInDatabaseAggregates and the text output, which
			// read the covered-by names and covered in-memory lists filled in here.
			for (Aggregate inDbAggregate : inDatabaseAggregates)
			{
				for (Aggregate otherInDbAggregate : inDatabaseAggregates)
				{
					// The identity check stops an aggregate from being listed as covered by
					// itself. Two distinct objects with equal content can still cover each other.
					if ((inDbAggregate != otherInDbAggregate) && otherInDbAggregate.isCovered(inDbAggregate))
					{
						inDbAggregate.addCoveredByAggregate(otherInDbAggregate.getName());
					}
				}
                
                for (ExistingInDatabaseAggregate existingAggregate : existingInDatabaseAggregates)
                {
                    // Coverage is tested ignoring filtering first; a filtered existing cube is
                    // then recorded separately, because it only covers the slice its filter
                    // allows.
                    if (existingAggregate.coversIgnoreFiltering(inDbAggregate))
                    {
                        if (existingAggregate.hasFiltering() == false)
                        {
                            inDbAggregate.addCoveredByExistingAggregateCube(existingAggregate.getName());
                        }
                        else
                        {
                            inDbAggregate.addCoveredByExistingAggregateCubeButHasSlicer(existingAggregate.getName());
                        }
                    }
                }
				
				// Compute how many in memory aggregates the in database aggregate covers
				int numInMemAggrCovered = 0;
				for (Aggregate inMemAggregate : inMemoryAggregates)
				{
					if (inDbAggregate.isCovered(inMemAggregate))
					{
						// Increments the number of in-memory aggregates this in-database
						// aggregate covers
						numInMemAggrCovered++;
						
						// Tracks which in-memory aggregates can be derived from which in-database
						// aggregates
						inDbAggregate.addCoveredInMemoryAggregate(inMemAggregate);
					}
				}
				inDbAggregate.setNumberOfInMemoryAggregatesCovered(numInMemAggrCovered);
			}
		}
		catch (Exception e)
		{
			// If any of the dependency checking code above generates an error,
			// just trace it off and let the subsequent processing
			// continue.  This will allow as many in-database recommendations
			// as possible to still make their way to the user.
			ROLAPLog.logError("ROLAPAggregateAdvisor",
								"Advisor encountered unexpected error when determining in-database aggregate dependencies: ", e);
		}
        
        // Analyze dependencies for existing in-database agg cubes against the in-memory aggr.
        // 
        // 1. For each existing in-database agg cube, compare its level set against the levels of
        // each in-memory aggregate, and see if the in-database agg cube can produce the in-memory agg.
        // If so, it can produce it.
        try
        {
            // Only a count is kept for existing cubes, not which in-memory aggregates they cover.
            for(ExistingInDatabaseAggregate existingAggregate : existingInDatabaseAggregates)
            {
                int numInMemAggrCovered = 0;
                for(Aggregate inMemAggregate : inMemoryAggregates)
                {
                    if (existingAggregate.covers(inMemAggregate))
                    {
                        numInMemAggrCovered++;
                    }
                }   
                existingAggregate.setNumberOfInMemoryAggregatesCovered(numInMemAggrCovered);
            }
        }
        catch (Exception e)
        {
        	// If any of the dependency checking code above generates an error,
            // just trace it off and let the subsequent processing
            // continue.  This will allow as many in-database recommendations
            // as possible to still make their way to the user.
			ROLAPLog.logError("ROLAPAggregateAdvisor",
					"Advisor encountered unexpected error when determining existing aggregate cube dependencies: ", e);
		}
	}

	/**
	 * Returns the list of in-database aggregate recommendations as a block of 
	 * comment text.
	 * 
	 * @return list of in-database aggregate recommendations
	 */ 
	public String getInDatabaseRecommendationsAsText()
	{ 
		String text = "";
		StringBuilder sb = new StringBuilder();

        // When there are no in-database recommendations, an extra leading block is written, and
        // its wording depends on whether existing aggregate cubes were found.
        boolean hasInDBAggregates = (inDatabaseAggregates.size() > 0);
        boolean hasExistingInDBAggregates = (existingInDatabaseAggregates.size() > 0);
        
        if (!hasInDBAggregates)
        {
            sb.append(NEW_LINE);
            sb.append(BLOCK_HEADER_LINE_START);
            if (!hasExistingInDBAggregates)
            {          
                sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextProglog25, XQEMessages.getCurrProductLocale())));
            }
            else
            {
                sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextProglog26, XQEMessages.getCurrProductLocale())));  // existing aggr cubes found, so print a different message
            }
            sb.append(BLOCK_HEADER_LINE_END);
            sb.append(NEW_LINE);
        }

        // The following is introductory text for the header.
        sb.append(NEW_LINE);
		sb.append(BLOCK_HEADER_LINE_START);
		sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextProglog10, XQEMessages.getCurrProductLocale())));
		sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextProglog20, XQEMessages.getCurrProductLocale())));
		sb.append(prolog(""));
		sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBText_CubeName, XQEMessages.getCurrProductLocale(), cubeName)));
		sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBText_StartTime, XQEMessages.getCurrProductLocale(), dateFormat.format(startTime))));
        sb.append(prolog(""));
		sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBText_GeneralOptions, XQEMessages.getCurrProductLocale() )));

		// A user-defined-only request prints only that option line here; the
		// not-including-workload line below can still follow if workload info is off.
		if (requestParameters.getUserDefinedAggregatesOnly())
		{
			sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBText_UserDefinedInMemAggregatesOnly, XQEMessages.getCurrProductLocale())));
		}
		else if (requestParameters.getIncludeWorkloadInfo())
		{
			if (requestParameters.getUseWorkloadOnly())
			{
				sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBText_UseWorkloadOnly, XQEMessages.getCurrProductLocale())));
			}
			else
			{
				sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBText_IncWorkload, XQEMessages.getCurrProductLocale() )));
			}
		}
		
		if (!requestParameters.getIncludeWorkloadInfo())
		{
			sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBText_NotIncWorkload, XQEMessages.getCurrProductLocale() )));
		}
		
		// Include in memory agregates?
		boolean includeInMemoryAggregates = true;
		long limit = requestParameters.getInMemoryAggregatesLimit();
		if (limit > 0)
		{
			sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBText_InMemSizeLimit, XQEMessages.getCurrProductLocale(), String.valueOf(limit))));
		}
		else
		{
			includeInMemoryAggregates = false;
			sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBText_NotIncInMemAggregate, XQEMessages.getCurrProductLocale() )));
		}
		
		limit = requestParameters.getInDatabaseAggregatesLimit();
		if (limit > 0)
		{
			sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBText_InDBSizeLimit, XQEMessages.getCurrProductLocale(), String.valueOf(limit))));
		}
		else
		{
			sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBText_NotIncInDBAggregate, XQEMessages.getCurrProductLocale() )));
		}
		
		limit = requestParameters.getRunTimeLimit();
		if (limit > 0)
		{
			sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBText_RuntimeLimit, XQEMessages.getCurrProductLocale(), String.valueOf(limit))));
		}
		else
		{
			sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBText_RuntimeLimitUntilCompletion, XQEMessages.getCurrProductLocale() )));
		}
			
        sb.append(prolog(""));		
	
		// Workload info options?
		if (requestParameters.getIncludeWorkloadInfo())
		{
			sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBText_WorkloadOptions, XQEMessages.getCurrProductLocale() )));
			
            // Top used filtering
            if (requestParameters.isFilterOnReportUsage())
            {
                int usage = requestParameters.getReportUsage();
                sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBText_TopUsedReport, XQEMessages.getCurrProductLocale(), String.valueOf(usage))));
            }
            
			// Report filtering?
			if (!requestParameters.getReportNames().isEmpty())
			{
				List<String> reportNames = requestParameters.getReportNames();
				sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBText_Reports, XQEMessages.getCurrProductLocale(),addListToString(reportNames))));
			}
		
			// Package filtering?
			if (!requestParameters.getPackageNames().isEmpty())
			{
				List<String> packageNames = requestParameters.getPackageNames();
                sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBText_Packages, XQEMessages.getCurrProductLocale(), addListToString(packageNames))));
			}
		
			// User filtering?
			if (!requestParameters.getUserNames().isEmpty())
			{
				List<String> userNames = requestParameters.getUserNames();
                sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBText_Users, XQEMessages.getCurrProductLocale(), addListToString(userNames))));
			}
			
			// Time filtering?
			if (!requestParameters.isFilterOnTimePeriod())
			{
				sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBText_AllTimePeriods, XQEMessages.getCurrProductLocale())));
			}
			else if (requestParameters.isFilterOnDaysOfTheWeek())
			{
				// This line does not go through prolog, so it adds PREFIX itself and ends with
				// NEW_LINE after the time range.
				sb.append(PREFIX + XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBText_DayOfWeekIs, XQEMessages.getCurrProductLocale())); //$NON-NLS$
				// Days are bit flags: 1 is Monday, doubling up to 64 for Sunday. Several days may
				// be set, each followed by a space.
				if (requestParameters.isFilterOnDay(1))
					sb.append("Monday ");
				if (requestParameters.isFilterOnDay(2))
					sb.append("Tuesday ");
				if (requestParameters.isFilterOnDay(4))
					sb.append("Wednesday ");
				if (requestParameters.isFilterOnDay(8))
					sb.append("Thursday ");
				if (requestParameters.isFilterOnDay(16))
					sb.append("Friday ");
				if (requestParameters.isFilterOnDay(32))
					sb.append("Saturday ");
				if (requestParameters.isFilterOnDay(64))
					sb.append("Sunday ");
				sb.append(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBText_DayOfWeekBetweenTimes, XQEMessages.getCurrProductLocale(), timeFormat.format(requestParameters.getStartTime()), timeFormat.format(requestParameters.getEndTime())));
				sb.append(NEW_LINE);
			}
			else
			{
				sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBText_FromToTime, XQEMessages.getCurrProductLocale(), dateFormat.format(requestParameters.getStartTime()), dateFormat.format(requestParameters.getEndTime()))));
			}			
			
			sb.append(prolog(""));				
		}
        
        // Aggregate summary
        if (hasInDBAggregates || hasExistingInDBAggregates)
        {
            sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBText_Summary, XQEMessages.getCurrProductLocale())));
            
            // In DB aggrs
            if (hasInDBAggregates)
            {
                sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBText_SummaryNumDBRecs, XQEMessages.getCurrProductLocale(), String.valueOf(inDatabaseAggregates.size()))));
                
                // Compute number of base and stacked aggregates
                int numStackedAggregates = 0;
                // Stacked means determineAggregateToStackOn finds a covering in-database
                // aggregate. For example, 5 recommendations with 2 stacked are reported as 3 base
                // and 2 stacked.
                for (Aggregate dbAgg : inDatabaseAggregates)
                {
                    Aggregate baseAggregate = determineAggregateToStackOn(dbAgg);
                    if (baseAggregate != null)
                    {
                        numStackedAggregates++;
                    }
                }
                
                int numBaseAggregates = inDatabaseAggregates.size()-numStackedAggregates;
                sb.append(prolog(INDENTATION+XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBText_SummaryNumBaseDBRecs, XQEMessages.getCurrProductLocale(), String.valueOf(numBaseAggregates)) ));
                sb.append(prolog(INDENTATION+XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBText_SummaryNumStackedDBRecs, XQEMessages.getCurrProductLocale(), String.valueOf(numStackedAggregates)) ));
            }
            
            // existing in DB aggregates
            if (hasExistingInDBAggregates)
            {
                sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBText_SummaryNumExistingAggrCubes, XQEMessages.getCurrProductLocale(), String.valueOf(existingInDatabaseAggregates.size()))));
            }
        }
        
		// In DB aggregates summary should combine with the header summary above with the same open style.
		// So end the header here.
		sb.append(BLOCK_HEADER_LINE_END);		

		if(hasInDBAggregates)
		{
			// Create a separate block of comments for each in-database aggregate
			// The following is introductory text for those blocks.
            sb.append(NEW_LINE);
            sb.append(NEW_LINE);
            sb.append(NEW_LINE);
			sb.append(BLOCK_HEADER_LINE_START);
			sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextProglog30, XQEMessages.getCurrProductLocale() )));
			sb.append(prolog(""));
			sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextProglog40, XQEMessages.getCurrProductLocale() )));
			sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextProglog50, XQEMessages.getCurrProductLocale() )));
	         
			sb.append(prolog(""));
			
			if (includeInMemoryAggregates)
			{
				sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextProglog55, XQEMessages.getCurrProductLocale() )));
				sb.append(prolog(""));	
			}
					
			sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextProglog60, XQEMessages.getCurrProductLocale() )));
			sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextProglog70, XQEMessages.getCurrProductLocale() )));
			sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextProglog80, XQEMessages.getCurrProductLocale() )));
			sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextProglog90, XQEMessages.getCurrProductLocale() )));
			sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextProglog100, XQEMessages.getCurrProductLocale() )));
			sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextProglog110, XQEMessages.getCurrProductLocale() )));
			sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextProglog111, XQEMessages.getCurrProductLocale() )));
            
            if (hasExistingInDBAggregates)
            {
                sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextProglog113, XQEMessages.getCurrProductLocale() )));
            }
			
			if (includeInMemoryAggregates)
			{
				sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextProglog112, XQEMessages.getCurrProductLocale() )));
			}

			sb.append(prolog(""));
			sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextProglog120, XQEMessages.getCurrProductLocale() )));
			sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextProglog121, XQEMessages.getCurrProductLocale() )));
			sb.append(prolog(""));		
			sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextProglog124, XQEMessages.getCurrProductLocale() )));				
			sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextProglog125, XQEMessages.getCurrProductLocale() )));				
			sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextProglog126, XQEMessages.getCurrProductLocale() )));
			sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextProglog131, XQEMessages.getCurrProductLocale() )));			
            sb.append(prolog(""));
            sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextProglog130, XQEMessages.getCurrProductLocale() )));
			sb.append(BLOCK_HEADER_LINE_END);
						
			// A failure for one aggregate skips only that aggregate. Text it already appended
			// before failing stays in the output.
			for (Aggregate aggregate : inDatabaseAggregates)
			{
				try
				{
                    AggregateSQLInfo sqlInfo = aggregate.getSQLInfo();
                    sb.append(NEW_LINE);
                    sb.append(NEW_LINE);
                    sb.append(NEW_LINE);
                    aggregate.getAggregateAsText(sb, sqlInfo, includeInMemoryAggregates, hasExistingInDBAggregates);
                    sb.append(NEW_LINE);	
                    sb.append(NEW_LINE);	
                    
                    // Determine best base aggregate to stack the aggregate on in order to optimize for partial aggregation
                    Aggregate baseAggregate = determineAggregateToStackOn(aggregate);
                    // Stacked aggregates get SQL that reads from the chosen base aggregate; the
                    // others get their own full SQL.
                    if (baseAggregate != null)
                    {
                        // Render SQL as partially aggregated
                        String stackedSql = aggregate.getStackedSql(baseAggregate);
                        sb.append(stackedSql);
                    }
                    else
                    {
                        // Render SQL as normal
                        sb.append(sqlInfo.getSQL());
                    }
                    sb.append(NEW_LINE);	
				}
				catch (Exception e)
				{
					// Continue generating text to the extent possible.
				}
			}
		}
		
        // Print recommendations for existing in-database aggregates
        if (hasExistingInDBAggregates)
        {
            sb.append(NEW_LINE);
            sb.append(NEW_LINE);
            sb.append(NEW_LINE);
            sb.append(BLOCK_HEADER_LINE_START);
            sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextExisting_Prolog10, XQEMessages.getCurrProductLocale())));
            for (ExistingInDatabaseAggregate existing : existingInDatabaseAggregates)
            {
                // Each existing cube entry is preceded by a separator line inside one shared
                // comment block.
                sb.append(BLOCK_HEADER_SEPARATOR);
                existing.getAggregateAsText(sb, includeInMemoryAggregates);
            }
            sb.append(BLOCK_HEADER_LINE_END); 
        }
        
		text = sb.toString();
		return text;
	}
	

    /**
     * Determine the best base aggregate upon which to stack a new aggregate. The decision is made by selecting the 
     * base aggregate that has 
     *    1. the smallest cardinality and
     *    2. lowest turn count
     *  Among aggregates having identical cardinalities and identical turn count, the first aggregate encountered wins.
     * @param aggregate The aggregate for which we want to find base aggregate to stack on
     * @return The base aggregate to stack on. Null if no appropriate base aggregate exists.  
     */
	private Aggregate determineAggregateToStackOn(Aggregate aggregate)
	{
		// Candidates come from the covered-by names filled in by determineDependencies; with none
		// recorded this returns null.
		Aggregate bestBaseAggregate = null;
        
        // Construct the list of candidate base aggregates
        List<Aggregate> candidateBaseAggregates = new ArrayList<Aggregate>();
        List<String> coveredByAggregateNames = aggregate.getCoveredByAggregates();
        for(String aggregateName : coveredByAggregateNames)
        {
            // Names are matched against the current in-database list, taking the first aggregate
            // with that name; names with no match are skipped.
            for(Aggregate inDatabaseAggregate : inDatabaseAggregates)
            {
                if (inDatabaseAggregate.getName().equals(aggregateName))
                {
                    candidateBaseAggregates.add(inDatabaseAggregate);
                    break;
                }
            }
        }
        
        // Determine the best base aggregate among list of candidate base aggregates
        for(Aggregate candidateBaseAggregate : candidateBaseAggregates)
        {
            // Both comparisons are strict, so on equal cardinality and equal turn count the
            // earlier candidate stays. For example, cardinalities 500, 200, 200 with turns 1, 3, 2
            // choose the third.
            if (bestBaseAggregate == null)
            {
                bestBaseAggregate = candidateBaseAggregate;
            }
            else if (candidateBaseAggregate.getCardinality() < bestBaseAggregate.getCardinality())
            {
                bestBaseAggregate = candidateBaseAggregate;
            }
            else if (candidateBaseAggregate.getCardinality() == bestBaseAggregate.getCardinality() && 
                     candidateBaseAggregate.getSliceId().getNumberOfTurns() < bestBaseAggregate.getSliceId().getNumberOfTurns())
            {
                bestBaseAggregate = candidateBaseAggregate;
            }
        }
		return bestBaseAggregate;
	}
    
    /**
     * Insert commas between the names and return one string with all the names in it.
     * @param names the list of names
     * @return One string with the names separated by commas
     */
    private String addListToString(List<String> names)
    {
        StringBuilder sb = new StringBuilder("");       
        // An empty list gives an empty string; one name gives that name with no comma.
        for (int i = 0; i < names.size(); i++)
        {
            if (i > 0)
            {
                sb.append(COMMA_SPACE);
            }
            sb.append(names.get(i));
        }
        return sb.toString();
    }
		
	/**
	 * Adds formatting and prefix text for prolog lines.
	 * 
	 * @param text to convert to prolog line 
	 * @return the formatted line string.
	 */ 
	private String prolog(String text)
	{
		String line = PREFIX + text + NEW_LINE;
		return line;
	}
	
	/**
	 * Returns the list of in-database aggregate recommendations as an
	 * XML aggregate advisor document, generated by
	 * InDatabaseRecommendationsXMLUtility.
	 * 
	 * @return All in-database aggregate recommendations as an XML document.
	 * 
	 */
	public String getInDatabaseRecommendationsAsXML()
	{
		// This form delegates to InDatabaseRecommendationsXMLUtility; the Writer overload builds
		// its own document.
		return InDatabaseRecommendationsXMLUtility.generateXML(cubeName, startTime, this);
	}	

	
	/**
	 * Generates the list of in-database aggregate recommendations as an
	 * XML aggregate advisor document, formatted through calls to the
	 * Aggregate class presence method.
	 * 
	 * @param writer     The output to write the XML document to.
	 */
	public void getInDatabaseRecommendationsAsXML(Writer writer) 
	{
		XMLWriter xmlWriter = new XMLWriter();
		xmlWriter.addStream(writer);
		xmlWriter.setIndentString(INDENTATION);
		
		xmlWriter.writeHeader(VERSION_1_0, UTF8);
		xmlWriter.beginElement("olap:advisorDatabaseAggregates", -1); //$NON-NLS-1$
		xmlWriter.attribute(OLAP_NS_PREFIX, OLAP_URI);
		// The default namespace and the olap prefix both map to the same URI, and the schema
		// location is given as that URI too.
		xmlWriter.attribute(XML_NS_PREFIX, OLAP_URI);
		xmlWriter.attribute(XSI_NS_PREFIX, XSI_URI);
		xmlWriter.attribute(XSD_NS_PREFIX, XSD_URI);
		xmlWriter.attribute(XSI_SCHEMALOCATION_PREFIX, OLAP_URI);
		xmlWriter.attribute(VERSION, VERSION_1_0);
		
		for (Aggregate aggregate : inDatabaseAggregates)
		{
			aggregate.toXML(xmlWriter);
		}
		
		// Add the text description also
		xmlWriter.beginElement("description", -1);
		xmlWriter.cdata(getInDatabaseRecommendationsAsText());
		xmlWriter.endElement();
		
		xmlWriter.endElement();		
	}	

	/**
	 * Generates the list of In Memory aggregate recommendations as an
	 * XML aggregate advisor document, formatted through calls to the
	 * Aggregate class presence method.
	 * 
	 * @param writer     The output to write the XML document to.
	 */
	public void getInMemoryRecommendationsAsXML(Writer writer)
	{
		XMLWriter xmlWriter = new XMLWriter();
		xmlWriter.addStream(writer);
		xmlWriter.setIndentString(INDENTATION);
		
		xmlWriter.writeHeader(VERSION_1_0, UTF8);
		xmlWriter.beginElement("olap:advisorMemoryAggregates", -1); //$NON-NLS-1$
		xmlWriter.attribute(OLAP_NS_PREFIX, OLAP_URI);
		xmlWriter.attribute(XML_NS_PREFIX, OLAP_URI);
		xmlWriter.attribute(XSI_NS_PREFIX, XSI_URI);
		xmlWriter.attribute(XSD_NS_PREFIX, XSD_URI);
		xmlWriter.attribute(XSI_SCHEMALOCATION_PREFIX, OLAP_URI);
		xmlWriter.attribute(VERSION, VERSION_1_0);	
		
		for (Aggregate aggregate : inMemoryAggregates)
		{
			aggregate.toXML(xmlWriter);
		}
		
		// Unlike the in-database document, no text description is added here.
		xmlWriter.endElement();
	}
	
	/**
	 * Format the results for trace.
	 * 
	 * @return The results formatted for trace.
	 */
	public String formatForTrace()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(formatSummaryForTrace());
		sb.append("\n");
		sb.append(AdvisorTrace.majorHeading("In memory aggregates details:"));
		sb.append("\n");
		for (Aggregate agg : inMemoryAggregates)
		{
			sb.append(agg.toTraceString());
			sb.append("\n");
		}
		sb.append("\n");
		sb.append(AdvisorTrace.majorHeading("In database aggregates details:"));
		sb.append("\n");
		sb.append(getInDatabaseRecommendationsAsText());
		return sb.toString();
	}
	
	/**
	 * Format the results for trace. The summary does not include the details
	 * of the recommendations, just summary information.
	 * 
	 * @return The results formatted for trace.
	 */
	public String formatSummaryForTrace()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(" \n");
		sb.append(AdvisorTrace.heading("Recommendations for cube " + cubeName));
		sb.append("\n");
		sb.append("In memory aggregates summary: \n");
		sb.append(AdvisorTrace.formatAggregates(inMemoryAggregates));
		sb.append("\n");
		sb.append("In database aggregates summary: \n");
		sb.append(AdvisorTrace.formatAggregates(inDatabaseAggregates));
		sb.append("\n");
		sb.append("Messages:\n");
		for (XQERuntimeException msg: messages)
		{
			sb.append(msg.getMessage());
			sb.append("\n");
		}
		sb.append("\n");
		sb.append(formatSummaryDependencyForTrace());
		return sb.toString();
	}

	/**
	 * Format in-database agg coverage of in-memory agg.
	 * 
	 * @return in-database agg coverage of in-memory agg.
	 */
	private String formatSummaryDependencyForTrace()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("In memory aggregates - indication of whether covered by in database aggregates:\n");

		int numInMemoryAggregates = inMemoryAggregates.size();
		int numAdditiveInMemoryAggregates = 0;
		int numNonAdditiveInMemoryAggregates = 0;
		int numInMemoryAggregatesCovered = 0;
		int numAdditiveInMemoryAggregatesCovered = 0;
		int numNonAdditiveInMemoryAggregatesCovered = 0;
		for(Aggregate memAgg : inMemoryAggregates)
		{
			// Any status other than exactly "Additive" counts as non-additive.
			if (memAgg.getAdditiveStatus().equals(ADDITIVE))
			{
				numAdditiveInMemoryAggregates++;
			}
			else
			{
				numNonAdditiveInMemoryAggregates++;
			}
			
			String coveredStatus = "Not covered";
			if (Aggregate.isAggregateCovered(memAgg, inDatabaseAggregates))
			{
				if (memAgg.getAdditiveStatus().equals(ADDITIVE))
				{
					numAdditiveInMemoryAggregatesCovered++;
				}
				else
				{
					numNonAdditiveInMemoryAggregatesCovered++;
				}
				coveredStatus = "Covered";
			}

			sb.append(String.format("%15s    %12s    %s", coveredStatus, memAgg.getAdditiveStatus(), memAgg.getName()));
			sb.append("\n");
		}
		
		//Summarize coverage of all in-memory aggregates
		numInMemoryAggregatesCovered = numAdditiveInMemoryAggregatesCovered + numNonAdditiveInMemoryAggregatesCovered;
		sb.append("\n");
		{
			double pctInMemoryAggregatesCovered = 0;
			// The guard keeps an empty list at 0.0% instead of dividing by zero. For example, 3
			// covered of 4 prints 75.0%.
			if (numInMemoryAggregates > 0)
			{
				// MAKE_PERCENTAGE is a double, so the product is computed in floating point and
				// the integer counts are not truncated.
				pctInMemoryAggregatesCovered = MAKE_PERCENTAGE * numInMemoryAggregatesCovered / numInMemoryAggregates;
			}
			sb.append(String.format("Database aggregates cover %.1f%% of in memory aggregates (%d of %d)",
					pctInMemoryAggregatesCovered, numInMemoryAggregatesCovered, numInMemoryAggregates));
			sb.append("\n");
		}
		
		// Summarize coverage of additive and non-additive in-memory aggregates
		{
			double pctAdditiveInMemoryAggregatesCovered = 0;
			if (numAdditiveInMemoryAggregates > 0)
			{
				pctAdditiveInMemoryAggregatesCovered = MAKE_PERCENTAGE * numAdditiveInMemoryAggregatesCovered / numAdditiveInMemoryAggregates;
			}
			sb.append(String.format("Database aggregates cover %.1f%% of additive in memory aggregates (%d of %d)",
					pctAdditiveInMemoryAggregatesCovered, numAdditiveInMemoryAggregatesCovered, numAdditiveInMemoryAggregates));
			sb.append("\n");

			double pctNonAdditiveInMemoryAggregatesCovered = 0;
			if (numNonAdditiveInMemoryAggregates > 0)
			{
				pctNonAdditiveInMemoryAggregatesCovered = MAKE_PERCENTAGE * numNonAdditiveInMemoryAggregatesCovered / numNonAdditiveInMemoryAggregates;
			}
			sb.append(String.format("Database aggregates cover %.1f%% of non-Additive in memory aggregates (%d of %d)",
					pctNonAdditiveInMemoryAggregatesCovered, numNonAdditiveInMemoryAggregatesCovered, numNonAdditiveInMemoryAggregates));
			sb.append("\n");
		}
		
		return sb.toString();
	}

	/**
	 * Backups the Messages, In Database and In Memory aggregate recommendations into
	 * files under the corresponding Cube's Workload folder
	 * 
	 * @param advisorMessages Messages generated by the advisor.
	 * @throws Exception The exception.
	 */
	public void storeBackup(List<String> advisorMessages) throws Exception
	{
		// the bit is true, to create the workload folder
		File workloadFolder = LogUtility.getWorkloadFolder(cubeName, true);
		
		// The path is worked out once so all four files share one directory.
		String backupDirectory = getBackupDirectoryFileName(workloadFolder);
		
		// Only the manifest uses the messages list; the other three files build their content from
		// this object.
		storeBackupFile(backupDirectory, MESSAGES_BACKUP_FILE_NAME, advisorMessages);
		storeBackupFile(backupDirectory, INMEMORY_BACKUP_FILE_NAME, null); 
		storeBackupFile(backupDirectory, INDATABASE_BACKUP_FILE_NAME, null); 
		storeBackupFile(backupDirectory, INDATABASEXML_BACKUP_FILE_NAME, null);
	}
	
	/**
	 * Returns the name of the backup (directory, file) of the recommendations
	 * 
	 * @param directory The workload folder 	
	 * 
	 * @return Returns the name of the backup (directory, file) of the recommendations
	 */
	private String getBackupDirectoryFileName(File directory)
	{
		StringBuilder sb;

		try
		{
			// Falls back to the plain path if the canonical path cannot be resolved.
			sb = new StringBuilder(directory.getCanonicalPath());
		}
		catch (IOException e)
		{
			sb = new StringBuilder(directory.getPath());
		}
		
		sb.append(File.separatorChar).append(BACKUP_ADVISOR_RESULTS);
		sb.append(File.separatorChar).append(BACKUP_DIRECTORY_PREFIX).append(timestamp);
		
		return sb.toString();
	}
	
	/**
	 * Backups the In Memory, In Database aggregate recommendations into a file
	 * 
	 * @param directory The complete directory path
	 * @param fileName The filename, one of manifest.xml, inMemory.xml, inDatabase.xml, inDatabaseXML.xml
	 * @param advisorMessages list of advisor messages if fileName = manifest.xml 
	 * 
	 * @throws IOException If errors occur during the backup of the recommendations 
	 */
	private void storeBackupFile(String directory, String fileName, List<String> advisorMessages)
						throws IOException
	{
		StringBuilder sb = new StringBuilder(directory);
		sb.append(File.separatorChar).append(fileName);
		String backupFileName = sb.toString();
		
		Writer writer = null;

		
		try 
		{
			// A file name outside the four known names writes nothing and creates no folders.
			if (fileName.equals(MESSAGES_BACKUP_FILE_NAME))
			{
				com.norbevia.xqe.util.FileHandler.createOutputFolders(backupFileName);
				writer = com.norbevia.xqe.util.FileHandler.createFileWriter(backupFileName);
				backupMessagesToFile(writer, advisorMessages);
			}
			
			else if (fileName.equals(INMEMORY_BACKUP_FILE_NAME))
			{
				com.norbevia.xqe.util.FileHandler.createOutputFolders(backupFileName);
				writer = com.norbevia.xqe.util.FileHandler.createFileWriter(backupFileName);
				backupInMemoryRecommendationsToFile(writer);
			}
			
			else if (fileName.equals(INDATABASE_BACKUP_FILE_NAME))
			{
				com.norbevia.xqe.util.FileHandler.createOutputFolders(backupFileName);
				writer = com.norbevia.xqe.util.FileHandler.createFileWriter(backupFileName);
				backupInDatabaseRecommendationsToFile(writer);
			}
			else if (fileName.equals(INDATABASEXML_BACKUP_FILE_NAME))
			{
				com.norbevia.xqe.util.FileHandler.createOutputFolders(backupFileName);
				writer = com.norbevia.xqe.util.FileHandler.createFileWriter(backupFileName);
				writer.write(getInDatabaseRecommendationsAsXML());
			}
		} 
		finally 
		{
			// The file writer is closed even when writing the content fails; the exception still
			// reaches the caller.
			if (writer != null)
			{
				writer.close();
				writer = null;
			}
		}
	}
	
	/**
	 * Backups the recommendations for messages to a file
	 * 
	 * @param writer The output to write the recommendations.
	 * @param advisorMessages Messages generated by the advisor.
	 *
	 * @throws IOException If errors occur during the backup of the messages 
	 */
	private void backupMessagesToFile(Writer writer, List<String> advisorMessages) throws IOException
	{	
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement(MANIFEST_TAG);
		root.addAttribute(NAME_TAG, cubeName);
		root.addAttribute(TIMESTAMP_TAG, String.valueOf(timestamp));
		Element messagesMemento = root.addElement(MESSAGES_TAG);

		// One message element per string, in list order.
		for (String message : advisorMessages)
		{
			messagesMemento.addElement(MESSAGE_TAG).setText(message);
		}
		
		// options subtree is left empty
		root.addElement(OPTIONS_TAG);
		
		writeDocument(writer, document);
	}	

	/**
	 * Backups the recommendations for In Memory aggregates to a file
	 * 
	 * @param writer The output to write the recommendations.
	 *
	 * @throws IOException If errors occur during the backup of the recommendations 
	 */
	private void backupInMemoryRecommendationsToFile(Writer writer) throws IOException
	{
		StringWriter sw = null;
		
		try 
		{
			// The XML is built in memory first, then stored as the text of the info element in the
			// backup document.
			sw = new StringWriter();
			getInMemoryRecommendationsAsXML(sw);
			backupRecommendationsToFile(writer, sw.toString(), getInMemoryAggregatesEstimatedSize(), 
										inMemoryAggregates);
		}
		finally 
		{
			if (sw != null)
			{
				sw.close();
				sw = null;
			}
		}
	}

	/**
	 * Backups the recommendations for In Database aggregates to a file
	 * 
	 * @param writer The output to write the recommendations.
	 *
	 * @throws IOException If errors occur during the backup of the recommendations
	 */
	private void backupInDatabaseRecommendationsToFile(Writer writer) throws IOException
	{
		backupRecommendationsToFile(writer, getInDatabaseRecommendationsAsText(), getInDatabaseAggregatesEstimatedSize(), 
									inDatabaseAggregates);
	}
	
	/**
	 * Backups the recommendations to a file
	 * 
	 * @param writer The output to write the recommendations.
	 * @param metaInfo Meta info associated with the aggregates. 
	 * Text format if it is InDatabse aggregates
	 * XML format if it is the InMemory aggregates
	 * @param estimatedSize size of the aggregates
	 * @param recommendedAggregates the list of recommended aggregates
	 *
	 * @throws IOException If errors occur during the backup of the recommendations
	 */
	@SuppressWarnings("unchecked")	
	private void backupRecommendationsToFile(Writer writer, String metaInfo, 
											 long estimatedSize, 
											 List<Aggregate> recommendedAggregates) 
								throws IOException
	{
		Document document = DocumentHelper.createDocument();
		Element memento = document.addElement(INFOS_TAG);
	
		Element infoMemento = memento.addElement(INFO_TAG);
		infoMemento.addAttribute(COUNT_TAG, String.valueOf(recommendedAggregates.size()));
		infoMemento.addAttribute(ESTIMATED_SPACE_TAG, String.valueOf(estimatedSize));
		// The rendered recommendations become the text of the info element, ahead of the
		// aggregates child element.
		infoMemento.setText(metaInfo);
		
		Element aggregates = infoMemento.addElement(AGGREGATES_TAG);
		
		for (Aggregate aggregate : recommendedAggregates)
		{
			Element aggregateMemento = aggregates.addElement(AGGREGATE_TAG);
			aggregateMemento.addAttribute(NAME_TAG, aggregate.getName());
			// The size is written as a float, so 1234 becomes "1234.0", and large values may lose
			// precision or appear in exponent form.
			aggregateMemento.addAttribute(SIZE_TAG, String.valueOf((float)aggregate.getEstimatedSize()));

			Element levels = aggregateMemento.addElement(LEVELS_TAG);
			for (ROLAPMetaLevel level : aggregate.getLevels())
			{
				// Null levels and measures are left out rather than written as empty elements.
				if (level != null)
				{
					Element levelMemento = levels.addElement(LEVEL_TAG);
					levelMemento.setText(level.getName());
				}
			}
									
			Element measures = aggregateMemento.addElement(MEASURES_TAG);
			for (ROLAPMetaMeasure measure : aggregate.getMeasures())
			{
				if (measure != null)
				{
					Element measureMemento = measures.addElement(MEASURE_TAG);
					measureMemento.setText(measure.getName());
				}
			}			
		}	
		
		writeDocument(writer, document);
	}
	
	/**
	 * Writes a DOM4j <code>Document</code> object using <code>XMLWriter</code>
	 * 
	 * @param writer The writer to write to
	 * @param document The DOM4j document object. 
	 * 
	 * @throws IOException If error occurs.
	 */
	private void writeDocument(Writer writer, Document document) throws IOException
	{
		org.dom4j.io.XMLWriter xmlWriter = null;
		try {
			xmlWriter = new org.dom4j.io.XMLWriter(writer);
			// Must be set before write so characters above 127 are escaped in the written output.
			xmlWriter.setMaximumAllowedCharacter(MAX_ALLOWED_CHAR);			
			xmlWriter.write(document);
		} finally {
			if (xmlWriter != null)
			{
				xmlWriter.close();
				xmlWriter = null;
			}
		}							
	}
	
	/**
	 * Sort the in-database aggregate recommendations so that aggregates that are at one end of paths in the in-database graph appear first.
	 * For example, if X can produce Y and Y can produce Z, we want X to be listed first in the recommendations.
	 * The recommendation list is sorted first by how many in-memory aggregates each in-database aggregate can produce.
	 * In the case of ties the first in-database aggregate encountered wins.
	 * After each in-databse aggregate in sorted in this manner, its derivable in-memory aggregates are removed from further consideration.
	 * Finally, base aggregates are placed before stacked aggregates.
	 */
	public void sortInDatabaseAggregates()
	{
		// Trace in-database aggregates covered in-memory aggregates before sorting
		// the in-database aggregates.
		traceInDatabaseAggregatesCoveredInMemoryAggregates(true);
		
		List<Aggregate> sortedInDatabaseAggregates = new ArrayList<Aggregate>();
		
		// Clone the in-database aggregates and work on the clone
		List<Aggregate> unsortedInDatabaseAggregates = new ArrayList<Aggregate>(inDatabaseAggregates);
		// In-memory aggregates already claimed by picked aggregates; later picks are scored only
		// on what they add beyond this set.
		Set<Aggregate> inMemoryAggregatesCoveredBySortedInDatabaseAggregates = new HashSet<Aggregate>();
		
		// Working with the cloned collection, find successive in-database aggregates that cover the
		// most in-memory aggregates. In the case of ties, i.e. the same number of in-memory aggregates are covered,
		// the first one encountered wins.
		while (!unsortedInDatabaseAggregates.isEmpty())
		{
			// Find the in-database aggregate (currently unsorted) which covers the most in-memory aggregates (among those not already covered)
			int maxNumberOfCoveredInMemoryAggregates = -1;
			Aggregate inDatabaseAggregateWithMaxNumberOfCoveredInMemoryAggregates = null;
			for (Aggregate unsortedInDatabaseAggregate : unsortedInDatabaseAggregates)
			{
				// Determine the number of in-memory aggregates, derivable from the in-database aggregate under
				// consideration, and not already derivable from previous in-database aggregates
				List<Aggregate> inMemoryAggregatesCoveredByUnsortedInDatabaseAggregate = new ArrayList<Aggregate>(unsortedInDatabaseAggregate.getCoveredInMemoryAggregates()); 
				inMemoryAggregatesCoveredByUnsortedInDatabaseAggregate.removeAll(inMemoryAggregatesCoveredBySortedInDatabaseAggregates);
				int numberOfCoveredInMemoryAggregates = inMemoryAggregatesCoveredByUnsortedInDatabaseAggregate.size();
				
				// Choose in-database aggregate with max number of covered in-memory aggregates
				if (numberOfCoveredInMemoryAggregates > maxNumberOfCoveredInMemoryAggregates)
				{
					maxNumberOfCoveredInMemoryAggregates = numberOfCoveredInMemoryAggregates;
					inDatabaseAggregateWithMaxNumberOfCoveredInMemoryAggregates = unsortedInDatabaseAggregate;
				}
			}

			// At this point we have identified an in-database aggregate to append to list of sorted in-database aggregates            
			// Append to list of sorted in-database aggregates
			sortedInDatabaseAggregates.add(inDatabaseAggregateWithMaxNumberOfCoveredInMemoryAggregates);
			
			// Remove aggregate from consideration
			unsortedInDatabaseAggregates.remove(inDatabaseAggregateWithMaxNumberOfCoveredInMemoryAggregates);
			
			// Add derivable in-memory aggregates to the set of already covered in-memory aggregates
			inMemoryAggregatesCoveredBySortedInDatabaseAggregates.addAll(
					inDatabaseAggregateWithMaxNumberOfCoveredInMemoryAggregates.getCoveredInMemoryAggregates());
		}
		
		// Split the sorted in-database aggregates into lists of base and stacked aggregates.
		List<Aggregate> sortedInDatabaseBaseAggregates = new ArrayList<Aggregate>();
		List<Aggregate> sortedInDatabaseStackedAggregates = new ArrayList<Aggregate>();
		for (Aggregate aggregate : sortedInDatabaseAggregates)
		{
			// Put base aggregates in base list and stacked aggregates in stacked list
            if (aggregate.getCoveredByAggregates().isEmpty())
            {
                sortedInDatabaseBaseAggregates.add(aggregate);
            }
            else
            {
            	sortedInDatabaseStackedAggregates.add(aggregate);
            }
		}		
		
		// Copy sorted aggregates back to in-database aggregates list with base aggregates first and then stacked aggregates
		inDatabaseAggregates.clear();
		inDatabaseAggregates.addAll(sortedInDatabaseBaseAggregates);
		inDatabaseAggregates.addAll(sortedInDatabaseStackedAggregates);
		
		// Trace in-database aggregates covered in-memory aggregates after sorting
		// the in-database aggregates. Exclude in-memory aggregates covered by
		// previous database aggregates
		traceInDatabaseAggregatesCoveredInMemoryAggregates(false);
	}

	/**
	 * Trace in-database aggregates covered in-memory aggregates before or after
	 * sorting the in-database aggregates.
	 * 
	 * @param traceAllCoveredInMemoryAggregates true to trace all covered in-memory aggregates
	 * false to exclude in-memory aggregates covered by previous database aggregates
	 */
	private void traceInDatabaseAggregatesCoveredInMemoryAggregates(boolean traceAllCoveredInMemoryAggregates)
	{
		StringBuilder sb = new StringBuilder();

		if (traceAllCoveredInMemoryAggregates)
		{
			sb.append(AdvisorTrace.heading("In-database aggregates and the in-memory aggregates derivable from them"));
			sb.append("\nFor each in-database aggregate list all derivable in-memory aggregates.\n");
		}
		else
		{
			sb.append(AdvisorTrace.heading("In-database aggregates ordered by the number of derivable in-memory aggregates"));
			sb.append("\nFor each in-database aggregate list the subset of derivable in-memory aggregates not derivable from a previous in-database aggregate.\n");
		}

		// In memory aggregates covered by in-database aggregates already examined in this pass. Used to omit previously covered in-memory aggregates
		// from the trace if traceAllCoveredInMemoryAggregates is false.
		Set<Aggregate> inMemoryAggregatesCoveredByHigherSortOrderInDatabaseAggregates = new HashSet<Aggregate>();

		// Trace in-database aggregates and covered in-memory aggregates
		for (Aggregate inDatabaseAggregate : inDatabaseAggregates)
		{
			sb.append('\n');
			sb.append(inDatabaseAggregate.getName() + '\n');
			
			// Identify covered in-memory aggregates
			List<Aggregate> inMemoryAggregatesCoveredByCurrentInDatabaseAggregate = new ArrayList<Aggregate>(
					inDatabaseAggregate.getCoveredInMemoryAggregates());

			if (!traceAllCoveredInMemoryAggregates)
			{
				// This removes in-memory aggregates already listed for earlier in-database
				// aggregates, so the totals add up to the distinct coverage.
				inMemoryAggregatesCoveredByCurrentInDatabaseAggregate.removeAll(inMemoryAggregatesCoveredByHigherSortOrderInDatabaseAggregates);
			}

			for (Aggregate inMemoryAggregateCoveredByCurrentInDatabaseAggregate : inMemoryAggregatesCoveredByCurrentInDatabaseAggregate)
			{
				sb.append(String.format("  %s\n", inMemoryAggregateCoveredByCurrentInDatabaseAggregate.getName()));
			}
			sb.append(String.format("  Total: %,d\n", inMemoryAggregatesCoveredByCurrentInDatabaseAggregate.size()));

			inMemoryAggregatesCoveredByHigherSortOrderInDatabaseAggregates.addAll(inMemoryAggregatesCoveredByCurrentInDatabaseAggregate);
		}
		if (sb.length() > 0)
		{
			ROLAPLog.log("ROLAPAggregateAdvisor", sb.toString());
		}
	}
}
