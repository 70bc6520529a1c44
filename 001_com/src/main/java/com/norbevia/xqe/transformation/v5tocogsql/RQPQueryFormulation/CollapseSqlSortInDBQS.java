package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

/**
 * Collapse the SqlSort Node from the DB QS AST
 * 
 *
 */
public class CollapseSqlSortInDBQS extends RQPTransformation {

    /**
     * Constructs a CollapseSqlSortInDBQS rule
     */
    public CollapseSqlSortInDBQS() {
        mName = "Collapse the SqlSort Node from the DB QS AST";
        mPassNumbers = new int[] {1};
        mTypes = new int[] {RQPNodeTypeEnum.RMSQLCALCFILTER, RQPNodeTypeEnum.RMSQLASVIEW};
    }

    /**
     * Process the node.
     *
     * @param node the node to process
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        // The descendants are listed before any change, so each sort node is collapsed even as the
        // tree is edited.
        for (IXQEQueryNode sortNode: node.getDescendantsOfType(SQLNodeTypeEnum.SQLSORT, false)) {
            IXQEQueryNode sortNodeParent = sortNode.getParent();
            sortNode.detach();
            // The sort's first child takes the sort's place as the parent's first child, so the
            // sort is expected to have been its parent's first child.
            sortNodeParent.addChild(sortNode.getChild(0), 0);
        }
    }

    /**
     * Return true if the node contains a sort node to be collapsed.
     *
     * @param node the node to be tested
     * @return true if the node is okay, otherwise false
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace xqeTrace = environment.getTrace();
        if (!node.hasDescendantOfType(SQLNodeTypeEnum.SQLSORT, false)) {
            traceNodeCondition(false, "The RMSqlCalcFilter/RMSqlAsView does not contain SQLSort.", xqeTrace);
            return false;
        }

        return true;
    }
}
