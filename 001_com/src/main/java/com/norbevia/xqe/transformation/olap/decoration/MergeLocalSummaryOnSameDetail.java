package com.norbevia.xqe.transformation.olap.decoration;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5ListReportSummary;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIRowset;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Merge two V5ListReportSummary nodes into one V5ListReportSummary node if they
 * apply to the same projected details.
 */
public final class MergeLocalSummaryOnSameDetail extends Transformation {
    /**
     * Default constructor.
     */
    public MergeLocalSummaryOnSameDetail() {
        mName = "Merge V5ListReportSummary node related to the same projected details.";
        mPassNumbers = new int[] { 30 };
        mTypes = new int[] { LocalProcessingNodeTypeEnum.V5_LISTREPORT_SUMMARY };
    }

	/** {@inheritDoc} */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
    	IXQEQueryNode currentNode = node;
    	
    	// Walks upward: each merge makes the ancestor the current node, so a chain of summaries
    	// over the same detail rowset collapses into the topmost one.
    	IXQEQueryNode ancestor = getAncestorListReportSummarySameDetail(currentNode);
    	while (ancestor != null)
    	{
	    	int position = ancestor.getNumberChildren();
	    	// The loop stops before index 0, so the first child stays with the current node and is
	    	// carried back into the tree by extract(); every later child is moved to the ancestor.
	    	for (int idx = currentNode.getNumberChildren() - 1; idx > 0; idx--) {
	            // Children are taken from last to first and all inserted at the same position,
	            // which keeps their original relative order after the ancestor's existing
	            // children.
	            currentNode.getChild(idx).move(ancestor, position);  
	        }
	    	
	        // The node must be extracted only after its extra children have moved.
	        currentNode.extract();
	        currentNode = ancestor;
	        
	        ancestor = getAncestorListReportSummarySameDetail(currentNode);
    	}
    }

	/** {@inheritDoc} */
    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();

        IXQEQueryNode found = getAncestorListReportSummarySameDetail(node);
        if (found != null)
        {
            traceQueryCondition(true,
            		"At least one ancestor V5ListReportSummary node for the same projected detail.", trace);
            return true;
        }
        else
        {
        	traceQueryCondition(false,
        			"No ancestor V5ListReportSummary node for the same projected detail.", trace);
        	return false;
        }
    }
    
    /**
     * Get the nearest ancestor V5ListReportSummary related to the same
     * detail rowset as the given node. Return null if such a V5ListReportSummary
     * node does not exist. 
     *
     * @param node The node to work on.
     * @return the ancestor V5ListReportSummary node, or null if it is not found.
     */
    private IXQEQueryNode getAncestorListReportSummarySameDetail(IXQEQueryNode node)
    {
        // Only nodes of the registered type 601019 reach here, so the cast holds for callers in
        // this class.
        V5ListReportSummary currentLRSummary = (V5ListReportSummary)node;
        
        RSAPIRowset currentDetailRowset = currentLRSummary.getDetailRSAPIRowset();
        IXQEQueryNode ancestor = node.getParent();
        while (ancestor != null)
        {
        	if (ancestor.getType() == LocalProcessingNodeTypeEnum.V5_LISTREPORT_SUMMARY)
        	{
        		V5ListReportSummary ancestorLRSummary = (V5ListReportSummary)ancestor;
        		RSAPIRowset ancestorDetailRowset = ancestorLRSummary.getDetailRSAPIRowset();
        		
        		// Reference identity: two summaries match only when they hold the very same rowset
        		// object, not an equal one.
        		if (currentDetailRowset == ancestorDetailRowset)
        		{
        			return ancestor;
        		}
        	}
        	ancestor = ancestor.getParent();
        }
        
        return null;
    }
}
