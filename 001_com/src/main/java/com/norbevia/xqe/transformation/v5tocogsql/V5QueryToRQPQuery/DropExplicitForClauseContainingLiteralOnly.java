/*
 * For each aggregate function found under a data item, removes the grouping items of its explicit
 * FOR clause when that clause holds at least one item and every item is a constant grouping item
 * with no CASE, CASE WHEN or IF expression inside. passesNodeCondition runs the same per-aggregate
 * test as apply and accepts the data item as soon as one aggregate qualifies. apply then repeats
 * the test for each aggregate, so only qualifying aggregates change. Both cast every result of
 * ExpressionAnalyzer.getAggregateNodes to V5AggregateFunction.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5AggregateBreakClause;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

public class DropExplicitForClauseContainingLiteralOnly extends RQPTransformation
{
    public DropExplicitForClauseContainingLiteralOnly()
    {
        mName = "DropExplicitForClauseContainingLiteralOnly";
        // Runs in pass 55 and only on RQPDATAITEM nodes.
        mPassNumbers = new int[] {55};
        mTypes = new int[] {RQPNodeTypeEnum.RQPDATAITEM};
    }

    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        // Consider every V5AggregateFunction and check if it contains an explicit for clause that
        // only contains literals, if so remove the for clause.
        IXQEQueryNode[] aggregateNodes = ExpressionAnalyzer.getAggregateNodes(node);
        for (int i = 0; i < aggregateNodes.length; i++)
        {
            V5AggregateFunction aggregate = (V5AggregateFunction) aggregateNodes[i];
            if(hasOnlyLiteralGroupingItem(aggregate))
            {
                // Only the clause's children are detached and the empty clause stays on the
                // aggregate, so a later test of it hits the zero-children case and returns false.
                V5AggregateBreakClause forClause = aggregate.getForClause();
                IXQEQueryNode[] children = forClause.getChildren();
                for (IXQEQueryNode child : children)
                {
                    child.detach();
                }
            }
        }
    }

    /**
     * A null clause or one with no children fails. A single child that holds a conditional
     * expression, or is not a constant grouping item, fails the whole clause. Only when every
     * child passes is the result true.
     */
    private boolean hasOnlyLiteralGroupingItem(IXQEQueryNode aggregate)
    {
        V5AggregateBreakClause forClause = ((V5AggregateFunction) aggregate).getForClause();
        if (forClause == null)
            return false;        
        
        IXQEQueryNode[] children = forClause.getChildren();
        if (children.length == 0)
            return false;
        for (IXQEQueryNode child : children)
        {
            // Conditional expressions are rejected even when everything around them is constant.
            final int matchingTypes[] = { V5ExpNodeTypeEnum.V5_EXP_CASE_EXP, V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE, V5ExpNodeTypeEnum.V5_EXP_IF_EXP, };
                        
            IXQEQueryNode[] refs = child.getDescendantsOfTypes(matchingTypes, true);
            if (refs.length != 0)
                return false;
            
            if(!RQPUtilities.isConstantGroupingItem(child))
                return false;
        }
        return true;
    }

    /**
     * Accepts the node as soon as one aggregate has a droppable FOR clause, and rejects it when no
     * aggregate qualifies or none are found.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        if (!super.passesNodeCondition(node, env))
            return false;

        // Consider every V5AggregateFunction and check if it contains an explicit for clause that
        // only contains literals.
        IXQEQueryNode[] aggregateNodes = ExpressionAnalyzer.getAggregateNodes(node);
        for (int i = 0; i < aggregateNodes.length; i++)
        {
            V5AggregateFunction aggregate = (V5AggregateFunction) aggregateNodes[i];
            if(hasOnlyLiteralGroupingItem(aggregate))
                return true;
        }
        return false;
    }

}
