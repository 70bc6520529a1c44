package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.binding.SQLBinderUtil;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * This node formalizes the projection used in a queryblock.
 */
public final class DecomposeSQLProject extends RQETransformation {

    // A flag that tells us that we already looked at this and should ignore it
    // for consistency purposes.
    protected static final String DECOMPOSE_SQL_PROJECT_APPLIED =
        "DecomposeSQLProjectApplied";

    public DecomposeSQLProject() {
        mName = "Decompose a SQLProject node.";
        mPassNumbers = new int[] { 13 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLPROJECT };
    }

    /**
     * Places the child of the project node in a new derived table with its
     * own projection of the expressions the data source can handle.
     */
    @Override
    public void apply(
            IXQEQueryNode node,
            IPlanningEnvironment environment) {

        SQLQueryBlock pQueryBlock = (SQLQueryBlock)
                node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        Collection<IDataSource> dataSources = pQueryBlock.getDataSourceList();
        IDataSource dataSource = pQueryBlock.getDataSource();
        IXQENodeFactory nodeFactory = environment.getNodeFactory();

        // Child 1 of a project is its value list and child 0 its input; the code relies on this
        // layout.
        SQLValueList vList1 = (SQLValueList) node.getChild(1);

        List<IXQEQueryNode> exprList =
            vList1.getProjectableExpressions(dataSource);

        SQLQueryItemList qItemList = SQLBinderUtil.getQueryItemList(
                (SQLQueryNode) node);

        // The new projection keeps only the expressions the data source can handle, numbered from
        // source 0 and column 0.
        SQLValueList vList2 = SQLPreoptimizerUtil.buildProjection(
                environment, exprList, 0, 0, dataSource, qItemList);

        /*
         * Have to separate it out, but putting everything in a grouping query
         * block.
         */
        SQLQueryBlock qBlock = (SQLQueryBlock) nodeFactory.createNode(
                SQLNodeTypeEnum.SQLQUERYBLOCK);
        qBlock.setForeign(true);

        // set the source
        qBlock.setDataSourceList(dataSources);

        // set the query item range in the new queryblock.
        SQLQueryNode child = (SQLQueryNode) node.getChild(0);
        // The data source list is set before insertion so the new block brings its sources into
        // the tree with it.
        child.insertParent(qBlock);

        // With nothing projectable, the block still wraps the child but gets no inner projection
        // and no query item list.
        if (vList2.getNumberChildren() > 0) {
    
            qBlock.setQueryItemList(SQLPreoptimizerUtil.getQueryItemList(child
                .getQueryItemList(), vList2));

            // set the projection in the 'projection' on top of base query block
            SQLProject pNode = (SQLProject) nodeFactory.createNode(
                    SQLNodeTypeEnum.SQLPROJECT);
            // The inner projection goes between the new block and the original child.
            qBlock.getChild(0).insertParent(pNode);
            pNode.addChild(vList2);
        }

        // Finally, mark the node so this transformation is not applied again.
        node.setPropertyValue(DECOMPOSE_SQL_PROJECT_APPLIED, Boolean.TRUE);

    }

    @Override
    public boolean passesNodeCondition(
            IXQEQueryNode node,
            IPlanningEnvironment environment) {

        XQETrace trace = environment.getTrace();

        SQLQueryBlock pQueryBlock = (SQLQueryBlock)
                node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        IDataSource dataSource = pQueryBlock.getDataSource();
        SQLQueryNode child = (SQLQueryNode) node.getChild(0);
        List<String> list = new LinkedList<String>();
        boolean status;

        // Reference comparison with Boolean.TRUE works because the marker is always stored as that
        // constant.
        if (node.getPropertyValue(DECOMPOSE_SQL_PROJECT_APPLIED)
                == Boolean.TRUE) {

            status = false;

        } else if ((dataSource == null) ||
                // if it is not a Named queryblock, don't need to separate
                (child.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK &&
                        ((SQLQueryBlock) child).getName() == null) ||
                !dataSource.isRelational()) {

            status = false;

        } else if (!child.isSupported(dataSource, list)) {

            status = false;

        } else {

            status = !((SQLQueryNode) node).isSupported(dataSource, list);
        }

        /*
         * If the projection uses windows, then every aggregate in it must
         * contain a window.
         */
        SQLValueList vList = null;
        if (status) {
            vList = (SQLValueList) node.getChild(1);
            IXQEQueryNode[] windows = vList.getDescendantsOfType(
                    SQLNodeTypeEnum.SQLWINDOW, false);

            // A projection that mixes windowed and plain aggregates is rejected as an internal
            // error, not decomposed.
            if (windows.length > 0) {
                /*
                 * Collect all of the aggregates and ensure that they are part of a
                 * projection.
                 */
                IXQEQueryNode[] aggregates = vList.getDescendantsOfType(
                        SQLNodeTypeEnum.SQLAGGREGATE, false);
                for (int i = 0; i < aggregates.length; i++) {
                    if (aggregates[i].getDescendantsOfType(SQLNodeTypeEnum.SQLWINDOW,
                            false).length > 0) {
                        continue;
                    }

                    // Expected to throw, so execution never goes past the first aggregate that has
                    // no window.
                    aggregates[i].throwInternalError(
                    "Illegal combination of standard and extended aggregates.");
                }
            }
        }

        if (status) {
            traceQueryCondition(
                    status,
                    "Projection is not supported."
                        + SQLQueryNode.getUnsupportedReason(list),
                    trace);
        } else {
            traceQueryCondition(status, "Projection is supported.", trace);
        }

        return status;
    }
}
