package com.norbevia.xqe.transformation.olap.slicer_detailfilter.application;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Flags on a member detail filter node whether aggregation is required for it in its query.
 */
public final class FlagApplyAggrForMDFToQuery extends Transformation
{   

    /**
     * Default Constructor.
     */
    public FlagApplyAggrForMDFToQuery()
    {
        mName = "Flag Apply Aggregation For Member Detail Filter To Query.";
        mPassNumbers = new int [] { 18 };
        // Handles both 1093 and 1094 filter nodes; bMDF below tells them apart.
        mTypes = new int[] { OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY, OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_UNREF_HIERARCHY };
    }

    /** Method to apply the transformation to a node. */
    public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {
        MDXQuery mdxQuery = ( MDXQuery ) node.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY );
        
        // Assumes the filter's first child has a second child that is a set; its levels decide
        // whether aggregation is needed.
        MDXLevelInfo mdfLevelInfo = ( ( AbstractMDXSet ) node.getChild( 0 ).getChild( 1 ) ).getLevelInfo();
        boolean bMDF = node.getType() == OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY;
        
        // Check if the filter's levels require aggregation in the query.
        boolean bAggrRequired = DFSLAggrUtil.isAggrRequiredForMDF( mdxQuery, mdfLevelInfo, bMDF );        
        
        if( bAggrRequired )
        {
            // Always set to TRUE or FALSE, never left null, so the VDF pass, which waits for a
            // non-null value, can then run.
            node.setPropertyValue( "AggregationRequired", Boolean.TRUE );
        }
        else
        {
            node.setPropertyValue( "AggregationRequired", Boolean.FALSE );
        }
    }

    /** Checks if the transformation should apply to a node. */
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment )
    {
        XQETrace trace=environment.getTrace();
        
        // Check that the node has not already been flagged as necessitating aggregation in its
        // query.
        if( node.getPropertyValue( "AggregationRequired" ) != null )
        {
            traceNodeCondition( false, "The AggregationRequired property has already been set on the target " +
                                       "detail filter node.", trace);
            return false;            
        }
        
        IXQEQueryNode mdxQuery = node.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY );
        
        // Check that all edge filtering for detail filters has been applied.
        boolean allProcessed = DFSLAggrUtil.isAllDFEdgeFiltertingApplied( mdxQuery );
        if( !allProcessed )
        {
            traceNodeCondition( false, "There are still TNodeApplyMDFOnSingleHierarchyToSet, TNodeApplyVDFToSet, " +
                                       "or TNodeApplyORdMDFsOnDiffHiersToSet nodes in the query that must be " +
                                       "processed before this transformation can be applied.", trace);
            return false;
        }
        
        traceNodeCondition( true, "The AggregationRequired property has not yet been set on the target " +
                                  "detail filter node.", trace);
        return true;
    }
}
