package com.norbevia.xqe.transformation.olap.optimization.summary;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation is responsible for replacing a summary node
 * whose operand is the empty set with a null literal.
 */
public final class ReplaceSummaryOnEmptySetWithNull extends Transformation
{
    /**
     *  Constructor 
     */
    public ReplaceSummaryOnEmptySetWithNull ()
    {
        mPassNumbers = new int[] { 41 };
        mName       = "Replace Summary On Empty Set With Null";
        // summary function nodes
        mTypes      = new int[] { OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION };        
    }
    
    /**
     * Apply the transformation Replace a summary on a empty
     * set with Null.
     *
     * @param target
     *      Node on which the transformation must be applied
     * @param env
     *      Current planning environment, where the transformation gets or stores information 
     *      from 
     */
    public void apply (IXQEQueryNode target, PlanningEnvironment env)
    {
        IXQENodeFactory nf = env.getNodeFactory();
        // 1089: null literal node
        target.getParent().exchangeChildNode(target, nf.createNode(OLAPNodeTypeEnum.MDX_NULL),false);
    }
    
    /**
     * Test the condition: the first child of the node must be
     * an MDXEmptySetFunction.
     *
     * @param target
     *      Node on which the transformation must be applied
     * @param env
     *      Current planning environment, where the transformation gets or stores information 
     *      from
     * @return true if the summarized set is the empty set
     */
    public boolean passesNodeCondition (IXQEQueryNode target, PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();

        // In order to apply this transformation we'll need a child of type
        // MDXEmptySetFunction of the current node .
        target.throwOnInvalidChildCategories();

        // Casting to AbstractMDXSet requires the first operand to be a set node; the check tests
        // only for the empty set function type (1145).
        if (((AbstractMDXSet)target.getChild(0)).getType() == OLAPNodeTypeEnum.COGMDX_EMPTYSET) {
            // The target meets all of the requirements:
            // Apply the transformation
            traceNodeCondition(true,"The first operand of the MDXSummaryFunction node will evaluate to an empty set.",trace);
            return true;
        }

        // We are unable to apply the transformation to this node
        // because it fails the condition set.
        traceNodeCondition(false,"The first operand of the MDXSummaryFunction node will not evaluate to an empty set.",trace);
        return false;
    }
}
