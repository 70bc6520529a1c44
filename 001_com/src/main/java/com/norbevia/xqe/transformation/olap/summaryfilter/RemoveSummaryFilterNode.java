/*
 * Removes summary filter and member summary filter nodes from the query plan once their work is
 * done. The node condition allows removal only after the target node is marked
 * SummaryFilterDistributed, every other summary filter node of either type under the same MDX
 * query carries that mark too, and no apply-summary-filter-to-set transformation nodes of either
 * kind remain; apply then detaches the target.
 */
package com.norbevia.xqe.transformation.olap.summaryfilter;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public final class RemoveSummaryFilterNode extends Transformation
{
    /**
     * Constructor.
     */
    public RemoveSummaryFilterNode( ) {
        super( );
        this.mName = "Remove Summary Filter Transformation Nodes.";
        this.mPassNumbers = new int[] { 17 };
        // Runs in pass 17, the same pass as the transformation that distributes summary filters,
        // so the property checks in the node condition, not the pass number, keep removal after
        // distribution.
        this.mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_SUMMARYFILTER, OLAPNodeTypeEnum.COGMDX_MEMBER_SUMMARYFILTER };
    }
    
    /**
     * Simply remove the node.
     */
    @Override
    public void apply(final IXQEQueryNode node, PlanningEnvironment planningEnv)
    {
        node.detach();
    }

    @Override
    public boolean passesNodeCondition( final IXQEQueryNode node, PlanningEnvironment planningEnv)
    {
        XQETrace trace = planningEnv.getTrace();
        
        // The distribution step sets this flag as its last action, so its absence means the filter
        // has not yet been pushed onto its scoped sets.
        if (node.getPropertyValue("SummaryFilterDistributed") != Boolean.TRUE) {
            traceNodeCondition(false, 
                               "The target node has not yet been distributed to the MDXQuery.",
                               trace);
            return false;
        }
        
        IXQEQueryNode mdxQuery = node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        
        // Check to see that ALL summary filter nodes have been distributed
        IXQEQueryNode [] cogMDXSummaryFilterNodes =
            mdxQuery.getDescendantsOfTypes(new int[] {OLAPNodeTypeEnum.COGMDX_SUMMARYFILTER, OLAPNodeTypeEnum.COGMDX_MEMBER_SUMMARYFILTER}, false);
        
        for (int i = 0; i < cogMDXSummaryFilterNodes.length; i ++) 
        {
            // The target itself is skipped because it was already checked above; any one
            // undistributed sibling blocks removal of all of them.
            if (cogMDXSummaryFilterNodes[i] != node
                    && cogMDXSummaryFilterNodes[i].getPropertyValue("SummaryFilterDistributed") != Boolean.TRUE) 
            {
                traceNodeCondition(false, 
                                   "The MDXQuery still contains Summary Filter nodes " +
                                   "that have not yet been distributed to the MDXQuery.",
                                   trace);
                return false;
            }
        }        

        // Check to see that no summary filter transformation nodes remain to be processed
        IXQEQueryNode [] tNodes =
            mdxQuery.getDescendantsOfTypes(new int[] {OLAPNodeTypeEnum.TNODE_APPLY_SUMMARY_FILTER_TO_SET, OLAPNodeTypeEnum.TNODE_APPLY_MEMBER_SUMMARY_FILTER_TO_SET}, false);

        // Apply-to-set nodes carry the id of the filter they came from, so they must all be
        // processed before the filter node they refer to can go.
        if (tNodes.length > 0) {
            traceNodeCondition(false, 
                               "The query contains TNodeApplySummaryFilterToSet nodes that must be " +
                               "processed before this transformation can be applied to the target node.",
                               trace);
            return false;
        }
        
        traceNodeCondition(true, 
                           "The target CogMDXSummaryFilter node can be removed.",
                           trace);
        return true;
    }
}
