package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5Exp.V5AggregateEnum;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundQueryItemReference;
import com.norbevia.xqe.ast.v5Exp.V5CaseExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.ast.v5Exp.V5ValueAnalyticFunction;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

import java.util.ArrayList;

/**
 * Builds aggregate expressions based on the v5 aggregation property of
 * items in a query.
 */
public class AggregateExpressionBuilder {

	/**
	 * Environment
	 */
	private PlanningEnvironment environment;
	
	/**
	 * Constructor
	 * 
	 * @param inputEnvironment planning environment
	 */
	public AggregateExpressionBuilder(PlanningEnvironment inputEnvironment)
	{
		this.environment = inputEnvironment;
	}
	
	/**
	 * @param aggregateName Name aggregation attribute
	 * @param originalExpr original query item reference node
	 * @return aggregate expression node based on specified V5 aggregate
	 */
	public IXQEQueryNode generateAggregateExpression(String aggregateName, IXQEQueryNode originalExpr)
	{
		// An aggregate name that maps to -1, 14 or 15 is rejected here before any node is built,
		// naming the parent data item in the message; originalExpr's parent must then be a
		// V5DataItem.
		int v5AggregateEnumCode = V5AggregateEnum.getAggregate(aggregateName);
		if (!isAggregateSupported(v5AggregateEnumCode))
		{
			throw new XQERuntimeException(
                    XQEMessageKeys.PLN_UnsupportedAggregateAttribute,
                    aggregateName,
                    ((V5DataItem)originalExpr.getParent()).getNameProperty());
		}

		// 3: automatic aggregate
		if (v5AggregateEnumCode == V5AggregateEnum.AUTOMATIC)
		{
			// Automatic is resolved to summarize (1), calculated (2) or minimum (8); only 8 needs
			// a new name, since 1 and 2 are dispatched by code alone.
			v5AggregateEnumCode = resolveAutomaticAggregate(originalExpr);
			// 8: automatic resolved to minimum
			if (v5AggregateEnumCode == V5AggregateEnum.MINIMUM)
			{
			   // The default branch builds from the name, not the code, so the name must follow
			   // the resolved code or "automatic" would reach the summary function.
			   aggregateName = "minimum";
			}
		}
		
		IXQEQueryNode aggregateExpr = null;
		
		switch (v5AggregateEnumCode)
		{
		case V5AggregateEnum.SUMMARIZE: // summarize
		{
			aggregateExpr = generateSummarizeAggregate(originalExpr);
			break;
		}
		case V5AggregateEnum.CALCULATED: // calculated
		{
			aggregateExpr = generateCalculatedAggregate(originalExpr);
			break;
		}
		default:
		{
			// Every other supported code, including a resolved minimum, becomes a single summary
			// function whose subtype comes from aggregateName.
			aggregateExpr = generateSummaryAggregate(aggregateName, originalExpr);
			break;
		}
		}
			
		return aggregateExpr;
	}

	/**
	 * @param aggregateName name of the v5 summary aggregate
	 * @param originalExpr original query item reference node
	 * @return aggregate node using the specified 
	 * V5 summary aggregate function applied to the original query item reference node
	 */
	private IXQEQueryNode generateSummaryAggregate(String aggregateName, IXQEQueryNode originalExpr)
	{
		V5ValueSummaryFunction summaryFunction = (V5ValueSummaryFunction) environment.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN);
    	
		// The subtype is taken from the name; a name with no known mapping falls to the native
		// subtype 43 and is passed through by name.
		int v5AggregateFunctionSubtypeCode = RQPUtilities.convertAggregateNameToV5AggregateFunctionSubtype(aggregateName);
		summaryFunction.setSubType(v5AggregateFunctionSubtypeCode);
		
		// 43: native aggregate subtype
		if (v5AggregateFunctionSubtypeCode == 43)
		{
			//pass aggregate function to native SQL			
			summaryFunction.setNativeName(aggregateName);
		}
		// countDistinct shares a subtype with count, so distinctness is carried by this flag
		// alone.
		if (aggregateName.equals("countDistinct"))
		{
			summaryFunction.setDistinct(true);
		}
		
		// A data item reference node without a parent is added as it is;
		// any other node is added as a deep copy.
		if (originalExpr.getType() == V5NodeTypeEnum.DATAITEMREF &&
			originalExpr.getParent() == null)
		{
			// A parentless data item reference is a fresh node built by the caller, so it is
			// attached directly; anything already in a tree is copied so the source tree is left
			// unchanged.
			summaryFunction.addChild(originalExpr);
		}
		else{
			summaryFunction.addChild(environment.getNodeFactory().deepCopyNode(originalExpr));
		}
		
		return summaryFunction;
	}
	
	
	/*
	 * The purpose of this method is to handle QueryItemReference node residing
	 * in calculation-based DataItems with calculated aggregates and apply regular
	 * aggregate attributes already defined in the model to items that do not
	 * have an aggregation attribute.
	 * 
	 * For example, assume we have:
	 * <dataItem regularAggregate="max" name="TestCalculatedCalculation_DD">
     *     <calculation>
     *         <retrievedOrder>
     *             <queryItemReference>TestCalculated_DD</queryItemReference>
     *         </retrievedOrder>
     *     </calculation>
     * </dataItem>
	 *     
	 * In this example, TestCalculated_DD is a calculatedAggregateType, aggregating a quantity_on_hand fact
	 * with regularAggregate=total type
	 * 
	 */
	private IXQEQueryNode generateCalculatedAggregate(IXQEQueryNode originalExpr)
	{
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		
		// All rewriting happens on a copy, so originalExpr stays intact and its data type can
		// still be read inside the loop.
		IXQEQueryNode aggregateExpr = nodeFactory.deepCopyNode(originalExpr);
				
		// Analytic functions of subtype 12 or 13 get no child aggregation functions.
		if (originalExpr.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN)
		{
			V5ValueAnalyticFunction af = (V5ValueAnalyticFunction)originalExpr;
			if (af.getSubType() == V5AggregateFunctionSubtype.SUBTYPE_FIRST || 
				af.getSubType()== V5AggregateFunctionSubtype.SUBTYPE_LAST) {
				// These analytic subtypes return the copy unchanged, with no per-item aggregates
				// added.
				return aggregateExpr;
			}
		}
		
		// Get QueryItems & dataItems
		int[] types = new int[] 
		    { V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE,
		      V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE };
		// The bound items are collected once, before any exchange; later exchanges move them under
		// new summary nodes but do not change this list.
		IXQEQueryNode[] boundItems = aggregateExpr.getDescendantsOfTypes(
				types, true);
		
		// process all the items
		for (int i=0; i<boundItems.length; ++i)
		{
			IXQEQueryNode boundItem = boundItems[i];

			// A boundItem already contained inside an aggregating node is left as it is.
			if (null != boundItem.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN) ||
				null != boundItem.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE) ||
				null != boundItem.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_AT_CLAUSE) )
			{
				continue;
			}

			IXQEQueryNode summaryFunction = null;
			
			if (boundItem.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)
			{
				V5BoundModelIdentifier modelIdentifier = (V5BoundModelIdentifier) boundItem;
				if (modelIdentifier.isFactQueryItemWithStandardRegularAggregate())
				{
					String regularAggregateName = modelIdentifier.convertRegularAggregateSumToTotal();
					summaryFunction = generateSummaryAggregate(regularAggregateName,
							boundItem);					
				}
				else if (modelIdentifier.isFactQueryItemUsingAggregateUDF(environment))
				{
					summaryFunction = environment.getNodeFactory()
					    .deepCopyNode(modelIdentifier.getV5ValueExpression(environment));
				}
				else if (modelIdentifier.isFactQueryItemWithAutomaticOrCalculatedRegularAggregate())
				{
					// Automatic or calculated regular aggregates fall back to a default chosen
					// from the whole expression's data type, not the item's own type.
					IDataType dataType = ((V5SimpleNode)originalExpr).getDataType();
					
					String regularAggregateName = RQPUtilities.getDefaultAggregateNameBasedOnDataType(dataType);
					summaryFunction = generateSummaryAggregate(regularAggregateName, boundItem);					
				}
				else if (modelIdentifier.isMeasureWithStandardRegularAggregate())
				{
					String regularAggregateName = modelIdentifier.convertRegularAggregateSumToTotal();
					summaryFunction = generateSummaryAggregate(regularAggregateName,
							boundItem);
				}
				else if (modelIdentifier.isMeasureAutomaticOrCalculatedRegularAggregate())
				{
					IDataType dataType = ((V5SimpleNode)originalExpr).getDataType();
					
					String regularAggregateName = RQPUtilities.getDefaultAggregateNameBasedOnDataType(dataType);
					summaryFunction = generateSummaryAggregate(regularAggregateName, boundItem);					
				}
			}
			// Process v5 data item reference
			else if (boundItem.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE)
			{
				V5BoundDataItemReference dataItemReference = (V5BoundDataItemReference)boundItem;
				if (dataItemReference.isQueryRefItem())
				{
					V5DataItem di = dataItemReference.getRefDataItem();
					
					String aggregateProperty = di.getAggregateProperty();
					String aggregateToApply = null;
					// A usable property is a standard aggregate or "none"; null, empty or anything
					// else is replaced by a data-type default.
					if (aggregateProperty != null 
							&& !aggregateProperty.isEmpty()
							&& (V5AggregateEnum.isStandardAggregate(aggregateProperty) || aggregateProperty.equals("none")))
					{
						// either a standard aggregate or "none"
						aggregateToApply = aggregateProperty;
					}
					else
					{
						IDataType dataType = di.getDataType();
						// The type after the referenced item's own aggregation decides the
						// default; a variant or unknown result is retried from the surrounding
						// expression.
						AggregateTypeEnum aggregate = AggregateTypeEnum.valueOfV5String(aggregateProperty);
						dataType = aggregate.getPostAggregationDataType(dataType);
						if(dataType.getSubType() == DataSubType.VARIANTTYPE || dataType.getSubType() == DataSubType.UNKNOWN)
						{
							// Attempting to work out the datatype based on the context
							dataType = getDataTypeFromContext(dataItemReference);
						}
						aggregateToApply = RQPUtilities.getDefaultAggregateNameBasedOnDataType(dataType);
					}
					summaryFunction = generateSummaryAggregate(aggregateToApply, boundItem);
				}
			}
			
			// this is the catch all if we cannot convert the boundItem to anything
			// we default to Minimum(boundItem). 
			if (summaryFunction == null){
				// Items matching no branch, including data item references that are not query
				// references, are wrapped in minimum, so every bound item ends up aggregated.
				summaryFunction = generateSummaryAggregate("minimum", boundItem);
			}			

			// replace the bound Item with summary Function
			if (boundItem.getParent() != null)
			{
				boundItem.exchange(summaryFunction);
			}	
			else
			{
				// A bound item with no parent is the root of the copy itself, so the summary
				// becomes the whole result.
				aggregateExpr = summaryFunction;
			}
			
		}
		
		return aggregateExpr;
	}

	/**
	 * @param originalExpr original query item node
	 * @return aggregate node using the regular aggregate of the item if it is standard,
	 * otherwise the default aggregate for its data type, applied to the original query item node
	 */
	private IXQEQueryNode generateSummarizeAggregate(IXQEQueryNode originalExpr)
	{
		IDataType dataType;
		
		if (originalExpr.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE)
		{
			// For a data item reference the default comes from the referenced item's data type.
			V5DataItem refDataItem = ((V5BoundDataItemReference)originalExpr).getRefDataItem();
			dataType = refDataItem.getDataType();
		}
		else if (originalExpr.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)
		{
			// A fact or measure with a standard regular aggregate uses that aggregate, with sum
			// given as total; all others get the data-type default.
			if (((V5BoundModelIdentifier)originalExpr).isFactQueryItemWithStandardRegularAggregate())
			{
				String aggregateName = ((V5BoundModelIdentifier)originalExpr).convertRegularAggregateSumToTotal();
				return generateSummaryAggregate(aggregateName, originalExpr);
			}
			else if (((V5BoundModelIdentifier)originalExpr).isMeasureWithStandardRegularAggregate())
			{
				String aggregateName = ((V5BoundModelIdentifier)originalExpr).convertRegularAggregateSumToTotal();
				return generateSummaryAggregate(aggregateName, originalExpr);
			}
			else{
			    dataType = ((V5BoundModelIdentifier)originalExpr).getDataType();
			}
		}
		else if (originalExpr.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE)
		{
			dataType = ((V5BoundQueryItemReference)originalExpr).getDataType(); 
		}
		else {
			dataType = ((V5SimpleNode)originalExpr).getDataType();
		}
		
		String aggregateName = RQPUtilities.getDefaultAggregateNameBasedOnDataType(dataType);
		return generateSummaryAggregate(aggregateName, originalExpr);
	}

	/**
	 * Determine an automatic aggregation attribute. 
	 * <p>
	 * The rules are as follows:
	 *   <ol>
	 *     <li> Calculated if the expression contains an aggregate, or a Fact item or a
	 *          Calculation with a defined regular aggregate in a condition clause
	 *     <li> Summarize if the expression:
	 *       <ul><li> has a Fact item or Calculation with a defined regular aggregate
	 *           <li> has a Fact item with a standard regular aggregate
	 *           <li> is a measure
	 *       </ul>
	 *     <li> Minimum otherwise.
	 *   </ol>
	 *
	 * @param originalExpr original query item node
	 * @return aggregation attribute
	 */
	private int resolveAutomaticAggregate(IXQEQueryNode originalExpr)
	{
		// In computing aggregation attribute for Calculation, 
		// if Calculation contains any Aggregation functions
		// or if one or more of its paths contain a Fact item or a Calculation that has a regular aggregate defined,
		// aggregation attribute should be set to Calculated (2).
		if (hasAggregateInExpression(originalExpr))
		{
			// Rules are checked in order and the first hit wins, so an expression with any
			// aggregate is calculated even if it is also a measure.
			return V5AggregateEnum.CALCULATED;
		}
		if (hasFactInIfClauseOfIfThenElse(originalExpr))
		{
			return V5AggregateEnum.CALCULATED;
		}
		// No aggregates present. But if there is a Fact or 
		// Calculated DataItem with a defined regular aggregate, then 
		// "summarize" (1).
		if (hasQueryItemOrCalculationWithDefinedRegularAggregate(originalExpr))
		{
			return V5AggregateEnum.SUMMARIZE;
		}
		// If any Fact items are references with standard types of 
		// regular aggregates, then "summarize".
		if (hasFactWithStandardRegularAggregate(originalExpr))
		{
			return V5AggregateEnum.SUMMARIZE;
		}
		// Otherwise if the expression is a measure, then "summarize".
		if (isMeasure(originalExpr))
		{
			// else summarize
			return V5AggregateEnum.SUMMARIZE;
		}
		
		// If none of the above is true, then aggregate should fallback to
		// minimum (8).
		return V5AggregateEnum.MINIMUM;
	}
	
	/**
	 * Returns true if the expression has an aggregate
	 * 
	 * @param expressionNode
	 * @return
	 */
	static public boolean hasAggregateInExpression(IXQEQueryNode expressionNode)
	{
		int[] descendantTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, 
										   V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN,
								           V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN};
		
		// Summary, analytic and 201035 nodes all count as aggregates.
		IXQEQueryNode[] expr = expressionNode.getDescendantsOfTypes(descendantTypes, true);
		if (expr.length > 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns true is any of the if clauses contain at least one FactItem
	 * if contains at least one FactItem then it's Automatic aggregate should
	 * be calculated. if not then only those with regular aggregate type 'Calculated'
	 * will have automatic aggregation set to 'calculated'
	 */
	static public boolean hasFactInIfClauseOfIfThenElse(IXQEQueryNode expressionNode)
	{
		int[] types = new int[] { V5ExpNodeTypeEnum.V5_EXP_IF_EXP, V5ExpNodeTypeEnum.V5_EXP_CASE_EXP, V5ExpNodeTypeEnum.V5_EXP_LOOKUP_EXP };
		// Only conditional nodes are gathered here; 201017, 201018 and 201020 are the types
		// getConditionClauses handles.
		IXQEQueryNode[] expr =expressionNode.getDescendantsOfTypes(types, false);
		
		boolean hasFact = false;
		for(int i=0; i<expr.length; ++i)
		{
			if (hasFactInConditionClauses(expr[i]))
			{
				hasFact = true;
				break;
			}
		}
		return hasFact;
	}
	
	/**
	 * Returns the pieces of a node representing a conditional.
	 * 
	 * @param expressionNode The input node.
	 * @return An array of nodes, one for each condition piece.
	 */
	static private IXQEQueryNode[] getConditionClauses(
		IXQEQueryNode expressionNode)
	{
		ArrayList<IXQEQueryNode> conditionClauses = new ArrayList<IXQEQueryNode>();
		
		if (expressionNode.getType() == V5ExpNodeTypeEnum.V5_EXP_IF_EXP)
		{
			conditionClauses.add(expressionNode.getChild(0));
		}
		else if (expressionNode.getType() == V5ExpNodeTypeEnum.V5_EXP_CASE_EXP)
		{
			// handle top-level case
			if (((V5CaseExpression)expressionNode).getSubType() == V5CaseExpression.SUBTYPE_SIMPLE_CASE)
			{
				conditionClauses.add(expressionNode.getChild(0));
			}
			// handle nested case
			else
			{
				IXQEQueryNode[] caseWhenClauses = 
					expressionNode.getChildrenOfType(V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE);
				for (int i = 0; i < caseWhenClauses.length; i++)
				{
					conditionClauses.add(caseWhenClauses[i].getChild(0));
				}
			}
		}
		else if (expressionNode.getType() == V5ExpNodeTypeEnum.V5_EXP_LOOKUP_EXP)
		{
			conditionClauses.add(expressionNode.getChild(0));
		}
		
		// Other node types give an empty array, so a caller's loop just does nothing.
		IXQEQueryNode[] nodes = new IXQEQueryNode[conditionClauses.size()];
		return conditionClauses.toArray(nodes);
	}
	
	/**
	 * For the given conditional node, returns whether
	 * any of the conditions are/contain a Fact.
	 *  
	 * @param  expressionNode  The conditional node to be examined.
	 * @return Whether a condition has a Fact.
	 */
	static private boolean hasFactInConditionClauses(IXQEQueryNode expressionNode)
	{
		IXQEQueryNode[] conditionClauses = getConditionClauses(expressionNode);
		for (int i = 0; i < conditionClauses.length; i++)
		{
			IXQEQueryNode[] modelReferences = 
				conditionClauses[i].getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
			
			for (int j = 0; j < modelReferences.length; j++)
			{
				// Where used in the if-then-else statement, Calculation with a regular aggregation defined is treated the same as Fact
	            if ( ((V5BoundModelIdentifier)modelReferences[j]).isFactQueryItem() ||
	            	 ((V5BoundModelIdentifier)modelReferences[j]).isCalculationWithDefinedRegularAggregate())
	            {
	            	return true;
	            }
			}
		}	
		return false;
	}
	
	/**
	 * Returns true if the expression contains at least 1 Calculation with a
	 * defined regular aggregate or at least one Fact query item with  
	 * a defined regular aggregate
	 */
	private boolean hasQueryItemOrCalculationWithDefinedRegularAggregate(
	        IXQEQueryNode expressionNode)
	{
		IXQEQueryNode[] modelReferences = 
			expressionNode.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
		
		for (int i = 0; i < modelReferences.length; i++)
		{
			V5BoundModelIdentifier modelReference = 
				(V5BoundModelIdentifier)modelReferences[i];
			
			if (modelReference.isCalculationWithDefinedRegularAggregate() ||
					(modelReference.isFactQueryItem() &&
							modelReference.isQueryItemWithDefinedRegularAggregate()))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true if the expression contains a Fact with a standard regular aggregate.
	 * 
	 * For example,
     * <dataItem regularAggregate="total" name="TestCalculatedWithTotal">
     *     <calculation>[Fact]</calculation>
     * </dataItem>
     * 
	 * @return true if the node expression contains a Fact with a standard regular aggregate
	 */
	private boolean hasFactWithStandardRegularAggregate(IXQEQueryNode expressionNode)
	{
        IXQEQueryNode[] itemReferences = 
        	expressionNode.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);

        for (int i=0; i<itemReferences.length; ++i)
        {
            V5BoundModelIdentifier itemReference = 
            	(V5BoundModelIdentifier)itemReferences[i];
            if (itemReference.isFactQueryItem())
            {
                // if it is a fact with a standard aggregate, then return true
                // else continue checking
                String sumName = itemReference.convertRegularAggregateSumToTotal();
                if (V5AggregateEnum.isStandardAggregate(sumName))
                {
                	return true;
                }
            }
        }
        return false;
	}
	
	public boolean isAggregateSupported(int v5AggregateEnumCode)
	{
		// -1 covers names with no mapping; 14 and 15 are also refused, by both this class and
		// ApplyAggregateAttributeOnDataItem.
		if(V5AggregateEnum.UNKNOWN == v5AggregateEnumCode ||
		   V5AggregateEnum.TRUE == v5AggregateEnumCode ||
		   V5AggregateEnum.FALSE == v5AggregateEnumCode) 
		{
			return false;
		}
		return true;
	}
	
	private boolean isMeasure(IXQEQueryNode originalExpr)
	{
		// Only a leaf node can be a measure; any expression with children fails this test.
		if (0 < originalExpr.getChildren().length)
		{
			return false;
		}
		
		if (originalExpr instanceof V5BoundModelIdentifier)
		{
			if (((V5BoundModelIdentifier)originalExpr).isMeasure())
			{
				return true;
			}
		}
		return false;
	}

	private IDataType getDataTypeFromContext(V5BoundDataItemReference dataItem)
	{
		IDataType result = DataTypeFactory.getVariantType();
		IXQEQueryNode parent = dataItem.getParent();
		// A data item reference with no parent has no context, so the variant type is returned.
		if (parent == null)
		{
			return result;
		}
		IXQEQueryNode[] children = parent.getChildren();
		
		switch(parent.getType()){
		// For 201008 children 1 and 2 are compared, so the reference is taken to sit in another
		// position; child 1 wins unless it is variant or unknown.
		case V5ExpNodeTypeEnum.V5_EXP_BETWEEN_EXP:
			// Checking the second and third child.
			// Will return the datatype of the second unless it is variant type
			// in which case the third datatype is used
			if( !(children[1] instanceof V5SimpleNode) || 
					((V5SimpleNode)children[1]).getDataType().getSubType() == DataSubType.VARIANTTYPE ||
					((V5SimpleNode)children[1]).getDataType().getSubType() == DataSubType.UNKNOWN)
			{
				if(!(children[2] instanceof V5SimpleNode) ||
						((V5SimpleNode)children[2]).getDataType().getSubType() == DataSubType.VARIANTTYPE ||
						((V5SimpleNode)children[2]).getDataType().getSubType() == DataSubType.UNKNOWN)
				{
					// Both unknown so return the result (variant)
				}
				else
				{
					result = ((V5SimpleNode)children[2]).getDataType();
				}				
			}
			else
			{
				result = ((V5SimpleNode)children[1]).getDataType();
			}
			break;
		case V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP:
		{
			IXQEQueryNode other = null;
			// For 201013 the type is borrowed from the other operand of the pair.
			if(dataItem == children[0])
			{
				other = children[1];
			}
			else
			{ 
				other = children[0];
			}
			// Check other still may be wind up being other type as well
			if( !(other instanceof V5SimpleNode) || 
					((V5SimpleNode)other).getDataType().getSubType() == DataSubType.VARIANTTYPE ||
					((V5SimpleNode)other).getDataType().getSubType() == DataSubType.UNKNOWN)
			{
				// Can't get the datatype so leave unknown
			}
			else
			{				
				result = ((V5SimpleNode)other).getDataType();				
			}
		}
			break;
		default:
			break;
		}

		// If datatype can't be determined then a warning is logged
		if(result.isVariant())
		{
			String warnMsg = "Unknown data type (possibly due to use of a UDF) remains unresolved in a ";
			warnMsg = warnMsg.concat(parent.getNodeTypeName());
			warnMsg = warnMsg.concat(" node.\nDefault aggregation type ");
			warnMsg = warnMsg.concat(RQPUtilities.getDefaultAggregateNameBasedOnDataType(result));
			warnMsg = warnMsg.concat(" will be applied to data item ");
			warnMsg = warnMsg.concat(dataItem.getDataItemName());
			warnMsg = warnMsg.concat(".");				
			XQELogger logger = XQELog.getLogger(
					ServiceEnumeration.XQE,
					"XQE",
					"AggregateAwareness",
					LogLevel.WARN);
				logger.log(LogLevel.WARN, warnMsg);
		}
		return result;
	}
	
}
