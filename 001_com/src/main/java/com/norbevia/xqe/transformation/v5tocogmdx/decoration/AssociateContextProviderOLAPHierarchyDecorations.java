package com.norbevia.xqe.transformation.v5tocogmdx.decoration;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXReportSummary;
import com.norbevia.xqe.ast.olap.MDXCrossjoin;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXGenerate;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.CollectTreeNodesForCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Associates the decorations of context provider sets with the <code>OLAPHierarchyDecoration</code> of a target set.
 */
public final class AssociateContextProviderOLAPHierarchyDecorations extends Transformation {
    /**
     * Constructor.
     */
    public AssociateContextProviderOLAPHierarchyDecorations() {
        mName = "Associate context provider OLAPHierarchyDecoration nodes.";
        mPassNumbers = new int[] { 22 };
        // The node types here must match the types array in getAssociatedNodes: target nodes and
        // associated nodes are drawn from the same three kinds of set.
        mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.COGMDX_NEST, OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY };
    }

    /**
     * Populate "associatedDecoration" property for <code>OLAPHierarchyDecoration</code> target nodes.
     * 
     * @param pTargetNode
     *            an <code>AbstractMDXSet</code> node, passed by the query planner engine
     * @param pQueryEngine
     *            the planning environment
     */
    @Override
    public void apply(IXQEQueryNode pTargetNode, PlanningEnvironment pQueryEngine) {
        AbstractMDXSet targetNode = (AbstractMDXSet) pTargetNode;
        List<OLAPHierarchyDecoration> targetDecos = new ArrayList<OLAPHierarchyDecoration>();
        // A node of type 1080 is a CogMDXReportSummary, which carries a list of decorations; every
        // other set carries a single one. The same split appears wherever decorations are gathered
        // below.
        if (targetNode.getType() != OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY) {
            targetDecos.add(targetNode.getOLAPHierarchyDecorationProperty());
        } else {
            targetDecos.addAll(((CogMDXReportSummary) targetNode).getOLAPHierarchyDecorationsProperty());
        }
        for (OLAPHierarchyDecoration targetDeco : targetDecos) {
            setAssociatedDecorations((AbstractMDXSet) pTargetNode, targetDeco);
        }
    }

    /**
     * Condition:
     * <ol>
     * <li>The node is within a MDXQuery node</li>
     * <li>The node is a projected descendant of its MDXEdge ancestor</li>
     * </ol>
     * 
     * @param pNode
     *            AST node to be evaluated
     * @param pEnvironment
     *            the planning environment
     * @return <code>true</code> if all conditions for the transformation pass; <code>false</code> otherwise.
     */
    @Override
    public boolean passesQueryCondition(IXQEQueryNode pNode, PlanningEnvironment pEnvironment) {
        XQETrace trace = pEnvironment.getTrace();
        boolean status = false;
        StringBuffer msgStr = new StringBuffer("The node is");
        IXQEQueryNode mdxQuery = pNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if (mdxQuery == null) {
            msgStr.append(" ");
            msgStr.append("not");
            msgStr.append(" ");
            msgStr.append("within a");
            msgStr.append(" ");
            msgStr.append("MDXQuery node.");
            status = false;
        } else {
            // The cast requires the type-1006 ancestor to be an MDXEdge. Projection is checked
            // against the nearest such edge.
            MDXEdge mdxEdge = (MDXEdge) pNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
            if (mdxEdge == null) {
                msgStr.append(" ");
                msgStr.append("not");
                msgStr.append(" ");
                msgStr.append("within a");
                msgStr.append(" ");
                msgStr.append("MDXEdge node.");
                status = false;
            } else if (mdxEdge.isProjectedDescendant((AbstractMDXSet) pNode)) {
                msgStr.append(" ");
                msgStr.append("within both a");
                msgStr.append(" ");
                msgStr.append("MDXQuery and a MDXEdge node.");
                status = true;
            } else {
                msgStr.append(" ");
                msgStr.append("not");
                msgStr.append(" ");
                msgStr.append("projected.");
                status = false;
            }
        }
        traceQueryCondition(status, msgStr.toString(), trace);
        return status;
    }

    /**
     * Condition:
     * <ol>
     * <li> The result decoration is of category OLAP_DECORATION_HIERARCHY
     * <li> The decoration's "associatedDecorations" property has not been set already.
     * <li> For ragged hierarchies, neither the target node nor its associated ancestors are ragged compensation nodes.
     * <li> The target node is not nested under an unbalanced compensation node of a different hierarchy.
     * </ol>
     * 
     * @param pNode
     *            AST node to be evaluated
     * @param pEnvironment
     *            the planning environment
     * @return <code>true</code> if all conditions for the transformation pass; <code>false</code> otherwise.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode pNode, PlanningEnvironment pEnvironment) {
        XQETrace trace = pEnvironment.getTrace();
        final String raggedCompensationNode = "The target node is a ragged compensation node.";
        AbstractMDXSet targetNode = (AbstractMDXSet) pNode;

        // Bail immediately if any associated node is a ragged compensation summary or an undecorated CogMDXReportSummary
        IXQEQueryNode[] allAssociatedNodes = getAssociatedNodes(targetNode);
        for (int i = 0; i < allAssociatedNodes.length; i++) {
            AbstractMDXSet currAssociatedNode = (AbstractMDXSet) allAssociatedNodes[i];
            List<OLAPHierarchyDecoration> currAssociateDecos = new ArrayList<OLAPHierarchyDecoration>();
            if (currAssociatedNode != targetNode && currAssociatedNode.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY
                    && currAssociatedNode.isRaggedCompensation()) {
                traceNodeCondition(false, raggedCompensationNode, trace);
                return false;
            }
            if (currAssociatedNode.getType() != OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY) {
                currAssociateDecos.add(currAssociatedNode.getOLAPHierarchyDecorationProperty());
            } else {
                currAssociateDecos.addAll(((CogMDXReportSummary) currAssociatedNode).getOLAPHierarchyDecorationsProperty());
            }
            for (OLAPHierarchyDecoration currAssociateDeco : currAssociateDecos) {
                if (isInvalidCogMDXSummaryDecoration(trace, currAssociatedNode, currAssociateDeco)) {
                    return false;
                }
            }
        }

        List<OLAPHierarchyDecoration> targetDecos = new ArrayList<OLAPHierarchyDecoration>();
        if (targetNode.getType() != OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY) {
            targetDecos.add(targetNode.getOLAPHierarchyDecorationProperty());
        } else {
            targetDecos.addAll(((CogMDXReportSummary) targetNode).getOLAPHierarchyDecorationsProperty());
        }

        boolean status = false;
        // With several decorations, as on a summary, each one must pass. A failing decoration
        // ends the loop, and its result reaches the final trace and return
        // value.
        for (OLAPHierarchyDecoration targetDeco : targetDecos) {
            // condition 1
            status = targetDeco != null && targetDeco.isOfCategory(LocalProcessingNodeTypeEnum.OLAP_DECORATION_HIERARCHY);
            if (!status) {
                break;
            }
            if (status) {
                // condition 2
                status = targetDeco.getAssociatedDecorationsDiffHier() == null;
                if (status) {
                    if (isInvalidCogMDXSummaryDecoration(trace, targetNode, targetDeco)) {
                        return false;
                    }
                    // condition 3
                    if (targetNode.getType() != OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY
                            && targetNode.getHierarchyInfo().getProjectedHierarchy(0).isRagged()) {
                        if (targetNode.isRaggedCompensation()) {
                            traceNodeCondition(status, raggedCompensationNode, trace);
                            return false;
                        }
                        // Only ancestors are checked here, using mTypes. The pre-check above
                        // covered summaries only, so ragged compensation ancestors of the other
                        // set types are caught at this point.
                        IXQEQueryNode[] associatedNodes = pNode.getAncestorsOfTypes(mTypes);
                        for (int i = 0; i < associatedNodes.length; i++) {
                            AbstractMDXSet associatedNode = (AbstractMDXSet) associatedNodes[i];
                            if (associatedNode.isRaggedCompensation()) {
                                traceNodeCondition(status, raggedCompensationNode, trace);
                                return false;
                            }
                        }
                    }
                    // condition 4
                    if (status) {
                        IXQEQueryNode[] mdxCrossjoins = targetNode.getAncestorsOfType(OLAPNodeTypeEnum.MDX_CROSSJOIN);
                        String traceMsg = "The target node is nested under an unbalanced compensation node of" + " "
                                + "a different hierarchy.";
                        for (int i = 0; i < mdxCrossjoins.length; i++) {
                            AbstractMDXSet crossjoin = (AbstractMDXSet) mdxCrossjoins[i];
                            String unbalancedNLevelProperty = crossjoin.getUnbalancedNLevelProperty();
                            // The strings are compared by reference with ==, so a match depends on
                            // the property holding these exact String instances.
                            if (unbalancedNLevelProperty == "unprocessedUnbalancedNested"
                                    || unbalancedNLevelProperty == "processedUnbalancedNested") {
                                // Nested under an unbalanced compensation node of the same hierarchy; skip.
                            } else {
                                // Child 1 of the crossjoin is treated as the nested side; a target
                                // projected under it is blocked.
                                AbstractMDXSet secondChild = (AbstractMDXSet) crossjoin.getChild(1);
                                if (secondChild.isProjectedDescendant(targetNode)) {
                                    // Nested under an unbalanced compensation node of a different hierarchy.
                                    traceNodeCondition(status, traceMsg, trace);
                                    return false;
                                }
                            }
                        }
                    }
                } else {
                    // Don't report the warning if condition 1 failed, since that's probably the more meaningful msg.
                    traceNodeCondition(status,
                            "The decoration\'s " + " \"associatedDecorations\" property has been set already.", trace);
                    return false;
                }
            }
        }

        if (status) {
            traceNodeCondition(status, "The target node\'s decoration is of category OLAP_DECORATION_HIERARCHY.", trace);
        } else {
            traceNodeCondition(status, "The target node\'s decoration is not of category OLAP_DECORATION_HIERARCHY.",
                    trace);
        }

        return status;
    }

    /**
     * Checks whether a CogMDXReportSummary node's decoration is not yet an OLAP_DECORATION_HIERARCHY_CALCULATION.
     * 
     * @param trace
     *            trace to write to
     * @param targetNode
     *            the decorated node
     * @param targetDeco
     *            the decoration of the node
     * @return <code>true</code> if the decoration is not yet valid; <code>false</code> otherwise.
     */
    private boolean isInvalidCogMDXSummaryDecoration(XQETrace trace, AbstractMDXSet targetNode,
            OLAPHierarchyDecoration targetDeco) {
        if (targetNode.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY
                && targetDeco != null
                && targetDeco.getType() != LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL) {
            String traceMsg = "An associated CogMDXReportSummary is not yet decorated" + " with an" + " "
                    + "OLAP_DECORATION_HIERARCHY_CALCULATION" + ".";
            traceNodeCondition(false, traceMsg, trace);
            return true;
        }
        return false;
    }

    /**
     * Set "associatedDecorations" property for target node's <code> OLAPHierarchyDecoration </code>.
     * 
     * @param pTargetNode
     *            an <code>AbstractMDXSet</code> node, passed by the query planner engine
     * @param pTargetNodeHierDeco
     *            the target node's result column's decoration
     */
    public void setAssociatedDecorations(AbstractMDXSet pTargetNode, OLAPHierarchyDecoration pTargetNodeHierDeco) {
        IXQEQueryNode[] associatedNodes = getAssociatedNodes(pTargetNode);
        List<AbstractMDXSet> associatedSameHierSet = new ArrayList<AbstractMDXSet>();
        List<OLAPHierarchyDecoration> associatedDecosDiffHier = new ArrayList<OLAPHierarchyDecoration>();
        List<OLAPHierarchyDecoration> associatedDecosSameHier = new ArrayList<OLAPHierarchyDecoration>();
        // Both lists are attached before they are filled. A non-null diff-hierarchy list is what
        // passesNodeCondition later reads as "already set".
        pTargetNodeHierDeco.setAssociatedDecorationsDiffHier(associatedDecosDiffHier);
        pTargetNodeHierDeco.setAssociatedDecorationsSameHier(associatedDecosSameHier);

        // add the associated decorations for the target decoration
        addAssociatedDecorations(pTargetNodeHierDeco, pTargetNode, associatedSameHierSet, associatedNodes);
    }

    /**
     * add the associated decorations for the target decoration
     * 
     * @param pTargetNodeHierDeco
     *            the target node's result column's decoration
     * @param pTargetNode
     *            an <code>AbstractMDXSet</code> node.
     * @param associatedSameHierSet
     *            the associated sets in the same hierarchy
     * @param associatedNodes
     *            the associated nodes
     */
    private void addAssociatedDecorations(OLAPHierarchyDecoration pTargetNodeHierDeco,
            AbstractMDXSet pTargetNode,
            List<AbstractMDXSet> associatedSameHierSet,
            IXQEQueryNode[] associatedNodes) {
        // Only one decoration per other hierarchy is associated; the map tracks the current one for each hierarchy.
        Map<IHierarchy, OLAPHierarchyDecoration> hierToDecoMap = new HashMap<IHierarchy, OLAPHierarchyDecoration>();
        // Hierarchy 0 of the target decides which associated decorations count as same-hierarchy,
        // as opposed to different-hierarchy context providers.
        IHierarchy hierarchyOfTarget = pTargetNode.getHierarchyInfo().getProjectedHierarchy(0);

        for (int i = 0; i < associatedNodes.length; i++) {
            AbstractMDXSet associatedNode = (AbstractMDXSet) associatedNodes[i];

            List<OLAPHierarchyDecoration> associatedDecos = new ArrayList<OLAPHierarchyDecoration>();
            if (associatedNode.getType() != OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY) {
                associatedDecos.add(associatedNode.getOLAPHierarchyDecorationProperty());
            } else {
                associatedDecos.addAll(((CogMDXReportSummary) associatedNode).getOLAPHierarchyDecorationsProperty());
            }

            for (OLAPHierarchyDecoration associatedDeco : associatedDecos) {
                addAssociatedDecoration(associatedNode,
                        associatedDeco,
                        hierarchyOfTarget,
                        pTargetNodeHierDeco,
                        associatedSameHierSet,
                        hierToDecoMap);
            }
        }
    }

    /**
     * add associated decoration to the matching hierarchy set
     * 
     * @param associatedNode
     *            an node that's associated with targetNode
     * @param associatedDeco
     *            an associated decoration
     * @param hierarchyOfTarget
     *            the projected hierarchy of the target node
     * @param pTargetNodeHierDeco
     *            the target node's result column's decoration
     * @param associatedSameHierSet
     *            the associated sets in the same hierarchy
     * @param hierToDecoMap
     *            hierarchy to OLAPHierarchyDecoration map
     */
    private void addAssociatedDecoration(AbstractMDXSet associatedNode,
            OLAPHierarchyDecoration associatedDeco,
            IHierarchy hierarchyOfTarget,
            OLAPHierarchyDecoration pTargetNodeHierDeco,
            List<AbstractMDXSet> associatedSameHierSet,
            Map<IHierarchy, OLAPHierarchyDecoration> hierToDecoMap) {
        if (associatedDeco == null) {
            return;
        }
        // Records the owning set on the decoration. The replacement logic for other hierarchies
        // later reads this back to compare nesting.
        associatedDeco.setTargetSetProperty(associatedNode);

        // Determine the hierarchy of the associated decoration for accumulation with respect to the target decoration
        IHierarchy associatedDecoHierarchy = associatedDeco.getHierarchy();
        if (associatedDecoHierarchy == null) {
            // fall back to the projected hierarchy of the associated set
            associatedDecoHierarchy = associatedNode.getHierarchyInfo().getProjectedHierarchy(0);
        }
        if (associatedDecoHierarchy == null) {
            associatedDeco.throwInternalError("associatedDecoHierarchy == null");
        }
        List<OLAPHierarchyDecoration> associatedDecosDiffHier = pTargetNodeHierDeco.getAssociatedDecorationsDiffHier();
        List<OLAPHierarchyDecoration> associatedDecosSameHier = pTargetNodeHierDeco.getAssociatedDecorationsSameHier();

        // Hierarchies are compared by identity, not equals, so the same hierarchy must be
        // represented by the same object.
        if (associatedDecoHierarchy == hierarchyOfTarget) {

            // the target decoration itself is also added to the different-hierarchy list
            if (associatedDeco == pTargetNodeHierDeco) {
              // getAssociatedNodes includes the target itself as a projected descendant of itself,
              // so the target's own decoration passes through here. It goes into the
              // diff-hierarchy list and also into the ordered same-hierarchy list.
              associatedDecosDiffHier.add(associatedDeco);
            }

            // keep the same-hierarchy list ordered by nesting
            if (associatedDecosSameHier.isEmpty()) {
                associatedDecosSameHier.add(associatedDeco);
                associatedSameHierSet.add(associatedNode);
            } else {
                if (!associatedDecosSameHier.contains(associatedDeco)) {
                    // The nesting order relative to the nodes in 'associatedSameHierSet' determines where the node
                    // is inserted
                    int associatedDecosSameHierSize = associatedDecosSameHier.size();
                    // The new decoration is inserted before the first listed set it is not an
                    // ancestor of, so ancestors end up after their descendants. For example, with
                    // [A] where A is the new node's descendant, the new node is placed before A.
                    // If the node is an ancestor of every listed set, the list size is unchanged
                    // and the node is appended.
                    for (int idx = 0; idx < associatedDecosSameHierSize; idx++) {
                        AbstractMDXSet currSet = associatedSameHierSet.get(idx);
                        if (!associatedNode.isAncestor(currSet)) {
                            associatedDecosSameHier.add(idx, associatedDeco);
                            associatedSameHierSet.add(idx, associatedNode);
                            break;
                        }
                    }
                    // If the loop did not insert the decoration, we push it at the end of the list
                    if (associatedDecosSameHierSize == associatedDecosSameHier.size()) {
                        associatedDecosSameHier.add(associatedDeco);
                        associatedSameHierSet.add(associatedNode);
                    }
                }
            }
        } else {
            // First decoration of the particular hierarchy
            if (hierToDecoMap.get(associatedDecoHierarchy) == null) {
                hierToDecoMap.put(associatedDecoHierarchy, associatedDeco);
            } else {
                // retrieve the already included context decoration, which will be removed if a better candidate is 
                // found
                OLAPHierarchyDecoration prevDeco = hierToDecoMap.get(associatedDecoHierarchy);
                // A node that is not an ancestor of the previous provider's set replaces it, so
                // the most deeply nested provider per hierarchy wins. An ancestor of the current
                // provider is dropped.
                if (!associatedNode.isAncestor(prevDeco.getTargetSetProperty())) {
                    // we found a better candidate as context provider
                    associatedDecosDiffHier.remove(prevDeco);
                    hierToDecoMap.remove(associatedDecoHierarchy);
                    hierToDecoMap.put(associatedDecoHierarchy, associatedDeco);
                } else {
                    // already found a better candidate as context provider
                    return;
                }
            }
            associatedDecosDiffHier.add(associatedDeco);
            pTargetNodeHierDeco.setAssociatedDecorationsDiffHier(associatedDecosDiffHier);
            pTargetNodeHierDeco.setAssociatedDecorationsSameHier(associatedDecosSameHier);

        }
    }

    /**
     * @param targetNode
     *            A target node
     * @return associated nodes in an array form.
     */
    private IXQEQueryNode[] getAssociatedNodes(AbstractMDXSet targetNode) {
        // Associated nodes are collected from three sources: ancestors of these types; projected
        // descendants on the opposite side of each enclosing crossjoin or generate; and projected
        // descendants of the target, including the target itself. Duplicates are possible, and the
        // contains check on the same-hierarchy list tolerates them.
        int[] types = { OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.COGMDX_NEST, OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY };
        IXQEQueryNode[] associatedNodes = targetNode.getAncestorsOfTypes(types);
        List<IXQEQueryNode> allAssociatedNodes = new ArrayList<IXQEQueryNode>();

        for (int i = 0; i < associatedNodes.length; i++) {
            allAssociatedNodes.add(associatedNodes[i]);
        }

        // From each crossjoin and generate, get descendant sets of the
        // opposite branch and use them as associated.
        associatedNodes = targetNode.getAncestorsOfType(OLAPNodeTypeEnum.MDX_CROSSJOIN);
        for (int i = 0; i < associatedNodes.length; i++) {
            MDXCrossjoin mdxCrossjoin = (MDXCrossjoin) associatedNodes[i];
            // Child 0 is taken as the opposite branch unless the target is projected under it, in
            // which case child 1 is used. This assumes exactly two set children.
            AbstractMDXSet oppositeBranch = (AbstractMDXSet) mdxCrossjoin.getChild(0);
            if (oppositeBranch.isProjectedDescendant(targetNode)) {
                oppositeBranch = (AbstractMDXSet) mdxCrossjoin.getChild(1);
            }
            CollectTreeNodesForCondition.getProjectedDescendantOfTypes(allAssociatedNodes,
                    oppositeBranch,
                    types);
        }
        associatedNodes = targetNode.getAncestorsOfType(OLAPNodeTypeEnum.MDX_GENERATE);
        for (int i = 0; i < associatedNodes.length; i++) {
            MDXGenerate mdxGenerate = (MDXGenerate) associatedNodes[i];
            AbstractMDXSet oppositeBranch = (AbstractMDXSet) mdxGenerate.getChild(0);
            if (oppositeBranch.isProjectedDescendant(targetNode)) {
                oppositeBranch = (AbstractMDXSet) mdxGenerate.getChild(1);
            }
            CollectTreeNodesForCondition.getProjectedDescendantOfTypes(allAssociatedNodes,
                    oppositeBranch,
                    types);
        }
        // This collects the target's own projected descendants, and the target itself as noted
        // where its decoration is added to the diff-hierarchy list.
        CollectTreeNodesForCondition.getProjectedDescendantOfTypes(allAssociatedNodes, targetNode, types);

        //convert the list back to array form
        associatedNodes = allAssociatedNodes.toArray(new IXQEQueryNode[allAssociatedNodes.size()]);
        return associatedNodes;
    }

}
