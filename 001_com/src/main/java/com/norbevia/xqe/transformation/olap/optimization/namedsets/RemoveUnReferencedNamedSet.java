/*
 * Deletes a named set definition that nothing in its MDX query refers to. passesQueryCondition
 * only checks that the node has an MDX_QUERY ancestor. passesNodeCondition asks that query whether
 * the definition is referenced, and apply just detaches the node. passesNodeCondition casts the
 * ancestor without a null check, so it relies on the ancestor that passesQueryCondition tests for.
 */
package com.norbevia.xqe.transformation.olap.optimization.namedsets;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXNamedSetDefinition;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqeqte.QTESharedPassNumbers;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public final class RemoveUnReferencedNamedSet extends Transformation
{
	/**
	 * Constructs an instance of this transformation.
	 * 
	 * @param sharedPassNumbers
	 */
	public RemoveUnReferencedNamedSet(QTESharedPassNumbers sharedPassNumbers)
	{
		super(sharedPassNumbers);

		mName = "Remove dynamic named set when not referenced within the query.";

		mTypes = new int[] {OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION};
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment planningEnvironment)
	{
		// No references are rebound, because the node condition only passes when the query reports
		// none.
		node.detach();
	}
	
	/**
	 * Determines if the transformation can be applied to the query containing 
	 * the node.
	 * 
	 * @param node
	 * @param planningEnvironment
	 * @return True, if we are within a query, false otherwise
	 */
	@Override
	public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment planningEnvironment)
	{
		boolean status = false;
	
		XQETrace trace = planningEnvironment.getTrace();
		
		IXQEQueryNode cogMDXQueryNode = node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
			

		// A null ancestor means there is no query to search for references, so the transformation
		// is refused.
		if (cogMDXQueryNode != null)
		{
			status = true;
			traceQueryCondition(status, "We are within a MDQuery", trace);
		}
		else
		{
			traceQueryCondition(status, "We are not within a MDQuery.", trace);
		}
		
		return status;
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planningEnvironment)
	{
		boolean status = false;
		
		XQETrace trace = planningEnvironment.getTrace();
		
		MDXQuery mdQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		
		// The reference test is left to the query's isSetSpecificationReferenced. The node is cast
		// to MDXNamedSetDefinition, which is the node type listed in mTypes.
		if (!mdQuery.isSetSpecificationReferenced((MDXNamedSetDefinition)node)) 
		{
			status = true;
			traceNodeCondition(status, "Named Set is not referenced within the query.", trace);
		}
		
		// status is still false here only when the set is referenced, so this trace is written
		// just for that case.
		if (!status)
		{
			traceNodeCondition(status, "Named Set is referenced within the query.", trace);
		}
		
		return status;
	}

}
