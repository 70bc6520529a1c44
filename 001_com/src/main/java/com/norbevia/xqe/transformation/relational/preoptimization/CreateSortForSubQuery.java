/*
 * Orders the single-column result of a subquery used in a quantified comparison (e.g. x < ALL
 * (SELECT ...)) inside a non-foreign query block. passesNodeCondition accepts a quantifier whose
 * first child is a subquery over a query block whose block type is not SQLSORT, with a parent
 * comparison of <, <=, > or >=. apply then wraps that query block in a new sort and a new
 * non-foreign query block, and sorts on the first column in a direction chosen from the comparison
 * and the quantifier.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQuantifier;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLSort;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.Collection;

public class CreateSortForSubQuery extends RQETransformation {

    public CreateSortForSubQuery() {
        mName = "Create Sort For Sub query."; //$NON-NLS-1$
        // Runs in pass 25, and only on SQLQUANTIFIER nodes.
        mPassNumbers = new int[] { 25 };

        mMode = QTEAbstractTransformation.Mode.INDEXED;
        mTypes = new int[] { SQLNodeTypeEnum.SQLQUANTIFIER };

    }

    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {
        XQENodeFactory nodeFactory = environment.getNodeFactory();
        SQLQueryBlock pQueryBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        Collection<IDataSource> dataSources = pQueryBlock.getDataSourceList();

        // The quantifier's child is the subquery and its child is the query block; its query items
        // are read here, before new parents are inserted above it.
        IXQEQueryNode child = node.getChild(0).getChild(0);
        SQLQueryItemList qItems = ((SQLQueryNode) child).getQueryItemList();

        SQLQueryBlock qBlock = (SQLQueryBlock) nodeFactory.createNode(SQLNodeTypeEnum.SQLQUERYBLOCK);
        qBlock.setDataSourceList(dataSources);
        qBlock.setForeign(false);
        // The block is inserted first and the sort second, so the final shape is qBlock -> sort ->
        // child, with the sort key list as the sort's second child.
        child.insertParent(qBlock);

        SQLSort sort = (SQLSort) nodeFactory.createNode(SQLNodeTypeEnum.SQLSORT);
        sort.setCollationIdRequired(true);
        child.insertParent(sort);

        IXQEQueryNode sortlist = nodeFactory.createNode(SQLNodeTypeEnum.SQLSORTKEYLIST);
        sort.addChild(sortlist);

        SQLSortKey sortkey = (SQLSortKey) nodeFactory.createNode(SQLNodeTypeEnum.SQLSORTKEY);
        sortlist.addChild(sortkey);

        SQLComparison predicate = (SQLComparison) node.getParent();
        SQLComparison.SubType subType = predicate.getSubType();

        // The direction starts ascending for < and <=, and a non-ALL quantifier flips it: x < ALL
        // sorts ascending, x < ANY descending, x > ALL descending, x > ANY ascending.
        boolean order = subType == SQLComparison.SubType.LESS || subType == SQLComparison.SubType.LESSEQUAL;

        if (((SQLQuantifier) node).getSubType() != SQLQuantifier.SubType.ALL) {
            order = !order;
        }

        sortkey.setAscending(order);
        sortkey.setNullOrder(SQLSortKey.NullOrdering.NULLS_FIRST);

        // Column 0 refers to the subquery's first output column, so its data type is copied from
        // the first query item read earlier.
        SQLFid fid = (SQLFid) nodeFactory.createNode(SQLNodeTypeEnum.SQLFID);
        fid.setColumnNo(0);
        fid.setVirtualColumnNo(0);
        fid.setDataType(qItems.get(0).getDataType());
        sortkey.addChild(fid);

    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        boolean status = false;

        SQLQueryBlock pQueryBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        if (!pQueryBlock.isForeign()) {
            IXQEQueryNode child = node.getChild(0);

            // A subquery whose query block already reports SQLSORT as its block type is skipped.
            if (child.getType() == SQLNodeTypeEnum.SQLSUBQUERY
                    && child.getChild(0).getType() == SQLNodeTypeEnum.SQLQUERYBLOCK
                    && ((SQLQueryBlock) child.getChild(0)).getBlockType() != SQLNodeTypeEnum.SQLSORT) {
                SQLComparison predicate = (SQLComparison) node.getParent();
                SQLComparison.SubType subType = predicate.getSubType();

                // Equality and other comparisons leave status false, so no sort is added for them.
                if (subType == SQLComparison.SubType.LESS || subType == SQLComparison.SubType.LESSEQUAL
                        || subType == SQLComparison.SubType.GREATER || subType == SQLComparison.SubType.GREATEREQUAL) {
                    status = true;
                }
            }
        }

        // Trace this result.
        if (status) {
            traceQueryCondition(status, "The sort node needs to be added.", trace); //$NON-NLS-1$
        } else {
            traceQueryCondition(status, "The the sort node doesn't need to be added.", trace); //$NON-NLS-1$
        }

        return status;
    }

}
