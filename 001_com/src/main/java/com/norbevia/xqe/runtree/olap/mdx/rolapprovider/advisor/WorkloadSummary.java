package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log.WorkloadAggregateCacheCollection;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log.WorkloadLogStatisticsElementData;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log.WorkloadSummarizedMeasuresCollection;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaLevel;
import com.norbevia.xqe.trace.XQELogger;

import java.util.HashMap;
import java.util.List;

/**
 * Delegates parsing of workload log files, and
 * provides the methods to read raw candidate, summary data, and 
 * slices from the trace collection.
 * 
 * Overall, there are two main areas this class is focusing on:
 * 
 * - Aggregate candidates
 * - Summary data
 *   - Aggregate cache hits and query execution time
 *   - Measure usage
 *   
 * Aggregate candidates are those slices that the advisor will use in its ranking
 * algorithms to make a recommendation.  
 */

public class WorkloadSummary {
	
	/**
	 * Parser instance to retrieve workload log traces.
	 */
	private WorkloadParser mWorkloadParser = new WorkloadParser();
	
		
	/**
	 * Workload advisor traces returned from the parser.
	 */
	private List<WorkloadParser.WorkloadAggregateTraceData> mTraces = null;
	
	/**
	 * Flag to indicate if we initialized properly
	 */
	private boolean mIsInitialized = false;
	
	private static final XQELogger INFO_LOGGER = ROLAPLog.getLogger("ROLAPAggregateAdvisor");
	
	
	/**
	 * Sets the parser to test mode, parsing the logs of the given folder.
	 * @param logFolderName the absolute or unqualified path to the folder
	 */
	public void setTestMode(String logFolderName) {
		mWorkloadParser.setTestMode(logFolderName);
	}
	
	/**
	 * Returns all of the raw candidates from the workload log files
	 * @param aCube reference to the ROLAP meta cube.
	 * @return the collection of raw candidates from the log.
	 */
	public List<Aggregate> getCandidateCollection(ROLAPMetaCube aCube) {
	    INFO_LOGGER.log("AggregateCandidates.getRawCandidates for cube " + aCube.getName());
	    CountedWorkloadSlices slices = getSlices(aCube);
	    INFO_LOGGER.log(String.format("AggregateCandidates.getRawCandidates for cube %s.  Total slice count is %d.",
	    		aCube.getName(), slices.getCollectionSizeForTracing()));
	    return slices.getCollection();
	}

	/**
	 * Returns aggregate cache hit data and query execution time.
	 * @return the collection of statistics data
	 */
	public HashMap<String, WorkloadAggregateCacheCollection.AggregateCacheHitData> getAggregateCacheSummaryData() {
		INFO_LOGGER.log("AggregateCandidates.getAggregateCacheSummaryData retrieving a summarized aggregate cache hit data.");
		WorkloadAggregateCacheCollection cacheCollection = new WorkloadAggregateCacheCollection();
		
		
		// Without a successful initialize() the collection stays empty, so callers get an empty
		// map rather than null or an exception.
		if (mIsInitialized && null != mTraces) {			
			WorkloadLogStatisticsElementData statisticsTraceData = null;
			
			long executionTime = 0;
			String aggregateName = null;
			
			// Walk through each trace and find the Statistics information.
			for (WorkloadParser.WorkloadAggregateTraceData workloadTrace : mTraces) {
				
				statisticsTraceData = workloadTrace.getStatisticsData();
				
				if (null != statisticsTraceData) {
					// Statistics are optional per trace; traces without them are not counted as
					// cache hits at all.
					executionTime = statisticsTraceData.getExecutionTime();
					aggregateName = statisticsTraceData.getAggregateName();					
					cacheCollection.recordHit(aggregateName, executionTime);
				}
			}
		}
				
		INFO_LOGGER.log(String.format(
				"AggregateCandidates.getAggregateCacheSummaryData.  Collection size is %d",
				cacheCollection.getCollectionSizeForTracing()));
		
		return cacheCollection.getCollection();
	}

	/**
	 * Gets the summarized measure data associated with the trace file.
	 * Basically counting the number of times a particular measure was queried.
	 * @return Map of counted measures.
	 */
	public HashMap<String, WorkloadSummarizedMeasuresCollection.MeasureSummaryData> getMeasureSummaryData() {
		INFO_LOGGER.log("AggregateCandidates.getMeasureSummarydata.");
			
		WorkloadSummarizedMeasuresCollection  cacheCollection = new WorkloadSummarizedMeasuresCollection();
		
	
			// An uninitialized instance yields an empty map; the else branch only logs so the
			// condition can be diagnosed from the trace.
			if (mIsInitialized && null != mTraces) {			
				INFO_LOGGER.log("AggregateCandidates.getMeasureSummarydata for workload log " +  mWorkloadParser.getWorkloadLogFileNameForTrace());				
				// Walk through each trace and count each of its measures.
				for (WorkloadParser.WorkloadAggregateTraceData workloadTrace : mTraces) {
					// A measure repeated within one trace is counted once per occurrence, so the
					// count is per mention rather than per trace.
					for (String measureName : workloadTrace.getMeasures()) {
						cacheCollection.recordHit(measureName);
					}
				}
			} else {
				INFO_LOGGER.log("AggregateCandidates.getMeasureSummarydata class not initialized properly");
			}
		
		INFO_LOGGER.log(
				String.format("AggregateCandidates.getMeasureSummarydata collection size is %d",
						cacheCollection.getCollectionSizeForTrace()));
		
		return cacheCollection.getCollection();
	}

	/**
	 * Initializes the parser for the cube and initializes the private traces collection
	 * if initializeParsing succeeds.
	 * @param cubeName name of the cube whose workload is parsed
	 * @param requestParameters object describing request parameters
	 * @return true if initialization succeeded
	 */
	public boolean initialize(String cubeName, AdvisorRequestParameters requestParameters) {
		INFO_LOGGER.log("AggregateCandidates.initialize for cube name " +  cubeName);

		// Initialization runs at most once per instance; later calls return the first result even
		// for a different cube name or parameters.
		if (!mIsInitialized) {
			mIsInitialized = mWorkloadParser.initializeParsing(cubeName);
		
			if (mIsInitialized) {
				// The traces are fetched only after initializeParsing succeeds, so mTraces stays
				// null whenever mIsInitialized is false.
				mTraces = mWorkloadParser.getWorkloads(requestParameters);
				
				INFO_LOGGER.log(String.format(
						"AggregateCandidates.initialize succeeded for cube name %s.  %d traces returned.",
						cubeName, mTraces.size()));
			} else {
				INFO_LOGGER.log("AggregateCandidates.initialize failed for cube name " +  cubeName);
			}
		}
		return mIsInitialized;
	}
	
	/**
	 * Indicates if the advisor trace information has any entries.
	 * This value is determined after the call to initialize.
	 * @return true if the trace information contained workloads.
	 */
	public boolean containsWorkloads() {
		// A successful initialize that returned an empty trace list still reports false here.
		if (mIsInitialized && null != mTraces) {
			return (mTraces.size() > 0);
		} else {
			return false;
		}
	}
	       
	/**
	 * Returns a collection of slices for all of the traces in the log.
	 * 
	 * Slices are at the level of granularity of the corresponding MDX query.
	 * 
	 * @param metaCube the metacube associated with the log.
	 * @return the collection of slices
	 */
	public CountedWorkloadSlices getSlices(ROLAPMetaCube metaCube)
	{
		INFO_LOGGER.log("AggregateCandidates.getSlices for cube name " +  metaCube.getName());
		
		CountedWorkloadSlices slices = new CountedWorkloadSlices();		
		Aggregate aggregate = null;
				
		if (mIsInitialized && null != mTraces) {
			
			try {
				WorkloadLogStatisticsElementData statisticsTraceData = null;
				
				String levelName = null;
				String hierarchyName = null;
				String dimensionName = null;
				
				long executionTime = 0;
				
				// Walk through each trace and convert to a slice down to the appropriate level.
				for (WorkloadParser.WorkloadAggregateTraceData workloadTrace : mTraces) {
					/**
					 * As the candidates are iterated, these must be reset. The Statistics information 
					 * is optional, and we must account for messages in the log that don't contain it.
					 */
					statisticsTraceData = workloadTrace.getStatisticsData();
					// Reset for every trace so a trace lacking statistics gets 0 rather than the
					// previous trace's execution time.
					executionTime = 0;
					
					if (null != statisticsTraceData) {
						executionTime = statisticsTraceData.getExecutionTime();												
					}
	
					aggregate = new Aggregate(metaCube, executionTime, workloadTrace.getMeasures());
					
					// A trace with no hierarchies starts as a non-candidate and is never added,
					// even though the loop below does not run for it.
					boolean isCandidate = workloadTrace.hasHierarchies();
					
					/**
					 * Traces with [Level 1] that belong to recursive hierarchies must be mapped to the root
					 * level if it does not exist.
					 */

					for (WorkloadParser.HierarchyTraceData hierarchyTraceData :  workloadTrace.getHierarchies()) {
	                    hierarchyName = hierarchyTraceData.getHierarchyName();
	                    dimensionName = hierarchyTraceData.getDimensionName();
	                    levelName = hierarchyTraceData.getLevelName();
	                    ROLAPMetaDimension metaDimension = AdvisorUtils.getMetaDimension(metaCube, dimensionName);
	                    // Any hierarchy that cannot be resolved against the cube drops the whole
	                    // trace, leaving the partially filled aggregate unused.
	                    if (metaDimension == null) {
	                        isCandidate = false;
	                        break;
	                    }
	                    ROLAPMetaHierarchy metaHierarchy = AdvisorUtils.getMetaHierarchy(metaCube, dimensionName, hierarchyName);
	                    if (metaHierarchy == null) {
	                        isCandidate = false;
	                        break;
	                    }
	                    ROLAPMetaLevel metaLevel = AdvisorUtils.getMetaLevel(metaCube, dimensionName, hierarchyName, levelName);
	                    if (metaLevel == null) {
	                        if (!metaHierarchy.isRecursive()) {
	                            // Non-recursive hierarchy cannot create a root level.
	                            isCandidate = false;
	                            break;
	                        } else {
	                            if (metaHierarchy.hasAllLevel()) {
	                                // Recursive hierarchies with an all level are not used.
	                                isCandidate = false;
	                                break;
	                            } else if ("Level 1".equals(levelName)) {
	                                // Level 1 can be converted into a placeholder for the root level in the aggregate metadata for recursive hierarchies
	                                levelName = "[Root]";
	                            } else {
	                                // Level name is not Level 1 and meta level is not found, cannot process this hierarchy.
	                                isCandidate = false;
	                                break;
	                            }
	                        }
	                    }
	                    aggregate.setLevel(dimensionName, hierarchyName, levelName);
					}																				
	
					// If every hierarchy of the trace was resolved, include it in the returned slice collection.
					if (isCandidate) {
						slices.addAggregate(aggregate);
					}
				}
			}
			catch (Exception e) {
				// Any failure while resolving metadata is rethrown unchecked, so no partial slice
				// collection is returned.
				throw new XQERuntimeException(e);
			}
		}
		
		INFO_LOGGER.log(String.format(
				"AggregateCandidates.getSlices for cube name %s.  %d slices returned.",
				metaCube.getName(), slices.getCollectionSizeForTracing()));
		
		
		return slices;
	}
		

	/**
	 * Tears down the workload information
	 */
	public void tearDown() {
		
		// tearDown can be called whether or not initialize succeeded.
		if (mWorkloadParser != null) {
			mWorkloadParser.tearDown();		
		}
	}
}
