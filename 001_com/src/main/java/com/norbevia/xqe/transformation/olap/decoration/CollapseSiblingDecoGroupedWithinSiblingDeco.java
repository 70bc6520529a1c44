/*
 * Removes a sibling decoration that sits directly inside another sibling decoration. It runs in
 * pass 32 on sibling decoration nodes. passesQueryCondition requires the node's parent to be a
 * sibling decoration, passesNodeCondition requires the node's grouped flag to be set, and apply
 * then extracts the node.
 */
package com.norbevia.xqe.transformation.olap.decoration;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPSiblingHierarchyDecoration;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * <html><body>
 * <p>
 * <b>Transformer name:</b> CollapseSiblingDecoGroupedWithinSiblingDeco<br>
 * <b>Pass number:</b> 32<br>
 * <b>Description:</b> Collapse sibling decoration grouped within another sibling decoration.<br>
 * </p>
 * <hr>
 * </body></html>
 */
public final class CollapseSiblingDecoGroupedWithinSiblingDeco 
    extends        Transformation {
    // ---------------------------------------------------------------------------
    // constructor
    // ---------------------------------------------------------------------------
    public CollapseSiblingDecoGroupedWithinSiblingDeco() {
        mName = "Collapse sibling decoration grouped within another sibling decoration.."; //$NON-NLS-1$
        mPassNumbers = new int[]{ 32 };
        // Only sibling decoration nodes are offered to this transformation, which is what makes
        // the cast in passesNodeCondition hold.
        mTypes = new int[]{ LocalProcessingNodeTypeEnum.SQL_DECORATION_VALUE };
    }
    
    @Override
    public void apply( final IXQEQueryNode   node, 
                       final PlanningEnvironment pl ) {
    	// Extraction is the entire change; nothing from the node is copied to its parent first.
    	node.extract();
    }

    @Override
	public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment pl) {
		XQETrace trace = pl.getTrace();
		
        // check if the parent node is a sibling decoration as well
        if (node.getParent().getType() == LocalProcessingNodeTypeEnum.SQL_DECORATION_VALUE) {
            traceQueryCondition(true, "The parent node is a silbing decoration.", trace);
            return true;
        } else {
        	traceQueryCondition(false, "The parent node is not a silbing decoration.", trace);
        	return false;        	
        }
	}
	
	public boolean passesNodeCondition( final IXQEQueryNode     node, 
                                        final PlanningEnvironment pl ) {
		XQETrace trace = pl.getTrace();
		
		// only transform a sibling decoration that is grouped within another sibling decoration
		OLAPSiblingHierarchyDecoration deco = (OLAPSiblingHierarchyDecoration)node;
		// Only the grouped flag is tested here; the parent's type is checked separately in
		// passesQueryCondition.
		if (deco.getIsGroupedDecoration()) {
			traceNodeCondition(true, "The sibling decoration is grouped within another sibling decoration.", trace);
			return true;
		} else {
			traceNodeCondition(false, "The sibling decoration is not grouped within another sibling decoration.", trace);
			return false;
		}			
    }	
}
