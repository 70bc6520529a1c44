package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLGroupBy;
import com.norbevia.xqe.ast.sql.SQLGroupByList;
import com.norbevia.xqe.ast.sql.SQLHaving;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * RelationalSQLGroupBy helper.
 */
public final class DecomposeSQLGroupBy extends RQETransformation {

    /**
     * Constructor for a <code>DecomposeSQLGroupBy</code>.
     */
    public DecomposeSQLGroupBy() {
        super();
        mName = "Decompose a SQLGroupBy node.";
        mPassNumbers = new int[] { 13 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLGROUPBY };
    }

    /**
     * @param node Ast node.
     * @param environment The planning environment.
     */
    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {
        // get data source and set query block to foreign
        List<IXQEQueryNode> exprList = null;
        SQLQueryBlock pQueryBlock = (SQLQueryBlock) node.getParent();
        Collection<IDataSource> dataSources = pQueryBlock.getDataSourceList();
        IDataSource dataSource = pQueryBlock.getDataSource();
        pQueryBlock.setForeign(false);

        IXQENodeFactory nodeFactory = environment.getNodeFactory();

        SQLQueryNode child = (SQLQueryNode) node.getChild(0);
        SQLValueList projectList = (SQLValueList) node.getChild(1);
        SQLGroupByList groupByList =
                ((SQLGroupBy) node).getGroupByList();

        SQLQueryBlock qBlock = (SQLQueryBlock) nodeFactory.createNode(SQLNodeTypeEnum.SQLQUERYBLOCK);
        qBlock.setForeign(true);
        qBlock.setDataSourceList(dataSources);
        // The original child moves into a foreign block that sits under the group by.
        child.insertParent(qBlock);
        // aggregates that are not supported are excluded from the foreign projection
        List<IXQEQueryNode> aggrList = getExcludedAggregates(node, dataSource);
        if (null == aggrList) {
            exprList = projectList.getProjectableExpressions(dataSource);
        } else {
            exprList = projectList.getProjectableExpressionsExcludingAnchorList(dataSource, aggrList);
            if (null != groupByList) {
                exprList.addAll(groupByList.getProjectableExpressions(dataSource));
            }
        }
        SQLQueryItemList queryItemList = null;
        SQLRelation sqlRelation = null;
        if (child instanceof SQLRelation) {
            sqlRelation = (SQLRelation) child;
        }
        if (null != sqlRelation) {
            queryItemList = sqlRelation.getQueryItemList(); 
        }
        SQLValueList vList = SQLPreoptimizerUtil.buildProjection(environment, exprList, 0, 0, dataSource, queryItemList);
        // A reduction group by keeps the original aliases on the new projection.
        if (((SQLGroupBy) node).isReductionGroupBy()) {
            vList.setAliasList(projectList.getAliasList());
        }
        qBlock.setQueryItemList(SQLPreoptimizerUtil.getQueryItemList(child.getQueryItemList(), vList));
        // create foreign projection
        SQLProject pNode = (SQLProject) nodeFactory.createNode(SQLNodeTypeEnum.SQLPROJECT);
        qBlock.getChild(0).insertParent(pNode);
        pNode.addChild(vList);

        // When everything is supported, the group by is pushed into the foreign block in place of
        // the project, and the original node becomes a plain project.
        if (null == aggrList) {
            IXQEQueryNode sqlGroupBy = nodeFactory.createNode(SQLNodeTypeEnum.SQLGROUPBY);
            pNode.exchange(sqlGroupBy, true);
            // place the group by list under the new group by
            if (null != groupByList) {
                groupByList.move(sqlGroupBy);
            }
            IXQEQueryNode sqlProject = nodeFactory.createNode(SQLNodeTypeEnum.SQLPROJECT);
            node.exchange(sqlProject, true);
        }
    }

    /**
     * Checks whether the group by is not supported by the data source and has to be decomposed.
     * 
     * @param node Ast node.
     * @param environment The planning environment.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment) {

        XQETrace trace = environment.getTrace();
        SQLGroupBy groupBy = (SQLGroupBy) node;
        SQLQueryBlock qBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        IDataSource dataSource = qBlock.getDataSource();
        IXQEQueryNode child = node.getChild(0);
        SQLGroupByList groupByList =
            ((SQLGroupBy) node).getGroupByList();
        if (null != groupByList) {
            groupByList.validate(true);
        }
        boolean status;

        List<String> list = new LinkedList<String>();
        // if we don't know the datasource or we don't have rdbms or if we have distinct aggregates
        // cant do anything here.
        if (null != dataSource && dataSource.isRelational()
                && node.getDescendantsOfType(OLAPNodeTypeEnum.MDX_QUERY, false).length == 0) {
            // this transformation will apply when the child is not a query block with a name
            if (child.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK && ((SQLQueryBlock) child).getName() == null) {
                status = false;
            } else if (!child.isSupported(dataSource)) { // if the child is not supported, then do not run
                status = false;
            } else {
                // A having clause, a group by the source fully supports, or windowed aggregates in
                // scope all leave the group by where it is.
                boolean extractedAggregates = groupBy.getHavingClause() != null
                        || groupBy.isSupported(dataSource, list) || hasWindowedAggregatesInScope(groupBy);
                // Throws an exception if any standard aggregates is nested in another aggregate
                if (!extractedAggregates) {
                    // These checks run only when decomposition will happen, and they abort
                    // planning with an exception instead of returning false.
                    checkStandardAggregateNesting(node, environment);
                    // Explicit check for grouping set operations for having correct EXCEPTION
                    checkForGroupingSetOperations(node);
                }

                status = !extractedAggregates;
            }
        } else {
            status = false;
        }

        // Trace this result.
        if (status) {
            traceQueryCondition(status, "GROUP BY operator is not supported." + SQLQueryNode.getUnsupportedReason(list),
                    trace);
        } else {
            traceQueryCondition(status, "GROUP BY operator is supported.", trace);
        }

        return status;
    }

    /**
     * Throws an exception if a standard aggregate in the projection or the having clause contains aggregates.
     * 
     * @param node
     * @param environment
     */
    public void checkStandardAggregateNesting(IXQEQueryNode node, IPlanningEnvironment environment) {
        SQLValueList projectList = (
                (SQLGroupBy) node).getOutputList();
        List<IXQEQueryNode> aggrs1 =
                projectList.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLAGGREGATE,false, SQLNodeTypeEnum.SQLSUBQUERY);
        for (IXQEQueryNode aggr : aggrs1) {
            if (((SQLAggregate) aggr).hasAggregates()) {
                throw new XQERuntimeException(XQEMessageKeys.PLN_UnsupportedStandardAggregateNesting);
            }
        }
        SQLHaving havingClause = 
            ((SQLGroupBy) node).getHavingClause();
        if (havingClause != null) {
            List<IXQEQueryNode> aggrs2 =
                havingClause.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLAGGREGATE,
                            false,
                            SQLNodeTypeEnum.SQLSUBQUERY);
            for (IXQEQueryNode aggr : aggrs2) {
                if (((SQLAggregate) aggr).hasAggregates()) {
                    throw new XQERuntimeException(XQEMessageKeys.PLN_UnsupportedStandardAggregateNesting);
                }
            }
        }
    }

    /**
     * Check whether node has windowed aggregates in its scope of processing. For now scope contain SQLValueList and
     * SQLGroupByList.
     * 
     * @param groupBy The SQLGroupBy.
     * @return true iff there are windowed aggregates in scope of this operator.
     */
    private boolean hasWindowedAggregatesInScope(SQLGroupBy groupBy) {

        SQLValueList valueList = groupBy.getValueList();
        SQLGroupByList groupByList = groupBy.getGroupByList();

        return (null != valueList && valueList.hasWindowedAggregates())
                || null != groupByList && groupByList.hasWindowedAggregates();
    }

    private void checkForGroupingSetOperations(IXQEQueryNode node) {

        SQLGroupByList groupByList =
            ((SQLGroupBy) node).getGroupByList();
        if (null != groupByList) {
            IXQEQueryNode child = null;
            for (int i = 0; i < groupByList.getNumberChildren(); i++) {
                child = groupByList.getChild(i);
                // Node types 301056, 301057 and 301058 inside the group-by list always raise the
                // grouping-operator error.
                if (child.getType() == SQLNodeTypeEnum.SQLROLLUP || child.getType() == SQLNodeTypeEnum.SQLCUBE
                        || child.getType() == SQLNodeTypeEnum.SQLGROUPINGSETS) {
                    throw new XQERuntimeException(XQEMessageKeys.PLN_UnsupportedGroupingOperator);
                }
            }
        }
    }

    private List<IXQEQueryNode> getExcludedAggregates(IXQEQueryNode node, IDataSource dataSource) {
        Boolean status = true;
        SQLValueList projectList =
                (SQLValueList) node.getChild(1);
        // collect the aggregates of the projection
        List<IXQEQueryNode> aggrList = projectList.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLAGGREGATE,
                false, SQLNodeTypeEnum.SQLSUBQUERY);

        // see if all aggregates are supported
        for (int i = 0; i < aggrList.size() && status; ++i) {
            IXQEQueryNode aggr = aggrList.get(i);
            status = aggr.isSupported(dataSource);
        }
        // check the group by list
        SQLGroupByList groupByList = 
                ((SQLGroupBy) node).getGroupByList();
        if (status && groupByList != null) {
            status = groupByList.isSupported(dataSource);
        }
        // if any of the parts of the group by are not supported, then return the list of aggregates
        // under the select to be excluded from the projectable list in apply.
        return status ? null : aggrList;
    }
}
