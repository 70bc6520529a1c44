package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.strategy;

import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.AdvisorTrace;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.Aggregate;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.AggregateAdvisor;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.AggregateRecommendedByEnum;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.CubeRegion;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.HighPrecisionStopWatch;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.SliceCombination;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaLevel;

import java.util.ArrayList;
import java.util.List;

/**
 * Strategy for recommending aggregates based on the multidimensional model.
 *
 */
public class ModelBasedUpperSlicesStrategy extends AggregateRecommendationStrategy {

	/**
	 * Workload-based tries hard to find enough aggregates that are large enought and small enough.
	 * Do not want so many aggregates that the pruning and clustering phases have difficulties though.
	 * That is why the high level slice algorithm has less agressive generation and edit heuristics.
	 */
	private static final int NUM_AGGREGATES_TO_CONSIDER_IF_WORKLOAD = 25;

	/**
	 * Too few aggregates with no workload and large region having few aggregates small enough results in only a few aggregates being generated.
	 * This backup large number does not cause performance problems and results in aggregates being recommended.
	 */
	private static final int NUM_AGGREGATES_TO_CONSIDER_IF_NO_WORKLOAD = 75;

	/**
	 * Upper slices algorithm selects levels automatically using the database model.  This low cardinality threshold
	 * makes the algorithm favor levels of low cardinality.
	 */
	private static final int LOW_CARDINALITY_LEVEL = 100;

	/**
	 * Class constructor.
	 *
	 * @param theMetaCube the cube to recommend aggregates
	 * @param theAggregateAdvisor the advisor that collects the recommended aggregates
	 */
	public ModelBasedUpperSlicesStrategy(ROLAPMetaCube theMetaCube, AggregateAdvisor theAggregateAdvisor) {
		super(theMetaCube, theAggregateAdvisor);
	}

	/**
	 * Recommend very high level aggregates by just doing something reasonable based on looking only
	 * at the model.  In contrast with multilevel slices (a.k.a. lower slices) which will
	 * involve workload and the expected low costs of high level aggregates, the upper slices
	 * approach is to focus on the expectation of higher costs for low level aggregates combined with
	 * nothing that well hints at what to do automatically.
	 *
	 * @param aggregates Aggregates to contain recommended high level aggregates; this method will add to the list
	 */
	public void recommendAggregates(List<Aggregate> aggregates) {
		INFO_LOGGER.log(AdvisorTrace.majorHeading("Recommend upper slices based on the model - begin"));
		HighPrecisionStopWatch stopWatch = new HighPrecisionStopWatch();
		stopWatch.start();

		List<Aggregate> upperAggregates       	  = new ArrayList<Aggregate>();
		List<Aggregate> upperAggregatesSizeOk 	  = new ArrayList<Aggregate>();
		List<Aggregate> upperAggregatesTooBig 	  = new ArrayList<Aggregate>();
		ConsolidateAggregatesStrategy consolidateStrategy = new ConsolidateAggregatesStrategy(metaCube, aggregateAdvisor);

		// Find the region of the cube that could form aggregates based upon the model of the cube.
		CubeRegion region = selectRegion();
		INFO_LOGGER.log("\nSelect aggregates from this region \n" + AdvisorTrace.cubeRegionToTraceString(metaCube, region));

		// Number of aggregates depends on whether or not workload information is to be used.
		int numAggregatesToConsider = 0;
		// With workload info, fewer samples are drawn so later pruning and clustering stay
		// tractable.
		if (aggregateAdvisor.getRequestParameters().getIncludeWorkloadInfo()) {
			numAggregatesToConsider = NUM_AGGREGATES_TO_CONSIDER_IF_WORKLOAD;
		}
		else {
			numAggregatesToConsider = NUM_AGGREGATES_TO_CONSIDER_IF_NO_WORKLOAD;
		}

		// Get list of random aggregates within the region
		Aggregate upperAggregate = null;
		// Samples are drawn independently, so duplicates can occur; coverage consolidation later
		// drops them.
		for (int i = 1; i <= numAggregatesToConsider; i++) {
			upperAggregate = randomAggregateInRegion(region);
			upperAggregates.add(upperAggregate);
		}

		// The high level aggregates were assigned their maximum cardinalities, and we will split those
		// with high cardinalities off of the list to process separately.  Determine which aggregates
		// are too big and which ones have manageable size.
		aggregateAdvisor.determineAggregatesCardinalityAcceptability(upperAggregates, upperAggregatesSizeOk, upperAggregatesTooBig);

		// Consolidate those with good size to reducd the number of candidate aggregates for the pruning step later.
    	consolidateStrategy.recommendAggregates(upperAggregatesSizeOk);
    	INFO_LOGGER.log("\n\nCandidate aggregates - high level slices (maximum cardinalities):\n"
    			        + AdvisorTrace.formatAggregates(upperAggregatesSizeOk) + "\nAggregates rejected because cardinality too high:\n"
    			        + AdvisorTrace.formatAggregates(upperAggregatesTooBig));

    	// Save these upper aggregates; they will be pruned in unified strategy.
    	aggregates.addAll(upperAggregatesSizeOk);
    	// The caller's existing candidates and the new slices are consolidated together, so
    	// covered ones from either side are dropped.
    	consolidateStrategy.recommendAggregates(aggregates);
		aggregateAdvisor.saveRecommendations(aggregates);
    	aggregateAdvisor.setProgressValue(aggregateAdvisor.getProgessValue() + PROGRESS_VALUE_CONSOLIDATION);

    	// Determine slice "actual" cardinality using "slice" combination for the too big aggregates.
    	upperAggregates.retainAll(upperAggregatesTooBig);
    	aggregateAdvisor.improveCardinalityEstimates(upperAggregates, "ModelBasedUpperSlicesStrategy");

    	// Determine sizes after having improved cardinality estimates.
    	aggregateAdvisor.determineAggregatesCardinalityAcceptability(upperAggregates, upperAggregatesSizeOk, upperAggregatesTooBig);
    	aggregateAdvisor.addRejectedAggregates(upperAggregatesTooBig);

    	// Add to regular list being considered and consolidate as possible.
    	aggregates.addAll(upperAggregatesSizeOk);
    	// Estimates are refined for the whole list before the second consolidation so size
    	// decisions use actual cardinalities.
    	aggregateAdvisor.improveCardinalityEstimates(aggregates, "ModelBasedUpperSlicesStrategy");
    	consolidateStrategy.recommendAggregates(aggregates);
		aggregateAdvisor.saveRecommendations(aggregates);
	    aggregateAdvisor.setProgressValue(aggregateAdvisor.getProgessValue() + PROGRESS_VALUE_CONSOLIDATION);

    	INFO_LOGGER.log("\n\nCandidate aggregates - current candidates + high level slices:\n"
    			+ AdvisorTrace.formatAggregates(aggregates)
    			+ "\nAggregates rejected because cardinality too high:\n "
    			+ AdvisorTrace.formatAggregates(upperAggregatesTooBig));

		long elapsedTime = stopWatch.getElapsedTimeInMilliseconds();
		aggregateAdvisor.getMetrics().logEvent("ModelBasedUpperSlicesStrategy", elapsedTime);
		INFO_LOGGER.log(AdvisorTrace.majorHeading("Recommend upper slices based on the model - end"));
	}

	/**
	 * Given a region of the cube, select a random aggregate by random selection of a single point
	 * from each dimension, select its slice as an aggregate.
	 * <p>
	 * Random selection from cube region defined as some subset of the choices for levels for each
	 * hierarchy of each cube.  This selection of levels defined by search for aggregates with costs
	 * far from optimal optimal values (lowest or highest possible costs relative to queries in
	 * workload).  Some dimensions will have only one level choice, others will have multiple.
	 *
	 * @param region the region of the cube from which the aggregate will be chosen
	 * @return the randomly selected aggregate with measures and name
	 */
	private Aggregate randomAggregateInRegion(CubeRegion region) {
    	Aggregate upperAggregate = aggregateAdvisor.randomAggregateInRegion(region);
    	upperAggregate.setAggregateAdvisor(aggregateAdvisor);
    	upperAggregate.setRecommendedBy(AggregateRecommendedByEnum.MODEL);
    	upperAggregate.addMeasures(aggregateAdvisor.selectMeasuresBasedOnModel());
    	upperAggregate.setName(upperAggregate.generateDescriptiveName());
    	long cardinality = aggregateAdvisor.getMaxSliceCardinality(upperAggregate);
    	upperAggregate.setMaxCardinality(cardinality);
    	upperAggregate.setCardinality(cardinality);
		return upperAggregate;
	}

	/**
	 * Given a model-based cube and its workload choose a "region" of the cube from which to extract aggregates.
	 * <p>
	 * The region is a thinner set of possible aggregates from which to sample.  Each aggregate is part of
	 * this sample only if it is in the region and its statistical cardinality is within specified bounds.
	 * Region selected by focusing on deep levels for time dimension and upper levels of other dimensions.
	 * Workload can help indicate position within the upper and lower bounds positions of the possible
	 * aggregates to see whether an aggregate recommendation is to be near the upper bound or the lower
	 * bound and this has an influence on choice of levels in the region.
	 *
	 * @return the region  in the model-based cube from which to sample future model-based aggregates
	 */
	private CubeRegion selectRegion() {
		ROLAPMetaDimension timeDimension = aggregateAdvisor.determineTimeDimension();
		int position = -1;
		CubeRegion region = new CubeRegion(metaCube);

		for (ROLAPMetaDimension dimension : metaCube.getDimensions()) {
			for (ROLAPMetaHierarchy hierarchy : metaCube.getHierarchies(dimension)) {
				// Recursive hierarchies contribute only their top member level, [All] when present
				// and [Root] otherwise.
				if (hierarchy.isRecursive()) {
					if (hierarchy.hasAllLevel()) {
						region.select(dimension.getName(), hierarchy.getName(), "[All]");
					}
					else {
						region.select(dimension.getName(), hierarchy.getName(), "[Root]");
					}
				}
				else if (timeDimension != null && dimension.getName().equals(timeDimension.getName())) {
					// Focus aggregates for the time dimension on the deep levels
					ROLAPMetaLevel[] levels = hierarchy.getLevels();
					// Time keeps only the deeper half of its levels. Example: 4 levels select
					// indexes 3 and 2; 5 levels select 4, 3 and 2.
					for (int index = levels.length - 1; index >= 0; index--) {
						if (index >=  (levels.length / 2)) {
							region.select(dimension.getName(), hierarchy.getName(), levels[index].getName());
						}
					}
				}
				else {
					// Deeper levels are less interesting than upper levels
					if (hierarchy.hasAllLevel()) {
						region.select(dimension.getName(), hierarchy.getName(), "[All]");
					}

					for (ROLAPMetaLevel level : hierarchy.getLevels()) {
						long levelCardinality = aggregateAdvisor.getCubeCardinalityMetrics().getLevelCardinality(dimension.getName(), hierarchy.getName(), level.getName());
						// Low-cardinality levels are always selected; the first level is also
						// taken when nothing is selected yet, so each hierarchy has at least one
						// choice.
						if (levelCardinality <= LOW_CARDINALITY_LEVEL || region.getLevels(dimension.getName(), hierarchy.getName()).size() == 0) {
							region.select(dimension.getName(), hierarchy.getName(), level.getName());
						}
					}
				}

				// Position counts every hierarchy, recursive ones included, so it must stay in
				// step with the optimization region's hierarchy order.
				position++;

				if (!hierarchy.isRecursive()) {
					// Workload information can provide a better estimate on how to focus the region
					// in a particular dimension.  When the optimization region's minimum and maximum
					// coincide for this hierarchy, restrict the region to a single level.
					SliceCombination sliceId = aggregateAdvisor.getOptimizationRegion();
					// When minimum equals maximum, workload pins this hierarchy. A pinned value of
					// 0 means [All]; otherwise the first level is used.
					if (sliceId.getMinimum(position) == (sliceId.getMaximum(position))) {
						ROLAPMetaLevel[] levels = hierarchy.getLevels();
						for (int index = 0; index < levels.length; index++) {
							region.deselect(dimension.getName(), hierarchy.getName(), levels[index].getName());
						}

						if (sliceId.getMaximum(position) == 0) {
							region.select(dimension.getName(), hierarchy.getName(), "[All]");
						}
						else {
							region.select(dimension.getName(), hierarchy.getName(), levels[0].getName());
						}
					}
				}
			}
		}

		return region;
	}

}
