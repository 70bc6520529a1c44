/*
 * Rewrites a group-by whose projection yields results from
 * SQLPreoptimizerUtil.findAggregatesWithNesting by moving the group-by's input into a new derived
 * query block named D1. passesNodeCondition selects the node, and apply then builds a projection
 * of the remaining projectable expressions with aliases C0, C1, ... under a new project or
 * group-by node inside D1. Every column reference under the outer group-by is then rebound to
 * those aliases and to table D1. At the end D1 is marked foreign only when its data source
 * supports the new operator.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLGroupBy;
import com.norbevia.xqe.ast.sql.SQLGroupByList;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Find groupbys with aggregates inside aggregates in the groupby. The aggregates are then pushed down
 * into an inner query block. 
 * This transforms in the following way:
 * <pre>
 * SQL(SQL projection, SQL groupby(sql projection))) --> sql(sql project(sql projection, sql (sql query block(sql gb (sql projection)))))
 * </pre>
 */
public class DecomposeSQLGroupByWithWindowedAggrNestedInStandardAggr extends RQETransformation {

    /**
     * Table name given to the derived block and written into every rebound column reference and
     * query item.
     */
    static final String DERIVED_TABLE_NAME = "D1";

    /**
     * constructor
     */
    public DecomposeSQLGroupByWithWindowedAggrNestedInStandardAggr() {
        mName = "Decompose windowed aggregate nested in standard aggregate."; 
        mPassNumbers = new int[] { 13 };
        // Only group-by nodes are matched, so apply and passesNodeCondition can cast the node to
        // SQLGroupBy and read its projection at child 1.
        mTypes = new int[] { SQLNodeTypeEnum.SQLGROUPBY };

    }

    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {

        IXQENodeFactory nodeFactory = environment.getNodeFactory();

        SQLQueryBlock parentQueryBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        // The enclosing block is cleared as foreign; only the new derived block can be set
        // foreign, at the end of apply.
        parentQueryBlock.setForeign(false);
        SQLValueList projectionList = (SQLValueList) node.getChild(1);

        // FIND THE AGGREGATES THAT ARE REFERRED TO BY THE PROJECTION.
        List<SQLAggregate> nestedAggregates = SQLPreoptimizerUtil.findAggregatesWithNesting(projectionList);
        // Child 0 is the group-by's input; wrapping it in the new block makes the group-by read
        // from D1.
        SQLQueryNode dfNode = (SQLQueryNode) node.getChild(0);
        
        // CREATE NEW QUERYBLOCK.
        SQLQueryBlock subQBlock = (SQLQueryBlock) nodeFactory.createNode(SQLNodeTypeEnum.SQLQUERYBLOCK);
        subQBlock.setDataSourceList(parentQueryBlock.getDataSourceList());
        subQBlock.setName(DERIVED_TABLE_NAME);
        subQBlock.setForeign(false);
        dfNode.insertParent(subQBlock);

        // ADD A PROJECT ON TOP OF THE GROUPBY AND INSERT IT UNDER THE QUERY BLOCK WE JUST CREATED.

        List<IXQEQueryNode> excludeList = new ArrayList<IXQEQueryNode>();
        // The nested aggregates are excluded here, so they stay in the outer projection and are
        // evaluated over D1's columns.
        excludeList.addAll(nestedAggregates);
        List<IXQEQueryNode> projectableItems = projectionList.getProjectableExpressionsExcludingAnchorList(excludeList,
                environment);
        SQLValueList newProjection = SQLPreoptimizerUtil.buildProjection(environment, projectableItems, 0, 0,
                subQBlock.getDataSource());

        
        // Create groupbylist for new parent project node if needed.
        // check if a subquery node is also a group-by-needed match for aggregate
        boolean bIsGroupByNeededForSubquery = false;
        // If any pushed-down item is a standard (non-windowed) aggregate, the inner operator must
        // group as well.
        for (IXQEQueryNode item : projectableItems) {
            if (item.getNodeType() == SQLNodeTypeEnum.SQLAGGREGATE && !((SQLAggregate)item).isWindowedAggregate()) {
                bIsGroupByNeededForSubquery = true;
                break;
            }
        }
        IXQEQueryNode groupByListForSubquery = null;
        if (bIsGroupByNeededForSubquery) {
            SQLGroupByList groupByList = ((SQLGroupBy)node).getGroupByList();
            if (groupByList != null) {
                // A deep copy is taken so the outer group-by keeps its own group-by list.
                groupByListForSubquery = nodeFactory.deepCopyNode(groupByList);
            }
        }
        
        // create a list of aliases for this node.
        List<SQLAlias> aliasList = new ArrayList<SQLAlias>();
        // One alias per inner column, for example three columns give C0, C1, C2; a column
        // reference's column number indexes this list.
        for (int i = 0; i < newProjection.getNumberChildren(); i++) {
            SQLAlias aliasNode = (SQLAlias) nodeFactory.createNode(SQLNodeTypeEnum.SQLALIAS);
            aliasNode.setName("C" + i);
            aliasList.add(aliasNode);
        }
        newProjection.setAliasList(aliasList);

        // if there is no existing alias for a projection to the subquery, just use the fids column name
        List<SQLAlias> outerAliasList = projectionList.getAliasList();
        // With no alias list, a list of nulls as long as the projection is built so set(i) below
        // has a slot for each child.
        if (outerAliasList == null) {
            outerAliasList = new ArrayList<SQLAlias>();
            for (int i = 0; i < projectionList.getNumberChildren(); i++) {
                outerAliasList.add(null);
            }
        }
        // An unaliased bare column reference gets its current name as alias before the renaming
        // below turns it into a Cn name, so the outer output keeps its earlier column name.
        for (int i = 0; i < projectionList.getNumberChildren(); i++) {
            if (outerAliasList.get(i) == null && projectionList.getChild(i).getType() == SQLNodeTypeEnum.SQLFID) {
                SQLAlias aliasNode = (SQLAlias) nodeFactory.createNode(SQLNodeTypeEnum.SQLALIAS);
                aliasNode.setName(((SQLFid)projectionList.getChild(i)).getName());
                outerAliasList.set(i, aliasNode);
            }
        }
        projectionList.setAliasList(outerAliasList);

        // now create query items for this node.
        SQLQueryItemList queryItems = new SQLQueryItemList();
        HashSet<String> fidNameList = new HashSet<String>();
        List<IXQEQueryNode> fids = node.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLFID, SQLNodeTypeEnum.SQLQUERYBLOCK);
        for (int i = 0; i < fids.size(); i++) {
            SQLFid fid = (SQLFid) fids.get(i);
            // The column number must be below the alias count or get throws; a reference to column
            // 2 becomes C2 in table D1.
            fid.setName(aliasList.get(fid.getColumnNo()).getName());
            fid.setTableName(DERIVED_TABLE_NAME);
            // The set keeps one query item per alias when several references point at the same
            // inner column.
            if(fidNameList.add(fid.getName())) {
                SQLQueryItem qItem = new SQLQueryItem(fid.getName(), fid.getDataType(),  fid.getColumnNo());
                qItem.setTableName(DERIVED_TABLE_NAME);
                qItem.setSourceNo(0);
                queryItems.add(qItem);
            }
        }

        // The query items describe D1's columns as seen by the outer group-by.
        subQBlock.setDerivedColumnList(null);
        subQBlock.setQueryItemList(queryItems);

        SQLProject project = null;
        
        // With a copied group-by list the inner operator is created as a group-by node, which is
        // cast to SQLProject, and it receives that list after the projection.
        if (groupByListForSubquery != null) {
            project = (SQLProject) nodeFactory.createNode(SQLNodeTypeEnum.SQLGROUPBY);
        } else {
            project = (SQLProject) nodeFactory.createNode(SQLNodeTypeEnum.SQLPROJECT);
        }
        dfNode.insertParent(project);
        project.setCollapsible(false);
        // The projection is added after dfNode so it sits at child 1, where this code reads a
        // group-by's projection.
        project.addChild(newProjection); 
        if (groupByListForSubquery != null) {
            project.addChild(groupByListForSubquery);
        }
        
        IDataSource dataSource = subQBlock.getDataSource();
        // Otherwise D1 stays non-foreign as set when it was created.
        if ((dataSource != null) && project.isSupported(dataSource))  {
            subQBlock.setForeign(true);
        }
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        boolean status = false;
        SQLValueList vList;
        vList = (SQLValueList) node.getChild(1);
    
        SQLQueryBlock qBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        
        // check if the supported relational datasource does not support window aggreate, if so we will decompose.
        IDataSource dataSource = qBlock.getDataSource();
        
        // A summary-filter input or the absence of nested aggregates rejects the node at once.
        status = (node.getChild(0).getType() != SQLNodeTypeEnum.SQLSUMMARYFILTER && 
                !SQLPreoptimizerUtil.findAggregatesWithNesting(vList).isEmpty());
        List<String> list = new LinkedList<String>();
        
        // For a relational source the node is decomposed only if the enclosing block is
        // unsupported; for a null or non-relational source nested aggregates alone suffice.
        if (status && (dataSource != null) && dataSource.isRelational()){
            // check if the groupby is supported.
            status = !(qBlock.isSupported(dataSource, list));
        } 
        if (status){
            // The reasons collected in list by isSupported are appended to the trace message.
            super.traceQueryCondition(status, "GroupBy has to be decomposed."+ SQLQueryNode.getUnsupportedReason(list), trace);
        }else {
            super.traceQueryCondition(status, "GroupBy does not contain windowed aggregate nested in standard aggregate.", trace);
        }
        return status;
    }
}
