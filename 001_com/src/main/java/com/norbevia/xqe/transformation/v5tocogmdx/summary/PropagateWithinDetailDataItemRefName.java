/*
 * For each data item node inside an MDX query that sits below a WITHIN DETAIL or WITHIN AGGREGATE
 * clause, copies the data item's name onto that enclosing clause as its "refDataItemName"
 * property. passesNodeCondition filters the candidates and apply does the copy, so apply depends
 * on the condition having already found the within-clause ancestor. Once the property is set, any
 * later data item under the same clause fails the condition, so only the first one that passes
 * sets the name.
 */
package com.norbevia.xqe.transformation.v5tocogmdx.summary;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5Exp.V5AggregateWithinClause;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 *  Propagate the data item name to the V5AggregateWithinClause.
 */
public final class PropagateWithinDetailDataItemRefName
    extends Transformation
{
    /**
     * Constructor.
     */
    public PropagateWithinDetailDataItemRefName()
    {
        mName = "Propagate the Within Detail data item reference name.";
        mPassNumbers = new int[] {2};
        // Only data item nodes are offered to this transformation, and only in pass 2.
        mTypes = new int[] {V5NodeTypeEnum.DATAITEM};
    }

    /**
     * @see com.norbevia.xqe.query.engine.Transformation#apply(IXQEQueryNode, PlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        String dataItemName = ((V5DataItem)node).getNameProperty();
        // No null check is done here because passesNodeCondition has already returned false when
        // this ancestor is missing.
        IXQEQueryNode withinClause = node.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE);
        withinClause.setPropertyValue("refDataItemName", dataItemName);
    }

    /**
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(IXQEQueryNode, PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(
        IXQEQueryNode node, 
        PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        // Must have a query ancestor
        if (node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY) == null)
        {
            traceNodeCondition(
                false, "The V5 expression function is not within a CogMDX query.", trace);
            return false;
        }

        // Node must be under with clause
        if (node.getAncestorOfType (V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE) == null)
        {
            traceNodeCondition(false, "The node is not under with clause", trace);
            return false;
        }
        
        // This repeats the lookup from the check above, which has just proved the ancestor exists,
        // so the cast cannot meet null.
        V5AggregateWithinClause withinClause = 
            (V5AggregateWithinClause)
                node.getAncestorOfType (V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE);
        
        // only within detail (1) or within aggregate (2) clauses
        if(withinClause.getWithinClauseType() != V5AggregateWithinClause.SUBTYPE_WITHIN_DETAIL && 
                withinClause.getWithinClauseType() != V5AggregateWithinClause.SUBTYPE_WITHIN_AGGREGATE)
        {
            traceNodeCondition(false, "The parent node is not within detail/aggregate clause.", trace);
            return false;
        }
        
        // Any non-null value counts as already propagated, which keeps a second data item from
        // overwriting the first one's name.
        if(withinClause.getPropertyValue("refDataItemName") != null)
        {
            traceNodeCondition(false, "The data item name is already propagated.", trace);
            return false;
        }
        
        traceNodeCondition(true, "The data item is within a within detail clause", trace);
        return true;
    }
}
