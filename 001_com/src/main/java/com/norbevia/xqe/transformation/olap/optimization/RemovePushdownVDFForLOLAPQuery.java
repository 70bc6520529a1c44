package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXValueExpression;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Transformation used to remove push down value detail filter for LOLAP query. A query to LOLAP is generated using candidate partial aggregates. 
 * If we don't have aggregates, the query is generated using base dimensions. Then all expressions with "within set"
 * or "within" are evaluated locally using data from generated query and not executed on the data within fact-cube.
 * In case when values from fact-cube are returned we won't get the same value as OSU the value being computed is using data from fact-cube.
 * So, never do not apply VDF on value details and set them to null and do not push down it down to MDXQuery.
 * 
 */

public final class RemovePushdownVDFForLOLAPQuery extends Transformation
{
           
    /**
     * Construct a new instance of this transformation.
     * 
     */
    public RemovePushdownVDFForLOLAPQuery()
    {
        super();

        mName = "Remove push down value detail filter for LOLAP query.";
        mPassNumbers = new int[] { 46 };
        mTypes = new int[]
        { OLAPNodeTypeEnum.MDX_QUERY };
    }

    /**
     * If valueFilterDefinition exists then set value of property queryValueDetailFilter to null 
     *            
     * @param node
     *            The node that contains a reference to a query value detail filter.
     * @param environment
     *            Current planning environment in effect.
     *            
     * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // remove reference to VDF
        node.setPropertyValue("queryValueDetailFilter", null);
        // Changing a property does not alter the tree shape, so the change is reported to the
        // planner here.
        environment.setTreeHasBeenModified();
    }

    /**
     * Checks if node (MDXQuery) has valueDetailFilter defined on it.
     * 
     * @param node
     *            The node that contains a reference to a query value detail filter.
     * @param environment
     *            Current planning environment in effect.
     * 
     * @return true if node has valueDetailFilter and it's not within detail expression
     *
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        // Without a pushed-down filter there is nothing to remove.
        if (node.getPropertyValue("queryValueDetailFilter") == null)
        {
	        traceNodeCondition(false, "There is no push down valude detail fitler.", trace);
	        return false;
        }
        // Only direct calculation children are inspected, and within them only direct category
        // 1062 expressions.
        IXQEQueryNode[] calcDefs = node.getChildrenOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
        for (int i = 0; i < calcDefs.length; i++)
        {
            IXQEQueryNode[] numExprs = calcDefs[i].getChildrenOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION);
            for (IXQEQueryNode numExpression : numExprs)
            {
                // One expression not computed within detail is enough, since its value from the
                // generated query may differ from the fact-cube value the filter would see.
                if (!((AbstractMDXValueExpression)numExpression).isWithinDetailCalc()) // if one of expression is not within detail -- remove VDF
                {
                	traceNodeCondition(true, "The MDXQuery has within set or other set expression calculations.", trace);
                    return true;
                }
            }
        }
        
        // Also reached when there are no calculation definitions at all, so the filter is kept.
        traceNodeCondition(false, "The MDXQuery has only within detail calculated members.", trace);
        return false;
    }       
}
