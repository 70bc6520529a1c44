/*
 * Replaces a two-child CogMDXAggregate with the expression produced by distributing the aggregate
 * through its second child, when that child's rollup aggregate is CALCULATED or UNDEFINED. The
 * static nodeCondition holds the whole test. passesNodeCondition calls it with a buffer to collect
 * trace text, and the two conversion transformations call it with null to defer until distribution
 * has run. apply takes the solve order from the enclosing calculated member definition, or the
 * maximum when there is none. It passes that order to the child's distributeCogMDXAggregate and
 * swaps the result into the parent.
 */
package com.norbevia.xqe.transformation.olap.aggregation_distribution;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNumericValueExpression;
import com.norbevia.xqe.ast.olap.AbstractMDXValueExpression;
import com.norbevia.xqe.ast.olap.CogMDXAggregate;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5Exp.V5RollupAggregateEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Transformation to distribute a CogMDXAggregate node through the numeric value
 * expression of its second child when that child's rollup aggregate is
 * calculated or undefined.
 * 
 */
public class DistributeMDXSummaryFunction extends Transformation
{

    /**
     * Constructor
     */
    public DistributeMDXSummaryFunction()
    {
        mName = "Distribute MDXSummaryFunction through numeric value expression when needed.";
        mPassNumbers = new int[] { 28 };
        // CogMDXAggregate
        mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_AGGREGATE };
    }

    /**
     * calls the abstract node's distribute function
     */
    public void apply( IXQEQueryNode node_in, PlanningEnvironment env_in )
    {
        IXQENodeFactory factory = env_in.getNodeFactory();
        CogMDXAggregate cogMDXAggr = (CogMDXAggregate) node_in;

        // The cast assumes the condition has already confirmed a second child that is a numeric
        // value expression.
        AbstractMDXNumericValueExpression numValExpr = 
            (AbstractMDXNumericValueExpression) cogMDXAggr.getChild( 1 );

        MDXCalculatedMemberDefinition definition = 
            (MDXCalculatedMemberDefinition) node_in.getAncestorOfType( OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION );
    
        //default the solve order to be maximum 
        int solveOrder = SolveOrderUtil.getMaxV5SolveOrder();
    
        // An enclosing definition's solve order replaces the maximum default; outside any
        // definition the maximum is used.
        if ( definition != null)
        {
            solveOrder = definition.getSolveOrder();
        }

        // The list starts empty for this top-level call and is handed to the distribution together
        // with the factory.
        List<AbstractMDXMember> contextMembers = new ArrayList<AbstractMDXMember>();

        AbstractMDXValueExpression newNumValExpr = numValExpr.distributeCogMDXAggregate( 
                cogMDXAggr, solveOrder, contextMembers, factory );
        
    	// A null distribution result is an internal error, so the aggregate is never left
    	// exchanged with null.
    	if ( newNumValExpr == null )
    	{
    		node_in.throwInternalError( "" );
    	}
        cogMDXAggr.getParent().exchangeChildNode( cogMDXAggr, newNumValExpr );
    }

    /**
     * The node must be within a MDXQuery node.
     * The CogMDXAggregate node must have 2 children.
     * Intersection with measures must have happened and the second child's
     * rollup aggregate must be calculated or undefined.
     */
    public boolean passesNodeCondition( IXQEQueryNode node_in, PlanningEnvironment env_in )
    {
        XQETrace trace = env_in.getTrace();
        // Invalid child categories throw before the MDXQuery lookup, so a malformed node never
        // reaches nodeCondition.
        node_in.throwOnInvalidChildCategories();
        
        boolean bPass = false;
        // nodeCondition appends its reason to this buffer, and the buffer's text becomes the trace
        // message.
        StringBuilder traceMsg = new StringBuilder();

        MDXQuery mdxQuery = (MDXQuery) node_in.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY );

        if ( mdxQuery == null )
        {
            // The missing-MDXQuery message is built in the same buffer; nodeCondition is not
            // called in this case.
            traceMsg.append("The node is");
            traceMsg.append(" ");
            traceMsg.append("not");
            traceMsg.append(" ");
            traceMsg.append("within a MDXQuery node.");
            traceNodeCondition( false, traceMsg.toString(), trace );  
            
            return false;
        }
        
 
        bPass = nodeCondition(mdxQuery, node_in, traceMsg);
        
        traceNodeCondition( bPass, traceMsg.toString(), trace );

        return bPass;
    }
    
    /**
     * The node must be a CogMDXAggregate. A null traceMsg suppresses every append, which is how
     * the conversion transformations call it silently. With one child it returns false; with any
     * other count it reads child 1, so at least two children are assumed.
     */
    static boolean nodeCondition(
    		MDXQuery mdxQuery,
			IXQEQueryNode node_in,
			StringBuilder traceMsg)
	{
		boolean bPass;
		
    	String aggrDistributionNotRequired = "Aggregate distribution is not required.";

        // A single child means there is nothing to distribute through, so distribution is reported
        // as not required.
        if( node_in.getNumberChildren() == 1 )
        {
        	if ( traceMsg != null )
        	{
        		traceMsg.append( aggrDistributionNotRequired );
        	}
        	
            return false;
        }
        
        bPass = true;
		CogMDXAggregate cogMDXAggregate = ( (CogMDXAggregate) node_in );
		
		AbstractMDXValueExpression valueExpr = 
			( (AbstractMDXValueExpression) cogMDXAggregate.getChild(1) );
		
		// The hierarchy info is resolved from the second child itself and shows whether that
		// expression already projects measures.
		MDXHierInfo secondChildHierInfo = valueExpr.getResolvedHierarchyInfo( valueExpr );
		
		boolean hasMeasureValueExpr = secondChildHierInfo.projectsMeasures();
		
		// This defers when the child projects no measures, the query does project measures, and no
		// intersecting measures have been recorded. It returns false without checking the rollup
		// aggregate.
		if ( !hasMeasureValueExpr &&
				mdxQuery.getHierarchyInfo().projectsMeasures() &&
				cogMDXAggregate.getIntersectingMeasures().isEmpty() )
		{
			if ( traceMsg != null )
			{
				traceMsg.append( "Node's second child has no measures. " );
				traceMsg.append( "The MDXQuery projectes measures and the " );
				traceMsg.append( "'intersectingMeasures' property have not been set yet.");
			}
			
			return false;
		}
		
		//      Make sure the intersection with measure has happened
		if ( IntersectCogMDXAggreagateWithMeasures.nodeCondition( mdxQuery, node_in, null ) )
		{
			// Pending intersection blocks distribution, so the intersection rewrite always runs
			// before this one on the same node.
			bPass = false;
			
            if ( traceMsg != null )
            	traceMsg.append( "Intersection with measures is required first." );						
		}
		else
		{
			// Only CALCULATED or UNDEFINED require distribution. For example, a second child whose
			// rollup aggregate is CALCULATED passes, while any other value fails with the "does
			// not require" message.
			V5RollupAggregateEnum rollupAggregate = ( (AbstractMDXNode) node_in.getChild(1) ).getRollupAggregate();
		
			bPass = ( ( rollupAggregate == V5RollupAggregateEnum.CALCULATED ) ||
				( rollupAggregate == V5RollupAggregateEnum.UNDEFINED )
			);

            if ( traceMsg != null )
            {
    			if ( bPass )
    			{
    				traceMsg.append( "Aggregate distribution is required" );					
    			}
    			else
    			{
    				traceMsg.append( "The AbstractMDXNumericValueExpression child does not require aggregate distribution." );
    			}
            }
		}
		
		// A true result also makes both conversion transformations defer on this node until apply
		// here has replaced it.
		return bPass;
	}
}
