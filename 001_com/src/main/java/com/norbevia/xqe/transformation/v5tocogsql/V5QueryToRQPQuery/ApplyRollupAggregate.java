package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5GroupHeader;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5AggregateBreakClause;
import com.norbevia.xqe.ast.v5Exp.V5AggregateEnum;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.data.types.StringType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.List;

/**
 * Purpose: Get the rollup aggregate expression from the V5DataItem, and put it in cogOLAP mode & the aggregate attribute in the V5DataItem
 * 
 */

public class ApplyRollupAggregate extends RQPTransformation {	
	
	/**
	 * Value placed in error cells; it is a constant and does not depend on any data.
	 */
	public static final String EXP_CONST = "dummy";
	
	public ApplyRollupAggregate (){
		mName = "Apply rollup aggregate.";
		mPassNumbers = new int[] { 17 };
		// Runs in pass 17 after ApplyAggregateAttributeOnRQPDataItem, top down.
		mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
		mTypes = new int[] { RQPNodeTypeEnum.RQPDATAITEM };
	}
    
	/**
	 * Apply the rollup aggregate function.
	 * @param node Node on which the transformation is about to be applied.
	 * @param environment Planning enviroment.
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        RQPDataItem rqpDataItem = (RQPDataItem) node;
        RQPQuery rootQuery = rqpDataItem.getParentRQPQuery();       

        V5DataItemRef dataItemRef = null;
        V5DataItem v5DataItem = null;

        if (rqpDataItem.isNonProjectedSortItem()) 
        {
             // Only a non-projected sort item whose child is of type 101003 sets v5DataItem;
             // otherwise it stays null and the next dereference fails.
             if(rqpDataItem.getChild(0).getType() == V5NodeTypeEnum.DATAITEM)
             {   
               // For non-projected sort items, the V5DataItem is directly under the RQPDataItem 
               v5DataItem = (V5DataItem)rqpDataItem.getExpression();
             }
        }  
        else 
        {
          // Find V5DataItem using the V5DataItemRef
          dataItemRef = (V5DataItemRef) rqpDataItem.getExpression();
          v5DataItem = rootQuery.getRefV5Query().getV5Selection().getDataItemByRefName(dataItemRef.getDataItemRefProperty());
        }

        String rollupAggregate = v5DataItem.getRollupAggregateProperty();
        // Aggregates such as average, median or countDistinct need detail values, which a DMR
        // query reference cannot supply here, so this combination is rejected.
        if (rollupNeedsToBeAppliedOnDetailValues(rollupAggregate) && rollupOperandContainsDMRQueryRefItem(v5DataItem)) {
          throw new XQERuntimeException(XQEMessageKeys.PLN_UnsupportedUseOfRollupAggregate, v5DataItem
            .getNameProperty(), rollupAggregate);
        }
         IXQEQueryNode rollupAggrExpr = null;

         // Error cells get a constant string in place of a rollup expression.
         if (v5DataItem.isErrorCell()){
             rollupAggrExpr = generateConstantExpression(environment);
         }
         else{
           // Generate the rollup aggregate expression.
           rollupAggrExpr = generateRollupAggrExpr(environment, rootQuery, v5DataItem, rollupAggregate, rqpDataItem);
         }

         if (rqpDataItem.isNonProjectedSortItem()) 
         {
           // For non-projected sort items, explicitly exchange the V5DataItem with the rollup aggregate 
           v5DataItem.exchange(rollupAggrExpr);
         }
         else 
         {
          // Generate cogOLAP expression by replacing the V5DataItemRef with the rollup aggregate expression.
           dataItemRef.exchange(rollupAggrExpr);
           IXQEQueryNode summaryFilterList = rootQuery.getFirstChildByType(RQPNodeTypeEnum.RQPSUMMARYFILTERLIST);
          // Check if the grouping item is referred by other items.
           if (summaryFilterList != null && preserveDetailContextForAutoForClause(environment, v5DataItem, rqpDataItem)){
             summaryFilterList.setPropertyValue("detailContext", Boolean.TRUE);
           }
         }
         // Set the rollup aggregate expression on the V5DataItem.
         v5DataItem.setRollupExpression(rollupAggrExpr);
	}
    
   
    /**
     * Returns true and tags rqpDataItem only when no sibling grouping item, and no sibling already
     * tagged with detailContext, shares its original name.
     */
    protected boolean preserveDetailContextForAutoForClause(PlanningEnvironment environment,
      V5DataItem v5DataItem, RQPDataItem rqpDataItem) {
      if (!v5DataItem.isGroupingItem()) {
        return false;
      }
      // walk over the siblings in the parent projection list.
      IXQEQueryNode parentPorjList = rqpDataItem.getParent();
      for (int i = 0; i < parentPorjList.getNumberChildren(); i++) {
        IXQEQueryNode child = parentPorjList.getChild(i);
        // Only RQPDataItem siblings are compared; the item itself is skipped.
        if (child != rqpDataItem && child.getType() == RQPNodeTypeEnum.RQPDATAITEM) {
          RQPDataItem aRQPDataItem = (RQPDataItem) child;
          if (aRQPDataItem.isGroupingItem()) {
            // the grouping items with the same name. 
            if (aRQPDataItem.getOriginalName().equals(rqpDataItem.getOriginalName())) {
              return false;
            }
            continue;
          }
          Object o = aRQPDataItem.getPropertyValue("detailContext");
          if (o != null && aRQPDataItem.getOriginalName().equals(rqpDataItem.getOriginalName())) {
            return false;
          }
        }
      }      
      // The tag is the V5DataItem itself, so any non-null value means the item was tagged.
      rqpDataItem.setPropertyValue("detailContext", v5DataItem);
      return true;
    }
    
    /*
     * @param V5DataItem
     * @return true if the expression in the operand conatins any QueryRefItem that refers to a DMR query.
     */
    private boolean rollupOperandContainsDMRQueryRefItem(V5DataItem v5DataItem) {
      List<IXQEQueryNode> dataItemRefs = v5DataItem.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);
      V5QuerySet querySet = V5QuerySet.getRootQuerySet(v5DataItem);
      for (IXQEQueryNode diRef : dataItemRefs) {
        V5BoundDataItemReference boundDiRef = (V5BoundDataItemReference) diRef;
        if (boundDiRef.isQueryRefItem()) {          
          String[] parts = boundDiRef.getNameParts();
          // The first name part is taken as the query name; a name not in the query set is
          // ignored.
          V5Query v5Query = querySet.getV5Query(parts[0]);
          if (v5Query != null && v5Query.isDMR()) {
            return true;
          }
        }          
      }    
      return false;
    }
    
    private boolean rollupNeedsToBeAppliedOnDetailValues(String aggregateName) {
      if ("countDistinct".equals(aggregateName)
        || "average".equals(aggregateName)
        || "median".equals(aggregateName)
        || "standardDeviation".equals(aggregateName)
        || "variance".equals(aggregateName)) {
        return true;
      }
      else {
        return false;
        
      }           
    }
        
    /**
     * Generate a simple constant string expression.
     * It's used when the V5DataItem is an error cell.
     * @param environment Planning environment.
     * @return The generated constant expression.
     */
    public static IXQEQueryNode generateConstantExpression(PlanningEnvironment environment)
    {
       V5LiteralValue literalValue = (V5LiteralValue)environment.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
       literalValue.setDataType(StringType.DEFAULTSTRINGTYPE); 
       literalValue.setValue(EXP_CONST);
       return literalValue;
     } 
	
	/**
	 * Generate the rollup aggregate expression.
	 * @param environment Planning environment.
	 * @param rootQuery Root query of the rollup aggregate expression.
	 * @param v5DataItem V5DataItem on which the rollup aggregate expression will be applied.
	 * @param rollupAggregate Rollup aggregate attribute.
	 * @param rqpDataItem RQPDataItem that holds the expression.
	 * @return The generated rollup aggregate expression.
	 */
	public static IXQEQueryNode generateRollupAggrExpr(
			PlanningEnvironment environment, RQPQuery rootQuery, 
			V5DataItem v5DataItem, String rollupAggregate, RQPDataItem rqpDataItem) {
		
		String aggregateAttribute = v5DataItem.getAggregateProperty();
		IXQEQueryNode aggrExpr = v5DataItem.getAggregateExpression(environment);
        IXQEQueryNode rollupAggrExpr = null;
        IXQEQueryNode rollupAggrOperand = null;
        
		// For "notApplicable", "summarize" and standard aggregates return early; any other rollup
		// falls through to the general logic below.
		if (aggregateAttribute.equals("notApplicable")) {
            
		    if (rollupAggregate.equals("summarize")) {
                return generateRollupAggrExprForNotApplicableDataItem(environment, aggrExpr);
            } 
		    
		    if (V5AggregateEnum.isStandardAggregate(rollupAggregate)) {
                AggregateExpressionBuilder aggregateExprBuilder = new AggregateExpressionBuilder(environment);
                // A standard rollup on a not-applicable item aggregates the item's first child
                // directly, not its aggregate expression.
                IXQEQueryNode rollupAggr = aggregateExprBuilder.generateAggregateExpression(rollupAggregate, v5DataItem.getChild(0));
                markRollupAggr(rollupAggr, true);
                return rollupAggr;
            }
		    
		    //Intentionally stepping through to lower code for any other rollup aggregate.	
        }
		
        if (aggregateAttribute.equals("none")) {
            // With auto summary and a standard rollup, the aggregate expression is the operand;
            // otherwise the detail context is used.
            if (rootQuery.isAutoSummaryTRUE() && V5AggregateEnum.isStandardAggregate(rollupAggregate)) {
              rollupAggrOperand = environment.getNodeFactory().deepCopyNode(aggrExpr);
            } else {
              rollupAggrOperand = v5DataItem.getDetailContext(environment);
            }           
        } else {
          if (rootQuery.isAutoSummaryTRUE()) {
            rollupAggrOperand = environment.getNodeFactory().deepCopyNode(aggrExpr);
          } else {
            if (rollupAggregate.equals("automatic")) {
                  // "automatic" becomes the aggregate attribute here, so later checks see the
                  // concrete aggregate name.
                  rollupAggregate = aggregateAttribute;
            }
            
            if (rollupAggregate.equals("calculated")) {
              rollupAggrOperand = environment.getNodeFactory().deepCopyNode(aggrExpr);
            } else {
              rollupAggrOperand = v5DataItem.getDetailContext(environment);
            }            
          }
        }      
        
        if (V5AggregateEnum.isStandardAggregate(rollupAggregate) 
          || rollupAggregate.equals("summarize")) {
          AggregateExpressionBuilder aggregateExprBuilder = new AggregateExpressionBuilder(environment);
          rollupAggrExpr = aggregateExprBuilder.generateAggregateExpression(rollupAggregate, rollupAggrOperand);
          markRollupAggr(rollupAggrExpr, true);

        } else { 
          // Without aggregation in the operand, auto summary could give several detail rows per
          // group, so min reduces them to one value.
          if (rootQuery.isAutoSummaryTRUE()
            && ! RQPUtilities.hasAggregateInExpression(rollupAggrOperand)) {

            // 2. Auto-summary is true, there is no aggregation in the operand, wrap a min around the operand
            V5ValueSummaryFunction minFunction = ExpressionAnalyzer
                .createV5SummaryFunctionMin(environment);
            minFunction.setRollupAggregateNode(true);
            minFunction.addChild(rollupAggrOperand);

            rollupAggrExpr = minFunction;
            markRollupAggr(rollupAggrExpr, true);
          } else { 
            // 1. Auto-Summary is true and the operand has aggregation, nothing to wrap
            // 3. Auto-Summary is false, and none, rollupaggregate = aggr attr = none 
            // 4. Auto-Summary is false, and none, rollupaggregate = calculated,  agg attr =  none
            // 5. Auto-Summary is false, and none, rollupaggregate = none 
            // 6. Auto-Summary is false, rollupaggregate = aggregateAttribute 
            rollupAggrExpr = rollupAggrOperand;
            if (aggregateAttribute.equals("none")) {
              if (rollupAggregate.equals("calculated")) {
                markRollupAggr(rollupAggrExpr, false);
              }
            } else {
              // Rollup "none" leaves the operand unaggregated at the root; a header then reports
              // the first value in its group.
              if (rollupAggregate.equals("none")) {
                //if rollup == none on a header, rollup (aggregate) should return the 1st value in the group.
                //Set RSAPIEdgeRowset.bContainsHeaderReturningFirstValue = true
                if (rqpDataItem != null && rqpDataItem.isHeaderItem()) {
                  flagRelatedRowsetAsReturningFirstValue(rqpDataItem);
                }
                // no aggregation on the root in cogOLAP
              } else {
                // Only the outermost aggregate is marked when the attribute is "notApplicable";
                // otherwise every aggregate with an auto for clause is marked.
                markRollupAggr(rollupAggrExpr, (aggregateAttribute.equals("notApplicable")));
              }
            }
          }
        }     
		
        // After an "automatic" mapping the name is a concrete aggregate, so only a literal
        // "calculated" or an unmapped "automatic" reaches this branch.
        if (rollupAggregate.equals("calculated") 
          || rollupAggregate.equals("automatic"))
        {
          // check if the operand is a fact query item using an aggregate UDF     
          if (rollupAggrOperand.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER) {
            V5BoundModelIdentifier v5Id = (V5BoundModelIdentifier) rollupAggrOperand;
            
            // A fact item that uses an aggregate UDF returns its own summary function, marked as
            // rollup, in place of the built expression.
            if (v5Id.isFactQueryItemUsingAggregateUDF(environment)) {
              IXQEQueryNode exp = v5Id.getV5ValueExpression(environment);
              if (exp != null && exp.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN) {
                ((V5ValueSummaryFunction) exp).setRollupAggregateNode(true);
                return exp;
              }
            }
          }          
          IXQEQueryNode root = generateMinAroundStandardAggWithExplicitForClause(rollupAggrExpr, environment, true, null);
          return root;
        }
		return rollupAggrExpr;
    }
	
    /**
     * Flag the parent V5Query rowset as returning the first value when the header item rollup aggregate = none
     * @param RQPQueryItem, if this is a header
     */
    private static void flagRelatedRowsetAsReturningFirstValue (RQPDataItem rqpDataItem)
    {
      // Each missing link from the item to its rowset silently skips the flag.
      if (rqpDataItem == null) {
        return;
      }
      
      V5ValueSet valueset = rqpDataItem.getValueSet();      
      if (valueset == null) {
        return;
      }
      
      V5GroupHeader groupHeader = (V5GroupHeader) valueset.getFirstChildByType(V5NodeTypeEnum.GROUPHEADER);
      if (groupHeader == null) {
        return;
      }
      
      RSAPIEdgeRowset rowset = groupHeader.getRSAPIEdgeRowset();
      if (rowset == null) {
        return;
      }
      
      rowset.setContainsHeaderReturningFirstValue(true);
    }
	
	/**
	 * Generate a rollup aggregate expression for a not applicable V5DataItem.
	 * MAX(
     *      POWER(
     *              MAX( sqrt([Sales (target)].[Volume])),
     *              MAX( sqrt([Sales (target)].[Rank]))
     *           )
     *    )     
	 * 
	 * @param environment Planning environment.
	 * @param aggr Aggregate expression of the V5DataItem.
	 * 
	 * @return Generated rollup aggregate expression.
	 */
	public static IXQEQueryNode generateRollupAggrExprForNotApplicableDataItem(
			PlanningEnvironment environment, IXQEQueryNode aggr ) {
		IXQEQueryNode rollupAggr = environment.getNodeFactory().deepCopyNode(aggr);		
		// Only summary functions carrying a dataItemRef property are wrapped in summarize; the
		// copy keeps the item's own expression untouched.
		IXQEQueryNode [] aggregates = rollupAggr.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, true);
        for(IXQEQueryNode aggregate: aggregates){
            if (null != aggregate.getPropertyValue("dataItemRef")) {
                AggregateExpressionBuilder aggregateExprBuilder = new AggregateExpressionBuilder(environment);
                IXQEQueryNode rollupAggrExpr = aggregateExprBuilder.generateAggregateExpression("summarize", aggregate);              
                
                markRollupAggr(rollupAggrExpr, true);
                aggregate.exchange(rollupAggrExpr);
            }
		}
		return rollupAggr;
	}
	
	/**
	 * Mark rollup aggregate nodes.
	 * @param rollupAggrExpr Rollup aggregate expression
	 * @param onOutermostAggregate true if only the outermost aggregate needs marking
	 */
    private static void markRollupAggr(IXQEQueryNode rollupAggrExpr, boolean onOutermostAggregate) {
        // If the root is itself a standard or analytic aggregate with an auto for clause, only it
        // is marked; nested aggregates are left alone.
        if (onOutermostAggregate 
          && ExpressionAnalyzer.isStandardOrAnalyticAggregateWithAutoForClause(rollupAggrExpr)) {
            ((V5AggregateFunction) rollupAggrExpr).setRollupAggregateNode(true);
            return;
        }
        
        // Mark the aggregate function.
        IXQEQueryNode [] aggregates= ExpressionAnalyzer.getAggregateNodes(rollupAggrExpr);
        for(int i=0; i<aggregates.length; i++) {
            if (ExpressionAnalyzer.isStandardOrAnalyticAggregateWithAutoForClause(aggregates[i])) {
            ((V5AggregateFunction) aggregates[i]).setRollupAggregateNode(true);
          }
        }
    }
	  
	/**
	 * Insert a min right on top of each standard aggregate function that has an explicit for clause.
	 * @param rollupAggrExpr Expression to process
	 * @param environment Planning environment.
	 * @param forFooter true if FooterFilters are being processed
	 * @param forClause For clause added to each inserted min, or null
	 * @return The expression, with a new root if a min was added on top of it.
	 */
	 public static IXQEQueryNode generateMinAroundStandardAggWithExplicitForClause(IXQEQueryNode rollupAggrExpr, 
			 PlanningEnvironment environment, boolean forFooter, V5AggregateBreakClause forClause) {
		    IXQEQueryNode newRollupAggrExpr = rollupAggrExpr;    
	        // Each for clause marks its parent as a candidate; only standard aggregates get a min.
	        IXQEQueryNode[] forClauses = rollupAggrExpr.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE, false);
	        for(int i=0; i< forClauses.length; i++)
	        {
              IXQEQueryNode aggregateNode = forClauses[i].getParent();
              if (ExpressionAnalyzer.isStandardAggregate(aggregateNode)) {
                V5ValueSummaryFunction minFunction = ExpressionAnalyzer.createV5SummaryFunctionMin(environment);
                if( forFooter )
                	minFunction.setRollupAggregateNode(true);;
                IXQEQueryNode parentOfAggregate = aggregateNode.getParent();
                // A parentless aggregate is the root, so min is placed above it and returned as
                // the new root instead of being inserted.
                if(parentOfAggregate == null){
                	minFunction.addChild(aggregateNode);
                	newRollupAggrExpr = minFunction;
                }
                else if(aggregateNode.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN) == null
                		&& !ExpressionAnalyzer.isStandardAggregate(parentOfAggregate)){ 
              	  aggregateNode.insertParent(minFunction);                	
                }
                // The optional for clause is attached even when the min was not placed in the
                // tree.
                if( forClause !=null)
                	minFunction.addChild(forClause);
              }
	        }
	        return newRollupAggrExpr;
	   }

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node,
			PlanningEnvironment environment) {
      XQETrace xqeTrace = environment.getTrace();
        
      RQPDataItem rqpDataItem = (RQPDataItem) node;
      // This pass handles only the items that ApplyAggregateAttributeOnRQPDataItem rejects.
      if (!rqpDataItem.isFooterHeaderItem() && !rqpDataItem.isGroupBodyItemOfNonLastValueSet()) {
        traceNodeCondition(false, "RQPDataItem is not a footer item.", xqeTrace);
        return false;
      }
      
      RQPQuery rootQuery =  (RQPQuery) node.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
      // Passes for any projected item, and for a non-projected sort item under auto summary
      // whose single child is still its V5DataItem; a non-projected sort item already
      // rewritten, or without auto summary, is refused.
      if (!rqpDataItem.isNonProjectedSortItem() 
          || (rootQuery.isAutoSummaryTRUE() 
              && node.getNumberChildren() == 1 
              && node.getChild(0).getType() == V5NodeTypeEnum.DATAITEM)) 
      {
          return true;
      }
	   
	  traceNodeCondition(false, 
	      "Rollup aggregate expression has already been applied on this RQPDataItem.",
	      xqeTrace);
	  return false;
	}
	
	
}
