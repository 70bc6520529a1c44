/*
 * Removes a V5 value summary function such as total or average when its single argument is an MDX
 * value expression and collapsing still yields the measure value. passesNodeCondition sets the
 * limits. Count and count-all need a valid count measure in queries that are neither
 * relational-style nor DMR. Standard deviation and variance variants are kept in non-DMR MDX
 * queries. apply flags an enclosing summary function with PROP_CHILD_COLLAPSED and then extracts
 * the node.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.summary;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSummaryFunctionTypeEnum;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * <p>
 * Transformation that remove the V5 value summary function (e.g., total, average, etc.) when 
 * it has a single argument.
 * </p>
 * 
 */
public final class CollapseV5ValueSummaryFunctionOnValueExpression extends AbstractV5ToCogMDXTransformation
{

    /**
     * Property set to Boolean.TRUE on a parent summary function whose child summary was collapsed.
     */
    public static final String PROP_CHILD_COLLAPSED = "ChildV5ValueSummaryFunctionCollapsed";
	
	/**
	 * Runs in pass 3 on V5 value summary function nodes.
	 */
	public CollapseV5ValueSummaryFunctionOnValueExpression()
	{
		mName = "Collapse the V5 Value Summary Function (total, average, etc.) when having a numeric value expression as single argument.";
		mPassNumbers = new int[]{3};
		mTypes = new int[]{V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN};
	}
	
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment env)
	{
        // Mark an enclosing summary function so it knows its child summary was collapsed.
        if (node.getParent().getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN)
        {
            node.getParent().setPropertyValue(PROP_CHILD_COLLAPSED, Boolean.TRUE);
        }
	    
		// Removes the summary node from the tree; the parent was flagged just before, while it was
		// still reachable through getParent().
		node.extract();
	}
	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
	{
		XQETrace trace = env.getTrace();
		// The MDX query ancestor is used below without a null check, so it must exist.
		MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		
		// Besides more than one argument, this also rejects zero arguments and a single argument
		// that is not an MDX value expression.
		if(node.getNumberChildren() != 1 || !node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION))
		{
		    traceNodeCondition(false, "The target V5ValueSummaryFunction node has more than one argument.", trace);
			return false;
		}

		int v5SummaryType = ((V5ValueSummaryFunction)node).getSubType();
		// Count summaries in queries that are neither relational-style nor DMR collapse only if
		// they are valid count measures; otherwise they still need a calculation.
		if(v5SummaryType == V5AggregateFunctionSubtype.SUBTYPE_COUNT || v5SummaryType == V5AggregateFunctionSubtype.SUBTYPE_COUNTALL)
		{
			if(!mdxQuery.isRelationalStyleQuery())
			{
				V5Query query = DMRUtilities.findQuery(node);
				if(query == null || !query.isDMR())
				{
					if(!ConvertV5ValueCountToIfThenElse.isValidCountMeasure((V5ValueSummaryFunction)node))
					{
		                traceNodeCondition(false, "The target V5ValueSummaryFunction node requires a calculation.", trace);
						return false;
					}
				}
			}
		}
		
		if(!mdxQuery.isDMR())
		{
			MDXSummaryFunctionTypeEnum summaryType = null;
			summaryType = MDXSummaryFunctionTypeEnum.convertV5SummaryFunctionTypeToMDXSummaryFunctionType(v5SummaryType);
			// Only the four deviation and variance types are rejected; every other summary type
			// falls through to acceptance.
			switch(summaryType)
			{
				case STANDARD_DEVIATION:
				case STANDARD_DEVIATION_POPULATION:
				case VARIANCE:
				case VARIANCE_POPULATION:
		            traceNodeCondition(false, "The target V5ValueSummaryFunction node will NOT return the measure value.", trace);
					return false;
			}
		}
			
        traceNodeCondition(true, "The target V5ValueSummaryFunction node has only one argument and will return the measure value.", trace);
		return true;
	}
}
