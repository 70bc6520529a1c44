package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLSort;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.ast.sql.SQLSortKeyList;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.sql.SQLWindow;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.optimization.util.RestoreOlapMemberOrderUtil;
import com.norbevia.xqe.transformation.relational.preoptimization.SQLPreoptimizerUtil;
import com.norbevia.xqe.transformation.relational.util.Ordering;

import java.util.Collection;
import java.util.List;

/**
 * RQE Transformation for creating a Sort node for Window aggregates.  
 * 
 * If there aren't explicit ordering conditions associated with a Window
 * then we're fine.  However, when we have explicit ordering then we need to
 * create a separate SQLQueryBlock and corresponding Sort node. 
 */
public class CreateSortForWindowedAggregates extends RQETransformation
{
	public CreateSortForWindowedAggregates()
	{
		mName = "Create sort for windowed aggregates.";
		mPassNumbers = new int[] { 0 };
		mTypes = new int[] { SQLNodeTypeEnum.SQLQUERYBLOCK };
	}

	/**
	 * Create a Sort and QueryBlock if necessary for the ordering conditions
	 * 
	 * @param query
	 *            The parent SQLQueryBlock node
	 * @param environment
	 * 
	 * @see com.norbevia.xqe.transformation.relational.RQETransformation#apply(com.norbevia.xqe.ast.IXQEQueryNode,
	 *      com.norbevia.xqe.query.engine.IPlanningEnvironment)
	 */
	@Override
	public void apply(IXQEQueryNode query, IPlanningEnvironment environment)
	{
		// Both the node factory and the data source list are read before the tree is rewritten, so
		// the new query block gets the same sources the original block had.
		XQENodeFactory nodeFactory = environment.getNodeFactory();
		Collection<IDataSource> dataSources =
			((SQLQueryBlock) query).getDataSourceList();

		// The query block's first child is taken to be its project; passesNodeCondition checks
		// this before apply runs.
		SQLProject project = (SQLProject) query.getChild(0);
		SQLValueList list = project.getOutputList();
		Ordering ordering = new Ordering();
		// Windows are collected in tree order, so their orderings are merged in that same order
		// and the sort keys follow the first window's order.
		List<IXQEQueryNode> windows =
			list.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLWINDOW, false);

		// For OLAP-based multidimensional subqueries a window frame with an
		// upper bound of 0 is marked as member ordered instead of sorted.
		if(RestoreOlapMemberOrderUtil.isOlapBased(project))
		{
			V5QuerySet querySet = RestoreOlapMemberOrderUtil.getTopMostQuerySet(query);
			if(querySet != null)
			{
				Boolean sub = querySet.getBooleanPropertyValue("MultiDimensionalSubquery");
				// A null property counts as false, so only a block explicitly flagged as a
				// multidimensional subquery takes this path.
				if(sub != null && sub == Boolean.TRUE)
				{
					for(IXQEQueryNode window : windows)
					{
						Integer ub = ((SQLWindow)window).getWindowFrameUpperBound();
						if(ub != null && ub.intValue() == 0)
						{
							// The first window whose frame upper bound is 0 marks the whole
							// project as member ordered, and no sort is built; passesNodeCondition
							// later rejects projects that are already member ordered.
							project.setMemberOrdered(true);
							return;
						}
					}
				}
			}
		}
		
		for(IXQEQueryNode window : windows)
		{	
			Ordering to = SQLPreoptimizerUtil.getWindowOrdering((SQLWindow)window);
			// Merging the orderings lets several windows share one sort; if no window has an
			// ordering, the size stays 0 and the tree is left unchanged.
			ordering.merge(to);
		}

		if (ordering.size() > 0)
		{
			// The sort goes between the project and its input, so rows reach the window functions
			// already ordered.
			IXQEQueryNode child = project.getChild(0);

			SQLSort sort = (SQLSort) nodeFactory.createNode(SQLNodeTypeEnum.SQLSORT);
			// Each new sort is tagged as coming from a window aggregate.
			sort.setCollationIdRequired(true);
			sort.setPropertyValue("window.aggregate", Boolean.TRUE);
			child.insertParent(sort);

			SQLQueryBlock qBlock =
				(SQLQueryBlock) nodeFactory.createNode(SQLNodeTypeEnum.SQLQUERYBLOCK);
			qBlock.setDataSourceList(dataSources);
			qBlock.setForeign(false);
			// The new block wraps only the sort. Because its first child is then a sort,
			// passesNodeCondition fails for it, which stops the rule from firing again on the same
			// input.
			sort.insertParent(qBlock);

			SQLSortKeyList sortKeyList =
				(SQLSortKeyList) nodeFactory
					.createNode(SQLNodeTypeEnum.SQLSORTKEYLIST);
			// The key list is added after the sort's input, so it is the sort's second child.
			sort.addChild(sortKeyList);

			for (int i = 0; i < ordering.size(); i++)
			{
				SQLSortKey sortKey =
					ordering.get(i).createSortKey(nodeFactory);
				sortKeyList.addChild(sortKey);
			}
		}
	}

	/**
	 * Verify that the query block has a couple of required attributes and is
	 * indeed a query that could have a Window value list in it.
	 * 
	 * @param query
	 *            An SQLQueryBlock node
	 * @param environment
	 *            The planning environment, which contains a trace
	 * @return true iff we need to look for a windowed aggregate
	 * 
	 * @see com.norbevia.xqe.transformation.relational.RQETransformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode,
	 *      com.norbevia.xqe.query.engine.IPlanningEnvironment)
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode query,
			IPlanningEnvironment environment)
	{
		boolean status = false;
		XQETrace trace = environment.getTrace();

		// Only non-foreign blocks whose first child is a project can qualify.
		status =
			!((SQLQueryBlock) query).isForeign()
				&& query.getChild(0).getType() == SQLNodeTypeEnum.SQLPROJECT;

		if (status)
		{
			SQLProject project = (SQLProject) query.getChild(0);
			status = !project.getMemberOrdered() && 
				sortRequired(project.getOutputList());
			
			if(status)
			{
			    IXQEQueryNode child = project.getChild(0);
			    // If the input is already a sort, or a query block of sort type, it was produced
			    // by an earlier application, so no new sort is needed.
			    status = (child.getType() != SQLNodeTypeEnum.SQLSORT) &&
			    !(child.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK && 
				((SQLQueryBlock) child).getBlockType() ==
		                      SQLNodeTypeEnum.SQLSORT);
			}
		}

		if (status)
		{
			traceQueryCondition(status,
				"Projection has window functions", trace);
		}
		else
		{
			traceQueryCondition(status,
				"Projection doesn't have window functions", trace);
		}

		return status;
	}
	
	/**
	 * This method checks to determine if there is a need for sort query block.
	 */
	public static boolean sortRequired(IXQEQueryNode node)
	{
	    
	    // A sort is needed only when some window has a partition clause or a sort key list (or the
	    // third listed child type); a window with none of these needs no ordering.
	    IXQEQueryNode[] windows = 
		node.getDescendantsOfType(SQLNodeTypeEnum.SQLWINDOW, false);
	 
	    if (windows.length > 0)
	    {
		int[] types = new int[] { SQLNodeTypeEnum.SQLPARTITION, 
				SQLNodeTypeEnum.SQLSORTKEYLIST, SQLNodeTypeEnum.SQLCOMPUTEBREAK };
		for (int i = 0; i < windows.length; i++)
		{
		    if (windows[i].getNumberChildrenOfTypes(types) > 0)
		    {
			return true;
		    }
		}
	    }
	    
	    return false;
	}
}
