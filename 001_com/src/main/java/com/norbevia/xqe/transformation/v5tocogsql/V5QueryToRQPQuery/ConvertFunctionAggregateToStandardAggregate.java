package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

import java.util.List;
import java.util.ListIterator;

/*
 * The ConvertFunctionAggregateToStandardAggregate transformation converts function aggregates (aggregate functions
 * whose subtype is still undefined) into standard aggregates (Sum, Avg, Min, etc.).
 * 
 * <p>
 * 
 * Only data items and summary filters are considered.
 * 
 * The subtype of each undefined aggregate function is determined as follows:
 * - if the aggregated item is a fact query item with a standard regular aggregate set in the model, that aggregate
 *   is used (Sum is converted to Total where applicable). A regular aggregate of countDistinct becomes a count
 *   marked as distinct.
 * - otherwise the default aggregate is determined from the data type of the aggregated item.
 * For data items, the aggregate expression of the data item is resolved the same way.
 * 
 * When a single undefined aggregate function in an RQP data item is applied on a calculated item, the aggregate
 * function is removed and its operand is replaced by an aggregate expression generated for the calculated item.
 * If the aggregate function has a forClause that does not match the grouping columns of the query, a copy of the
 * forClause is added to each summary function of the generated expression.
 */
public class ConvertFunctionAggregateToStandardAggregate extends RQPTransformation
{
    /**
     * Sentinel returned by the model-driven lookup when the model gives no usable aggregate, so
     * the data type must decide instead.
     */
    public static final int PROP_INT_DEFAULT_TO_DATATYPE = -1;
    /**
     * Sentinel for a model aggregate of countDistinct; it is turned into a count subtype with the
     * distinct flag set, not used as a subtype itself.
     */
    public static final int PROP_INT_DEFAULT_TO_COUNTDISTINCT = -2;

    public ConvertFunctionAggregateToStandardAggregate(int passNumbers[])
    {
        mName = "Convert Function Aggregate to Standard Aggregate";
        mPassNumbers = passNumbers;
        mTypes = new int[] { V5NodeTypeEnum.DATAITEMREF, RQPNodeTypeEnum.RQPDATAITEM, RQPNodeTypeEnum.RMQUERYITEM, V5NodeTypeEnum.SUMMARYFILTER };
    }

    /**
     * Node types handled here: 101015 supplies its V5 data item and that item's aggregate
     * expression, 801008 its expression, 801033 its "expression" property. Any other registered
     * type resolves only the summary functions found in the node itself.
     */
    public void apply(final IXQEQueryNode node, final PlanningEnvironment environment)
    {
        IXQEQueryNode dataItem = node;
        IXQEQueryNode dataItemAggr = null;
        if (node.getType() == V5NodeTypeEnum.DATAITEMREF)
        {
            dataItem = RQPUtilities.getV5DataItem(node);
            dataItemAggr = ((V5DataItem) dataItem).getAggregateExpression(environment);

        }
        else if (node.getType() == RQPNodeTypeEnum.RQPDATAITEM)
        {
            dataItemAggr = ((RQPDataItem) dataItem).getExpression();
        }
        else if (node.getType() == RQPNodeTypeEnum.RMQUERYITEM)
        {
            dataItemAggr = (IXQEQueryNode) dataItem.getPropertyValue("expression"); 
        }

        List<IXQEQueryNode> summaryFunctions = null;
        // Direct descendants only, without recursing into nested summary functions; the aggregate
        // expression below is searched with the recursive flag on.
        summaryFunctions = dataItem.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, false);

        // An undefined aggregate function over a calculated item in an RQP data item is resolved as a whole.
        if (node.getType() == RQPNodeTypeEnum.RQPDATAITEM &&  aggregateFunctionAppliedOnCalculatedItem(summaryFunctions))
        {
        	// This branch exits early, so neither the other summary functions nor dataItemAggr are
        	// processed on this pass.
        	resolveAggregateFunctionForCalculatedExpression(environment, dataItem, (V5AggregateFunction) summaryFunctions.get(0));
        	return;
        }
        replaceAggregateFunctionSubType(summaryFunctions);

        if (null != dataItemAggr)
        {
            summaryFunctions = dataItemAggr.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, true);
            replaceAggregateFunctionSubType(summaryFunctions);
        }
    }

    private boolean aggregateFunctionAppliedOnCalculatedItem(List<IXQEQueryNode> summaryFunctions)
    {
   		// Only a lone function with undefined subtype 0 that is marked "calculated" qualifies; two
   		// or more summary functions in the item fall back to per-function resolution.
   		if ((summaryFunctions.size() == 1) && ((V5AggregateFunction) summaryFunctions.get(0)).getSubType() == V5AggregateFunctionSubtype.SUBTYPE_AGGREGATE && summaryFunctions.get(0).getPropertyValue("calculated") != null)
    		return true;
    	return false;
    }
    
    private void resolveAggregateFunctionForCalculatedExpression(PlanningEnvironment environment, IXQEQueryNode dataItem, V5AggregateFunction aggregateFunction)
    {
    	IXQEQueryNode forClause = aggregateFunction.getForClause();
    	IXQEQueryNode savedForClause = null;
    	
    	// The operand is captured before extract() so it can be exchanged for the generated
    	// expression afterwards.
    	IXQEQueryNode operand = aggregateFunction.getChild(0);
    	

    	// The aggregate function may have a forClause. It is checked against the grouping columns of the query.
    	// If they match it is simply dropped. If they don't then it has to be attached to all the functions we generate.
    	if (forClause != null)
    	{
    		RQPQuery rqpQuery = RQPNode.getRQPQuery(aggregateFunction);
    		List<RQPDataItem> groupingItems = rqpQuery.getProjectionsMarkedAsGroupingColumns();
    		IXQEQueryNode[] forClauseItems = forClause.getChildren();
    		int matchedItems = 0;  
    		
    		for(IXQEQueryNode forClauseItem: forClauseItems)
    		{
    			for(IXQEQueryNode gi : groupingItems)
    			{
    				// Groupings may be encapsulated in a ParenExpr; in those cases compare its child with forClauseItem
    				IXQEQueryNode rqpDiExpr = ((RQPDataItem) gi).getExpression();
    				if (rqpDiExpr.getType() == V5NodeTypeEnum.DATAITEM)
    				{
    					// Unwraps a ParenExpr (type 101003) so that a parenthesised grouping still
    					// matches the bare forClause item.
    					rqpDiExpr = rqpDiExpr.getChild(0);
    				}
    				// for each child in for clause do a same expression comparison with each RQPDataItem
    				if (forClauseItem.isSameExpression(rqpDiExpr, false))
    				{
    					// found a match
    					matchedItems++;
    					// Each forClause item counts at most once, even when several grouping
    					// items match it.
    					break;
    				}
    			}
    		}
    		
    		// when all the groupings and for items are same we don't need to do anything. Easy case
    		if ((matchedItems > 0) && (matchedItems == forClauseItems.length) && (forClauseItems.length == groupingItems.size()))
    		{
    			// The forClause is dropped only when every forClause item matched and the counts
    			// are equal. For example, 2 for items against 2 groupings with 2 matches is
    			// dropped, while 2 for items against 3 groupings is kept.
    			forClause.detach();
    		}
    		else
    		{
    			// detach the forClause and keep it so it can be added to the generated aggregate functions below
				savedForClause = forClause.detach();
    		}
    	}
    	// remove the aggregate function and replace its operand with the generated aggregate expression
    	aggregateFunction.extract();
        AggregateExpressionBuilder builder = new AggregateExpressionBuilder(environment);
        // The operand must still be attached to the tree at this point, because exchange() on the
        // next line puts the generated expression in its place.
        IXQEQueryNode aggrExpr = builder.generateAggregateExpression("calculated", operand);

        operand.exchange(aggrExpr);    
        
        if(savedForClause != null)
		{
			IXQEQueryNode []standardAggs = ExpressionAnalyzer.getSummaryFunctions(aggrExpr);
			for (IXQEQueryNode agg : standardAggs)
			{
				// Every generated summary function gets its own deep copy, so no single node is
				// shared between parents.
				agg.addChild(environment.getNodeFactory().deepCopyNode(forClause));
			}
		}
    }
    
    private void replaceAggregateFunctionSubType(List<IXQEQueryNode> summaryFunctions)
    {
        ListIterator<IXQEQueryNode> it = summaryFunctions.listIterator();
        while (it.hasNext())
        {
            // The cast assumes that every 201031 descendant is a V5ValueSummaryFunction.
            V5ValueSummaryFunction summaryFunction = (V5ValueSummaryFunction) it.next();
            // Subtype 0 means undefined. Subtypes that are already set are left alone, which lets
            // repeated passes run without effect.
            if (summaryFunction.getSubType() == V5AggregateFunctionSubtype.SUBTYPE_AGGREGATE)
            {
                int subType = determineAggregateSubType(summaryFunction);
                if (subType == PROP_INT_DEFAULT_TO_COUNTDISTINCT)
                {
                    // Subtype 2 is used as count, and combined with setDistinct it gives the
                    // countDistinct meaning.
                    subType = 2;
                    summaryFunction.setDistinct(true);
                }
                summaryFunction.setSubType(subType);
            }
        }
    }

    private int determineAggregateSubType(V5ValueSummaryFunction summaryFunction)
    {
        if (summaryFunction.getNumberChildren() == 0)
        {
            // A summary function with no operand cannot be typed, so planning stops with an error.
            throw new XQERuntimeException(XQEMessageKeys.PLN_MissingArgumentForAggFunc);
        }
        IXQEQueryNode childNode0 = summaryFunction.getChild(0);
        int subType = determineModelDrivenAggregateSubType(childNode0);
        if (subType == PROP_INT_DEFAULT_TO_DATATYPE)
        {
            subType = determineDatatypeDrivenAggregateSubType(childNode0);
        }
        return subType;
    }

    private int determineModelDrivenAggregateSubType(IXQEQueryNode node)
    {
        int type = node.getType();
        if (type == V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN)
        {
            // Nested summary functions are looked through recursively down to the underlying
            // operand.
            return determineModelDrivenAggregateSubType(node.getChild(0));
        }
        else if (type == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)
        {
            V5BoundModelIdentifier id = (V5BoundModelIdentifier) node;
            if (id.isFactQueryItemWithStandardRegularAggregate())
            {
                String aggregateName = id.convertRegularAggregateSumToTotal();
                // convertRegularAggregateSumToTotal is called before this comparison, so a model
                // Sum reaches the subtype mapping as Total.
                if (aggregateName.equals("countDistinct"))
                {
                    return PROP_INT_DEFAULT_TO_COUNTDISTINCT;
                }
                return RQPUtilities.convertAggregateNameToV5AggregateFunctionSubtype(aggregateName);
            }
        }
        return PROP_INT_DEFAULT_TO_DATATYPE;
    }

    private int determineDatatypeDrivenAggregateSubType(IXQEQueryNode node)
    {
        // The cast assumes the operand is a V5SimpleNode that carries a data type.
        IDataType dataType = ((V5SimpleNode) node).getDataType();
        return RQPUtilities.getDefaultAggregateBasedOnDataType(dataType);
    }

    /*
     * The node condition is met when:
     * 1. there is no unresolved parameter in the query
     * 2. the data item or summary filter contains an aggregate function with an undefined subtype
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace xqeTrace = environment.getTrace();
        RequestEnvironment requestEnvironment = environment.getRequestEnvironment();
        Parameters parameters = requestEnvironment.getRequestParameters();

        // Resolution waits until the parameters are resolved, since a parameter may change the
        // data type or the operands.
        if (parameters.hasUnresolvedParameters())
        {
            traceNodeCondition(false, "Need to resolve parameters", xqeTrace);
            return false;
        }

        if (!super.passesNodeCondition(node, environment))
        {
            return (false);
        }
        
        IXQEQueryNode dataItem = node;
        if (node.getType() == V5NodeTypeEnum.DATAITEMREF)
        {
            dataItem = RQPUtilities.getV5DataItem(node);
        }
        // This uses the same non-recursive search as apply(), so the condition and the work done
        // in apply() cover the same functions.
        List<IXQEQueryNode> summaryFunctions = dataItem.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, false);
        for (IXQEQueryNode summaryFunction : summaryFunctions)
        {
            if (((V5ValueSummaryFunction) summaryFunction).getSubType() == V5AggregateFunctionSubtype.SUBTYPE_AGGREGATE)
            {
                return (true);
            }
        }
        // The condition checks only the node's own summary functions, not the aggregate expression
        // of the data item.
        traceNodeCondition(false, "There is no function Aggregate in data item or summary filter: " + node.getNodeTypeName(), xqeTrace);
        return (false);
    }

}
