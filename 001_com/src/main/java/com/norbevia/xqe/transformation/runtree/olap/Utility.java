package com.norbevia.xqe.transformation.runtree.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.AbstractOLAPDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPEdgeDecoration;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Generic utility methods fo olap transformations.
 */
public final class Utility
{
    private Utility()
    {
        // Nothing.
    }

    /** valid OLAP decoration nodes for generation of logical query operators */
    private static final int[] VALID_OLAP_DECORATION_XNODES = { XNodeTypeEnum.XOLAPCOMPUTECELLORDINALDECORATION, XNodeTypeEnum.XOLAPEMPTYROWDECORATION,
                                                               XNodeTypeEnum.XOLAPEMPTYVALUESETDECORATION, XNodeTypeEnum.XOLAPEDGEMAPPING };

    /** valid non-decoration nodes for generation of logical query operators */
    private static final int[] VALID_NON_OLAP_DECORATION_XNODES = { XNodeTypeEnum.XMDX, XNodeTypeEnum.XMDXLOCAL, XNodeTypeEnum.XMISSINGMUNVALIDATE,
                                                                   XNodeTypeEnum.XCELLMAPPING, XNodeTypeEnum.XV5MASTERDETAILWINDOW, XNodeTypeEnum.XDIMENSIONALSTORE,
                                                                   XNodeTypeEnum.XRELATIONALCROSSTAB };

    // ------------------------------------------------------------

    private static boolean isOfTypes(final IXQEQueryNode node, final int[] types)
    {
        for (int type : types)
        {
            if (node.getType() == type)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the given node is one of the valid OLAP decoration or non-decoration x nodes
     * 
     * @param node
     *        the node to check
     * @return true if the node is a valid x node
     */
    public static boolean isValidXNodeChild(final IXQEQueryNode node)
    {
        if (isValidDecorationXNodeChild(node))
        {
            return true;
        }
        // Decoration types are checked first. Either list matching is enough.
        return isOfTypes(node, VALID_NON_OLAP_DECORATION_XNODES);
    }

    /**
     * Check if the given node is one of the OLAP decoration x nodes
     * 
     * @param node
     *        the node to check
     * @return true if the node is an OLAP decoration x node
     */
    public static boolean isValidDecorationXNodeChild(final IXQEQueryNode node)
    {
        return isOfTypes(node, VALID_OLAP_DECORATION_XNODES);
    }

    /**
     * A template method for {@link Transformation#passesNodeCondition(IXQEQueryNode, PlanningEnvironment)} method of an olap decoration pushdown transformation that has the
     * target node as a grouped decoration
     * 
     * @param transf
     *        the transformation object
     * @param trace
     *        the trace
     * @param decoNode
     *        the deco node
     * @return the boolean
     */
    static boolean nodeConditionForGroupedDecoFirstChild(final Transformation transf, final XQETrace trace, final OLAPEdgeDecoration decoNode)
    {
        boolean bResult = true;
        // The check rejects a node with no children. It also rejects a node that
        // getIsGroupedDecoration reports as grouped, yet the trace text says "not grouped", so the
        // flag's meaning goes by the code and not by the message.
        if (decoNode.getNumberChildren() <= 0 || decoNode.getIsGroupedDecoration())
        {
            transf.traceNodeCondition(false, "Target node is not grouped.", trace);
            bResult = false;
        }
        else
        {
            bResult = nodeConditionForDecoFirstChild(transf, trace, decoNode);
        }
        return bResult;
    }

    /**
     * A template method for {@link Transformation#passesNodeCondition(IXQEQueryNode, PlanningEnvironment)} method of an olap decoration pushdown transformation
     * 
     * @param transf
     *        the transformation object
     * @param trace
     *        the trace
     * @param decoNode
     *        the deco node
     * @return the boolean
     */
    static boolean nodeConditionForDecoFirstChild(final Transformation transf, final XQETrace trace, final AbstractOLAPDecoration decoNode)
    {
        // Child 0 must already have been turned into a valid X node. Until then the pushdown waits
        // and is retried on a later pass.
        boolean canApplyTransformation = decoNode.getNumberChildren() > 0 && isValidXNodeChild(decoNode.getChild(0));
        boolean result = false;
        if (canApplyTransformation)
        {
            transf.traceNodeCondition(true, "The child node is already a Xnode.", trace);
            result = true;
        }
        else
        {
            transf.traceNodeCondition(false, "Need to wait the child node to be processed first.", trace);
            result = false;
        }
        return result;
    }
}
