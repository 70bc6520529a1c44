package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.strategy;

import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.AdvisorRequestParameters;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.AdvisorTrace;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.AdvisorUtils;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.Aggregate;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.AggregateAdvisor;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.AggregateRecommendedByEnum;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.AggregateUtils;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.CubeCardinalityMetrics;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.HighPrecisionStopWatch;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.QueryMatchingAnalysis;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.SliceCombination;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log.QuerySummaryFileUtility;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log.QuerySummaryInfo;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log.QuerySummaryInfoLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.metadata.ExistingInDatabaseAggregate;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaHierarchy;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.ConfigurationValues;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * OLAP Advisor strategy for generating and adjusting aggregates based on 
 * an autonomic workload.
 * 
 * If the LastAggregateLoadStrategy has not loaded any aggregates then:
 * 1. Analyze the current set of autonomic queries to generate an initial 
 * set of aggregates.  See {@link #recommendInitialSetOfAggregates} method.
 * 
 * If the LastAggregateLoadStrategy has loaded some aggregates then:
 * 1. Find queries which are not matched by any existing aggregates.
 * 2. Determine if these unmatched queries can be supported by adjusting the 
 * aggregates.  See {@link #recommendDeltaSetOfAggregates} method.
 */
public class AutonomicStrategy extends AggregateRecommendationStrategy {
    
    /** Existing in-database aggregates that can be leveraged when creating the aggregates. */
    private List<Aggregate> existingDatabaseAggregates = new ArrayList<Aggregate>();
    
    /** Query matching analysis */
    private QueryMatchingAnalysis queryMatchingAnalysis;
    
    /** Cube cardinality metrics for this meta cube */
    private CubeCardinalityMetrics cubeCardinalityMetrics;
        
    
    /** Convenience for accessing the aggregate advisor request parameters */
    private AdvisorRequestParameters advisorRequestParameters = aggregateAdvisor.getRequestParameters();
    
    // Names of JVM parameters used to control behavior of the AutonomicStrategy class.
    public static final String USE_QUERY_SUMMARY_PROVIDED_BY_TEST_JVM_PARAM = "useQuerySummaryProvidedByTest";
    
    // Configuration values for the AutonomicStrategy class, their defaults and how they are used
    
    // When creating the initial set of aggregates we try to find a local minimum in the aggregate rating
    // The number of Get Slice Cardinality calls made may be very high if we wait until a local minimum is found.
    // Hence we limit this to a configurable number of calls.  The limit is used in the {@link #recommendInitialSetOfAggregates} method.
    private static final int MAX_GET_SLICE_CARDINALITY_CALLS_WHEN_RECOMMENDING_INITIAL_AGGREGATES = 25;
    
    // Limit the number of Get Slice Cardinality calls made while adjusting the aggregates. 
    private static final int MAX_GET_SLICE_CARDINALITY_CALLS_WHEN_ADJUSTING_AGGREGATES = 10;
    
    // When creating the initial set of aggregates only create up to a maximum number of aggregates.
    // This is a guard in case an unexpectedly high number of aggregates is generated.
    private static final int MAX_NUMBER_OF_INITIAL_AGGREGATES = 10;
    

    // Local constants
    // When adjusting aggregates consider deleting a large aggregate if more than this percent of the in-memory space is used
    private static final int DELETE_AGGREGATE_PCT_SPACE_THRESHOLD = 85;
    
    // When adjusting aggregates consider adding an aggregate if adding it wouldn't use more than this percent of the in-memory space
    private static final int ADD_AGGREGATE_PCT_SPACE_THRESHOLD = 90;
    
    // Don't recommend an aggregate if it would use more than this percent of the in-memory space by itself
    private static final int MAX_PCT_SPACE_PER_AGGREGATE = 20;
        
    // Only replace existing autonomic aggregates if the new aggregate rating is higher by more than this rating threshold
    private static final int REPLACE_AGGREGATES_RATING_PCT_THRESHOLD = 10;
    
    // When in-memory aggregates must match in-database aggregates, an aggregate's cardinality must be within this percent of the fact cardinality
    private static final int IN_MEMORY_AGGREGATE_TO_FACT_CARDINALITY_PCT_THRESHOLD = 5;

    
    /**
     * Constructor
     * @param theMetaCube the meta cube corresponding to the Olap model
     * @param theAggregateAdvisor the aggregate advisor object to use
     */
    public AutonomicStrategy(ROLAPMetaCube theMetaCube, AggregateAdvisor theAggregateAdvisor) {
        super(theMetaCube, theAggregateAdvisor);
        
        // The analysis is shared by every step and holds the current aggregates and query set
        // between calls.
        queryMatchingAnalysis = new QueryMatchingAnalysis(metaCube, aggregateAdvisor);
    }
    
    
    /**
     * Recommend aggregates based on analyzing the historic query workload to the cube.
     * @param candidateAggregates the existing loaded or user defined aggregates that are inputs to this method.
     * Any updates to the aggregates are saved into this collection and may also be used by the other strategies.
     */
    @Override
    public void recommendAggregates(List<Aggregate> candidateAggregates) {
    
        INFO_LOGGER.log(AdvisorTrace.majorHeading("Recommend aggregates based on the autonomic workload - begin"));
        HighPrecisionStopWatch stopWatch = new HighPrecisionStopWatch();
        stopWatch.start();
        
        // Setup the candidate aggregates that will be used to generate the recommended aggregates
        boolean recommendInitialSetOfAggregates = setup(candidateAggregates);
        
        // Generate the recommended aggregates
        if (recommendInitialSetOfAggregates) {
            recommendInitialSetOfAggregates(candidateAggregates);
        } else {
            recommendDeltaSetOfAggregates(candidateAggregates);
        }
        
        // Save the recommended aggregates
        aggregateAdvisor.saveRecommendations(candidateAggregates);
        
        // Output the recommended aggregates and query matching info in a structured text format
        INFO_LOGGER.log(AdvisorTrace.heading("Autonomic - output aggregates") + AdvisorTrace.formatAggregates(candidateAggregates));
        INFO_LOGGER.log(queryMatchingAnalysis.formatQueryToAggregateMatching());
        
        // Track performance metrics
        long elapsedTime = stopWatch.getElapsedTimeInMilliseconds();
        aggregateAdvisor.getMetrics().logEvent("AutonomicStrategy", elapsedTime);
        
        INFO_LOGGER.log(AdvisorTrace.majorHeading("Recommend aggregates based on the autonomic workload - end"));
    }
    
    
    /**
     * Setup the candidate aggregate that will be used as the input to the autonomic strategy.
     * In particular, there may be aggregates provided as input to this class that were loaded
     * by the previous Last Aggregate Load strategy.  Get the aggregates that were loaded by the 
     * previous strategy and any that were user defined and generate candidate aggregates 
     * from them.
     * 
     * @param candidateAggregates the existing loaded or user defined aggregates into this method.
     * The updated candidate aggregates are saved into this collection.
     * 
     * @return true if the previous Last Aggregate Load strategy hasn't loaded any aggregates (so
     * this strategy should recommend an initial set of aggregates).  
     * Return false if the previous strategy loaded one or more aggregates (so this strategy
     * should recommend a delta set of aggregates).
     */
    private boolean setup(List<Aggregate> candidateAggregates) {
        
        // Save existing database aggregates that can be leveraged
        determineExistingDatabaseAggregatesToLeverage();
        
        // Retrieve the aggregates loaded earlier in the advisor process, typically by the lastAggregateLoadStrategy.
        List<Aggregate> userDefinedAggregates = new ArrayList<Aggregate>(candidateAggregates);
        LastAggregateLoadStrategy lastAggregateLoadStrategy = aggregateAdvisor.getLastAggregateLoadStrategy();
        List<Aggregate> loadedAggregates = lastAggregateLoadStrategy.getLoadedAggregates();
        
        // Determine the aggregates that are used as the current aggregates.  These are also the aggregates that will be updated by this method.
        List<Aggregate> currentCandidateAggregates = getCurrentCandidateAggregates(userDefinedAggregates, loadedAggregates);

        // Update the aggregates of interest and their position in the candidateAggregates objects list 
        candidateAggregates.clear();
        candidateAggregates.addAll(currentCandidateAggregates);
        
        // Get cube cardinality metrics
        cubeCardinalityMetrics = aggregateAdvisor.getCubeCardinalityMetrics();
        INFO_LOGGER.log(AdvisorTrace.formatSliceCardinalities(cubeCardinalityMetrics));
        
        // Get the list of queries of interest.  This is being passed to the queryMatchingAnalysis object.
        QuerySummaryInfoLog querySummaryInfoLog = getQuerySummaryInfoLog();
        // The query summary must be set before any rating or unmatched-query call on the analysis.
        queryMatchingAnalysis.setQuerySummary(querySummaryInfoLog);
        
        // If there were no loaded aggregates then formulate an initial set of aggregates
        boolean recommendInitialSetOfAggregates = loadedAggregates.isEmpty();
        
        return recommendInitialSetOfAggregates;
    }


    /**
     * Generate candidate aggregates that represent the aggregates found by the last 
     * aggregate load step and also any user defined aggregates.
     * 
     * @param userDefinedAggregates aggregates that the user would like to have loaded
     * @param loadedAggregates aggregates that were loaded in the last step
     * @return candidate aggregates that represent the aggregates found by the last 
     * aggregate load step and any user defined.
     */
    private List<Aggregate> getCurrentCandidateAggregates(List<Aggregate> userDefinedAggregates, List<Aggregate> loadedAggregates) {
        
        // How to resolve the difference between user defined aggregates and loaded aggregates when both contain an aggregate 
        // with the same name:  Assume the user defined aggregates are more up to date so keep all the fields from the user defined aggregate
        // but use the cardinality from the loaded aggregate.

        List<Aggregate> userDefinedAggregatesThatAreLoaded = new ArrayList<Aggregate>();
        List<Aggregate> userDefinedAggregatesThatAreNotLoaded = new ArrayList<Aggregate>();
        List<Aggregate> loadedAggregatesThatAreUserDefined = new ArrayList<Aggregate>();
        List<Aggregate> loadedAggregatesThatAreNotUserDefined = new ArrayList<Aggregate>();
        
        // Get user defined aggregates that were loaded and those that were as yet not loaded
        for (Aggregate userDefinedAggregate : userDefinedAggregates) {
            
            for (Aggregate loadedAggregate : loadedAggregates) {

                // Aggregates are matched by name only. The user-defined aggregate is kept, but it
                // takes the loaded cardinality and its size is re-estimated from it.
                if (userDefinedAggregate.getName().equals(loadedAggregate.getName())) {
                    userDefinedAggregate.setCardinality(loadedAggregate.getCardinality());
                    
                    long inMemorySpaceForCandidate = aggregateAdvisor.estimateInMemoryAggregateSize(userDefinedAggregate);
                    userDefinedAggregate.setEstimatedSize(inMemorySpaceForCandidate);
                    
                    userDefinedAggregatesThatAreLoaded.add(userDefinedAggregate);
                    loadedAggregatesThatAreUserDefined.add(loadedAggregate);
                    // Only the first loaded aggregate with a matching name is paired.
                    break;
                }
            }
        }
        userDefinedAggregatesThatAreNotLoaded.addAll(userDefinedAggregates);
        // removeAll uses Aggregate equality, so the split depends on equals matching the same
        // objects added above.
        userDefinedAggregatesThatAreNotLoaded.removeAll(userDefinedAggregatesThatAreLoaded);
        
        // Get aggregates that were loaded but not user defined
        loadedAggregatesThatAreNotUserDefined.addAll(loadedAggregates);
        loadedAggregatesThatAreNotUserDefined.removeAll(loadedAggregatesThatAreUserDefined);
        
        // If only the in-database aggregates must be used then remove any non-covered aggregates from the current aggregates
        if (advisorRequestParameters.isInMemoryAggregatesMustMatchInDatabaseAggregates()) {
            List<Aggregate> coveredAggregates = AggregateUtils.getInMemoryAggregatesCoveredByInDatabaseAggregates(loadedAggregatesThatAreNotUserDefined, existingDatabaseAggregates);
            List<Aggregate> uncoveredAggregates = new ArrayList<Aggregate>(loadedAggregatesThatAreNotUserDefined);
            uncoveredAggregates.removeAll(coveredAggregates);
            INFO_LOGGER.log(AdvisorTrace.heading("Loaded aggregates removed because they aren't covered by database aggregates") + 
                            AdvisorTrace.formatAggregates(uncoveredAggregates));
            // Only loaded aggregates that are not user-defined are filtered. User-defined
            // aggregates are always kept.
            loadedAggregatesThatAreNotUserDefined.retainAll(coveredAggregates);
        }
        
        // Build the list of the current aggregates (which is all user defined + all loaded non-user defined)
        List<Aggregate> candidateAggregates = new ArrayList<Aggregate>();
        // The order is user-defined loaded, then user-defined not loaded, then the other loaded
        // ones. This becomes the order in candidateAggregates.
        candidateAggregates.addAll(userDefinedAggregatesThatAreLoaded);
        candidateAggregates.addAll(userDefinedAggregatesThatAreNotLoaded);
        candidateAggregates.addAll(loadedAggregatesThatAreNotUserDefined);
        
        // Trace input and output aggregates
        INFO_LOGGER.log(AdvisorTrace.heading("Autonomic - input aggregates")
                             + "\nUser defined aggregates (not loaded):\n" + AdvisorTrace.formatAggregates(userDefinedAggregatesThatAreNotLoaded)
                             + "\nUser defined aggregates (loaded):\n" + AdvisorTrace.formatAggregates(userDefinedAggregatesThatAreLoaded)
                             + "\nLoaded aggregates (user defined):\n" + AdvisorTrace.formatAggregates(loadedAggregatesThatAreUserDefined)
                             + "\nLoaded aggregates (not user defined):\n" + AdvisorTrace.formatAggregates(loadedAggregatesThatAreNotUserDefined)
                             + "\nCurrent aggregates (all user defined + loaded non-user defined):\n" + AdvisorTrace.formatAggregates(candidateAggregates));
        
        return candidateAggregates;
    }
    
    
    /**
     * Create a set of initial aggregates that will be targeted for the specified query workload.
     * Give a query workload, the complete set of aggregates can't always be created.  The goal instead is
     * to create aggregates that cover the highest value queries in the workload subject to some constraints
     * on the number of aggregates and the space required by the aggregates.
     * @param candidateAggregates the existing loaded or user defined aggregates into this method.
     * The updated loaded aggregates are saved into this collection.
     */
    private void recommendInitialSetOfAggregates(List<Aggregate> candidateAggregates) {

        INFO_LOGGER.log("Recommend initial aggregates - begin");

        INFO_LOGGER.log("\n\nQueries:\n" + AdvisorTrace.formatQueries(queryMatchingAnalysis.getQueries()));
        
        int maxSliceCardinalityCalls = ConfigurationValues.getZeroOrPositiveInt("qsAdvisorMaxGetSliceCardinalityCallsWhenReccommendingInitialAggregates",
                                                                                MAX_GET_SLICE_CARDINALITY_CALLS_WHEN_RECOMMENDING_INITIAL_AGGREGATES);

        // Continue to adjust the aggregates until a local minimum aggregate rating is found.  Although if
        // it is taking too long to find a local minimum then stop after a specified number of Get Slice Cardinality calls.
        List<Aggregate> currentAggregates = new ArrayList<Aggregate>();
        boolean optimize = true;
        int numGetSliceCardinalityCalls = 0;
        while (optimize) {
            
            // The loop always runs exactly maxSliceCardinalityCalls passes, even when no query is
            // left. If the configured value is 0, no cardinality is fetched and no aggregates are
            // recommended.
            if (numGetSliceCardinalityCalls < maxSliceCardinalityCalls) {
                numGetSliceCardinalityCalls++;
                
                List<Aggregate> unmatchedQueries = queryMatchingAnalysis.getUnmatchedQueries();
                INFO_LOGGER.log(LogLevel.TRACE, "\n\nUnmatched queries:\n" + AdvisorTrace.formatAggregates(unmatchedQueries));
                
                List<Aggregate> queriesWithUnknownCardinalities = getQueriesWhoseCardinalityIsNotKnown(unmatchedQueries);
                INFO_LOGGER.log(LogLevel.TRACE, "\n\nUnknown cardinalities:\n" + AdvisorTrace.formatAggregates(queriesWithUnknownCardinalities));
                            
                Aggregate queryToGetSliceCardinalityOf = getBestQueryToGetCardinalityFor(queriesWithUnknownCardinalities);
                
                if (queryToGetSliceCardinalityOf != null) {
                    
                    // Fetching the cardinality marks it known in the cube metrics, so later passes
                    // see a shrinking set of unknown queries.
                    getQueryCardinality(queryToGetSliceCardinalityOf);
                                        
                    // Select the best set of aggregates if this slice is considered small enough relative to fact to
                    // be targeted by an aggregate.
                    if (aggregateAdvisor.isAggregateSmallRelativetoFact(queryToGetSliceCardinalityOf)) {
                        // Each pass rebuilds the whole aggregate set from every query whose
                        // cardinality is now known, rather than adding to the previous result.
                        currentAggregates = selectBestAggregates();
                        // The new aggregates become the analysis baseline, so the next pass's
                        // unmatched queries exclude those now covered.
                        queryMatchingAnalysis.setAggregates(currentAggregates);
                        
                        INFO_LOGGER.log(AdvisorTrace.heading("Get slice cardinality calls = " + numGetSliceCardinalityCalls) +
                                        queryMatchingAnalysis.formatAggregateUsage());
                    } else {
                        INFO_LOGGER.log("Slice ignored since it is estimated to be too large");
                    }
                } else {
                    INFO_LOGGER.log("No slice to get the cardinality of");
                }
                
            } else {
                optimize = false;
            }
        }

        // Only the last selected set is kept. If no slice was small enough, the candidates stay as
        // they were.
        candidateAggregates.addAll(currentAggregates);
        
        INFO_LOGGER.log("Recommend initial aggregates - end");
    }
    
    
    /**
     * Create the best possible set of aggregates by adjusting the current set of aggregates.
     * @param candidateAggregates input and output aggregates.  This is updated to reflect the recommended delta set of aggregates.
     */
    private void recommendDeltaSetOfAggregates(List<Aggregate> candidateAggregates) {

        INFO_LOGGER.log("Recommend delta aggregates - begin");
        List<Aggregate> originalAggregates = new ArrayList<Aggregate>(candidateAggregates);
        List<Aggregate> currentAggregates = new ArrayList<Aggregate>(originalAggregates);
        
        // Get the aggregate rating based on how well the current set of queries matches up with the current aggregates
        queryMatchingAnalysis.setAggregates(originalAggregates);
        INFO_LOGGER.log(queryMatchingAnalysis.formatAggregateUsage());
        double originalAggregatesRating = queryMatchingAnalysis.getRating();
        
        // Adjust the set of aggregates in one step by adding and if necessary deleting an aggregate.
        // First consider adding one new aggregate on its own.
        // In some cases this alone may result in a higher rating.
        
        // Get the cardinalities of the queries not covered by the aggregates
        List<Aggregate> unmatchedQueries = queryMatchingAnalysis.getUnmatchedQueries();
        INFO_LOGGER.log("\n\nQueries not covered by aggregates:\n" + AdvisorTrace.formatQueries(unmatchedQueries));
        List<Aggregate> queriesWithUnknownCardinalities = getQueriesWhoseCardinalityIsNotKnown(unmatchedQueries);

        // This only traces neighbouring slice cardinalities and has no effect on the result.
        checkQueryCardinalities(queriesWithUnknownCardinalities);
        
        getMoreQueryCardinalities(queriesWithUnknownCardinalities);
        
        // Recompute the unknown cardinalities
        queriesWithUnknownCardinalities = getQueriesWhoseCardinalityIsNotKnown(unmatchedQueries);
        
        // Get the cardinalities that are currently known for these queries
        List<Aggregate> queriesWithKnownCardinalities = getQueriesWhoseCardinalityIsKnown(unmatchedQueries);
        
        // Determine which unmatched queries with known cardinalities have acceptable cardinality
        List<Aggregate> acceptableAggregates = new ArrayList<Aggregate>();
        List<Aggregate> rejectedAggregates = new ArrayList<Aggregate>();
        List<Aggregate> tooLargeRelativeToDbAggs = new ArrayList<Aggregate>();
        
        aggregateAdvisor.determineAggregatesCardinalityAcceptability(queriesWithKnownCardinalities, acceptableAggregates, rejectedAggregates);
        
        // If in-memory aggregates must match in-database aggregates then reject those too large relative to the fact
        determineAcceptableInMemoryAggregatesGivenInDatabaseAggregates(acceptableAggregates, acceptableAggregates, tooLargeRelativeToDbAggs);
        
        INFO_LOGGER.log(AdvisorTrace.heading("Queries not covered by aggregates")
                        + "\nCardinality is unknown:\n" + AdvisorTrace.formatAggregates(queriesWithUnknownCardinalities)
                        + "\nCardinality is acceptable:\n" + AdvisorTrace.formatAggregates(acceptableAggregates)
                        + "\nCardinality is too high relative to fact:\n" + AdvisorTrace.formatAggregates(rejectedAggregates)
                        + "\nCardinality is too high relative to in-database aggregates:\n" + AdvisorTrace.formatAggregates(tooLargeRelativeToDbAggs));
        
        List<Aggregate> aggregatesAfterAdd = adjustAggregatesByAdding(currentAggregates, acceptableAggregates);
        queryMatchingAnalysis.setAggregates(aggregatesAfterAdd);
        double aggregatesAfterAddRating = queryMatchingAnalysis.getRating();
        
        
        // Each adjustment starts from the same unchanged currentAggregates, so the three options
        // are independent alternatives.
        List<Aggregate> aggregatesAfterDeleteAndAdd = adjustAggregatesByDeletingAndAdding(currentAggregates, acceptableAggregates);
        queryMatchingAnalysis.setAggregates(aggregatesAfterDeleteAndAdd);
        double aggregatesAfterDeleteAndAddRating = queryMatchingAnalysis.getRating();
        
        List<Aggregate> aggregatesAfterDeleteBigAggAndAdd = adjustAggregatesByDeletingLargeAggregate(currentAggregates, acceptableAggregates);
        queryMatchingAnalysis.setAggregates(aggregatesAfterDeleteBigAggAndAdd);
        double aggregatesAfterDeleteBigAggAndAddRating = queryMatchingAnalysis.getRating();
        
        INFO_LOGGER.log(String.format("Aggregate ratings: original=%.2f   add=%.2f   delete+add=%.2f   delete big=%.2f",
                                      originalAggregatesRating, aggregatesAfterAddRating, aggregatesAfterDeleteAndAddRating, aggregatesAfterDeleteBigAggAndAddRating));
        
        // Find the aggregates to replace - this is either the one from delete then add or delete big aggregates then add (pick best one)
        List<Aggregate> aggregatesAfterReplace = new ArrayList<Aggregate>();
        double bestReplaceAggregateRating;
        // On a tie the delete-big-aggregate set wins, since only a strictly greater delete+add
        // rating takes the first branch.
        if (aggregatesAfterDeleteAndAddRating > aggregatesAfterDeleteBigAggAndAddRating) {
            bestReplaceAggregateRating = aggregatesAfterDeleteAndAddRating; 
            aggregatesAfterReplace.addAll(aggregatesAfterDeleteAndAdd);
        } else {
            bestReplaceAggregateRating = aggregatesAfterDeleteBigAggAndAddRating; 
            aggregatesAfterReplace.addAll(aggregatesAfterDeleteBigAggAndAdd);
        }
        
        
        // Try to find a higher rated set of aggregates:  Keep looking for the aggregate set with the highest rating but don't
        // let a set of aggregates be accepted if its quality is too bad.
        
        // Look for a higher rated "add aggregate" set of aggregates
        double bestRating = originalAggregatesRating;
        // The original aggregates are the default result. The add and replace sets only take over
        // when their ratings beat it.
        candidateAggregates.clear();
        candidateAggregates.addAll(originalAggregates);
        
        if (aggregatesAfterAddRating > bestRating) {
            bestRating = aggregatesAfterAddRating;
            candidateAggregates.clear();
            candidateAggregates.addAll(aggregatesAfterAdd);
        }
        
        // Look for the "replace" aggregates if they are sufficiently higher rated
        double replaceAggregatesRatingThreshold = ConfigurationValues.getZeroOrPositiveInt("qsAdvisorReplaceAggregatesRatingPctThreshold",
                                                                                           REPLACE_AGGREGATES_RATING_PCT_THRESHOLD) / 100.0;
        
        // The configured whole percent is divided by 100, so the default of 10 becomes 0.10 and is
        // added directly to the rating. For example, with bestRating 0.50 a replace set must rate
        // above 0.60 to win. Replacing is only compared against the better of the original and the
        // add-only sets.
        if (bestReplaceAggregateRating > (bestRating + replaceAggregatesRatingThreshold)) {
            candidateAggregates.clear();
            candidateAggregates.addAll(aggregatesAfterReplace);
        }
        
        INFO_LOGGER.log("\n\nFinal aggregates:\n" + AdvisorTrace.formatAggregates(candidateAggregates));
        queryMatchingAnalysis.setAggregates(candidateAggregates);
        INFO_LOGGER.log(queryMatchingAnalysis.formatAggregateUsage());

        INFO_LOGGER.log("Recommend delta aggregates - end");
    }
    

    /**
     * If an aggregate should be added to the current set of aggregates then do so
     * @param inputAggregates input aggregates to adjust
     * @param acceptableAggregates aggregates that are acceptable
     * @return new set of aggregates that may contain an additional aggregate
     */
    private List<Aggregate> adjustAggregatesByAdding(List<Aggregate> inputAggregates, List<Aggregate> acceptableAggregates) {

        List<Aggregate> outputAggregates = new ArrayList<Aggregate>();
        outputAggregates.addAll(inputAggregates);
        
        // If the in-memory aggregate limit hasn't been reached then consider adding a new aggregate
        if (outputAggregates.size() < advisorRequestParameters.getMaxNumberOfInMemoryAggregates())  {
            INFO_LOGGER.log("Adjust aggregates: Aggregate count limit not reached.  Add an aggregate.");
            
            Aggregate bestAggregateToAdd = getBestAggregateToAdd(outputAggregates, acceptableAggregates);
            if (bestAggregateToAdd != null) {
                outputAggregates.add(bestAggregateToAdd);
            }
        }
        
        return outputAggregates;
    }
        

    /**
     * If the number of in-memory aggregates limit has been reached then delete the lowest rated non-user aggregate 
     * and replace with a new aggregate if available.  
     * @param inputAggregates input aggregates to adjust
     * @param acceptableAggregates aggregates that are acceptable
     * @return new set of aggregates where a aggregate may have been deleted and a new one potentially added
     */
    private List<Aggregate> adjustAggregatesByDeletingAndAdding(List<Aggregate> inputAggregates, List<Aggregate> acceptableAggregates) {

        List<Aggregate> outputAggregates = new ArrayList<Aggregate>();
        outputAggregates.addAll(inputAggregates);
        
        // Consider replacing the lowest rated non-user aggregate with a new one.
        if (outputAggregates.size() >= advisorRequestParameters.getMaxNumberOfInMemoryAggregates())  {
            INFO_LOGGER.log("Adjust aggregates: Aggregate count limit reached.  Replace lowest rated aggregate with better one.");
            
            // The lowest-rated aggregate is judged against the input set, so the analysis is reset
            // to it before the query.
            queryMatchingAnalysis.setAggregates(inputAggregates);
            Aggregate bestAggregateToDelete = queryMatchingAnalysis.getLowestRatedNonUserAggregate();
            
            if (bestAggregateToDelete != null) {
                // After removal the set is below the count limit, which is what lets
                // adjustAggregatesByAdding try to add a replacement.
                outputAggregates.remove(bestAggregateToDelete);
                outputAggregates = adjustAggregatesByAdding(outputAggregates, acceptableAggregates);
            }
        }
        
        return outputAggregates;
    }
        
    
    /**
     * If we are getting near to using the maximum amount of space for the in-memory aggregates then consider
     * deleting one of the large aggregates and replace with smaller aggregate(s).
     * @param inputAggregates input aggregates to adjust
     * @param acceptableAggregates aggregates that are acceptable
     * @return new set of aggregates where a aggregate may have been deleted and a new one potentially added
     */
    private List<Aggregate> adjustAggregatesByDeletingLargeAggregate(List<Aggregate> inputAggregates, List<Aggregate> acceptableAggregates) {

        List<Aggregate> outputAggregates = new ArrayList<Aggregate>();
        outputAggregates.addAll(inputAggregates);
        
        // If nearing the in-memory space limit then see if a large aggregate should be deleted so that
        // it may be replace with smaller aggregates.
        int deleteAggregatePctSpaceThreshold = (int)(ConfigurationValues.getPercentFromInt("qsAdvisorDeleteAggregatePctSpaceThreshold",
                                                                                           DELETE_AGGREGATE_PCT_SPACE_THRESHOLD) * 100);
        // getPercentSpaceUsed reflects whatever aggregates were last set on the analysis. At this
        // call site that is the delete+add result.
        if (queryMatchingAnalysis.getPercentSpaceUsed() > deleteAggregatePctSpaceThreshold) {
            INFO_LOGGER.log("Adjust aggregates: Nearing space threshold.  Replace a large aggregate with smaller ones.");
            
            Aggregate bestAggregateToDelete = getBestAggregateToDeleteToSaveSpace(outputAggregates);
            if (bestAggregateToDelete != null) {
                outputAggregates.remove(bestAggregateToDelete);
                outputAggregates = adjustAggregatesByAdding(outputAggregates, acceptableAggregates);
            }
        }
        
        return outputAggregates;
    }
    
    
    /**
     * Pick a set of aggregates that will be targeted for the specified query workload.
     * Give a query workload, the complete set of aggregates can't always be created.  The goal instead is
     * to create aggregates that cover the highest value queries in the workload subject to some constraints
     * on the number of aggregates and the space required by the aggregates.
     * @return the optimal set of aggregates for this specified query workload and aggregate limits
     */
    private List<Aggregate> selectBestAggregates() {
        
        // Get the queries having a known cardinality and are possible aggregate candidates that are worth recommending
        List<Aggregate> queries = queryMatchingAnalysis.getQueries();
        List<Aggregate> queriesWithKnownCardinalities = getQueriesWhoseCardinalityIsKnown(queries);
        List<Aggregate> acceptableAggregates = new ArrayList<Aggregate>();
        List<Aggregate> rejectedAggregates = new ArrayList<Aggregate>();

        aggregateAdvisor.determineAggregatesCardinalityAcceptability(queriesWithKnownCardinalities, acceptableAggregates, rejectedAggregates);
        INFO_LOGGER.log("\n\nRejected because cardinality too close to fact:\n" + AdvisorTrace.formatAggregates(rejectedAggregates));
        
        // If in-memory aggregates must match in-database aggregates then reject those too large relative to the fact
        determineAcceptableInMemoryAggregatesGivenInDatabaseAggregates(acceptableAggregates, acceptableAggregates, rejectedAggregates);
        INFO_LOGGER.log("\n\nRejected because cardinality too close to in-database aggregates:\n" + AdvisorTrace.formatAggregates(rejectedAggregates));
        
        // Determine the set of best aggregates for this workload
        List<Aggregate> currentAggregates = new ArrayList<Aggregate>();
        
        int numInitialAggregates = ConfigurationValues.getZeroOrPositiveInt("qsAdvisorMaxNumberOfInitialAggregates", MAX_NUMBER_OF_INITIAL_AGGREGATES);
        // At most numInitialAggregates aggregates are chosen greedily, each one the best addition
        // given those already picked. A configured 0 yields an empty set.
        for (int count = 1; count <= numInitialAggregates; count++) {
            
            Aggregate bestAggregateToAdd = getBestAggregateToAdd(currentAggregates, acceptableAggregates);
            if (bestAggregateToAdd == null) {
                break;
            }
            currentAggregates.add(bestAggregateToAdd);
            // The chosen aggregate is removed from the acceptable pool so it cannot be added
            // twice.
            acceptableAggregates.remove(bestAggregateToAdd);
        }
        
        return currentAggregates;
    }
    

    /**
     * Split the candidate aggregates into acceptable and rejected ones.  If in-memory aggregates must match
     * in-database aggregates then only those sufficiently small relative to the fact are acceptable; otherwise all are.
     * @param candidateAggregates aggregates being considered
     * @param acceptableAggregates the aggregates that are OK relative to the in-database aggregates
     * @param rejectedAggregates the aggregates that are not OK relative to the in-database aggregates
     */
    public void determineAcceptableInMemoryAggregatesGivenInDatabaseAggregates(List<Aggregate> candidateAggregates, 
                                                                               List<Aggregate> acceptableAggregates, 
                                                                               List<Aggregate> rejectedAggregates) {

        // The copy is taken before the two output lists are cleared because callers pass the same
        // list as both the candidates and the acceptable output. Without the copy, clearing
        // acceptableAggregates would also empty the candidates and every aggregate would be lost.
        List<Aggregate> candidateAggregatesCopy = new ArrayList<Aggregate>(candidateAggregates);
        acceptableAggregates.clear();
        rejectedAggregates.clear();

        // Determine the acceptable aggregates
        for (Aggregate aggregate : candidateAggregatesCopy) {
            
            // In-memory aggregates shouldn't be required to match in-database aggregates
            if (!advisorRequestParameters.isInMemoryAggregatesMustMatchInDatabaseAggregates()) {
                acceptableAggregates.add(aggregate);
                
            } else if (isSmallRelativeToDatabaseAggregates(aggregate)) {
                // Aggregate shouldn't be too large relative to the fact. 
                acceptableAggregates.add(aggregate);
                
            } else {
                rejectedAggregates.add(aggregate);
            }
        }
    }
    
    
    /**
     * Return true if this aggregate has a cardinality which is sufficiently small relative
     * to the facts.
     * @param aggregate input aggregate to consider
     * @return true if this aggregate has a cardinality which is sufficiently small relative to the facts; otherwise false.
     */
    private boolean isSmallRelativeToDatabaseAggregates(Aggregate aggregate) {
        
        // Aggregate can't be too large relative to the fact cardinality. 
        double maxAggregateToFactCardinalityRatio = ConfigurationValues.getPercentFromInt("qsAdvisorInMemoryAggregateToFactCardinalityPctThreshold",
                                                                                          IN_MEMORY_AGGREGATE_TO_FACT_CARDINALITY_PCT_THRESHOLD);
        // The fact cardinality is the divisor. For example, 4,000 aggregate rows over 100,000 fact
        // rows gives 0.04, which passes the default 5 percent threshold. A fact cardinality of
        // zero gives an infinite or NaN ratio in double arithmetic.
        double aggregateToFactCardinalityRatio = (1.0 * aggregate.getCardinality()) / cubeCardinalityMetrics.getFactCardinality();
        
        // The comparison is inclusive, so a ratio exactly at the threshold is accepted.
        return (aggregateToFactCardinalityRatio <= maxAggregateToFactCardinalityRatio); 
    }

    
    /**
     * Find the next aggregate in the candidate aggregates list that should be added to the
     * current aggregates in order to get an improved query workload to aggregate matching.
     * @param currentAggregates the aggregates in effect for the query workload
     * @param candidateAggregates the candidate aggregates to consider adding
     * @return the next aggregate that should be added from the list of aggregates
     */
    private Aggregate getBestAggregateToAdd(List<Aggregate> currentAggregates, List<Aggregate> candidateAggregates) {

        Aggregate bestAggregateToAdd = null;
        // Both thresholds are multiplied by 100 and truncated so they compare against percentage
        // values. With the defaults, a single aggregate over 20 percent of the in-memory limit, or
        // a combined set over 90 percent, is never chosen.
        int maxPctSpacePerAggregate = (int)(ConfigurationValues.getPercentFromInt("qsAdvisorMaxPctSpacePerAggregate",
                                                                                  MAX_PCT_SPACE_PER_AGGREGATE) * 100);
        int addAggregatePctSpaceThreshold = (int)(ConfigurationValues.getPercentFromInt("qsAdvisorAddAggregatePctSpaceThreshold",
                                                                                        ADD_AGGREGATE_PCT_SPACE_THRESHOLD) * 100);
        
        // Current percentages
        queryMatchingAnalysis.setAggregates(currentAggregates);
        double origPercentOfWeightedQueriesMatched = queryMatchingAnalysis.getPercentOfWeightedQueriesMatched();
        double origPercentOfQueriesMatched = queryMatchingAnalysis.getPercentOfQueriesMatched();
        double origPercentOfSpaceUsed = queryMatchingAnalysis.getPercentSpaceUsed();
        double origRating = queryMatchingAnalysis.getRating();
        StringBuilder sb = new StringBuilder();
        sb.append("\n\nGet best aggregate to add\n");
        sb.append(String.format("%10s %10s %10s %10s %10s %10s %10s %-10s %s %n",
                                "WgtQry", "Qry  ", "Space", "WgtQryChg", "QryChg", "SpaceChg", "Rating", "Status", "Name"));
        sb.append(String.format("%10.2f %10.2f %10.2f %10s %10s %10s %10.2f %-10s %s  %n",
                                origPercentOfWeightedQueriesMatched, origPercentOfQueriesMatched, origPercentOfSpaceUsed, "", "", "", origRating, "", "Current aggregates = " + currentAggregates.size()));
                
        // Find the candidate aggregate that gives the highest rating and don't let the space threshold be exceeded
        double bestRating = origRating;
        for (Aggregate aggregate : candidateAggregates) {
            
            List<Aggregate> aggregatesToAnalyze = new ArrayList<Aggregate>(currentAggregates);
            aggregatesToAnalyze.add(aggregate);
            
            // Get the rating for this aggregate combination
            queryMatchingAnalysis.setAggregates(aggregatesToAnalyze);
            double deltaPercentOfWeightedQuerieMatched = queryMatchingAnalysis.getPercentOfWeightedQueriesMatched() - origPercentOfWeightedQueriesMatched;
            double deltaPercentOfQueriesMatched        = queryMatchingAnalysis.getPercentOfQueriesMatched() - origPercentOfQueriesMatched;
            double deltaPercentSpaceUsed               = queryMatchingAnalysis.getPercentSpaceUsed() - origPercentOfSpaceUsed;
            double currRating                          = queryMatchingAnalysis.getRating();
            
            // Reject if this aggregate is too big by itself or if it is too big together with the other current aggregates
            double pctSpaceForThisAggregate = AdvisorUtils.getPercentage(aggregate.getEstimatedSize(), aggregateAdvisor.getInMemoryAggregatesLimit());
            String status;
            // The per-aggregate space check comes first, so an oversized aggregate is marked "agg
            // max" even when it would also push total space past the threshold.
            if (pctSpaceForThisAggregate > maxPctSpacePerAggregate) {
                status = "agg max";
            } else if (queryMatchingAnalysis.getPercentSpaceUsed() > addAggregatePctSpaceThreshold) {
                status = "space max";
            } else if (currRating > bestRating) {
                bestRating = currRating;
                bestAggregateToAdd = aggregate;
                status = "best";
            } else {
                status = "";
            }
            sb.append(String.format("%10.2f %10.2f %10.2f %10.2f %10.2f %10.2f %10.2f %-10s %s  %n",
                                    queryMatchingAnalysis.getPercentOfWeightedQueriesMatched(), queryMatchingAnalysis.getPercentOfQueriesMatched(), 
                                    queryMatchingAnalysis.getPercentSpaceUsed(), deltaPercentOfWeightedQuerieMatched, 
                                    deltaPercentOfQueriesMatched, deltaPercentSpaceUsed, currRating, status, aggregate.getName()));
        }
        INFO_LOGGER.log(sb.toString());
        return bestAggregateToAdd;
    }

    
    /**
     * Find the aggregate in the current aggregates list that should be deleted and then have a different (typically smaller) aggregate created
     * in order to free up some for more aggregates and/or a more optimal use of space.
     * @param currentAggregates the aggregates in effect for the query workload
     * @return the aggregate that should be deleted from the list of aggregates
     */
    private Aggregate getBestAggregateToDeleteToSaveSpace(List<Aggregate> currentAggregates) {

        Aggregate bestAggregateToDelete = null;
        
        // Current percentages
        StringBuilder sb = new StringBuilder();
        sb.append("\n\nGet best aggregate to delete\n");
        queryMatchingAnalysis.setAggregates(currentAggregates);
        // This rating is weighted match percent minus space percent, not getRating. For example,
        // 70 percent matched with 30 percent space gives 40. Removal wins only when this
        // difference strictly grows.
        double currRating = queryMatchingAnalysis.getPercentOfWeightedQueriesMatched() - queryMatchingAnalysis.getPercentSpaceUsed();
        sb.append(String.format("Weighted queries match pct = %.2f  Space used pct = %.2f  Rating = %.2f %n",
                                queryMatchingAnalysis.getPercentOfWeightedQueriesMatched(), queryMatchingAnalysis.getPercentSpaceUsed(), currRating));
       
        // Find the aggregate whose removal gives the highest rating
        double bestRating = currRating;
        for (Aggregate aggregate : currentAggregates) {
           
            // Get the rating for this aggregate combination
            List<Aggregate> aggregatesToAnalyze = new ArrayList<Aggregate>(currentAggregates);
            aggregatesToAnalyze.remove(aggregate);
            
            queryMatchingAnalysis.setAggregates(aggregatesToAnalyze);
            currRating = queryMatchingAnalysis.getPercentOfWeightedQueriesMatched() - queryMatchingAnalysis.getPercentSpaceUsed();  // don't use overall rating since it also includes size of other aggregates
            sb.append(String.format("Weighted queries match pct = %.2f  Space used pct = %.2f  Rating = %.2f  ",
                                    queryMatchingAnalysis.getPercentOfWeightedQueriesMatched(), queryMatchingAnalysis.getPercentSpaceUsed(), currRating));
            
            // Reject this aggregate if it is user defined (want to keep it)
            if (aggregate.getRecommendedBy() == AggregateRecommendedByEnum.USER) {
                sb.append(" user  ");
                
            } else if (currRating > bestRating) {
                bestRating = currRating;
                bestAggregateToDelete = aggregate;
                sb.append(" best  ");
            } else {
                sb.append("       ");
            }
            sb.append(aggregate.getName());
            sb.append('\n');
        }
        
        INFO_LOGGER.log(sb.toString());
        return bestAggregateToDelete;
    }
    

    /**
     * Given a set of queries return the queries that have a known cardinality
     * @param queries to chose from
     * @return a list of queries that have a known cardinaltiy.
     */
    private List<Aggregate> getQueriesWhoseCardinalityIsKnown(List<Aggregate> queries) {

        List<Aggregate> queriesWhoseCardinalityIsKnown = new ArrayList<Aggregate>();
        
        for (Aggregate query : queries) {
            SliceCombination sliceId = query.getSliceId();
            if (cubeCardinalityMetrics.isSliceCardinalityKnown(sliceId)) {
                // Queries are tagged AUTONOMIC with cardinality and size filled in as a side
                // effect. The unknown-cardinality check relies on this too, since it calls this
                // method.
                query.setAggregateAdvisor(aggregateAdvisor);
                query.setRecommendedBy(AggregateRecommendedByEnum.AUTONOMIC);
                long cardinality = cubeCardinalityMetrics.getSliceCardinality(sliceId);
                query.setCardinality(cardinality);
                
                long inMemorySpaceForCandidate = aggregateAdvisor.estimateInMemoryAggregateSize(query);
                query.setEstimatedSize(inMemorySpaceForCandidate);
                queriesWhoseCardinalityIsKnown.add(query);
            } 
        }
        
        return queriesWhoseCardinalityIsKnown;
    }

    
    /**
     * Given a set of queries return the queries that have an unknown cardinality
     * @param queries to chose from
     * @return a list of queries that have an unknown cardinality.
     */
    private List<Aggregate> getQueriesWhoseCardinalityIsNotKnown(List<Aggregate> queries) {

        // Get the queries whose cardinality is known and then find those that are not
        List<Aggregate> queriesWhoseCardinalityIsKnown = getQueriesWhoseCardinalityIsKnown(queries);
        
        List<Aggregate> queriesWhoseCardinalityIsNotKnown = new ArrayList<Aggregate>();
        queriesWhoseCardinalityIsNotKnown.addAll(queries);
        // The known queries are the same objects, so removeAll leaves exactly those without a
        // cached slice cardinality.
        queriesWhoseCardinalityIsNotKnown.removeAll(queriesWhoseCardinalityIsKnown);
        
        return queriesWhoseCardinalityIsNotKnown;
    }
    

    /**
     * Trace the cardinalities of the slices above and below each query's slice so that it can be checked
     * that the cardinalities are nested (e.g. query1 cardinality <= query2 cardinality).
     * @param queries to chose from
     */
    private void checkQueryCardinalities(List<Aggregate> queries) {

        StringBuilder sb = new StringBuilder();
        sb.append(AdvisorTrace.heading("Check query cardinalities"));
            
        for (Aggregate query : queries) {
            
            SliceCombination sliceId = query.getSliceId();
            sb.append(String.format("%nslice id = %s%n", sliceId.valueToString()));
            
            // Look at higher slices
            List<SliceCombination> aboveSliceIds = cubeCardinalityMetrics.getSliceCardinalityIdsAbove(sliceId);
            for (SliceCombination aboveSliceId : aboveSliceIds) {
                sb.append(String.format("higher slice: id = %s, cardinality = %,d %n", aboveSliceId.valueToString(), cubeCardinalityMetrics.getSliceCardinality(aboveSliceId)));
            }
            
            // Look at lower slices
            List<SliceCombination> belowSliceIds = cubeCardinalityMetrics.getSliceCardinalityIdsBelow(sliceId);
            for (SliceCombination belowSliceId : belowSliceIds) {
                sb.append(String.format("lower slice: id = %s, cardinality = %,d %n", belowSliceId.valueToString(), cubeCardinalityMetrics.getSliceCardinality(belowSliceId)));
            }
        }
            
        INFO_LOGGER.log(LogLevel.TRACE, sb.toString());
    }
    
    
    /**
     * Get the cardinality for as many queries as possible within the performance parameters.
     * @param queries from which to chose
     */
    private void getMoreQueryCardinalities(List<Aggregate> queries) {

        List<Aggregate> candidateQueries = new ArrayList<Aggregate>(queries);

        // Limit the number of Get Slice Cardinality calls made.
        int maxSliceCardinalityCalls = ConfigurationValues.getZeroOrPositiveInt("qsAdvisorMaxGetSliceCardinalityCallsWhenAdjustingAggregates",
                                                                                MAX_GET_SLICE_CARDINALITY_CALLS_WHEN_ADJUSTING_AGGREGATES);
        // Each pass uses up one allowed call even when no query is left to pick. The removal stops
        // the same query being chosen twice.
        for (int i = 1; i <= maxSliceCardinalityCalls; i++) {
            
            Aggregate queryToGetSliceCardinalityOf = getBestQueryToGetCardinalityFor(candidateQueries);
            if (queryToGetSliceCardinalityOf != null) {
                getQueryCardinality(queryToGetSliceCardinalityOf);
                candidateQueries.remove(queryToGetSliceCardinalityOf);
            }
        }
    }
    
    
    /**
     * Get the cardinality for the specified query.
     * @param query to set the cardinality for
     */
    private void getQueryCardinality(Aggregate query) {

        // The maximum slice cardinality is set first so that improveCardinalityEstimate starts
        // from an upper bound.
        long maxCardinality = aggregateAdvisor.getMaxSliceCardinality(query);
        query.setCardinality(maxCardinality);
        aggregateAdvisor.improveCardinalityEstimate(query, "AutonomicStrategy");
        
        // Remember that this cardinality was retrieved 
        if (query.getCardinality() == maxCardinality) {
            cubeCardinalityMetrics.setEstimatedSliceCardinality(query.getSliceId(), maxCardinality);
        }
        
        // Size is estimated after the final cardinality is known, since the estimate depends on
        // it.
        long estimatedSize = aggregateAdvisor.estimateInMemoryAggregateSize(query);
        query.setEstimatedSize(estimatedSize);
    }
            
    
    /**
     * Pick one query from the list of queries that should next have the Get Slice Cardinality call made in order to
     * estimate its cardinality.  Getting the cardinality is very expensive, so the query with the most
     * weighted hits is picked.
     * 
     * @param queries to chose from
     * @return the query that should next have the Get Slice Cardinality call made in order to
     * estimate its cardinality, or null if none has any weighted hits.
     */
    private Aggregate getBestQueryToGetCardinalityFor(List<Aggregate> queries) {
        
        // Pick the query that has the most weighted query hits
        Aggregate bestQuery = null;
        double bestWeightedHitCount = 0.0;
        
        for (Aggregate query : queries) {
            
            // The comparison is strict and starts at 0.0, so queries with zero weighted hits are
            // never chosen. On equal counts the first query in the list wins.
            if (query.getWeightedHitCount() > bestWeightedHitCount) {
                bestQuery = query;
                bestWeightedHitCount = query.getWeightedHitCount();
            }
        }
        
        return bestQuery;
    }

    
    /**
     * Get the query information.  This information retrieved from either files provided
     * by a test or the query summary from the cube cache.
     * @return the query information
     */
    private QuerySummaryInfoLog getQuerySummaryInfoLog() {

        QuerySummaryInfoLog querySummaryInfoLog = null;
        
        // Any value of the system property, even an empty one, switches to the test-provided file.
        if (System.getProperty(USE_QUERY_SUMMARY_PROVIDED_BY_TEST_JVM_PARAM) == null) {
            querySummaryInfoLog = aggregateAdvisor.getQuerySummaryInfoLog();
        } else {
            INFO_LOGGER.log(AdvisorTrace.majorHeading("Use query summary provided by test file"));
            
            try {
                querySummaryInfoLog = QuerySummaryFileUtility.readQuerySummaryFileProvidedByTest(metaCube);
            } catch (Exception ex) {
                // On a read failure the summary stays null and is passed to the analysis as null.
                INFO_LOGGER.log("Error reading query summary file");
            } 
        }
        
        if (querySummaryInfoLog != null) {
            INFO_LOGGER.log(AdvisorTrace.heading("Query summary collection - original") + 
                            AdvisorTrace.formatQuerySummary(querySummaryInfoLog));
            
            // As an optimization, if only in-database aggregates should be used, prune out queries that
            // aren't covered by these in-database aggregates.  This way the analysis will be done based only on those queries
            // that are important for the in-memory aggregates that are to be generated.
            // Don't do this if in-database aggregates are to be created since these aggregates should be targeted for the
            // original set of queries.
            
            boolean shouldPrune = advisorRequestParameters.isInMemoryAggregatesMustMatchInDatabaseAggregates() && 
                                             !advisorRequestParameters.isInDatabaseAggregatesRequested();
            
            if (shouldPrune) {
                QuerySummaryInfoLog newQuerySummaryInfoLog = pruneQuerySummaryToMatchInDatabaseAggregates(querySummaryInfoLog);
                INFO_LOGGER.log(AdvisorTrace.heading("Query summary collection - pruned") + 
                        AdvisorTrace.formatQuerySummary(newQuerySummaryInfoLog));
                querySummaryInfoLog = newQuerySummaryInfoLog;
            }
        }
        
        return querySummaryInfoLog;
    }
    

    /**
     * If only in-database aggregates are to be leveraged then prune the specified query summary information based on the available in-database aggregates.
     * @param oldQuerySummaryInfoLog input query summary info log to prune
     * @return the pruned query summary information log
     */
    private QuerySummaryInfoLog pruneQuerySummaryToMatchInDatabaseAggregates(QuerySummaryInfoLog oldQuerySummaryInfoLog) {
        
        List<QuerySummaryInfo> oldQuerySummaryInfos = oldQuerySummaryInfoLog.getQuerySummaryInfos();
        List<QuerySummaryInfo> newQuerySummaryInfos = new ArrayList<QuerySummaryInfo>();
        
        for (QuerySummaryInfo oldQuerySummaryInfo : oldQuerySummaryInfos) {
            try {
                QuerySummaryInfo newQuerySummaryInfo = pruneQuerySummaryToMatchInDatabaseAggregates(oldQuerySummaryInfo, existingDatabaseAggregates);
                // A null result means the query was pruned away. A query that throws is also
                // dropped after being logged.
                if (newQuerySummaryInfo != null) {
                    newQuerySummaryInfos.add(newQuerySummaryInfo);
                }
            } catch (Exception ex) {
                INFO_LOGGER.log("Error processing query summary info");
            } 
        }
        
        return new QuerySummaryInfoLog(newQuerySummaryInfos);
    }
    
    
    /**
     * Get the potential in-memory portion of the query such that it only has additive measures
     * covered by the in-database aggregates.
     * @param oldQuerySummaryInfo the query summary info to prune
     * @param databaseAggregates in-database aggregates available to potentially satisfy the query
     * @return if the query can potentially be satisfied by an in-memory aggregate then return the in-memory portion of the query; otherwise null. 
     */
    public QuerySummaryInfo pruneQuerySummaryToMatchInDatabaseAggregates(QuerySummaryInfo oldQuerySummaryInfo, List<Aggregate> databaseAggregates) {
        
        QuerySummaryInfo newQuerySummaryInfo = null;
        
        // Get the cube's additive measures that are covered by the database aggregates and the level of combined database aggregates
        Set<String> measuresInDatabaseAggregatesAtSameSlice = new HashSet<String>();
        Set<String> measuresInDatabaseAggregatesAtDeeperSlice = new HashSet<String>();
        
        SliceCombination querySummaryInfoSliceId = generateSliceIdFromQuerySummaryInfo(oldQuerySummaryInfo);
        
        // If there is a database aggregate at the same level as the query summary measure then find its coverage
        for (Aggregate databaseAggregate : databaseAggregates) {
            
            SliceCombination databaseAggregateSliceId = databaseAggregate.getSliceId();
            List<String> measures = AdvisorUtils.getMeasureNames(databaseAggregate.getMeasures());
                    
            // An aggregate at exactly the query's slice only counts toward coverage. A query is
            // kept only if some measure is covered solely by a deeper aggregate.
            if (databaseAggregateSliceId.isEqual(querySummaryInfoSliceId)) {
                measuresInDatabaseAggregatesAtSameSlice.addAll(measures);
            } else if (databaseAggregateSliceId.isCovered(querySummaryInfoSliceId)) {
                measuresInDatabaseAggregatesAtDeeperSlice.addAll(measures);
            }
        }
        
        Set<String> measuresInDatabaseAggregatesAtSameOrDeeperSlice = new HashSet<String>();
        measuresInDatabaseAggregatesAtSameOrDeeperSlice.addAll(measuresInDatabaseAggregatesAtSameSlice);
        measuresInDatabaseAggregatesAtSameOrDeeperSlice.addAll(measuresInDatabaseAggregatesAtDeeperSlice);
       
        // The query is of interest if it has measures covered by a database aggregate at the same or a deeper slice
        List<String> cubeAdditiveMeasures = AdvisorUtils.getMeasureNames(aggregateAdvisor.getAdditiveMeasures());
        List<String> oldQueryMeasures = oldQuerySummaryInfo.getMeasureNames();
        
        Set<String> newQueryMeasures = new HashSet<String>(oldQueryMeasures);
        // Only additive measures are kept, and only those that some same-or-deeper database
        // aggregate carries.
        newQueryMeasures.retainAll(cubeAdditiveMeasures);
        newQueryMeasures.retainAll(measuresInDatabaseAggregatesAtSameOrDeeperSlice);
        
        // The query is of interest if it has at least one measure covered by a database aggregate at a deeper slice
        Set<String> newQueryMeasuresCoveredByDatabaseAggregatesAtDeeperSliceOnly = new HashSet<String>(newQueryMeasures);
        newQueryMeasuresCoveredByDatabaseAggregatesAtDeeperSliceOnly.removeAll(measuresInDatabaseAggregatesAtSameSlice);
        // A query whose measures are all met at the same slice, or not covered at all, is dropped
        // by returning null.
        if (!newQueryMeasuresCoveredByDatabaseAggregatesAtDeeperSliceOnly.isEmpty()) {
            newQuerySummaryInfo = new QuerySummaryInfo(oldQuerySummaryInfo.getLevelNames());
            newQuerySummaryInfo.setExecutionCount(oldQuerySummaryInfo.getExecutionCount());
            newQuerySummaryInfo.setWeightedExecutionCount(oldQuerySummaryInfo.getWeightedExecutionCount());
            // Execution time is added to the new, empty summary, which copies the original time.
            newQuerySummaryInfo.incrementExecutionTime(oldQuerySummaryInfo.getExecutionTime());
            
            // Hit counts are carried over only for the retained measures, so the pruned query
            // drops the others.
            for (String measureName : newQueryMeasures) {
                newQuerySummaryInfo.setMeasureHitCount(measureName, oldQuerySummaryInfo.getMeasureHitCount(measureName));
            }
        }
        
        return newQuerySummaryInfo;
    }
    
    
    /**
     * Generate a slice id from the query summary information.  The query summary information can only specify measures and levels
     * (where there is one per hierarchy).
     * @param querySummaryInfo query summary information to convert to a slice id
     * @return a slice id for the query summary information
     */
    private SliceCombination generateSliceIdFromQuerySummaryInfo(QuerySummaryInfo querySummaryInfo) {
        
        // Create a temporary aggregate so it can be used to generate the slice id
        Aggregate aggregate = new Aggregate(metaCube);
        for (String measureName : querySummaryInfo.getMeasureNames()) {
            aggregate.addMeasure(AdvisorUtils.getMetaMeasure(metaCube, measureName)); 
        }
        
        List<String> levelNames = querySummaryInfo.getLevelNames();
        
        // Look at each level and set the aggregate level to match
        int hierarchyIndex = -1;
        for (ROLAPMetaDimension dimension : metaCube.getDimensions()) {

            for (ROLAPMetaHierarchy hierarchy : metaCube.getHierarchies(dimension)) {
                
                // The level list is indexed by hierarchy position across all dimensions in
                // metaCube order. It must therefore hold one entry per hierarchy in that same
                // order. A null entry leaves that hierarchy's level unchanged.
                hierarchyIndex++;
                String levelName = levelNames.get(hierarchyIndex);
                if (levelName != null) {
                    aggregate.setLevel(dimension.getName(), hierarchy.getName(), levelName);
                }
            }
        }
        
        return aggregate.getSliceId();
    }

    
    /**
     * Fills existingDatabaseAggregates with the in-database aggregates
     * that we are leveraging when computing in-memory aggregates.
     */
    private void determineExistingDatabaseAggregatesToLeverage() {
               
        for (ExistingInDatabaseAggregate existingAggregate : aggregateAdvisor.getExistingInDatabaseAggregates()){
            // Existing aggregates with filtering are never leveraged.
            if (!existingAggregate.hasFiltering()) {
                Aggregate aggregate = createAggregateFromExistingAggregate(existingAggregate);
                existingDatabaseAggregates.add(aggregate);
            }
        }
        
        // Replace the aggregates with what the test provides
        if (!aggregateAdvisor.getUnitTestParameters().getExistingDatabaseAggregates().isEmpty()) {
            existingDatabaseAggregates.clear();
            existingDatabaseAggregates.addAll(aggregateAdvisor.getUnitTestParameters().getExistingDatabaseAggregates());
        }
        
        for (Aggregate existingDatabaseAggregate : existingDatabaseAggregates) {
            // Every leveraged aggregate, including test-provided ones, is tagged EXISTING and tied
            // to this advisor.
            existingDatabaseAggregate.setRecommendedBy(AggregateRecommendedByEnum.EXISTING);
            existingDatabaseAggregate.setAggregateAdvisor(aggregateAdvisor);
        }
        
        INFO_LOGGER.log(AdvisorTrace.heading("Existing database aggregates that will be considered") + 
                        AdvisorTrace.formatAggregates(existingDatabaseAggregates));
    }
    
    
    /**
     * Create an Aggregate from an existingAggregate
     * @param existingAggregate to work from
     * @return an aggregate from an existingAggregate
     */
    private Aggregate createAggregateFromExistingAggregate(ExistingInDatabaseAggregate existingAggregate){
        
        SliceCombination sliceId = new SliceCombination();
        // The slice starts from a copy of the optimization region, reset by first(). Hierarchies
        // that the existing aggregate does not name keep that starting level.
        sliceId.copy(aggregateAdvisor.getOptimizationRegion());
        sliceId.first();
        
        Aggregate aggregate = Aggregate.createAggregateForSliceId(metaCube, sliceId);

        for (ROLAPMetaDimension dimension : metaCube.getDimensions()) {

            for (ROLAPMetaHierarchy hierarchy : metaCube.getHierarchies(dimension)) {
                
                String levelName = existingAggregate.getLevelName(dimension.getName(), hierarchy.getName());
                if (levelName != null) {
                    aggregate.setLevel(dimension.getName(), hierarchy.getName(), levelName);
                }
            }
        }
        
        aggregate.addMeasures(existingAggregate.getMeasureNames());
        aggregate.setName(existingAggregate.getName());
        
        return aggregate;
    }
}
