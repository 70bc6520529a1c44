package com.norbevia.xqe.transformation.v5exptomdxexp.summary;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXSummaryFunctionTypeEnum;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5AggregateWithinClause;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberSummaryFunction;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

/**
 * This transformation rejects V5 summary function nodes with a within aggregate clause,
 * which cannot be converted to a MDXSummaryFunction.
 */
public final class ConvertV5WithinAggregateSummaryFunctionToMDXSummaryFunction extends
		Transformation 
{
    /**
     * Default constructor.
     */
	public ConvertV5WithinAggregateSummaryFunctionToMDXSummaryFunction()
	    {
		// Pass 2 and node type 201032 are shared with the within detail and within set rules; each
		// tells the cases apart by the within clause type in passesNodeCondition.
		mName = "Replace V5WithinClause expression when about within aggregate to a CogMDXReportSummaryExpression.";
		mPassNumbers = new int[] { 2 };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN };
	    }

    /**
     * Perform the transformation.  The node passed into the method will be an instance of
     * the class <code>V5MemberSummaryFunction</code>.
     * It always throws an unsupported query exception.
     * 
     * @param node  The node at which the transformation occurs
     * @param env   The planning environment
     * 
     * @see com.norbevia.xqe.query.engine.QTETransformation#apply
     *      (com.norbevia.xqe.ast.IXQEQueryNode,
     *      com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public void apply(IXQEQueryNode node,
                      PlanningEnvironment env)
    {
    	// passesQueryCondition has already required a V5ValueSet ancestor, so vs is not null here.
    	V5ValueSet vs = (V5ValueSet)node.getAncestorOfType(V5NodeTypeEnum.VALUESET);
    	// apply throws on every call; passesNodeCondition normally throws first, so this is a
    	// second guard if the rule is ever reached.
    	throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_UnsuppWithinAggregate, (String)vs.getPropertyValue("refDataItem"));
    }

    /**
     * Returns whether the rule can be applied to the specified query.
     * 
     * @param node
     *            The node being traversed to.
     * @param env
     *            The planning environment in which the query is being planned.
     * 
     * @return true if the node is within an MDX query and a V5ValueSet.
     */
    public boolean passesQueryCondition(IXQEQueryNode node,
                                        PlanningEnvironment env)
    {        
        XQETrace t = env.getTrace();        
        boolean canApply = false;
        
        V5ValueSet vs = (V5ValueSet)node.getAncestorOfType(V5NodeTypeEnum.VALUESET);
        // Both an MDXQuery ancestor (1002) and a V5ValueSet ancestor (101057) are needed; apply
        // reads refDataItem from that value set.
        canApply = (node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY) != null && vs != null);
        if (canApply)
        	traceQueryCondition(canApply, "The V5 Value Expression is within a CogMDX query and a V5ValueSet.", t);
        else
        	traceQueryCondition(canApply, "The V5 Value Expression is not within a CogMDX query or a V5ValueSet.", t);
        return canApply;
    }

    /**
     * Returns whether the rule can be applied to the specified node.
     * The node passed into the method will be a instance of <code>V5MemberSummaryFunction</code>.
     * 
     * If the first argument is a MDX value expression and the second argument is 
     * a within clause of type 'within aggregate', an unsupported feature exception is thrown.
     * 
     * 
     * @param node
     *            The node being traversed to.
     * @param env
     *            The planning environment in which the query is being planned.
     * 
     * @return false in every case that does not throw.
     */
    public boolean passesNodeCondition(IXQEQueryNode node,
                                   PlanningEnvironment env)
    {
        XQETrace t = env.getTrace();
        
        // Checked before the subtype because the child accesses below assume exactly two children.
        if (node.getNumberChildren() != 2)
        {
        	traceNodeCondition(false, "The V5MemberSummaryFunction have invalid number of arguments.", t);	
            return false;
        }

        int v5FunctionType = ((V5MemberSummaryFunction) node).getSubType();
        
        MDXSummaryFunctionTypeEnum summaryFunctionType =
        	MDXSummaryFunctionTypeEnum.convertV5SummaryFunctionTypeToMDXSummaryFunctionType(v5FunctionType);
        
        // Undefined summary types are left to other rules instead of being reported as within
        // aggregate.
        if (summaryFunctionType == MDXSummaryFunctionTypeEnum.UNDEFINED_SUMMARY_TYPE)
        {
        	traceNodeCondition(false,
        		"The V5MemberSummaryFunction node type is either invalid or cannot be" +
        		"converted to an MDXSummaryFunction type.", t);
        	return false;
        }        
        
        // Only an MDX value expression (category 1061) with a within clause of type 2 is reported
        // as unsupported; everything else returns false so other rules can try it.
        if (node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION))
        {
        	if (node.getChild(1).getType() == V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE)
        	{
        		V5AggregateWithinClause withinClause = (V5AggregateWithinClause) node.getChild(1);
                // Within clause type 2 is within aggregate; type 1 is handled by the within detail
                // rule and type 0 by the within set count rule.
                if (withinClause.getWithinClauseType() == V5AggregateWithinClause.SUBTYPE_WITHIN_AGGREGATE)
                { 
                	// Within aggregate is not supported.
            		throw new XQEOlapUnsupportedQueryException(
            				XQEMessageKeys.PLN_TemporarilyUnsupportedFeature,
            				"V5AggregateWithinClause.SUBTYPE_WITHIN_AGGREGATE");
                }
                else
                {
                	// Other within clause types return false here so the sibling rules on type
                	// 201032 can handle them.
                	traceNodeCondition(false, "It is not a supported within aggregate expression.", t);
        			return false;
                }
        	}
        	else
        	{
        		traceNodeCondition(false, "The second argument is not defining a within clause.", t);
    			return false;
        	}
        }
        else
        {
            traceNodeCondition(false, "The first argument is not a MDX value expression.", t);
            return false;
        }
    }

}
