package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.strategy;

import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.Aggregate;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.AggregateAdvisor;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.trace.XQELogger;

import java.util.List;

/**
 * Abstract class for aggregate recommendation strategies.
 *
 */
public abstract class AggregateRecommendationStrategy {

	/**
	 * Our cube.
	 */
	protected ROLAPMetaCube metaCube;

	/**
	 * The AggregateAdvisor instance to provide services.
	 */
	protected AggregateAdvisor aggregateAdvisor = null;

	/**
	 * Common logger for aggregate advisor.
	 */
	protected static final XQELogger INFO_LOGGER = ROLAPLog.getLogger("ROLAPAggregateAdvisor");

	/**
	 * Number of progress value points to advance after consolidation.
	 */
	protected static final int PROGRESS_VALUE_CONSOLIDATION = 100;

	/**
	 * Number of progress value points to advance after getting a batch of slice cardinalities.
	 */
	protected static final int PROGRESS_VALUE_SLICE_CARDINALITY = 10;

	/**
	 * Aggregate recommendation strategy constructor.
	 *
	 * @param theMetaCube the cube to recommend aggregates
	 * @param theAggregateAdvisor the advisor that collects the recommended aggregates
	 */
	public AggregateRecommendationStrategy(ROLAPMetaCube theMetaCube, AggregateAdvisor theAggregateAdvisor) {
		// Subclasses rely on both fields being set here; no null check is made, so a strategy
		// built with a null advisor fails on its first advisor call.
		metaCube = theMetaCube;
		aggregateAdvisor = theAggregateAdvisor;
	}

	/**
	 * Recommend aggregates.
	 *
	 * @param aggregates Aggregates to contain recommended aggregates
	 */
	public abstract void recommendAggregates(List<Aggregate> aggregates);
}
