package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLFid;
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
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Find groupbys with windowed aggregates nested inside windowed aggregates in the groupby. The groupby is then pushed down
 * into an inner query block.
 * This transforms in the following way:
 * SQL(SQL projection, SQL groupby(sql projection))) --> sql(sql project(sql projection, sql (sql query block(sql pass thu(sql gb (sql projecton))))))
 */
public class DecomposeSQLGroupByWithNestedWindowedAggregates extends RQETransformation {

    /**
     * Correlation name given to the new derived query block; every fid moved under it is renamed
     * to point at this table.
     */
    static final String DERIVED_TABLE_NAME = "D1";

    /**
     * constructor
     */
    public DecomposeSQLGroupByWithNestedWindowedAggregates() {
        // This rule runs in pass 13 against nodes of type 301010, the same type checked in
        // passesNodeCondition.
        mName = "Decompose Nested Window Aggregate In Groupby.";
        mPassNumbers = new int[] { 13 };
        mMode = QTEAbstractTransformation.Mode.INDEXED;
        mTypes = new int[] { SQLNodeTypeEnum.SQLGROUPBY };

    }

    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {

        IXQENodeFactory nodeFactory = environment.getNodeFactory();

        SQLQueryBlock parentQueryBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        // Child 1 of the groupby is its value list; child 0 is its input.
        SQLValueList projectionList = (SQLValueList) node.getChild(1);

        // FIND THE AGGREGATES THAT ARE REFERRED TO BY THE PROJECTION.
        List<SQLAggregate> nestedWindowAggregates = findWindowAggregatesWithNesting(projectionList);
        // Captured before the tree is reshaped because this list is moved to the new project at
        // the end of apply.
        SQLQueryNode originalValueListNode = ((SQLQueryNode) node).getOutputList();

        // CREATE NEW QUERYBLOCK.
        SQLQueryBlock newQBlock = (SQLQueryBlock) nodeFactory.createNode(SQLNodeTypeEnum.SQLQUERYBLOCK);
        // The derived block shares the parent's data sources so that support checks against it see
        // the same source.
        newQBlock.setDataSourceList(parentQueryBlock.getDataSourceList());
        newQBlock.setName(DERIVED_TABLE_NAME);
        newQBlock.setForeign(true);
        // The groupby now sits under the derived block, which becomes the inner query of the new
        // project.
        node.insertParent(newQBlock);

        // ADD A PROJECT ON TOP OF THE GROUPBY AND INSERT IT UNDER THE QUERY BLOCK WE JUST CREATED.
        // we only need to include aggregates that are not nested windowed aggregates
        // which are not part of the outermost valuelist.

        List<IXQEQueryNode> excludeList = new ArrayList<IXQEQueryNode>();
        // Windowed aggregates that nest another windowed aggregate stay in the outer list and are
        // not projected from the inner block.
        excludeList.addAll(nestedWindowAggregates);
        List<IXQEQueryNode> projectableItems = projectionList.getProjectableExpressionsExcludingAnchorList(excludeList,
                environment);
        SQLValueList newProjection = SQLPreoptimizerUtil.buildProjection(environment, projectableItems, 0, 0,
                parentQueryBlock.getDataSource());

        // create a list of aliases for this node.
        List<SQLAlias> aliasList = new ArrayList<SQLAlias>();
        // One alias per inner column, C0, C1, ..., so that a fid with column number n can be
        // renamed to "Cn".
        for (int i = 0; i < newProjection.getNumberChildren(); i++) {
            SQLAlias aliasNode = (SQLAlias) nodeFactory.createNode(SQLNodeTypeEnum.SQLALIAS);
            aliasNode.setName("C" + i);
            aliasList.add(aliasNode);
        }
        newProjection.setAliasList(aliasList);

        // now create query items for this node.
        SQLQueryItemList queryItems = new SQLQueryItemList();
        // Only fids in the original output list are rebound; fid.getColumnNo() must be within the
        // range of aliasList, otherwise get throws.
        List<IXQEQueryNode> fids = originalValueListNode.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLFID, false);
        for (int i = 0; i < fids.size(); i++) {
            SQLFid fid = (SQLFid) fids.get(i);
            fid.setName(aliasList.get(fid.getColumnNo()).getName());
            fid.setTableName(DERIVED_TABLE_NAME);
            SQLQueryItem qItem = new SQLQueryItem(fid.getName(), fid.getDataType(), fid.getColumnNo());
            qItem.setTableName(DERIVED_TABLE_NAME);
            qItem.setSourceNo(0);
            queryItems.add(qItem);
        }

        // Columns are described by the query item list instead, one item per fid, which may repeat
        // a name.
        newQBlock.setDerivedColumnList(null);
        newQBlock.setQueryItemList(queryItems);

        SQLProject newProjectNode = (SQLProject) nodeFactory.createNode(SQLNodeTypeEnum.SQLPROJECT);
        newQBlock.insertParent(newProjectNode);
        // Kept non-collapsible so that later passes do not merge the project straight back into
        // the groupby.
        newProjectNode.setCollapsible(false);

        // attach new value list and move the outputlist to the project.
        node.addChild(newProjection, 1);
        // Order matters: the new projection takes slot 1 of the groupby before the old output list
        // leaves for the outer project.
        originalValueListNode.move(newProjectNode);

    }

    // find those windowed aggregates which contain another windowed aggregate.
    private List<SQLAggregate> findWindowAggregatesWithNesting(SQLValueList list) {
        // Holds the outermost windowed aggregates whose subtree contains another windowed
        // aggregate, each added at most once because of the break.
        ArrayList<SQLAggregate> nestedWindowAggs = new ArrayList<SQLAggregate>();
        List<IXQEQueryNode> aggrs = list.getFirstDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLAGGREGATE, false);
        for (IXQEQueryNode aggr : aggrs) {
            if (((SQLAggregate) aggr).isWindowedAggregate()) {
                List<IXQEQueryNode> childAggrs = aggr.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLAGGREGATE, false);
                for (IXQEQueryNode childAggr : childAggrs) {
                    if (((SQLAggregate) childAggr).isWindowedAggregate()) {
                        nestedWindowAggs.add((SQLAggregate) aggr);
                        break;
                    }
                }
            }
        }
        return nestedWindowAggs;
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        boolean status = false;
        SQLValueList vList;
        vList = (SQLValueList) node.getChild(1);
    
        SQLQueryBlock qBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        IDataSource dataSource = qBlock.getDataSource();
        // A child of type 301053 excludes the node, as does the absence of any nested windowed
        // aggregate.
        status = (node.getChild(0).getType() != SQLNodeTypeEnum.SQLSUMMARYFILTER && !findWindowAggregatesWithNesting(vList).isEmpty());
        List<String> list = new LinkedList<String>();
        if (status && (dataSource != null) && dataSource.isRelational()) {
            // check if the groupby is supported.
            status = !(qBlock.isSupported(dataSource, list));
        }
        if (status) {
            super.traceQueryCondition(status, "Nested windows in Groupby has to be decomposed."
                    + SQLQueryNode.getUnsupportedReason(list), trace);
        } else {
            super.traceQueryCondition(status, "Groupby does not contain a nested window aggregate.", trace);
        }
        return status;
    }
}
