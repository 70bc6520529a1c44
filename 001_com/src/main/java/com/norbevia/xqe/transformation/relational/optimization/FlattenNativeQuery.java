package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLSetOperator;
import com.norbevia.xqe.ast.sql.SQLSort;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.List;

/**
 * Eliminate any reduntant project operations. These are artifacts created by
 * relational binding and can be safely removed once a native query is found.
 * 
 */
public final class FlattenNativeQuery extends RQETransformation
{

	/*
	 * Set of node types that must be preserved for the purposes of
	 * removing artifical projects.
	 */
    static int[] anchors =
        {
	    301004, 301059, 301023,
            301018, 601013
        };
    
    /**
	 * Create a new FlattenNativeQuery transformation.
	 */
	public FlattenNativeQuery()
	{
		mName = "Flatten a native query node.";
		// INDEXED mode runs in pass 10, on project nodes.
		mPassNumbers = new int[] { 10 };
		mMode = QTEAbstractTransformation.Mode.INDEXED;
		mTypes = new int[] { SQLNodeTypeEnum.SQLPROJECT };
	}

	/**
	 * This function replaces the existing native query and selection list (if
	 * any) with the selection list attached to the artificial project.
	 * 
	 * <pre>
	 *  BEFORE:
	 *  SQLProject([...Artificial Project select list...], [SQLQueryBlock])
	 * 
	 *  SQLQueryBlock([...original select list...], [...original from list...])
	 * 
	 *  AFTER:
	 *  SQLQueryBlock([...Artificial Project select list...], [...original from list...])
	 * </pre>
	 * 
	 * @param projectNode
	 *            the artificial project node
	 * @param environment
	 *            the transformation environment
	 */
	@Override
	public void apply(IXQEQueryNode projectNode, IPlanningEnvironment environment)
	{
		// Remove and save the artificial project list node
		SQLValueList outerProjList = (SQLValueList) projectNode.detachSecondChild();

		/*
		 * Get the project node's parent
		 */
		SQLQueryNode parent =
			(SQLQueryNode) projectNode.getParent();

		/*
		 * Get the position of the project node
		 */
		int childNo = parent.getPositionOfChild(projectNode);

		/*
		 * Remove the project node from its parent
		 */
		parent.getChild(childNo).extract();

		/*
		 * Remove the project's child node from the tree (so we can use it
		 * bellow)
		 */
		parent.getChild(childNo).extract();

		/*
		 * look for the inner projection list
		 */
		SQLValueList innerProjectList =
			((SQLQueryNode) parent.getChild(childNo))
				.getOutputList();

		if (innerProjectList != null)
		{

			/*
			 * Generate an alias list that contains alias nodes with the names
			 * from the outer projection list
			 */
			List<SQLAlias> innerAliasList = null;

			int nChildren = outerProjList.getNumberChildren();
			// One alias is made per outer column, in the same order, so the outer column names
			// carry over to the inner columns by position.
			innerAliasList = new ArrayList<SQLAlias>(nChildren);

			for (int i = 0; i < nChildren; i++)
			{
			    SQLAlias aliasNode = new SQLAlias();
			    aliasNode.setName(outerProjList.getName(i));
			    		    
			    innerAliasList.add(aliasNode);
			}
			
			
			// Merge the alias list of the outer project node into the 
			// child node (whose column values will pass through this project)
			innerProjectList.setAliasList(innerAliasList);

			/*
			 * If we now have an exposed set operator then align its column
			 * names with the new aliases
			 */
			if (parent.getChild(childNo).getType() == SQLNodeTypeEnum.SQLSETOPERATOR)
			{
                ((SQLSetOperator) parent
                        .getChild(childNo))
					.alignColumnNames(innerAliasList);
			}

			/*
			 * If the parent and its first child are the same kind of node
			 * then collapse the first child.
			 */
			if (parent.getType() == SQLNodeTypeEnum.SQLDISTINCT
					&& parent.getChild(0).getType() == SQLNodeTypeEnum.SQLDISTINCT)
			{
				parent.getChild(0).extract();
			}

			/*
			 * Find any fids that are used by a sort node. We need to update
			 * those as well
			 */
			SQLSort sort = getSortNodeIfExists(parent);
			if (sort != null)
			{
				List<IXQEQueryNode> fidList =
					sort.getChild(1).getDescendantsOfTypeOrdered(
						SQLNodeTypeEnum.SQLFID, false);

				// The fids in the sort keys are renamed from the inner list by virtual column
				// number, so they point at the renamed columns.
				for (int i = 0; i < fidList.size(); i++)
				{
					SQLFid fid = (SQLFid) fidList.get(i);
					fid.setName(innerProjectList
							.getName(fid.getVirtualColumnNo()));
					fid.setTableName(innerProjectList
							.getQualifier(fid.getVirtualColumnNo()));
				}
			}
		}
	}

	/**
	 * Verify that an artificial node is safe for removal. By safe we mean that
	 * the project is inserted on top of a native node and the project column
	 * list represents only Fids in the same number and column indexing of the
	 * child node. If these are true then we agree to remove the detached
	 * project node.
	 * 
	 * @param node
	 *            a node that should have a projection on a data container
	 *            node.
	 * @param environment
	 *            the planning environment
	 * @see RQETransformation#passesQueryCondition(IXQEQueryNode,
	 *      IPlanningEnvironment)
	 */
	@Override
	public boolean passesQueryCondition(IXQEQueryNode node, IPlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		boolean status = false;

		/*
		 * Check to see that the project node is collapsible. Then if the
		 * input node has an acceptable child, we can try to verify that we
		 * have no real work to perform
		 */

		IXQEQueryNode nextChild = node.getChild(0);
		if (((SQLProject) node).isCollapsible())
		{
			if (nextChild.getType() == SQLNodeTypeEnum.SQLRANGEVAR)
			{
				nextChild = nextChild.getChild(0);

				// The native input must not be any of the listed types; set operators and the
				// 301022 type are allowed only when the parent is 301008.
				if (!(nextChild
						.getType() == SQLNodeTypeEnum.SQLRELATION
						|| nextChild.getType() == SQLNodeTypeEnum.SQLTABLEVALUECONSTRUCTOR
						|| nextChild.getType() == SQLNodeTypeEnum.SQLTABLEFUNCTION
						|| nextChild.getType() == SQLNodeTypeEnum.SQLTABLESAMPLE
						|| nextChild.getType() == SQLNodeTypeEnum.SQLNATIVESQL
						|| nextChild.getType() == SQLNodeTypeEnum.SQLSPARQLQUERY
						|| nextChild.getType() == SQLNodeTypeEnum.SQLTOP
						|| nextChild.getType() == SQLNodeTypeEnum.SQLSORT
						|| ((nextChild.getType() == SQLNodeTypeEnum.SQLSETOPERATOR
								|| nextChild.getType() == SQLNodeTypeEnum.SQLWITH) && node
							.getParent().getType() == SQLNodeTypeEnum.SQLDISTINCT)))
				{
					int nColumns =
						((SQLQueryNode) nextChild)
							.getNumberColumns();

					if (nColumns > 0)
					{
						IXQEQueryNode projList = node.getChild(1);
						if (projList.getNumberChildren() == nColumns)
						{

							status = true;

							// Every column must be a fid with a virtual column number equal to its
							// own position. For example, [fid0, fid1] passes, but [fid1, fid0] or
							// any expression fails.
							for (int i = 0; i < projList.getNumberChildren(); i++)
							{
								IXQEQueryNode exprNode = projList.getChild(i);
								if (exprNode.getType() == SQLNodeTypeEnum.SQLFID
										&& ((SQLFid) exprNode)
												.getVirtualColumnNo() == i)
								{
									continue;
								}

								status = false;
								break;
							}
						}
					}
				}
			}
		}

		if (status)
		{
			traceQueryCondition(status, "Projection can be eliminated.", trace);
		}
		else
		{
			traceQueryCondition(status, "Projection can not be eliminated.",
					trace);
		}

		return status;
	}

	/**
	 * This looks only at the node itself and its direct parent; a sort further up the tree is not
	 * found.
	 */
	static private SQLSort getSortNodeIfExists(IXQEQueryNode queryNode)
	{
		if (queryNode.getType() == SQLNodeTypeEnum.SQLSORT)
		{
			return ((SQLSort) queryNode);
		}

		queryNode = queryNode.getParent();
		if (queryNode.getType() == SQLNodeTypeEnum.SQLSORT)
		{
			return ((SQLSort) queryNode);
		}

		return null;
	}
}
