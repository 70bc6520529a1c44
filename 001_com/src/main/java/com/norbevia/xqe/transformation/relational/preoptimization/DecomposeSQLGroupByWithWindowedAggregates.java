package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLGroupBy;
import com.norbevia.xqe.ast.sql.SQLGroupByList;
import com.norbevia.xqe.ast.sql.SQLHaving;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
* A transform to decompose the SQLGroupBy node into a SQLProject over a new query block holding a SQLGroupBy.
*/
public final class DecomposeSQLGroupByWithWindowedAggregates extends RQETransformation {
	
    /**
     * Property key copied from the groupby's input onto the new query block.
     */
    public static final String PROP_INTEGER_NCOLUMNS = "nColumns";

	/**
	 * The default constructor.
	 */
	public DecomposeSQLGroupByWithWindowedAggregates() {
        mName = "Decompose a SQLGroupBy node with windowed aggregates.";
        mPassNumbers = new int[] { 13 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLGROUPBY };
	}

	@Override
	public void apply(final IXQEQueryNode node, IPlanningEnvironment environment) {
	    doTransformation(node, environment);
	}

	/**
	 * Create a SQL tree like this
	 * <pre> 
	 *             SQLQueryBlock
	 *               /       \
	 *             ...     SQLGroupBy
	 *                        /    \
	 *               SQLValueList ...
	 * </pre>
     * @param node the node of SQLGroupBy
	 * @param environment the planning environment
	 * @return return the new SQLQueryBlock.
	 */
	public static SQLQueryBlock doTransformation(IXQEQueryNode node, IPlanningEnvironment environment) {
	    SQLGroupBy groupBy = (SQLGroupBy) node;
        SQLQueryBlock pQueryBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        final Collection<IDataSource> dataSources = pQueryBlock.getDataSourceList();
        // The outer block stays local; only the inner block may be marked foreign, once its
        // groupby is checked below.
        pQueryBlock.setForeign(false);
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        
        SQLGroupByList groupByList = groupBy.getGroupByList();
        SQLHaving havingNode = groupBy.getHavingClause();
        
        SQLQueryBlock qBlock = (SQLQueryBlock) nodeFactory.createNode(SQLNodeTypeEnum.SQLQUERYBLOCK);
        qBlock.setDataSourceList(dataSources);
        qBlock.setForeign(false);
        //Copy the nColumns property to the newly created query block node.
        
        Object noColumns = node.getChild(0).getPropertyValue(PROP_INTEGER_NCOLUMNS);
        if (noColumns != null) {
            qBlock.setNumberColumns((Integer) noColumns);
        }
        // The new block wraps the old input, so qBlock.getChild(0) below refers to that input.
        node.getChild(0).insertParent(qBlock);
		
		List<IXQEQueryNode> exprList = SQLPreoptimizerUtil.getProjectableExpressionsForGroupBy(groupBy.getOutputList());

		// Column numbering of the built list starts from 0; the groupby list and HAVING are moved
		// into the inner groupby, not copied.
		SQLValueList gValueList = SQLPreoptimizerUtil.buildProjection(environment, exprList, 0, 0, pQueryBlock
				.getDataSource());
		// groupBy now refers to the new inner node; the original is replaced by a project at the
		// end.
		groupBy = (SQLGroupBy) nodeFactory.createNode(SQLNodeTypeEnum.SQLGROUPBY);
		qBlock.getChild(0).insertParent(groupBy);
		groupBy.addChild(gValueList);
		if (groupByList != null) {
			groupByList.move(groupBy);
		}
		if (havingNode != null) {
			havingNode.move(groupBy);
		} 
		

        // check if this query block is supported by the native datasource
        IDataSource dataSource = qBlock.getDataSource();
        if (dataSource != null && groupBy.isSupported(dataSource)) {
            qBlock.setForeign(true);
        }

		SQLProject projNode = (SQLProject) nodeFactory.createNode(SQLNodeTypeEnum.SQLPROJECT);
		// The original groupby is swapped for a plain project, which keeps the windowed aggregates
		// over the grouped inner block.
		node.exchange(projNode, true);
		return qBlock;
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
        
        SQLQueryBlock qBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        
        // check if the supported relational datasource does not support window aggreate, if so we will decompose.
        IDataSource dataSource = qBlock.getDataSource();
        boolean status = ((SQLQueryNode) node).getOutputList().hasWindowedAggregates();
        List<String> list = new LinkedList<String>();
        
        // With a relational source the rewrite is only done when the source cannot run the
        // groupby; other sources take the rewrite whenever windowed aggregates exist.
        if (status && (dataSource != null) && dataSource.isRelational()){
            // check if the groupby is supported.
            status = !(((SQLQueryNode) node).isSupported(dataSource, list));
        } 
        if (status) {
            // if transform passes the condition, there is a windowed agg in groupby, we need to validate it.
            validateGroupByExpression(node, environment);
        }
        if (status){
            super.traceQueryCondition(status, "GROUP BY with window functions is not supported." + SQLQueryNode.getUnsupportedReason(list), trace);
        } else {
            super.traceQueryCondition(status, "GROUP BY operator with window functions is supported.", trace);
        }
        return status;
	}
	
	/**
	 *  If there is a column reference in the windowed aggregate that doesn't match
	 *  with the ones in groupby or other aggregate functions, it is illegal.
	 *  
	 */
	public void validateGroupByExpression(IXQEQueryNode node, IPlanningEnvironment environment) {
	    SQLGroupBy groupBy = (SQLGroupBy)node;
	    SQLValueList exprList = groupBy.getOutputList();
	    SQLGroupByList groupByList = groupBy.getGroupByList();
	    List<IXQEQueryNode> aggrs = exprList.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLAGGREGATE, false);
	    List<IXQEQueryNode> windowedAggrs = new ArrayList<IXQEQueryNode>();
	    List<IXQEQueryNode> standardAggrs = new ArrayList<IXQEQueryNode>();
	    for (IXQEQueryNode aggr : aggrs) {
	        if (((SQLAggregate) aggr).isWindowedAggregate()) {
	            windowedAggrs.add(aggr);
	        } else {
	            standardAggrs.add(aggr);
	        }
	    }
	    SQLFid fid = null;
	    // Stops at the first fid that matches nothing; fids are gathered without going below
	    // nested aggregates.
	    for (int i = 0; i < windowedAggrs.size() && fid == null; i++) {
	        SQLAggregate windowedAggr = (SQLAggregate) windowedAggrs.get(i);
	        List<IXQEQueryNode> fids = windowedAggr.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLFID, SQLNodeTypeEnum.SQLAGGREGATE);
	        for (int j = 0; j < fids.size() && fid == null; j++) {
                fid = (SQLFid) fids.get(j);
	            for (int k = 0; k < standardAggrs.size() && fid != null; k++) {
	                // A fid that sits inside a standard aggregate is already aggregated and so
	                // valid.
	                if(fid.isAncestor(standardAggrs.get(k), SQLNodeTypeEnum.SQLAGGREGATE)) {
	                    fid = null; // aggregate functions match
	                }
	            }
	            // A fid that is listed in the groupby list is a grouping column and so valid.
	            if (fid != null && groupByList != null && groupByList.indexOf(fid) != -1) {
	                fid = null;
	            }
	            if (fid != null && !fid.isAncestor(windowedAggr, SQLNodeTypeEnum.SQLAGGREGATE)) {
	                fid = null;
	            }
	        }
	    }
	    if (fid != null) {
	        throw new XQERuntimeException(XQEMessageKeys.PLN_UnsupportedNonGroupedColumn, fid.getName());
	    }
	}
}
