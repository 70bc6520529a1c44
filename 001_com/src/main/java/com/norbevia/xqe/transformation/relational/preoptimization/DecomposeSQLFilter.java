package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.sql.SQLXid;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;
import com.norbevia.xqe.util.CollectionCast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Creates a project for each filter that can not be run on the DB, containing all the expressions in the query model
 * except those that are in the parameter list of Filter predicates that are run on DB.
 * 
 * From SELECT... FROM T1 WHERE PRED1 AND PRED2 AND PRED3 LETS say PRED1 can be pushed to DB, PRED2 can not be, PRED3 can
 * not be. What we end up is FROM ( SELECT p1, p2...pN FROM T1 WHERE PRED1 ) T1
 */
public final class DecomposeSQLFilter extends RQETransformation {

    /**
     * Constructor for a <code>DecomposeSQLFilter</code>.
     */
    public DecomposeSQLFilter() {
        super();
        mName = "Decompose a SQLFilter node."; //$NON-NLS-1$
        mPassNumbers = new int[] { 12, 18 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLFILTER };
    }

    /**
     * @param node Ast node.
     * @param environment The planning environment.
     */
    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {
        // set the query block foreign indicator
        SQLQueryBlock pQueryBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        // The outer block stays local; the new inner block is foreign and carries the predicates
        // the source supports.
        pQueryBlock.setForeign(false);
        Collection<IDataSource> dataSources = pQueryBlock.getDataSourceList();

        // get data source and node factory
        IDataSource dataSource = pQueryBlock.getDataSource();
        IXQENodeFactory nodeFactory = environment.getNodeFactory();

        IXQEQueryNode baseNode = node.getChild(0);

        // create foreign query block interior to proposed new project.
        SQLQueryBlock qBlock = (SQLQueryBlock) nodeFactory.createNode(SQLNodeTypeEnum.SQLQUERYBLOCK);
        qBlock.setForeign(true);
        qBlock.setDataSourceList(dataSources);
        baseNode.insertParent(qBlock);

        // collect the filters
        List<SQLFilter> factorList = new ArrayList<SQLFilter>();
        IXQEQueryNode parent; // the last parent up the tree
        // Walks up through the chain of consecutive filters, inserting each at the front so the
        // list runs from the topmost filter down to this one; the loop leaves parent at the first
        // non-filter ancestor.
        for (parent = node; parent.getType() == SQLNodeTypeEnum.SQLFILTER; parent = parent.getParent()) {
            factorList.add(0, (SQLFilter) parent);
        }

        List<SQLXid> xidList = new ArrayList<SQLXid>();
        for (SQLFilter factor : factorList) {
            IXQEQueryNode predicate = factor.getPredicate();
            // A supported predicate moves into a new filter just above the base so it runs in the
            // inner block, and its old filter node is removed; for an unsupported predicate only
            // its xids are collected.
            if (predicate.isSupported(dataSource)) {
                IXQEQueryNode filter = nodeFactory.createNode(SQLNodeTypeEnum.SQLFILTER);
                baseNode.insertParent(filter);
                baseNode = filter;
                predicate.move(filter);
                factor.extract(); // remove filter from AST
            } else {
                xidList.addAll(CollectionCast.downcast(
                        predicate.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLXID, false), IXQEQueryNode.class,
                        SQLXid.class));
            }
        }

        SQLQueryItemList queryItems = ((SQLQueryNode) baseNode).getQueryItemList();

        // Remove xids that are in nodes under this query block but not projected by the query block.
        if (xidList.size() > 0) {
            Iterator<SQLXid> it = xidList.iterator();
            while (it.hasNext()) {
                SQLXid xid = it.next();
                if (queryItems.getQueryItem(xid) == null) {
                    it.remove();
                }
            }
        }
        // aggregate nodes are excluded from the projection
        List<IXQEQueryNode> excludeList = pQueryBlock.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLAGGREGATE, false);
        List<IXQEQueryNode> eNodeList = pQueryBlock.getProjectableExpressionsExcludingAnchorList(dataSource,
                excludeList);
        SQLValueList vList = SQLPreoptimizerUtil.buildProjection(environment, eNodeList, null, 0, 0, dataSource, xidList);
        qBlock.setQueryItemList(SQLPreoptimizerUtil.getQueryItemList(queryItems, vList));
        // create foreign projection
        SQLProject pNode = (SQLProject) nodeFactory.createNode(SQLNodeTypeEnum.SQLPROJECT);
        qBlock.getChild(0).insertParent(pNode);
        pNode.addChild(vList);

        // create parent query block
        qBlock = (SQLQueryBlock) nodeFactory.createNode(SQLNodeTypeEnum.SQLQUERYBLOCK);
        qBlock.setForeign(false);
        qBlock.setDataSourceList(dataSources);
        // A new local query block goes above the whole filter chain, under the first non-filter
        // ancestor.
        parent.getChild(0).insertParent(qBlock);
    }

    /**
     * Check for an SQLFilter Node to decompose.
     * 
     * @param node Ast node.
     * @param environment The planning environment.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        SQLQueryBlock pQueryBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        IDataSource dataSource = pQueryBlock.getDataSource();
        IXQEQueryNode dfSubTree = node.getChild(0);
        List<String> list = new LinkedList<String>();
        // if the filter is not supported, then we have to create project node.
        boolean status = dataSource != null && pQueryBlock.getBlockType() != SQLNodeTypeEnum.SQLFILTER
                && dataSource.isRelational() && ((SQLFilter) node).getFactorType() != null
                && (dfSubTree.getType() != SQLNodeTypeEnum.SQLQUERYBLOCK
                        || (((SQLQueryBlock) dfSubTree).isForeign() && ((SQLQueryBlock) dfSubTree).getName() != null))
                && ((SQLQueryNode) node.getChild(0)).isSupported(dataSource, list)
                && !((SQLQueryNode) node.getChild(1)).isSupported(dataSource, list);

        if (status) {
            traceQueryCondition(status, "Filter condition is not supported."
                    + SQLQueryNode.getUnsupportedReason(list), trace);
        } else {
            traceQueryCondition(status, "Filter condition is supported.", trace);
        }
        return status;
    }
}
