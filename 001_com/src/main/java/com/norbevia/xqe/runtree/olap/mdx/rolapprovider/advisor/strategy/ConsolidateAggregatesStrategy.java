package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.strategy;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.Aggregate;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.AggregateAdvisor;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.AggregateRecommendedByEnum;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.HighPrecisionStopWatch;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.metadata.ExistingInDatabaseAggregate;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;

import java.util.ArrayList;
import java.util.List;

/**
 * Strategy for consolidating aggregates.
 *
 */
public class ConsolidateAggregatesStrategy extends AggregateRecommendationStrategy {

	/**
	 * We are very generous deciding to merge aggregates if resulting merged aggregate small.
	 */
	private static final long SMALL_AGGREGATE_CARDINALITY = 10000L;

	/**
	 * We are less generous deciding to merge aggregates if neither a small
	 * aggreate and we only merge if the resulting merged aggregate is small
	 * relative.
	 */
	private static final double AGGREGATE_CARDINALITY_SIMILAR_SIZE_RATIO = 1.5d;

	/**
	 * Native aggregate advisor algorithm checks for covered by extantInDatabaseAggregates.
	 */
	private static final int AGGREGATE_LEVEL_DEPTH_DIFFERENCE_LIMIT = 0;

	/**
	 * Tracking number of merges considered during consolidations.
	 */
	private int numMergesConsidered = 0;

	/**
	 * Tracking number of merges done during consolidations.
	 */
	private int numMergesDone = 0;

	/**
	 * Class constructor.
	 *
	 * @param theMetaCube the cube to recommend aggregates
	 * @param theAggregateAdvisor the advisor that collects the recommended aggregates
	 */
	public ConsolidateAggregatesStrategy(ROLAPMetaCube theMetaCube, AggregateAdvisor theAggregateAdvisor) {
		// Merge counters live on the instance, so one instance should not run two consolidations
		// at once.
		super(theMetaCube, theAggregateAdvisor);
	}

	/**
	 * Conslidate aggregates based on coverage (dimensionality range) and nearness.
	 *
	 * @param aggregates Aggregates to consolidate.
	 */
	public void recommendAggregates(List<Aggregate> aggregates) {
		HighPrecisionStopWatch stopWatchTotalTime = new HighPrecisionStopWatch();
		stopWatchTotalTime.start();

		HighPrecisionStopWatch stopWatch = new HighPrecisionStopWatch();
		// Counters are reset per call so the closing log reports only this run's merges.
		numMergesConsidered = 0;
		numMergesDone = 0;

		stopWatch.start();
		int originalNumberOfAggregates = aggregates.size();
		INFO_LOGGER.log(String.format("Consolidate %d aggregates based on coverage",
				originalNumberOfAggregates));
		// Coverage runs before nearness so covered candidates are dropped before the costlier
		// merges, which may query slice cardinalities.
		consolidateBasedOnCoverage(aggregates);
		long elapsedTime = stopWatch.getElapsedTimeInMilliseconds();
		INFO_LOGGER.log(String.format("Consolidated based on coverage from %d to %d aggregates in %.3f seconds.",
				originalNumberOfAggregates, aggregates.size(), elapsedTime / 1000.0d));

		// Restarting the same stopwatch times the nearness phase separately; the total comes from
		// the other watch.
		stopWatch.start();
		int preNearnessConsolidationNumberOfAggregates = aggregates.size();
		INFO_LOGGER.log(String.format("Consolidate %d aggregates based on nearness",
				preNearnessConsolidationNumberOfAggregates));
		consolidateBasedOnNearness(aggregates);
		elapsedTime = stopWatch.getElapsedTimeInMilliseconds();
		INFO_LOGGER.log(String.format("Consolidated based on nearness from %d to %d aggregates in %.3f seconds.",
				preNearnessConsolidationNumberOfAggregates, aggregates.size(), elapsedTime / 1000.0d));

		elapsedTime = stopWatchTotalTime.getElapsedTimeInMilliseconds();
		aggregateAdvisor.getMetrics().logEvent("ConsolidateAggregatesStrategy", elapsedTime);
		String text = "Consolidated from %d to %d aggregates in %.3f seconds."
			+ "  Merges: %d done and %d too large.";
		INFO_LOGGER.log(String.format(text,
				originalNumberOfAggregates, aggregates.size(), elapsedTime / 1000.0d,
				numMergesDone, numMergesConsidered - numMergesDone));

	}

	/**
	 * Consolidate each aggregate in list to to determine best candidate aggregates.
	 *
	 * @param aggregates Aggregates to be consolidated
	 */
	private void consolidateBasedOnNearness(List<Aggregate> aggregates) {
		List<Aggregate> mergeResultAggregates = new ArrayList<Aggregate>(); // consolidated aggregates list
		Aggregate mergedNear = null; // return code from "mergeIfNear" routine
		boolean addConsolidatedAggregate = true; // add each source aggregate only if never consolidated anywhere
		// For each aggregate in the list
		for (Aggregate consolidatedAggregate : aggregates) {

			// Each source aggregate starts unmerged; it is added on its own only if no earlier
			// result absorbed it.
			addConsolidatedAggregate = true;
			// For each aggregate which has been previously consolidated
			List<Aggregate> mergeCopy = new ArrayList<Aggregate>(mergeResultAggregates);
			// Iterating a copy lets the loop remove and add results without a
			// ConcurrentModificationException. One source can merge into several results in a
			// single pass, each producing its own merged aggregate.
			for (Aggregate mergedAggregate : mergeCopy) {

				mergedNear = mergeIfNear(consolidatedAggregate, mergedAggregate);

				// If the two aggregates are merged successfully
				if (null != mergedNear) {
					// remove the old aggregate from the consolidated list
					mergeResultAggregates.remove(mergedAggregate);
					// add the merged aggregate to the consolidated list.
					mergeResultAggregates.add(mergedNear);

					// don't need to add source aggregate too because it is the "near" the other one
					addConsolidatedAggregate = false;
				}
			}

			// if not merged, then need to add the original aggregate to consolidated list
			if (addConsolidatedAggregate) {
				mergeResultAggregates.add(consolidatedAggregate);
			}
		}

		// If we consolidated anything, then replace aggregates with consolidate aggregates
		if (mergeResultAggregates.size() > 0) {
			// An empty result happens only for an empty input, so the list is left untouched then.
			aggregates.clear();
			aggregates.addAll(mergeResultAggregates);
		}
	}

	/**
	 * Consolidate pairs of aggregates within the list if possibly covered.
	 *
	 * @param aggregates Aggregates to consolidate
	 */
	private void consolidateBasedOnCoverage(List<Aggregate> aggregates) {
		List<Aggregate> consolidatedAggregates = new ArrayList<Aggregate>();

		// For each aggregate in the list
		for (Aggregate currentAggregate : aggregates) {

			boolean includeAggregate = true;

			// Unless recommended by user then check to see if aggregate should be considered...
			if (!(currentAggregate.getRecommendedBy() == AggregateRecommendedByEnum.USER)) {
				// Do not include if already in the database
				if (isCoveredByExistingInDatabaseAggregate(currentAggregate)) {
					includeAggregate = false;
				}

				// If not previous section's exclusion, then include unless already consolidated.
				if (includeAggregate) {
					for (Aggregate consolidatedAggregate : consolidatedAggregates) {
						// If current aggregate can be covered by another candidate aggregate then exclude
						if (shouldConsolidateBasedOnCoverage(consolidatedAggregate, currentAggregate)) {
							// The surviving aggregate becomes HYBRID when it absorbs one from a
							// different source, unless it is a user aggregate, which keeps USER.
							if (consolidatedAggregate.getRecommendedBy() != currentAggregate.getRecommendedBy()) {
								if (consolidatedAggregate.getRecommendedBy() != AggregateRecommendedByEnum.USER) {
									consolidatedAggregate.setRecommendedBy(AggregateRecommendedByEnum.HYBRID);
								}
							}
							includeAggregate = false;
							break;
						}
					}
				}
			}

			// if not merged with an existing aggregate then maybe can replace existing one with this one
			if (includeAggregate) {
				// A copy is iterated because covered candidates are removed from the list during
				// the loop.
				List<Aggregate> copyOfConsolidatedAggregates = new ArrayList<Aggregate>();
				copyOfConsolidatedAggregates.addAll(consolidatedAggregates);
				for (Aggregate consolidatedAggregate : copyOfConsolidatedAggregates) {
					if (shouldConsolidateBasedOnCoverage(currentAggregate, consolidatedAggregate)) {
						// The workload counters of each replaced candidate move to the covering
						// aggregate so no workload is lost.
						currentAggregate.incrementWorkloadCounters(consolidatedAggregate);
						consolidatedAggregates.remove(consolidatedAggregate);
					}
				}

				// Now add the aggregate that could not be consolidated.
				consolidatedAggregates.add(currentAggregate);
			}
		}

		// Update aggregates with new consolidated aggregates
		aggregates.clear();
		aggregates.addAll(consolidatedAggregates);
	}

	/**
	 * Determine if two aggregates should be consolidated based on coverage.
	 *
	 * @param aggregate1
	 * @param aggregate2
	 * @return true if aggregates should be consolidated
	 */
	private boolean shouldConsolidateBasedOnCoverage(Aggregate aggregate1, Aggregate aggregate2) {
		boolean consolidate = false;

		// A user-recommended aggregate is never consolidated away
		if (aggregate2.getRecommendedBy() == AggregateRecommendedByEnum.USER) {
			// The order of arguments matters: aggregate1 is the survivor and aggregate2 the one
			// absorbed, so only the second is checked for USER.
			consolidate = false;
		}
		else {
			// consolidate aggregates only if proposed covered by existing
			if (aggregate1.isCovered(aggregate2)) {

				consolidate = checkCardinality(aggregate1, aggregate2);
			}
		}
		return consolidate;
	}

	/**
	 * Is aggregate near enough to aggregate2, both should be merged to save on maintenance costs.
	 *
	 * @param aggregate1
	 * @param aggregate2
	 * @return Aggregate that results from successful merge or null if could not merge
	 */
	private Aggregate mergeIfNear(Aggregate aggregate1, Aggregate aggregate2) {
		Aggregate mergedAggregate = null;

		// User aggregates are never merged by nearness.
		if ((aggregate1.getRecommendedBy() != AggregateRecommendedByEnum.USER) &&
			(aggregate2.getRecommendedBy() != AggregateRecommendedByEnum.USER)) {
			// Now see if the two aggregates are near enough to consolidate
			if (aggregate1.isNear(aggregate2)) {
				numMergesConsidered++;
				Aggregate proposedMergedAggregate = new Aggregate(aggregate1, aggregate2);
				INFO_LOGGER.log(String.format("Consider merging aggregates [%s] and [%s] to [%s].",
					aggregate1.getName(), aggregate2.getName(), proposedMergedAggregate.getName()));

				// The merged aggregate's cardinality is queried before the merge is judged; a
				// failed query leaves it at the failure value, which checkCardinality rejects.
				getCardinality(proposedMergedAggregate);

				// now determine whether or not to merge the two nearby aggregates.
				long aggregate1Cardinality = aggregate1.getCardinality();
				long aggregate2Cardinality = aggregate2.getCardinality();

				// if cardinality isn't known for one or both, get it for the source aggregates.
				if ((0L == aggregate1Cardinality)) {
					getCardinality(aggregate1);
					aggregate1Cardinality = aggregate1.getCardinality();
				}
				if ((0L == aggregate2.getCardinality())) {
					getCardinality(aggregate2);
					aggregate2Cardinality = aggregate2.getCardinality();
				}

				// only consider merging when neither source aggregate failed to get its cardinality
				if ((10000000000000000L != aggregate1Cardinality) &&
					(10000000000000000L != aggregate2Cardinality)) {
					boolean doMerge = false;
					// Determine if should merge based on the relative aggregates
					// size to the merge and thier size or similarity of size.
					if (aggregate1Cardinality < aggregate2Cardinality) {
						// The merge result is compared with the smaller source, so the
						// similar-size test is the stricter of the two.
						doMerge = checkCardinality(proposedMergedAggregate, aggregate1);
					}
					else {
						doMerge = checkCardinality(proposedMergedAggregate, aggregate2);

					}

                    if (doMerge) {
                    	mergedAggregate = proposedMergedAggregate;
                    }
				}

                if (mergedAggregate != null) {
    				numMergesDone++;
                    INFO_LOGGER.log(String.format("Merged aggregates [%s] and [%s] to [%s].",
                    	aggregate1.getName(), aggregate2.getName(), proposedMergedAggregate.getName()));
                }
                else {
                    INFO_LOGGER.log(String.format("Did not merge aggregates [%s] and [%s] to [%s].",
                        	aggregate1.getName(), aggregate2.getName(), proposedMergedAggregate.getName()));
                }
			}
		}
		return mergedAggregate;
	}

	/**
	 * Consolidate action caused getting the slice cardianlity. Allows catching errors
	 * inside the slice cardinality query.
	 *
	 * @param aggregate
	 */
	private void getCardinality(Aggregate aggregate) {
		try {
			long cardinality = aggregateAdvisor.getSliceCardinality(aggregate, "ConsolidateAggregatesStrategy");
			aggregate.setMaxCardinality(cardinality);
			aggregate.setCardinality(cardinality);
		} catch (OperationCanceledException canceled)     { throw canceled; }
		  catch (Exception ex)                            {
				// set cardinality to very large so does not participate in consolidations.
				aggregate.setCardinality(10000000000000000L);
				String fmt = "Get slice cardinality failed for aggregate %s.  Continue processing.  Exception: %s";
				INFO_LOGGER.log(String.format(fmt, aggregate.getName(), ex.getMessage()));
		}

	}


	/**
	 * Given two cardinalities determine if they are small relative to the fact.
	 *
	 * @param longerAggregate having the longer length of the two (first parameter)
	 * @param shorterAggregate having the shorter length of the two (second parameter)
	 * @return true if aggregate is smaller similar to the shortest aggregate that it encompases
	 */
	private boolean checkCardinality(Aggregate longerAggregate, Aggregate shorterAggregate) {
		boolean consolidate = false;

		// Both sentinel cardinalities mean an unusable size and are never consolidated.
		if (longerAggregate.getCardinality() == 1000000000000000L) {
			consolidate = false;
		}
		else if (longerAggregate.getCardinality() == 10000000000000000L) {
			consolidate = false;
		}
		else if (!aggregateAdvisor.isAggregateSmallRelativetoFact(longerAggregate)) {
			consolidate = false;
		}
		else if (longerAggregate.getCardinality() <= SMALL_AGGREGATE_CARDINALITY) {
			consolidate = true;
		}
		// if the longer aggregate is similar size to (within a ratio) the shorter aggregated that it encompases then accept
		else if (longerAggregate.getCardinality() <= AGGREGATE_CARDINALITY_SIMILAR_SIZE_RATIO * shorterAggregate.getCardinality()) {
			consolidate = true;
		}
		return consolidate;
	}


	/**
	 * Agressively determine if an aggregate is covered by an existing in database aggregate.
	 * Do this by using the algorithms of the native aggregate advisor to prevent recommendation
	 * of aggregates already in the database.
	 *
	 * @param aggregate
	 * @return true if covered by existing aggregate
	 */
	private boolean isCoveredByExistingInDatabaseAggregate(Aggregate aggregate) {
		List<ExistingInDatabaseAggregate> existingInDatabaseAggregates = aggregateAdvisor.getExistingInDatabaseAggregates();
		if (!existingInDatabaseAggregates.isEmpty()) {
			int aggregateLevelDepth = aggregate.getLevelDepth();
			for (ExistingInDatabaseAggregate existingInDatabaseAggregate : existingInDatabaseAggregates) {
				if (existingInDatabaseAggregate.covers(aggregate)) {
					int existingInDatabaseAggregateLevelDepth = existingInDatabaseAggregate.getLevelDepth();
					// With a limit of 0, a covering database aggregate counts only when its level
					// depth is not greater than the candidate's.
					int levelDepthDifference =  existingInDatabaseAggregateLevelDepth - aggregateLevelDepth;
					if (levelDepthDifference <= AGGREGATE_LEVEL_DEPTH_DIFFERENCE_LIMIT) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
