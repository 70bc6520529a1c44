package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXHierarchize;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTESharedPassNumbers;

/**
 * This transformation will remove an MDXHierarchize function that is redundant. The MDXHierarchize
 * function is redundant if its operand projects hierarchized tuples and does not reverse the order
 * of the set being projected.
 */
public final class RemoveUnnecessaryHierarchize extends Transformation {
    /**
     * Create a new instance of this transformation.
     * @param passNumbers The shared pass numbers that 
     * determine when the transformation runs.
     */
    public RemoveUnnecessaryHierarchize(final QTESharedPassNumbers passNumbers) {        
        super(passNumbers);
        mName = "Remove Unnecessary MDXHierchize nodes.";        
        mTypes = new int[] {OLAPNodeTypeEnum.MDX_HIERARCHIZE};
    }
    
    /**
     * {@inheritDoc}
     */
    public void apply(final IXQEQueryNode target, final PlanningEnvironment pEnv) {        
        
        // Replace the MDXHierarchize node with its operand.
        target.extract();
    }

    /**
     * {@inheritDoc}
     */
    public boolean passesNodeCondition(final IXQEQueryNode target, final PlanningEnvironment pEnv) {
        XQETrace trace = pEnv.getTrace();
                
        // Validation guards the cast of child 0 to AbstractMDXSet further down.
        if (!target.validateChildCategories()) {
            traceNodeCondition(false, 
                "The child node of the MDXHierarchize node is invalid.", 
                trace);
            return false;
        }        
        
        MDXHierarchize setHier = (MDXHierarchize) target;
        // A post hierarchize changes the order even for an already hierarchized operand, so it is
        // never removed.
        if (setHier.getPost()) {
            traceNodeCondition(false, 
                    "The MDXHierarchize reverses the order of the set.", 
                    trace);
            return false;
        }            
        AbstractMDXSet set = (AbstractMDXSet) target.getChild(0);
        // Both conditions are needed: no post flag and a hierarchized operand; otherwise removal
        // changes the result order.
        if (!set.isHierarchized()) {
            traceNodeCondition(false, 
                    "The MDXHierarchize operand could project un-hierarchized tuples.", 
                    trace);
            return false;
        } else {
            traceNodeCondition(true, 
                    "The MDXHierarchize operand projects hierarchized tuples.", 
                    trace);
            return true;
        }
    }
}
