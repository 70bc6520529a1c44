/*
 * Merge join plan whose cost adds both inputs plus one IO unit per input row, and which stores a
 * null ordering per key as a property. fixVirtualColumnNumbers rewrites sort plans placed directly
 * under this join. Their order items, and the join relations that match them, are given virtual
 * column positions computed by JoinPlanner from the join order.
 */
package com.norbevia.xqe.ast.qep;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.resultsets.tabular.Join;
import com.norbevia.xqe.resultsets.tabular.Relation;
import com.norbevia.xqe.transformation.relational.optimization.util.JoinPlanner;

import java.util.List;

/**
 * The QEPMergeJoin plan does an equijoin of 2 inputs using a variant of the merge
 * algorithm.  This plan requires both inputs to be sorted on the columns involved
 * in the equijoin.
 */
@SuppressWarnings("serial")
public class QEPMergeJoin extends QEPJoin
{
    private static final String PROP_OBJECT_NULL_ORDERING = "nullOrdering";

    QEPMergeJoin()
    {
        // uses the default constructor of the base class
    }

    @Override
    public int getType()
    {
        return QEPNodeTypeEnum.QEPMERGEJOIN;
    }

    @Override
    public void computeCosts()
    {
        QEPPlan outerPlan = (QEPPlan) getChild(0);
        QEPPlan innerPlan = (QEPPlan) getChild(1);
        setCPUCost(outerPlan.getCPUCost() + innerPlan.getCPUCost());
        // Example: outer IO 10 with 100 rows and inner IO 5 with 40 rows give IO cost 10 + 5 + 100
        // + 40 = 155.
        setIOCost(outerPlan.getIOCost() + innerPlan.getIOCost() + outerPlan.getCardinality() + innerPlan.getCardinality());
    }

    public void fixVirtualColumnNumbers(int[] joinOrder, int[] nColumns)
    {
        // Only direct children of sort type are examined; each sort's first child is its input and
        // its second child is its ordering.
        IXQEQueryNode[] sortPlans = getChildrenOfType(QEPNodeTypeEnum.QEPSORT);
        for (IXQEQueryNode sortPlan : sortPlans)
        {
            IXQEQueryNode child = sortPlan.getChild(0);
            // Only sorts whose input is a join are rewritten; sorts over other inputs keep their
            // column numbers.
            if (child instanceof QEPJoin || child instanceof QEPCrossJoin)
            {
                List<Join> joins = getJoins();
                QEPOrdering ordering = (QEPOrdering) sortPlan.getChild(1);
                for (int j = 0; j < ordering.getNumberChildren(); j++)
                {
                    QEPOrderItem orderItem = (QEPOrderItem) ordering.getChild(j);
                    // The j-th order item is paired with the j-th join condition, taking the right
                    // side when the sort is the second child and the left side otherwise, so joins
                    // needs at least as many entries as the ordering has items.
                    Relation relation = (sortPlan == getChild(1) ? joins.get(j).getRightJoin() : joins.get(j).getLeftJoin());
                    int vColumnNo = JoinPlanner.getVirtualColumnNumber(joinOrder, nColumns, orderItem);
                    // The source number is dropped because the column number now refers to the
                    // combined virtual column layout rather than to one source.
                    orderItem.removeProperty("sourceNo");
                    orderItem.setColumnNo(vColumnNo);
                    relation.setColumnNo(vColumnNo);
                }
            }
        }
    }

    public SQLSortKey.NullOrdering[] getNullOrdering()
    {
        return (SQLSortKey.NullOrdering[])getPropertyValue(PROP_OBJECT_NULL_ORDERING);
    }

    public void setNullOrdering(SQLSortKey.NullOrdering[] nullOrdering)
    {
        setPropertyValue(PROP_OBJECT_NULL_ORDERING, nullOrdering);
    }
}
