package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor;

import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log.QuerySummaryInfo;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log.QuerySummaryInfoLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaMeasure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Analysis for determining the effectiveness of a set of aggregates using
 * historical query summary information by matching the planned set of aggregates
 * to historical queries.
 * 
 */
public class QueryMatchingAnalysis
{
    // Fields.
    
    /**
     * The meta cube.
     */
    private ROLAPMetaCube metaCube;
    
    /**
     * Associated AggregateAdvisor
     */
    private AggregateAdvisor aggregateAdvisor;

    /**
     * Space allowed for in-memory aggregates in cells.
     */
    private long spaceLimit;
    
    /**
     * Query summary information from logging for analysis.
     */
    private QuerySummaryInfoLog querySummaryInfoLog;
    
    /**
     * The set of aggregates to analyze.
     */
    private List<Aggregate> aggregates = new ArrayList<Aggregate>();
    
    /**
     * The set of generated queries from query summary information for analysis.
     */
    private List<Aggregate> queries = new ArrayList<Aggregate>();
    
    /**
     * The unmatched queries.
     */
    private List<Aggregate> unmatchedQueries = new ArrayList<Aggregate>();

    /**
     * The total number of queries run.
     */
    private long numberOfQueriesRun;
    
    /**
     * The number of queries able to match the set of aggregates.
     */
    private long numberOfQueriesMatched;
    
    /**
     * The total number of weighted queries run.
     */
    private double numberOfWeightedQueriesRun;
    
    /**
     * The number of weighted queries able to match the set of aggregates.
     */
    private double numberOfWeightedQueriesMatched;

    /**
     * Map of rated aggregates containing rated aggregates for each aggregate.
     * Will be populated when the set of aggregates to analyze are known.
     * Key is slice id.
     */
    private HashMap<String,RatedAggregate> ratedAggregates = new HashMap<String,RatedAggregate>();
    
    // Constructors.

    /**
     * Creates a query match analysis for the specified cube.
     * 
     * @param theMetaCube The metadata cube.
     * @param theAggregateAdvisor Calling AggregateAdvisor
     */
    public QueryMatchingAnalysis(ROLAPMetaCube theMetaCube, AggregateAdvisor theAggregateAdvisor)
    {
        metaCube = theMetaCube;
        aggregateAdvisor = theAggregateAdvisor;
        // The limit is read once at construction, so later changes to the advisor's limit do not
        // affect the space percentages reported here.
        spaceLimit = aggregateAdvisor.getInMemoryAggregatesLimit();
    }

    // Public methods.

    /**
     * Sets the query summary information log to use in the analysis.
     * 
     * @param theQuerySummaryInfoLog The query summary information to analyze.
     */
    public void setQuerySummary(QuerySummaryInfoLog theQuerySummaryInfoLog)
    {
        querySummaryInfoLog = theQuerySummaryInfoLog;
        
        // Queries must be regenerated before matching because the analysis walks the query list;
        // calling setAggregates later reruns only the matching step against these queries.
        generateQueriesFromSummary();
        analyzeQueryToAggregateMatching();
    }

    /**
     * Generates the set of queries to use for analysis from the query summary
     * information.
     */
    private void generateQueriesFromSummary()
    {
        // Clearing first keeps repeated calls from accumulating queries from earlier logs.
        queries.clear();
        
        List<QuerySummaryInfo> querySummaryInfos = querySummaryInfoLog.getQuerySummaryInfos();
        for (QuerySummaryInfo querySummaryInfo : querySummaryInfos)
        {
            Aggregate query = generateQueryAggregateFromQuerySummaryInfo(querySummaryInfo);
            // A null query means no measure in the summary is supported, so it is left out of both
            // the run and matched totals.
            if (query != null)
            {
                // Set hit counts for query
                query.setHitCount(querySummaryInfo.getExecutionCount());
                query.setWeightedHitCount(querySummaryInfo.getWeightedExecutionCount());
                
                queries.add(query);
            }
        }
    }
    
    /**
     * Sets the aggregates to use in the query to aggregate matching analysis.
     * 
     * @param theAggregates The aggregates to use in analyzing query match.
     */
    public void setAggregates(List<Aggregate> theAggregates)
    {
        aggregates.clear();
        // The list is copied, so later changes to the caller's list do not alter the analysis
        // until setAggregates is called again.
        aggregates.addAll(theAggregates);

        // Create new rated aggregates.
        ratedAggregates.clear();
        for (Aggregate aggregate : aggregates)
        {
            // Generate rated aggregate
            RatedAggregate ratedAggregate = new RatedAggregate(aggregate);
            
            // Add to map.
            ratedAggregates.put(generateSliceKey(aggregate.getSliceId()), ratedAggregate);
        }
        
        // Hit counts of the new rated aggregates start at zero, so matching must rerun here to
        // fill them in.
        analyzeQueryToAggregateMatching();
    }

    /**
     * Analyzes the match between the query set and the aggregates set.
     */
    private void analyzeQueryToAggregateMatching()
    {
        // All totals are reset so that each call reflects only the current queries and aggregates
        // rather than adding to earlier runs.
        unmatchedQueries.clear();
        numberOfQueriesRun = 0;
        numberOfQueriesMatched = 0;
        numberOfWeightedQueriesRun = 0;
        numberOfWeightedQueriesMatched = 0;
        for (RatedAggregate ratedAggregate : ratedAggregates.values())
        {
            ratedAggregate.incrementHits(-ratedAggregate.getHits());
            ratedAggregate.incrementWeightedHits(-ratedAggregate.getWeightedHits());
        }
        for (Aggregate query : queries)
        {
            // Increment query run counts.
            numberOfQueriesRun += query.getHitCount();
            numberOfWeightedQueriesRun += query.getWeightedHitCount();
            
            // Get matching aggregate that the engine would choose.
            Aggregate matchedAggregate = AggregateUtils.getInMemoryAggregateEngineWillUseForQuery(query, aggregates);
            if (matchedAggregate != null)
            {
                // Increment query counts hit.
                numberOfQueriesMatched += query.getHitCount();
                numberOfWeightedQueriesMatched += query.getWeightedHitCount();
                
                // Look up rated aggregate and increment hits.
                String key = generateSliceKey(matchedAggregate.getSliceId());
                // This lookup relies on every aggregate the engine can return having been
                // registered in setAggregates under the same slice key.
                RatedAggregate ratedAggregate = ratedAggregates.get(key);
                
                // Increment count of hits for aggregate.
                ratedAggregate.incrementHits(query.getHitCount());
                
                // Increment weighted count of hits for aggregate.
                ratedAggregate.incrementWeightedHits(query.getWeightedHitCount());
            }
            else
            {
                // The query did not match an aggregate.
                unmatchedQueries.add(query);
            }
        }
    }
    
    /**
     * Gets the rating of the set of aggregates as a percentage (based on
     * weighted query hits).
     * 
     * @return The rating of the set of aggregates as a percentage.
     */
    public double getRating()
    {
        return getPercentOfWeightedQueriesMatched();
    }
    
    /**
     * Gets the percent of queries that match aggregates in the set.
     * 
     * @return The percent of queries that match aggregates in the set.
     */
    public double getPercentOfQueriesMatched()
    {
        // Example: 30 matched hits out of 120 run gives 25 percent.
        return AdvisorUtils.getPercentage(numberOfQueriesMatched, numberOfQueriesRun);
    }
    
    /**
     * Gets the percent of weighted queries that match aggregates in the set.
     * 
     * @return The percent of weighted queries that match aggregates in the set.
     */
    public double getPercentOfWeightedQueriesMatched()
    {
        return AdvisorUtils.getPercentage(numberOfWeightedQueriesMatched, numberOfWeightedQueriesRun);
    }
    
    /**
     * Gets the percent of provided space used by the aggregate set.
     * 
     * @return The percent of provided space used by the aggregate set.
     */
    public double getPercentSpaceUsed()
    {
        // Size and limit are both in cells; a half-full limit of 1,000,000 cells with 500,000 used
        // gives 50 percent.
        return AdvisorUtils.getPercentage(getAggregatesSize(), spaceLimit);
    }
    
    /**
     * Returns the total size of all the aggregates in cells.
     * 
     * @return The total size of all the aggregates in cells.
     */
    private long getAggregatesSize()
    {
        return AggregateUtils.getAggregatesSize(aggregates);
    }
    
    /**
     * Gets the generated query aggregate list.
     * 
     * @return The list of queries. 
     */
    public List<Aggregate> getQueries()
    {
        return queries;
    }
    
    /**
     * Gets the queries that did not match an aggregate.
     * 
     * @return The list of unmatched queries. 
     */
    public List<Aggregate> getUnmatchedQueries()
    {
        return unmatchedQueries;
    }
    
    /**
     * Gets the non-user aggregate (based on its percentage of weighted query hits)
     * that has the lowest rating.
     * 
     * @return The aggregate with the lowest rating of all non-user aggregates.
     */
    public Aggregate getLowestRatedNonUserAggregate()
    {
        Aggregate worstAggregate = null;
        // The starting value is ignored because the first candidate always replaces it through the
        // null check.
        double worstRating = 0;
        
        for (RatedAggregate ratedAggregate : ratedAggregates.values())
        {
            Aggregate aggregate = ratedAggregate.getAggregate(); 
            // Aggregates recommended by the user are never chosen, so the result is null when
            // every aggregate is a user one or the set is empty.
            if (aggregate.getRecommendedBy() != AggregateRecommendedByEnum.USER)
            {
                // Get rating of aggregate.
                double currentRating = getRating(ratedAggregate);
                
                // Strict less-than keeps the first aggregate met on ties, and HashMap iteration
                // order decides which one that is.
                if ((worstAggregate == null) ||
                    (currentRating < worstRating))
                {
                    // First aggregate or lowest rating so far.
                    worstAggregate = aggregate;
                    worstRating = currentRating;
                }
            }
        }
        
        return worstAggregate;
    }
    
    /**
     * Gets the rating for the specified aggregate as a percentage.
     * 
     * @param ratedAggregate The rated aggregate.
     * 
     * @return The rating.
     */
    private double getRating(RatedAggregate ratedAggregate)
    {
        // NOTE: Using weighted percent of queries hitting an aggregate.
        return AdvisorUtils.getPercentage(ratedAggregate.getWeightedHits(), numberOfWeightedQueriesRun);
    }
    
    /**
     * Compute aggregate rating as a non-ratio between percent of queries hitting
     * aggregate and percent of total space the aggregate uses.
     * 
     * @param pctMatchedQueriesHittingThisAggregate
     * @param pctProvidedSpaceUsedByAggregate
     * 
     * @return The rating.
     */
    private double getRatingAsNonRatio(double pctMatchedQueriesHittingThisAggregate,
            double pctProvidedSpaceUsedByAggregate)
    {
        // Example: 40 percent of queries and 10 percent of space gives 30; negative values mean
        // the space share exceeds the query share.
        return pctMatchedQueriesHittingThisAggregate - pctProvidedSpaceUsedByAggregate;
    }    
    
    /**
     * Compute aggregate rating as a ratio between percent of queries hitting
     * aggregate and percent of total space the aggregate uses.
     * 
     * @param pctMatchedQueriesHittingThisAggregate
     * @param pctProvidedSpaceUsedByAggregate
     * 
     * @return The rating.
     */
    private double getRatingAsRatio(double pctMatchedQueriesHittingThisAggregate,
            double pctProvidedSpaceUsedByAggregate)
    {
        double rating = 0;
        
        // Zero space yields a rating of zero instead of dividing by zero; example: 40 percent over
        // 10 percent gives 4.
        if (pctProvidedSpaceUsedByAggregate > 0)
        {
            rating = pctMatchedQueriesHittingThisAggregate / pctProvidedSpaceUsedByAggregate;
        }
        
        return rating;
    }

    /** Comparator of two rated aggregates. Orders aggregates
     * by descending weighted hit count order. */
    static final Comparator<RatedAggregate> DESCENDING_WEIGHTED_HIT_ORDER =
        new Comparator<RatedAggregate>() 
    {
        @Override
        public int compare(RatedAggregate agg1, RatedAggregate agg2) 
        {
          // Explicit comparisons avoid subtracting doubles, whose difference could not be returned
          // directly as an int.
          if (agg1.getWeightedHits() < agg2.getWeightedHits()) 
          {
            return 1;
          } 
          else if (agg1.getWeightedHits() > agg2.getWeightedHits())
          {
            return -1;
          }
          
          return 0;
        }
    };

    // Private methods.

    /**
     * Generates a query aggregate (from query summary information) to represent
     * the specifics of the actual query.
     * 
     * NOTE: Caller sets execution counts as desired.
     * 
     * @param querySummaryInfo The summary information from query logs.
     * 
     * @return The query aggregate.
     */
    private Aggregate generateQueryAggregateFromQuerySummaryInfo(QuerySummaryInfo querySummaryInfo)
    {
        // Generate a new query aggregate that represents the summary info.
        Aggregate aggregate = new Aggregate(metaCube);
        
        // Add by measures in query.
        for (String measureName : querySummaryInfo.getMeasureNames())
        {
            ROLAPMetaMeasure measure = AdvisorUtils.getMetaMeasure(metaCube, measureName);
            if (aggregateAdvisor.isMeasureSupported(measure))
            {
                aggregate.addMeasure(measure);
            }
        }
        
        // If the query has no supported measures, do not include it.
        if (aggregate.getMeasures().isEmpty())
        {
            return null;
        }
        
        // Set levels for each hierarchy.
        List<String> levelNames = querySummaryInfo.getLevelNames();
        // The level list is assumed to hold one entry per hierarchy in the same dimension and
        // hierarchy order the cube returns; a shorter list throws IndexOutOfBoundsException.
        int hierarchyIndex = -1;
        for (ROLAPMetaDimension dimension : metaCube.getDimensions())
        {
            for (ROLAPMetaHierarchy hierarchy : metaCube.getHierarchies(dimension))
            {
                hierarchyIndex++;
                
                String levelName = levelNames.get(hierarchyIndex);
                
                // A null level name leaves that hierarchy unset on the query aggregate.
                if (levelName != null)
                {
                    // Set level for hierarchy.
                    aggregate.setLevel(dimension.getName(), hierarchy.getName(), levelName);
                }
            }
        }

        // Set the descriptive name.
        aggregate.setName(aggregate.generateDescriptiveName());
        
        return aggregate;
    }
    
    /**
     * Generates a key to use as a hash into the map of aggregates.
     * 
     * @param sliceId The slice id.
     * 
     * @return The key for the slice.
     */
    private String generateSliceKey(SliceCombination sliceId)
    {
        return sliceId.valueToString();
    }
    
    /**
     * Returns a formatted summary of the match of queries to set of aggregates.
     * 
     * @return The formatted query to aggregate matching summary.
     */
    public String formatQueryToAggregateMatchingSummary()
    {
        String fmt = "Aggregate summary:  %d aggregates.  %.2f pct of weighted queries match (%,.0f of %,.0f)." +
            "  %.2f pct of queries match (%,d of %,d).  %.2f pct of space used (%,d of %,d).";
        
        return String.format(fmt,
            ratedAggregates.size(),
            getPercentOfWeightedQueriesMatched(), numberOfWeightedQueriesMatched, numberOfWeightedQueriesRun,
            getPercentOfQueriesMatched(), numberOfQueriesMatched, numberOfQueriesRun,
            getPercentSpaceUsed(), getAggregatesSize(), spaceLimit);
    }
    
    /**
     * Returns a formatted query to aggregate matching.
     * 
     * @return The formatted query to aggregate matching.
     */
    public String formatQueryToAggregateMatching()
    {
        StringBuilder sb = new StringBuilder();
        
        sb.append(AdvisorTrace.heading("Query to aggregate matching"));
        sb.append(formatQueryToAggregateMatchingSummary() + '\n' + '\n');
        
        for (Aggregate query : queries)
        {
            // Get matching aggregate that the engine would choose.
            Aggregate matchedAggregate = AggregateUtils.getInMemoryAggregateEngineWillUseForQuery(query, aggregates);
            if (matchedAggregate != null)
            {
                sb.append(String.format("Query [%s] matches aggregate [%s] which has %,d cells%n",
                    query.getName(),
                    matchedAggregate.getName(),
                    matchedAggregate.getNumberOfCells()));
            }
            else
            {
                sb.append(String.format("Query [%s] does not match an aggregate%n",
                    query.getName()));
            }
        }
        
        return sb.toString();
    }
    
    /**
     * Returns a formatted list of aggregates and their relative usage and value.
     * 
     * @return The formatted list of aggregates and their relative usage and value.
     */
    public String formatAggregateUsage()
    {
        StringBuilder sb = new StringBuilder();
        
        sb.append(AdvisorTrace.heading("Aggregates sorted by query matching benefit"));
        sb.append(formatQueryToAggregateMatchingSummary() + '\n' + '\n');
        
        List<RatedAggregate> sortedRatedAggregates = new ArrayList<RatedAggregate>();
        sortedRatedAggregates.addAll(ratedAggregates.values());
        // Sorting a copy leaves the map untouched; ties keep their copied order because the sort
        // is stable.
        Collections.sort(sortedRatedAggregates, DESCENDING_WEIGHTED_HIT_ORDER);
        
        sb.append(String.format("%12s %12s %6s %6s %6s %15s %15s %6s %6s %6s %s %s %n",
            "WHits",
            "Hits",
            "WHits%",
            "Qry %",
            "Hit %",
            "Cardinality",
            "Size",
            "Size %",
            "Q%-S%",
            "Q%/S%",
            "Slice Id",
            "Name"));
        
        for (RatedAggregate ratedAggregate : sortedRatedAggregates)
        {
            Aggregate aggregate = ratedAggregate.getAggregate();
            
            long aggregateHitCount = ratedAggregate.getHits();
            double aggregateWeightedHitCount = ratedAggregate.getWeightedHits();
            
            // Compute percent of weighted queries hitting this aggregate.
            double pctWeightedQueriesHittingThisAggregate =
                AdvisorUtils.getPercentage(aggregateWeightedHitCount, numberOfWeightedQueriesRun);
            
            // Compute percent of queries hitting this aggregate.
            double pctQueriesHittingThisAggregate =
                AdvisorUtils.getPercentage(aggregateHitCount, numberOfQueriesRun);
            
            // Compute percent of matched queries hitting this aggregate.
            double pctMatchedQueriesHittingThisAggregate =
                AdvisorUtils.getPercentage(aggregateHitCount, numberOfQueriesMatched);
            
            // Compute percent of space this aggregate uses.
            double pctAggregateSizeOfProvidedSpace =
                AdvisorUtils.getPercentage(aggregate.getEstimatedSize(), spaceLimit);
            
            // Compute the aggregate rating as non-ratio and as ratio.
            double ratingAsNonRatio = getRatingAsNonRatio(pctQueriesHittingThisAggregate,
                pctAggregateSizeOfProvidedSpace);
            // Both ratings use the share of all queries run, not the share of matched queries
            // shown in the Hit % column.
            double ratingAsRatio = getRatingAsRatio(pctQueriesHittingThisAggregate,
                pctAggregateSizeOfProvidedSpace);
            
            sb.append(String.format("%,12.2f %,12d %6.2f %6.2f %6.2f %,15d %,15d %6.2f %6.2f %6.2f %s %s %n",
                aggregateWeightedHitCount,
                aggregateHitCount,
                pctWeightedQueriesHittingThisAggregate,
                pctQueriesHittingThisAggregate,
                pctMatchedQueriesHittingThisAggregate,
                aggregate.getCardinality(),
                aggregate.getEstimatedSize(),
                pctAggregateSizeOfProvidedSpace,
                ratingAsNonRatio,
                ratingAsRatio,
                aggregate.getSliceId().valueToString(),
                aggregate.getName()));
        }

        return sb.toString();
    }

// Inner classes.
    
    private class RatedAggregate
    {
        private Aggregate aggregate;
        private long hits;
        private double weightedHits;
        
        /**
         * Creates a rated aggregate using the specified aggregate.
         * 
         * @param theAggregate The aggregate to rate.
         */
        RatedAggregate(Aggregate theAggregate)
        {
            aggregate = theAggregate;
        }

        /**
         * Gets the aggregate.
         * 
         * @return The aggregate.
         */
        public Aggregate getAggregate()
        {
            return aggregate;
        }

        /**
         * Gets the aggregate hits.
         * 
         * @return The aggregate hits.
         */
        public long getHits()
        {
            return hits;
        }

        /**
         * Increments hits for the aggregate by the specified amount.
         * 
         * @param theHits The amount to increment hits.
         */
        public void incrementHits(long theHits)
        {
            hits += theHits;
        }

        /**
         * Gets the weighted hits for the aggregate.
         * 
         * @return The weighted hits for the aggregate.
         */
        public double getWeightedHits()
        {
            return weightedHits;
        }

        /**
         * Increments weighted hits for the aggregate by the specified amount.
         * 
         * @param theWeightedHits The amount to increment weighted hits.
         */
        public void incrementWeightedHits(double theWeightedHits)
        {
            weightedHits += theWeightedHits;
        }
    }
}
