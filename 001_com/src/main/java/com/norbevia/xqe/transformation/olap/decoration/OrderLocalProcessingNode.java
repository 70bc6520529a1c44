package com.norbevia.xqe.transformation.olap.decoration;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * The local processing nodes over an MDX query are just pushed over it at
 * planning time. A local processing node whose parent is also a local
 * processing node is moved above the topmost local processing node of
 * that parent chain.
 */
public class OrderLocalProcessingNode extends Transformation {
    /**
     * Default constructor.
     */
    public OrderLocalProcessingNode() {
        mName = "The local processing node over a MDX query need to be ordered properly,"
            + "since during planning time, they are just pushed over the MDX query.";
        mPassNumbers = new int[] { 31 };
        mTypes = new int[] { 601007 };
    }

	/** {@inheritDoc} */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
    	// find the topmost local processing node in the parent chain
    	IXQEQueryNode parent = node.getParent();
    	// Stops at the first ancestor that is not of category 601007, so parent becomes the
    	// topmost node in the run; getParent() is assumed non-null along the chain.
    	while (parent.getParent().isOfCategory(601007)) {
    		parent = parent.getParent();
    	}
    	node.extract();
    	// The node is placed above the whole run instead of swapping with its direct parent, so
    	// repeated passes reverse the original push order.
    	parent.insertParent(node);
    }

	/** {@inheritDoc} */
    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        
        // Only the direct parent is checked; apply then climbs the full run.
        if (node.getParent().isOfCategory(601007))
        {
            traceQueryCondition(true, "Need to push the sort node upper in the plan.", trace);
            return true;
        }
        else
        {
            traceQueryCondition(false, "No need to re-order this sort node.", trace);
            return false;
        }
    }
}
