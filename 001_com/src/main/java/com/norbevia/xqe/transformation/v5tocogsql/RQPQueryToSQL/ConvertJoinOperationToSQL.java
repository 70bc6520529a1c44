package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPTabularQuery;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5JoinOperation;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqeqte.QTEAbstractTransformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

import java.util.ArrayList;
import java.util.List;

public class ConvertJoinOperationToSQL extends RQPTransformation
{
	private static final String PROP_JOIN_TRANSFORMATION_APPLIED = "joinTransformationApplied";

	/**
	 * This is the constructor for the ConvertJoinOperationToSQL class. It sets
	 * the pass number, transformation types and other transformation fields.
	 */
	public ConvertJoinOperationToSQL()
	{
		mName = "Convert Join Operation to SQL AST.";
		mPassNumbers = new int[] { 29 };
		mTypes = new int[] { RQPNodeTypeEnum.RQPQUERY };
		mMode = QTEAbstractTransformation.Mode.TOP_DOWN;
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		// When the join operation is missing, passesNodeCondition has already rejected the node,
		// so it is non-null here.
		IXQEQueryNode v5JoinOperation = getV5JoinOperation(node);
		RQPQuery rqpQuery = (RQPQuery) node;
		List<IXQEQueryNode> fromClauses;
		// A default tabular query, if present, owns the from clause; otherwise the RQPQuery owns
		// it directly.
		RQPTabularQuery tabQuery = rqpQuery.getDefaultTabularQuery();
		if (tabQuery != null)
		{
			fromClauses = moveV5JoinOperandsAsChildOfRangeVar(tabQuery, environment, v5JoinOperation);
		}
		else
		{
			// get all the fromClause which belong to rqpQuery and they
			// have reference to refQuery in join operation.
			fromClauses = moveV5JoinOperandsAsChildOfRangeVar(rqpQuery, environment, v5JoinOperation);
		}
		// Now construct join node
		constructJoinNode(fromClauses, environment, v5JoinOperation);
		// Marking the query is required because the transformation runs for unlimited iterations;
		// without it the join would be added again on every pass.
		node.setPropertyValue(PROP_JOIN_TRANSFORMATION_APPLIED, true);
	}

	/**
	 * Now we have all the fromClause which needs filter node. so create a join
	 * node and add filter condition in join node and put joinNode as a child of
	 * fromClause.
	 * 
	 * @param fromClauses
	 * @param environment
	 * @param v5JoinOperation
	 */
	private void constructJoinNode(List<IXQEQueryNode> fromClauses, PlanningEnvironment environment,
		IXQEQueryNode v5JoinOperation)
	{
		// A single join node is shared by every from clause; addChild adding it to several parents
		// depends on the node factory's semantics.
		IXQEQueryNode join = getJoinNode(environment, v5JoinOperation);
		for (IXQEQueryNode fromClause : fromClauses)
		{
			fromClause.addChild(join);

			// Move all the existing Range Vars to under join.
			IXQEQueryNode[] sqlRangeVars = fromClause.getChildrenOfTypeOrdered(SQLNodeTypeEnum.SQLRANGEVAR);
			// Range vars are moved in their existing order to indices 0..n-1, so the join operands
			// keep their left-to-right order.
			for (int i = 0; i < sqlRangeVars.length; i++)
			{
				sqlRangeVars[i].move(join, i);
			}
		}
	}

	/**
	 * Copies the queries referenced by the join operation as range vars into
	 * the from clauses that need them.
	 * 
	 * @param node
	 *            - Could be rqpTabularQuery or rqpQuery.
	 * @param environment
	 * @param v5JoinOperation
	 * @return
	 */
	private List<IXQEQueryNode> moveV5JoinOperandsAsChildOfRangeVar(
		IXQEQueryNode node,
		PlanningEnvironment environment,
		IXQEQueryNode v5JoinOperation)
	{
		List<IXQEQueryNode> fromClauses = new ArrayList<IXQEQueryNode> ();
		List<IXQEQueryNode> rqpQueries = new ArrayList<IXQEQueryNode>();
		List<String> refQueryNames = new ArrayList<String>();
		// With no from clause, one is created and gets every operand; otherwise only nested
		// queries whose projections refer solely to join operands get their own.
		IXQEQueryNode fromClause = node.getFirstChildByType(SQLNodeTypeEnum.SQLFROMCLAUSE);
		if (fromClause == null)
		{
			fromClause = environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLFROMCLAUSE);
			node.addChild(fromClause);
			getRQPQueryAndRefQueryNameFromJoinOperation(node, v5JoinOperation, rqpQueries, refQueryNames);
			// Now we have all the fromClause, move the RQPQuery to there
			// appropriate from clause in which they belong.
			moveRQPQueriesFromClause(rqpQueries, fromClause, environment);
			fromClauses.add(fromClause);
		}
		else
		{
			// Move the RQPQuery to their fromClause.
			// First get the RQPQuery and Ref Query name from join operation.
			getRQPQueryAndRefQueryNameFromJoinOperation(node, v5JoinOperation, rqpQueries, refQueryNames);
			int[] types = new int[] { RQPNodeTypeEnum.RQPTABULARQUERY, RQPNodeTypeEnum.RQPSUMMARYQUERY, RQPNodeTypeEnum.RQPQUERY };
			IXQEQueryNode queries[] = fromClause.getDescendantsOfTypes(types, false);
			for (IXQEQueryNode current : queries)
			{
				if (isQueryBasedOnJoinOperation(current, refQueryNames))
				{
					IXQEQueryNode from = current.getFirstChildByType(SQLNodeTypeEnum.SQLFROMCLAUSE);
					if (from == null)
					{
						from = environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLFROMCLAUSE);
						current.addChild(from);
					}
					moveRQPQueriesFromClause(rqpQueries, from, environment);
					fromClauses.add(from);
				}
			}
		}
		return fromClauses;
	}

	/**
	 * DataItems doesn't have any reference to any RQPQuery.
	 * So check to see what type of reference this query has.
	 * @param query
	 * @param refQueryNames
	 * @return
	 */
	boolean isQueryBasedOnJoinOperation(IXQEQueryNode query, List<String> refQueryNames)
	{
		// Check the references in the projection list.
		IXQEQueryNode[] queryItems = ((RQPQuery) query).getProjectionList().getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);
		for (IXQEQueryNode current : queryItems)
		{
			V5BoundDataItemReference queryItem = (V5BoundDataItemReference) current;
			String[] parts = queryItem.getNameParts();
			// Only the first name part is compared; it has to name one of the operand queries.
			if (!refQueryNames.contains(parts[0]))
			{
				return false;
			}
		}
		// A query with no bound references is not treated as based on the join, even though the
		// loop above would allow it.
		if (queryItems.length == 0)
		{
			return false;
		}
		return true;
	}

	/**
	 * This function will go through the v5JoinOperation and collect the
	 * rqpQuery and RQPQuery in refQueryVariable.
	 * 
	 * @param v5JoinOperation
	 * @param refQueries
	 * @param refQueryNames
	 */
	private void getRQPQueryAndRefQueryNameFromJoinOperation(
		IXQEQueryNode node,
		IXQEQueryNode v5JoinOperation,
		List<IXQEQueryNode> refQueries,
		List<String> refQueryNames)
	{
		IXQEQueryNode[] v5QuerySets = v5JoinOperation.getChildrenOfType(V5NodeTypeEnum.QUERYSET);
		// For each querySet, go through each children and get the RQPQuery
		for (IXQEQueryNode v5QuerySet : v5QuerySets)
		{
			RQPQuery rqpQueryNode = (RQPQuery) v5QuerySet.getFirstChildByType(RQPNodeTypeEnum.RQPQUERY);
			if (rqpQueryNode != null)
			{
				refQueries.add(rqpQueryNode);
				refQueryNames.add((String) rqpQueryNode.getPropertyValue("refQuery"));
			}
			else
			{
				RSAPIDataset ds = (RSAPIDataset)v5QuerySet.getFirstChildByType(RSAPINodeTypeEnum.DATASET);
				if (ds != null)
				{
					refQueries.add(ds);
					refQueryNames.add(ds.getRefQueryName());					
				}
			}
		}
	}

	/**
	 * This function gets the actual filter condition inside join.
	 * 
	 * @param v5JoinOperation
	 * @return joinFilterExpression as IXQEQueryNode
	 */
	private IXQEQueryNode getJoinFilterExpressionNode(IXQEQueryNode v5JoinOperation)
	{
		IXQEQueryNode joinFilterExpressionNode = null;
		IXQEQueryNode[] joinOperationChildren = v5JoinOperation.getChildren();
		for (IXQEQueryNode joinOperationChild : joinOperationChildren)
		{
			// The filter is the first child that is neither a query set nor an RQPQuery; it is
			// null if there is none.
			if ((joinOperationChild.getType() != V5NodeTypeEnum.QUERYSET) && (joinOperationChild.getType() != RQPNodeTypeEnum.RQPQUERY))
			{
				joinFilterExpressionNode = joinOperationChild;
				break;
			}
		}
		return joinFilterExpressionNode;
	}

	/**
	 * Adds a range var holding a copy of each referenced query that the from
	 * clause doesn't have yet.
	 * 
	 * @param refQueries
	 * @param fromClause
	 * @param environment
	 */
	private void moveRQPQueriesFromClause(List<IXQEQueryNode> refQueries, IXQEQueryNode fromClause, PlanningEnvironment environment)
	{
		List<String> rangeVarNames = new ArrayList<String>();
		IXQEQueryNode[] sqlRangeVars = fromClause.getChildrenOfTypeOrdered(SQLNodeTypeEnum.SQLRANGEVAR);
		for (IXQEQueryNode r : sqlRangeVars)
		{
			rangeVarNames.add(((SQLRangeVar)r).getName());
		}
		String name = null;
		for (IXQEQueryNode rqpQuery : refQueries)
		{
			if(rqpQuery instanceof RSAPIDataset)
			{
				name = ((RSAPIDataset)rqpQuery).getRefQueryName();
			}
			else
			{
				name = (String) rqpQuery.getPropertyValue("refQuery");
			}
			// A range var is added only for names the from clause doesn't have, so running this
			// twice adds no duplicates.
			if(rangeVarNames.contains(name))
			{
				continue;
			}
			SQLRangeVar rangeVar = (SQLRangeVar) environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLRANGEVAR);
			rangeVar.setName(name);
			// The operand is deep-copied, so the original stays under the join operation and each
			// from clause gets its own copy.
			IXQEQueryNode newRQPQuery = environment.getNodeFactory().deepCopyNode(rqpQuery);
			rangeVar.addChild(newRQPQuery);
			fromClause.addChild(rangeVar);
		}
	}

	/**
	 * This method is used to get join node from join operation.
	 * 
	 * @param environment
	 * @param v5JoinOperation
	 * @return sqlJoin as IXQEQueryNode
	 */
	private IXQEQueryNode getJoinNode(PlanningEnvironment environment, IXQEQueryNode v5JoinOperation)
	{
		// With no children, no filter expression can be found, so an internal error is thrown.
		if (v5JoinOperation.getNumberChildren() == 0)
		{
			throw new XQERuntimeException(
				XQEMessageKeys.GEN_NotYetSupported_INTERNAL,
				"ConvertJoinOperationToSQL.moveV5JoinFilterAsChildOfFilter requires a filter expression node.");
		}

		SQLJoin join = (SQLJoin) environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLJOIN);

		join.setJoinType(((V5JoinOperation) v5JoinOperation).getJoinType());

		IXQEQueryNode joinFilterExpression = getJoinFilterExpressionNode(v5JoinOperation);

		// Create a SQL Logical node so multiple conditions in the join are
		// joined together with a SQL 'AND' operation.
		IXQEQueryNode logicalAnd = createSQLLogicalForAndOperation(environment, join);
		// A brand-new SQLJoin has no children, so logicalAnd is null on this path and the filter
		// is added directly.
		if (logicalAnd != null)
		{
			logicalAnd.addChild(environment.getNodeFactory().deepCopyNode(joinFilterExpression));
			join.addChild(logicalAnd);
		}
		else
		{
			join.addChild(environment.getNodeFactory().deepCopyNode(joinFilterExpression));
		}

		return join;
	}

	/**
	 * This is a helper method used to create a SQLLogical with AND operator in for use
	 * as a single expression for the join condition.  If a join filter has more then one
	 * expression condition then a SQL AND operator will be used to join these
	 * expressions.
	 * 
	 * @param environment
	 * @param filter
	 * @return IXQEQueryNode a SQLLogical node with AND operation
	 */
	private IXQEQueryNode createSQLLogicalForAndOperation(PlanningEnvironment environment, IXQEQueryNode filter)
	{
		IXQEQueryNode [] children = filter.getChildren();

		// If there are no children in the list then return null
		if (children.length > 0)
		{
			SQLLogical sqlLogical = (SQLLogical)environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLLOGICAL);
			sqlLogical.setSubType(SQLLogical.SubType.AND);

			// Move the children from the original join filter
			for (int i = 0; i < children.length; i++)
			{
				children[i].move(sqlLogical);
			}

			return sqlLogical;
		}

		return null;
	}

	/**
	 * This method is used to get v5JoinOperation from rqp query.
	 * 
	 * @param node
	 * @return v5JoinOperation as IXQEQueryNode
	 */
	private IXQEQueryNode getV5JoinOperation(IXQEQueryNode node)
	{
		IXQEQueryNode v5Query = (V5Query) node.getPropertyValue("v5ref");
		if (v5Query != null)
		{
			IXQEQueryNode source = v5Query.getFirstChildByType(V5NodeTypeEnum.SOURCE);
			if (source != null)
			{
				return source.getFirstChildByType(V5NodeTypeEnum.JOINOPERATION);
			}
			// A v5ref without a V5Source is an internal error rather than a non-join query.
			node.throwInternalError("Unable to find the V5Source node for V5 Join Operation.");
		}
		return null;
	}

	/**
	 * This is a helper method to ensure that this application should be applied
	 * to the current node.
	 * 
	 * @param node
	 *            IXQEQueryNode the node to query to see if it passes the node
	 *            condition.
	 * @param environment
	 *            PlanningEnvironment the environment used for this transformation.
	 * @return boolean true if it passes the condition otherwise returns false.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		// Make sure this node hasn't been processed.
		if (node.getPropertyValue(PROP_JOIN_TRANSFORMATION_APPLIED) != null)
		{
			return false;
		}

		// Only queries built from a V5 join operation apply.
		IXQEQueryNode joinOperation = getV5JoinOperation(node);
		if (joinOperation == null)
		{
			return false;
		}
		// Queries under the 101006 ancestor are skipped, and only those under the 801041 ancestor
		// apply.
		if (node.getAncestorOfType(V5NodeTypeEnum.QUERY) != null)
		{
			return false;
		}
		return (node.getAncestorOfType(RQPNodeTypeEnum.RQPSQL) != null);
	}
}
