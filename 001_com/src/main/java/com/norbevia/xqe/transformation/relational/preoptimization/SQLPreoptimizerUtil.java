package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLComputeBreak;
import com.norbevia.xqe.ast.sql.SQLExpression;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLPartition;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.sql.SQLSortKeyList;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.sql.SQLWindow;
import com.norbevia.xqe.ast.sql.SQLXid;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.transformation.relational.binding.SQLBinderUtil;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;
import com.norbevia.xqe.transformation.relational.optimization.util.BitMask;
import com.norbevia.xqe.transformation.relational.util.Ordering;

import java.util.ArrayList;
import java.util.List;

/**
 * General purpose utility functions for the pre-optimizer
 */
public final class SQLPreoptimizerUtil {
    /**
     * C_3 names the last literal state and C_4 the number of literal states tried when an empty
     * projection needs a placeholder column.
     */
    private static final int C_3 = 3;
    private static final int C_4 = 4;

    /**
     * Utility function to build a projection list that references all the child
     * relations
     * 
     * This method is used to add SQL_FID wrappers to the projection list and
     * update the SQL_FID nodes in the projection's child relational expressions
     * 
     * @param environment
     *            The planning environment
     * @param exprNodeList
     *            A list of expressions used in the projection
     * @param dataSource
     *            used access capabilities.
     * @return The set of projection expressions
     */
    public static SQLValueList buildProjection(IPlanningEnvironment environment, List<IXQEQueryNode> exprNodeList,
            IDataSource dataSource) {
        // Delegates with source number 0, base column 0, no incidence mask, no xid list and no
        // query item list.
        return buildProjection(environment, exprNodeList, 0, 0, dataSource);
    }

    /**
     * Utility function to build a projection list that references all the child
     * relations
     * 
     * This method is used to add SQL_FID wrappers to the projection list and
     * update the SQL_FID nodes in the projection's child relational expressions
     * 
     * 
     * @param environment
     *            The planning environment
     * @param exprNodeList
     *            A list of expressions used in the projection
     * @param sourceNo
     *            Used in creating SQL_FID nodes
     * @param baseColumnNo
     *            Used in creating SQL_FID nodes
     * @param dataSource
     *            used access capabilities.
     * @return The set of projection expressions
     */
    public static SQLValueList buildProjection(IPlanningEnvironment environment, List<IXQEQueryNode> exprNodeList,
            int sourceNo, int baseColumnNo, IDataSource dataSource) {
        // Delegates with no incidence mask, no xid list and no query item list.
        return buildProjection(environment, exprNodeList, null, sourceNo, baseColumnNo, dataSource, null, null);
    }

    /**
     * Utility function to build a projection list that references all the child
     * relations
     * 
     * This method is used to add SQL_FID wrappers to the projection list and
     * update the SQL_FID nodes in the projection's child relational expressions
     * 
     * @param environment
     *            The planning environment
     * @param exprNodeList
     *            A list of expressions used in the projection
     * @param sourceNo
     *            Used in creating SQL_FID nodes
     * @param baseColumnNo
     *            Used in creating SQL_FID nodes
     * @param dataSource
     *            used access capabilities.
     * @param sqlQueryItemList
     *            QueryItemList used for setting table name and idendfier
     * @return The set of projection expressions
     */
    public static SQLValueList buildProjection(IPlanningEnvironment environment, List<IXQEQueryNode> exprNodeList,
            int sourceNo, int baseColumnNo, IDataSource dataSource, SQLQueryItemList sqlQueryItemList) {
        // Delegates with no incidence mask and no xid list. The query item list lets an empty
        // projection fall back to a real column.
        return buildProjection(environment, exprNodeList, null, sourceNo, baseColumnNo, dataSource, null,
                sqlQueryItemList);
    }

    /**
     * Utility function to build a projection list that references all the child
     * relations
     * 
     * This method is used to add SQL_FID wrappers to the projection list and
     * update the SQL_FID nodes in the projection's child relational expressions
     * 
     * 
     * @param environment
     *            The planning environment
     * @param exprNodeList
     *            A list of expressions used in the projection
     * @param sourceNo
     *            Used in creating SQL_FID nodes
     * @param baseColumnNo
     *            Used in creating SQL_FID nodes
     * @param dataSource
     *            used access capabilities.
     * @param xidList
     *            list of xids from the block's outer frame
     * @return The set of projection expressions
     */
    public static SQLValueList buildProjection(IPlanningEnvironment environment, List<IXQEQueryNode> exprNodeList,
            BitMask vIncidence, int sourceNo, int baseColumnNo, IDataSource dataSource, List<SQLXid> xidList) {
        // Delegates without a query item list.
        return buildProjection(environment, exprNodeList, vIncidence, sourceNo, baseColumnNo, dataSource, xidList, null);
    }

    /**
     * Utility function to build a projection list that references all the child
     * relations
     * 
     * This method is used to add SQL_FID wrappers to the projection list and
     * update the SQL_FID nodes in the projection's child relational expressions
     * 
     * @param environment
     *            The planning environment
     * @param exprNodeList
     *            A list of expressions used in the projection
     * @param sourceNo
     *            Used in creating SQL_FID nodes
     * @param baseColumnNo
     *            Used in creating SQL_FID nodes
     * @param dataSource
     *            used access capabilities.
     * @param xidList
     *            list of xids from the block's outer frame
     * @param sqlQueryItemList
     *            QueryItemList used for setting table name and idendfier
     * @return The set of projection expressions
     */
    public static SQLValueList buildProjection(IPlanningEnvironment environment, List<IXQEQueryNode> exprNodeList,
            BitMask vIncidence, int sourceNo, int baseColumnNo, IDataSource dataSource, List<SQLXid> xidList,
            SQLQueryItemList sqlQueryItemList) {
        // Each expression is moved out of its parent into the new list, and a fid that points at
        // its column is left in its place. Equal expressions share one column.
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        SQLValueList vList = (SQLValueList) nodeFactory.createNode(SQLNodeTypeEnum.SQLVALUELIST);

        for (int i = 0; i < exprNodeList.size(); i++) {
            SQLExpression exprNode = (SQLExpression) exprNodeList.get(i);
            IXQEQueryNode parent = exprNode.getParent();
            // The position must be read before the expression is moved or detached, because both
            // remove it from the parent.
            int position = parent.getPositionOfChild(exprNode);
            // A non-negative index means an equal expression is already projected. That column is
            // reused instead of adding a duplicate.
            int columnNo = vList.indexOf(exprNode);
            if (columnNo < 0) {
                exprNode.move(vList);
                // A moved expression is appended, so it takes the last index. For example, the
                // third distinct expression gets column 2.
                columnNo = vList.getNumberChildren() - 1;
            } else {
                // The projection expression is already in the projection list
                // of a child relational expression so remove it (projection
                // expressions must uniquely identify columns)
                parent.detachChild(exprNode);
            }

            SQLFid fid = (SQLFid) nodeFactory.createNode(SQLNodeTypeEnum.SQLFID);

            fid.setSourceNo(sourceNo);
            fid.setColumnNo(columnNo);
            // The virtual column is offset by the base. With baseColumnNo 5 and column 2, it is 7.
            fid.setVirtualColumnNo(baseColumnNo + columnNo);
            fid.setDataType(exprNode.getDataType());
            fid.setIsNullable(exprNode.isNullable());

            // When the projected expression is itself a fid, the replacement inherits its
            // qualifiers and name.
            if (exprNode.getType() == SQLNodeTypeEnum.SQLFID) {
                fid.setQualifiers((SQLFid) exprNode);
                fid.setName(((SQLFid) exprNode).getName());
            }
            // Inserting at the saved position keeps the parent's child order unchanged.
            parent.addChild(fid, position);
        }

        // Make sure all the xids are treated as projection, regardless of
        // whether they are used for correlation yet
        if (xidList != null) {
            for (SQLXid xid : xidList) {
                // Without a mask, only xids of this sourceNo are kept. With a mask, only xids
                // whose source bit is set are kept.
                if (vIncidence == null ? xid.getSourceNo() != sourceNo : !vIncidence.get(xid.getSourceNo())) {
                    continue;
                }

                int columnNo = -1;
                columnNo = vList.indexOf(xid);

                // If the xid is not yet in the output list, add it there as a
                // fid
                if (columnNo < 0) {
                    // The xid's content is copied into a new fid that is appended as the next
                    // column. An xid already present adds nothing.
                    SQLFid fid = (SQLFid) nodeFactory.createNode(SQLNodeTypeEnum.SQLFID);
                    xid.copyContentTo(nodeFactory, fid);
                    vList.addChild(fid);
                }
            }
        }

        // With no data source, the columnar and capability flags keep their defaults: false, false
        // and null.
        boolean isColumnar = false;
        if (dataSource != null) {
            isColumnar = DataSourceTypeEnum.isColumnar(dataSource.getType());
        }

        boolean literalsInSelectList = false;
        String countStar = null;
        if (null != dataSource) {
            IDataSourceCapabilities capabilities = dataSource.getCapabilities();
            literalsInSelectList = capabilities.getBooleanValue("supports.literalsInSelectList"); //$NON-NLS-1$
            countStar = capabilities.getStringValue("aggregates.CountStar", null); //$NON-NLS-1$
        }

        // An empty projection takes the first query item as a real column when the source cannot
        // select literals or has no count-star syntax. This reads get(0), so the query item list
        // must not be empty.
        if (vList.getNumberChildren() == 0 && sqlQueryItemList != null
                && (!literalsInSelectList || countStar == null || countStar.isEmpty())) {
            SQLFid fid = SQLBinderUtil.makeFid(environment, false, sqlQueryItemList, 0);
            fid.setTableName(sqlQueryItemList.get(0).getTableName());
            vList.addChild(fid);

        } else if (vList.getNumberChildren() == 0 && !isColumnar) {
            SQLLiteral lit = (SQLLiteral) nodeFactory.createNode(SQLNodeTypeEnum.SQLLITERAL);
            Value litValue = null;

            // Candidates are tried in order: char "0", varchar "1", integer 0, double 0.0. The
            // first one the source supports wins, and a null data source accepts the first.
            for (int state = 0; state < C_4; state++) {
                switch (state) {
                case 0:
                    lit.setDataType(DataTypeFactory.getCharType());
                    litValue = DataValueFactory.createCharValue();
                    litValue.set("0"); //$NON-NLS-1$

                    break;
                case 1:
                    lit.setDataType(DataTypeFactory.getVarcharType());
                    litValue = DataValueFactory.createVarcharValue();
                    litValue.set("1"); //$NON-NLS-1$

                    break;
                case 2:
                    lit.setDataType(DataTypeFactory.getIntegerType());
                    litValue = DataValueFactory.createIntegerValue();
                    litValue.set(0);

                    break;
                case C_3:
                    lit.setDataType(DataTypeFactory.getDoubleType());
                    litValue = DataValueFactory.createDoubleValue();
                    litValue.set(0.0);

                    break;
                default:
                    // The loop bound keeps state in 0..3, so this branch is reached only if the
                    // bound and the cases diverge.
                    throw new XQERuntimeException(XQEMessageKeys.PLN_UnsupportedLiteralInProjection);
                }

                lit.setValue(litValue);

                /*
                 * The new literal must be created outside the loop so the
                 * supported method can see it
                 */
                if (dataSource == null || lit.isSupported(dataSource)) {
                    break;
                }

                // Clearing the value records a rejection. If all four candidates are rejected, no
                // literal is added and the list stays empty.
                litValue = null;
            }

            if (litValue != null) {
                vList.addChild(lit);
            }

            return vList;
        }

        return vList;
    }

    /**
     * Utility function used to convert a filter node to implicit cnf.
     * 
     * @param environment
     * @param qBlock
     * @param root
     * @param fNode
     * @return the list of cnf factors.
     */
    public static List<SQLFilter> convertCnf(IPlanningEnvironment environment, SQLQueryBlock qBlock,
            IXQEQueryNode root, IXQEQueryNode fNode) {
        // Child 1 of the filter holds the predicate. Only a top-level AND is split into separate
        // filters.
        SQLQueryNode predicate = (SQLQueryNode) fNode.getChild(1);
        if (predicate.getType() == SQLNodeTypeEnum.SQLLOGICAL
                && ((SQLLogical) predicate).getSubType() == SQLLogical.SubType.AND) {
            // The detached conjuncts each become their own filter above root.
            split(environment, qBlock, root, (SQLQueryNode) predicate.detach());
            fNode.getChild(0).extract();
        }

        List<SQLFilter> factorList = new ArrayList<SQLFilter>();
        // Collects fNode and every filter chained directly beneath it through child 0, stopping at
        // the first node that is not a filter.
        for (; fNode.getType() == SQLNodeTypeEnum.SQLFILTER; fNode = fNode.getChild(0)) {
            factorList.add((SQLFilter) fNode);
        }
        return factorList;
    }

    /**
     * Utility function used to split a conjunctive predicate, ie.
     * "(a and b) and c" -> "a; b; c;".
     * 
     * @param environment
     * @param qBlock
     * @param root
     * @param predicate
     */
    public static void split(IPlanningEnvironment environment, SQLQueryBlock qBlock, IXQEQueryNode root,
            SQLQueryNode predicate) {
        // Recursion goes left then right, so "(a and b) and c" creates filters for a, b and c in
        // that order. Non-AND predicates, including OR, stay whole.
        if (predicate.getType() == SQLNodeTypeEnum.SQLLOGICAL
                && ((SQLLogical) predicate).getSubType() == SQLLogical.SubType.AND) {
            SQLQueryNode lChild = (SQLQueryNode) predicate.getChild(0);
            SQLQueryNode rChild = (SQLQueryNode) predicate.getChild(1);
            split(environment, qBlock, root, lChild);
            split(environment, qBlock, root, rChild);
        } else {
            createFilterNode(environment, qBlock, root, predicate);
        }
    }

    /*
     * Create a new filter node as a parent of the given relational node and
     * with the specified predicate.
     */
    private static void createFilterNode(IPlanningEnvironment environment, SQLQueryBlock qBlock, IXQEQueryNode root,
            SQLQueryNode predicate) {
        SQLFilter fNode = (SQLFilter) environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLFILTER);
        // Each new filter is inserted as root's parent, so a filter created later sits above
        // earlier ones.
        root.insertParent(fNode);

        // A predicate detached by the caller has no parent and is attached directly. A conjunct
        // still inside its AND node is moved out of it.
        if (predicate.getParent() == null) {
            fNode.addChild(predicate);
        } else {
            predicate.move(fNode);
        }
    }

    /**
     * Utility function to return a list of projectable expressions that are
     * composed of the components of the expression tree such that the list may
     * be used for creating a once-for-all list to perform group by.
     * 
     * @param vList
     *            the output list of a relational expression
     * @return the list of projectable expressions referenced in the output list
     */
    public static List<IXQEQueryNode> getProjectableExpressionsForGroupBy(SQLValueList vList) {
        List<IXQEQueryNode> list = new ArrayList<IXQEQueryNode>();
        for (IXQEQueryNode child : vList.getChildren()) {
            getProjectableExpressionsForGroupBy((SQLQueryNode) child, list);
        }
        return list;
    }

    /*
     * Helper for the above function to return a list of sub-expressions
     * referenced.
     */
    private static void getProjectableExpressionsForGroupBy(SQLQueryNode exprNode, List<IXQEQueryNode> exprList) {
        // Descent stops at the first node that is projectable for group by and has no windowed
        // aggregates. A leaf that is neither contributes nothing.
        if (!exprNode.hasWindowedAggregates() && exprNode.isProjectableForGroupBy()) {
            exprList.add(exprNode);
            return;
        }

        // Children are visited in order, so the result follows the output list's left-to-right
        // order.
        for (int i = 0; i < exprNode.getNumberChildren(); i++) {
            getProjectableExpressionsForGroupBy((SQLQueryNode) exprNode.getChild(i), exprList);
        }
    }

    /**
     * Utility function to fix the field identifiers in field id nodes in the
     * placement's clause.
     * 
     * @param fidList
     *            list of possible fid's that need to have their identifiers
     *            updated
     * @param qItems
     *            query items from which we read the correct information
     */
    public static void fixFieldIdentifiers(List<SQLFid> fidList, SQLQueryItemList qItems) {
        for (SQLFid fid : fidList) {
            // vColumnNo is the position within qItems, counted for every item whether or not it
            // matches.
            int vColumnNo = 0;
            for (SQLQueryItem qItem : qItems) {
                // A match needs a non-null, equal table name and the same column number. If
                // several items match, the last one wins. A fid with no match is left unchanged.
                if (qItem.getTableName() != null && qItem.getTableName().equals(fid.getTableName())
                        && qItem.getColumnNo() == fid.getColumnNo()) {
                    fid.setSourceNo(qItem.getSourceNo());
                    fid.setVirtualColumnNo(vColumnNo);
                    fid.setColumnNo(qItem.getColumnNo());
                }
                vColumnNo++;
            }
        }
    }

    /**
     * Utility function from getting the ordering of a window from the partition
     * list, sort key list, and compute break list of the window node.
     * 
     * @param window
     *            the window node to get ordering information from.
     * @return an ordering object with the necessary sort terms in it.
     */
    public static Ordering getWindowOrdering(SQLWindow window) {
        // Sort terms are merged in order: partition first, then sort keys, then compute breaks.
        // Any of the three may be absent.
        Ordering ordering = new Ordering();

        SQLPartition partition = (SQLPartition) window.getFirstChildByType(SQLNodeTypeEnum.SQLPARTITION);
        if (partition != null) {
            IXQEQueryNode partitionList[] = partition.getChildren();
            Ordering to = new Ordering(partitionList);
            ordering.merge(to);
        }

        SQLSortKeyList sortKeyList = (SQLSortKeyList) window.getFirstChildByType(SQLNodeTypeEnum.SQLSORTKEYLIST);
        if (sortKeyList != null) {
            IXQEQueryNode sortKeys[] = sortKeyList.getChildren();
            Ordering to = new Ordering(sortKeys);
            ordering.merge(to);
        }

        SQLComputeBreak computeBreak = (SQLComputeBreak) window
                .getFirstChildByType(SQLNodeTypeEnum.SQLCOMPUTEBREAK);
        if (computeBreak != null) {
            IXQEQueryNode computeBreakList[] = computeBreak.getChildren();
            Ordering to = new Ordering(computeBreakList);
            ordering.merge(to);
        }

        return ordering;
    }

    /**
     * This function gets the leaf nodes of a join node in the capture order of
     * the join tree. The children of a join node are collected from left to
     * right if the type of the child node is not JOIN and also not the last
     * child.
     * 
     * @param baseNode
     * @return list of children
     */
    public static List<IXQEQueryNode> getLeafNodes(IXQEQueryNode baseNode) {
        return getLeafNodes(baseNode, new ArrayList<IXQEQueryNode>());
    }

    /*
     * Helper function for the above getLeafNodes.
     */
    private static List<IXQEQueryNode> getLeafNodes(IXQEQueryNode baseNode, List<IXQEQueryNode> leafNodes) {

        int nChildren = baseNode.getNumberChildren();
        // For a join that is not a cross join, the last child is not collected. For cross joins,
        // every child is walked.
        if (baseNode.getType() == SQLNodeTypeEnum.SQLJOIN
                && ((SQLJoin) baseNode).getJoinType() != SQLJoin.SubType.CROSS) {
            nChildren--;
        }

        for (int i = 0; i < nChildren; i++) {
            IXQEQueryNode child = baseNode.getChild(i);
            // Nested joins are flattened in place, so leaves come out in left-to-right depth-first
            // order.
            if (child.getType() == SQLNodeTypeEnum.SQLJOIN) {
                getLeafNodes(child, leafNodes);
            } else {
                leafNodes.add(child);
            }
        }

        return leafNodes;
    }

    /**
     * Return true if the given predicate can be pushed beneath the given range
     * var, and, in cases where the range var references a with clause table,
     * ensures that the predicate does not contain a reference to the range var's
     * table name.
     * 
     * @param rangeVar
     * @param predicate
     * @return true if the predicate can be pushed beneath the range var.
     */
    public static boolean canPushDownPredicate(SQLRangeVar rangeVar, IXQEQueryNode predicate) {
        // The structural check comes first. The name scan runs only if pushing down is possible at
        // all.
        boolean result = canPushDownPredicate(rangeVar);
        if (result) {
            IXQEQueryNode[] relations = predicate.getDescendantsOfType(SQLNodeTypeEnum.SQLRELATION, false);
            for (int i = 0; i < relations.length; i++) {
                SQLRelation relation = (SQLRelation) relations[i];
                // A with-clause reference in the predicate that carries the range var's own name
                // blocks the push-down.
                if (relation.isWithClauseQueryRef() && relation.getName().equals(rangeVar.getName())) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Helper for the previous function. Return true if predicates can be
     * pushed beneath the given node: the nodes passed through are skipped, a
     * project qualifies only without aggregates in its output list.
     * 
     * @param root
     * @return
     */
    public static boolean canPushDownPredicate(IXQEQueryNode root) {
        boolean result = false;

        // These node types are passed through to their first child. A project qualifies only when
        // its output has no aggregates, and any node type not listed returns false.
        if (root.getType() == SQLNodeTypeEnum.SQLRANGEVAR || root.getType() == SQLNodeTypeEnum.SQLDISTINCT
                || root.getType() == SQLNodeTypeEnum.SQLFILTER) {
            result = canPushDownPredicate(root.getChild(0));
        } else if (root.getType() == SQLNodeTypeEnum.SQLPROJECT) {
            SQLValueList vList = ((SQLProject) root).getOutputList();
            IXQEQueryNode[] aggregates = vList.getDescendantsOfType(SQLNodeTypeEnum.SQLAGGREGATE, true);
            result = aggregates.length == 0;
        } else if (root.getType() == SQLNodeTypeEnum.SQLGROUPBY) {
            result = true;
        }

        return result;
    }

    /**
     * Helper for the canPushDownPredicate method. Get the base node for which
     * the predicate can be pushed down.
     * 
     * @param root
     * @return
     */
    public static IXQEQueryNode getBaseNodeForPredicatePushDown(IXQEQueryNode root) {
        IXQEQueryNode result = root;
        // The pass-through types must match those in canPushDownPredicate, so the base node is the
        // one that check ended on.
        if (root.getType() == SQLNodeTypeEnum.SQLRANGEVAR || root.getType() == SQLNodeTypeEnum.SQLDISTINCT
                || root.getType() == SQLNodeTypeEnum.SQLFILTER) {
            result = getBaseNodeForPredicatePushDown(root.getChild(0));
        }
        return result;
    }

    /**
     * Utility function for getting query item list from a project's output list
     * 
     * @param baseQueryItemList
     *            The query item list that contains parent results from the base
     *            relation
     * @param vList
     *            The value list that contains the current information about the
     *            select list
     * 
     * @return the query list item referenced in output vList.
     */
    public static SQLQueryItemList getQueryItemList(SQLQueryItemList baseQueryItemList, SQLValueList vList) {
        // The new items line up with the vList children by position, and i advances in step with
        // the iteration.
        SQLQueryItemList queryItems = getQueryItemList(vList);

        int i = 0;
        for (SQLQueryItem qItem : queryItems) {
            IXQEQueryNode exprNode = vList.getChild(i++);
            if (exprNode.getType() == SQLNodeTypeEnum.SQLFID) {
                // Only fid columns inherit the parameter flag and table name from the base list. A
                // failed lookup leaves the defaults.
                SQLQueryItem qItem2 = baseQueryItemList.getQueryItem((SQLFid) exprNode);
                if (qItem2 != null) {
                    qItem.setIsParameter(qItem2.isParameter());
                    qItem.setTableName(qItem2.getTableName());
                }
            }
        }

        return queryItems;
    }

    /**
     * Utility function for getting query item list based on output list
     * 
     * @param vList
     *            The value list that contains the current information about the
     *            select list
     * 
     * @return the query list item referenced in output vList.
     */
    public static SQLQueryItemList getQueryItemList(SQLValueList vList) {
        SQLQueryItemList queryItems = new SQLQueryItemList();

        for (int i = 0; i < vList.getNumberChildren(); i++) {
            addQueryItem(queryItems, (SQLQueryNode) vList.getChild(i));
        }

        return queryItems;
    }

    /**
     * Utility function for getting query item list based on output list
     * 
     * @param queryItems
     *            query item list to add the item to
     * @param exprNode
     *            Expression node used to represent the query item
     * @return the query list item created
     */
    public static SQLQueryItem addQueryItem(SQLQueryItemList queryItems, SQLQueryNode exprNode) {
        SQLQueryItem qItem = new SQLQueryItem();

        // Only fids carry a table name and a name. Other expressions give an item with only a data
        // type.
        if (exprNode.getType() == SQLNodeTypeEnum.SQLFID) {
            SQLFid fid = (SQLFid) exprNode;
            qItem.setTableName(fid.getTableName());
            qItem.setName(fid.getName());
        }

        // Source is always 0. Column and virtual column both equal the item count before adding,
        // so the first item gets 0.
        qItem.setSourceNo(0);
        qItem.setColumnNo(queryItems.size());
        qItem.setVirtualColumnNo(queryItems.size());
        qItem.setDataType(exprNode.getDataType());

        queryItems.add(qItem);
        return qItem;
    }

    /**
     * This function will find all the nested aggregates where the inner
     * aggregate is a windowed aggregate. The search will ignore aggregates that
     * are nested beneath relations, and will ignore deeper nestings.
     * 
     * @param list
     * @return
     */
    public static List<SQLAggregate> findAggregatesWithNesting(SQLValueList list) {
        ArrayList<SQLAggregate> nestedAggs = new ArrayList<SQLAggregate>();

        // Only the outermost aggregates are examined, and any deeper nesting under them is not
        // followed further.
        List<IXQEQueryNode> aggrs = list.getFirstDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLAGGREGATE, false);
        for (IXQEQueryNode aggr : aggrs) {
            List<IXQEQueryNode> childAggrs = aggr.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLAGGREGATE, false);
            for (IXQEQueryNode childAggr : childAggrs) {
                if (((SQLAggregate) childAggr).isWindowedAggregate()) {
                    nestedAggs.add((SQLAggregate) aggr);
                    // Break adds an outer aggregate once even when several of its inner aggregates
                    // are windowed.
                    break;
                }
            }
        }

        return nestedAggs;
    }
}
