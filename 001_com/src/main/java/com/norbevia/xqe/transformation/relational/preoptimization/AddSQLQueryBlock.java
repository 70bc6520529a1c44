/*
 * Wraps an SQLFILTER node in a new non-foreign SQLQueryBlock when the filter's first child is a
 * query block that is non-foreign or unnamed. The filter's parent must not already be a query
 * block; after apply it is one, so the same filter is not wrapped twice.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * Inserts a non-foreign SQLQueryBlock above a node whose child is a query
 * block, unless its parent already is one.
 */
public final class AddSQLQueryBlock extends RQETransformation {

    public AddSQLQueryBlock() {
        // The no-argument form runs in pass 23; the other constructor lets a caller place the same
        // rewrite in another pass.
        this(23);
    }

    public AddSQLQueryBlock(int passNumber) {
        mName = "Add SQLQueryBlock nodes.";
        mPassNumbers = new int[] { passNumber };
        mTypes = new int[] { SQLNodeTypeEnum.SQLFILTER };
    }

    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        SQLQueryBlock qBlock =
            (SQLQueryBlock)nodeFactory.createNode(SQLNodeTypeEnum.SQLQUERYBLOCK);
        qBlock.setForeign(false);

        node.insertParent(qBlock);
    }

    @Override
    public boolean passesQueryCondition(IXQEQueryNode node,
                                        IPlanningEnvironment environment) {

        XQETrace trace = environment.getTrace();

        IXQEQueryNode child = node.getChild(0);

        // A foreign child still qualifies when it has no name; for example a foreign child block
        // named null under a filter whose parent is a project node passes.
        boolean status =
            node.getParent().getType() != SQLNodeTypeEnum.SQLQUERYBLOCK &&
            child.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK &&
            (!((SQLQueryBlock)child).isForeign() ||
             ((SQLQueryBlock)child).getName() == null);
        if (status) {
            traceQueryCondition(status, "Child node is a non-foreign query block.", trace);
        } else {
            traceQueryCondition(status, "Child node is a foreign query block.", trace);
        }
        return status;
    }
}
