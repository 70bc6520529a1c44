/*
 * Resolves data item references inside a summary filter in pass 19, and repeats until no data item
 * descendants remain. For each data item under the filter, getAggregateExpressionFromV5DataItem
 * picks a detail context, an aggregate expression or a rollup expression. The choice depends on
 * where the reference sits (for/at clause or summary function), on the query's auto-summary
 * setting, on whether the filter was converted from a detail filter, and on the item's aggregate
 * and rollup properties. A copy of the chosen expression replaces the reference, and summary scope
 * properties are then set on its summary functions. If no aggregate remains afterwards, the filter
 * is turned into a detail filter of the root query.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.SummaryFilters;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSummaryFilterList;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5SummaryFilter;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5AggregateEnum;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ApplyRollupAggregate;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ExpressionAnalyzer;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.List;

public class ResolveDataItemReferenceInSummaryFilter extends RQPTransformation
{
    public ResolveDataItemReferenceInSummaryFilter()
    {
        mName = "ResolveDataItemReference for Summary Filter.";
        mPassNumbers = new int[] { 19 };
        mTypes = new int[] { V5NodeTypeEnum.SUMMARYFILTER };
        // Repetition is bounded by passesNodeCondition, which rejects a filter once it has no data
        // item descendants left.
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
    }

    @Override
    public void apply(IXQEQueryNode oNode, PlanningEnvironment oEnv)
    {
        // The list is taken once, before any exchange changes the filter's subtree.
        IXQEQueryNode[] rgoDataItemRefUnderFilter = oNode.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, false);
        for (int j = 0; j < rgoDataItemRefUnderFilter.length; j++)
        {
            V5DataItem oDI = (V5DataItem) rgoDataItemRefUnderFilter[j];

            IXQEQueryNode newAggExpression = getAggregateExpressionFromV5DataItem(oDI, oNode, oEnv);
            // The reference is replaced by a node built by the node factory's deep copy, not by
            // the data item's own expression node.
            oDI.exchange(newAggExpression);
        }

        // This check runs only after every reference is replaced; if no substituted expression
        // holds an aggregate, the filter becomes a detail filter.
        if (!RQPUtilities.hasAggregateInExpression(oNode))
        {
            // convert SF to DF
            convertSummaryFilterToDetailFilter(oEnv, (V5SummaryFilter) oNode);
        }
    }

    /**
     * Moves the filter's child 0 expression into a new detail filter and copies over the original
     * expression. The new filter is added to the root query's detail filter list, then the summary
     * filter is detached, and its list is detached too if that left it empty.
     */
    private void convertSummaryFilterToDetailFilter(PlanningEnvironment oEnv, V5SummaryFilter oSummaryFilter) 
    {
        V5DetailFilter v5DetailFilter = (V5DetailFilter) oEnv.getNodeFactory().createNode(V5NodeTypeEnum.DETAILFILTER);
        // Only the first child is moved, so the condition is expected to be child 0 of the summary
        // filter.
        IXQEQueryNode oOriginalFilterExpn = oSummaryFilter.getChild(0);
        oOriginalFilterExpn.detach();
        v5DetailFilter.addChild(oOriginalFilterExpn);
        
        //set the original expression for the new V5DetailFilter
        v5DetailFilter.setOriginalExpression(oSummaryFilter.getOriginalExpression());
        
        //locate the summary filter list as the parent of oSummaryFilter and add the newly generated
        //V5DetailFilter to the detail filters of the root query.
        RQPSummaryFilterList sFilterList = (RQPSummaryFilterList) (oSummaryFilter.getParent());
        sFilterList.getRootRQPQuery().addToDetailFilterList(oEnv, v5DetailFilter);        
        
        // Detach the original SummaryFilter
        oSummaryFilter.detach();
        // Once the last filter is gone the list itself is detached, so no empty summary filter
        // list is left behind by this conversion.
        if (sFilterList.getNumberChildren() == 0)
            sFilterList.detach();
    }

	/**
	 * Tests run in this order: a for/at clause gives the detail context. If a rollup is usable, a
	 * reference inside a summary function gets the aggregate (with auto summary) or the detail
	 * context, and any other reference gets the rollup expression. Otherwise a reference inside a
	 * summary function gets the aggregate if it is projected and not converted, else the detail
	 * context. In every remaining case several rules apply, and the scope is decided after
	 * copying.
	 */
	private IXQEQueryNode getAggregateExpressionFromV5DataItem( V5DataItem v5DataItem, IXQEQueryNode oNode, PlanningEnvironment oEnv ) 
	{
        IXQEQueryNode oAggregateDetailExpression = null;
        // The cast relies on the summary filter sitting directly under a summary filter list.
        RQPSummaryFilterList sfList = (RQPSummaryFilterList)oNode.getParent();
        boolean autoSummary = getAutoSummary( sfList );
        boolean isUnderSummaryFunction = isUnderSummaryFunction( v5DataItem );
        boolean applyDefaultSummaryScope = false;
        boolean needToDetermineAggregateScope = false;

        if ( isUnderFOROrATClause( v5DataItem ) )
        {
        	// for and at clauses use the detail context of the data item
            oAggregateDetailExpression = v5DataItem.getDetailContext( oEnv );
        }
        else if ( canUseRollupExpression( v5DataItem, oNode ) )
        {
        	if ( isUnderSummaryFunction )
        	{
        		if ( autoSummary )
        		{
            		oAggregateDetailExpression = v5DataItem.getAggregateExpression( oEnv );
            		applyDefaultSummaryScope = true;
        		}
        		else
        		{
                	oAggregateDetailExpression = v5DataItem.getDetailContext( oEnv );
        		}
        	}
        	else
        	{
                oAggregateDetailExpression = getRollupExpression( v5DataItem, oNode, oEnv );
        	}
        }
        else if ( isUnderSummaryFunction )
        {
        	// Example: a projected item inside a summary function, in a filter that was not
        	// converted from detail, gets its aggregate expression plus default summary scope; if
        	// the filter came from a detail filter, it gets the plain detail context instead.
        	if ( v5DataItem.getIsProjected() && !isConvertedFromDetail( oNode ) )
        	{
        		oAggregateDetailExpression = v5DataItem.getAggregateExpression( oEnv );
        		applyDefaultSummaryScope = true;
        	}
        	else
        	{
        		oAggregateDetailExpression = v5DataItem.getDetailContext(oEnv);
        	}
        }
        else 
        {
        	// The property is compared as an exact string, and it must be non-null or equals is
        	// never reached.
        	boolean rollupNone = v5DataItem.getRollupAggregateProperty().equals( "none" );
        	if ( ( ! autoSummary ) && rollupNone )
		    {
        		// if the outer query has autoSummary=FALSE and there is no rollup aggregate,
        		// we need the detail expression
        		oAggregateDetailExpression = v5DataItem.getDetailContext( oEnv );
		    }
        	else if ( isConvertedFromDetail( oNode ) && ( ! autoSummary || ! ( (V5SummaryFilter)oNode ).getPostAutoAggregation() ) )
        	{
        		// oNode used to be a detail filter and has been converted into a SF.
        		// It should use the detail context of its referenced dataitem.
        		oAggregateDetailExpression = v5DataItem.getDetailContext( oEnv );
        	}
        	// no need to generate default aggregate if it is aggregate=none and rollupAggregate=none
        	else if ( v5DataItem.getIsProjected() && ! isConvertedFromDetail( oNode ) &&
        			  v5DataItem.getAggregateProperty().equals( "none" ) && rollupNone )
        	{
        		// With both aggregate and rollup aggregate set to none, the detail context is used
        		// and no default aggregate is generated.
        		oAggregateDetailExpression = v5DataItem.getDetailContext( oEnv );
        	}
        	else
        	{
        		oAggregateDetailExpression = v5DataItem.getAggregateExpression( oEnv );
        	}
        	// Every outcome of this final branch is passed through determineAggregateScope after
        	// copying.
        	needToDetermineAggregateScope = true;
        }
        
        // Scope properties are set on this copy, so the data item's stored expression does not
        // receive them.
        IXQEQueryNode newNode = oEnv.getNodeFactory().deepCopyNode( oAggregateDetailExpression );
        if ( applyDefaultSummaryScope )
        {
        	setDefaultSummaryScope( newNode ); 
        }
        if ( needToDetermineAggregateScope )
        {
        	determineAggregateScope( v5DataItem, oNode, newNode );
        }
        return newNode;
    }
	
	/**
	 * A stored originalAutoSummary property on the filter's query takes precedence over the
	 * query's current flag. For example, if the flag reads false but originalAutoSummary is true,
	 * the result is true.
	 */
	private boolean getAutoSummary( RQPSummaryFilterList sfList )
    {
		boolean autoSummary = true;
		RQPQuery query = RQPNode.getRQPQuery( sfList );
		Boolean origAutoSummary =query.getBooleanPropertyValue( "originalAutoSummary" );
        if ( origAutoSummary != null )
        {
        	autoSummary = origAutoSummary;
        }
        else
        {
        	autoSummary  = query.isAutoSummaryTRUE();
        }
		return autoSummary;
    }

	/**
	 * Only the direct parent is checked, so a data item nested deeper below a break or at clause
	 * gives false.
	 */
	private boolean isUnderFOROrATClause( V5DataItem dataItemReference ) 
    {
        IXQEQueryNode parentNode = dataItemReference.getParent();
        if (parentNode != null)
        {
			int parentNodeType = parentNode.getType();
			return parentNodeType == V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE || parentNodeType == V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_AT_CLAUSE;
        }
        return false;
    }
	
    /**
     * Walks value sets in document order and returns the referenced data item name of the first
     * match. A value set matches when its reference equals the item's name, or when its first
     * group body holds a data item ref with that name. Returns null if no value set matches.
     */
    private String findContextLevel(IXQEQueryNode v5DataItem, RQPQuery rootQuery) 
    {
    	String v5DIName = ((V5DataItem)v5DataItem).getNameProperty();

    	// let's look for the dataitem in the value sets 	
    	List<IXQEQueryNode> valueSets = rootQuery.getDescendantsOfTypeOrdered(V5NodeTypeEnum.VALUESET, false);
    	for( IXQEQueryNode valueSet : valueSets )
    	{
    		String refDataItem = ((V5ValueSet)valueSet).getRefDataItemProperty();
    		// skip value sets without a referenced data item
    		if ( refDataItem == null )
    		{
    			continue;
    		}
    		if ( v5DIName.equals( refDataItem ) )
    		{
    			return refDataItem;
    		}
    		// Only the first group body of a value set is searched.
    		IXQEQueryNode[] groupBody = valueSet.getChildrenOfType(V5NodeTypeEnum.GROUPBODY);
    		if ( groupBody.length == 0 )
    		{
    			continue;
    		}
    		if ( findDataItemRef( v5DIName, groupBody[0].getChildren() ) )
    		{
    			return refDataItem;
    		}
    	}
		return null;
	}
    
    /**
     * Each child is cast to V5DataItemRef, so the group body is expected to hold only data item
     * refs.
     */
    private boolean findDataItemRef( String name, IXQEQueryNode[] dataItemRefs )
    {
		for( IXQEQueryNode dataItemRef : dataItemRefs )
		{
			String diName = ((V5DataItemRef)dataItemRef).getDataItemRefProperty();
			if ( name.equals( diName ) )
			{
				return true;
			}
		}
		return false;
    }

    /**
     * Summary functions nested in another summary function are skipped. Only outer ones without a
     * for clause, and not already marked for default scope, receive the context level.
     */
    private void setContextLevelOnSummaryFunctions( String contextLevel, IXQEQueryNode expression )
    {
		IXQEQueryNode[] summaryFunctions = ExpressionAnalyzer.getSummaryFunctions( expression );
		for( IXQEQueryNode sf : summaryFunctions )
		{
			// skip summary functions nested inside another summary function
			if ( sf.getAncestorOfType( V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN ) != null )
			{
				continue;
			}
			V5AggregateFunction summaryFunc = (V5AggregateFunction)sf;
			// A function already marked by setDefaultSummaryScope keeps that mark and gets no
			// context level.
			if ( summaryFunc.getForClause() == null
			&&   summaryFunc.getPropertyValue( "applyDefaultSummaryScope" ) == null )
			{
				summaryFunc.setPropertyValue( "contextLevel", contextLevel );
			}
		}
    }
    
    /**
     * Marks each summary function without an explicit for clause, nested ones included, to use the
     * default summary scope.
     */
    private void setDefaultSummaryScope( IXQEQueryNode expression )
    {
		IXQEQueryNode[] summaryFunctions = ExpressionAnalyzer.getSummaryFunctions( expression );
		for( IXQEQueryNode sf : summaryFunctions )
		{
			V5AggregateFunction summaryFunc = (V5AggregateFunction)sf;
			if ( summaryFunc.getForClause() == null )
			{
				summaryFunc.setPropertyValue( "applyDefaultSummaryScope", true );
			}
		}
    }
    
    /**
     * Non-projected items get no scope properties. Projected items whose aggregate or rollup
     * aggregate is none get default scope. Otherwise, when the rollup is automatic or calculated
     * and a value set in the parent of the filter's query matches, that level is pinned on the
     * summary functions.
     */
    private void determineAggregateScope( V5DataItem v5DataItem, IXQEQueryNode summaryFilterNode, IXQEQueryNode unwoundExpr )
    {
    	if ( v5DataItem.getIsProjected() )
		{
			if ( v5DataItem.getAggregateProperty().equals( "none" )
			||   v5DataItem.getRollupAggregateProperty().equals( "none" ) )
			{
				setDefaultSummaryScope( unwoundExpr );
				return;
			}
    		RQPQuery rootQuery = RQPNode.getRQPQuery( summaryFilterNode ).getParentRQPQuery();
    		String contextLevel = findContextLevel( v5DataItem, rootQuery );	
    		if ( contextLevel != null 
    		&&	( v5DataItem.getRollupAggregateProperty().equals( "automatic" ) 
    		||	  v5DataItem.getRollupAggregateProperty().equals( "calculated" ) ) )
    		{
        		setContextLevelOnSummaryFunctions( contextLevel, unwoundExpr );
    		}
		}
    }

    /**
     * A rollup expression is allowed only for a projected item whose rollup aggregate is a
     * standard aggregate, in a filter not converted from a detail filter.
     */
    private boolean canUseRollupExpression( V5DataItem v5DataItem, IXQEQueryNode oNode )
    {
    	if ( isConvertedFromDetail( oNode ) )
    	{
    		return false;
    	}
    	if ( ! v5DataItem.getIsProjected() )
    	{
    		return false;
    	}
    	if ( ! V5AggregateEnum.isStandardAggregate( v5DataItem.getRollupAggregateProperty() ) )
    	{
    		return false;
    	}
		return true;
    }
    
    /**
     * Only the Boolean.TRUE instance counts; null or any other value gives false.
     */
    private boolean isConvertedFromDetail( IXQEQueryNode oNode )
    {
        Object o = oNode.getPropertyValue( "convertedFromDetail" );
        return ( o == Boolean.TRUE );
    }

    /**
     * Only the first entry returned for analytic, moving/running and summary function ancestors
     * decides the result, so a summary function later in that array does not count.
     */
    private boolean isUnderSummaryFunction( V5DataItem v5DataItem )
    {
        IXQEQueryNode[] aggregateAncestors = v5DataItem.getAncestorsOfTypes( new int[] { V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN, V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN, V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN } );
        if ( aggregateAncestors.length > 0 && aggregateAncestors[0].getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN )
        {
        	return true;
        }
    	return false;
    }

    /**
     * The item's stored rollup expression is used when present; otherwise one is generated from
     * the rollup aggregate property against the parent of the filter's query.
     */
    private IXQEQueryNode getRollupExpression( V5DataItem v5DataItem, IXQEQueryNode node, PlanningEnvironment oEnv )
    {
    	IXQEQueryNode rollupExpression = v5DataItem.getRollupExpression();
    	if ( rollupExpression == null )
    	{
    		RQPQuery rootQuery = RQPNode.getRQPQuery( node ).getParentRQPQuery();
			String rollupAggregate = v5DataItem.getRollupAggregateProperty();
			rollupExpression = ApplyRollupAggregate.generateRollupAggrExpr( oEnv, rootQuery, v5DataItem, rollupAggregate, null );
    	}
    	return rollupExpression;
    }
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment oEnv )
    {
        if (!super.passesNodeCondition(node, oEnv))
            return false;

        XQETrace trace = oEnv.getTrace();
        // A filter with no data item left counts as resolved, which ends the unlimited repetition
        // for it.
        if(!node.hasDescendantOfType( V5NodeTypeEnum.DATAITEM, false ))
        {
            traceNodeCondition( false, "The SummaryFilter has been resolved", trace );
           return false;
        }

        return true;
    }

}
