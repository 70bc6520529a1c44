package com.norbevia.xqe.transformation.olap.slicer_detailfilter.normalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation removes the 'MDXSet' on the first operand of a CogMDXSlicer
 * when it is the only element of the set.
 */
public final class ConvertMDXSetOnMemberToMember extends Transformation
{
    /**
     * Constructor.
     */
    public ConvertMDXSetOnMemberToMember()
    {
        // Pass 7 on slicer nodes (type 1009).
        mName = "Convert MDXSet On Member To Member."; //$NON-NLS$
        mPassNumbers = new int[] { 7 };

        mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_SLICER };
    }

    /**
     * Extracts the first child of the first child out of the CogMDXSlicer.
     *
     * @param node    The  node object of type CogMDXSlicer to apply this transformation to.
     * @param env   reference to the Query Compiler environment.
     */
    @Override
    public void apply(IXQEQueryNode     node,
                      PlanningEnvironment env)
    {
        // node is of type CogMDXSlicer
        // Get its first child, extract is from the (first) Set expression and insert it into the CogMDXSlicer node.
        node.getChild(0).extract();
    }

    /**
     * This node is to be transformed if;
     *     The target node is a CogMDXSlicer
     *     The first child of this nodes is a MDXSet with only 1 element.
     * @param node   the node to which this transformation was applied to.
     * @param env    a reference to the PlanningEnvironment.
     *
     * @return  boolean indicating if this transformation can be applied.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode     node,
    		PlanningEnvironment env)
    {
        XQETrace  trace  = env.getTrace();

        // Checking both levels keeps getChild(0) from acting on a malformed tree.
        if (!node.validateChildCategories())
        {
            traceNodeCondition(false, "The CogMDXSlicer node has invalid child nodes.", trace);
            return false;
        }
        if (!node.getChild(0).validateChildCategories())
        {
            traceNodeCondition(false, "The first child of the CogMDXSlicer node has invalid child nodes.", trace);
            return false;
        }

        // Only an MDXSet (type 1039) with exactly one child qualifies. The set wrapper is then
        // redundant, and extract() replaces it with that child.
        if (node.getChild(0).getType() == OLAPNodeTypeEnum.MDX_SET &&
            node.getChild(0).getNumberChildren() == 1) {
            traceNodeCondition(true, "The first child of the CogMDXSlicer node is and MDXSet node with a single child.", trace);
            return true;
        } else {
            traceNodeCondition(false, "The first child of the CogMDXSlicer node is not an MDXSet node with a single child.", trace);
            return false;
        }
    }
}
