package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLDistinct;
import com.norbevia.xqe.ast.sql.SQLExpression;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates derived table for Select block with DISTINCT clause along with nested windowed function.
 * 
 * 
 * From SELECT DISTINCT x1,x2 FROM T1 To: SELECT DISTINCT * FROM (SELECT x1, x2 FROM T1) D1
 * 
 * This transformation is applicable for relational data source that does not support DISTINCT clause along with
 * nested windowed aggregation.
 */
public class DecomposeSQLDistinctWithNestedWindowedAggregates extends RQETransformation {

    static final String DERIVED_TABLE_NAME = "D1"; //$NON-NLS-1$

    /**
     * {@link Boolean} property to mark node, with nesting windowed function.
     */
    public static final String CONTAINS_WINDOW_AGGREGATION = "containsWindowAggregation"; //$NON-NLS-1$

    /**
     * DISTINCT along with nesting windowed functions not supported.
     */
    public static final String SUPPORTS_DISTINCT_WINDWOSAGGEGATION = "supports.distinct.WindowAggregation";

    public DecomposeSQLDistinctWithNestedWindowedAggregates() {
        super();
        mName = "Decompose SQLDistinct with anayltic functions."; //$NON-NLS-1$
        mPassNumbers = new int[] { 13 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLDISTINCT };
    }

    /**
     * @param node Ast node.
     * @param environment The planning environment.
     */
    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        // the enclosing query block receives the query items of the derived table
        SQLQueryBlock pQueryBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        SQLQueryBlock childQueryBlock = (SQLQueryBlock) node.getChild(0);
        // The child block is detached and then added back under the new project, giving DISTINCT
        // -> project -> original block.
        node.detachChild(childQueryBlock);
        childQueryBlock.setName(DERIVED_TABLE_NAME);// assign a name to query block to use in query item list

        // attach project having all select items
        SQLProject derived = (SQLProject) nodeFactory.createNode(SQLNodeTypeEnum.SQLPROJECT);
        // mark the project as not collapsible so that it is kept
        derived.setPropertyValue("collapsible", false);
        node.addChild(derived);
        derived.addChild(childQueryBlock, 0);// now have query block, then select
        // The projection is the second child of the child block's first child.
        SQLValueList projection = (SQLValueList) childQueryBlock.getChild(0).getChild(1);
        List<SQLAlias> originalAlialist = projection.getAliasList();
        // build names for the derived table columns if not present
        if (null == originalAlialist) {
            originalAlialist = new ArrayList<SQLAlias>(projection.getNumberChildren());
            for (int i = 0; i < projection.getNumberChildren(); i++) {
                SQLAlias aliasNode = (SQLAlias) nodeFactory.createNode(SQLNodeTypeEnum.SQLALIAS);
                if (projection.getChild(i).getType() == SQLNodeTypeEnum.SQLFID) {
                    aliasNode.setName(((SQLFid) projection.getChild(i)).getName());
                } else {
                    aliasNode.setName("C" + i); //$NON-NLS-1$
                }
                originalAlialist.add(aliasNode);
            }
            projection.setAliasList(originalAlialist);
        }

        // Source number 0 and base column 0, so the derived fids are numbered 0..n-1 in projection
        // order.
        SQLValueList derivedProjection = buildProjection(environment, projection, originalAlialist, 0, 0);
        derived.addChild(derivedProjection);
        // Derived table aliases
        List<SQLAlias> aliasList = new ArrayList<SQLAlias>();
        for (int i = 0; i < derivedProjection.getNumberChildren(); i++) {
            SQLAlias aliasNode = (SQLAlias) nodeFactory.createNode(SQLNodeTypeEnum.SQLALIAS);
            aliasNode.setName(originalAlialist.get(i).getName());
            aliasList.add(aliasNode);
        }
        derivedProjection.setAliasList(aliasList);

        SQLQueryItemList queryItemspBlock = new SQLQueryItemList();
        for (int i = 0; i < derivedProjection.getNumberChildren(); i++) {
            SQLFid fid = (SQLFid) derivedProjection.getChild(i);
            SQLQueryItem qItem = new SQLQueryItem(aliasList.get(i).getName(), fid.getDataType(), fid.getColumnNo());
            qItem.setTableName(DERIVED_TABLE_NAME);
            qItem.setSourceNo(fid.getSourceNo());
            queryItemspBlock.add(qItem);
        }
        pQueryBlock.setQueryItemList(queryItemspBlock);
        // Marks the DISTINCT so that passesNodeCondition refuses it next time, stopping the
        // rewrite from running twice.
        node.setPropertyValue(CONTAINS_WINDOW_AGGREGATION, Boolean.TRUE);
    }

    private SQLValueList buildProjection(IPlanningEnvironment env, SQLValueList projection, List<SQLAlias> alialist,
            int sNo, int bColNo) {

        IXQENodeFactory nodeFactory = env.getNodeFactory();
        SQLValueList vList = (SQLValueList) nodeFactory.createNode(SQLNodeTypeEnum.SQLVALUELIST);
        // Build the new projection fids
        for (int i = 0; i < projection.getNumberChildren(); i++) {
            SQLExpression exprNode = (SQLExpression) projection.getChild(i);
            SQLFid fid = (SQLFid) nodeFactory.createNode(SQLNodeTypeEnum.SQLFID);
            fid.setSourceNo(sNo);
            fid.setColumnNo(i);
            fid.setVirtualColumnNo(bColNo + i);
            fid.setDataType(exprNode.getDataType());
            fid.setIsNullable(exprNode.isNullable());
            fid.setName(alialist.get(i).getName());
            fid.setTableName(DERIVED_TABLE_NAME);
            vList.addChild(fid, i);
        }
        return vList;
    }

    /**
     * We need to detect if we have DISTINCT along with nesting windowed function, then create SUB QUERY with DISTINCT
     * 
     * @param node Ast node.
     * @param environment The planning environment.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        SQLQueryBlock pQueryBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        IDataSource dataSource = pQueryBlock.getDataSource();
        SQLDistinct sqlDistinct = (SQLDistinct) node;
        SQLValueList valueList = sqlDistinct.getOutputList();
        boolean status = false;
        if (null != dataSource) {
            // Decomposes only when the source cannot run DISTINCT over window aggregation, the
            // output has a node of type 301041, and this node has not been rewritten already.
            boolean supportDistinctWindow = dataSource.getCapabilities().isSupported(SUPPORTS_DISTINCT_WINDWOSAGGEGATION);
            if (null != valueList && valueList.hasDescendantOfType(SQLNodeTypeEnum.SQLWINDOW, true)
                    && !supportDistinctWindow && null == node.getPropertyValue(CONTAINS_WINDOW_AGGREGATION)) {
                status = true;
            }
        }
        if (status) {
            traceQueryCondition(status, "Need to decompose DISTINCT node", trace); //$NON-NLS-1$
        } else {
            traceQueryCondition(status, "No need to decompose DISTINCT node", trace); //$NON-NLS-1$
        }
        return status;
    }
}
