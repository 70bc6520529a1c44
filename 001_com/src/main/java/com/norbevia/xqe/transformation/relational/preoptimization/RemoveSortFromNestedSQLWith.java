package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLWith;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * Removes the SORT node from the main query of a WITH clause.
 */
public class RemoveSortFromNestedSQLWith extends RQETransformation {

    /**
     * Construct init values.
     */
    public RemoveSortFromNestedSQLWith() {
        mName = "Remove the SORT node from the main query of a WITH clause.";
        mPassNumbers = new int[] { 0 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLWITH };
    }

    /**
     * To remove a SQLSort node from the main query block.
     * 
     * @param node
     *            the node being inspected, The query node passed to the method
     *            <code> passesNodeCondition </code> .
     * @param env
     *            the planning environment
     */
    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment env) {
        IXQEQueryNode sortBlock = (SQLQueryNode) node.getChild(node
                .getNumberChildren() - 1);
        IXQEQueryNode sort = sortBlock.getChild(0);
        // The SORT's second child is detached before the SORT and its block are extracted, so it
        // does not move up into the tree.
        sort.getChild(1).detach();
        sort.extract();
        sortBlock.extract();
    }

    /**
     * Checks whether the main query of the WITH clause is a non-foreign sorted
     * query block and no enclosing WITH clause can be collapsed.
     * 
     * @param node
     *            the SQLWith node
     * @param env
     *            the planning environment
     * @return true if the SORT node can be removed
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
            IPlanningEnvironment env) {
        XQETrace trace = env.getTrace();
        SQLWith sw = (SQLWith) node;
        SQLQueryNode mainQuery = (SQLQueryNode) sw.getChild(sw
                .getNumberChildren() - 1);
        boolean status = (mainQuery
                .getType() == SQLNodeTypeEnum.SQLQUERYBLOCK)
                && (((SQLQueryBlock) mainQuery)
                        .getBlockType() == SQLNodeTypeEnum.SQLSORT)
                && (!((SQLQueryBlock) mainQuery).isForeign());
        if (status) {
            // make sure that the enclosing with is not collapsible.
            IXQEQueryNode ancestor = sw
                    .getAncestorOfType(SQLNodeTypeEnum.SQLWITH);
            if (ancestor != null) {
                status = !RemoveRedundantSQLWith.isCollapsible((SQLWith) ancestor);
            }
        }

        if (status) {
            traceQueryCondition(status,
                    "There is a SORT node in the main query of a WITH clause.",
                    trace);
        } else {
            traceQueryCondition(status,
                    "There is no SORT node in the main query of a WITH clause.",
                    trace);
        }

        return status;
    }

}
