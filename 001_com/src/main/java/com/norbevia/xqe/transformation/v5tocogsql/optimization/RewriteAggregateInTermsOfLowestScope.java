package com.norbevia.xqe.transformation.v5tocogsql.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5CastFunction;
import com.norbevia.xqe.ast.v5Exp.V5CastTarget;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ValueExpression;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.DetectNoOpAggregates;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ExpressionAnalyzer;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.SummaryQuerySubjectUtilities;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqemoser.MoserQueryItem;
import com.norbevia.xqemoser.MoserQuerySubject;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.List;

public abstract class RewriteAggregateInTermsOfLowestScope extends RQPTransformation
{

	// Cached value of the "CastOperandOfMultiplyToDouble" advanced property
	private static Boolean castOperandOfMultiplyToDouble = null;
	
	//-------------------------------------------------------------------------
	// Construction
	//-------------------------------------------------------------------------
	/**
	 * Initialization of the common fields of the base QTE rewrite.
	 */
	public RewriteAggregateInTermsOfLowestScope()
	{
		// The rewrite is registered for pass 92 and runs only on nodes of type 201031, the
		// aggregate function node created elsewhere in this class.
		mName = "RewriteAggregateInTermsOfLowestScope";
		mPassNumbers = new int[] {92};
		mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN};
		mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
	}

	public abstract boolean isApplicableForAggregate(V5AggregateFunction aggr);
	//-------------------------------------------------------------------------
	// Instance Methods
	//-------------------------------------------------------------------------
	/*
	 * Transformation passesNodeCondition method
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
	{
		// Phase 1: Checks inherited from RQPTransformation
		if ( !super.passesNodeCondition(node, env) ) {
			return false;
		}          
		
		// Phase 2: Transformation-specific checks
		//
		// The transformation is applicable only if
		//		* aggregate is inside of non multi-fact query
		//		* aggregate does not belong to a tabular query
		//		* aggregate does not belong to a default summary query that has been split
		//		* aggregate is not at the lowest scope in the query
		// 1. there is a 'lowest level summary query' that has aggregate definitions
		// 2. the 'lowest level summary query' does not contain references to the aggregate query by name
		// 3. The aggregate does not contain a nested standard aggregate (except for min(median)).
		// 4. The aggregate is not already has shared dimension from 
		//    multi-fact query
		// 6. The operand of the aggregate function is not a constant
		// 7. Dont process the nested aggregate if cannot be rewritten in terms of LLSQ
		// 8. Dont process if main query referencing aggregate defined in LLSQ
		// 9. Skip if embedded filter has been converted to detail filter
		// 10. Aggregate is root of needing distinct computation
		

		XQETrace traceObj = env.getTrace();


		// The cast relies on this node being of type 201031, which is the only type this
		// transformation is registered for.
		V5AggregateFunction aggr = (V5AggregateFunction) node;
		RQPQuery rqpQuery = RQPNode.getRQPQuery(aggr);		
		if (rqpQuery.isMultiFactQuery())
		{
			traceNodeCondition(false,
							   "The aggregate is in the projection list of the outermost query of multi-fact query.",
							   traceObj);
			return false;
		}
		if (node.getAncestorOfType(RQPNodeTypeEnum.RQPTABULARQUERY) != null)
		{
			traceNodeCondition(false, "The aggregate belongs to a tabular query.", traceObj);
			return false;
		}
		// Skip summary queries that came from splitting.
		if (rqpQuery.getBooleanPropertyValue("beingSplit") != null)
		{
			traceNodeCondition(false, "The aggregate belongs to the default summary query that has been split.", traceObj);
			return false;
		}
		
		// With auto summary off at the root, the rewrite continues only if an ancestor query was
		// created to avoid double counting. This branch returns false without writing a trace
		// message.
		if(rqpQuery.getRootRQPQuery().isAutoSummaryFALSE())
		{
			if(!CreateSummaryQueryToAvoidDoubleCounting.hasAncestorRQPQueryToAvoidDoubleCounting(rqpQuery))
			{
				return false;
			}
		}
		
		if (!isApplicableForAggregate(aggr)) {
			traceNodeCondition(false, "The transformation is not applicable for this aggregate.", traceObj);
			return false;
		}
		
		// Aggregate referencing aggregate in a dynamic query subject is the 
		// corner case that can be rewritten in terms of its direct
		// member
		if(aggregateReferencesAggregateInDynamicSQS(aggr) && !isMaxMinSum(aggr)) 
		{
			return true;
		}

		if (aggr.getDistinct())
		{
			traceNodeCondition(false, "The transformation is not applicable for this distinct-aggregate.", traceObj);
			return false;
		}

		// 0. The aggregate is not already at the lowest scope.
		if (aggregateExpressionIsFromLowestLevelSummaryQuery(aggr)) {
			traceNodeCondition(false, "The aggregate is already at the lowest scope.", traceObj);
			return false;
		}

		// 1. there is a 'lowest level summary query' that has aggregate definitions
		RQPQuery lowestLevelSQ = rqpQuery.getLowestLevelSummaryQuery(); 
		if (lowestLevelSQ == null) {
			traceNodeCondition(false, "The is no lowest level summary query query.", traceObj);
			return false;
		}
		IXQEQueryNode llsqProjList = lowestLevelSQ.getProjectionList();
		// The lowest level summary query must have at least one projection. A null or empty
		// projection list means there is nothing to rewrite against.
		if (llsqProjList == null || llsqProjList.getNumberChildren() == 0) {
			traceNodeCondition(false, "Lowest level summary query has no projections.", traceObj);
			return false;
		}

		// 2. the 'lowest level summary query' does not contain references to the aggregate query by name
		if (lowestLevelSQ.hasReferencesToQuery(rqpQuery)) {
			traceNodeCondition(false, "The lowest level summary query contains references to the aggregate query.", traceObj);
			return false;
		}
		
		// 2a. With auto summary off, there must be a non-summary query
		// below the lowest level summary query
		if(lowestLevelSQ.getRootRQPQuery().isAutoSummaryFALSE())
		{
			if(!hasDescendantRQPSummaryQuery(lowestLevelSQ))
			{
				return false;
			}
		}
		// 3. The aggregate does not contain a nested standard aggregate (except for min(median)).
		if (aggregateContainsNestedStandardAggregate(aggr)  && !minOverMedianInTabQuery(aggr)) 
		{
			traceNodeCondition(false, "The aggregate contains a nested standard aggregate.", traceObj);
			return false;
		}

		// 4. The aggregate is not already has shared dimension from 
		//    multi-fact query
		IXQEQueryNode rqpdi = aggr.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
		// An aggregate inside a data item marked "aggrOnSharedDim" has already had its scope
		// adjusted for the multi-fact case, so it is left alone.
		if(rqpdi != null && 
				((RQPDataItem)rqpdi).getPropertyValue("aggrOnSharedDim") !=null )
		{
			traceNodeCondition(false, 
					"This aggregates shared dimension from multi-fact query, so the scope is already adjusted.", traceObj);
			return false;
		}
		
		// 6. The operand of the aggregate function is not a constant
		IXQEQueryNode child = aggr.getChild(0);		
		if(child.getType() == V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE)
		{
			traceNodeCondition(false, "This aggregate has operand as a constant.", traceObj);
			return false;
		}

		// 7. Dont process the nested aggregate if cannot be rewritten in terms of LLSQ
		if (!rqpQuery.getCanRewriteInTermsOfLLSQ())
			return false;
		
		// 8. Dont process if main query referencing aggregate defined in LLSQ
		IXQEQueryNode[] dataItemRefs = aggr.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF,
																 false);
		// References are compared by query name. If any reference inside the aggregate already
		// points into the lowest level summary query, the rewrite is refused.
		for(IXQEQueryNode dataItemRef : dataItemRefs) {
			if (lowestLevelSQ.getName().equals(((RQPDataItemRef)dataItemRef).getQueryName())){
				return false;
			}
		}
		// 9. Dont process if embedded filter is already converted to detail filter
		IXQEQueryNode rmEmbeddedFilter = aggr.getAncestorOfType(RQPNodeTypeEnum.RMEMBEDDEDFILTER);
		if(rmEmbeddedFilter != null)
		{
			if(rmEmbeddedFilter.getPropertyValue("isConvertedToDetail") != null)
			{
				traceNodeCondition(false, "Embedded filter is already converted to detail filter.", traceObj);
				return false;
			}

		}
				
		// 10. Aggregate is root of needing distinct computation
		if(rqpQuery.getPropertyValue("needDistinctRecompute") != null)
		{
			return false;
		}
				
				// Every check has passed at this point. All earlier exits return false, except the
				// early acceptance for summary query subjects.
				traceNodeCondition(true, "The aggregate will be rewritten based on aggregate from lowest level summary query.", traceObj);
				return true;
			}

	/**
	 * Subtypes 4, 6 and 9 are the aggregates kept out of the early acceptance for summary query
	 * subjects.
	 */
	private boolean isMaxMinSum(V5AggregateFunction aggr)
	{
		switch(aggr.getSubType())
		{
		case V5AggregateFunctionSubtype.SUBTYPE_MAXIMUM:
		case V5AggregateFunctionSubtype.SUBTYPE_MINIMUM:
		case V5AggregateFunctionSubtype.SUBTYPE_TOTAL:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Returns true when any reference in the parent's projection list belongs to a query with the
	 * same name. This assumes a parent exists; a root query makes getParentRQPQuery return null
	 * here.
	 */
	public static boolean isReferencedInParentRQPQuery(RQPQuery rqpQuery)
	{
		RQPQuery parent = rqpQuery.getParentRQPQuery();
		List<RQPDataItemRef> refLst =  
			ExpressionAnalyzer.getAllReferences(parent.getProjectionList());
		
		for(RQPDataItemRef ref :refLst )
		{
			RQPQuery refQery = ref.getQuery();
			if(refQery.getName().equals(rqpQuery.getName()))
				return true;
		}
		return false;
	}
	
	
	/**
	 * Check if the query of the aggregate is the lowest level summary query
	 * within the rqp query hierarchy. If so, the aggregate is already at the
	 * lowest usable scope.
	 */
	protected boolean aggregateExpressionIsFromLowestLevelSummaryQuery(V5AggregateFunction aggr) 
	{
		RQPQuery aggrQuery = RQPNode.getRQPQuery(aggr);
		RQPQuery lowestLevelSQ = aggrQuery.getLowestLevelSummaryQuery();
		
		return aggrQuery == lowestLevelSQ;
	}

	/**
	 * Check if the aggregate contains a nested aggregate as a child of aggregate or in a
	 * RQPDataItem that it references.
	 * 
	 * @param aggr	The aggregate being checked
	 * 
	 * @return True if the aggregate references a nested aggregate.
	 */
	protected boolean aggregateContainsNestedStandardAggregate(V5AggregateFunction aggr) 
	{
		// An aggregate with no children has no operand, so it cannot contain a nested aggregate.
		if (aggr.getNumberChildren() == 0)
			return false;

		return ExpressionAnalyzer.exprOrRefExprHasStandardAggregate(aggr.getChild(0));
	}
	
	/**
	 * Check if the children of the aggregate contain a top level aggregate.
	 * 
	 * @param aggr	The aggregate being checked
	 * 
	 * @return True if the aggregate contains a nested aggregate.
	 */
	protected boolean containsNestedAggregateCandidateForRewrite(V5AggregateFunction aggr)
	{
		if (aggr.getNumberChildren() == 0)
			return false;
		
        List<IXQEQueryNode> aggregates = new ArrayList<IXQEQueryNode>();
        DetectNoOpAggregates.getTopAggregatesOfType(
        		aggr.getChildren(), 
        		 V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN,
        		aggregates);
		return aggregates.size() > 0;
	}

	
	/**
	 * This method builds the aggregate expression 'Y' in the lowest level summary query 
	 * referenced in the outer aggregate expression 'X'.
	 * 
	 * 	env					The transformation environment
	 *  node				The node containing the aggregate
	 *  lowestLevelSQ		The lowest level summary query
	 *  aggrSubType			The aggregate sub-type for the aggregate in the summary query
	 *  aggrInnerOperand	The operand of the aggregate in the summary query
	 * 
	 * Where 2 nested aggregates 'X(Y(exp))' must refer to the same nested aggregate 'Y(exp)' 
	 */
	private RQPDataItemRef getOrCreateAggregateInLowestLevelSQ(PlanningEnvironment env,
																			 IXQEQueryNode node,
																			 RQPQuery lowestLevelSQ,
																			 int aggrSubType,
																			 IXQEQueryNode aggrInnerOperand) {

		// create the aggregate in the lowest level summary query
		V5AggregateFunction aggrInLowestLevelSQ = (V5AggregateFunction)env.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN);
		aggrInLowestLevelSQ.setSubType(aggrSubType);
		aggrInLowestLevelSQ.addChild(aggrInnerOperand);
		String suggestedName = RQPDataItem.getRQPDataItemNameForAggregateType(aggrSubType);
		return getOrCreateAggregateInLowestLevelSQ(env, node, lowestLevelSQ, aggrInLowestLevelSQ, suggestedName);		
	}

	/**
	 * This method builds the aggregate expression 'Y' in the lowest level summary query 
	 * referenced in the outer aggregate expression 'X'. The aggregate 'Y' takes
	 * its sub-type, name and native name from the given aggregate function.
	 * 
	 * 	env					The transformation environment
	 *  node				The node containing the aggregate
	 *  lowestLevelSQ		The lowest level summary query
	 *  aggrFunc			The aggregate function to copy for the summary query
	 *  aggrInnerOperand	The operand of the aggregate in the summary query
	 */
	private RQPDataItemRef getOrCreateAggregateInLowestLevelSQ(PlanningEnvironment env,
																			 IXQEQueryNode node,
																			 RQPQuery lowestLevelSQ,
																			 V5AggregateFunction aggrFunc,
																			 IXQEQueryNode aggrInnerOperand) {

		// create the aggregate in the lowest level summary query
		V5AggregateFunction aggrInLowestLevelSQ = (V5AggregateFunction)env.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN);
		aggrInLowestLevelSQ.setSubType(aggrFunc.getSubType());
		aggrInLowestLevelSQ.setName(aggrFunc.getName());
		aggrInLowestLevelSQ.setNativeName(aggrFunc.getNativeName());
		aggrInLowestLevelSQ.addChild(aggrInnerOperand);
		String suggestedName = RQPDataItem.getRQPDataItemNameForAggregateType(aggrFunc.getSubType());
		return getOrCreateAggregateInLowestLevelSQ(env, node, lowestLevelSQ, aggrInLowestLevelSQ, suggestedName);		
	}

	/**
	 * This method finds or builds the aggregate expression 'Y' in the lowest level summary query 
	 * referenced in the outer aggregate expression 'X'.
	 * 
	 * 	env					The transformation environment
	 *  node				The node containing the aggregate
	 *  lowestLevelSQ		The lowest level summary query
	 *  aggrInLowestLevelSQ	The aggregate function in the lowest level summary query
	 *  suggestedName       Name we'd like to use as item name
	 * 
	 *  if found or created an appropriate aggregate in the LLSQ
	 *  for the aggregate 'X(Y(exp))', then the LLSQ aggregate(Y) will be
	 *  returned. Or if the LLSQ is a parent LLSQ (it is not the actual LLSQ
	 *  under consideration for rewrite) then a reference to the aggregate in
	 *  the parent LLSQ will be returned.
	 *  
	 *  <p>Where 2 nested aggregates 'X(Y(exp))' must refer to the same nested aggregate 'Y(exp)' 	 */
	public RQPDataItemRef getOrCreateAggregateInLowestLevelSQ(PlanningEnvironment env, 
																			 IXQEQueryNode node, 
																			 RQPQuery lowestLevelSQ,	
																			 V5AggregateFunction aggrInLowestLevelSQ,
																			 String suggestedName) {
		IQuerySubject qs = getNestedAggregateReferenceToDynamicQS(node);
		
		// A nested aggregate whose operand is bound to a summary query subject is handled on its
		// own path. There the aggregate becomes a new query item of that subject, and no data item
		// is created in a lowest level summary query.
		if (qs != null)
		{
			return createAggregateInDynamicSQS(env, qs, (V5AggregateFunction) node,
					aggrInLowestLevelSQ, suggestedName);
		}
		
		// Dig through to the first non-RQPSummaryQuery as the rqpdataitem we get/create
		// below will have to also be added to the underlying queries recursively
		RQPQuery llSQ = lowestLevelSQ;
        // Walks down through nested summary queries until it reaches the first query that is not
        // of type 801017. The data item is created at that level, and the loop further down then
        // threads references back up to lowestLevelSQ. If a summary query in the chain has no
        // lowest level summary query, the next getType call fails on null.
        while (llSQ.getType() == RQPNodeTypeEnum.RQPQUERY) {
        	llSQ = llSQ.getLowestLevelSummaryQuery();
        }
            
        RQPDataItem aggregateInLowestLevelSQ = llSQ.getRQPDataItem(env, aggrInLowestLevelSQ, suggestedName);

		// By now we have found or made an appropriate aggregate in the LLSQ
		// for the aggregate 'X(Y(exp))', so return a ref to the LLSQ aggregate 'Y'
		castOperandOfDivideOrMultiplyIfNeeded(env, aggregateInLowestLevelSQ);

		RQPDataItemRef refToLLSQAggregate = RQPDataItemRef.create(env,aggregateInLowestLevelSQ);
		
		if(lowestLevelSQ.getType() == RQPNodeTypeEnum.RQPQUERY)
		{
			// Create refs in nested query if the LLSQ is a parent
			// This must be done recursively
			while( llSQ != lowestLevelSQ)
			{
				llSQ = (RQPQuery)llSQ.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
				RQPDataItem rqpDataItem = llSQ
					.getRQPDataItem(env,
									refToLLSQAggregate,
									refToLLSQAggregate.getName());
				refToLLSQAggregate = RQPDataItemRef.create(env,rqpDataItem);
			}
		}
		
		return refToLLSQAggregate;
	}
	private RQPDataItemRef createAggregateInDynamicSQS(PlanningEnvironment env, 
			IQuerySubject qs,
			V5AggregateFunction inAggr,
			V5AggregateFunction resultAggr,
			String suggestedName) {

		// the operand of the outer aggregate is a bound query item
		RQPDataItemRef operand = (RQPDataItemRef)inAggr.getChild(0);
		RQPDataItem rqpDataItem = operand.getReferencedItem();
		V5BoundModelIdentifier operandBoundId = (V5BoundModelIdentifier)rqpDataItem.getExpression();
		IQueryItem operandQI = (IQueryItem)operandBoundId.getMetadata();
		
		String expression = null;
		boolean setBinaryExpr = true;
		// For outer subtypes 7 and 10, a subtype-9 inner aggregate over a value expression becomes
		// a cast of the operand expression multiplied by itself. In that case the stored binary
		// expression is not reused, because it would describe the plain operand rather than the
		// square.
		if (inAggr.getSubType() == V5AggregateFunctionSubtype.SUBTYPE_STDDEV
				|| inAggr.getSubType() == V5AggregateFunctionSubtype.SUBTYPE_VARIANCE)
		{
			if (resultAggr.getSubType() == V5AggregateFunctionSubtype.SUBTYPE_TOTAL
					&& resultAggr.getChild(0) instanceof V5ValueExpression)
			{
				//resultAggr is part of replacing STDDEV_XXXX
				expression = new StringBuffer("CAST(").append(operandQI.getExpression()).append("*").append(
						operandQI.getExpression()).append(" AS DOUBLE PRECISION)").toString();
				setBinaryExpr = false;
			}
		}
		if (expression == null)
		{
			expression = operandQI.getExpression();
		}
		IXQEQueryNode binaryExpression = null;
		if (setBinaryExpr)
		{
			if (operandQI instanceof MoserQueryItem)
			{
				binaryExpression = (IXQEQueryNode)((MoserQueryItem)operandQI)
						.getBinaryExpression();
			}
		}
		MoserQuerySubject moserQS = (MoserQuerySubject)qs;
		
		// this is the query item to use to represent the outer aggregate
		IQueryItem qi = moserQS.getOrCreateQueryItem(
				V5AggregateFunctionSubtype.getName(resultAggr.getSubType()),
				"fact",
				expression,
				binaryExpression,
				suggestedName);
		
		// create bound identifier for the query item
		V5BoundModelIdentifier boundID = (V5BoundModelIdentifier)
			env.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
		boundID.setMetadata(qi);
		boundID.setIdentifier(qi.getV5UniqueName());
		
		// create rqpdataitem in the query referenced by the operand
		RQPDataItemRef ref2 = (RQPDataItemRef)inAggr.getChild(0).
			getFirstDescendantOfTypeOrdered(RQPNodeTypeEnum.RQPDATAITEMREF, true);
		RQPQuery tq0 = ref2.getQuery();
		RQPDataItem diTQ0 = tq0.getRQPDataItem(env, boundID, suggestedName);
		
		// create ref to the new rqpdataitem
		return RQPDataItemRef.create(env,diTQ0);
	}
	
	
	/**
	 * Build a "castToDouble" operation.  This node is used to build
	 *  an equivalent to:
	 * 
	 * CAST(<CHILD> as DOUBLE)
	 * 
	 * @param env		The transformation environment
	 * 
	 * @return the newly built node
	 */
	protected V5CastFunction castToDouble(PlanningEnvironment env, IXQEQueryNode castOperand) {
		V5CastFunction castToDouble = (V5CastFunction)env.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_CAST_FCN);
		castToDouble.addChild(castOperand);
		
		V5CastTarget castTarget = (V5CastTarget)env.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_CASTTARGET);
		castTarget.setDataType(DataTypeFactory.getDoubleType());
		castToDouble.addChild(castTarget);
		
		return castToDouble;
	}

	/**
	 * Build a "sum(count(item))" operation, with the count built in the
	 * lowest level summary query.  This node is used to build
	 *  an equivalent to:
	 * 
	 * sum(<CHILD AGGREGATE>)
	 * 
	 * @param env		The transformation environment
	 * @param node		The node to perform the transformation for
	 * @param lowestLevelSQ		The lowest level summary query
	 * 
	 * @return the newly built node
	 */
	protected V5AggregateFunction createCountX(PlanningEnvironment env, IXQEQueryNode node, RQPQuery lowestLevelSQ,
			IXQEQueryNode aggrOperand) {
		// The sum over count is built as outer subtype 9 over inner subtype 2 in the lowest level
		// summary query. Summing the lower-level counts gives the higher-level count.
		return createNestedAggregate(env, node, lowestLevelSQ, 
				9 /*X*/,
				2 /*Y*/, aggrOperand);
	}		

	/**
	 * Build a 'X(Y(exp))' operation.  This node is used to build
	 *  an equivalent to:
	 * 
	 * 	env				The transformation environment
	 *  node			The node containing the aggregate
	 *  lowestLevelSQ	The lowest level summary query
	 *  aggrXSubType	The aggregate sub-type for the  outer aggregate 'X'
	 *  aggrYSubType	The aggregate sub-type for the  inner aggregate 'Y'
	 * 
	 * @return the 'X' node
	 */
	protected V5AggregateFunction createNestedAggregate(PlanningEnvironment env, IXQEQueryNode node, 
			RQPQuery lowestLevelSQ, int aggrXSubType, int aggrYSubType,
			IXQEQueryNode aggrOperand) {
		V5AggregateFunction aggrX = (V5AggregateFunction)env.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN);
		aggrX.setSubType(aggrXSubType);		
		
		// Find or create the inner aggregate Y in the lowest level summary query
		RQPDataItemRef refToAggrY = getOrCreateAggregateInLowestLevelSQ(env, node, lowestLevelSQ,
				                       aggrYSubType, aggrOperand);

		aggrX.addChild(refToAggrY);

		return aggrX;
	}

	/**
	 * Build an 'X(Y(exp))' operation.  This node is used to build
	 *  an equivalent to:
	 * 
	 *   The aggregate is built as one that references an aggregate in the lowest level summary
	 *  query.  
	 * 
	 *  node			The node containing the aggregate
	 *  lowestLevelSQ		The lowest level summary query
	 *  aggrXFunc	        The aggregate function for the outer aggregate 'X'
	 * 
	 * @return the 'X' node
	 */
	protected V5AggregateFunction createNestedAggregate(PlanningEnvironment env, IXQEQueryNode node, 
			RQPQuery lowestLevelSQ, V5AggregateFunction aggrXFunc, IXQEQueryNode aggrOperand) {
		V5AggregateFunction aggrX = (V5AggregateFunction)env.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN);
		aggrX.setSubType(aggrXFunc.getSubType());
		aggrX.setName(aggrXFunc.getName());
		aggrX.setNativeName(aggrXFunc.getNativeName());
		
		// Find or create the inner aggregate Y in the lowest level summary query
		RQPDataItemRef refToAggrY = getOrCreateAggregateInLowestLevelSQ(env, node, lowestLevelSQ,
				aggrXFunc, aggrOperand);

		aggrX.addChild(refToAggrY);

		return aggrX;
	}	

	/**
	 * Build a "sum(refToLLSQAggregate)" operation.  This node is used to build
	 *  an equivalent to:
	 * 
	 * sum(<CHILD AGGREGATE>)
	 * 
	 * @param env		The transformation environment
	 * 
	 * @return the newly built node
	 */
	protected V5AggregateFunction createSumX(PlanningEnvironment env, IXQEQueryNode node, RQPQuery lowestLevelSQ,
			IXQEQueryNode aggregateOperand) {
		// Outer and inner are both subtype 9, so the higher-level total is a sum of the
		// lower-level sums.
		return createNestedAggregate(env, node, lowestLevelSQ, 
				9 /*X*/,
				9 /*Y*/, aggregateOperand);
	}

	/**
	 * Build a "multiply" operation.  This node is used to build
	 *  an equivalent to:
	 * 
	 * operandX * operandY
	 * 
	 * @param env		The transformation environment
	 * 
	 * @return the newly built node
	 */
	protected V5ValueExpression doMultiply(PlanningEnvironment env, IXQEQueryNode operandX, IXQEQueryNode operandY) {
		return doArithmeticOp(env, 4, operandX, operandY);
	}

	/**
	 * Build a "subtract" operation.  This node is used to build
	 *  an equivalent to:
	 * 
	 * operandX - operandY
	 * 
	 * @param env		The transformation environment
	 * 
	 * @return the newly built node
	 */
	protected V5ValueExpression doSubtract(PlanningEnvironment env, IXQEQueryNode operandX, IXQEQueryNode operandY) {
		return doArithmeticOp(env, 1, operandX, operandY);
	}

	/**
	 * Build a "divide" operation.  This node is used to build
	 *  an equivalent to:
	 * 
	 * operandX / operandY
	 * 
	 * @param env		The transformation environment
	 * 
	 * @return the newly built node
	 */
	protected V5ValueExpression doDivide(PlanningEnvironment env, IXQEQueryNode operandX, IXQEQueryNode operandY) {
		return doArithmeticOp(env, 3, operandX, operandY);
	}


	/**
	 * Check the types of the two operands of a multiplication / division
	 * and cast the first to double if they are numeric types other than
	 * decimal or double
	 */
	private void castToDoubleIfNeeded(PlanningEnvironment env, IXQEQueryNode firstOperand, IXQEQueryNode secondOperand)
	{		
		// The cast is added only when both operands are numeric but neither is decimal (12) nor
		// double (11). The cast applies to the first operand only; the other operand is left
		// unchanged.
		if (isNumericButNotDecimalNorDoubleDataType(firstOperand) && isNumericButNotDecimalNorDoubleDataType(secondOperand))
		{
			IXQEQueryNode parent = firstOperand.getParent();
			// detach the first child prior to the cast
			firstOperand.detach();
			IXQEQueryNode castedExpr = castToDouble(env, firstOperand);
			// now replace the orig 0th child with the 
			// cast-to-double operation
			parent.addChild(castedExpr, 0);
		}
	}
	
	/**
	 * Check whether a node's returned type is numeric except DECIMAL 
	 * or DOUBLE
	 */
    protected boolean isNumericButNotDecimalNorDoubleDataType(IXQEQueryNode node) 
	{
	  IDataType dt = RQPUtilities.getNodeDataType(node);	 
	  // When the node's own type is unknown, the referenced model identifiers decide. One numeric,
	  // non-decimal, non-double identifier returns true, and so does one whose type is unknown. If
	  // there are no identifiers at all, the result is false.
	  if(dt != null)
	  {
		return (dt.isNumeric() && dt.getCCLTypeCode() != DataTypeCode.CCLDTYPEDECIMAL && dt.getCCLTypeCode() != DataTypeCode.CCLDTYPEDOUBLE);		  
	  }
	  else
	  {
		  List<IXQEQueryNode> ids = new ArrayList<IXQEQueryNode>();
		  ExpressionAnalyzer.getAllReferencedModelID(node, ids);
		  for(IXQEQueryNode id : ids)
		  {
			  dt = RQPUtilities.getNodeDataType(id);
			  if (dt == null)
				  return true;
			  if(dt.isNumeric() && dt.getCCLTypeCode() != DataTypeCode.CCLDTYPEDECIMAL && dt.getCCLTypeCode() != DataTypeCode.CCLDTYPEDOUBLE)
					  return true;
		  }
		  
	  }
      return false;	
	}
	
    /* Exact numeric Type (by DB or extended data type from metadata model)
     * 
     */
    private boolean isExactNumericType(IXQEQueryNode node)
    {
        // Exact numeric means either the node's own type is exact numeric, or every referenced
        // identifier has a known, exact numeric type. An expression with no identifiers and an
        // unknown type counts as not exact.
        IDataType dtOper = RQPUtilities.getNodeDataType(node);
        if (dtOper != null && dtOper.isExactNumeric())
        {
            return true;
        }
        boolean bIsExactNumeric = false;
        List<IXQEQueryNode> ids = new ArrayList<IXQEQueryNode>();
        ExpressionAnalyzer.getAllReferencedModelID(node, ids);
        for (IXQEQueryNode id : ids)
        {
            dtOper = RQPUtilities.getNodeDataType(id);
            if (dtOper == null)
            {
                return false;
            }
            if (!dtOper.isExactNumeric())
            {
                bIsExactNumeric = false;
                break;
            }
            bIsExactNumeric = true;
        }
        return bIsExactNumeric;
    }
    
	private V5ValueExpression doArithmeticOp(PlanningEnvironment env,
			int arithmeticOperator, IXQEQueryNode operandX,
			IXQEQueryNode operandY)
	{
		XQENodeFactory nodeFactory = env.getNodeFactory();
		
		// Build a node to represent "operandX <operator> operandY"
		V5ValueExpression arithmeticExpr = (V5ValueExpression)nodeFactory
				.createNode(V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP);
		arithmeticExpr.setSubType(arithmeticOperator);
		
		// Operand order is kept: operandX is child 0 and operandY is child 1. The divide and
		// subtract builders depend on this order, and the cast check always targets child 0.
		arithmeticExpr.addChild(operandX);
		arithmeticExpr.addChild(operandY);
		
		return arithmeticExpr;
	}
	
	// Reads (once) the "CastOperandOfMultiplyToDouble" advanced property
	private boolean castOperandOfMultiplyToDoubleFromAdvancedProperty()
	{
		// The result is cached in a static field, so it is read from configuration only once per
		// class load and is shared by every subclass instance. An empty default means the flag is
		// false unless "true" is set, in any letter case.
		if( castOperandOfMultiplyToDouble != null)
		{
			return castOperandOfMultiplyToDouble.booleanValue();
		}
		
        String advancedPropertiesStr = "advancedProperties"; 
		String flag =
			XQEConfiguration.getParameterValueFromCCLConfig(
				advancedPropertiesStr, "CastOperandOfMultiplyToDouble", "");
		if(flag.toLowerCase().equals("true"))
		{
			castOperandOfMultiplyToDouble = true;
		}
		else
		{
			castOperandOfMultiplyToDouble = false;
		}
 
		return castOperandOfMultiplyToDouble;
	}

	/**
	 * This method will find all the divide and multiply operations in the expression and cast 
	 * the first operand to double if needed. When both operands are exact numeric, the
	 * advanced property (multiply) or the exact numeric division governor (divide) decides.
	 */
	protected void castOperandOfDivideOrMultiplyIfNeeded(PlanningEnvironment env, IXQEQueryNode expr)
	{
		{
			IXQEQueryNode[] divOrMultOperations = expr.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP,  true); 
			for(IXQEQueryNode o : divOrMultOperations)
			{
				V5ValueExpression oper = (V5ValueExpression)o;
				int subType = oper.getSubType();
				// Only subtypes 4 (multiply) and 3 (divide) are handled here; other arithmetic
				// subtypes are passed over.
				if (subType == V5ValueExpression.SUBTYPE_MULTIPLY || subType == V5ValueExpression.SUBTYPE_DIVIDE)
				{
				    // When both operands are exact numeric, a configuration setting decides
				    // whether to cast. For multiply it is the advanced property; for divide it is
				    // the governor. A "no" skips only this operation, so the operations
				    // that come after this one in the list are still examined.
				    if (isExactNumericType(oper.getChild(0)) && isExactNumericType(oper.getChild(1)))
				    {
				        if (subType == V5ValueExpression.SUBTYPE_MULTIPLY)
				        {
				            if (!castOperandOfMultiplyToDoubleFromAdvancedProperty())
				            {
				                continue;
				            }
				        }
				        else
				        {     
						  // Exact numeric division is left alone when the governor
						  // says not to adjust it
						  Governors.ExactNumericDivision exactNumericDivision = 			
											   expr.getGovernors().getExactNumericDivision();
						  // Every governor value except DO_NOT_ADJUST lets the division go on to
						  // the cast check.
						  if(  exactNumericDivision !=
							   Governors.ExactNumericDivision.DO_NOT_ADJUST)
						  {
							   // continue
						  }
						
						  else
						  {
				              continue;
				          }

				        } ;
				        
				    }
				    castToDoubleIfNeeded(env, oper.getChild(0), oper.getChild(1));
				}
			}	
		}
	}
	
	// The outer min uses a median computed in a tabular query; the summary
	// level of such aggregates still needs to be adjusted
	private boolean minOverMedianInTabQuery(V5AggregateFunction aggregate)
	{
		// This applies only to a min (subtype 6) whose operand refers to a tabular query (801025)
		// item. That item's expression must be a standard aggregate of subtype 5.
		if(aggregate.getSubType() != V5AggregateFunctionSubtype.SUBTYPE_MINIMUM)
		{
			return false;
		}
		
		IXQEQueryNode operand = aggregate.getChild(0);
		if(operand.getType() != RQPNodeTypeEnum.RQPDATAITEMREF)
		{
			return false;
		}
		
		RQPDataItemRef operandRef = (RQPDataItemRef)operand;
		if(operandRef.getQuery().getType() != RQPNodeTypeEnum.RQPTABULARQUERY)
		{
			return false;
		}
		
		RQPDataItem tabItem = operandRef.getReferencedItem();
		IXQEQueryNode nestedAgg = tabItem.getExpression();
		
		if(ExpressionAnalyzer.isStandardAggregate(nestedAgg))
		{
			if(((V5AggregateFunction)nestedAgg).getSubType() == V5AggregateFunctionSubtype.SUBTYPE_MEDIAN)
			{
				return true;
			}
		}
		
		return false;
	}

	public static boolean hasDescendantRQPSummaryQuery(RQPQuery rqpQuery)
	{
		RQPQuery llSQ = rqpQuery;
		// Follows the lowest level summary query links downward. It returns false as soon as a
		// link is null, and true once a query that is not 801017 is reached. A starting query that
		// is not a summary query returns true immediately.
		while ( llSQ.getType() == RQPNodeTypeEnum.RQPQUERY)
		{
			llSQ = llSQ.getLowestLevelSummaryQuery();
			if(llSQ == null)
				return false;
		}
		return true;
	}
	
	// If aggregate references aggregate in DQS then for STDDEV/STDDEV_SAMPLE 
	// this will translate into SUM(CAST(expr*expr as double precision))
	// and now we can use rewrite in terms of lowest level summary query
	protected boolean aggregateReferencesAggregateInDynamicSQS(IXQEQueryNode node)
	{
		return getNestedAggregateReferenceToDynamicQS(node) != null;
	}
	protected IQuerySubject getNestedAggregateReferenceToDynamicQS(IXQEQueryNode node)
	{
		// Returns the query subject only when all of the following hold: the first operand is a
		// data item reference, its expression is a bound identifier for a query item, and that
		// item belongs to a Moser summary query subject. In every other case it returns null.
		if (node.getNumberChildren() < 1)
			return null;
		
		IXQEQueryNode operand = node.getChild(0);
		if (operand.getType() != RQPNodeTypeEnum.RQPDATAITEMREF)
			return null;
			
		RQPDataItemRef ref = (RQPDataItemRef)operand;
		
		RQPDataItem di = ref.getReferencedItem();
		IXQEQueryNode expr = di.getExpression();
		if(expr.getType() != V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)
			return null;
		
		IMetadata md = ((V5BoundModelIdentifier)expr).getMetadata();
		if(md.getObjectType() != MetadataType.QUERY_ITEM)
			return null;
		
		IQueryItem qi = (IQueryItem) md;
		IQuerySubject qs = qi.getQuerySubject();
		if (!(qs instanceof MoserQuerySubject))
			return null;
		
		if (SummaryQuerySubjectUtilities.isSummaryQuerySubject(qs))
			return qs;
		
		return null;
	}
}
