package com.norbevia.xqe.transformation.olap.slicer_detailfilter.normalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation removes the 'MDXTuple' on the first operand of a CogMDXSlicer
 * when it is the only element of the tuple.
 */
public final class ConvertMDXTupleOnMemberToMember extends Transformation
{
    /**
     * Constructor.
     */
    public ConvertMDXTupleOnMemberToMember()
    {
        // Pass 7 on slicer nodes (type 1009), the same target as the MDXSet variant.
        mName = "Convert MDXTuple On Member To Member."; //$NON-NLS$
        mPassNumbers = new int[] { 7 };

        mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_SLICER };
    }

    /**
     * Extracts the first child of the first child out of the CogMDXSlicer.
     *
     * @param node   The  node object of type CogMDXSlicer to apply this transformation to.
     * @param env    reference to the Query Compiler environment.
     */
    @Override
    public void apply(IXQEQueryNode     node,
                      PlanningEnvironment env)
    {
        // node is of type CogMDXSlicer
        // Get its first child, extract is from the (first) Tuple expression and insert it into the CogMDXSlicer node.
        node.getChild(0).extract();
    }

    /**
     * This node is to be transformed if;
     *     The target node is a CogMDXSlicer
     *     The first child of this nodes is a MDXTuple with only 1 element.
     * @param node   the node to which this transformation was applied to.
     * @param environment    a reference to the PlanningEnvironment.
     *
     * @return  boolean indicating if this transformation can be applied.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode     node,
    		PlanningEnvironment environment)
    {
        XQETrace  trace  = environment.getTrace();

        if (!node.validateChildCategories())
        {
            traceNodeCondition(false, "The CogMDXSlicer node has invalid child nodes.", trace);
            return false;
        }
        // Both the slicer and its first child must have valid child layouts before the first child
        // is inspected.
        if (!node.getChild(0).validateChildCategories())
        {
            traceNodeCondition(false, "The first child of the CogMDXSlicer node has invalid child nodes.", trace);
            return false;
        }

        // Matches by category 1068 rather than by exact type. Only a single-element tuple
        // qualifies, and extract() in apply() then replaces it with its only child. The trace
        // messages below refer to MDXSet although this check is for tuples.
        if (node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE) &&
            node.getChild(0).getNumberChildren() == 1) {
            traceNodeCondition(true, "The first child of the CogMDXSlicer node is and MDXSet node with a single child.", trace);
            return true;
        } else {
            traceNodeCondition(false, "The first child of the CogMDXSlicer node is not an MDXSet node with a single child.", trace);
            return false;
        }
    }
}
