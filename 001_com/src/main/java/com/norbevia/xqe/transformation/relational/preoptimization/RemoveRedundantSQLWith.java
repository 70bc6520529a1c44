package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.sql.SQLSort;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.sql.SQLWith;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

import java.util.List;

/**
 * Remove a with clause that is redundant. For example, consider the following
 * query:
 * 
 * <pre>
 * <code>with m(a1,a2,.. an) as select ... from ...
 * select a1, .. an from m</code>
 * </pre>
 * 
 * where there is only one query block in the `with` body, it is referenced
 * once, and the main query selects all of its columns in order. The cte is
 * moved into the enclosing query block in place of the `with` clause.
 */
public class RemoveRedundantSQLWith extends RQETransformation {

    public RemoveRedundantSQLWith() {
        mName = "Remove a redundant WITh clause from a sorted query.";
        mPassNumbers = new int[] { 0 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLWITH };
    }

    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment env) {
        SQLQueryBlock pQueryBlock = (SQLQueryBlock) node.getParent();
        SQLValueList outerList = ((SQLQueryNode) node).getOutputList();
        // The single entry is moved into the parent block and then extracted, so its body replaces
        // the SQLWith there.
        SQLQueryNode cte = (SQLQueryNode) node.getChild(0).detach();
        node.detach();
        pQueryBlock.addChild(cte);
        cte.extract();
        SQLValueList innerList = pQueryBlock.getOutputList();
        if (innerList != null) {
            List<SQLAlias> outerAliasList = outerList.getAliasList();
            List<SQLAlias> innerAliasList = innerList.getAliasList();
            // update inner list alias.
            if (innerAliasList == null) {
                innerList.setAliasList(outerAliasList);
            } else if (outerAliasList != null) {
                SQLAlias alias;
                for (int i = 0; i < outerAliasList.size(); i++) {
                    alias = outerAliasList.get(i);
                    if (alias != null) {
                        innerAliasList.set(i, alias);
                    }
                }
            }

            // Sort keys still name the columns of the removed reference, so their name and
            // qualifier are reset from the inner list by virtual column number.
            SQLSort sort = getSortNodeIfExists(innerList.getParent());
            if (sort != null) {
                IXQEQueryNode sortKeyList = sort.getSortKeyList();
                SQLSortKey sortKey;
                SQLFid fid;
                for (int i = 0; i < sortKeyList.getNumberChildren(); i++) {
                    sortKey = (SQLSortKey) sortKeyList.getChild(i);
                    if (!sortKey.isUnrelated()) {
                        List<IXQEQueryNode> fidList = sortKey
                                .getDescendantsOfTypeOrdered(
                                        SQLNodeTypeEnum.SQLFID,
                                        false);
                        for (int j = 0; j < fidList.size(); j++) {
                            fid = (SQLFid) fidList.get(j);
                            fid.setName(innerList
                                    .getName(fid.getVirtualColumnNo()));
                            fid.setTableName(innerList
                                    .getQualifier(fid
                                            .getVirtualColumnNo()));
                        }
                    }
                }
            }
            // A sorted body leaves the parent block no longer foreign.
            if (pQueryBlock.getChild(0).getType() == SQLNodeTypeEnum.SQLSORT) {
                pQueryBlock.setForeign(false);
            }
        }
    }

    /**
     * Check to make sure that the `with` is collapsible to a single
     * definition, see {@link #isCollapsible(SQLWith)}.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
            IPlanningEnvironment env) {
        XQETrace trace = env.getTrace();
        SQLWith sw = (SQLWith) node;
        boolean status = isCollapsible(sw);
        if (status) {
            // The trace texts speak of SORT nodes, but the result here is isCollapsible's.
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

    /**
     * Check to make sure that the `with` is collapsible to a single
     * definition. Conditions that have to be satisfied: 1. the parent query
     * block has no name 2. there is only one cte definition 3. the cte is
     * referenced once 4. the main query is a projection of the cte reference
     * that selects all of its columns in order 5. the cte is a sorted or top
     * query block, or a with clause whose main query is one.
     */
    public static boolean isCollapsible(SQLWith sw) {
        boolean status = false;
        SQLQueryBlock pBlock = (SQLQueryBlock) sw.getParent();
        if (pBlock.getName() == null) { // unnamed parent query block
            // The last child is the main query, so the entry count is one less than the child
            // count.
            int ncte = sw.getNumberChildren() - 1;
            if (ncte == 1) { // only one cte
                SQLQueryBlock cte = (SQLQueryBlock) sw.getChild(0);
                if (cte.getReferenceCount() == 1) { // one reference to cte
                    SQLQueryNode mQuery = (SQLQueryNode) sw.getChild(1);
                    if (mQuery
                            .getType() == SQLNodeTypeEnum.SQLQUERYBLOCK
                            && ((SQLQueryBlock) mQuery).getBlockType() == SQLNodeTypeEnum.SQLPROJECT) { // project query block
                        SQLProject project = (SQLProject) mQuery.getChild(0);
                        if (project.getChild(0)
                                .getType() == SQLNodeTypeEnum.SQLRELATION) {
                            SQLRelation relation = (SQLRelation) project
                                    .getChild(0);
                            if (relation.isWithClauseQueryRef()) {
                                SQLValueList vList = (SQLValueList) project
                                        .getChild(1);
                                int nColumns = cte.getNumberColumns();
                                if (vList.getNumberChildren() == nColumns) {
                                    status = true;
                                    IXQEQueryNode exprNode;
                                    for (int i = 0; i < nColumns; i++) {
                                        exprNode = vList.getChild(i);
                                        // Column i of the main query must be the cte's column i,
                                        // so that removing the projection keeps both names and
                                        // order.
                                        if (exprNode
                                                .getType() != SQLNodeTypeEnum.SQLFID
                                                || ((SQLFid) exprNode)
                                                        .getVirtualColumnNo() != i) {
                                            status = false;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (status) {
                        status = false;
                        // Only sorted or top entries, or a nested with whose main query is one of
                        // those, qualify.
                        if (cte.getBlockType() == SQLNodeTypeEnum.SQLSORT) {
                            status = true;
                        } else if (cte.getBlockType() == SQLNodeTypeEnum.SQLTOP) {
                            status = true;
                        } else if (cte.getBlockType() == SQLNodeTypeEnum.SQLWITH) {
                            IXQEQueryNode innerCte = cte.getChild(0);
                            IXQEQueryNode innerQuery = innerCte
                                    .getChild(innerCte.getNumberChildren() - 1);
                            if (innerQuery
                                    .getType() == SQLNodeTypeEnum.SQLQUERYBLOCK) {
                                if (((SQLQueryBlock) innerQuery)
                                        .getBlockType() == SQLNodeTypeEnum.SQLSORT
                                        || ((SQLQueryBlock) innerQuery)
                                                .getBlockType() 
                                                    == SQLNodeTypeEnum.SQLTOP) {
                                    status = true;
                                }
                            }

                        }
                    }
                }
            }

        }

        return status;
    }

    /**
     * Climbs from the node to the nearest SORT ancestor, or returns null at a TOP or at the root.
     */
    private static SQLSort getSortNodeIfExists(IXQEQueryNode node) {
        while (node != null
                && node.getType() != SQLNodeTypeEnum.SQLSORT
                && node.getType() != SQLNodeTypeEnum.SQLTOP) {
            node = node.getParent();
        }
        if (node != null
                && node.getType() == SQLNodeTypeEnum.SQLSORT) {
            return (SQLSort) node;
        }
        return null;
    }
}
