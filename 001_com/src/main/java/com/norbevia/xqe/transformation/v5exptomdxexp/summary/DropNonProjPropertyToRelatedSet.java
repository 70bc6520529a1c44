package com.norbevia.xqe.transformation.v5exptomdxexp.summary;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * If the property is not projected, then replace the
 * property expression with its parameter (srcset).
 */
public final class DropNonProjPropertyToRelatedSet extends Transformation
{
    /**
     * Runs in pass 3 on property nodes of a single type.
     */
    public DropNonProjPropertyToRelatedSet()
    {
        mName = "Drop Non-Projected Member Properties to the Axis.";
        mPassNumbers = new int[]{3};
        mTypes = new int[]{OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY};
    }

    /**
     * Apply
     * @param  node  IXQEQueryNode
     * @param  env  Environment object
     */
    public void apply(final IXQEQueryNode node, final PlanningEnvironment env)
    {
        // Steps to do the transformation
        // - detach the child of the node
        // - exchange the node for this un-property'd node.
        // For example: [ {Product].[Corporate].children, CaptionProperty ) ] will become [ [Product].[Corporate].children ].
        // For example: [ {Product].[Corporate].children, {CaptionProperty, PageProperty ) ] will become [ [Product].[Corporate].children ].

        final IXQEQueryNode setExpression = node.detachChild(0);
        // The property node is swapped for its set child in its parent, so the set takes over the
        // node's position and the property list is dropped.
        final IXQEQueryNode nodeParent = node.getParent();
        nodeParent.exchangeChildNode(node, setExpression);

    }

    /**
     * Passes Query Condition
     * @param node  IXQEQueryNode node
     * @param env   Planning Environment.
     * @return boolean
     */
    public boolean passesQueryCondition(final IXQEQueryNode node, final PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();

        // Only apply when the property set is NOT projected.

        // Check to see if the property is projected
        if ( node.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE) != null ||
             node.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR) != null||
             node.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION) != null)
        {
            traceQueryCondition(false, "The TNodeProjProperty node is projected.", trace);
            return false;
        }
        traceQueryCondition(true, "The TNodeProjProperty is not projected.", trace);
        return true;
    }
}
