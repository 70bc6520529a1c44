package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.strategy;

import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.AdvisorTrace;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.Aggregate;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.AggregateAdvisor;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.AggregateRecommendedByEnum;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.AggregateUtils;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.HighPrecisionStopWatch;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.WorkloadSummary;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log.WorkloadSummarizedMeasuresCollection.MeasureSummaryData;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaMeasure;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Recommend aggregates based on the workload.
 * 
 */
public class WorkloadBasedStrategy extends AggregateRecommendationStrategy
{
   //
   // Constants
   //
   private static final DecimalFormat TIME_FORMAT = new DecimalFormat("#,##0.000s");
   private static final double THOUSAND = 1000.0;
   private static final double HUNDRED = 100.0;
   
   //
   // Instance fields
   //
   /**
    * Keeps track of how much query time there would be without aggregates.  This is a relative measure used to determine
    * the value (in terms of percentage of query time reduced) of the aggregates recommended.
    */
   private long queryTimeWithoutAggregates = 0;
   
   public WorkloadBasedStrategy(ROLAPMetaCube theMetaCube, AggregateAdvisor theAggregateAdvisor)
   {
      super(theMetaCube, theAggregateAdvisor);
   }

   @Override
   public void recommendAggregates(List<Aggregate> candidateAggregates) 
   {
      INFO_LOGGER.log(AdvisorTrace.majorHeading("Recommend aggregates based on the workload - begin"));
      
      HighPrecisionStopWatch stopWatch = new HighPrecisionStopWatch();
      stopWatch.start();

      List<Aggregate> sliceUsageCollection = getLogicalQueriesToOptimize();
      for (Aggregate sliceUsage : sliceUsageCollection) {
         Aggregate candidateAggregate = createCandidateAggregateForSlice(sliceUsage);
         
         // By default we need at least one measure for the dimension.  If no measures match, we exclude the aggregate.
         if (candidateAggregate.getMeasures().isEmpty() == false) {
            candidateAggregates.add(candidateAggregate);
         }
         else {
            INFO_LOGGER.log(String.format("Aggregate %s has been excluded because it has no measures.", candidateAggregate.getName()));
         }
      }
      
      List<Aggregate> acceptableAggregates = new ArrayList<Aggregate>();
      List<Aggregate> rejectedAggregates = new ArrayList<Aggregate>();
      aggregateAdvisor.determineAggregatesCardinalityAcceptability(candidateAggregates, acceptableAggregates, rejectedAggregates);
      INFO_LOGGER.log("\n\nCandidate aggregates - row count estimated using maximum cardinality:\n" + 
            AdvisorTrace.formatAggregates(acceptableAggregates) + "\nAggregates rejected because cardinality too high:\n" + AdvisorTrace.formatAggregates(rejectedAggregates));

      // Consolidate the candidate aggregates - to combine similar ones.
      ConsolidateAggregatesStrategy consolidateStrategy = new ConsolidateAggregatesStrategy(metaCube, aggregateAdvisor);
      consolidateStrategy.recommendAggregates(candidateAggregates);
      
      // The same two output lists are passed again, so whether they are cleared between calls
      // decides if earlier acceptable and rejected entries carry over into this trace and into the
      // retainAll below.
      aggregateAdvisor.determineAggregatesCardinalityAcceptability(candidateAggregates, acceptableAggregates, rejectedAggregates);
      INFO_LOGGER.log("\n\nCandidate aggregates - row count estimated using maximum cardinality (consolidated):\n" + 
                      AdvisorTrace.formatAggregates(acceptableAggregates) + "\nAggregates rejected because cardinality too high: \n" + AdvisorTrace.formatAggregates(rejectedAggregates));
      
      // Save recommendations
      aggregateAdvisor.saveRecommendations(candidateAggregates);
      // Progress advances by 100 at each of the two save points in this strategy.
      aggregateAdvisor.setProgressValue(aggregateAdvisor.getProgessValue() + 100);

      // Apply sampling to improve cardinality estimates and determine if acceptable
      aggregateAdvisor.improveCardinalityEstimates(candidateAggregates, "WorkloadBasedStrategy");
      
      // Sampling can change cardinalities, so consolidation runs again on the improved estimates
      // before acceptability is judged a final time.
      consolidateStrategy.recommendAggregates(candidateAggregates);
      
      aggregateAdvisor.determineAggregatesCardinalityAcceptability(candidateAggregates, acceptableAggregates, rejectedAggregates);
      INFO_LOGGER.log("\n\nCandidate aggregates - row count estimated using sampling for larger aggregates:\n" + 
            AdvisorTrace.formatAggregates(acceptableAggregates) + "\nAggregates rejected because cardinality too high:  \n" + AdvisorTrace.formatAggregates(rejectedAggregates));
      
      // Determine the effect on the set of acceptable aggregates
      candidateAggregates.retainAll(acceptableAggregates);
      aggregateAdvisor.addRejectedAggregates(rejectedAggregates);

      mergeAggregatesWithIdenticalLevels(candidateAggregates);
      
      aggregateAdvisor.saveRecommendations(candidateAggregates);
      aggregateAdvisor.setProgressValue(aggregateAdvisor.getProgessValue() + 100);

      // Trace query coverage statistics
      List<Aggregate> queriedSlices = aggregateAdvisor.getSliceUsageAggregates();
      traceAggregateCoverage(queriedSlices, candidateAggregates);
      INFO_LOGGER.log(AdvisorTrace.formatQueryCoverage(queriedSlices, candidateAggregates));

      long elapsedTime = stopWatch.getElapsedTimeInMilliseconds();
      aggregateAdvisor.getMetrics().logEvent("WorkloadBasedStrategy", elapsedTime);
      
      INFO_LOGGER.log(AdvisorTrace.majorHeading("Recommend aggregates based on the workload - end"));
   }
   
   /**
    * Merge aggregates that have identical levels.
    * A set of aggregates with identical levels is merged only when it contains
    * a user specified aggregate; the merged aggregate takes that aggregate's name.
    * 
    * @param aggregates candidate aggregates
    */
   private static void mergeAggregatesWithIdenticalLevels(List<Aggregate> aggregates)
   {
      final int beginCount = aggregates.size();
      List<Aggregate> replacementAggregates = new ArrayList<Aggregate>();
      
      // Each pass removes at least the first element, since it has the same levels as itself, so
      // the loop ends; the list is empty until replacements are added back below.
      while ( ! aggregates.isEmpty() )
      {
         Aggregate aggregate = aggregates.get(0);
         List<Aggregate> aggregatesWithSameLevels = AggregateUtils.getAggregatesWithSameLevels( aggregate, aggregates );

         List<Aggregate> userAggregates = AggregateUtils.getAggregatesRecommendedBy(aggregatesWithSameLevels, AggregateRecommendedByEnum.USER);
         // A single aggregate, or a group with no user aggregate, is kept as is; only the first
         // element is re-added, and the rest of the group is dropped by removeAll below.
         if ( aggregatesWithSameLevels.size() > 1 && userAggregates.size() > 0 ) // if 2+ with same levels; and 1+ user specified aggregate of the set...then merge
         {
            // use the first user specified aggregate's name, and set it into the merged aggregate's name
            Aggregate userAggregate = userAggregates.get(0);
            String userAggregateName = userAggregate.getName();
            
            Aggregate mergedAggregate = userAggregate;
            for ( Aggregate aggregateWithSameLevels : aggregatesWithSameLevels )
            {
               // Folds each same-level aggregate into the running result starting from the user
               // aggregate, so the user aggregate is folded in once as the seed and once in the
               // loop.
               mergedAggregate = new Aggregate(mergedAggregate, aggregateWithSameLevels);
            }
            
            // set properties on the merged aggregate
            mergedAggregate.setRecommendedBy(AggregateRecommendedByEnum.USER);
            // The name is restored after merging because the merge constructor may produce a
            // different name.
            mergedAggregate.setName(userAggregateName);
            replacementAggregates.add(mergedAggregate);
         }
         else // 1 or no user aggregate with the same levels, so don't merge
         {
            replacementAggregates.add( aggregate );
         }
         
         // Removes the whole same-level group, including the one just handled, so no aggregate is
         // placed in more than one merged set.
         aggregates.removeAll( aggregatesWithSameLevels );
      }
      
      aggregates.addAll(replacementAggregates);
      final int endCount = aggregates.size();
      INFO_LOGGER.log(String.format("Merged aggregates with identical levels.  Reduced from %d to %d aggregates.", beginCount, endCount) );
   }
   
   /**
    * Given slice usage data, determine which of the workload slices we should specifically try to create aggregates for.  Requirements for the slices
    * are that they must be within the Optimization Region and it is possible that we may prune the set of slices we consider to restrict the total
    * number of aggregates being recommended.  It may be too expensive to try to acquire cardinality data.
    * 
    * @return List of aggregates
    */
   private List<Aggregate> getLogicalQueriesToOptimize()
   {
      WorkloadSummary workloadSummary = aggregateAdvisor.getWorkloadSummary();
      
      // Get the logical query slices
      List<Aggregate> sliceUsageCollection = workloadSummary.getCandidateCollection(metaCube);
      for (Aggregate candidateAggregate : sliceUsageCollection) {
         // Name the aggregate
         candidateAggregate.setName(candidateAggregate.generateDescriptiveName());

         candidateAggregate.setAggregateAdvisor(aggregateAdvisor);
      }

      traceWorkload(workloadSummary);
      
      sliceUsageCollection = selectSlicesWithinOptimizationRegion(sliceUsageCollection);

      // Estimate the query time without considering any aggregates - use as a base for determining benefit of aggregates
      List<Aggregate> emptyAggregateSet = new ArrayList<Aggregate>();
      // Must be computed after region filtering and before pruning, because traceAggregateCoverage
      // measures the saved percentage against this base using all in-region slices.
      queryTimeWithoutAggregates = AggregateUtils.estimateQueryTime(sliceUsageCollection, emptyAggregateSet);

      // Sort them based on priority (hit count, then query execution time)
      Collections.sort(sliceUsageCollection, DESCENDING_PRIORITY_ORDER);

      INFO_LOGGER.log("\n\nWorkload - slices referenced by queries - sorted by priority of optimizing:\n" + 
            AdvisorTrace.sliceUsageToTraceString(sliceUsageCollection));

      // Create slices containing only the measures used by each query, for later use in determining the relative value of recommended aggregates
      List<Aggregate> sliceUsageAggregates = getSliceUsageAggregates(sliceUsageCollection);
      // Stored before pruning so coverage is later measured against every in-region slice, not
      // just the ones optimized.
      aggregateAdvisor.setSliceUsageAggregates(sliceUsageAggregates);

      List<Aggregate> prunedSliceUsageCollection = selectQueriesToOptimize(sliceUsageCollection);
      
      return prunedSliceUsageCollection;
   }
   
   /**
    * Select logical query slices within the region of optimization.
    * 
    * @param aggregates collection of candidate slices/queries
    * @return List of logical query slices
    */
   private List<Aggregate> selectSlicesWithinOptimizationRegion( List<Aggregate> aggregates)
   {
      List<Aggregate> aggregatesInRegion = new ArrayList<Aggregate>();
      for (Aggregate aggregate : aggregates) {
         if (aggregateAdvisor.getOptimizationRegion().isSliceWithinRegion(aggregate.getSliceId())) {
            aggregatesInRegion.add(aggregate);
         }
      }
      return aggregatesInRegion;
   }
   
   /**
    * Create an aggregate for the query slice.  Determine and set its cardinality.
    * 
    * @param query query summary information
    * @return aggregate
    */
   private Aggregate createCandidateAggregateForSlice(Aggregate query)
   {
      Aggregate candidateAggregate = new Aggregate(metaCube);
      candidateAggregate.setAggregateAdvisor(aggregateAdvisor);
      candidateAggregate.setRecommendedBy(AggregateRecommendedByEnum.WORKLOAD);

      // Determine the measures to include and add them
      List<ROLAPMetaMeasure> measures = determineMeasures(query);
      candidateAggregate.addMeasures(measures);
      
      // Set the dimension level for each dimension cover the query
      ROLAPMetaDimension[] dimensions = metaCube.getDimensions();
      for (ROLAPMetaDimension dimension : dimensions) {
         String dimensionName = dimension.getName();
         ROLAPMetaHierarchy[] hierarchies = metaCube.getHierarchies(dimension);
         for (ROLAPMetaHierarchy hierarchy : hierarchies) {
            String hierarchyName = hierarchy.getName();
            // Every hierarchy of every dimension gets a level, taken from the slice, so the
            // candidate matches the query's grain.
            String levelName = query.getLevelName(dimensionName, hierarchyName);
            candidateAggregate.setLevel(dimensionName, hierarchyName, levelName);
         }
      }
      
      // Generate and set the name
      candidateAggregate.setName(candidateAggregate.generateDescriptiveName());
      
      // Determine the max slice cardinality and set it.  This is just a loose approximation of the cardinality at this point.
      long cardinality = aggregateAdvisor.getMaxSliceCardinality(candidateAggregate);
      candidateAggregate.setMaxCardinality(cardinality);
      candidateAggregate.setCardinality(cardinality);
      
      return candidateAggregate;
   }
   
   /**
    * Determine which measures should be part of the aggregate.  A supported measure is included if it was used
    * in the given slice or, when configured, if it is visible and additive.  When configured, non-additive
    * measures are excluded.
    * 
    * @param query
    * @return List of meta cube measures
    */
   private List<ROLAPMetaMeasure> determineMeasures(Aggregate query)
   {
      List<ROLAPMetaMeasure> measures = new ArrayList<ROLAPMetaMeasure>();
      
      // Verify that we only use measures that were found in the slice
      HashMap<String,MeasureSummaryData> measureUsageCollection = query.getWorkloadMeasureSummaryData();
      for (ROLAPMetaMeasure measure : metaCube.getMeasures()) {
         if (aggregateAdvisor.isMeasureSupported(measure)) {
            boolean measureUsed = false;
            MeasureSummaryData measureUsage = measureUsageCollection.get(measure.getName());
            // A measure entry with a zero hit count counts as unused.
            if (measureUsage != null && measureUsage.getHitCount() > 0) {
               measureUsed = true;
            }
            
            // If the measure is used, add it.
            boolean includeMeasure = false;
            if (measureUsed) {
               includeMeasure = true;
            }
            // Otherwise if configured to include all additive measures, then add it if visible and additive
            if (aggregateAdvisor.getRequestParameters().getIncludeAllAdditiveMeasures() && measure.isVisible() && aggregateAdvisor.isMeasureAdditive(measure)) {
               includeMeasure = true;
            }
            // Finally if configured to exclude non-additive measures, then remove it from the set of measures for the aggregate
            if (aggregateAdvisor.getRequestParameters().isExcludeNonAdditiveMeasures() && ! aggregateAdvisor.isMeasureAdditive(measure)) {
               // Checked last so exclusion of non-additive measures overrides both the
               // used-measure and include-all rules.
               includeMeasure = false;
            }
            
            if (includeMeasure) {
               measures.add(measure);
            }
         }
      }
      
      // Order the measures - try to get best performance (especially when the number of measures must be limited)
      measures = orderMeasuresToImprovePerformance(measures, query);
      
      return measures;
   }
   
   /**
    * Order the measures (based on number of hits monitored).  When the
    * number of measures in an aggregate must be limited, we can make better benefit use of the
    * aggregate by having the aggregate contain measures that are most used based on the workload.
    * 
    * @param measures
    * @param query
    * @return measures ordered
    */
   private List<ROLAPMetaMeasure> orderMeasuresToImprovePerformance(List<ROLAPMetaMeasure> measures, Aggregate query)
   {
      List<RatedMeasure> ratedMeasures = new ArrayList<RatedMeasure>();
      
      // Determine the usage of each measure
      HashMap<String,MeasureSummaryData> measureUsageCollection = query.getWorkloadMeasureSummaryData();
      for (ROLAPMetaMeasure measure : measures) {
         int hitCount = 0;
         
         MeasureSummaryData measureUsage = measureUsageCollection.get(measure.getName());
         if (measureUsage != null) {
            hitCount = measureUsage.getHitCount();
         }

         RatedMeasure ratedMeasure = new RatedMeasure(measure);
         ratedMeasure.setRating(hitCount);
         ratedMeasures.add(ratedMeasure);
      }
      
      // Sort based on ratings (hit count)
      Collections.sort(ratedMeasures, DESCENDING_RATING_ORDER);

      List<ROLAPMetaMeasure> orderedMeasures = new ArrayList<ROLAPMetaMeasure>();
      for (RatedMeasure ratedMeasure : ratedMeasures) {
         orderedMeasures.add(ratedMeasure.getMeasure());
      }
      
      return orderedMeasures;
   }
   
   /**
    * Orders higher ratings first; compares explicitly rather than subtracting, so long ratings
    * cannot overflow.
    */
   static final Comparator<RatedMeasure> DESCENDING_RATING_ORDER = new Comparator<RatedMeasure>(){
      public int compare(RatedMeasure c1, RatedMeasure c2) {
         if (c1.getRating() > c2.getRating()) return -1;
         if (c1.getRating() < c2.getRating()) return 1;
         return 0;
      }};
   
   private class RatedMeasure
   {
      private ROLAPMetaMeasure measure;
      private long rating;
      
      RatedMeasure(ROLAPMetaMeasure aMeasure)
      {
         measure = aMeasure;
      }
      public ROLAPMetaMeasure getMeasure()
      {
         return measure;
      }
      public long getRating()
      {
         return rating;
      }
      public void setRating(long aRating)
      {
         rating = aRating;
      }
   };
   
   /**
    * Select queries to be optimized.  This is a pruning process based on the assumption that it is too expensive to consider all 
    * queries.
    * 
    * @param sliceUsageCollection
    * @return list of aggregates
    */
   private List<Aggregate> selectQueriesToOptimize(List<Aggregate> sliceUsageCollection)
   {
      List<Aggregate> queriesToOptimize = new ArrayList<Aggregate>();
      
      for (Aggregate slice : sliceUsageCollection) {
         queriesToOptimize.add(slice);
         // The slice is added before the limit is checked, so a limit of zero or less still keeps
         // one slice; with an empty collection nothing is selected.
         if (queriesToOptimize.size() >= aggregateAdvisor.getRequestParameters().getMaxWorkloadQueriesToConsider()) { // limit how many queries will be processed
            break;
         }
      }

      INFO_LOGGER.log(String.format("Selected %d of %d queries to optimize.", queriesToOptimize.size(), sliceUsageCollection.size()) );
      
      return queriesToOptimize;
   }
   
   /**
    * Create candidate slice aggregates that contain only measures that are in the query slice.
    * 
    * @param sliceUsageCollection Collection of slices
    * @return List of aggregates
    */
   private List<Aggregate> getSliceUsageAggregates(List<Aggregate> sliceUsageCollection)
   {
      List<Aggregate> sliceUsageAggregates = new ArrayList<Aggregate>();
      
      for (Aggregate querySlice : sliceUsageCollection) {
         // A copy is used so adding measures here does not alter the slice that becomes a
         // candidate.
         Aggregate sliceUsageAggregate = querySlice.copy();         
         
         // Verify that we only consider the measures in the query (not just all of the cube's measures)
         HashMap<String,MeasureSummaryData> measureUsageCollection = querySlice.getWorkloadMeasureSummaryData();
         for (ROLAPMetaMeasure measure : metaCube.getMeasures()) {
            if (aggregateAdvisor.isMeasureSupported(measure)) {
               MeasureSummaryData measureUsage = measureUsageCollection.get(measure.getName());
               if (measureUsage != null && measureUsage.getHitCount() > 0) {
                  sliceUsageAggregate.addMeasure(measure);
               }
            }
         }
         
         sliceUsageAggregates.add(sliceUsageAggregate);
      }
      
      return sliceUsageAggregates;
   }

   /**
    * Higher hit count first, ties broken by longer execution time first; equal in both keeps input
    * order under Collections.sort.
    */
   static final Comparator<Aggregate> DESCENDING_PRIORITY_ORDER = new Comparator<Aggregate>(){
      public int compare(Aggregate c1, Aggregate c2) {
         if (c1.getWorkloadHitCount() < c2.getWorkloadHitCount()) return 1; // reverse sort
         if (c1.getWorkloadHitCount() > c2.getWorkloadHitCount()) return -1;
         if (c1.getWorkloadQueryExecutionTime() < c2.getWorkloadQueryExecutionTime()) return 1; // reverse sort
         if (c1.getWorkloadQueryExecutionTime() > c2.getWorkloadQueryExecutionTime()) return -1;
         return 0;
      }};

   /**
    * Write workload details to the transaction trace.
    * 
    * @param workloadSummary
    */
   private void traceWorkload(WorkloadSummary workloadSummary)
   {
      // Write detailed measure usage information - will be used to review details of the workload
      INFO_LOGGER.log(formatWorkloadMeasureSummary(workloadSummary));

      // Write detailed query summary information - will be used to review details of the workload
      List<Aggregate> sliceUsageCollection = workloadSummary.getCandidateCollection(metaCube);
      INFO_LOGGER.log(formatQuerySummary(sliceUsageCollection));
   }
   
   /**
    * Format workload measure summary data.
    * 
    * @param workloadSummary
    * @return string
    */
   private String formatWorkloadMeasureSummary(WorkloadSummary workloadSummary)
   {
      StringBuilder sb = new StringBuilder();
      sb.append("\n\nMeasure usage summary:\n");
      
      // Write measure usage details
      HashMap<String,MeasureSummaryData> measureUsageCollection = workloadSummary.getMeasureSummaryData();
      for (ROLAPMetaMeasure measure : metaCube.getMeasures()) {
         MeasureSummaryData measureUsage = measureUsageCollection.get(measure.getName());
         int count = 0;
         if (measureUsage != null) {
            count = measureUsage.getHitCount();
         }
         sb.append(String.format("%,15d %s  \n", count, measure.getName()));
      }
      
      return sb.toString();
   }

   /**
    * Format query summary information.
    * 
    * @param sliceUsageCollection
    */
   private String formatQuerySummary(List<Aggregate> sliceUsageCollection)
   {
      StringBuilder sb = new StringBuilder();

      sb.append("\n\nQuery summary:\n\n");
      sb.append(String.format("%,d unique slices were queried.\n", sliceUsageCollection.size()));
      sb.append("For each slice the count of how often it was queried and how often each measure was used is shown.\n");
      for (Aggregate slice : sliceUsageCollection) {
         sb.append('\n');
         sb.append(slice.generateDescriptiveName() + '\n');
         sb.append(String.format("%,15d %s    \n", slice.getWorkloadHitCount(), "# of times slice was queried"));
         
         HashMap<String,MeasureSummaryData> measureUsageCollection = slice.getWorkloadMeasureSummaryData();
         for (ROLAPMetaMeasure measure : metaCube.getMeasures()) {
            MeasureSummaryData measureUsage = measureUsageCollection.get(measure.getName());
            if (measureUsage != null) {
               int count = measureUsage.getHitCount();
               if (count > 0) { // only write measures of interested
                  sb.append(String.format("%,15d %s   \n", count, measure.getName()));
               }
            }
         } 
      }
      
      return sb.toString();
     
   }

   /**
    * Trace aggregate coverage.
    * 
    * @param sliceUsageCollection
    * @param aggregates
    */
   private void traceAggregateCoverage(List<Aggregate> sliceUsageCollection, List<Aggregate> aggregates)
   {
      long queryTimeNotCoveredByAggregates = AggregateUtils.estimateQueryTime(sliceUsageCollection, aggregates);
      
      long queryTimeCoveredByAggregates = queryTimeWithoutAggregates - queryTimeNotCoveredByAggregates;
      // If queryTimeWithoutAggregates is zero this is double division, so the percentage logs as
      // NaN or Infinity rather than throwing; a covered time of 750 against a base of 1000 logs
      // 75.0.
      double queryTimeCoveredByAggregatesPct = HUNDRED * queryTimeCoveredByAggregates / queryTimeWithoutAggregates;
      INFO_LOGGER.log(String.format("%d aggregates cover %.1f percent of the workload query time \n", aggregates.size(), queryTimeCoveredByAggregatesPct) );
      
      StringBuilder sb = new StringBuilder();
      sb.append("\nAggregate coverage (potential number of logical query slices and number of queries): \n");
      sb.append(String.format("%15s  %10s  %10s  %s  \n", "Time", "Slices", "Queries", "Aggregate slice name")); //$NON-NLS-1$
      
      for (Aggregate aggregate : aggregates) {
         long totalSlicesCovered = 0;
         long totalQueryCount = 0;
         long totalExecutionTime = 0;
         
         for (Aggregate querySlice : sliceUsageCollection) {
            // One query slice may be covered by several aggregates, so these per-aggregate totals
            // can overlap and need not sum to the workload total.
            boolean covered = aggregate.isCovered(querySlice);
            if (covered) {
               ++totalSlicesCovered;
               totalQueryCount += querySlice.getWorkloadHitCount();
               totalExecutionTime += querySlice.getWorkloadQueryExecutionTime();
            }
         }
         // Execution time is in milliseconds; dividing by THOUSAND shows seconds, so 12345 ms
         // prints as 12.345s.
         sb.append(String.format("%15s  %,10d  %,10d  %s  \n", 
                                 TIME_FORMAT.format(totalExecutionTime/THOUSAND), 
                                 totalSlicesCovered, 
                                 totalQueryCount,
                                 aggregate.getName()) );
      }
      
      INFO_LOGGER.log(sb.toString());
   }

}
