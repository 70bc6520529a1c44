package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSummaryQuery;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ValueExpression;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * This transformation detects if an aggregate in a hierarchy of 
 * aggregates is a no-op (i.e. a "starjoin preventer").  I.e. when
 * the higher up entry in the hierarchy is forcing the computation
 * at a finer detail level, it makes no sense to do it starjoin distribution.
 */
public class DetectNoOpAggregates extends RQPTransformation {
    
    public DetectNoOpAggregates() {
        super();
        mName = "DetectNoOpAggregates";
        // Runs only in planning pass 53, and only on nodes of the two listed types.
        mPassNumbers = new int[] {53};
        mTypes = new int[] { RQPNodeTypeEnum.RQPDATAITEM, V5NodeTypeEnum.SUMMARYFILTER };
    }
    
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        // Gather all the top-level aggregates
        List<IXQEQueryNode> aggregates = new ArrayList<IXQEQueryNode>();
        // Collects only the outermost aggregate under each branch; nested aggregates are reached
        // through the ordered descendant list below.
        getTopAggregates(node, aggregates);
        
        for (IXQEQueryNode aggregate : aggregates) {            
            // We get all aggregates in the aggregate node:
            //    aggrNode [aggr3, aggr2, aggr1]
            // We only really care about aggr1 and stuff right of it
            // (if any)
            List<IXQEQueryNode> nestedAggregates =
                aggregate.getDescendantsOfTypesOrdered(new int[]{
                    V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN,
                    V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN }, true);

            // Starts at the second-to-last entry because the last (right-most, innermost)
            // aggregate has no inner aggregate to compare against. With fewer than two entries the
            // loop body never runs.
            for (int i = nestedAggregates.size() - 2; i >= 0 ; i--) {
                // Find the "innermost" aggregate that occurs at an aggregation
                // depth different than the nesting parent aggregate
                // (By "innermost" we mean the "right-most" sub aggregate)
                IXQEQueryNode innerAggregate = null; 
                // Null when no candidate inner standard aggregate exists (for example, all were
                // skipped as operands or inside if/case conditions). In that case the outer
                // aggregate is left unmarked.
                innerAggregate =
                   getInnerStandardAggregate(nestedAggregates.get(i), environment);
                    
                if (innerAggregate != null) {
                   boolean isNoOp =
                       nestedAggregateAtHigherOrSameScope(
                           (V5AggregateFunction) nestedAggregates.get(i),
                           (V5AggregateFunction) innerAggregate,
                           environment);
                   if (isNoOp) {
                       // We can mark this aggregate as a no-op
                       nestedAggregates.get(i).setPropertyValue(PROP_NOOP, "true");
                   }
               }
            }
        }
    }
    
    @Override
    public boolean passesNodeCondition(
            IXQEQueryNode node,
            PlanningEnvironment environment) {
        // Any _count aggregate below the node rejects it before aggregates are inspected.
        if (!super.passesNodeCondition(node, environment)) {
            return false; 
        }
        
        // If there is a _count aggregate in RQP, bail out. 
        if (0 != node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN, false).length) {
            return false;
        }
        
        // Gather all the top-level aggregates
        List<IXQEQueryNode> aggregates = new ArrayList<IXQEQueryNode>();
        getTopAggregates(node, aggregates);
        
        // No aggregates, we're done
        if (0 == aggregates.size()) {
            return false;
        }

        // Becomes true if at least one nested aggregate would be marked, so apply runs only when
        // it has work. This loop mirrors the one in apply and must stay in step with it.
        boolean status = false;
        for (IXQEQueryNode aggregate : aggregates) {            
            // We get all aggregates in the aggregate node:
            //    aggrNode [aggr3, aggr2, aggr1]
            // We only really care about aggr1 and stuff right of it
            // (if any)
            List<IXQEQueryNode> nestedAggregates =
                aggregate.getDescendantsOfTypesOrdered(new int[]{
                    V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN,
                    V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN }, true);
     
            // We need at least 2 aggregates
            if (nestedAggregates.size() < 2) {
                continue;
            }
            
            for (int i = nestedAggregates.size() - 2; i >= 0 ; i--) {
                V5AggregateFunction aggr = (V5AggregateFunction)nestedAggregates.get(i);

                // Find the "innermost" aggregate that occurs at an aggregation
                // depth different than the nesting parent aggregate
                // (By "innermost" we mean the "right-most" sub aggregate)
                IXQEQueryNode innerAggr = null; 
                innerAggr = getInnerStandardAggregate(aggr, environment);
                    
                if (null != innerAggr) {
                    boolean isNoOp =
                       nestedAggregateAtHigherOrSameScope(
                           aggr,
                           (V5AggregateFunction) innerAggr,
                           environment);
                   if (isNoOp) {
                       // We have a hit
                       status = true;
                   }
                }                
           }
        }
        
        return status;
    }
    
    /**
     * Among the direct top-level standard aggregates under aggr, returns the one with the largest
     * non-empty scope. If none has a scope, returns the first no-scope aggregate. Ties keep the
     * earliest.
     */
    public static IXQEQueryNode getInnerStandardAggregate
            (IXQEQueryNode aggr, PlanningEnvironment environment) {
        // Find all the children aggregates
        List<IXQEQueryNode> aggregates = new ArrayList<IXQEQueryNode>();
        getTopAggregatesOfType(
            aggr.getChildren(),
            V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN,
            aggregates);
        
        // -1 means nothing has been chosen yet. 0 means only a no-scope backup has been chosen, so
        // any aggregate with a scope replaces it.
        int scopeSize = -1;
        IXQEQueryNode innerAggr = null;
        for (IXQEQueryNode agg : aggregates) {
        	IXQEQueryNode[] scope =
        		getScope((V5AggregateFunction) agg, environment);
        	
        	if (null == scope || 0 == scope.length) {
        		if (-1 == scopeSize) {
	        		// Remember no-scope aggregate for backup
	        		scopeSize = 0;
	        		innerAggr = agg;
        		}
        		continue;
        	}
        	
        	if (scopeSize < scope.length) {
        		scopeSize = scope.length;
        		innerAggr = agg;
        	}
        }
        
        return innerAggr;
    }
    
    public static void getTopAggregatesOfType(
            IXQEQueryNode[]  nodes,
            int              nodetype,
            List<IXQEQueryNode>    aggregates) {
        // Recurses until a node of nodetype is found, skipping operands and if/case conditions
        // that would make the outer aggregate depend on more than this aggregate.
        for (IXQEQueryNode node : nodes) {
            // Assumes every node passed in has a parent; the callers only pass children.
            IXQEQueryNode parent = node.getParent();
            
            // Skip aggregates that are operands of certain value
            // expressions
            if (parent.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP) {                
                int subType = ((V5ValueExpression) parent).getSubType();
                
                // In subtype 3 expressions the aggregate at position 1 is never considered.
                if (subType == V5ValueExpression.SUBTYPE_DIVIDE &&
                   1    == parent.getPositionOfChild(node)) {
                    // If the aggregate is the right operand of this kind of
                    // expression, we can safely ignore it
                    
                    continue;
                }
                
                if (subType == V5ValueExpression.SUBTYPE_CONCATENATE ||
                    subType == V5ValueExpression.SUBTYPE_PLUS ||
                    subType == V5ValueExpression.SUBTYPE_MINUS ||
                    subType == V5ValueExpression.SUBTYPE_MULTIPLY ||
                    subType == V5ValueExpression.SUBTYPE_DIVIDE) {
                    
                    // The neighbor must be a standard aggregate (or contain
                    // no detail expression). If this is not as expected, 'bail out'
                    int otherPos = 1;
                    if (parent.getPositionOfChild(node) > 0) {
                    	otherPos = 0;
                    }
                    IXQEQueryNode otherNode = parent.getChild(otherPos);
                    
                    // A non-standard-aggregate sibling that still carries detail-level bound
                    // member references means the enclosing expression is not purely aggregate, so
                    // this aggregate is dropped.
                    if (otherNode.getType() != V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN &&
                        containsDetailExpression(otherNode)) {
                    	// DON'T add it
                    	continue;
                    }
                }
            }
            
            // Consider the aggregates in an "if" or a "case"
            // in the forClause or container of the target aggregate.
            // If such an aggregate occurs, the higher level aggregate builds
            // upon the aggregate occurring in the "if" or the "case" and the
            // no-op detection logic should not be applied to this target
            // aggregate.
            
            IXQEQueryNode ifOrCaseAncestor = node.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_IF_EXP);
            IXQEQueryNode parentAggr = node.getAncestorOfType(nodetype);
            // Skipped only when the aggregate lies in the if's condition (child 0) and the if
            // itself sits below the enclosing aggregate of nodetype.
            if (ifOrCaseAncestor != null &&
                node.isAncestor(ifOrCaseAncestor.getChild(0)) &&
                ifOrCaseAncestor.isAncestor(parentAggr)) {
            	// This is the pattern
            	//    aggr[...., if((...aggr...) = ...) else ...]
            	// Ignore this aggregate
            	continue;
            }
            
            ifOrCaseAncestor = node.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_CASE_EXP);
            if (null != ifOrCaseAncestor) {
            	IXQEQueryNode[] whens = ifOrCaseAncestor.getChildrenOfType(V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE);
            	
            	// Cover 2 types of aggregate-in-case:
            	//     aggr[case (expr) when (...aggr)... case (...aggr...) when ...]
            	//     aggr[case (...aggr) when (...)... else ...]
            	boolean isCondition = false;
            	for (IXQEQueryNode when : whens) {
            		if (node.isAncestor(when.getChild(0))) {
            			// This is the pattern
            			//    aggr[..., case(...) when (...when condition... ) else..], 
            			isCondition = true;
            			break;
            		}
            	}
            	
            	// When the first child is not a when, it is the case operand, and its result
            	// replaces the when-condition check above.
            	if (V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE != ifOrCaseAncestor.getChild(0).getType()) {
            		// This covers the pattern
            		// aggr[... case expr when when...], 
            		isCondition = node.isAncestor(ifOrCaseAncestor.getChild(0));
            	}
            	
            	if (isCondition &&
                    ifOrCaseAncestor.isAncestor(parentAggr)) {
                	// We have a case in the forClause or container with
                	// an aggregate in the case.  Ignore
            		continue;
            	}
            }
            
            // An aggregate already marked as a no-op is not returned; the search does not descend
            // into it either.
            if (node.getType() ==  nodetype &&
            		null == node.getPropertyValue(PROP_NOOP)) {
                aggregates.add(node);
            } else if (node.getType() == RQPNodeTypeEnum.RQPDATAITEMREF) {
                // Data item references are followed to the referenced item so aggregates defined
                // there are found.
                RQPDataItemRef ref = (RQPDataItemRef) node;

                // Get the desc. aggregates which reside further down
                // in the tree
                IXQEQueryNode[] children =
                   ref.getNextReferencedItem().getChildren();
                getTopAggregatesOfType(children, nodetype, aggregates);
            } else {
                // Otherwise get the descendants
                IXQEQueryNode[] children = node.getChildren();
                getTopAggregatesOfType(children, nodetype, aggregates);
            }
        }
    }
    
    /**
     * Stops at the first aggregate on each path, so nested aggregates are never added here.
     */
    private void getTopAggregates(IXQEQueryNode node, List<IXQEQueryNode> aggregates) {
        if ((node.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN) ||
            (node.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN)) {
            // The is the top-level aggregate
            aggregates.add(node);
            
            // We're done
            return;
        }
        
        IXQEQueryNode[] children = node.getChildren();
        for (IXQEQueryNode child : children) {
            getTopAggregates(child, aggregates);
        }
        return;
    }
    
    /**
     * Returns true when the inner aggregate's grouping is coarser than, or the same as, the outer
     * one. In that case the outer aggregation adds nothing.
     */
    private boolean nestedAggregateAtHigherOrSameScope(
           V5AggregateFunction outerAggregate,
           V5AggregateFunction nestedAggregate,
           PlanningEnvironment environment) {
        // Both scopes may be null or empty. Empty means grand-total (coarsest) scope, hence the
        // order of the two checks below.
        IXQEQueryNode[] outerScope = getScope(outerAggregate, environment);
        IXQEQueryNode[] innerScope = getScope(nestedAggregate, environment);
        
        // If the inner aggregate's scope is empty, it is at a higher (coarser) level
        // and the outerAggregate is a no-op
        if (null == innerScope || 0 == innerScope.length) {
            return true;
        }
        
        // If the outer aggregate's scope is empty, it is at a higher (coarser) level
        // and the outerAggregate is not a no-op
        if (null == outerScope || 0 == outerScope.length) {
            return false;
        }

        // Both scopes are non-empty, check if the inner grouping items are a subset
        // of the outer ones...
        return RQPSummaryQuery.groupingItemsAreSubsetOf(innerScope, outerScope);
    }
    
    // Given an V5AggregateFunction, return the array of grouping node
    // IXQEQueryNode array is a Data Item node
    public static IXQEQueryNode[] getScope(V5AggregateFunction aggr,
	        PlanningEnvironment environment) {
    	
    	// Checked first: inside a summary filter, the scope comes from the filter's summary query
    	// even when a for clause is present.
    	IXQEQueryNode summaryFilter = aggr.getAncestorOfType(V5NodeTypeEnum.SUMMARYFILTER);
        if (null != summaryFilter) {
           // Aggregate nested in summary filter
           // This scope is the grouping set of the summary query
           // determined by the grouping calculations passed through
           // to the summary query.
           // This type of aggregate could be in for clause or in the container
        	
           V5AggregateFunction operand = aggr;
           // For an analytic function, the summary query is resolved through its underlying
           // standard aggregate operand.
           if (ExpressionAnalyzer.isAnalyticFunction(aggr)) {
        	   operand = ExpressionAnalyzer.getStdAggregateOperandOfAnalyticFunction(aggr);
           }
           RQPQuery rqpQuery = DistributeAggregatesInAppropriateSubQueries.getSummaryQueryForSummaryFilterAggregate(
	           summaryFilter,
	           aggr,
	           environment,
	           operand);

           IXQEQueryNode[] groupingItems = rqpQuery.getGroupingItems();
           return groupingItems;
        }

        IXQEQueryNode forClause = aggr.getForClause();
        if (null != forClause) {
           // Aggregate with a for clause: scope = for clause expression
           return forClause.getChildren();
        }

        // Placed after the for-clause check, so an analytic function with a for clause still gets
        // its for-clause scope.
        if (ExpressionAnalyzer.isAnalyticFunction(aggr)) {
           // Analytic function without a for clause: no scope returned
           return null;
        }

        // Aggregate without for clause:
        // The scope is the first ancestor summary query
        RQPQuery parentQuery = RQPNode.getRQPQuery(aggr);
        if (aggr.getRollupAggregateNode()) {
	          
           // The grouping items used in the rollup summary query, not
           // that of the summary query specified in the ancestor query
           RQPDataItem item = (RQPDataItem)aggr.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
           // Selects footer grouping unless the item is a group body item of a non-last value set.
           boolean isForFooter = !item.isGroupBodyItemOfNonLastValueSet();
           List<V5DataItem> v5GroupingList = ProcessDataItemRefInValueSet.getGroupingItems(
        		item.getValueSet(), parentQuery, isForFooter); 
           return convertListV5DataItemToIXQEQueryNodeArray(
	              parentQuery.getRootRQPQuery(), (v5GroupingList));
        }

        // Assumes parentQuery has a parent query; a null default summary query yields no scope.
        RQPQuery rqpQuery = parentQuery.getParentRQPQuery();
        RQPSummaryQuery lowestSumQuery = rqpQuery.getDefaultSummaryQuery();
        if (lowestSumQuery == null) {
           return null;
        }

        return lowestSumQuery.getGroupingItems();
     }
     
     // convert Arraylist of V5DataItem to IXQEQueryNode[] groupingItems
    public static IXQEQueryNode[] convertListV5DataItemToIXQEQueryNodeArray(
           RQPQuery rqpQuery, List<V5DataItem> v5DataItemList) {
        IXQEQueryNode[] array = new IXQEQueryNode[v5DataItemList.size()];
        for (int i = 0; i < v5DataItemList.size(); i++) {
           V5DataItem v5DataItem = v5DataItemList.get(i);
           // An entry may be null if no RQP data item matches the name; such nulls are passed on
           // unchecked.
           array[i] = rqpQuery.getRQPDataItemByName(v5DataItem.getNameProperty());
        }

        return array;
     }
     
     // Look for any bound member instance reference below the given node
     // whose nearest enclosing standard aggregate is the same as the one
     // enclosing the node's parent.
     static boolean containsDetailExpression(IXQEQueryNode child) {
    	 // Compares against the standard aggregate enclosing the parent, so a reference is
    	 // "detail" only when no other standard aggregate lies between it and that level.
    	 IXQEQueryNode ancestorAggr = child.getParent().getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN);
    	 List<IXQEQueryNode> allV5BoundMI = child.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
    	 for (IXQEQueryNode b : allV5BoundMI) {
    		 if (ancestorAggr == b.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN)) {
    			 return true;
    		 }
    	 }
		return false;
     }
     
    /**
     * Property name marking an aggregate found to be a no-op. Its value is the string "true".
     */
    public static final String PROP_NOOP = "noop";
}
