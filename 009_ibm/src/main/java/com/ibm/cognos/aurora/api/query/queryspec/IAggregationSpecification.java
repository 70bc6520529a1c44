/*
 * Declares a deprecated aggregation node. It maps INode keys to rollup EAggregationFunction
 * values, exposed as an iterator of entries with a count, plus one overall aggregation function.
 */
package com.ibm.cognos.aurora.api.query.queryspec;

import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.EAggregationFunction;

import java.util.Iterator;
import java.util.Map;

@Deprecated
public interface IAggregationSpecification extends IQueryNode {
	void setRollupFunction(INode nNode, EAggregationFunction eFunction);
	EAggregationFunction getRollupFunction(INode nNode);
	Iterator<Map.Entry<INode, EAggregationFunction>> getRollupFunctions();
	int getNumberOfRollupFunctions();
	void setAggregation(EAggregationFunction aggregation);
	EAggregationFunction getAggregation();
}
