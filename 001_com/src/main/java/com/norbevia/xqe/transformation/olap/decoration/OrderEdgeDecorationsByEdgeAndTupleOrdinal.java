package com.norbevia.xqe.transformation.olap.decoration;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPEdgeDecoration;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * If there are more than one occurrence of ancestor edge decorations, each 
 * of those needs to be placed in the order specified by the edge and tuple 
 * ordinal. If the current node's edge ordinal property is greater than the
 * edge ordinal property of one of the ancestor edge decorations, then this
 * decoration can be moved up in the tree. If the current node's edge ordinal
 * is same as the any of the edge decorations, still it could be moved up
 * if the current node's tuple ordinal property is greater than (i.e. to the
 * right of) that of any of the parent edge decorations.  
 */
public class OrderEdgeDecorationsByEdgeAndTupleOrdinal extends Transformation {
    /**
     * Default constructor.
     */
    public OrderEdgeDecorationsByEdgeAndTupleOrdinal() {
        mName = "Order the hierarchy decoration as per edge dependency.";
        mPassNumbers = new int[] { 31 };
        mTypes = new int[] { LocalProcessingNodeTypeEnum.OLAP_DECORATION_HIERARCHY };
    }

	/** {@inheritDoc} */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        // find the swap spot in the edge decoration
    	// parent order.
        final OLAPEdgeDecoration targetDeco = (OLAPEdgeDecoration) node;
        int targetEdgeOrdinal = targetDeco.getEdgeOrdinalProperty();
        IXQEQueryNode[] ancestorToSwapSet = null;
        OLAPEdgeDecoration ancestorToSwapWith = null;
       
        // check for any empty value set edge decoration which may be present 
        // in the parent chain
        final int[] skipTypes = { LocalProcessingNodeTypeEnum.OLAP_DECORATION_EMPTY_ROW,
        						  LocalProcessingNodeTypeEnum.OLAP_DECORATION_EMPTY_VALUESET };

        // Ancestors are visited in the returned order, and each qualifying one overwrites
        // ancestorToSwapWith, so the last qualifying ancestor in that order is the swap target.
        ancestorToSwapSet = targetDeco.getAncestorsOfCategory(LocalProcessingNodeTypeEnum.OLAP_DECORATION_EDGE);
        OLAPEdgeDecoration emptyValueSetDeco = null;
        for (IXQEQueryNode currentDeco : ancestorToSwapSet) {
            final OLAPEdgeDecoration ancestorDeco = (OLAPEdgeDecoration) currentDeco;
            // Skipped types never become a swap target; a skipped node directly above the target
            // is remembered only when it also has category 601018.
            if (ancestorDeco.isOfTypes(skipTypes)) {
            	// capture the parent empty value set edge decoration, if any
                if (targetDeco.getParent() == ancestorDeco
                		&& ancestorDeco.isOfCategory(
                		  LocalProcessingNodeTypeEnum.OLAP_DECORATION_EMPTY_VALUESET)) {
                    emptyValueSetDeco = ancestorDeco;
                }
                continue;
            }
            
            // only need to check un-grouped type of edge decoration
            if (!ancestorDeco.getIsGroupedDecoration()) {
                int ancestorEdgeOrdinal = ancestorDeco.getEdgeOrdinalProperty();
                // An ancestor qualifies on a higher edge ordinal, or on an equal edge ordinal with
                // a higher tuple ordinal; for example edge 1 tuple 2 moves above edge 1 tuple 0.
                if (targetEdgeOrdinal >= ancestorEdgeOrdinal) {
                    if (targetEdgeOrdinal > ancestorEdgeOrdinal ||
                    	compareTupleOrdinal(targetDeco, ancestorDeco) == 1) {
                            ancestorToSwapWith = ancestorDeco;
                    }
                }
            }
        }

        // Prepare to re-order the decorations by swapping out the target node with the 
        // uppermost ancestor edge decoration it has to be moved above.
        // Disconnect all the children but the first from both the nodes; the first
        // child stays in place since it carries the chain being re-ordered.
        final IXQEQueryNode[] targetNodeChildren = targetDeco.getChildren();
        // Always detaches index 1, since each detach shifts the remaining children left; the loop
        // count comes from the array taken before detaching.
        for (int idx = 1; idx < targetNodeChildren.length; idx++) {
        	targetDeco.detachChild(1);	
        }
        // This relies on passesQueryCondition having found a qualifying ancestor; both methods
        // apply the same ordering rules.
        final IXQEQueryNode[] ancestorToSwapWithChildren = ancestorToSwapWith.getChildren();
        for (int idx = 1; idx < ancestorToSwapWithChildren.length; idx++) {
        	ancestorToSwapWith.detachChild(1);	
        }
        
        // Swap the nodes in place.
        targetDeco.extract();
        // The target is placed directly above the chosen ancestor, so it ends up higher than every
        // decoration it had to precede.
        ancestorToSwapWith.insertParent(targetDeco);

        // if there is a parent empty value set we need to move it under the current
        // decoration again
        if (emptyValueSetDeco != null) {
        	emptyValueSetDeco.extract();
        	// Putting the empty value set decoration back above the target keeps it as the
        	// target's immediate parent after the move.
        	targetDeco.insertParent(emptyValueSetDeco);
        }

        // Add back the detached children to the target decoration
        for (int idx = 1; idx < targetNodeChildren.length; idx++) {
            targetDeco.addChild(targetNodeChildren[idx]);
        }
        // Add back the detached children to the swapped ancestor decoration
        for (int idx = 1; idx < ancestorToSwapWithChildren.length; idx++) {
        	// we need to skip the targetDeco - otherwise we will see an exception
        	// since we double add it to its own parent
        	if (ancestorToSwapWithChildren[idx] != targetDeco) {
        		ancestorToSwapWith.addChild(ancestorToSwapWithChildren[idx]);
        	}
        }
    }

	/** {@inheritDoc} */
    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        final OLAPEdgeDecoration currentDeco = (OLAPEdgeDecoration)node; 
        
        // Grouped decorations are left where they are; grouped ancestors are also ignored as
        // comparison points below.
        if (currentDeco.getIsGroupedDecoration()) {
            traceQueryCondition(
                false, 
                "The hierarchy decoration is grouped within another decoration. Nothing to do.", 
                trace);
            return false;
        }

        final int currentEdgeOrdinal = currentDeco.getEdgeOrdinalProperty();
        // skip axis filter and empty value set nodes in the parent chain
        final int[] skipTypes = { LocalProcessingNodeTypeEnum.OLAP_DECORATION_EMPTY_ROW,
        						  LocalProcessingNodeTypeEnum.OLAP_DECORATION_EMPTY_VALUESET };

        // Verify if the current decoration is properly placed in the parent chain
        final IXQEQueryNode[] parentDecos = node.getAncestorsOfCategory(LocalProcessingNodeTypeEnum.OLAP_DECORATION_EDGE);
        for (int idx = 0; idx < parentDecos.length; idx++) {
            final OLAPEdgeDecoration parentDeco = (OLAPEdgeDecoration) parentDecos[idx];
            if (parentDeco.isOfTypes(skipTypes)) {
                continue;
            }

            if (!parentDeco.getIsGroupedDecoration()) {
                final int parentEdgeOrdinal = parentDeco.getEdgeOrdinalProperty(); 
                if (currentEdgeOrdinal >= parentEdgeOrdinal) {
                    // Equal edge ordinals fall through to the tuple ordinal comparison; a lower
                    // edge ordinal never triggers a move.
                    if (currentEdgeOrdinal > parentEdgeOrdinal) {
                        traceQueryCondition(true, 
                            "There is at least one parent decoration using lower edge ordinal.", trace);
                        return true;
                    }
                    
                    // check the tuple ordinal, see if this current edge decoration is for 
                    // an ordinal to the right of the current parent hierarchy decoration
                    int r = compareTupleOrdinal(currentDeco, parentDeco);
                    if (r == 1) {
                        traceQueryCondition(true, 
                            "There is at least one parent decoration using lower tuple "
                            + "ordinal for the edge this decrotation is for.", trace);
                        return true;                    	
                    }
                }
            }
        }        
        traceQueryCondition(false, 
            "The decoration related to the current edge already in proper order.", 
            trace);
        return false;
    }
    
    /**
     * Compare the tuple ordinals of the source vs. target.
     * 
     * @param src Current node in the plan.
     * @param target parent node in the plan.
     * @return 1 if src node's tuple ordinal is higher (i.e. right of) than that of the
     * target node's; 0 if they are same, -1 if it is lower (i.e. left of).
     */
    protected int compareTupleOrdinal(OLAPEdgeDecoration src, OLAPEdgeDecoration target) {
        // Returns exactly -1, 0 or 1, so callers may compare against 1.
        int r = 0;

        final int srcTupleOrdinal = src.getTupleOrdinalProperty();
        final int targetTupleOrdinal = target.getTupleOrdinalProperty();        
        if (srcTupleOrdinal == targetTupleOrdinal) {
            return r;
        } 
        if (srcTupleOrdinal > targetTupleOrdinal) {
            r = 1;
        } else {
            r = -1;
        }
        
        return r;
    }
}
