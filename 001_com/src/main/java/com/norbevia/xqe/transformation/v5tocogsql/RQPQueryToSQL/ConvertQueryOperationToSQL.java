/*
 * Rewrites an RQP query that references a V5 query built on a query operation into SQL AST form.
 * apply reads the V5 operation through the "v5ref" property and adds a named range var to a FROM
 * clause. The range var's column names come from the operation's projection list or from its left
 * leg. Under the range var it hangs a set operator holding copies of each query set's legs. It
 * then moves the range var into FROM clauses of descendant queries that refer to it by name.
 * Because the reference is cleared at the end, passesNodeCondition rejects the node afterwards, so
 * the unlimited-iteration pass does not convert it twice.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPTabularQuery;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLSetOperator;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5QueryItem;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5Exp.V5BoundQueryItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqeqte.QTEAbstractTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

import java.util.ArrayList;
import java.util.List;

public class ConvertQueryOperationToSQL extends RQPTransformation
{
	/**
	 * Property key under which the RQP node holds its V5 query; apply sets it to null once the
	 * conversion is done.
	 */
	private static final String V5REF = "v5ref";

	public ConvertQueryOperationToSQL()
	{
		mName = "Convert Query Operation to SQL AST.";
		mPassNumbers = new int [] {29};
		mTypes = new int []{RQPNodeTypeEnum.RQPQUERY};
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
	}

	@Override
	public void apply (IXQEQueryNode node, PlanningEnvironment penvironment)
	{
		IXQEQueryNode v5QueryOperation = getV5QueryOperation (node);

		List <String> nameList = createSQLSetOperatorNameList (v5QueryOperation);

		// The FROM clause belongs to the default tabular query when there is one, otherwise to the
		// RQP query itself.
		IXQEQueryNode queryNode = node;
		RQPQuery rqpQuery = (RQPQuery)node;
		RQPTabularQuery tabQuery = rqpQuery.getDefaultTabularQuery();
		if (tabQuery != null)
			queryNode = tabQuery;

		IXQEQueryNode fromClause = queryNode.getFirstChildByType(SQLNodeTypeEnum.SQLFROMCLAUSE);
		if (fromClause == null)
		{
			// Add a FROM clause
			fromClause = penvironment.getNodeFactory().createNode (SQLNodeTypeEnum.SQLFROMCLAUSE);
			queryNode.addChild (fromClause);
		}

		SQLRangeVar rangeVar = (SQLRangeVar)penvironment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLRANGEVAR);
		// The range var takes the operation's "name" property; isQueryBasedOnSetOperation later
		// matches this name against the first name part of bound references.
		rangeVar.setName((String) v5QueryOperation.getPropertyValue("name"));
		rangeVar.setDerivedColumnList(nameList);
		fromClause.addChild (rangeVar);

		SQLSetOperator sqlSetOperation = (SQLSetOperator)penvironment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLSETOPERATOR);
		sqlSetOperation.setSubType(getSQLSubType(v5QueryOperation));
		// ALL is set only when "duplicates" is exactly "preserve".
		sqlSetOperation.setAll(isDuplicatesPreserve(v5QueryOperation));
		rangeVar.addChild(sqlSetOperation);

		IXQEQueryNode [] querySets = v5QueryOperation.getChildrenOfType(V5NodeTypeEnum.QUERYSET);
		for (int i = 0; i < querySets.length; i++)
		{
			IXQEQueryNode [] querySetChildren = querySets[i].getChildren();
			for (int j = 0; j < querySetChildren.length; j++)
			{
				// Query and projection list children are skipped, so only the remaining children
				// of each query set, such as an RQP query, are deep-copied, in query-set order.
				if (querySetChildren[j].getType() == V5NodeTypeEnum.QUERY || querySetChildren[j].getType() == V5NodeTypeEnum.PROJECTION_LIST)
					continue;
				sqlSetOperation.addChild (penvironment.getNodeFactory().deepCopyNode (querySetChildren[j]));
 			}
		}

		// After this call the range var may no longer be under the FROM clause added above.
		moveSQLSetOperatorToSubqueries(rangeVar, penvironment);

		node.setPropertyValue(V5REF, null);

	}

	/**
	 * The operation's query item names are used when there are at least as many of them as the
	 * left leg has columns; otherwise the left leg's names are used. For example, 2 query items
	 * against 3 left columns gives the three left names. Index 0 accesses assume a projection list
	 * and at least one query set.
	 */
	private List <String> createSQLSetOperatorNameList (IXQEQueryNode v5QueryOperation)
	{
		IXQEQueryNode projectionList = v5QueryOperation.getChildrenOfType(V5NodeTypeEnum.PROJECTION_LIST)[0];
		IXQEQueryNode [] queryItems = projectionList.getChildrenOfTypeOrdered(V5NodeTypeEnum.QUERYITEM);

		IXQEQueryNode [] v5QuerySets = v5QueryOperation.getChildrenOfType(V5NodeTypeEnum.QUERYSET);

		if (v5QuerySets[0].hasDescendantOfType(RQPNodeTypeEnum.RQPQUERY, false))
		{
			IXQEQueryNode leftProjections[] = getProjectionsForLeg (v5QuerySets[0]);

			if (queryItems.length >= leftProjections.length)
			{
				List <String> nameList = new ArrayList <String> (queryItems.length);

				for (int i=0; i < queryItems.length; i++)
				{
					V5QueryItem queryItem = (V5QueryItem)queryItems[i];
					nameList.add (queryItem.getName());
				}

				return nameList;
			}

			// The left leg is already RQP, so names come from the data items under its SQL
			// aliases.
			List <String> nameList = new ArrayList <String> (leftProjections.length);

			for (IXQEQueryNode p : leftProjections)
			{
				// Each alias's first child is assumed to be an RQPDataItem.
				RQPDataItem projection = (RQPDataItem)p.getChild(0);

				nameList.add (projection.getOriginalName());
			}

			return nameList;
		}

		// Otherwise the left leg is still V5: the selection of the first query set's first child
		// supplies the data items.
		V5Selection v5selectionNodeLeft = (V5Selection) v5QuerySets[0].getChildren()[0].getFirstChildByType(V5NodeTypeEnum.SELECTION);
		IXQEQueryNode [] v5DataItemsLeft = v5selectionNodeLeft.getChildrenOfType(V5NodeTypeEnum.DATAITEM);

		if (queryItems.length >= v5DataItemsLeft.length)
		{
			List <String> nameList = new ArrayList <String> (queryItems.length);

			for (int i=0; i < queryItems.length; i++)
			{
				V5QueryItem queryItem = (V5QueryItem)queryItems[i];
				nameList.add (queryItem.getName());
			}

			return nameList;
		}

		List <String> nameList = new ArrayList <String> (v5DataItemsLeft.length);

		for (IXQEQueryNode v5DataItem : v5DataItemsLeft)
		{
			nameList.add (((V5DataItem) v5DataItem).getNameProperty());
		}

		return nameList;
	}

	/*
	** returns the projection items of the first query directly under the given leg.
	*/
	private IXQEQueryNode[] getProjectionsForLeg (IXQEQueryNode leg)
	{
		RQPQuery leftRqpQueryNode = (RQPQuery)leg.getFirstChildByType(RQPNodeTypeEnum.RQPQUERY);
		RQPProjectionList leftProjectionList = leftRqpQueryNode.getProjectionList();
		IXQEQueryNode [] leftProjections =
				leftProjectionList.getChildrenOfType (SQLNodeTypeEnum.SQLALIAS);

		return leftProjections;
	}

	private boolean isDuplicatesPreserve(IXQEQueryNode v5QueryOperation)
	{
		String duplicates = (String)v5QueryOperation.getPropertyValue("duplicates");

		// The comparison is case-sensitive, and a null or any other value gives false.
		if(duplicates != null && duplicates.equals ("preserve"))
			return true;

		return false;
	}

	private com.norbevia.xqe.ast.sql.SQLSetOperator.SubType getSQLSubType(
			IXQEQueryNode queryOperation)
	{
		// Mapping the "setOperation" string to a subtype is left to RQPUtilities.
		String setOperation = (String)queryOperation.getPropertyValue("setOperation");
		return RQPUtilities.getSQLSubType(setOperation);
	}

	/**
	 * Returns null when the node has no V5 reference, or when the source has no query operation
	 * child. A reference without a SOURCE child raises an internal error instead.
	 */
	private IXQEQueryNode getV5QueryOperation(IXQEQueryNode node)
	{
		IXQEQueryNode v5Query = (V5Query)node.getPropertyValue(V5REF);
		if (v5Query != null)
		{
			IXQEQueryNode source = v5Query.getFirstChildByType( V5NodeTypeEnum.SOURCE );
			if (source != null)
			{
				return source.getFirstChildByType( V5NodeTypeEnum.QUERYOPERATION );
			}
			node.throwInternalError("Unable to find the V5Source node for V5 Query Operation.");
		}
		return null;
	}

	// Moves the range var (with its set operator) into a new FROM clause of each descendant query
	// that is based on it; the first such query gets the node itself, later ones get copies.
	private void moveSQLSetOperatorToSubqueries(SQLRangeVar node, PlanningEnvironment penvironment)
	{
		IXQEQueryNode parent = node.getParent();
		// Only a range var that sits directly in a FROM clause is moved.
		if (parent == null || parent.getType() != SQLNodeTypeEnum.SQLFROMCLAUSE)
		{
			return;
		}
		int[] types = {RQPNodeTypeEnum.RQPTABULARQUERY, RQPNodeTypeEnum.RQPSUMMARYQUERY, RQPNodeTypeEnum.RQPQUERY};
		// The array is collected before any detach, so the loop walks a fixed snapshot while the
		// tree changes.
		IXQEQueryNode [] queries = parent.getDescendantsOfTypes(types, false);

		boolean copy = false;
		for (IXQEQueryNode current : queries)
		{
			if (isQueryBasedOnSetOperation(current, node.getName()))
			{
				IXQEQueryNode fromClause = penvironment.getNodeFactory().createNode( SQLNodeTypeEnum.SQLFROMCLAUSE );
				// The first matching query takes the range var itself, detached from its old FROM
				// clause. Each later match gets a deep copy. With no match, the range var stays
				// where apply put it.
				if (!copy)
				{
					copy = true;
					node.detach();
					fromClause.addChild(node);
				}
				else
				{
					fromClause.addChild(penvironment.getNodeFactory().deepCopyNode( node ));
				}

				current.addChild(fromClause);
			}
		}
	}

	/**
	 *
	 * @param query The query we are checking
	 * @param name The name of the range var of the set operation
	 * @return True if the query has at least one bound query item reference and every one of them has name as its first name part.
	 */
	boolean isQueryBasedOnSetOperation(IXQEQueryNode query, String name)
	{
		IXQEQueryNode [] queryItems = query.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE, false);

		for (IXQEQueryNode current : queryItems)
		{
			V5BoundQueryItemReference queryItem = (V5BoundQueryItemReference)current;
			String [] parts = queryItem.getNameParts();

			// Example: with name "U1", parts ["U1","c"] passes but ["T","x"] returns false at
			// once. Every reference is assumed to have at least one name part.
			if (!name.equals(parts[0]))
			{
				return false;
			}
		}
		return queryItems.length != 0 ? true : false;
	}

	/**
	 * Accepts only nodes with a reachable V5 query operation that have no V5 QUERY ancestor and
	 * that do have an RQPSQL ancestor.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment penvironment)
	{
		IXQEQueryNode queryOperation = getV5QueryOperation(node);
		if (queryOperation == null)
		{
			return false;
		}

		IXQEQueryNode tempQuery = node.getAncestorOfType( V5NodeTypeEnum.QUERY );
		if (tempQuery != null)
			return false;

		tempQuery = node.getAncestorOfType( RQPNodeTypeEnum.RQPSQL );
		if (tempQuery == null)
			return false;


		return true;
	}
}
