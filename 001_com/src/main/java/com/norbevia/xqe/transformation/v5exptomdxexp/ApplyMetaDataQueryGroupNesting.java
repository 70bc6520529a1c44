package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * The transformation applies for groups in a meta data query.
 * 
 * Meta data queries must not suppress empty nested details.
 */
public final class ApplyMetaDataQueryGroupNesting extends Transformation
{
	/**
	 * Constructs the transformation.
	 */
	public ApplyMetaDataQueryGroupNesting()
	{
		mName = "Convert V5ValueSet To CogMDXGroup.";
		mPassNumbers = new int[] { 5 };
		mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_GROUP };
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.xqe.query.engine.Transformation#
	 * apply(com.norbevia.xqe.ast.IXQEQueryNode,
	 * com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	public void apply(IXQEQueryNode from, PlanningEnvironment environment)
	{
		// Both condition checks must pass before this cast runs, so the node is a CogMDXGroup
		// inside a metadata-intent MDXQuery whose flag is still true.
		CogMDXGroup cogMDXGroup = (CogMDXGroup) from;
    // Once the flag is false, passesNodeCondition fails for this node, so the transformation does
    // not run again on it.
    cogMDXGroup.setSuppressWhenNoNestedDetails(false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.xqe.query.engine.Transformation#
	 * passesQueryCondition(com.norbevia.xqe.ast.IXQEQueryNode,
	 * com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	public boolean passesQueryCondition(IXQEQueryNode node,
			PlanningEnvironment environment)
	{
		// A null ancestor is treated as not metadata, so groups outside an MDXQuery are left
		// unchanged.
		MDXQuery query = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		if (query == null || !query.isQueryIntentMetadata())
		{
			traceQueryCondition(
				false, 
				"The CogMDXGroup node is a not a descendant of an MDXQuery node or the query hint queryIntent is not metadata.",
				environment.getTrace());
			return false;
		}
		
    traceQueryCondition(
				true, 
				"The CogMDXGroup node is a a descendant of an MDXQuery node and the query hint queryIntent is metadata.",
				environment.getTrace());
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.xqe.query.engine.Transformation#
	 * passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode,
	 * com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	public boolean passesNodeCondition(IXQEQueryNode node,
			PlanningEnvironment environment)
	{
		CogMDXGroup cogMDXGroup = (CogMDXGroup) node;
    XQETrace trace = environment.getTrace();
        
    // Check whether the suppressWhenNoNestedDetails is True or false.
    // If it is true, return true. Else return false.
    if (cogMDXGroup.getSuppressWhenNoNestedDetails())
    {
    	traceNodeCondition(true,
    			 "The CogMDXGroup node property SuppressWhenNoNestedDetails is true.", trace);
      return true;
    }
    traceNodeCondition(false,
   			 "The CogMDXGroup node property SuppressWhenNoNestedDetails is false.", trace);
    return false;
	}
}
