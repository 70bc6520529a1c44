package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.List;

/**
 * Eliminate a query block that is not required.
 * The query block qualifies when:
 * 1. the query block has no name and its parent is not of an excluded type
 * 2. its child is a collapsible SQLProject over a query block without a reusable query
 * 3. the node under that inner query block is not of an excluded type
 * 4. the SQLProject value list holds every column of that node, in order, as plain SQLFid nodes
 * It also qualifies when its child is a distinct node over a query block (without a reusable
 * query) whose child is again a distinct node.
 *
 * <pre>
 *       SQLQueryBlock
 *            |
 *        SQLProject                 =>        SQLQueryBlock
 *         |      \                                 |
 *  SQLQueryBlock  SQLValueList               childQueryNode
 *         |
 *   childQueryNode
 * </pre>
 *
 */
public final class CollapseSQLQueryBlock extends RQETransformation {

    /**
     * Public constructor.
     * @param passNumber int[] The number of passes in which this node will be visited.
     */
    public CollapseSQLQueryBlock(final int[] passNumber) {
        this.mName = "Collapse a SQLQueryBlock node.";
        this.mPassNumbers = passNumber;
        this.mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
        this.mTypes = new int[] {
                SQLNodeTypeEnum.SQLQUERYBLOCK };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void apply(final IXQEQueryNode node,
                      final IPlanningEnvironment env) {

        IXQEQueryNode parent = node.getParent();
        // A distinct child means the second pattern from passesNodeCondition: distinct, query
        // block, distinct. Anything else must be the SQLProject pattern.
        if (node.getChild(0).getType() == SQLNodeTypeEnum.SQLDISTINCT) { // child of the query block is a distinct node
            // remove one query block
            IXQEQueryNode child = node.getChild(0).getChild(0);
            // The condition check already proved this shape, so a mismatch here means the tree
            // changed between the check and apply.
            if (child.getType() != SQLNodeTypeEnum.SQLQUERYBLOCK) {
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                        "child.getType() != SQLNodeTypeEnum.SQLQUERYBLOCK");
            }
            child = child.getChild(0);
            if (child.getType() != SQLNodeTypeEnum.SQLDISTINCT) {
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                        "child.getType() != SQLNodeTypeEnum.SQLDISTINCT");
            }
            // The outer distinct goes first, then this block, so the inner query block and its
            // distinct move up under the parent. Only one distinct remains, since the two are
            // redundant.
            node.getChild(0).extract(); // extract the distinct node
            node.extract();
        } else { // the vertical stack contains a SQLProject

            // Get the SQLValueList of the SQLProject
            SQLValueList vList1 = (SQLValueList) node.getChild(0).detachSecondChild();
            // remove the SQLProject
            node.getChild(0).extract();
            // After the project is extracted, its first child (the inner query block) becomes
            // child 0 of this node. The cast relies on passesNodeCondition having checked it is a
            // query block.
            SQLQueryBlock qBlock = (SQLQueryBlock) node.getChild(0); // move child up
            // Extracting this block promotes qBlock into its place under the parent. delBlock
            // keeps its properties so they can be copied below.
            SQLQueryBlock delBlock = (SQLQueryBlock) node.extract();

            // The removed block passed the condition only with a null name, so this clears any
            // name on the promoted block.
            qBlock.setName(delBlock.getName());// give child the same name

            // take over the data source of the parent query block
            if (delBlock.getDataSource() != null) {
                // A null data source on the removed block leaves the child's own data source
                // untouched.
                qBlock.setDataSource(delBlock.getDataSource());
            }
            // take over the query item list of the parent if the child has none
            if (delBlock.getQueryItemList() != null && qBlock.getQueryItemList() == null) {
                // The child keeps its own query item list when it has one. The parent's list is
                // used only as a fallback.
                qBlock.setQueryItemList(delBlock.getQueryItemList());
            }
            // Take over the aliases of the project value list into the child output list
            SQLValueList vList2 = ((SQLQueryNode) qBlock.getChild(0)).getOutputList();
            if (vList2 != null) {
                // Project aliases are applied by position. The condition guarantees that project
                // column i is the SQLFid for child column i.
                List<SQLAlias> aliasList1 = vList1.getAliasList();
                List<SQLAlias> aliasList2 = vList2.getAliasList();
                if (aliasList2 == null) {
                    // With no child aliases, the project's alias list is adopted whole, and it may
                    // itself be null.
                    vList2.setAliasList(aliasList1);
                } else {
                    if (aliasList1 != null) {
                        // A null entry in the project list keeps the child's alias at that index.
                        // This assumes aliasList2 has at least aliasList1.size() entries.
                        for (int i = 0; i < aliasList1.size(); i++) {
                            SQLAlias alias = aliasList1.get(i);
                            if (alias != null) {
                                // the project alias replaces the child alias
                                aliasList2.set(i, alias);
                            }
                        }
                    }
                }
                // Also make the query item names match the aliases

                SQLQueryItemList itemList = qBlock.getQueryItemList();
                // Read back after the merge so that either the adopted or the merged list is used.
                List<SQLAlias> aliasList = vList2.getAliasList();
                if (itemList != null && aliasList != null) {
                    // Indexed by item position, so the alias list must be at least as long as the
                    // item list. Null aliases leave the item name unchanged.
                    for (int i= 0; i < itemList.size(); i++) {
                        SQLAlias alias = aliasList.get(i);
                        if (alias != null) {
                            itemList.get(i).setName(alias.getName());
                        }
                    }
                }

                // rename the fids of this block type to the names of the output list
                if (qBlock.getBlockType() == SQLNodeTypeEnum.SQLSORT) {
                    // The second argument appears to bound the search at nested query blocks (type
                    // 301004), so only this block's own fids are renamed, each from its virtual
                    // column number.
                    List<IXQEQueryNode> fidList = qBlock.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLFID, SQLNodeTypeEnum.SQLQUERYBLOCK);
                    for (int i = 0; i < fidList.size(); i++) {
                        SQLFid fid = (SQLFid) fidList.get(i);
                        fid.setName(vList2.getName(fid.getVirtualColumnNo()));
                    }
                }
            } else if (parent.getType() == SQLNodeTypeEnum.SQLSORT && qBlock.getBlockType() == SQLNodeTypeEnum.SQLNATIVESQL) {
                // connect the SQLFid names of the parent to the query item list names.
                SQLQueryItemList itemList = qBlock.getQueryItemList();
                // With no query item list there are no names to copy, so the parent's fids are
                // left as they are.
                if (itemList != null) {
                    List<IXQEQueryNode> fidList =
                        parent.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLFID, SQLNodeTypeEnum.SQLQUERYBLOCK);
                    // This assumes the parent's parent is a query block whose item list has at
                    // least as many items as fidList. Item i is renamed in step with fid i.
                    SQLQueryBlock pQBlock = (SQLQueryBlock) parent.getParent();
                    SQLQueryItemList pItemList = pQBlock.getQueryItemList();
                    for (int i = 0; i < fidList.size(); i++) {
                        SQLFid fid = (SQLFid) fidList.get(i);
                        // Each fid's virtual column number indexes the child block's query item,
                        // and that item's name is copied to both the fid and the outer item.
                        SQLQueryItem item = itemList.get(fid.getVirtualColumnNo());
                        // set the parent fid name to match the QueryItem name.
                        fid.setName(item.getName());
                        SQLQueryItem pItem = pItemList.get(i);
                        pItem.setName(item.getName());
                    }
                }
            }
        }

        // Remove the name property of the first query block under these parent types
        if (parent.getType() == LocalProcessingNodeTypeEnum.SQL_DECORATION_VALUE || parent.getType() == SQLNodeTypeEnum.SQLSUBQUERY) {
            // This runs for both patterns. Child 0 of these parent types has its name property
            // removed.
            SQLQueryBlock qBlock = (SQLQueryBlock) parent.getChild(0);
            qBlock.removeProperty("name");
        }

    }

    /**
     * Checks whether this transformation can be applied to the given node.
     * @param node The node to check.
     * @param env the planning environment.
     * @return True if the transformation can be applied otherwise false is returned.
     */
    @Override
    public boolean passesNodeCondition(final IXQEQueryNode node,
                                       final IPlanningEnvironment env) {
        XQETrace trace = env.getTrace();
        boolean status = true;
        SQLQueryBlock qBlock = (SQLQueryBlock) node;
        IXQEQueryNode parent = node.getParent();
        // A named block cannot be collapsed, because its name is referenced elsewhere.
        if (qBlock.getName() != null) {
            status = false;
        } else if (parent.getType() == SQLNodeTypeEnum.SQLDISTINCT) {
            // Under a distinct node, the block above that distinct must also be unnamed.
            IXQEQueryNode nextParent = parent.getParent();
            if (nextParent.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK) {
                if (((SQLQueryBlock)nextParent).getName() != null) {
                    status = false;
                }
            }
        } else if (parent.getType() == SQLNodeTypeEnum.SQLSETOPERATOR) {
            status = false;
        }

        // check to see if the child of the query block qualifies
        if (status) {
            // The parent checks passed. Now status becomes true only if one of the two child
            // patterns fully matches.
            status = false;
            IXQEQueryNode child = node.getChild(0);
            if (child.getType() == SQLNodeTypeEnum.SQLPROJECT
                    && ((SQLProject) child).isCollapsible()) {
                // check for a select
                IXQEQueryNode nextChild = child.getChild(0);
                // A block that holds a reusable query must stay in place, so it is never
                // collapsed.
                if (nextChild.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK
                    && ((SQLQueryBlock) nextChild).getReusableQuery() == null) {
                    // the first child of the inner query block must not be of an excluded type
                    nextChild  = nextChild.getChild(0);
                    // Types 301018 and 301022 are excluded only when this block sits directly
                    // under a distinct node.
                    if (nextChild.getType() != SQLNodeTypeEnum.SQLRELATION
                            && nextChild.getType() != SQLNodeTypeEnum.SQLTABLEVALUECONSTRUCTOR
                            && nextChild.getType() != SQLNodeTypeEnum.SQLTABLEFUNCTION
                            && nextChild.getType() != SQLNodeTypeEnum.SQLTABLESAMPLE
                            && nextChild.getType() != SQLNodeTypeEnum.SQLNATIVESQL
                            && (nextChild.getType() != SQLNodeTypeEnum.SQLSETOPERATOR
                                    && nextChild.getType() != SQLNodeTypeEnum.SQLWITH
                               || node.getParent().getType() != SQLNodeTypeEnum.SQLDISTINCT)) {
                        int nColumns = ((SQLQueryNode) nextChild).getNumberColumns();
                        // A node with no columns, or an unknown count, is never collapsed.
                        if (nColumns > 0) {
                            IXQEQueryNode vList2 = child.getChild(1);
                            // The project must carry exactly as many values as the node has
                            // columns. Fewer or more values would change the result shape.
                            if (vList2.getNumberChildren() == nColumns) {
                                status = true;
                                // every column must be a SQLFid that is not a field reference
                                // and has the matching projection index
                                for (int i = 0; i < vList2.getNumberChildren(); i++) {
                                    IXQEQueryNode exprNode = vList2.getChild(i);
                                    // Values must be an identity projection: column i is a plain
                                    // SQLFid pointing at column i. Any reordering, expression or
                                    // field reference blocks the collapse.
                                    if (exprNode.getType() != SQLNodeTypeEnum.SQLFID
                                            || ((SQLFid) exprNode).getVirtualColumnNo() != i
                                            || ((SQLFid) exprNode).isFieldRef()) {
                                        status = false;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (child.getType() == SQLNodeTypeEnum.SQLDISTINCT) {
                IXQEQueryNode nextChild = child.getChild(0);
                if (nextChild.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK
                    && ((SQLQueryBlock) nextChild).getReusableQuery() == null) {
                    // look below the next query
                    nextChild  = nextChild.getChild(0);
                    // This is distinct over block over distinct. Only this shape is collapsed by
                    // the first branch of apply.
                    if (nextChild.getType() == SQLNodeTypeEnum.SQLDISTINCT) {
                        status = true;
                    }
                }
            }
        }

        // write tracing info
        if (status) {
            traceQueryCondition(status, "Query block can be collapsed.", trace);
        } else {
            traceQueryCondition(status, "Query block cannot be collapsed.", trace);
        }
        return status;
    }

}
