/*
 * Pushes computed values out of aggregate WITHIN GROUP ORDER BY clauses for group-by nodes.
 * passesNodeCondition scans the projected aggregates for sort keys that are not plain SQLFid
 * columns; inside a foreign block it fires only when the data source lacks
 * "supports.expressionsInOrderBy". apply then puts a new query block and projection between the
 * group-by and its input, projecting the outer expressions, the group-by keys and those sort-key
 * expressions. The new block is marked foreign only when its data source supports the new
 * projection.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLGroupBy;
import com.norbevia.xqe.ast.sql.SQLGroupByList;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The Class EliminateExpressionFromOrderByClauseUnderAggregate.
 */
public class EliminateExpressionFromOrderByClauseUnderAggregate extends RQETransformation
{	

	/**
	 * Instantiates a new eliminate expression from order by clause under aggregate.
	 */
	public EliminateExpressionFromOrderByClauseUnderAggregate()
	{
		// Moves expressions in an aggregate's ORDER BY clause into a derived block beneath
		// the group by.
		mName = "Eliminate Expressions from ORDER BY clause under an aggregate."; //$NON-NLS-1$
		mPassNumbers = new int[] { 14 };
		// group by nodes
		mTypes = new int[] { SQLNodeTypeEnum.SQLGROUPBY };
	}

	@Override
	@SuppressWarnings("unchecked")
	public void apply( IXQEQueryNode node, IPlanningEnvironment env )
	{
		List<IXQEQueryNode> exprList = null;
		// The group-by's direct parent is taken as its query block, and its data sources are
		// shared with the new inner block.
		SQLQueryBlock pQueryBlock = (SQLQueryBlock)node.getParent();	
		Collection<IDataSource> dataSources = pQueryBlock.getDataSourceList();			
		IDataSource dataSource = pQueryBlock.getDataSource();
		IXQENodeFactory nodeFactory = env.getNodeFactory();
		SQLQueryNode child = (SQLQueryNode)node.getChild(0);
		SQLValueList projectList = (SQLValueList)node.getChild(1);
		SQLGroupByList groupByList = ((SQLGroupBy)node).getGroupByList();
		SQLQueryBlock qBlock = (SQLQueryBlock)nodeFactory.createNode(SQLNodeTypeEnum.SQLQUERYBLOCK);
		// The new block starts out non-foreign and becomes foreign only after the support check at
		// the end of apply.
		qBlock.setForeign(false);
		qBlock.setDataSourceList(dataSources);
		// Inserting the block as the child's parent places it between the group-by and its former
		// input.
		child.insertParent(qBlock);	
		List<IXQEQueryNode> aggrList = projectList.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLAGGREGATE, false);
 		List<IXQEQueryNode> exprListUnderAggrOrderByClause = getExpressionsUnderAggregateOrderByClause(aggrList);	

		// The aggregates are passed as the anchor list, so the expressions projected from the
		// output list exclude them.
		exprList = projectList.getProjectableExpressionsExcludingAnchorList(dataSource, aggrList);
			
		if (groupByList != null)
		{
			// Group-by keys are added so that the inner projection carries them as well.
			exprList.addAll(groupByList.getProjectableExpressions(dataSource));
		}

		// Sort-key expressions are appended at the end. Example: with [X, Y] and sort keys [Y],
		// the result is [X, Y] and Y appears only once.
		exprList = addExpressionsAndEliminateTheirDescendants(exprList, exprListUnderAggrOrderByClause);
		
		SQLQueryItemList sqlQueryItemList = null;
		SQLRelation sqlRelation = null;
		// A query item list is only available when the child is an SQLRelation. Otherwise null is
		// passed to buildProjection.
		if(child instanceof SQLRelation){
			sqlRelation = (SQLRelation)child;			
		}
		if(sqlRelation != null){
			sqlQueryItemList = sqlRelation.getQueryItemList();
		}
		SQLValueList vList = SQLPreoptimizerUtil.buildProjection(env, exprList, 0, 0, dataSource, sqlQueryItemList);
		
		// For a reduction group-by, the inner projection takes over the outer projection's alias
		// list.
		if (((SQLGroupBy)node).isReductionGroupBy())
		{
			vList.setAliasList(projectList.getAliasList());
		}		
		// The new block's query items are derived from the child's items and the new projection.
		qBlock.setQueryItemList(SQLPreoptimizerUtil.getQueryItemList(child.getQueryItemList(), vList));
		SQLProject newProj = (SQLProject)nodeFactory.createNode(SQLNodeTypeEnum.SQLPROJECT);
		// The new project is inserted above the block's first child, so it sits directly over the
		// original input.
		qBlock.getChild(0).insertParent(newProj);				
		newProj.addChild(vList);
		// The block is marked foreign only when the data source supports the new projection.
		if( (dataSource != null) && newProj.isSupported(dataSource) )
			{
				qBlock.setForeign(true);
			}
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment env)
	{
		XQETrace trace = env.getTrace();
		// Get SQLQueryBlock
		
		SQLQueryBlock pQueryBlock = (SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);

		boolean status = false;
		
		SQLProject project = (SQLProject)node;
		SQLValueList vList = project.getOutputList();
		List<IXQEQueryNode> aggregateList = vList.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLAGGREGATE, false);
		
		//verify if expression is under an aggregate within group clause (only aggregates with within clause 
		//have an orderBy clause located right under the aggregate)
		
		List<IXQEQueryNode> aggregateWithinGroupList = new ArrayList<IXQEQueryNode>();
		for(IXQEQueryNode aggregate: aggregateList)
		{
			if(aggregate.hasChildOfType(SQLNodeTypeEnum.SQLSORTKEYLIST))
			{
				aggregateWithinGroupList.add(aggregate);
			}
		}
		
		// Status is true as soon as any sort key of these aggregates has a first child that is not
		// an SQLFid.
		status = !(getExpressionsUnderAggregateOrderByClause(aggregateWithinGroupList).isEmpty());
		if (status) 
		{
			// Non-foreign blocks always qualify. Foreign blocks qualify only if the source cannot
			// evaluate ORDER BY expressions itself.
			if (pQueryBlock.isForeign())
			{ 
				IDataSource dataSource = pQueryBlock.getDataSource();
				IDataSourceCapabilities dsCapabilities = dataSource.getCapabilities();
				status = !(dsCapabilities.isSupported("supports.expressionsInOrderBy")); //$NON-NLS-1$
			}
		}
		if (status)
		{
			traceQueryCondition(status, "Aggregate ORDER BY clause contains unsupported expressions.", trace);
		} else {
			traceQueryCondition(status, "Aggregate ORDER BY clause doesn't contain expressions.", trace);
		}	
		return status;
	}
	
	/**
	 * Gets the expressions under aggregate order by clause.
	 * 
	 * @param aggrList the aggr list
	 * @return the expressions under aggregate order by clause
	 */
	private List<IXQEQueryNode> getExpressionsUnderAggregateOrderByClause(List<IXQEQueryNode> aggrList)
	{
		List<IXQEQueryNode> exprList = new ArrayList<IXQEQueryNode>();
		for (IXQEQueryNode aggr : aggrList)
		{
			IXQEQueryNode sortKeyList = aggr.getFirstChildByType(SQLNodeTypeEnum.SQLSORTKEYLIST);
			if( sortKeyList != null )
			{
				IXQEQueryNode[] sortKeys = sortKeyList.getChildren();
				for (IXQEQueryNode node : sortKeys)
				{
					// A sort key's first child is the value being sorted. Plain column references
					// stay in place, and everything else is collected in order of aggregate, then
					// sort key.
					if( node.getChild(0).getType() != SQLNodeTypeEnum.SQLFID )
					{
						exprList.add(node.getChild(0));
					}
				}
			}			
		}
		return exprList;
	}
	
	/**
	 * Adds the expressions and eliminate their descendants.
	 * 
	 * @param exprList the expr list
	 * @param exprListToBeAdded the expr list to be added
	 * @return the list
	 */
	private List<IXQEQueryNode> addExpressionsAndEliminateTheirDescendants(List<IXQEQueryNode> exprList,
			List<IXQEQueryNode> exprListToBeAdded)
	{
		// A new list is built, so neither input list is changed.
		List<IXQEQueryNode> newExprList = new ArrayList<IXQEQueryNode>();
		for (IXQEQueryNode expr:exprList)
		{
			boolean exclude = false;
			for (IXQEQueryNode exprToBeAdded:exprListToBeAdded)
			{
				// An entry is dropped when it is the same node as a sort-key expression, or when
				// isAncestor relates it to one, so that the appended sort keys do not repeat it.
				if ( (expr == exprToBeAdded) || expr.isAncestor(exprToBeAdded) )
				{
					exclude = true;
					break;
				}
			}
			if (!exclude) newExprList.add(expr);
		}
		newExprList.addAll(exprListToBeAdded);
		return newExprList;
	}

}
