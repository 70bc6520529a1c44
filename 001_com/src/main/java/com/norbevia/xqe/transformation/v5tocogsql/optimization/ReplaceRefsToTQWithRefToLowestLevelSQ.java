/*
 * Redirects a data-item reference that points at a tabular query so that it points at the data
 * item with the same expression in the lowest-level summary query, which is found from the parent
 * of the query holding the reference. passesNodeCondition decides whether a reference qualifies.
 * apply repeats the same lookup and replaces the reference, so apply expects the condition to have
 * held first.
 */
package com.norbevia.xqe.transformation.v5tocogsql.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSummaryQuery;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

public class ReplaceRefsToTQWithRefToLowestLevelSQ extends RQPTransformation
{
    public ReplaceRefsToTQWithRefToLowestLevelSQ()
    {
        mName = "Replace references to Tabular Query";
        mPassNumbers = new int[]{89};
        mTypes = new int[]{RQPNodeTypeEnum.RQPDATAITEMREF};
        mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        RQPDataItemRef ref = (RQPDataItemRef) node;

        // Both the condition and apply start from the parent of the query that holds the
        // reference, not from that query itself, so they resolve the same lowest-level summary
        // query.
        RQPQuery rqpQuery = RQPNode.getRQPQuery(node).getParentRQPQuery();
        RQPQuery lowestLevelSQ = rqpQuery.getLowestLevelSummaryQueryProperty();
        // The new target is matched by expression, not by the reference's name.
        RQPDataItem rqpDataItem = lowestLevelSQ.getRQPDataItemWithSameExpression(ref);
        RQPDataItemRef newRef = RQPDataItemRef.create(environment, rqpDataItem);
        
        // The old reference is replaced in the tree by the new one built from the matched data
        // item.
        ref.exchange(newRef);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        if (!super.passesNodeCondition(node,environment)) return false;
        XQETrace xqeTrace = environment.getTrace();
        RQPDataItemRef ref = (RQPDataItemRef) node;
        RQPQuery parentRQPQuery = RQPNode.getRQPQuery(node).getParentRQPQuery();
        RQPQuery rqpQuery = RQPNode.getRQPQuery(node);
        // May be null; it is used only in the last test of the condition, and
        // lowestLevelSQContainsGroupingItem returns false for null before anything dereferences
        // it.
        RQPQuery lowestLevelSQ = parentRQPQuery.getLowestLevelSummaryQueryProperty();

        // a reference to a tabular query from a non-summarized query is redirected to the lowest level
        //   summary query when auto-summary is on and that query groups by the same expression
        if (ref.getQuery().getType() == RQPNodeTypeEnum.RQPTABULARQUERY 
            && (! rqpQuery.isSummarizedQuery()) 
            && rqpQuery.getRootRQPQuery().isAutoSummaryTRUE()
            && lowestLevelSQContainsGroupingItem(lowestLevelSQ, ref))
        {
            traceNodeCondition(true, "Reference to tabular query will be replaced by reference to LLSQ.", xqeTrace);
            return true;
        }
        traceNodeCondition(false, "autoSummary=false or lowest level SQ does not contain projection.", xqeTrace);
        return false;
    }

    private boolean lowestLevelSQContainsGroupingItem(RQPQuery lowestLevelSQ, RQPDataItemRef ref) {
        // With no summarized lowest-level query there is no grouping to redirect to, so the
        // reference stays unchanged.
        if (lowestLevelSQ == null || ! lowestLevelSQ.isSummarizedQuery()) return false;
        IXQEQueryNode groupByList = lowestLevelSQ.getFirstChildByType(RQPNodeTypeEnum.RQPGROUPBYLIST);
        // Without a group-by list the result is false; otherwise the first grouping column with
        // the same expression as the reference is enough.
        if (groupByList != null) {
            for (int i=0;i<groupByList.getNumberChildren();i++) {
                if (RQPSummaryQuery.isSameGroupingColumnExpression(groupByList.getChild(i), ref)) {
                    return true;
                }
            }
        }
        return false;
    }
}
