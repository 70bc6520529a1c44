/*
 * Describes a named set by its expression, dimension, hierarchy and levels. getSet builds a query
 * node for the set within a given MDX query, planning environment and connection, and may throw a
 * planning exception.
 */
package com.norbevia.xqe.metadata;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.olap.XQEOlapPlanningException;

import java.util.List;

/**
 * Model object representing a named set
 */
public interface INamedSet extends IMetadata {
	public String getExpression();
	public IDimension getDimension();
	public IHierarchy getHierarchy();
	public List<ILevel> getLevels();
	public IXQEQueryNode getSet(PlanningEnvironment env, MetadataConnection conn, MDXQuery mdxQuery) throws XQEOlapPlanningException;
}
