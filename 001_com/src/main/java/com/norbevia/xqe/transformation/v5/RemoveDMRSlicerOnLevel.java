package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;

/**
 * Remove all the levels present in a slicer.  Only do this in the case
 * of a DMR query.
 * 
 * The slicer itself is removed when no child is left.
 */
public class RemoveDMRSlicerOnLevel extends Transformation {

    public RemoveDMRSlicerOnLevel() {
        mName  = "Remove level in slicer in a DMR query.";
        
        mPassNumbers = new int[]{9};
        mTypes       = new int[] {V5NodeTypeEnum.V5_SLICER};
    } 
  
    /**
     * Remove all levels.
     *  
     * (see parent for description)
     */ 
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        // The children are copied into an array first, so detaching them inside the loop does not
        // disturb the iteration.
        IXQEQueryNode[] children = node.getChildren();
        for (IXQEQueryNode child : children) {
            if (useDirectlyALevel(child)) {
                child.detach();
            }
        }
        // A slicer left with no children is removed as well.
        if (node.getNumberChildren() == 0) {
            node.detach();            
        }
    }

    /**
     * A node fulfils the condition if the query is DMR and a child
     * directly uses a level.
     *  
     * (see parent for description)
     */     
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        // findQuery is expected to return a query here; it is dereferenced without a null check.
        if (!DMRUtilities.findQuery(node).isDMR()) {
            traceNodeCondition(false, "Query is not DMR.", environment.getTrace());
            return false;
        }

        IXQEQueryNode[] children = node.getChildren();
        for (IXQEQueryNode child : children) {
            if (useDirectlyALevel(child)) {
                traceNodeCondition(true, "V5Slicer in DMR query uses directly a level.", trace);
                return true;
            }
        }
        traceNodeCondition(false, "V5Slicer in DMR query does not directly use a level.", trace);
        return false;
    }
    
    protected boolean useDirectlyALevel(IXQEQueryNode child) {
        // Wrappers of these types are skipped only while they have exactly one child; a wrapper
        // with several children stops the descent and returns false.
        int[] types = {V5NodeTypeEnum.SLICERMEMBERSET, V5NodeTypeEnum.DATAITEM, V5ExpNodeTypeEnum.V5_EXP_MEMBERS_FCN};
        while (child.isOfTypes(types)) {
            if (child.getNumberChildren() == 1) {
                child = child.getChild(0);
            } else {
                break;
            } 
        }
        if (child.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER) {
            V5BoundModelIdentifier id = (V5BoundModelIdentifier)child;
            IMetadata metadataObj = id.getMetadata();
            if (metadataObj != null) {
                // Only a bound identifier whose metadata is a level counts; a missing metadata
                // object means it is kept.
                if (metadataObj.getObjectType() == MetadataType.LEVEL) {
                    return true;
                }
            }   
        }
        return false;
    }
    
} // end of class
