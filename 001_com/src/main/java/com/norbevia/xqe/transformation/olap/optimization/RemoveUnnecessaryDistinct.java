package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTESharedPassNumbers;

/**
 * This transformation will remove an MDXDistinct function that is redundant. The MDXDistinct
 * function is redundant if its operand does not project duplicate tuples.
 */
public final class RemoveUnnecessaryDistinct extends Transformation {

    /**
     * Create a new instance of this transformation.
     * @param passNumbers The shared pass numbers that 
     * determine when the transformation runs.
     */
    public RemoveUnnecessaryDistinct(final QTESharedPassNumbers passNumbers) {        
        super(passNumbers);
        mName = "Remove Unnecessary MDXDistinct nodes.";        
        mTypes = new int[] {OLAPNodeTypeEnum.MDX_DISTINCT};
    }
    
    /**
     * {@inheritDoc}
     */
    public void apply(final IXQEQueryNode target, final PlanningEnvironment pEnv) {        
        
        // Replace the MDXDistinct node with its operand.
        target.extract();
    }

    /**
     * {@inheritDoc}
     */
    public boolean passesNodeCondition(final IXQEQueryNode target, final PlanningEnvironment pEnv) {
        XQETrace trace = pEnv.getTrace();
                
        // The child must be validated before the cast below, which assumes child 0 is an
        // AbstractMDXSet.
        if (!target.validateChildCategories()) {
            traceNodeCondition(false, 
                "The child node of the MDXDistinct node is invalid.", 
                trace);
            return false;
        }        
        
        AbstractMDXSet set = (AbstractMDXSet) target.getChild(0);
        // Removal is allowed only when the operand guarantees no duplicate tuples; a possible
        // duplicate keeps the node.
        if (set.projectsDuplicates()) {
            traceNodeCondition(false, 
                    "The MDXDistinct operand could project duplicate tuples.", 
                    trace);
            return false;
        } else {
            traceNodeCondition(true, 
                    "The MDXDistinct operand does not project duplicate tuples.", 
                    trace);
            return true;
        }
    }
}
