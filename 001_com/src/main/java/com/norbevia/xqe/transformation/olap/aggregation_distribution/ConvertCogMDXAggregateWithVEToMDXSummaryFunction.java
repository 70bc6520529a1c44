/*
 * Rewrites a CogMDXAggregate node that has two children into an MDXSummaryFunction, but only once
 * no other rewrite of that node is still pending. passesNodeCondition is the gate: it needs an
 * enclosing MDXQuery and exactly two children, and then it asks the static checks of
 * InsertErrorCellUpdateDecorationForNoneRollup, IntersectCogMDXAggreagateWithMeasures and
 * DistributeMDXSummaryFunction whether they still have work to do. apply marks the group
 * descendants to project details only and builds the replacement node, carrying over the
 * detail-calc flag and the intersecting measures. It then swaps the replacement into the parent
 * and applies the measure rollup aggregate when the new node holds two children.
 */
package com.norbevia.xqe.transformation.olap.aggregation_distribution;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXAggregate;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Converts CogMDXAggregate to MDXSummaryFunction when distribution is not required.
 *
 */
public class ConvertCogMDXAggregateWithVEToMDXSummaryFunction extends Transformation
{
    /**
     * Constructor
     */
    public ConvertCogMDXAggregateWithVEToMDXSummaryFunction()
    {
        mName = "Converts CogMDXAggregate to MDXSummaryFunction when aggregate distribution is not required.";
        // Pass 28 is shared with the other CogMDXAggregate rewrites in this package. Each
        // condition below defers while another rewrite still applies, so the rewrites do not
        // compete for the same node.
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

    	// The groups are switched to project details only before the aggregate is replaced,
    	// because after the exchange the old node is no longer in the tree.
    	for ( int i = 0; i < cogMDXGroupNodes.length; i++ )
    		((CogMDXGroup)cogMDXGroupNodes[i]).setProjectDetailsOnly();
    	
        // MDXSummaryFunction
        MDXSummaryFunction mdxSummaryFunction = (MDXSummaryFunction) factory
                .createNode( OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION );
        
        // State read from the old node has to be copied now, because the exchange below takes the
        // old node out of the tree.
        mdxSummaryFunction.setIsWithinDetailCalc( cmdxAggNode.isWithinDetailCalc() );
        
        mdxSummaryFunction.setIntersectingMeasures( cmdxAggNode.getIntersectingMeasures() );
        
        node_in.getParent().exchangeChildNode( node_in, mdxSummaryFunction, true );
    
        // The rollup aggregate is applied only when the new node holds exactly two children after
        // the exchange; with any other count the node is left as exchanged.
        if( mdxSummaryFunction.getNumberChildren() == 2)
        {
            mdxSummaryFunction.applyMeasureRollupAggregate(factory);
        }
    }

    /**
     * Node conditions:
     * 1) The node must be within a MDXQuery node and have 2 children.
     * 2) Error cell decoration, intersection with measures and aggregate
     *    distribution must not be pending.
     */
    public boolean passesNodeCondition(IXQEQueryNode node_in, PlanningEnvironment env_in)
    {
    	// Invalid child categories stop planning with an exception, not with a failed condition.
    	node_in.throwOnInvalidChildCategories();
    	
        XQETrace trace = env_in.getTrace();      
        boolean bPass = false;
        String msgStr = null;
        
        MDXQuery qNode = (MDXQuery)node_in.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        if( qNode == null )
        {
            bPass = false;
            traceNodeCondition(bPass, "The node is not within a MDXQuery node.", trace);
            return bPass;  
        }
        
        // Any count other than two skips the dependency checks and ends with the "can not be
        // converted" trace.
        bPass = node_in.getNumberChildren() == 2;
 
        if (bPass)
		{
			MDXCalculatedMemberDefinition ancestorCalcDef = 
				(MDXCalculatedMemberDefinition) node_in
						.getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);

			CogMDXAggregate cogMDXAggregate = ((CogMDXAggregate) node_in);

			// This defers conversion while the intersecting measures are still unresolved. It
			// applies to an aggregate with no explicit measure context, inside a calculated member
			// definition that the query projects, in a query that projects measures, with an empty
			// intersecting-measure list. In that case it returns false at once without reaching
			// the later checks.
			if ( !cogMDXAggregate.hasExplicitMeasureContext() &&
					ancestorCalcDef != null &&
					!qNode.getProjectedReferences(ancestorCalcDef).isEmpty() &&
					qNode.getHierarchyInfo().projectsMeasures() &&
					cogMDXAggregate.getIntersectingMeasures().isEmpty())
			{
				traceNodeCondition(
						false,
						"The node is a projected cogMDXAggregate which is not referencing a measure. "+
						"The measures intersecting with it have not been resolved yet.",
						trace);
				return false;
			}
			else
			{
				// The checks run in a fixed order: error cell decoration, then measure
				// intersection, then distribution. The first pending step decides the trace
				// message. Passing null means no trace text is collected from these static checks.
				if (  InsertErrorCellUpdateDecorationForNoneRollup.nodeCondition( node_in, null ) )
				{
					msgStr="Insert error cell update decoration is required first.";
					bPass = false;
				}
				else if( nodeRequiresIntersectionWithMeasure( node_in ) &&
						IntersectCogMDXAggreagateWithMeasures.nodeCondition( qNode, node_in, null ) )
				{
					bPass = false;
					msgStr="Intersection with measures is required first.";
				}
				else if( DistributeMDXSummaryFunction.nodeCondition( qNode, node_in, null) )
				{
					msgStr="Aggregate distribution is required first.";
					bPass = false;
				}
				else
				{
					msgStr="The CogMDXAggregate can be converted to a MXSummaryFunction.";
				}
			}
        }
        else
        {
            msgStr = "The CogMDXAggregate can not be converted to a MDXSummaryFunction.";
        }
        traceNodeCondition(bPass, msgStr, trace);
       
        return bPass;
    }
    
	/**
	 * Returns true unless the second child is a numeric IIF or a numeric constant, so those two
	 * kinds skip the intersection check. It reads child 1, so the caller only uses it after the
	 * two-child count has passed.
	 */
	private boolean nodeRequiresIntersectionWithMeasure(IXQEQueryNode node) {
		return !node.getChild(1).isOfCategory(
				OLAPNodeTypeEnum.MDX_NUMERIC_IIF) &&
			   !node.getChild(1).isOfCategory(
					   OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT);
	}
}
