package com.norbevia.xqe.runtree.olap.mdx.metadata;

import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

/**
 * Interface to denote an aggregate measure.
 */

public interface IAggregateMeasure extends IMeasure
{
	/**
	 * Get the aggregate atribute of this measure from a V5 framework manager model 
	 * @return aggregate atribute name 
	 */	
	String getV5AggregateAttribute();
	/**
	 * Aggregate attribute used for the model-level aggregate of this measure.
	 */
	String getV5AggregateForModelAggregate();

	/**
	 * Get the item for this measure for use in QuerySubject queries.
	 * @param pEnvironment planning environment for the query
	 */
	public String getQueryItemExpression(PlanningEnvironment pEnvironment);
}
