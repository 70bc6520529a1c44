package com.norbevia.xqe.transformation.olap.normalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Adds the calculated member reference stored in the "calcMember" property
 * to the node and its definition to the query if it is not yet part of it.
 */
public final class ShowROLAPRelativeTimeMember extends Transformation
{
	/**
	 * Constructor
	 * 
	 */
	public ShowROLAPRelativeTimeMember()
	{
		mName = "Show ROLAP Relative Time Members.";
		mPassNumbers = new int[] {28};
		mTypes = new int[] {OLAPNodeTypeEnum.COGMDX_ROLAP_RELATIVE_TIME_MEMBER};
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment env)
	{
		MDXQuery mdxQuery = 
			(MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		
		MDXCalculatedMemberReference calcRef =
			(MDXCalculatedMemberReference) node.getPropertyValue("calcMember");
		
		// The reference taken from the property becomes the node's single child, which is what
		// passesNodeCondition checks to avoid applying the transformation twice.
		node.addChild(calcRef);
		
		MDXCalculatedMemberDefinition calcDef = calcRef.getDefinition();
		
		// A definition without a parent has not yet been added to the query; it is inserted at
		// index 0 so it precedes its uses, and a definition that already has a parent is not added
		// again.
		if(calcDef.getParent() == null)
		{
			mdxQuery.addChild(calcDef, 0); 
		}
	}
	
	/**
	 * Returns true unless the transformation has already been applied,
	 * which is the case when the node has exactly one child.
	 *   
	 * @param node
	 * @param env
	 * @return boolean
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
	{
		XQETrace trace = env.getTrace();
		
		if (node.getNumberChildren() == 1)
		{
			traceNodeCondition(false, "The transformation has already been applied.", trace);
			return false;
		}
		
		traceNodeCondition(true, "The calculation can be shown to the query.", trace);
		
		return true;
	}
}
