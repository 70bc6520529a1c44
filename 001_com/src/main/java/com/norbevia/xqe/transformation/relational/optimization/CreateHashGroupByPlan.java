/*
 * Turns a group-by that sits on a sort into a hash group-by plan during planning pass 5. The node
 * condition accepts only a group-by outside a foreign query block that has a grouping list and a
 * sort as its first child. Apply then removes that sort's key list and the sort node, and puts a
 * planner-built hash group-by in place of the original node.
 */
package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.qep.QEPAbstractPlan;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLGroupBy;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.optimization.util.Planner;

/**
 * Creates a hash based GroupBy execution plan.
 */
public class CreateHashGroupByPlan extends Transformation
{
    //------------------------------------------------------------------------
    // Construction
    //------------------------------------------------------------------------

    /**
     * Constructor for QTE transformation class
     */
    public CreateHashGroupByPlan()
    {
        mName = "Create a hash group by plan.";
        // Pass 5 runs later than the pass-0 rule in CreateSortForGroupBy, which is the rule that
        // builds a sort under a group-by.
        mPassNumbers = new int[] { 5 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLGROUPBY };
    }

    //-------------------------------------------------------------------------
    // Actions
    //-------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void apply(IXQEQueryNode qeNode, PlanningEnvironment environment)
    {
        IXQEQueryNode sort = qeNode.getChild(0);

        // Drops the sort's second child, which is where CreateSortForGroupBy attaches its sort key
        // list; hash grouping does not use ordering keys.
        sort.getChild(1).detach();

        // Takes the sort node itself out of the tree, so the input is no longer ordered before
        // grouping.
        sort.extract();

        Planner planner = new Planner(environment);
        QEPAbstractPlan groupBy = planner.createPlan(QEPNodeTypeEnum.QEPHASHGROUPBY);

        // The new hash plan takes the place of the original group-by node in the tree.
        qeNode.exchange(groupBy, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean passesNodeCondition(
        IXQEQueryNode qeNode,
        PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

// If in foreign block, don't allow hash group-by.
        SQLQueryBlock pQueryBlock =
            ((SQLQueryNode) qeNode).getParentQueryBlock();
        // A null parent block counts as not foreign. The first child must be a sort because apply
        // treats it as one without checking and detaches its second child.
        boolean status =
            (pQueryBlock == null || pQueryBlock.isForeign() == false) &&
            (qeNode.getChild(0).getType() == SQLNodeTypeEnum.SQLSORT) && 
            (((SQLGroupBy) qeNode).getGroupByList() != null);

        if (status)
        {
            traceQueryCondition(
                status,
                "A hash group by plan can be created.",
                trace);
        }
        else
        {
            traceQueryCondition(
                status,
                "A hash group by plan cannot be created.",
                trace);
        }
        return status;
    }
}
