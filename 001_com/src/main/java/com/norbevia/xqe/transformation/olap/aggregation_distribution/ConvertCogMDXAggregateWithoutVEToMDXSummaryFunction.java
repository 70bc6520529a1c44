/*
 * Rewrites a CogMDXAggregate node with exactly one child into an MDXSummaryFunction during pass
 * 28. passesNodeCondition returns false, rather than throwing, when the child categories are
 * invalid or no MDXQuery encloses the node. It also defers while the intersecting measures are
 * unresolved or while error cell decoration or measure intersection is still pending. apply marks
 * the group descendants to project details only and copies the detail-calc flag and intersecting
 * measures to the new node. When the old node carries an intersecting-measure rollup aggregate,
 * apply converts it into the summary type. Finally it swaps the new node into the parent.
 */
package com.norbevia.xqe.transformation.olap.aggregation_distribution;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXAggregate;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.MDXSummaryFunctionTypeEnum;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5RollupAggregateEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Converts CogMDXAggregate to MDXSummaryFunction when distribution is not required.
 * Otherwise, builds the distribution IIF construct.
 *
 */
public final class ConvertCogMDXAggregateWithoutVEToMDXSummaryFunction extends Transformation 
{
	
	public static final String PROP_DISTRIBUTION_PENDING = "PROP_DISTRIBUTION_PENDING";   
	
    /**
     * Constructor
     */
    public ConvertCogMDXAggregateWithoutVEToMDXSummaryFunction() 
    {
        mName = "Convert CogMDXAggregate to MDXSummaryFunction when aggregate distribution is not required. " +
    			"Otherwise, builds the distribution IIF construct.";
        // Pass 28 is shared with the two-child conversion and with distribution; the node
        // conditions decide which of them fires on a given node.
        mPassNumbers = new int[] { 28 };
        // CogMDXAggregate
        mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_AGGREGATE };
    }
    
    /**
     * applies the transformation
     */
    public void apply(IXQEQueryNode node_in, PlanningEnvironment env_in) 
    {
    	IXQENodeFactory factory = env_in.getNodeFactory();
    	CogMDXAggregate cmdxAggNode = (CogMDXAggregate)node_in;

        // CogMDXGroup descendants
        IXQEQueryNode[] cogMDXGroupNodes = node_in.getDescendantsOfType( OLAPNodeTypeEnum.COGMDX_GROUP, false );

        // Each CogMDXGroup found below the aggregate is switched to project details only before
        // the aggregate itself is replaced.
        for ( int i = 0; i < cogMDXGroupNodes.length; i++ ) 
        {
        	( (CogMDXGroup) cogMDXGroupNodes[i] ).setProjectDetailsOnly();
        }
        
        // MDXSummaryFunction
        MDXSummaryFunction mdxSummaryFunction = (MDXSummaryFunction)factory.createNode(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION);

        mdxSummaryFunction.setIsWithinDetailCalc( cmdxAggNode.isWithinDetailCalc() );
        
        mdxSummaryFunction.setIntersectingMeasures( cmdxAggNode.getIntersectingMeasures() );
        
        // A null rollup aggregate leaves the summary type as the factory created it. A non-null
        // one is mapped through convertRollupAggregateToMDXSummaryFunctionType.
        V5RollupAggregateEnum rollupAggregate = cmdxAggNode.getIntersectingMeasureRollupAggregate();
        if ( rollupAggregate != null )
        	mdxSummaryFunction.setSummaryType( MDXSummaryFunctionTypeEnum.
        			convertRollupAggregateToMDXSummaryFunctionType( rollupAggregate ) );

        // The exchange comes last, so every property is already set on the replacement when it
        // enters the tree.
        node_in.getParent().exchangeChildNode( node_in, mdxSummaryFunction, true );
    }
    
    /**
     * Node conditions:
     * 1) The child categories must be valid and the node must be within a MDXQuery node.
     * 2) The node must have a single child.
     * 3) Error cell decoration, intersection with measures and aggregate
     *    distribution must not be pending.
     */
    public boolean passesNodeCondition(IXQEQueryNode node_in, PlanningEnvironment env_in) 
    {
        XQETrace trace = env_in.getTrace();
        
        // Unlike the two-child conversion, invalid categories fail the condition quietly here
        // instead of throwing.
        if ( !node_in.validateChildCategories() )
        {
        	traceNodeCondition(false, "The child nodes of the target CogMDXAggregate node are invalid.", trace);
        	return false;
        }
        
        MDXQuery qNode = (MDXQuery)node_in.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        if( qNode == null )
        {
            traceNodeCondition(false, "The node is not within a MDXQuery node.", trace);
            return false;  
        }
        
        // Exactly one child is required; zero or two children lead to the "can not be converted"
        // trace.
        boolean bPass = node_in.getNumberChildren() == 1;
        String msgStr = null;

        if ( bPass )
		{
			MDXCalculatedMemberDefinition ancestorCalcDef = 
				(MDXCalculatedMemberDefinition) node_in
						.getAncestorOfType( OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION );

			CogMDXAggregate cogMDXAggregate = ( (CogMDXAggregate) node_in );
			
			// There is no explicit-measure-context test here. Any aggregate inside a projected
			// calculated member definition, in a query that projects measures, with no
			// intersecting measures yet, is deferred.
			if ( ancestorCalcDef != null &&
					qNode.getHierarchyInfo().projectsMeasures() &&
					qNode.getProjectedReferences( ancestorCalcDef ).size() > 0 &&
					cogMDXAggregate.getIntersectingMeasures().isEmpty() )
			{
				traceNodeCondition(
						false,
						"The MDXQuery ptojectes measures and the 'intersectingMeasures' property have not been se yet.",
						trace);
				return false;
			}
	           
			// Error cell decoration takes priority; measure intersection is checked only after it
			// reports nothing pending.
			if ( InsertErrorCellUpdateDecorationForNoneRollup.nodeCondition( node_in, null ) )
	        {
	        	bPass = false;
				msgStr="Insert error cell update decoration is required first.";
	        }
	        else
			{
				// Every single-child aggregate goes through the intersection check here, because
				// the IIF and constant exemption of the two-child conversion does not apply.
				if( IntersectCogMDXAggreagateWithMeasures.nodeCondition( qNode, node_in, null ))
				{
					bPass = false;
					msgStr="Intersection with measures is required first.";
				}
				else
				{
					if( DistributeMDXSummaryFunction.nodeCondition( qNode, node_in, null) )
					{
						msgStr="Aggregate distribution is required first.";
						bPass = false;
					}
					else
					{
						msgStr = "The CogMDXAggregate can be converted to a MDXSummaryFunction.";
					}
				}
			}
        }
        else
        {
            // Only the count check failed at this point, so none of the dependency checks were
            // run.
            msgStr = "The CogMDXAggregate can not be converted to a MDXSummaryFunction.";
        }
        
        traceNodeCondition(bPass, msgStr, trace);
        
        return bPass;
    }
}
