package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPDataItemSelfRef;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSortItem;
import com.norbevia.xqe.ast.rqp.RQPSummaryFilterList;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLPartition;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.ast.sql.SQLSortKeyList;
import com.norbevia.xqe.ast.sql.SQLWindow;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5SummaryFilter;
import com.norbevia.xqe.ast.v5Exp.V5AggregateBreakClause;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5CaseExpression;
import com.norbevia.xqe.ast.v5Exp.V5CaseWhenClause;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5GenericFunction;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Utility class for expression analysis
 */
public class ExpressionAnalyzer
{
	// Aggregation scope constants
	public static final int FOR_REPORT_SCOPE = 0;
	public static final int CURRENT_LEVEL_SCOPE = 1;
	public static final int SPECIFIC_SCOPE = 2;

	/**
	 * Sort key for ROW_NUMBER when no sort items are given. createRowNumberExpr writes the literal
	 * "100" directly instead of using this constant.
	 */
	public static final String ORDER_BY_LITERAL = "100";
	
	
	/**
	 * Get the aggregation scope for an expression
	 * This is the centralized function for determining the aggregation scope:
	 * 0 - for report level (e.g. total)
	 * 1 - current level (e.g sum())
	 * 2 - specific level (e.g. sum() with an explicit for clause)
	 * 
	 * @param v5Exp The v5 expression node whose aggregation scope is to be determined
	 * @return The aggregation scope code
	 */
	static public int getHighestAggregationScope (IXQEQueryNode v5Exp) {
		IXQEQueryNode[] aggregates = getAggregateNodes(v5Exp);
		
		// Report scope on any aggregate wins over everything else. Otherwise, any type-201037
		// descendant, at any depth, makes the scope specific.
		for (int i=0; i < aggregates.length; i++) {
			if (hasForReportScope(aggregates[i])) {
				return FOR_REPORT_SCOPE;
			}
		}
		if (!v5Exp.hasDescendantOfType (V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE, false)) {
			return CURRENT_LEVEL_SCOPE;
		}
		return SPECIFIC_SCOPE;
	}

	
	
	/**
	 * Get the aggregation operands for a v5 aggregation
	 * @param v5Exp The node whose aggregation operands are to be determined
	 * @param traverseRefItem whether to trace down item ref
	 * @return An array of aggregation operands (V5Aggregatefunction)
	 */
	static public IXQEQueryNode[] getAggregateNodes (IXQEQueryNode v5Exp, boolean traverseRefItem) 
	{
		// Follows a chain of references to the referenced item before collecting aggregates. With
		// traverseRefItem false, a reference is searched as it stands.
		if (traverseRefItem && v5Exp.getType() == RQPNodeTypeEnum.RQPDATAITEMREF)
		{
			RQPDataItemRef ref = (RQPDataItemRef) v5Exp;
			return getAggregateNodes(ref.getReferencedItem(), traverseRefItem); 		
		}
		return getAggregateNodes(v5Exp); 		
	}
	static public IXQEQueryNode[] getAggregateNodes (IXQEQueryNode v5Exp) {
 		// Standard, analytic and running/moving aggregates, in document order.
 		int[] descendantTypes = { V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN, V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN};
 		List<IXQEQueryNode> listOfAggregateNodes = v5Exp.getDescendantsOfTypesOrdered(descendantTypes, true);
 
 		IXQEQueryNode[] nodes = new IXQEQueryNode[listOfAggregateNodes.size()];
 		return listOfAggregateNodes.toArray(nodes);
 	}
	
	static public IXQEQueryNode[] getAnalyticOrRunningMovingFunctions (IXQEQueryNode v5Exp) 
	{
	    int[] descendantTypes = { V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN, V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN};
 		List<IXQEQueryNode> listOfAggregateNodes = v5Exp.getDescendantsOfTypesOrdered(descendantTypes, true);
 		
 		IXQEQueryNode[] nodes = new IXQEQueryNode[listOfAggregateNodes.size()];
 		return listOfAggregateNodes.toArray(nodes);
	}
	/**
	 * Get the nodes of type analytic
	 * @param v5Exp
	 * @return
	 */
	static public IXQEQueryNode[] getAnalyticFunctions (IXQEQueryNode v5Exp) 
	{
		return v5Exp.getDescendantsOfType (V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN, true);		
	}

	/**
	 * Get the summary functions
	 * @param agg
	 * @return
	 */
	static public IXQEQueryNode[] getSummaryFunctions (IXQEQueryNode agg) 
	{
		return agg.getDescendantsOfType (V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, true);		
	}
	/**
	 * Indicates whether an aggregate has for report aggregation scope
	 * @param aggregateNode
	 * @return
	 */
	static public boolean hasForReportScope (IXQEQueryNode aggregateNode)
	{
		// A for clause with no children means report scope. An analytic function with no for
		// clause also defaults to report scope.
		IXQEQueryNode forClause = aggregateNode.getFirstChildByType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE);
		if((forClause != null) && (forClause.getNumberChildren() == 0)) 
		{
			return true;
		} 
		else if((forClause == null) && (aggregateNode.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN))
		{
			// for analytic function there is the auto-assumed for report scope
			return true;
		}
		return false;
	}
	
	/**
	 * Indicates whether a node is a standard or analytic aggregate without a for clause
	 * @param aggregateNode
	 * @return
	 */
	static public boolean isStandardOrAnalyticAggregateWithAutoForClause (IXQEQueryNode aggregateNode)
	{
		if ((aggregateNode.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN || aggregateNode.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN)
				&& (aggregateNode.getFirstChildByType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE) == null))
			 return true;		
		return false;
	}
	
	static public boolean isStandardAggregateWithAutoForClause(IXQEQueryNode aggregateNode) 
	{
		if (aggregateNode.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN
				&& aggregateNode.getFirstChildByType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE) == null)
			return true;		
		return false;
	}
	

	/**
	 * Get previous top-level aggregates
	 * @param previousV5Exp
	 * @return
	 */
	static public List<IXQEQueryNode> getOutermostAggregates (IXQEQueryNode previousV5Exp)
	{
		IXQEQueryNode[] previousAggregates = getAggregateNodes (previousV5Exp);
		List<IXQEQueryNode> outermostAggregates = new ArrayList<IXQEQueryNode>();
		for (IXQEQueryNode previousAggregate : previousAggregates)
		{
			// Keeps only aggregates with no aggregate above them in the tree. Example: in
			// sum(avg(x)), only sum is kept.
			if (!hasAggregateAncestor (previousAggregate))
			{
				outermostAggregates.add (previousAggregate);
			}
		}
		return outermostAggregates;
	}
	
	/**
	 * Indicates whether an aggregate is analytic or running/moving and it has a for clause
	 * @param aggregateNode
	 * @return
	 */
	static public boolean isAnalyticOrRMFunctionWithExplicitForClause (IXQEQueryNode aggregateNode) 
	{
		if (isAnalyticOrRunningMovingFunction(aggregateNode)
				&& (aggregateNode.getFirstChildByType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE) != null))
			return true;		
		return false;
	}
	
	static public boolean isAnalyticOrRunningMovingFunction (IXQEQueryNode aggregateNode) 
	{
		if (aggregateNode.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN 
				|| aggregateNode.getType() == V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN)
			return true;		
		return false;
	}
	
	static public boolean isAnalyticFunction(IXQEQueryNode aggregateNode)
	{
		 return aggregateNode.getType () == V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN ;  
	}
	
	static public boolean isRunningMovingFunction(IXQEQueryNode aggregateNode)
	{
		return aggregateNode.getType () == V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN ; 
	}
	static public boolean isAggregateFunction(IXQEQueryNode v5Exp) 
	{
		return isStandardAggregate(v5Exp) || isAnalyticFunction(v5Exp) || isRunningMovingFunction(v5Exp);
	}
	/**
	 * Get lowest scope aggregate operand of an analytic function.
	 * If there are multiple such operands then they should have forclause
	 * @param expression
	 * @return
	 */
	static public V5AggregateFunction getStdAggregateOperandOfAnalyticFunction(IXQEQueryNode expression)
	{
		if(expression.getNumberChildren() == 0)
			return null;
		// Only aggregates under the first child count as operands. With no children, or no
		// aggregates there, the result is null.
		IXQEQueryNode[] operandAggs = getAggregateNodes(expression.getChild(0));
		if (operandAggs.length == 0) 
			return null;
		V5AggregateFunction op = getLowestScopeStdAggregateOperandOfAnalyticFunction(expression, operandAggs);
		
		// A chosen operand that is itself analytic or running/moving is unwrapped until a standard
		// aggregate, or null, is reached.
		while(op != null && isAnalyticOrRunningMovingFunction(op))
		{
			op = getStdAggregateOperandOfAnalyticFunction(op);
		}
		if(op != null)
			return op;
		// Fallback when no operand could be chosen: the first aggregate under the operand, in
		// document order.
		return (V5AggregateFunction)operandAggs[0];
	}
	/**
	 * Determines whether the items in forClauseItem1 are a subset of the items in forClauseItem2
	 * Each item in forClauseItem1 is run through, and forClauseItem2 is searched for a match with
	 * that item. If a matching item is found in forClauseItem2, the loop continues and a search
	 * is done through forClauseItem2 looking for the next item from forClauseItem1. If all
	 * items in forClauseItem1 have an equivalent in forClauseItem2, true gets returned.
	 * @param forClauseItem1
	 * @param forClauseItem2
	 * @return boolean
	 */
	static public boolean forClauseItemsAreSubsetOf(V5AggregateBreakClause forClauseItem1, V5AggregateBreakClause forClauseItem2)
	{
		// 1. Make sure forClauseItem1 has an actual for clause
		if(forClauseItem1 == null || forClauseItem1.getNumberChildren() == 0)
			return true;
		
		// 2. Make sure forClauseItem2 has an actual for clause
		if(forClauseItem2 == null || forClauseItem2.getNumberChildren() == 0)
			return false;
		
		boolean found = false;	
		// search through items in forClauseItem1, searching forClauseItem2 for a match
		for (int j = 0; j < forClauseItem1.getNumberChildren(); j++)
		{
			IXQEQueryNode forClauseItem1Child = forClauseItem1.getChild(j);
		
			// search through items in forClauseItem2
			found = false;
			for(int k = 0; k < forClauseItem2.getNumberChildren(); k++)
			{
				IXQEQueryNode forClauseItem2Child = forClauseItem2.getChild(k);
			
				// Items are compared as expressions. Order and duplicates do not matter: (a, a) is
				// a subset of (a).
				if (forClauseItem1Child.isSameExpression(forClauseItem2Child, false))
				{
					found = true;
					break;
				}		
			}
			
			if(!found)
				return false;
		}
		
		// everything from forClauseItem1 was a subset of forClauseItem2
		return true;
	}
	
	/**
	 * Given a standard aggregate operands array, determine the one having the lowest scope (current level is lower then explicit).
	 * If there are standard aggregate operands with explicit scope which is not a subset, consider the latest one as lower scope.
	 * @param expression
	 * @param operandAggs
	 * @return
	 */
	static public V5AggregateFunction getLowestScopeStdAggregateOperandOfAnalyticFunction(IXQEQueryNode expression, IXQEQueryNode[] operandAggs)
	{
		// A single operand is returned as-is without checking that it is a standard aggregate, and
		// no scope property is set on the expression.
		if (operandAggs.length == 1)
			return (V5AggregateFunction)operandAggs[0];
		
		// Null when the expression is not under a node of type 101011. The summary filter then
		// decides the scope of operands that have no for clause.
		V5SummaryFilter summaryFilter = (V5SummaryFilter)expression.getAncestorOfType(V5NodeTypeEnum.SUMMARYFILTER);
		List<IXQEQueryNode> stdAggOperands = getStdAggregateOperandsOfFunction(expression, operandAggs);
		if(stdAggOperands.size() == 1)
			return (V5AggregateFunction)stdAggOperands.get(0);
		
		V5AggregateFunction opWithLowerScope = null;
		RQPSummaryFilterList.AggregateScope lowestScope = null;
		RQPSummaryFilterList.AggregateScope previousScope = null;
		boolean operandsHaveDiffScopes = false;
		// Scope ranking, lowest first: defaultSummaryScope, then explicitForClause, then
		// forReportScope. A later operand replaces the chosen one only when it is strictly lower.
		// The exception is explicit scopes, where the later one wins if it is not a subset of the
		// current choice.
		for(IXQEQueryNode stdAgg : stdAggOperands)
		{
			RQPSummaryFilterList.AggregateScope currentScope = null;
			V5AggregateFunction operand = (V5AggregateFunction)stdAgg;
			V5AggregateBreakClause forClause = operand.getForClause();
			if(forClause != null)
			{
				if(forClause.getNumberChildren() == 0)
				{
					currentScope = RQPSummaryFilterList.AggregateScope.forReportScope;
					if (lowestScope == null)
					{
						lowestScope = currentScope;
						opWithLowerScope = operand;
					}
				}
				else
				{
					currentScope = RQPSummaryFilterList.AggregateScope.explicitForClause;
					if (lowestScope == null || lowestScope == RQPSummaryFilterList.AggregateScope.forReportScope)
					{
						lowestScope = currentScope;
						opWithLowerScope = operand;
					}
					// Two explicit for clauses that are not nested cannot be ordered, so the
					// operand seen later is taken as the lower scope.
					if (previousScope != null && previousScope == RQPSummaryFilterList.AggregateScope.explicitForClause &&
							lowestScope == RQPSummaryFilterList.AggregateScope.explicitForClause &&
							!forClauseItemsAreSubsetOf(forClause, opWithLowerScope.getForClause()))
					{
						lowestScope = currentScope;
						opWithLowerScope = operand;
					}
				}
			}
			// With auto summary off, an operand without a for clause takes its scope from the
			// summary filter. Without a filter it counts as report scope.
			if (currentScope == null && !RQPNode.getRQPQuery(expression).getRootRQPQuery().isAutoSummaryTRUE())
			{
				if (summaryFilter != null)
				{
					currentScope = DistributeAggregatesInAppropriateSubQueries.getSummaryFilterScopeForAutoFALSE(summaryFilter);
					if (lowestScope == null || lowestScope == RQPSummaryFilterList.AggregateScope.forReportScope)
					{
						lowestScope = currentScope;
						opWithLowerScope = operand;
					}
				}
				else
				{
					currentScope = RQPSummaryFilterList.AggregateScope.forReportScope;
					if (lowestScope == null)
					{
						lowestScope = currentScope;
						opWithLowerScope = operand;
					}
				}			
			}
			// Reached only when no for clause was found and auto summary is on.
			if (currentScope == null)
			{
				if (summaryFilter != null)
				{
					//it was converted from detail filter
					if(summaryFilter.getPropertyValue("convertedFromDetail") == Boolean.TRUE)
					{
						currentScope = RQPSummaryFilterList.AggregateScope.defaultSummaryScope;
						// defaultSummaryScope is the lowest rank, so it always replaces any
						// earlier choice.
						if (lowestScope != currentScope)
						{
							lowestScope = currentScope;
							opWithLowerScope = operand;
						}
					}
					else
					{
						currentScope = RQPSummaryFilterList.AggregateScope.forReportScope;
						if (lowestScope == null)
						{
							lowestScope = currentScope;
							opWithLowerScope = operand;
						}
					}
				}
				else
				{
					// Outside a summary filter, an auto-scoped operand is always taken, even over
					// an earlier default-scoped one. The last such operand wins.
					currentScope = RQPSummaryFilterList.AggregateScope.defaultSummaryScope;
					lowestScope = currentScope;
					opWithLowerScope = operand;
				}
			}
			// This tracks only whether two consecutive operands differ in scope. A, B, A still
			// counts as different.
			if(previousScope != null && previousScope != currentScope)
				operandsHaveDiffScopes = true;
			previousScope = currentScope;
		}
		//If the function operands have aggregates with different scopes and the lowest is the default summary scope,
		//mark the expression with a property
		if(lowestScope == RQPSummaryFilterList.AggregateScope.defaultSummaryScope && operandsHaveDiffScopes)
			expression.setPropertyValue("containsStdAggOperandsWithDiffScope", true);
		return opWithLowerScope;
	}
	
	/**
	 * Get list of standard aggregate operands of an aggregate function (whose operands may be other aggregate functions)
	 * @param functionNode
	 * @param descendantAggs
	 * @return
	 */
	static public List<IXQEQueryNode> getStdAggregateOperandsOfFunction(IXQEQueryNode functionNode, IXQEQueryNode[] descendantAggs)
	{
		List<IXQEQueryNode> stdAggOperands = new ArrayList<IXQEQueryNode>();
		for(IXQEQueryNode agg : descendantAggs)
		{
			if(agg.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN)
			{
				IXQEQueryNode parent = agg.getParent();
				boolean isOperand = true;
				// Walks up to functionNode. An aggregate nested inside another type-201031
				// aggregate below the function is not a direct operand. This assumes every entry
				// in descendantAggs lies under functionNode.
				while(parent != functionNode)
				{
					if(parent.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN)
					{
						isOperand = false;
						break;
					}
					parent = parent.getParent();
				}
				if(isOperand)
					stdAggOperands.add(agg);
			}
		}
		return stdAggOperands;		
	}
	
	/**
	 * Indicates whether an aggregate is analytic and it has a for clause
	 * @param aggregateNode
	 * @return
	 */
	static public boolean isAnalyticFunctionWithExplicitForClause (IXQEQueryNode aggregateNode) 
	{
		if (aggregateNode.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN 
				&& (aggregateNode.getFirstChildByType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE) != null))
			return true;		
		return false;
	}
	
	/**
	 * Indicates whether an aggregate is a rollup aggregate
	 * @param v5Exp
	 * @return
	 */
	static public boolean isRollupAggregateNode(IXQEQueryNode v5Exp) {
		if(!isAggregateFunction(v5Exp))		
			return false;
		
		return ((V5AggregateFunction)v5Exp).getRollupAggregateNode ();
	}
	
	
	static public boolean isStandardAggregate(IXQEQueryNode v5Exp)
	{
		return v5Exp.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN;
	}
	/**
	 * Get the rollup aggregates
	 * @param v5Exp
	 * @return
	 */
	static public List<IXQEQueryNode> getRollupAggregates (IXQEQueryNode v5Exp) {
		List<IXQEQueryNode> rollupAggregates = new ArrayList<IXQEQueryNode>();
		IXQEQueryNode[] aggregates = getAggregateNodes (v5Exp);
		for (IXQEQueryNode aggregate : aggregates) {
			if (((V5AggregateFunction) aggregate).getRollupAggregateNode ()) {
				rollupAggregates.add (aggregate);
			}
		}
		return rollupAggregates;
	}
	/**
	 * Indicates whether the specified expression or one of the
	 * data items that it references has an aggregate.
	 * @param expr
	 * @return
	 */
	static public boolean exprOrRefExprHasAggregate (
			IXQEQueryNode expr) 
	{
		// A reference is replaced by the item it points to, so the check crosses query boundaries.
		// Reference cycles would recurse without end.
		if (expr.getType () == RQPNodeTypeEnum.RQPDATAITEMREF) {
			return exprOrRefExprHasAggregate (((RQPDataItemRef) expr).getReferencedItem ());
		}
		
		if (RQPUtilities.hasAggregateInExpression (expr)) {
			return true;
		}
		
		for (int i = 0; i < expr.getNumberChildren (); i++) {
			if (exprOrRefExprHasAggregate (expr.getChild (i))) {
				return true;
			}
		}
		return false;
		
	}
	
	/**
	 * Determines if the specified expression has analytic or running/moving functions or a 
	 * reference to such function.
	 * @param expr
	 * @return
	 */
	static public boolean exprOrRefExprHasAnalyticOrRunningMovingFunctions (IXQEQueryNode expr) 
	{
		if (expr.getType () == RQPNodeTypeEnum.RQPDATAITEMREF) {
			return exprOrRefExprHasAnalyticOrRunningMovingFunctions (((RQPDataItemRef) expr).getReferencedItem ());
		}
		
		if (getAnalyticOrRunningMovingFunctions (expr).length > 0) {
			return true;
		}
		
		for (int i = 0; i < expr.getNumberChildren (); i++) {
			if (exprOrRefExprHasAnalyticOrRunningMovingFunctions (expr.getChild (i))) {
				return true;
			}
		}
		return false;
		
	}
	
	static public boolean refQueryIsFactQuery (IXQEQueryNode expr) 
	{
		if (expr.getType() == RQPNodeTypeEnum.RQPDATAITEMREF) {
			RQPQuery refQuery = ((RQPDataItemRef) expr).getQuery();
			// The query on the reference is checked first. Only when it is null is the parent
			// query of the referenced item checked. Then the search continues inside the
			// referenced item.
			if ((refQuery != null) && refQuery.isFactQuery()) {
				return true;
			}
			RQPDataItem rqpDataItem = ((RQPDataItemRef) expr).getReferencedItem();
			if (refQuery == null) {
				refQuery = rqpDataItem.getParentRQPQuery();
				if ((refQuery != null) && refQuery.isFactQuery()) {
					return true;
				}
			}
			return refQueryIsFactQuery(rqpDataItem);
		}
		
		for (int i = 0; i < expr.getNumberChildren(); i++) {
			if (refQueryIsFactQuery (expr.getChild(i))) {
				return true;
			}
		}
		return false;
		
	}

	/**
	 * Collects the names of the fact queries or DB queries referenced by data item references
	 * in the expression. References below node types 201037 or 201036 are skipped.
	 * @param expr
	 * @param refQueries
	 */	
	static public void getRefItemsReferringFactQuery(IXQEQueryNode expr, Set<String> refQueries) 
	{
		if (expr.getType() == RQPNodeTypeEnum.RQPDATAITEMREF) 
		{
			// References inside a node of type 201037 or 201036 are not collected.
			if(expr.getAncestorOfTypes(new int[]{V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE, V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_AT_CLAUSE}) != null)
				return;
			
			RQPQuery refQuery = ((RQPDataItemRef)expr).getQuery();
			// Collects query names into the caller's set, so repeated references add a name only
			// once.
			if (refQuery != null && (refQuery.isFactQuery() || refQuery.getType() == RQPNodeTypeEnum.RQPFACTQUERY))
				refQueries.add(refQuery.getName());
			return;
		}
		
		for (int i = 0; i < expr.getNumberChildren(); i++) 
		{
			getRefItemsReferringFactQuery(expr.getChild(i), refQueries);
		}
	}

	/**
	 * Indicate whether an aggregate function has aggregation ancestor
	 * @param expr
	 * @return
	 */
	static public boolean hasAggregateAncestor (IXQEQueryNode expr) 
	{
		int[] aggrTypes = {V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN, V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN};
		return expr.getAncestorOfTypes(aggrTypes) != null;
	}
	
	static public boolean hasAnalyticAggregateAncestor(V5AggregateFunction expr)
	{
		return (expr.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN) != null);
	}
	
	static public boolean containsNonSQL99Function(IXQEQueryNode expression)
   {
       if(isNonSQL99Function(expression))
           return true;
       for(IXQEQueryNode child : expression.getChildren())
       {
           if(containsNonSQL99Function(child))
               return true;
       }
       return false;
   }
   
   static public boolean isNonSQL99Function(IXQEQueryNode expression)
   {
       // True only for type-201042 functions with subtype 0.
       if(expression.getType() != V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN ||
               ((V5GenericFunction)expression).getSubType() != V5GenericFunction.SUBTYPE_UNKNOWN)
           return false;
       return true;
   }
   
   static public void getAllReferencedModelID(IXQEQueryNode expr, List<IXQEQueryNode> outList)
   {
	   List<IXQEQueryNode> boundIDs = expr.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
	   for(IXQEQueryNode node : boundIDs) 
	   {
		   //Skip identifiers that are inside a SQL window
		   if(node.getAncestorOfType(SQLNodeTypeEnum.SQLWINDOW) != null)
			   continue;
		   // outList serves as both output and de-duplication set. An identifier is added only if
		   // no equal expression is already present.
		   boolean duplicate = false;
		   for(IXQEQueryNode element : outList)
		 	{
			   if(element.isSameExpression(node, false))
			   {
				   duplicate = true;
				   break;
			   }
		 	}
		 	if(!duplicate)
		 		outList.add(node);
	   }
	   
	   // Follows every reference into its item, so identifiers from referenced queries are
	   // collected too.
	   IXQEQueryNode [] refs = expr.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, true);
	   for(IXQEQueryNode r : refs) 
	   {
		   RQPDataItemRef ref = (RQPDataItemRef)r;
		   getAllReferencedModelID(ref.getReferencedItem(), outList);
	   }
   }

   static public List<RQPDataItemRef> getAllReferences(IXQEQueryNode node)
   {
	   IXQEQueryNode [] dataItemRefs = node.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, true);
	   List<RQPDataItemRef> itemRefs = new ArrayList<RQPDataItemRef>();
	   for(IXQEQueryNode ref: dataItemRefs)
	   {
		   itemRefs.add((RQPDataItemRef)ref);
	   }
	   return itemRefs;
   }
   
   /**
 * Determines whether the for clause is a subset of the grouping list
 * @param forClause
 * @param groupingItems
 * @return
 */
  static public boolean isHigherScope(List<IXQEQueryNode> forClause, List<RQPDataItem> groupingItems)
 {
	 return isHigherScope(forClause, groupingItems, false);
 }  
 
 /**
  * Determines whether the for clause is a subset of the grouping list
  * @param forClause
  * @param groupingItems
  * @param useOriginalNames whether items are matched by original name instead of by expression
  * @return true if the for clause is empty and there are grouping items, or if the for clause
  *         is smaller than the grouping list and each of its items is in the grouping list
  *  */
 static public boolean isHigherScope(List<IXQEQueryNode>forClause, List <RQPDataItem>groupingItems,boolean useOriginalNames)
 {
	 int sizeOfForClause = forClause.size();
	 int sizeOfGroupingItems = groupingItems.size();
	 // An empty for clause is higher only if the query groups on something. Equal or larger size
	 // is never higher, so a for clause holding the same items as the grouping list returns false.
	 if (sizeOfForClause == 0 && sizeOfGroupingItems > 0)
	 {
		 return true;
	 } 
	 else if ( sizeOfForClause >= sizeOfGroupingItems)
	 {
		return false;
	 }
	 
	 for (IXQEQueryNode forClauseItem : forClause)
	 {
		 // Every for clause item must appear in the grouping list. Example: for clause (a) with
		 // grouping (a, b) is higher; (c) with grouping (a, b) is not.
		 if (!forClauseItemIsInGroupingItemList(forClauseItem, groupingItems, useOriginalNames)) 
		 {
			return false;
		 }
		
	 }
	 return true;
 }
 
/**
 * From the for clause of specific scope, determine whether a forClause item is in the groupingItems
 * @param forClauseItem
 * @param groupingItems
 * @param useOriginalNames
 * @return 
 */
 static public boolean forClauseItemIsInGroupingItemList(
		IXQEQueryNode forClauseItem, List<RQPDataItem> groupingItems, boolean useOriginalNames)
 {
	 boolean found = false;
	 if(!useOriginalNames)
	 {
		 for (RQPDataItem di: groupingItems)
		 {
			 if (forClauseItem.isSameExpression(di.getExpression(), false))
			 {
				 found = true;
                 break;
			 }
         }
	 }
	 else
	 {
		String forClauseItemOrigName = null;
		// The original name comes from a different source for each node type. For any other type
		// it stays null.
		if (forClauseItem.getType() == RQPNodeTypeEnum.RQPDATAITEMREF){
			 forClauseItemOrigName = ((RQPDataItemRef)forClauseItem).getNextReferencedItem().getOriginalName();
		 }
		 else if (forClauseItem.getType() == V5ExpNodeTypeEnum.V5_EXP_COALESCE_FCN){
            forClauseItemOrigName = (String)(forClauseItem.getPropertyValue("originalV5Name"));
		 }
		 else if (forClauseItem.getType() == RQPNodeTypeEnum.RQPDATAITEMSELFREF){
			 forClauseItemOrigName = ((RQPDataItemSelfRef)forClauseItem).getRefProjection().getOriginalName();
		 }
		 //If can't get the original name, compare the expressions instead
		 if(forClauseItemOrigName == null)
		     return forClauseItemIsInGroupingItemList(forClauseItem, groupingItems, false);
         for (RQPDataItem di: groupingItems)
         {
         	 String groupingItemOrigName = di.getOriginalName();
         	 if(forClauseItemOrigName.equals(groupingItemOrigName))
             {
                 found = true;
             }
         }
	 } 
	 return found;
 }   
 
 /**
  * Creates a SQL ROW_NUMBER analytic expression with given partition by clause and order by clause
  * @param nodeFactory
  * @param partitionByClause - list of partition by clause items
  * @param sortItems - list of order by clause items
  * 
  * @return SQL analytic expression for row number
  * ROW_NUMBER OVER (PARTITION BY <expression> ORDER BY <expression>)
  */
 static public IXQEQueryNode createRowNumberExpr(IXQENodeFactory nodeFactory,
		List<IXQEQueryNode> partitionByClause, List<IXQEQueryNode> sortItems)
 {
	 SQLAggregate sqlAggregate = (SQLAggregate)nodeFactory.createNode(SQLNodeTypeEnum.SQLAGGREGATE);
	 sqlAggregate.setSubType(SQLAggregate.SubType.ROW_NUMBER);
	
	 SQLWindow sqlWindow = (SQLWindow) nodeFactory.createNode(SQLNodeTypeEnum.SQLWINDOW);
	 sqlAggregate.addChild(sqlWindow);

	 // PARTITION BY is left out entirely when there are no partition items. Items are deep copied,
	 // so the source trees stay unchanged.
	 if (partitionByClause.size() > 0) {
		SQLPartition sqlPartition = (SQLPartition) nodeFactory
				.createNode(SQLNodeTypeEnum.SQLPARTITION);
		sqlWindow.addChild(sqlPartition);
		for (IXQEQueryNode partitionByItem : partitionByClause) {
			sqlPartition.addChild(nodeFactory
					.deepCopyNode(partitionByItem));
		}
	 }
	 SQLSortKeyList sqlSortKeyList = (SQLSortKeyList) nodeFactory.createNode(SQLNodeTypeEnum.SQLSORTKEYLIST);
	 sqlWindow.addChild(sqlSortKeyList);
	 if (sortItems.size() > 0) {
		for (IXQEQueryNode sortItem : sortItems) {
			IXQEQueryNode sortKey = null;
			// A self reference is resolved to its expression. If that expression is itself a
			// reference, the referenced item's expression is copied instead of the reference.
			if (sortItem.getType() == RQPNodeTypeEnum.RQPDATAITEMSELFREF
					) {
				IXQEQueryNode sortExpr = ((RQPDataItemSelfRef)sortItem)
						.getExpression();
				if (sortExpr.getType() == RQPNodeTypeEnum.RQPDATAITEMREF) {
					RQPDataItem rqpDI = ((RQPDataItemRef) sortExpr)
							.getReferencedItem();
					sortKey = nodeFactory
							.deepCopyNode(rqpDI.getExpression());
				} else {
					sortKey = nodeFactory
							.deepCopyNode(sortExpr);
				}
			}
			if(sortKey == null) {
				sortKey = nodeFactory.deepCopyNode(sortItem);
			}
			// Create the Sort Key
			SQLSortKey sqlSortKey = (SQLSortKey) nodeFactory.createNode(SQLNodeTypeEnum.SQLSORTKEY);
			sqlSortKeyList.addChild(sqlSortKey);

			// Check if Sort Order is ASCENDING or not
			if (null != sortItem.getParent()
					&& RQPNodeTypeEnum.RQPSORTITEM == sortItem.getParent()
							.getType()) {
				String sortOrder = ((RQPSortItem) sortItem.getParent())
						.getSortOrder();
				sqlSortKey.setAscending("ascending".equalsIgnoreCase(sortOrder));
			}

			// Add the expression for the Sort Key
			sqlSortKey.addChild(sortKey);
		}
	 }
	 else {
		// No Sort Items, defaults to:
		// ORDER BY 100
		SQLSortKey sqlSortKey = (SQLSortKey) nodeFactory.createNode(SQLNodeTypeEnum.SQLSORTKEY);
		sqlSortKeyList.addChild(sqlSortKey);
		SQLLiteral sqlLiteral = (SQLLiteral) nodeFactory.createNode(SQLNodeTypeEnum.SQLLITERAL);
		sqlLiteral.setDataType(DataTypeFactory.getIntegerType());
		sqlLiteral.setValue("100");
		sqlSortKey.addChild(sqlLiteral);
		
	 }	 
	 return sqlAggregate;
 }

 /**
  * Create an expression below.
  * CASE WHEN <cond> = 1 THEN <thenExpr> ELSE NULL END
  * @param nodeFactory
  * @param conditionChild
  * @param thenExpr
  * @return
  */
 static public IXQEQueryNode createCaseExpression(IXQENodeFactory nodeFactory, IXQEQueryNode conditionChild, IXQEQueryNode thenExpr)
 {
	 V5CaseExpression caseExpr = (V5CaseExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_CASE_EXP);
	 caseExpr.setSubType(V5CaseExpression.SUBTYPE_SEARCH_CASE);
	 
	 V5CaseWhenClause when = (V5CaseWhenClause) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE);
	 caseExpr.addChild(when);
	 
	 // The order of children matters: first the comparison (condition, then literal 1), then the
	 // THEN value. The null node added to the case expression forms the ELSE branch.
	 V5ComparisonExpression equal = (V5ComparisonExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP);
	 equal.setSubType(V5ComparisonExpression.SUBTYPE_EQUAL);
	 when.addChild(equal);
	 // thenExpr is detached from its old parent before it is moved under the WHEN clause.
	 // conditionChild is added without a detach.
	 thenExpr.detach();
	 when.addChild(thenExpr);

	 
	 equal.addChild(conditionChild);
	 
	 SQLLiteral sqlLiteral = (SQLLiteral)nodeFactory.createNode(SQLNodeTypeEnum.SQLLITERAL);
	 equal.addChild(sqlLiteral);
	 sqlLiteral.setDataType(DataTypeFactory.getSmallintType());
	 sqlLiteral.setValue("1");
	 	 
	 IXQEQueryNode sqlNull = nodeFactory.createNode(SQLNodeTypeEnum.SQLNULL);
	 caseExpr.addChild(sqlNull);
	 
	 return caseExpr;
 }
 
 static public V5ValueSummaryFunction createV5SummaryFunctionMin(PlanningEnvironment environment)
 {
	 // A type-201031 function with subtype 6 and no children. The caller adds the operand.
	 V5ValueSummaryFunction v5Function = (V5ValueSummaryFunction)environment.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN);
	 v5Function.setSubType(V5AggregateFunctionSubtype.SUBTYPE_MINIMUM);       
	 return v5Function;
 }
 
 /* Returns a nodelist
  * 1. For explicit for clause, it returns the list of the grouping items from the for clause 
  * 2. For auto scope, it returns the grouping list of the query */
 
 public static IXQEQueryNode [] getAggregateScope(V5AggregateFunction aggregate) 
 {
     //Find the aggregate's query
     RQPQuery aggregateQuery = RQPNode.getRQPQuery(aggregate);
     
     IXQEQueryNode forClause = aggregate.getFirstChildByType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE);

     //Get the scope collection for an aggregate - returns children of forClause or rollupquery
     if (forClause  == null) 
     {
    	 //auto summary, It should be the reference item of the query
    	 
    	 if(aggregateQuery.getType() == RQPNodeTypeEnum.RQPTABULARQUERY)
    	 {
    		 IXQEQueryNode sqlWindow = aggregate.getFirstChildByType(SQLNodeTypeEnum.SQLWINDOW);
    		 if(sqlWindow != null)
    		 {
   				IXQEQueryNode sqlPartition = sqlWindow.getFirstChildByType(SQLNodeTypeEnum.SQLPARTITION);
   				if(sqlPartition != null)
   					return sqlPartition.getChildren();
    		 }
    	 }
         return aggregateQuery.getGroupingItems();
     }
     else 
     {
    	 // An explicit but empty for clause returns an empty array, which means report scope.
    	 IXQEQueryNode [] children = forClause.getChildren();
         return children;
     }
 }

 static public boolean exprContainsCaseOrIfExpression (IXQEQueryNode expr)
 {
	 return (expr.getFirstDescendantOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_CASE_EXP, true) != null) ||
	 	(expr.getFirstDescendantOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_IF_EXP, true) != null);
 }
 
 static public boolean hasAnalyticMovingRunningFunctions(IXQEQueryNode node)
 {
	int[] aggregateTypes = {V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN, V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN};
	// Unlike getAnalyticOrRunningMovingFunctions, this call passes false to the descendant search.
	return node.getDescendantsOfTypes(aggregateTypes, false).length > 0; 
 }
 
 static public boolean exprOrRefExprHasStandardAggregate(IXQEQueryNode expr)
 {
	// Self references and references are followed to their items before searching.
	if (expr.getType () == RQPNodeTypeEnum.RQPDATAITEMSELFREF) 
		return exprOrRefExprHasStandardAggregate(((RQPDataItemSelfRef)expr).getRefProjection()); 
	
	if (expr.getType () == RQPNodeTypeEnum.RQPDATAITEMREF) 
		return exprOrRefExprHasStandardAggregate(((RQPDataItemRef)expr).getReferencedItem()); 
	
	if (RQPUtilities.hasStandardAggregateInExpression(expr))
		return true;
	
	for (int i = 0; i < expr.getNumberChildren (); i++) {
			if (exprOrRefExprHasStandardAggregate (expr.getChild (i))) {
				return true;
			}
	}
	return false;
 }
 
 static public boolean eachTermInExprIsAggregated(IXQEQueryNode expr)
 {
	if (expr.getType () == RQPNodeTypeEnum.RQPDATAITEMSELFREF) 
		return eachTermInExprIsAggregated(((RQPDataItemSelfRef)expr).getRefProjection()); 
	
	if (expr.getType () == RQPNodeTypeEnum.RQPDATAITEMREF) 
		return eachTermInExprIsAggregated(((RQPDataItemRef)expr).getReferencedItem()); 
	
	// An aggregate covers its whole subtree, so it is not searched further.
	if(isAggregateFunction(expr))
		return true;
	
	//a bound identifier outside of an aggregate is not aggregated
	if(expr.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER) 
		return false; 
	
	// A leaf with no identifiers, such as a literal, counts as aggregated. Example: sum(x) + 1 is
	// true, while sum(x) + x is false.
	for (int i = 0; i < expr.getNumberChildren (); i++) {
			if (!eachTermInExprIsAggregated (expr.getChild (i))) {
				return false;
			}
	}
	return true;
 }
}
