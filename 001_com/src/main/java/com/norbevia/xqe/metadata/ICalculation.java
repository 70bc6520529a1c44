/*
 * Describes a metadata calculation by its type, expression, aggregate, usage, format, currency and
 * fact flag; getSet turns it into a query node for a given MDX query and may throw a planning
 * exception.
 */
package com.norbevia.xqe.metadata;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.olap.XQEOlapPlanningException;

public interface ICalculation extends IMetadata {
	String getCalcType();
	
	IXQEQueryNode getSet(PlanningEnvironment planningEnvironment, MetadataConnection metadataConnection, MDXQuery queryNode) throws XQEOlapPlanningException;

	String getRegularAggregate();

	String getUsage();

	String getFormat();

	String getCurrency();

	boolean isFact();

	String getExpression();
}
