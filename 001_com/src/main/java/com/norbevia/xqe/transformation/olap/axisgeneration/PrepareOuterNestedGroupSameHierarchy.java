/*
 * Rewrites a CogMDXGroup whose single-hierarchy first set overlaps the hierarchies of its second
 * (detail) set. The detail set is wrapped in a new MDX set that can be preceded by a
 * current-member set, which may also carry a tag builder or head suppression.
 * Unbalanced-compensation nodes are then lifted out of the first operand. passesNodeCondition
 * gates apply: it rejects a node already marked by this or the different-hierarchy transformation,
 * a node with CogMDXNest descendants, one without exactly two valid children, and one whose
 * operand hierarchies do not overlap. Both normal exits of apply set PROP_TRANSFORMATION_APPLIED,
 * which stops the condition from passing again and which RemoveCogMDXGroupWhenNotRequired reads on
 * ancestor groups.
 */
package com.norbevia.xqe.transformation.olap.axisgeneration;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.MDXSetAliasDefinition;
import com.norbevia.xqe.ast.olap.MDXSetAliasReference;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeApplyHeadSuppression;
import com.norbevia.xqe.ast.olap.TNodeBuildTagTuple;
import com.norbevia.xqe.ast.olap.TNodeHeadCount;
import com.norbevia.xqe.ast.olap.TNodeUnbCompensation;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.optimization.generate.ReplaceGenerateWithHierarchize;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.olap.util.MiscellaneousUtilities;
import com.norbevia.xqe.util.CollectionCast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This transformation is applied to a CogMDXGroup node whose two set operands project overlapping hierarchies.
 * This transformation prepares the CogMDXGroup node for reduction.
 * 
 */
public final class PrepareOuterNestedGroupSameHierarchy extends Transformation {
    /**
     * Property key set to Boolean.TRUE on the group by apply; passesNodeCondition and
     * RemoveCogMDXGroupWhenNotRequired compare it against Boolean.TRUE.
     */
    public static final String PROP_TRANSFORMATION_APPLIED = "PrepareOuterNestedGroupSameHierarchyApplied";

    /**
     * Registers the transformation for pass 38 and for nodes of type COGMDX_GROUP.
     */
    public PrepareOuterNestedGroupSameHierarchy() {
        super();
        mName = "Prepare Nested Group Same Hierarchy.";
        mPassNumbers = new int[] {
            38};
        mTypes = new int[] {
            OLAPNodeTypeEnum.COGMDX_GROUP};
    }

    public void apply(IXQEQueryNode node, PlanningEnvironment planEnvir) {
        IXQENodeFactory factory = planEnvir.getNodeFactory();
        CogMDXGroup targetCogMDXGroup = (CogMDXGroup) node;
        // Tags are injected only when the group projects both details and non-details, its tag
        // type is "eachTuple" and it is not empty. This flag later decides whether a tag builder
        // joins the current-member set and whether the head count becomes 2.
        boolean injectTags = ((!targetCogMDXGroup.projectDetailsOnly()) && (!targetCogMDXGroup.projectNonDetailsOnly()) && targetCogMDXGroup.getTagType() == "eachTuple" && (!targetCogMDXGroup.isEmpty()) ? true : false);
        MDXHierInfo hierInfo = targetCogMDXGroup.getHierarchyInfo();
        // Child 1 is the detail operand; passesNodeCondition has already required exactly two
        // children.
        AbstractMDXSet detailSet = (AbstractMDXSet) targetCogMDXGroup.getChild(1);
        // A detail set carrying nonDetailGroupBodyValue leaves the tree unchanged; the group is
        // only marked so the condition will not pass again.
        if (detailSet.getPropertyValue("nonDetailGroupBodyValue") != null) {
            node.setPropertyValue(PROP_TRANSFORMATION_APPLIED, Boolean.TRUE);
            return;
        }
        // Groups that project details only skip the restructuring and go straight to the
        // compensation step below.
        if (!targetCogMDXGroup.projectDetailsOnly()) {
            MDXQuery mdxQuery = (MDXQuery) targetCogMDXGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
            IXQEQueryNode mdxSet = factory.createNode(OLAPNodeTypeEnum.MDX_SET);
            // The new set takes the detail set's place under the group, so anything added to
            // mdxSet sits beside the detail set.
            detailSet.insertParent(mdxSet);
            MDXSet currentMemberSet = null;
            // A current-member set exists only when the group asks for projected current members,
            // and it is placed at index 0 so it comes before the detail set.
            if (targetCogMDXGroup.getGenerateProjCurrentMember()) {
                currentMemberSet = (MDXSet) factory.createNode(OLAPNodeTypeEnum.MDX_SET);
                mdxSet.addChild(currentMemberSet, 0);
            }
            // Head suppression starts as a candidate only when the detail set could be empty and a
            // current-member set exists; the tag branch below can also turn it on.
            boolean bApplyHeadSuppression = detailSet.couldResolveToEmptySet(true, false, false) && currentMemberSet != null;
            // Non-details-only groups get just the current member of the first projected
            // hierarchy.
            if (targetCogMDXGroup.projectNonDetailsOnly()) {
                if (currentMemberSet != null) {
                    currentMemberSet.addChild(MDXBuilder.buildMDXCurrentMemberExpr(factory, hierInfo.getProjectedHierarchy(0)));
                }
            } else {
                if (currentMemberSet != null) {
                    MDXCalculatedMemberReference nlcFillerMember = targetCogMDXGroup.getNLCFillerMember();
                    MDXTuple mdxTuple = null;
                    // Without an NLC filler member, the tuple holds the current members of all
                    // projected hierarchies.
                    if (nlcFillerMember == null) {
                        mdxTuple = MDXBuilder.buildCurrentMemberTuple(factory, mdxQuery, hierInfo.getProjectedHierarchies());
                    } else {
                        mdxTuple = (MDXTuple) factory.createNode(OLAPNodeTypeEnum.MDX_TUPLE);
                        List hierarchies = hierInfo.getProjectedHierarchies();
                        // With a filler, index 0 gets the current member; each later hierarchy
                        // gets a copy of the filler reference if it is the filler's hierarchy
                        // (identity comparison), else a filler expression. For hierarchies [A, B,
                        // C] with the filler on C, the tuple is (A current member, filler
                        // expression for B, copy of the filler reference).
                        for (int i = 0; i < hierarchies.size(); i++) {
                            IXQEQueryNode memberExpr = null;
                            if (i == 0) {
                                memberExpr = MDXBuilder.buildMDXCurrentMemberExpr(factory, (IHierarchy) hierarchies.get(i));
                            } else {
                                if (nlcFillerMember.getHierarchy() == hierarchies.get(i))
                                    memberExpr = MDXBuilder.duplicateCalcReference(nlcFillerMember, factory);
                                else {
                                    CogMDXGroup group = (CogMDXGroup) targetCogMDXGroup.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
                                    memberExpr = MDXBuilder.buildMDXFillerExpr(factory, (IHierarchy) hierarchies.get(i), mdxQuery);
                                }
                            }
                            mdxTuple.addChild(memberExpr);
                        }
                    }
                    currentMemberSet.addChild(mdxTuple);
                    // When the group already sits under a head-suppression node, that node's head
                    // count is set to the group's number of projected tuples.
                    IXQEQueryNode parent = node.getParent();
                    if (parent.getType() == OLAPNodeTypeEnum.TNODE_APPLY_HEAD_SUPPRESSION) {
                        TNodeHeadCount count = ((TNodeApplyHeadSuppression) parent).getTNodeHeadCount();
                        count.setConstantValue(targetCogMDXGroup.getNumberOfProjectedTuples());
                    }
                    // A tuple spanning more than one hierarchy marks the set for hierarchy
                    // normalization and keeps it from being optimized as a set within a set.
                    if (mdxTuple.getHierarchyInfo().getNumProjectedHierarchies() > 1) {
                        currentMemberSet.setHierarchyNomalization(true);
                        currentMemberSet.setDoNotOptimizeMDXSetWithinMDXSet(true);
                    }
                }
                // The tag builder goes in at index 0, ahead of the tuple, and records the tag
                // type, every projected hierarchy in order, and the group itself.
                if (injectTags && currentMemberSet != null) {
                    TNodeBuildTagTuple tNodeBuildTagTuple = (TNodeBuildTagTuple) factory.createNode(OLAPNodeTypeEnum.TNODE_BUILD_TAG_TUPLE);
                    tNodeBuildTagTuple.setTagType(targetCogMDXGroup.getTagType());
                    for (int i = 0; i < hierInfo.getNumProjectedHierarchies(); i++) {
                        tNodeBuildTagTuple.addHierarchy(hierInfo.getProjectedHierarchy(i));
                    }
                    tNodeBuildTagTuple.setCogMDXGroup(targetCogMDXGroup);
                    currentMemberSet.addChild(tNodeBuildTagTuple, 0);
                    AbstractMDXSet nonDetailSet = (AbstractMDXSet) targetCogMDXGroup.getChild(0);
                    // With tags, a non-detail operand that could be empty also requests head
                    // suppression.
                    if (nonDetailSet.couldResolveToEmptySet(true, false, false))
                        bApplyHeadSuppression = true;
                }
            }
            if (bApplyHeadSuppression) {
                // Head suppression is kept only if some innermost group cannot be replaced with a hierarchize.
                List<CogMDXGroup> innerMostGroupsForHierarchy = new ArrayList<CogMDXGroup>();
                CogMDXGroup.collectInnerMostGroupsForHierarchy(targetCogMDXGroup, innerMostGroupsForHierarchy);
                // With no innermost groups collected, the earlier decision stands; otherwise the
                // flag is reset and set again only when the loop finds a group that cannot become
                // a hierarchize.
                if (innerMostGroupsForHierarchy.size() > 0) {
                    bApplyHeadSuppression = false;
                    for (Iterator<CogMDXGroup> iterator = innerMostGroupsForHierarchy.iterator(); iterator.hasNext();) {
                        CogMDXGroup currInnerMostGroup = iterator.next();
                        if (ReplaceGenerateWithHierarchize.isNotReplaceableWithHierarchize(currInnerMostGroup)) {
                            bApplyHeadSuppression = true;
                            break;
                        }
                    }
                }
            }
            // The suppression node is built only when the group asks to suppress heads with no
            // nested details and the flag survived the check above.
            if (targetCogMDXGroup.getSuppressWhenNoNestedDetails() && bApplyHeadSuppression) {
                IXQEQueryNode tNodeApplyHeadSuppression = factory.createNode(OLAPNodeTypeEnum.TNODE_APPLY_HEAD_SUPPRESSION);
                TNodeHeadCount tCount = (TNodeHeadCount) factory.createNode(OLAPNodeTypeEnum.TNODE_HEAD_COUNT);
                if (currentMemberSet != null) {
                    // The suppression node takes the current-member set's place and becomes its
                    // parent.
                    currentMemberSet.insertParent(tNodeApplyHeadSuppression);
                }
                // The detail set is moved with the suppression node as target. For groups that
                // also project details, mdxSet then reaches the detail rows through a set alias
                // reference built for the detail set.
                detailSet.move(tNodeApplyHeadSuppression);
                if (!targetCogMDXGroup.projectNonDetailsOnly()) {
                    if (injectTags) {
                        // A count of 2 matches the two children the current-member set holds when
                        // tags were injected: the tag builder and the tuple.
                        tCount.setConstantValue(2);
                    }
                    MDXSetAliasReference aliasRef = MDXBuilder.buildMDXSetAlias(factory, mdxQuery, detailSet);
                    mdxSet.addChild(aliasRef);
                }
                ((TNodeApplyHeadSuppression) tNodeApplyHeadSuppression).setTNodeHeadCount(tCount);
            } else {
                // Without suppression, a non-details-only group drops the detail set from the new
                // set, leaving only the current-member set, if any.
                if (targetCogMDXGroup.projectNonDetailsOnly()) {
                    mdxSet.detachChild(detailSet);
                }
            }
        }
        boolean includeSelf = true;
        // Searches the first operand, including the operand itself, for unbalanced-compensation
        // nodes.
        IXQEQueryNode[] tNodeUnbCompensations = targetCogMDXGroup.getChild(0).getDescendantsOfType(OLAPNodeTypeEnum.TNODE_UNB_COMPENSATION, includeSelf);
        if (tNodeUnbCompensations.length > 0) {
            for (int i = 0; i < tNodeUnbCompensations.length; i++) {
                TNodeUnbCompensation currTNodeUnbCompensation = (TNodeUnbCompensation) tNodeUnbCompensations[i];
                // Only compensations projected by this group whose nearest enclosing group is this
                // group are handled; those of inner groups are left alone.
                if (targetCogMDXGroup.isProjectedDescendant(currTNodeUnbCompensation) && currTNodeUnbCompensation.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP) == targetCogMDXGroup) {
                    // Detaching index 0 twice takes the first two children in order, because the
                    // second call sees the former child 1 at index 0. The first child replaces the
                    // compensation node; the second is added to the detail side.
                    IXQEQueryNode first = currTNodeUnbCompensation.detachChild(0);
                    IXQEQueryNode second = currTNodeUnbCompensation.detachChild(0);
                    currTNodeUnbCompensation.getParent().exchangeChildNode(currTNodeUnbCompensation, first);
                    IXQEQueryNode nestedGroup = targetCogMDXGroup.getChild(1);
                    // If the detail side is not already an MDX set, a new set is inserted above it
                    // so the second child can sit beside it.
                    if (nestedGroup.getType() != OLAPNodeTypeEnum.MDX_SET) {
                        IXQEQueryNode s = (MDXSet) factory.createNode(OLAPNodeTypeEnum.MDX_SET);
                        nestedGroup.insertParent(s);
                        s.addChild(second);
                    } else {
                        nestedGroup.addChild(second);
                    }
                    // After each move the whole group is checked, and an alias reference that now
                    // precedes its definition raises an internal error.
                    if (swappingSetAliasReferenceAndDefinitionOrder((AbstractMDXNode) node)) {
                        currTNodeUnbCompensation.throwInternalError("Unbalanced compensation nesting is swapping the order of a set alias definition and its reference.");
                    }
                }
            }
        }
        node.setPropertyValue(PROP_TRANSFORMATION_APPLIED, Boolean.TRUE);
    }

    /**
     * Checks whether unbalanced compensation nesting swaps the order of a set alias definition and its references.
     * 
     * @param root The node from which to check.
     * @return  True (if unbalanced compensation nesting swaps the order of a set alias definition and its reference), otherwise false is returned.
     */
    private boolean swappingSetAliasReferenceAndDefinitionOrder(AbstractMDXNode root) {
        // Walks alias definitions below the root in tree order (root excluded). Each reference
        // projected by the root is compared with its definition, and an order result of -1 counts
        // as a swap; references the root does not project are skipped.
        List<MDXSetAliasDefinition> setAliasDefinitions = CollectionCast.downcast(root.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION, false), IXQEQueryNode.class, MDXSetAliasDefinition.class);
        for (MDXSetAliasDefinition setAliasDefinition : setAliasDefinitions) {
            List<MDXSetAliasReference> setAliasRefs = setAliasDefinition.getSetAliasRefs();
            for (MDXSetAliasReference setAliasRef : setAliasRefs) {
                if (root.isProjectedDescendant(setAliasRef) == false) {
                    continue;
                }
                int order = MiscellaneousUtilities.getOrderOfNodesInSubtree(root, setAliasRef, setAliasDefinition);
                if (order == -1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return True, if
     *         1) Neither this transformation nor the different hierarchy one has been applied to the target CogMDXGroup node,
     *            and the node has no CogMDXNest descendants.
     *         2) The target CogMDXGroup node has two valid set operands and the first operand projects exactly one hierarchy.
     *         3) The second operand projects one or more hierarchies that overlap with the first operand's hierarchies.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planEnvir) {
        // Checks run in the order below, and the first failing check is traced with its reason and
        // returns false.
        XQETrace trace = planEnvir.getTrace();
        if (node.getPropertyValue(PROP_TRANSFORMATION_APPLIED) == Boolean.TRUE || node.getPropertyValue("PrepareOuterNestedGroupDiffHierarchyApplied") == Boolean.TRUE) {
            traceNodeCondition(false, "Either PrepareNestedGroupDiffHierarchy or PrepareOuterNestedGroupSameHierarchy has already been applied to the target CogMDXGroup node.", trace);
            return false;
        }
        if (node.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_NEST, false).length > 0) {
            traceNodeCondition(false, "There descendants CogMDXNest nodes of the target CogMDXGroup node.", trace);
            return false;
        }
        if (node.validateChildCategories() == false) {
            traceNodeCondition(false, "The child nodes of the target CogMDXGroup node are invalid.", trace);
            return false;
        }
        if (node.getNumberChildren() != 2) {
            traceNodeCondition(false, "The target CogMDXGroup node does not project two set operands.", trace);
            return false;
        }
        AbstractMDXSet firstSet = (AbstractMDXSet) node.getChild(0);
        // A compensation node as first child is looked through, so the hierarchy count comes from
        // its child 0; apply lifts such compensations out later.
        if (firstSet.getType() == OLAPNodeTypeEnum.TNODE_UNB_COMPENSATION) {
            firstSet = (AbstractMDXSet) firstSet.getChild(0);
        }
        MDXHierInfo firstSetHierInfo = firstSet.getHierarchyInfo();
        // The first set must project exactly one hierarchy, the second at least one, and the two
        // must overlap.
        if (firstSetHierInfo.getNumProjectedHierarchies() != 1) {
            traceNodeCondition(false, "The first AbstractMDXSet operand of target CogMDXGroup node does not project a single hierarchy.", trace);
            return false;
        }
        AbstractMDXSet secondSet = (AbstractMDXSet) node.getChild(1);
        MDXHierInfo secondSetHierInfo = secondSet.getHierarchyInfo();
        if (secondSetHierInfo.getNumProjectedHierarchies() == 0) {
            traceNodeCondition(false, "The second AbstractMDXSet operand of target CogMDXGroup node does not project at least one hierarchy.", trace);
            return false;
        }
        if (!(firstSetHierInfo.projectedHierarchiesOverlap(secondSetHierInfo))) {
            traceNodeCondition(false, "The hierarchies projected by the AbstractMDXSet operands of target CogMDXGroup node do not overlap.", trace);
            return false;
        }
        traceNodeCondition(true, "The hierarchies projected by the AbstractMDXSet operands of target CogMDXGroup node overlap.", trace);
        return true;
    }
}
