package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLExpression;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLGroupBy;
import com.norbevia.xqe.ast.sql.SQLGroupByList;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.bibushandler.datasource.DataSourceCapabilities;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Moves partition, sort-key and compute-break expressions of window specifications into a derived
 * table so the windows refer only to column references.
 */
public class EliminateExpressionFromAggregateWindow extends RQETransformation
{
	// Arbitrary string to name the result.

	static final String DERIVED_TABLE_NAME = "D1";

	public EliminateExpressionFromAggregateWindow()
	{
		mName = "Eliminate Expressions from aggregate window.";
		mPassNumbers = new int[] { 14 };
		// project and group by nodes
		mTypes = new int[] { SQLNodeTypeEnum.SQLPROJECT, SQLNodeTypeEnum.SQLGROUPBY };
	}

	// Apply the transformation to the node argument.
	// Ensures that there are no expressions in the ORDER BY
	// clause of a window. All expressions are pulled out into
	// an underlying derived table.

	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment env)
	{
		// The node is cast to SQLProject below, so only project or group-by nodes that extend it
		// may reach this method.
		XQENodeFactory nf = env.getNodeFactory();
		
		// Get SQLQueryBlock
		
		SQLQueryBlock pQueryBlock = (SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);

		// Collect data source for query block
		
		Collection<IDataSource> dataSources = pQueryBlock.getDataSourceList();

		// Collect windows and expressions
		
		SQLProject project = (SQLProject)node;
		SQLValueList projection = project.getOutputList();
		// Window nodes are collected before constants are stripped, so the later scans see the
		// pruned children.
		List<IXQEQueryNode> windows = projection.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLWINDOW, false);
		
		// Remove constant expressions from the windows.
		eliminateConstantExpressionFromWindows(windows);

		// Column references of type 301032 are not counted; only real expressions make the rewrite
		// necessary.
		List<IXQEQueryNode> exprList = getExpressions(windows);
		
		// If no expressions are left in the windows, then the
		// transformation is not needed.
		
		if (exprList.size() == 0)
		{
			// Returning here leaves the tree untouched apart from the constants already detached.
			return;
		}

		// Create a new SQLQueryBlock that will contain the derived table
		
		SQLQueryBlock newBlock = (SQLQueryBlock)nf.createNode(SQLNodeTypeEnum.SQLQUERYBLOCK);
		// The derived block reads from the same data sources as the outer block.
		newBlock.setDataSourceList(dataSources);
		// The new block is inserted between the project and its input, so the project now reads
		// from the derived table.
		project.getChild(0).insertParent(newBlock);
		
		// Create a new SQLProject for it
		
		SQLProject newProject = (SQLProject)nf.createNode(SQLNodeTypeEnum.SQLPROJECT);
		// The new block's first child is the former input, which becomes the derived table's
		// source.
		newBlock.getChild(0).insertParent(newProject);
		
		// Get the expressions to project in the derived table
		
		List<IXQEQueryNode> derivedExpr = projection.getProjectableExpressionsIncludingAnchorList(exprList);
		
		// For a group by, its keys must also be projected by the derived table, or the outer
		// grouping would lose its columns.
		if( node.getType() == SQLNodeTypeEnum.SQLGROUPBY )
		{
			SQLGroupByList groupByList = ((SQLGroupBy)node).getGroupByList();
			if( groupByList != null )
			{
				derivedExpr.addAll(groupByList.getProjectableExpressions());
			}
		}
		
		// Now generate the derived table projections

		SQLValueList newProjection = SQLPreoptimizerUtil.buildProjection(env, derivedExpr, 0, 0, pQueryBlock.getDataSource());

		// Only the derived projection is added; window expressions in the outer projection stay as
		// they are.
		newProject.addChild(newProjection);

		// For a foreign block, name the derived table and alias its columns.
		if (pQueryBlock.isForeign())
		{
			// All derived columns are named C0, C1, … by position, so a column with index 2
			// becomes D1.C2.
			newBlock.setName(DERIVED_TABLE_NAME);
			newBlock.setForeign(true);
			List<SQLAlias> aliasList = new ArrayList<SQLAlias>();
			SQLAlias aliasNode;
			for (int i = 0; i < newProjection.getNumberChildren(); i ++)
			{
				aliasNode = (SQLAlias)nf.createNode(SQLNodeTypeEnum.SQLALIAS);
				aliasNode.setName("C" + i); //$NON-NLS-1$
				aliasList.add(aliasNode);
			}
			newProjection.setAliasList(aliasList);
			
			// make sure the FID columns of the outer projection keep their names as aliases
			List<SQLAlias> outerAliasList = projection.getAliasList();
			if (outerAliasList == null)
			{
				// A missing alias list is padded with nulls so that it has one slot per outer
				// projection item.
				outerAliasList = new ArrayList<SQLAlias>(Collections.<SQLAlias>nCopies(projection.getNumberChildren(), null));
				projection.setAliasList(outerAliasList);
			}

			for (int i = 0; i < projection.getNumberChildren(); i ++)
			{
				IXQEQueryNode child = projection.getChild(i);
				// Only plain column references get an alias, so they keep their original names
				// after the columns are renamed.
				if ( child.getType() == SQLNodeTypeEnum.SQLFID )
				{
					aliasNode = outerAliasList.get(i);
					if (aliasNode == null)
					{
						aliasNode = (SQLAlias)nf.createNode(SQLNodeTypeEnum.SQLALIAS);
						aliasNode.setName(((SQLFid)child).getName());
						// The new alias goes to the slot of this projection item.
						outerAliasList.set(i, aliasNode);
					}
				}
			}

			// now alter the original project list to point to the renamed columns

			List<IXQEQueryNode> fids = projection.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLFID, SQLNodeTypeEnum.SQLQUERYBLOCK);
			SQLFid fid;
			for (int i = 0; i < fids.size(); i++)
			{
				fid = (SQLFid)fids.get(i);
				// Each column number indexes the derived aliases, so it must be below the derived
				// projection's column count.
				fid.setName(aliasList.get(fid.getColumnNo()).getName());
				fid.setTableName(DERIVED_TABLE_NAME);
			}

			if( node.getType() == SQLNodeTypeEnum.SQLGROUPBY && ((SQLGroupBy)node).getGroupByList() != null )
			{
				SQLGroupByList groupByList = ((SQLGroupBy)node).getGroupByList();
				// Group-by columns are rewritten the same way so they point at D1 too; the lookup
				// stops at nested query blocks (301004).
				fids = groupByList.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLFID, SQLNodeTypeEnum.SQLQUERYBLOCK);
				for (int i = 0; i < fids.size(); i++)
				{
					fid = (SQLFid)fids.get(i);
					fid.setName(aliasList.get(fid.getColumnNo()).getName());
					fid.setTableName(DERIVED_TABLE_NAME);
				}
			}
		}

	}

	// Returns true if a window has expressions in it that must be pulled out

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment env)
	{
		// Applies only when windows still hold expressions, and this check runs before the
		// constants are removed.
		XQETrace trace = env.getTrace();
		// Get SQLQueryBlock
		
		SQLQueryBlock pQueryBlock = (SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);

		boolean status = false;

		// Collect windows and expressions
		
		SQLProject project = (SQLProject)node;
		SQLValueList vList = project.getOutputList();
		List<IXQEQueryNode> windows = vList.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLWINDOW, false);
		status = getExpressions(windows).size() != 0;

		
		if (status)
		{
			// Outside a foreign block, only apply when every aggregate has a window
			if (!pQueryBlock.isForeign()) 
			{
				// Outside a foreign block, one aggregate without a window is enough to skip the
				// rewrite.
				List<IXQEQueryNode> aggregates = vList.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLAGGREGATE, false);
				for(IXQEQueryNode aggregate : aggregates)
				{
					IXQEQueryNode firstChildByType = aggregate.getFirstChildByType(SQLNodeTypeEnum.SQLWINDOW);
					if(firstChildByType == null)
					{
						status = false;
						break;
					}					
				}
			}
			else 
			{
				IDataSource dataSource = pQueryBlock.getDataSource();
				IDataSourceCapabilities dsCapabilities = (DataSourceCapabilities)dataSource.getCapabilities();
				// In a foreign block, the rewrite is needed only when the data source cannot take
				// expressions in ORDER BY.
				status = !(dsCapabilities.isSupported("supports.expressionsInOrderBy")); //$NON-NLS-1$
				
			}
		}
		if (status)
		{
			traceQueryCondition(status, "WINDOW specification contains expressions.", trace);
		} else {
			traceQueryCondition(status, "WINDOW specification doesn't contain expressions.", trace);
		}	
		return status;
	}
	// return a list of expressions from the passed-in window list.

	private List<IXQEQueryNode> getExpressions(List<IXQEQueryNode> windows)
	{
		List<IXQEQueryNode> expr = new ArrayList<IXQEQueryNode>();
		for (IXQEQueryNode window : windows)
		{
			IXQEQueryNode partition = window.getFirstChildByType(SQLNodeTypeEnum.SQLPARTITION);
			if( partition != null )
			{
				IXQEQueryNode[] partitionList = partition.getChildren();
				for( IXQEQueryNode node : partitionList )
				{
					if( node.getType() != SQLNodeTypeEnum.SQLFID )
					{
						expr.add(node);
					}
				}
			}

			IXQEQueryNode sortKeyList = window.getFirstChildByType(SQLNodeTypeEnum.SQLSORTKEYLIST);
			if( sortKeyList != null )
			{
				IXQEQueryNode[] sortKeys = sortKeyList.getChildren();
				for (IXQEQueryNode node : sortKeys)
				{
					// A sort key wraps its value, so the first child is the value that is tested.
					if( node.getChild(0).getType() != SQLNodeTypeEnum.SQLFID )
					{
						expr.add(node.getChild(0));
					}
				}
			}

			IXQEQueryNode computeBreak = window.getFirstChildByType(SQLNodeTypeEnum.SQLCOMPUTEBREAK);
			if( computeBreak != null )
			{
				IXQEQueryNode[] computeBreakList = computeBreak.getChildren();
				for( IXQEQueryNode node : computeBreakList )
				{
					if( node.getType() != SQLNodeTypeEnum.SQLFID )
					{
						expr.add(node);
					}
				}
			}
		}
		return expr;
	}

	private void eliminateConstantExpressionFromWindows(List<IXQEQueryNode> windows)
	{
		for (IXQEQueryNode window : windows)
		{
			IXQEQueryNode partition = window.getFirstChildByType(SQLNodeTypeEnum.SQLPARTITION);
			if( partition != null )
			{
				eliminateConstantExpression(partition);
			}

			IXQEQueryNode sortKeyList = window.getFirstChildByType(SQLNodeTypeEnum.SQLSORTKEYLIST);
			if( sortKeyList != null )
			{
				eliminateConstantExpression(sortKeyList);
			}

			IXQEQueryNode computeBreak = window.getFirstChildByType(SQLNodeTypeEnum.SQLCOMPUTEBREAK);
			if( computeBreak != null )
			{
				eliminateConstantExpression(computeBreak);
			}
		}
	}

	private IXQEQueryNode eliminateConstantExpression(IXQEQueryNode node)
	{
		// The child array is copied before detaching, so removing items does not upset the loop.
		IXQEQueryNode children[] = node.getChildren();
		for( IXQEQueryNode child : children )
		{
			if( ((SQLExpression)child).isConstantExpression() )
			{
				child.detach();
			}
		}
		// An empty list is detached too, so the window holds no empty clause; null is returned
		// then.
		if( node.getNumberChildren() == 0 )
		{
			node.detach();
			node = null;
		}

		return node;
	}
}
