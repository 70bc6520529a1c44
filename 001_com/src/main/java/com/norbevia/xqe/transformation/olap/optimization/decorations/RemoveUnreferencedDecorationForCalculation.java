package com.norbevia.xqe.transformation.olap.optimization.decorations;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyNormalizationDecoration;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeNestedLevelCalcReplacement;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.NodeConditions.IsProjectedDescendant;

import java.util.ArrayList;
import java.util.List;

/**
 * Remove calculation decoration after the associated MDXCalculatedMemberReference node is extracted from the tree.
 * Applies to hierarchy decoration nodes and to hierarchy normalization decoration nodes that match strictly by name.
 */

public final class RemoveUnreferencedDecorationForCalculation extends Transformation
{

    /**
     * Constructor
     */
    public RemoveUnreferencedDecorationForCalculation()
    {
        // This transformation has no shared pass numbers. It is fixed to pass 36 and handles both
        // hierarchy decorations (601010) and normalization decorations (601020).
        mName = "Remove calculation decoration after the associated MDXCalculatedMemberReference node is extracted from the tree.";
        mPassNumbers = new int[] { 36 };
        mTypes = new int[] { LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL, LocalProcessingNodeTypeEnum.V5_LISTREPORT_SUMMARY_RULE };
    }

    @Override
    public void apply(IXQEQueryNode p_node, PlanningEnvironment p_planningEnvironment)
    {
        OLAPHierarchyDecoration calcDeco = (OLAPHierarchyDecoration) p_node;
        OLAPHierarchyDecoration.removeDecoration(calcDeco);
    }

    @Override
    public boolean passesQueryCondition(IXQEQueryNode p_transformationContext, PlanningEnvironment p_planningEnvironment)
    {
        XQETrace trace = p_planningEnvironment.getTrace();

        // A normalization decoration is considered only when it matches strictly by name.
        // Otherwise it is not tied to a calculation reference and must stay.
        if (p_transformationContext.getType() == LocalProcessingNodeTypeEnum.V5_LISTREPORT_SUMMARY_RULE
                && !((OLAPHierarchyNormalizationDecoration) p_transformationContext).isStrictMatchByName()) {
            traceQueryCondition(false, "the target OLAPHierarchyNormalizationDecoration node is not asscoiated to a MDXCalculatedMemberReference node", trace);
            return false;
        }

        // look for MDXQuery node
        IXQEQueryNode[] mdxQueries = p_transformationContext.getDescendantsOfType(OLAPNodeTypeEnum.MDX_QUERY, false);

        // A detached decoration, one with no MDXQuery below it and no parent, is removed at once.
        // Otherwise the search widens to the parent's descendants.
        if (mdxQueries.length == 0) {
            if (p_transformationContext.getParent() == null) {
                traceQueryCondition(true, "The target decoration node is not in the tree. Remove it.", trace);
                return true;
            }

            mdxQueries = p_transformationContext.getParent().getDescendantsOfType(OLAPNodeTypeEnum.MDX_QUERY, false);

            if (mdxQueries.length == 0 || mdxQueries[0] == null) {
                traceQueryCondition(false, "The target decoration node has no MDXQuery descendant.", trace);
                return false;
            }
        }

        // collect the projected descendants of the given types
        MDXQuery mdxQuery = (MDXQuery) mdxQueries[0];

        List<IXQEQueryNode> nodeList = new ArrayList<IXQEQueryNode>();
        IsProjectedDescendant isProjCalcRef = new IsProjectedDescendant(mdxQuery);
        // Projected nodes of four types are collected, but only 1173 and 1013 are inspected below.
        // Types 1028 and 1140 are skipped.
        int[] nodeTypes = { OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR, OLAPNodeTypeEnum.TNODE_APPLY_SUMMARY_FILTER_TO_PROJECTED_MEASURE, OLAPNodeTypeEnum.TNODE_ADD_MEMBER_TO_CONTEXT_FOR_SET };
        isProjCalcRef.setNodeTypes(nodeTypes);
        mdxQuery.getDescendantsForCondition(nodeList, isProjCalcRef, false);

        // Iterate over these nodes and search for a
        // CalculatedMemberReferenceNode whose OLAPDecoration equals
        // the current context node.  If we find one, then we don't
        // need to remove the current context node, exit the loop
        for (IXQEQueryNode currNode : nodeList) {

            MDXCalculatedMemberReference cmRef = null;
            if (currNode.isOfCategory(OLAPNodeTypeEnum.TNODE_APPLY_SUMMARY_FILTER_TO_PROJECTED_MEASURE)) {
                // A nested-level replacement node wraps a calculation reference, so its inner
                // reference is checked instead.
                cmRef = ((TNodeNestedLevelCalcReplacement) currNode).getNLCalcReference();
            } else if (currNode.isOfCategory(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)) {
                cmRef = (MDXCalculatedMemberReference) currNode;
            } else {
                // this node type is not handled so don't build a
                // trace message and keep iterating in the loop
                continue;
            }

            // This compares by identity. The decoration survives only if some projected reference
            // holds this exact node as its decoration.
            if (cmRef.getOLAPHierarchyDecorationProperty() == p_transformationContext) {
                traceQueryCondition(false, "It is not necessary to remove the target decoration node", trace);
                return false;
            }
        }

        traceQueryCondition(true, "It is necessary to remove the target decoration node", trace);
        return true;
    }
}
