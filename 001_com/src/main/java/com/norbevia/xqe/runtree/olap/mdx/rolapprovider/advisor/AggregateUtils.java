package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor;

import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaMeasure;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Exposes useful static methods for Collections of Aggregates
 */
public class AggregateUtils {
	/**
	 * Orders by cardinality from smallest to largest; equal cardinalities compare as 0, so a
	 * stable sort keeps their incoming order.
	 */
	public static final Comparator<Aggregate> AGGREGATE_ASCENDING_CARDINALITY_ORDER = new Comparator<Aggregate>() {
		public int compare(Aggregate c1, Aggregate c2) {
			if (c1.getCardinality() > c2.getCardinality()) {
				return 1;
			} else if (c1.getCardinality() < c2.getCardinality()) {
				return -1;    		
			} else {
				return 0;
			}
		}
	};
	
	/**
	 * Reverses the usual sign so the aggregate with the largest workload query execution time
	 * sorts first; ties compare as 0.
	 */
	public static final Comparator<Aggregate> AGGREGATE_DESCENDING_TIME_ORDER = new Comparator<Aggregate>() {
		public int compare(Aggregate c1, Aggregate c2) {
			if (c1.getWorkloadQueryExecutionTime() < c2.getWorkloadQueryExecutionTime()) {
				return 1;
			} else if (c1.getWorkloadQueryExecutionTime() > c2.getWorkloadQueryExecutionTime()) {
				return -1;    		
			} else {
				return 0;
			}
		}
	};
	
	/**
	 * Returns the sum of the estimated sizes of all the Aggregates in the passed in Collection.
	 * 
	 * @param aggregates
	 */
	public static long getAggregatesSize(List<Aggregate> aggregates) {
		// A long accumulator; an empty list gives 0.
		long size = 0;
		for (Aggregate aggregate : aggregates) {
			size += aggregate.getEstimatedSize();
		}
		return size;
	}

	/**
	 * Returns the Aggregate with the fewest cells in the 'aggregates' Collection that covers the passed in 'query'.
	 * Returns null if none of them covers it.
	 * 
	 * @param query
	 * @param aggregates
	 */
	public static Aggregate getInMemoryAggregateEngineWillUseForQuery(Aggregate query, List<Aggregate> aggregates) {
		// Stays null when no aggregate covers the query, which is what the caller receives.
		Aggregate bestMatchAggregate = null;
		
		for (Aggregate aggregate : aggregates) {
			if (aggregate.isCovered(query)) {
				if (bestMatchAggregate == null) {
					bestMatchAggregate = aggregate;
				} else if (aggregate.getNumberOfCells() < bestMatchAggregate.getNumberOfCells()) {
					bestMatchAggregate = aggregate;
				}
			}
		}

		return bestMatchAggregate;
	}

	/**
	 * Estimates the time it takes to execute a workload against the aggregate set. 
	 * 
	 * If a query is covered by one of the aggregates, it takes 0ms to execute
	 * If not, it takes the query's workload execution time.
	 *   
	 * @param queries
	 * @param aggregates
	 * @return
	 */
	public static long estimateQueryTime(List<Aggregate> queries, List<Aggregate> aggregates) {
		long time = 0;
		// An empty query list gives 0, and an empty aggregate list charges every query its full
		// workload execution time.
		for (Aggregate query : queries) {
			boolean covered = false;
			for (Aggregate aggregate : aggregates) {
				if (aggregate.isCovered(query)) {
					covered = true;
					// One covering aggregate is enough; the remaining aggregates are not checked.
					break;
				}
			}
			if (covered) {
				// Adding zero keeps the two cases symmetric; a covered query contributes nothing
				// to the estimate.
				time += 0;
			} else {
				time += query.getWorkloadQueryExecutionTime();
			}
		}
		return time;
	}

	/**
	 * Returns a list of all Aggregates in the passed in list that cover
	 * the aggregateToMatch.
	 * 
	 * @param aggregateToMatch
	 * @param aggregates
	 * @return
	 */
	public static List<Aggregate> getMatchingAggregates(Aggregate aggregateToMatch,
			List<Aggregate> aggregates) {
		
		// A new list is always returned, empty when nothing covers the aggregate; the input list
		// is not changed.
		List<Aggregate> matchingAggregates = new ArrayList<Aggregate>();
		
		for (Aggregate aggregate : aggregates) {
			if (aggregate.isCovered(aggregateToMatch)) {
				matchingAggregates.add(aggregate);
			}
		}
		
		return matchingAggregates;
	}

	/**
	 * An upper aggregate is fully covered by a lower aggregate when each mapped level of the upper aggregate is lower or equal 
	 * than its mapped level in the lower aggregate. 
	 * This method returns a list containing all the upper aggregates that are fully covered by at least one of the lower aggregates.
	 * 
	 * @param upperAggregates
	 * @param lowerAggregates
	 * @return
	 */
	public static List<Aggregate> getCoveredAggregates(List<Aggregate> upperAggregates,
			List<Aggregate> lowerAggregates) {
		
		List<Aggregate> coveredAggregates = new ArrayList<Aggregate>();
		
		for (Aggregate upperAggregate : upperAggregates) {
			for (Aggregate lowerAggregate : lowerAggregates) {
				// The lower aggregate is the receiver, so the question asked is whether it covers
				// the upper one.
				if (lowerAggregate.isCovered(upperAggregate)) {
					coveredAggregates.add(upperAggregate);
					// The break stops an upper aggregate from being added once for each lower
					// aggregate that covers it.
					break;
				}
			}
		}
		
		return coveredAggregates;
	}

	/**
	 * Returns a List with the in-memory aggregates that are covered by the list of 
	 * in-database aggregates.
	 * 
	 * So for a give in-memory aggregate to be included in the returned set it must
	 * satisfy 2 conditions:
	 * 
	 * 1. For each additive measure of the in-memory aggregate there must be an
	 *    in-database aggregate containing that measure whose slice id covers the
	 *    in-memory aggregate's slice id. 
	 *     
	 * 2. For each non-additive measure of the in-memory aggregate there must be an
	 *    in-database aggregate containing that measure whose slice id is equal to the
	 *    in-memory aggregate's slice id. 
	 * 
	 * @param inMemoryAggregates
	 * @param inDatabaseAggregates
	 * @return
	 */
	public static List<Aggregate> getInMemoryAggregatesCoveredByInDatabaseAggregates(List<Aggregate> inMemoryAggregates,
			List<Aggregate> inDatabaseAggregates) {
		
		List<Aggregate> coveredInMemoryAggregates = new ArrayList<Aggregate>();
		
		for (Aggregate inMemoryAggregate : inMemoryAggregates) {
			if (isInMemoryAggregateCoveredByInDatabaseAggregates(inMemoryAggregate, inDatabaseAggregates)) {
				coveredInMemoryAggregates.add(inMemoryAggregate);
			}
		}
		
		return coveredInMemoryAggregates;
	}

	/**
	 * Returns a boolean stating whether the in-memory aggregate is covered by the 
	 * set of in-database aggregates or not.
	 * 
	 * Every measure of the in-memory aggregate must be covered by one of the
	 * in-database aggregates (see isAdditiveMeasureCovered and isNonAdditiveMeasureCovered).
	 * 
	 * @param inMemoryAggregate
	 * @param inDatabaseAggregates
	 * @return
	 */
	private static boolean isInMemoryAggregateCoveredByInDatabaseAggregates(Aggregate inMemoryAggregate,
			List<Aggregate> inDatabaseAggregates) {

		List<ROLAPMetaMeasure> inMemoryAggregateMeasures = inMemoryAggregate.getMeasures();
		// Additivity is decided by the advisor's cube-wide list, not by the aggregate itself.
		List<ROLAPMetaMeasure> cubeAdditiveMeasures = inMemoryAggregate.getAggregateAdvisor().getAdditiveMeasures();
		
		// First, classify the in-memory aggregate's measures as "additive" or "non-additive"
		List<ROLAPMetaMeasure> inMemoryAggregateAdditiveMeasures = new ArrayList<ROLAPMetaMeasure>(inMemoryAggregateMeasures);
		// retainAll and removeAll split the measures into two disjoint lists using the measures'
		// equals; a measure listed twice stays duplicated in whichever list it lands in.
		inMemoryAggregateAdditiveMeasures.retainAll(cubeAdditiveMeasures);
		List<ROLAPMetaMeasure> inMemoryAggregateNonAdditiveMeasures = new ArrayList<ROLAPMetaMeasure>(inMemoryAggregateMeasures);
		inMemoryAggregateNonAdditiveMeasures.removeAll(cubeAdditiveMeasures);

		// Check that each non-additive measure is covered, then each additive measure.
		
		for (ROLAPMetaMeasure inMemoryAggregateNonAdditiveMeasure : inMemoryAggregateNonAdditiveMeasures) {
			if (! isNonAdditiveMeasureCovered(inMemoryAggregateNonAdditiveMeasure, inMemoryAggregate, inDatabaseAggregates)) {
				return false;
			}
		}

		for (ROLAPMetaMeasure inMemoryAggregateAdditiveMeasure : inMemoryAggregateAdditiveMeasures) {
			if (! isAdditiveMeasureCovered(inMemoryAggregateAdditiveMeasure, inMemoryAggregate, inDatabaseAggregates)) {
				return false;
			}
		}

		// All measures were covered. Return true.
		return true;
	}


	/**
	 * Returns a boolean indicating if the passed in non-additive measure is
	 * covered by one of the inDatabaseAggregates.
	 * 
	 * @param nonAdditiveMeasure
	 * @param inMemoryAggregate
	 * @param inDatabaseAggregates
	 * @return
	 */
	private static boolean isNonAdditiveMeasureCovered(ROLAPMetaMeasure nonAdditiveMeasure,
			Aggregate inMemoryAggregate, List<Aggregate> inDatabaseAggregates) {
		
		SliceCombination inMemoryAggregateSliceId = inMemoryAggregate.getSliceId();

		for (Aggregate inDatabaseAggregate : inDatabaseAggregates) {
			SliceCombination inDatabaseAggregateSliceId = inDatabaseAggregate.getSliceId();
			List<ROLAPMetaMeasure> inDatabaseAggregateMeasures = inDatabaseAggregate.getMeasures();

			// A non-additive measure cannot be rolled up from a finer slice, so only an exactly
			// equal slice id will do.
			if (inDatabaseAggregateSliceId.isEqual(inMemoryAggregateSliceId) &&
					inDatabaseAggregateMeasures.contains(nonAdditiveMeasure)) {
				return true;
			}
		}

		return false;
	}


	/**
	 * Returns a boolean indicating if the passed in additive measure is
	 * covered by one of the inDatabaseAggregates.
	 * 
	 * @param additiveMeasure
	 * @param inMemoryAggregate
	 * @param inDatabaseAggregates
	 * @return
	 */
	private static boolean isAdditiveMeasureCovered(ROLAPMetaMeasure additiveMeasure,
			Aggregate inMemoryAggregate, List<Aggregate> inDatabaseAggregates) {
		
		SliceCombination inMemoryAggregateSliceId = inMemoryAggregate.getSliceId();

		for (Aggregate inDatabaseAggregate : inDatabaseAggregates) {
			SliceCombination inDatabaseAggregateSliceId = inDatabaseAggregate.getSliceId();
			List<ROLAPMetaMeasure> inDatabaseAggregateMeasures = inDatabaseAggregate.getMeasures();

			// An additive measure can be summed from an in-database slice that covers the
			// in-memory slice, so coverage is enough here.
			if (inDatabaseAggregateSliceId.isCovered(inMemoryAggregateSliceId) &&
					inDatabaseAggregateMeasures.contains(additiveMeasure)) {
				return true;
			}
		}

		return false;
	}

	
	/**
	 * Returns a List with the Aggregates in the passed in Collection that are additive.
	 * 
	 * @param aggregates
	 * @return
	 */
	public static List<Aggregate> getAdditiveAggregates(List<Aggregate> aggregates) {
		List<Aggregate> additiveAggregates = new ArrayList<Aggregate>();
		for (Aggregate aggregate : aggregates) {
			if (aggregate.isAdditive()) {
				additiveAggregates.add(aggregate);
			}
		}
		return additiveAggregates;
	}

	
	/**
	 * Returns a List with the Aggregates in the passed in Collection that were recommended 
	 * by the passed in 'recommendedBy'.
	 * 
	 * @param aggregates
	 * @param recommendedBy
	 * @return
	 */
	public static List<Aggregate> getAggregatesRecommendedBy(List<Aggregate> aggregates, AggregateRecommendedByEnum recommendedBy) {

		List<Aggregate> subsetOfAggregates = new ArrayList<Aggregate>();
		
		for (Aggregate aggregate : aggregates) {
			// Reference comparison is enough because the values are enum constants.
			if (aggregate.getRecommendedBy() == recommendedBy) {
				subsetOfAggregates.add(aggregate);
			}
		}

		return subsetOfAggregates;
	}

	
	/**
	 * This method removes from the 'aggregates' List all Aggregates that have identical
	 * levels. From the set of Aggregates with identical levels, only one will be returned.<br>
	 * <br>
	 * The goal is to avoid returning Aggregates that are exactly the same (with the same levels). 
	 * 
	 * @param aggregates Must be a mutable List.
	 * 
	 */
	public static void removeAggregatesWithIdenticalLevels(List<Aggregate> aggregates) {

		// Survivors are collected here, outside the input list, and are only put back once the
		// input list is empty, so the loop always ends.
		List<Aggregate> uniqueAggregates = new ArrayList<Aggregate>();
		
		// Each pass removes at least the first aggregate, assuming hasSameLevels is true for an
		// aggregate compared with itself, so the list shrinks on every iteration.
		while (!aggregates.isEmpty()) {
			// Get the first Aggregate in list.
			Aggregate aggregate = aggregates.get(0);
			
			// Get all other Aggregates with the same levels as that Aggregate.
			List<Aggregate> aggregatesWithSameLevels = getAggregatesWithSameLevels(aggregate, aggregates);

			// Select one of the Aggregates, with the preference order being: user, workload, autonomic
			// (selects the first preferred strategy found).
			Aggregate uniqueAggregate = selectAggregateToRecommendFromAggregatesWithSameLevels(aggregatesWithSameLevels);
			
			// Add the preferred Aggregate to the return list.
			uniqueAggregates.add(uniqueAggregate);

			// All aggregates that have the same levels as the preferred aggregate are removed from the list of aggregates (before
			// it enters a loop again on the while statement).
			aggregates.removeAll(aggregatesWithSameLevels);
		}
		
		// Include in the 'aggregates' List (the same object received by the method) the unique Aggregates.
		aggregates.addAll(uniqueAggregates);
	}


	/**
	 * This method returns a List of Aggregates form 'aggregateList' having the same levels
	 * as the 'aggregate' passed in.
	 *  
	 * @param aggregate
	 * @param aggregateList List of Aggregates that should be checked to determine which have the same levels as 'aggregate'.
	 * 
	 * @return
	 */
	public static List<Aggregate> getAggregatesWithSameLevels(Aggregate aggregate,
			List<Aggregate> aggregateList) {
		
		// The aggregate passed in is included when it is an element of the list, which
		// removeAggregatesWithIdenticalLevels relies on.
		List<Aggregate> aggregatesWithSameLevels = new ArrayList<Aggregate>();
		
		for (Aggregate aggregateListElement : aggregateList) {
			if (aggregate.hasSameLevels(aggregateListElement)) {
				aggregatesWithSameLevels.add(aggregateListElement);
			}
		}
		
		return aggregatesWithSameLevels;
	}
	
	
	/**
	 * Out of all aggregates passed in, only one will be selected. The preference order is
	 * user, workload, autonomic (and the first preferred strategy found is selected).
	 * 
	 * @param aggregatesWithSameLevels - All must have the same levels.
	 * 
	 * @return - The selected aggregate.
	 */
	private static Aggregate selectAggregateToRecommendFromAggregatesWithSameLevels(
			List<Aggregate> aggregatesWithSameLevels) {

		// Let's do the preference USER -> WORKLOAD -> AUTONOMIC
		
		Aggregate aggregateToRecommend = null;
		
		// User
		aggregateToRecommend = getAggregateRecommendedByStrategy(aggregatesWithSameLevels, AggregateRecommendedByEnum.USER);
		
		// Workload
		if (aggregateToRecommend == null) {
			// Each later strategy is tried only while nothing has been selected yet, which gives
			// the priority USER, then WORKLOAD, then AUTONOMIC.
			aggregateToRecommend = getAggregateRecommendedByStrategy(aggregatesWithSameLevels, AggregateRecommendedByEnum.WORKLOAD);
		}
		
		// Autonomic
		if (aggregateToRecommend == null) {
			aggregateToRecommend = getAggregateRecommendedByStrategy(aggregatesWithSameLevels, AggregateRecommendedByEnum.AUTONOMIC);
		}
		
		// Fall back to the first aggregate when none was recommended by one of the strategies above.
		if (aggregateToRecommend == null) {
			// The list must not be empty, or get(0) throws; the caller always passes a group that
			// includes the aggregate it was built from.
			aggregateToRecommend = aggregatesWithSameLevels.get(0);
		}
		
		return aggregateToRecommend;
	}

	
	/**
	 * From the passed in Aggregates, get the first one recommended by the strategy passed in.
	 * 
	 * @param aggregates
	 * @param recommendedByStrategyEnum
	 * @return the aggregate recommended by the strategy passed in or null if none of the aggregates was recommended by that strategy.
	 */
	private static Aggregate getAggregateRecommendedByStrategy(List<Aggregate> aggregates,
			AggregateRecommendedByEnum recommendedByStrategyEnum) {
		
		for (Aggregate aggregate : aggregates) {
			if (aggregate.getRecommendedBy() == recommendedByStrategyEnum) {
				return aggregate;
			}
		}
		
		return null;
	}

}
