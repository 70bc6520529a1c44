/*
 * Decides whether a CogMDXGroup in an MDX query tree needs ragged compensation, and supplies the
 * shared checks, warnings and node builders used for ragged and unbalanced compensation.
 * nodeConditionForRagged is the main gate. It runs the sibling, ancestor, root-level,
 * nesting-order and nested-group checks in turn, then asks ReplaceGenerateWithHierarchize whether
 * a hierarchize can replace the compensation. Decisions are recorded on the enclosing MDXQuery, in
 * its set of groups not requiring ragged compensation and its set of groups with broken level
 * order, and the same sets gate the planning warnings. Passing a non-null StringBuilder switches
 * several methods into trace mode: they append reasons, stop emitting warnings, and in some
 * branches return a different boolean.
 */
package com.norbevia.xqe.transformation.olap.ragged_unbalanced;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeSort;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.olap.optimization.generate.ReplaceGenerateWithHierarchize;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.List;

/**
 * Declares no instance fields; all per-query state read or written by these helpers lives on the
 * MDXQuery reached through getAncestorOfType.
 */
public abstract class AbstractRaggedUnbalancedTransformation extends Transformation {

    public static final String NUMBER_OF_MISSING_RAGGED_ANCESTORS = "numOfMissingRaggedAncestors";
    /**
     * Trace texts appended to the caller's StringBuilder; NESTING_ORDER_IS_BROKEN is used by
     * nodeConditionForRagged when isNestingOrderBroken reports a break.
     */
    protected static final String NESTING_ORDER_IS_BROKEN = "Nesting order is broken.";
    protected static final String NESTING_EXPLICIT_MEMBERS = "Nesting explicit members.";
    
    /**
     * Order codes returned by isNestingOrderNatural and consumed by isNestingOrderBroken.
     * DIFFERENT_HIERARCHY ends the upward walk without a break, BROKEN_ORDER and LEVELS_OVERLAP
     * always break, and REVERSE_ORDER breaks only when reverse order is refused or follows a
     * natural pair.
     */
    protected static final int BROKEN_ORDER = -2;
    public static final int LEVELS_OVERLAP = -1; 
    protected static final int DIFFERENT_HIERARCHY = 0;
    public static final int REVERSE_ORDER = 1; 
    public static final int NATURAL_ORDER = 2; 
    
    /**
     * Warning selectors for isNestingOrderBroken. NO_WRN suppresses the warning, WRN_R picks the
     * ragged message keys, and any other value picks the unbalanced keys.
     */
    protected static final int NO_WRN = -1;
    public static final int WRN_R = 1;
    public static final int WRN_U = 2;

    /**
     * Property keys; RAGGED_COMPENSATION_HIERARCHIZE is set to true on the enclosing MDXEdge when
     * nodeConditionForRagged finds that a hierarchize can replace the compensation.
     */
    public static final String UNBALANCED_COMPENSATION_HIERARCHIZE = "ubCompensationReplaceWithHierarchize";
    public static final String UNBALANCED_COMPENSATION_APPLIED = "ubCompensationApplied";
    public static final String RAGGED_COMPENSATION_HIERARCHIZE = "raggedCompensationReplaceWithHierarchize";
    public static final String RAGGED_COMPENSATION_APPLIED = "raggedCompensationApplied";

    /**
     * Group and nest node types accepted by getLevels and getProjSet, and searched for as the
     * enclosing set in isInNaturalHierOrder.
     */
    protected static int[] mCogTypes = new int[] { OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.COGMDX_NEST };

    /**
     * Takes the first projected hierarchy of the node, or null when it projects none; callers
     * treat null as "nothing to compensate" and skip the node.
     */
    public static IHierarchy getHierarchy(AbstractMDXSet node) {
        MDXHierInfo hierInfo = node.getHierarchyInfo();
        IHierarchy hierarchy = null;
        if (hierInfo.getNumProjectedHierarchies() > 0) {
            hierarchy = hierInfo.getProjectedHierarchy(0);
        }
        return hierarchy;
    }

    /**
     * Group and nest nodes report the levels of their first child (the projected set), while a
     * plain MDXSet reports its own; both use the hierarchy from getHierarchy. Any other node type
     * goes to throwInternalError.
     */
    protected static List<ILevel> getLevels(AbstractMDXSet node) {
        List<ILevel> levels = null;
        if (node.isOfTypes(mCogTypes)) {
            AbstractMDXSet prjExpr = getProjSet(node);
            levels = prjExpr.getLevelInfo().getProjectedLevels(getHierarchy(node));
        }
        else if (node.getType() == OLAPNodeTypeEnum.MDX_SET) {
            levels = ((MDXSet)node).getLevelInfo().getProjectedLevels(getHierarchy(node));
        }
        else {
            node.throwInternalError("");
        }
        return levels;
    }


    /**
     * Validates the child categories first, then insists on a group or nest type, because only
     * those keep their projected set at child 0.
     */
    protected static AbstractMDXSet getProjSet(AbstractMDXSet cogMDX) {
        cogMDX.throwOnInvalidChildCategories();
        AbstractMDXSet abstractMDXSet = null;
        if (!cogMDX.isOfTypes(mCogTypes)){
            cogMDX.throwInternalError("mCogTypes");
        }
        abstractMDXSet =  (AbstractMDXSet)cogMDX.getChild(0);
        return abstractMDXSet;
    }

    /**
     * A TNodeSort carries no ragged marker of its own, so the lookup recurses into child 0. A sort
     * over a sort is unwrapped repeatedly until a set answers.
     */
    protected String getRaggedNLevelProperty(AbstractMDXSet node) {
        String value = null;
        if (node.getType() == OLAPNodeTypeEnum.TNODE_SORT) {
            value = getRaggedNLevelProperty((AbstractMDXSet)node.getChild(0));
        }
        else if (node.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) {
            value = node.getRaggedNLevelProperty();
        }
        else {
            node.throwInternalError("");
        }
        return value;
    }

    /**
     * False when the descendant is not under any report summary; otherwise the answer is decided
     * by isAncestor between the nearest enclosing report summary and the given ancestor group.
     */
    protected boolean isDescendantInSummary(CogMDXGroup ancestor, CogMDXGroup descendant) {
        IXQEQueryNode ancestorSummary = descendant.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY);
        boolean result = false;
        if (ancestorSummary != null) {
            result = ancestorSummary.isAncestor(ancestor);
        }
        return result;
    }
    
    /**
     * In normal mode a true result means the target must receive ragged compensation now. In trace
     * mode (msgStr non-null) several branches instead return true to signal that a decisive reason
     * was found, so callers must not mix the two meanings.
     */
    protected boolean nodeConditionForRagged(CogMDXGroup targetGroup, StringBuilder msgStr) {
        boolean isRagged = false;
        //check if it has already been resolved
        MDXQuery mdxQuery = (MDXQuery)targetGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // The cached "not required" answer short-circuits only when tracing; in normal mode the
        // checks below run again for a group that is already registered.
        if (mdxQuery.getCogMDXGroupsNotRequiringRaggedCompensation().contains(targetGroup) && msgStr != null) {
            msgStr.append("Ragged compensation is not required.");
            return false;
        }
        // A metadata-intent query never needs compensation: the group is registered as not
        // requiring it, and the return is true only when tracing.
        if (isMetadataRequest(targetGroup, msgStr)) {
            mdxQuery.addCogMDXGroupNotRequiringRaggedCompensation(targetGroup);
            if (msgStr != null) return true;
            return false;
        }
        IHierarchy targetHier =  getHierarchy(targetGroup);
        boolean isUnProcessedRagged = getRaggedNLevelProperty(targetGroup).equals ("unprocessedRaggedNested");
        // All four must hold: a hierarchy is projected, it is not a shell, it is ragged, and the
        // group is still marked "unprocessedRaggedNested"; otherwise the result stays false.
        if (targetHier != null && !targetHier.isShell() && targetHier.isRagged() && isUnProcessedRagged) {
            // Later sibling groups that are still unprocessed ragged must be handled first, so
            // siblings are processed from the last position backward.
            if (!allFollowingSiblingsAreProcessed(targetGroup,msgStr)) {
                if (msgStr != null) msgStr.append("The target node is nesting at least one unprocessed ragged CogMDXGroup node.");
                return false;
            }
            // Counts enclosing groups of the same hierarchy, ignoring those that reach the target
            // only through one of their report summaries. If any counted ancestor's first child
            // rejects compensation, the target is marked not applicable and warned about in normal
            // mode, or true is returned when tracing.
            IXQEQueryNode[] cogMDXAncestors = targetGroup.getAncestorsOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
            int ancestorsCount = 0;
            for (int i=0;i<cogMDXAncestors.length;i++) {
                IHierarchy ancestorHierarchy = getHierarchy((AbstractMDXSet)cogMDXAncestors[i]);
                CogMDXGroup currAncestor = (CogMDXGroup)cogMDXAncestors[i];
                //ignore if the ancestor is not the same ragged hierarchy or if the descendant is in a summary of ancestor.
                if (ancestorHierarchy == null || !ancestorHierarchy.equals(targetHier) ||
                    isDescendantInSummary(currAncestor,targetGroup)) {
                    continue;
                }
                AbstractMDXSet currAncestorFirstChild = (AbstractMDXSet)currAncestor.getChild(0);
                if (!currAncestorFirstChild.isRaggedUnbalancedCompensationApplicable()){
                    if (msgStr != null) return true;
                    warningRaggedCompensationIsNotApplicable(
                            targetGroup,
                            currAncestor,
                            targetHier);
                    return false;
                }
                else {
                    ancestorsCount++;
                }
            }
            // With no same-hierarchy ancestor there is nothing to nest against, so compensation is
            // not needed.
            if (ancestorsCount == 0) {
                if (msgStr != null) msgStr.append("The node has no ancestor CogMDXGroup node.");
                return false;
            }
            // The nearest ancestor of the inherited mTypes must exist and project the same
            // hierarchy; the loop above may have counted a more distant ancestor only.
            CogMDXGroup ancestorGroup = (CogMDXGroup)targetGroup.getAncestorOfTypes(mTypes);
            if (ancestorGroup == null) {
                if (msgStr != null) msgStr.append("The node has no ancestor CogMDXGroup node.");
                return false;
            }
            IHierarchy ancestorHierarchy = getHierarchy(ancestorGroup);
            if (ancestorHierarchy != null && ancestorHierarchy.equals(targetHier)) {
                // A first child that projects only explicit root-level members needs no
                // compensation; in normal mode that check also emits the warning.
                if (firstChildOnlyProjectsRootLevelExplicitMembers(targetGroup,msgStr)) {
                    if (msgStr != null) return true;
                    return false;
                }
                // Warnings are requested only in normal mode, so tracing leaves the response
                // messages untouched.
                int warningType = NO_WRN;
                if (msgStr == null) warningType = WRN_R;
                // Reverse order is accepted here (refuseReverse false) as long as every nesting
                // step in the chain runs in the same direction.
                if (isNestingOrderBroken(targetGroup, targetHier,mdxQuery, false, warningType)) {
                    if (msgStr != null){
                        msgStr.append(NESTING_ORDER_IS_BROKEN);
                        return true;
                    }
                    return false;
                }
                boolean includeSelf = false;
                // Self is excluded. An unprocessed ragged group of the same hierarchy nested
                // inside the target, and not inside one of the target's summaries, makes the
                // target wait, so the innermost same-hierarchy group is handled first.
                IXQEQueryNode[] nestedCogMDXGroups = targetGroup.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_GROUP, includeSelf);
                if (nestedCogMDXGroups.length > 0) {
                    for (IXQEQueryNode nestedCogMDXGroup : nestedCogMDXGroups) {
                        CogMDXGroup currNestedGroup = (CogMDXGroup)nestedCogMDXGroup;
                        IHierarchy nestedHierarchy = getHierarchy(currNestedGroup);
                        //ignore if the nested is within the same summary, of a different hierarchy, or processed.
                        if (isDescendantInSummary(targetGroup, currNestedGroup) ||
                           (nestedHierarchy == null) || !nestedHierarchy.equals(targetHier) ||
                           !getRaggedNLevelProperty(currNestedGroup).equals("unprocessedRaggedNested")) {
                            continue;
                        }
                        if (msgStr != null) msgStr.append("There are none unprocessed ragged nested CogMDXGroup nodes of the same hierarchy.");
                        return false;
                    }
                }
                // The only path that returns true in normal mode. Otherwise the edge is flagged so
                // a hierarchize is used instead, and the group is registered so later calls treat
                // it as done.
                if (isNotReplaceableWithHierarchize(targetGroup)) {
                    if (msgStr != null) msgStr.append("The target node is an unprocessed ragged nested CogMDXGroup.");
                    isRagged = true;
                }
                else {
                    if (msgStr != null) msgStr.append("Is replaceable with hierarchize.");
                    MDXEdge edge = (MDXEdge)targetGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
                    if (edge != null) edge.setPropertyValue(RAGGED_COMPENSATION_HIERARCHIZE, true);
                    mdxQuery.addCogMDXGroupNotRequiringRaggedCompensation(targetGroup);
                }
            }
            else {
                if (msgStr != null) msgStr.append("The CogMDXGroup ancestor of this node is not of the same ragged hierarchy.");
                isRagged = false;
            }
        }
        else {
            if (msgStr != null) msgStr.append("This node does not project a ragged hierarchy.");
        }
        return isRagged;
    }

    
    /**
     * Reads the QUERY_INTENT hint of the enclosing MDXQuery; the null check comes before equals,
     * so an absent hint simply yields false.
     */
    private boolean isMetadataRequest(IXQEQueryNode node, StringBuilder msgStr) {
        MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if (mdxQuery.getPropertyValue(V5Query.QueryHint.QUERY_INTENT.getPropertyName()) != null &&
                mdxQuery.getPropertyValue(V5Query.QueryHint.QUERY_INTENT.getPropertyName()).equals("metadata")) {
            if (msgStr != null) msgStr.append ("Metadata request does not require ragged compensation.");
            return true;
        }
        return false;
    }

    /**
     * Returns true in both modes when the rule matches; only the side effect differs: the trace
     * text, or a one-time warning that also registers the group as not requiring compensation.
     */
    protected boolean firstChildOnlyProjectsRootLevelExplicitMembers(CogMDXGroup targetGroup, StringBuilder msgStr) {
        IHierarchy targetHier = getHierarchy(targetGroup);
        AbstractMDXSet firstSet = (AbstractMDXSet)targetGroup.getChild(0);

        MDXLevelInfo nodeFirstChildLevelInfo = firstSet.getLevelInfo();
        // All three must hold for the target hierarchy: exactly one projected level, that level is
        // the root level, and the first set projects only explicit members.
        if (nodeFirstChildLevelInfo.getNumProjectedLevels(targetHier) == 1 &&
            nodeFirstChildLevelInfo.getProjectedLevels(targetHier).get(0).isRootLevel() &&
            firstSet.projectsOnlyExplicitMembers(targetHier)) {
            if (msgStr != null) {
                msgStr.append("The first child of the MDXGroup only projects the root level.");
            }
            else {
                warningGroupOnlyProjectsRootLevelExplicitMembers(targetGroup, targetHier);
            }
            return true;
        }
        return false;
    }

    private void warningGroupOnlyProjectsRootLevelExplicitMembers(CogMDXGroup targetGroup, 
                                                                  IHierarchy targetHierarchy) {
        // Registering the group happens before the aggregate test, so the group is marked as not
        // requiring compensation even when no message is appended because it sits under a CogMDX
        // aggregate. Message parameters are the group's data item name, then the hierarchy unique
        // name.
        MDXQuery mdxQuery = (MDXQuery)targetGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);        
        //append warning diagnostic only once
        if (mdxQuery.addCogMDXGroupNotRequiringRaggedCompensation(targetGroup) && 
            !(targetGroup.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_AGGREGATE) != null)) {
            int aSeverity = 3;
            String refDataItemName = targetGroup.getRefDataItemProperty();
            targetGroup.getPlanningEnvironment().getResponseMessageFolder().
                appendPlanningResponseMessage(new ResponseMessage(aSeverity,
                                                                  ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
                                                                  XQEMessageKeys.WRN_R_GroupOnlyProjectsRootLevelExplicitMembers,
                                                                  refDataItemName,
                                                                  targetHierarchy.getUniqueName()));
        }
    }
        
    /**
     * Records that the target cannot be compensated because an enclosing same-hierarchy group
     * rejects it. Setting the "compensationNAForRaggedNested" marker is what
     * isRaggedCompensationDone later looks for.
     */
    private void warningRaggedCompensationIsNotApplicable(CogMDXGroup targetGroup, 
                                                          CogMDXGroup ancestorGroup, 
                                                          IHierarchy targetHierarchy) {
        MDXQuery mdxQuery = (MDXQuery)targetGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // Checked before the target is registered, so it reflects whether the ancestor was already
        // in the not-required set from an earlier call.
        boolean ancestorReportedForTheFirstTime = true;
        if (mdxQuery.getCogMDXGroupsNotRequiringRaggedCompensation().contains(ancestorGroup)) {
            ancestorReportedForTheFirstTime = false;
        }
        // mark the group as not applicable for ragged compensation
        targetGroup.setRaggedNLevelProperty("compensationNAForRaggedNested");

        //append warning diagnostic only once
        if (mdxQuery.addCogMDXGroupNotRequiringRaggedCompensation(targetGroup) && 
            !(targetGroup.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_AGGREGATE) != null) &&
            !targetGroup.getRaggedNLevelProperty().equals("compensationNAForRaggedNested") &&
            ancestorReportedForTheFirstTime) {
            int aSeverity = 3;
            String refDataItemName = ancestorGroup.getRefDataItemProperty();
            targetGroup.getPlanningEnvironment().getResponseMessageFolder().
                appendPlanningResponseMessage(new ResponseMessage(aSeverity,
                                                                  ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
                                                                  XQEMessageKeys.WRN_R_RaggedCompensationIsNotApplicable,
                                                                  targetHierarchy.getUniqueName(),
                                                                  refDataItemName));
        }
    }
    
    /**
     * Scans siblings of the same node type under the same parent, and only those positioned after
     * the node. For example, with groups A, B and C at positions 0, 1 and 2, checking A inspects B
     * and C, while checking C always returns true.
     */
    protected boolean allFollowingSiblingsAreProcessed(IXQEQueryNode node, StringBuilder msgStr){
        IXQEQueryNode parentNode = node.getParent();
        // Siblings are cast to CogMDXGroup below, so the node passed in must itself be a group
        // type.
        IXQEQueryNode[] siblingCogMDXGroups = parentNode.getChildrenOfType(node.getType());
        int targetPosition = parentNode.getPositionOfChild(node);
        for (int i=0;i<siblingCogMDXGroups.length;i++) {
            CogMDXGroup siblingCogMDXGroup = (CogMDXGroup)siblingCogMDXGroups[i];
            if (targetPosition < parentNode.getPositionOfChild(siblingCogMDXGroup)) {
                IHierarchy siblingHierarchy = getHierarchy(siblingCogMDXGroup);
                boolean isUnProcessedRagSibling = getRaggedNLevelProperty(siblingCogMDXGroup).equals ("unprocessedRaggedNested");

                // Any non-shell ragged hierarchy counts here, not just the node's own; the first
                // unprocessed one found returns false.
                if (siblingHierarchy != null && !siblingHierarchy.isShell() && 
                    siblingHierarchy.isRagged() && isUnProcessedRagSibling) {
                    if (msgStr != null) {
                        msgStr.append("Sibling node (nodeId=");
                        msgStr.append(siblingCogMDXGroup.getId());
                        msgStr.append(") must be processed first.");
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Throws XQEOlapUnsupportedQueryException when a node nests levels of the same hierarchy above
     * the levels of its nearest mTypes ancestor. The check applies only when that ancestor's first
     * projected hierarchy matches and the query projects more than one level of it.
     */
    protected void checkHierarchyNestingOrder(IXQEQueryNode node, MDXQuery mdxQuery, IHierarchy nodeHierarchy) {
        
        AbstractMDXNode cogMDXAncestor = (AbstractMDXNode)(node.getAncestorOfTypes(mTypes));
        if (cogMDXAncestor != null && cogMDXAncestor.getHierarchyInfo().getProjectedHierarchy(0).equals(nodeHierarchy)) {
            List <ILevel> levels = mdxQuery.getLevelInfo().getProjectedLevels(nodeHierarchy);
            // With a single projected level there is nothing to order, so no check is made.
            if (levels.size() > 1) {
                AbstractMDXNode nodeChild = (AbstractMDXNode)(node.getChild(0));
                // special case: a set with a single child of type 1013
                if (nodeChild.getType() == OLAPNodeTypeEnum.MDX_SET && nodeChild.getNumberChildren() == 1 && nodeChild.getChild(0).getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE) {
                    // A first child that is a set wrapping just one calculated member reference
                    // has no level order to compare and is accepted.
                    return;
                }
                ILevel nodeHighestLevel = nodeChild.getLevelInfo().getHighestProjectedLevel(nodeHierarchy);
                AbstractMDXNode ancestorChild = (AbstractMDXNode)(cogMDXAncestor.getChild(0));
                ILevel ancestorLowestLevel = ancestorChild.getLevelInfo().getLowestProjectedLevel(nodeHierarchy);

                // For example, an ancestor whose lowest level has index 2 and a node whose highest
                // level has index 1 throws; a node highest index of 2 or 3 passes.
                if (nodeHighestLevel.getIndex() < ancestorLowestLevel.getIndex()){
                    throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_UnsuppBrokenHierOrderForRagged);
                }
            }
        }
    }



    /**
     * Starts from the levels of sets[0] for the hierarchy and unions in each later set, so the
     * array must hold at least one set or indexing sets[0] fails.
     */
    protected MDXLevelInfo getCobinedLevelInfo (IHierarchy hierarchy, AbstractMDXSet [] sets){
        MDXLevelInfo outerLevelInfo = new MDXLevelInfo();
        outerLevelInfo.appendProjectedHierarchy(sets[0].getLevelInfo(), hierarchy);
        for (int i = 1; i < sets.length;i++){
            MDXLevelInfo currLevelInfo = (sets[i]).getLevelInfo();
            outerLevelInfo.unionProjectedLevels(currLevelInfo, hierarchy);
        }
        return outerLevelInfo;
    }


    /**
     * Defaults to true (not replaceable). Only when the group and its first child both project the
     * hierarchy, share the same lowest projected level, and sit in natural order under the
     * enclosing group is the decision handed to ReplaceGenerateWithHierarchize.
     */
    public static boolean isNotReplaceableWithHierarchize(CogMDXGroup targetGroup) {
        boolean status = true;
        IHierarchy firstChildHierarchy = getHierarchy(targetGroup);
        MDXLevelInfo firstChildLevelInfo = ((AbstractMDXSet)(targetGroup.getChild(0))).getLevelInfo();
        MDXLevelInfo targetGroupLevelInfo = targetGroup.getLevelInfo();
        if (targetGroupLevelInfo.getNumProjectedLevels(firstChildHierarchy) > 0 && firstChildLevelInfo.getNumProjectedLevels(firstChildHierarchy) > 0 &&
            (targetGroupLevelInfo.getLowestProjectedLevel(firstChildHierarchy).compareTo(firstChildLevelInfo.getLowestProjectedLevel(firstChildHierarchy))
                    == 0) && isInNaturalHierOrder(targetGroup)) {
            status = ReplaceGenerateWithHierarchize.isNotReplaceableWithHierarchize(targetGroup);
        }
        return status;
    }
    /**
     * False when there is no enclosing group or nest, or when that one's first child does not
     * project the hierarchy; the node is cast to CogMDXGroup for getHierarchy.
     */
    protected static boolean isInNaturalHierOrder(IXQEQueryNode node) {
        boolean status = false;
        IHierarchy firstChildHierarchy = getHierarchy((CogMDXGroup)node);
        MDXLevelInfo nodeFirstChildLevelInfo = ((AbstractMDXNode)(node.getChild(0))).getLevelInfo();
        AbstractMDXSet nextOuterSet = (AbstractMDXSet)node.getAncestorOfTypes(mCogTypes);
        if ((nextOuterSet != null) && (((AbstractMDXSet)nextOuterSet.getChild(0)).getHierarchyInfo().projectsHierarchy(firstChildHierarchy))) {

            ILevel outerLowestLevel = ((AbstractMDXSet)nextOuterSet.getChild(0)).getLevelInfo().getLowestProjectedLevel(firstChildHierarchy);
            ILevel innerHighestLevel = nodeFirstChildLevelInfo.getHighestProjectedLevel(firstChildHierarchy);
            // Equal indexes count as natural. For example, an outer lowest index of 2 with an
            // inner highest index of 2 or 3 gives true, while an inner highest index of 1 gives
            // false.
            if ((innerHighestLevel != null) && (outerLowestLevel != null) && (innerHighestLevel.getIndex() >= outerLowestLevel.getIndex())) {
                status = true;
            }
        }
        return status;

    }

    /**
     * Walks up through COGMDX_GROUP ancestors only, comparing each pair of first children. The
     * first comparable pair fixes the direction, and a later pair in the opposite direction breaks
     * the order; a pair of different hierarchy ends the walk as unbroken.
     */
    public static boolean isNestingOrderBroken(CogMDXGroup targetGroup, IHierarchy targetHierarchy,
                                    MDXQuery mdxQuery, boolean refuseReverse, int warningType) {
        // Nest nodes are not climbed here, unlike mCogTypes, so the chain skips over them to the
        // next group.
        int[] cogTypes = new int[]{OLAPNodeTypeEnum.COGMDX_GROUP};
        boolean isOrderBroken = false;
        int orderType = NATURAL_ORDER;
        MDXLevelInfo prevLevelInfo = ((AbstractMDXSet)targetGroup.getChild(0)).getLevelInfo();
        AbstractMDXSet ancestorGroup = (AbstractMDXSet)targetGroup.getAncestorOfTypes(cogTypes);
        // A target whose first child projects no level of the hierarchy is reported as
        // BROKEN_ORDER straight away.
        if (prevLevelInfo.getHighestProjectedLevel(targetHierarchy) == null) {
            if (warningType != NO_WRN) {
                warningNestingOrderBroken(targetGroup, targetHierarchy, warningType, BROKEN_ORDER, ancestorGroup);
            }
            return true;
        }
        AbstractMDXSet currTargetNode = targetGroup;
        Boolean isNaturalOrder = null;
        while (ancestorGroup != null) {
            // currTargetNode moves up with each step, so every comparison is between adjacent
            // groups in the chain, not between the target and each ancestor.
            orderType = isNestingOrderNatural(currTargetNode, ancestorGroup, targetHierarchy);
            if (orderType == DIFFERENT_HIERARCHY) {
                break;
            }
            else if (orderType == BROKEN_ORDER || orderType == LEVELS_OVERLAP) {
                isOrderBroken = true;
                break;
            }            
            else if (refuseReverse && orderType == REVERSE_ORDER){
                isOrderBroken = true;
                break;
            }
            // Example: the target is natural under its parent (direction fixed to TRUE), but the
            // parent is reverse under the grandparent, so the result is BROKEN_ORDER and the
            // grandparent becomes the ancestor named in the warning.
            if (isNaturalOrder == null) {
                if (orderType == NATURAL_ORDER) {
                    isNaturalOrder = Boolean.TRUE;
                }
                else {
                    isNaturalOrder = Boolean.FALSE;
                }
            }
            else {
                if (isNaturalOrder.equals(Boolean.TRUE) && orderType == REVERSE_ORDER){
                    isOrderBroken = true;
                    orderType = BROKEN_ORDER;
                    break;
                }
                else if (isNaturalOrder.equals(Boolean.FALSE) && orderType == NATURAL_ORDER) {
                    isOrderBroken = true;
                    orderType = BROKEN_ORDER;
                    break;
                }
            }
            currTargetNode = ancestorGroup;
            ancestorGroup = (AbstractMDXSet)ancestorGroup.getAncestorOfTypes(cogTypes);
        }
        // ancestorGroup still points at the ancestor where the walk stopped, and that is the one
        // passed to the warning.
        if (isOrderBroken) {
            if (warningType != NO_WRN) {
                warningNestingOrderBroken(targetGroup, targetHierarchy, warningType, orderType, ancestorGroup);
            }
            return true;
        }
        return false;
    }

    /**
     * Emits one warning per group, gated by registering it in the MDXQuery's broken-order set and
     * skipped under a CogMDX aggregate. Parameters are the target's data item name, the ancestor's
     * data item name (empty when there is none), and the hierarchy unique name.
     */
    private static void warningNestingOrderBroken(CogMDXGroup targetGroup,
                                                  IHierarchy targetHierarchy,
                                                  int warningType,
                                                  int orderType,
                                                  AbstractMDXSet ancestorGroup) {
        MDXQuery mdxQuery = (MDXQuery)targetGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if (mdxQuery.addRUCogMDXGroupWithBrokenHierarchyLevelOrder(targetGroup,warningType) &&
            !(targetGroup.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_AGGREGATE) != null)) {
            int aSeverity = 3;
            String refDataItemName1 = targetGroup.getRefDataItemProperty();
            String refDataItemName2 = "";
            if (ancestorGroup != null) {
                refDataItemName2 = ancestorGroup.getRefDataItemProperty();
            }
            IMessageKey.Param3 aCode = null;
            String unknownOrdereType = "orderType?";
            // Ragged keys exist for BROKEN_ORDER and LEVELS_OVERLAP, while unbalanced keys also
            // cover REVERSE_ORDER; any other combination goes to throwInternalError.
            if (warningType == WRN_R) {
                switch (orderType){
                case (BROKEN_ORDER):
                    aCode = XQEMessageKeys.WRN_R_HierarchyLevelOrderIsBroken;
                    break;
                case (LEVELS_OVERLAP):
                    aCode = XQEMessageKeys.WRN_R_HierarchyLevelsOverlap;
                    break;
                default:
                    targetGroup.throwInternalError(unknownOrdereType);
                }
            }else {
                switch (orderType){
                case (BROKEN_ORDER):
                    aCode = XQEMessageKeys.WRN_U_HierarchyLevelOrderIsBroken;
                    break;
                case (LEVELS_OVERLAP):
                    aCode = XQEMessageKeys.WRN_U_HierarchyLevelsOverlap;
                    break;
                case (REVERSE_ORDER):
                    aCode = XQEMessageKeys.WRN_U_HierarchyLevelsInReverseOrder;
                    break;
                default:
                    targetGroup.throwInternalError(unknownOrdereType);
                }
            }
            targetGroup.getPlanningEnvironment().getResponseMessageFolder().
                appendPlanningResponseMessage(new ResponseMessage(aSeverity,
                                                                  ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
                                                                  aCode,
                                                                  refDataItemName1,
                                                                  refDataItemName2,
                                                                  targetHierarchy.getUniqueName()));
        }
    }

    /**
     * Compares the levels projected by the first children of two nested sets. Only a
     * LEVELS_OVERLAP result is re-examined, through the exceptions below, which can turn it into
     * NATURAL_ORDER or a recomputed code.
     */
    public static int isNestingOrderNatural(AbstractMDXSet descendantNode, AbstractMDXSet ancestorNode, IHierarchy targetHier) {
        MDXLevelInfo ancestorLevelInfo = ((AbstractMDXSet)ancestorNode.getChild(0)).getLevelInfo();
        MDXLevelInfo descendantLevelInfo = ((AbstractMDXSet)descendantNode.getChild(0)).getLevelInfo();
        int result = isNestingOrderNatural(descendantLevelInfo, ancestorLevelInfo, targetHier);
        if (result == LEVELS_OVERLAP) {
            AbstractMDXSet descFirstSet = ((AbstractMDXSet)descendantNode.getChild(0));

            //in unbalanced hierarchies, a set projecting only relatives of the current member is in natural order.
            if (targetHier.isUnbalanced()) {
                // In an unbalanced hierarchy, a first set built with Descendants and no Ascendants
                // that projects only relatives of the current member counts as natural despite the
                // overlap.
                List<IXQEQueryNode> descendants = descFirstSet.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.MDX_DESCENDANTS, true);
                List<IXQEQueryNode> ascendants = descFirstSet.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.MDX_ASCENDANTS, true);
                if (!descendants.isEmpty() && ascendants.isEmpty() && descFirstSet.projectsOnlyAscendantsOrDescendantsOfCurrentMember(true)) {
                    return NATURAL_ORDER;
                }
            }
            
            // Builds level infos holding only non-calculated levels of the hierarchy, so that
            // calculated members can be discounted when both sides project them.
            List<ILevel> descProjLevelsSkipCalc = descendantLevelInfo.getProjectedLevelsSkipCalculation(targetHier);
            MDXLevelInfo descHierInfoSkipCalc = new MDXLevelInfo();
            if  (!descProjLevelsSkipCalc.isEmpty()){
                descHierInfoSkipCalc.addProjectedLevels(descProjLevelsSkipCalc);
            }
            List<ILevel> ancProjLevelsSkipCalc = ancestorLevelInfo.getProjectedLevelsSkipCalculation(targetHier);
            MDXLevelInfo ancHierInfoSkipCalc = new MDXLevelInfo();
            if (!ancProjLevelsSkipCalc.isEmpty()){
                ancHierInfoSkipCalc.addProjectedLevels(ancProjLevelsSkipCalc);
            }
            AbstractMDXSet ascFirstSet = ((AbstractMDXSet)ancestorNode.getChild(0));
            
            // When exactly one side projects only calculated levels, the overlap is ignored and
            // the order is natural. When both sides are left empty the result stays
            // LEVELS_OVERLAP.
            if (descFirstSet.projectsCalculatedMember() && ascFirstSet.projectsCalculatedMember()){
                if (descProjLevelsSkipCalc.isEmpty() && !ancProjLevelsSkipCalc.isEmpty()){
                   result = NATURAL_ORDER;
                }
                else if (!descProjLevelsSkipCalc.isEmpty() && ancProjLevelsSkipCalc.isEmpty()){
                    result = NATURAL_ORDER;
                }
                else if (!descProjLevelsSkipCalc.isEmpty() && !ancProjLevelsSkipCalc.isEmpty()){
                    // True when stripping calculated levels changed the projected levels of either
                    // side while both the stripped and the full level info still project the
                    // hierarchy.
                    boolean calcLevelHaveBeenRemovedTargetHierIsProjected = 
                        ((descHierInfoSkipCalc.getHierarchyInfo() != null && 
                            descHierInfoSkipCalc.getHierarchyInfo().projectsHierarchy(targetHier)) &&
                        (descendantLevelInfo.getHierarchyInfo()!= null && 
                            descendantLevelInfo.getHierarchyInfo().projectsHierarchy(targetHier)) &&
                         !descHierInfoSkipCalc.compareProjectedLevels(descendantLevelInfo, targetHier)) ||
                        ((ancHierInfoSkipCalc.getHierarchyInfo() != null && 
                            ancHierInfoSkipCalc.getHierarchyInfo().projectsHierarchy(targetHier)) &&
                        (ancestorLevelInfo.getHierarchyInfo()!= null && 
                            ancestorLevelInfo.getHierarchyInfo().projectsHierarchy(targetHier)) &&
                         !ancHierInfoSkipCalc.compareProjectedLevels(ancestorLevelInfo, targetHier));
                    // Writes the stripped levels into the MDXLevelInfo objects returned by the two
                    // first children's getLevelInfo, then recompares them with the level-info
                    // overload.
                    if (calcLevelHaveBeenRemovedTargetHierIsProjected){
                        descendantLevelInfo.clearProjectedLevels(targetHier);
                        descendantLevelInfo.replaceProjectedLevels(descHierInfoSkipCalc, targetHier);
                        ancestorLevelInfo.clearProjectedLevels(targetHier);
                        ancestorLevelInfo.replaceProjectedLevels(ancHierInfoSkipCalc, targetHier);
                        result = isNestingOrderNatural(descendantLevelInfo, ancestorLevelInfo, targetHier);
                    }
                }
            }
            else if (descFirstSet.getType() == OLAPNodeTypeEnum.MDX_SET && descFirstSet.getChild(0).getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER){
                // A descendant set headed by a CurrentMember reference is treated as natural under
                // any overlap.
                result = NATURAL_ORDER;
            }
        }
        return result;
    }

    /**
     * Classifies two level infos for one hierarchy. The larger highest-level index marks the
     * descendant as deeper, for example ancestor index 1 and descendant index 3 gives
     * NATURAL_ORDER, and the reverse gives REVERSE_ORDER.
     */
    public static int isNestingOrderNatural(MDXLevelInfo descendantLevelInfo, MDXLevelInfo ancestorLevelInfo, IHierarchy targetHierarchy) {
        // An ancestor that projects nothing of the hierarchy ends the upward walk in
        // isNestingOrderBroken.
        if (ancestorLevelInfo.getHighestProjectedLevel(targetHierarchy) == null) {
            return DIFFERENT_HIERARCHY;
        }
        if (ancestorLevelInfo.getHighestProjectedLevel(targetHierarchy) == null) {
            throw new XQERuntimeException (
                    XQEMessageKeys.PLN_XQEQueryNodeInternalError_INTERNAL,
                    null,
                    "ancestorLevelInfo.getHighestProjectedLevel(targetHierarchy) == null");
        }
        // A descendant that projects nothing of the hierarchy cannot conflict, so it counts as
        // natural.
        if (descendantLevelInfo.getHighestProjectedLevel(targetHierarchy) == null) {
            return NATURAL_ORDER;
        }
        
        List<ILevel> descendantLevels = descendantLevelInfo.getProjectedLevels(targetHierarchy);
        List<ILevel> ancestorLevels = ancestorLevelInfo.getProjectedLevels(targetHierarchy);
        if (descendantLevels.size() == 1 && ancestorLevels.size() == 1 &&
            descendantLevels.get(0).getUniqueName().equals(ancestorLevels.get(0).getUniqueName())) {
            //case where levels are the same.
            return NATURAL_ORDER;
        }

        // Overlap takes precedence over direction; the index comparison runs only when the level
        // sets do not overlap.
        int levelOrder = NATURAL_ORDER;
        if (descendantLevelInfo.projectedLevelsOverlap(ancestorLevelInfo, targetHierarchy)){
            levelOrder = LEVELS_OVERLAP;
        }
        int result = levelOrder;
        if (levelOrder != LEVELS_OVERLAP) {
            // Equal highest indexes give false here, so they yield REVERSE_ORDER.
            boolean bIsNaturalOrder =
            (descendantLevelInfo.getHighestProjectedLevel(targetHierarchy).getIndex() >
             ancestorLevelInfo.getHighestProjectedLevel(targetHierarchy).getIndex());
            result = NATURAL_ORDER;
            if (!bIsNaturalOrder) {
                result = REVERSE_ORDER;
            }
        }
        return result;
    }

    /**
     * Reads the capability with true as the fallback argument, so it returns false only when that
     * lookup yields false.
     */
    public boolean applyRaggedCompensation(MDXQuery mdxQuery) {
        if (!mdxQuery.getCapabilities().getBooleanValue("applyRaggedCompensation", true)) {
            return false;
        }
        return true;
    }
    /**
     * Unlike the ragged check, this one depends on isSupported for the capability name and has no
     * explicit default.
     */
    public static boolean applyUnbalancedCompensation(MDXQuery mdxQuery) {
        return mdxQuery.getCapabilities().isSupported("applyUnbalancedCompensation");
    }

    /*
     *  Builds the tNodeSort used by unbalanced/ragged compensation, or crossjoins the set with the sort measure
     *  when no sort is required.
     */
    protected AbstractMDXSet createCompensationTNodeSort(TNodeSort tNodeSortTemplate,
                                                      IXQENodeFactory nodeFactory,
                                                      AbstractMDXSet setToSort, 
                                                      String ruProperty){        
        // A sort is kept only if the template's sort refers to a data item of a group or nest
        // within setToSort (setToSort itself included), or to the template's own measure set.
        // Otherwise a crossjoin with the measure replaces the sort.
        boolean includeSelf = true;
        boolean isSortRequired = false;
        //is the sort required by the original first child of the outermost unbalanced or ragged group?
        if (setToSort != null) {
            int[] types = new int[] {OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.COGMDX_NEST};
            IXQEQueryNode[] groupsUnderSort = setToSort.getDescendantsOfTypes(types, includeSelf);
            for (IXQEQueryNode groupUnderSort : groupsUnderSort) {
                //check if the sort references an item returned by setToSort
                if (tNodeSortTemplate.isSortRefDataItem(((AbstractMDXSet)groupUnderSort).getRefDataItemProperty())) {
                    isSortRequired = true;
                    break;
                }
            }
        }
        // Child 1 of the template is either a sort item or a measure set; only a measure set has a
        // data item to test.
        if (!isSortRequired && tNodeSortTemplate.getChild(1).getType() != OLAPNodeTypeEnum.TNODE_SORTITEM) {
            String refDataItem = ((AbstractMDXSet)tNodeSortTemplate.getChild(1)).getRefDataItemProperty(); 
            //check if measure in the sort references itself.
            if (tNodeSortTemplate.isSortRefDataItem(refDataItem)) {
                isSortRequired = true;
            }
        }
        if (!isSortRequired) {
            setToSort = crossjoinSetWithTNodeSortMeasure(nodeFactory, tNodeSortTemplate, setToSort);
            return setToSort;
        }
        // The copy is tagged with the template id under the ragged or unbalanced property, chosen
        // by the suffix of ruProperty; any other suffix goes to throwInternalError.
        TNodeSort newTNodeSort = (TNodeSort)nodeFactory.copyNode(tNodeSortTemplate);
        if (ruProperty.endsWith("unbalancedNestedLevel")){
            newTNodeSort.setUnbalancedNLevelProperty(tNodeSortTemplate.getId().toString());
        }else if (ruProperty.endsWith("raggedNestedLevel")){
            newTNodeSort.setRaggedNLevelProperty(tNodeSortTemplate.getId().toString());
        }else {
            tNodeSortTemplate.throwInternalError("ruProperty");
        }

        //first child of compensation tNodeSort is set to sort for compensation
        if (setToSort != null) {
            // setToSort becomes child 0 and also supplies the group id; the template's own child 0
            // is not carried over, because the loop below starts at 1.
            newTNodeSort.addChild(setToSort);
            newTNodeSort.setGroupId(setToSort.getId());
        }
        //deep copy remaining children of the original tNodeSort
        for (int j = 1; j < tNodeSortTemplate.getNumberChildren(); j++) {
            // Each remaining child is deep-copied without calculated member definitions, so the
            // new sort never holds the template's children directly.
            AbstractMDXNode currChild = (AbstractMDXNode)tNodeSortTemplate.getChild(j);
            boolean onlyExcludeProj = true;
            currChild = (AbstractMDXNode) MDXBuilder.deepCopyExcludingCMDefs(nodeFactory, currChild, onlyExcludeProj);
            newTNodeSort.addChild(currChild);
        }
        return newTNodeSort;
    }

    /*
     * Crossjoins the set to sort with a copy of the measure set of the tNodeSort template.
     */
    protected AbstractMDXSet crossjoinSetWithTNodeSortMeasure(IXQENodeFactory nodeFactory, TNodeSort tNodeSortTemplate, AbstractMDXSet setToSort){
        // Child 1 must exist. A sort-item child 1 means there is no measure to add, so setToSort
        // comes back unchanged.
        if (tNodeSortTemplate.getChild(1) == null) {
            tNodeSortTemplate.throwInternalError("getChild(1) == null");
        }
        if (tNodeSortTemplate.getChild(1).getType() == OLAPNodeTypeEnum.TNODE_SORTITEM) {
             return setToSort;
        }

        AbstractMDXSet measureSet;
        boolean onlyExcludeProj = true;
        AbstractMDXSet crossjoin;

        // With no set to sort, only a deep copy of the measure set is returned.
        if (setToSort == null && tNodeSortTemplate.getChild(1).getType() != OLAPNodeTypeEnum.TNODE_SORTITEM) {
            measureSet = (AbstractMDXSet)tNodeSortTemplate.getChild(1);
            measureSet = (AbstractMDXSet) MDXBuilder.deepCopyExcludingCMDefs(nodeFactory, measureSet, onlyExcludeProj);
            return measureSet;
        }
        measureSet = (AbstractMDXSet)tNodeSortTemplate.getChild(1);
        measureSet = (AbstractMDXSet) MDXBuilder.deepCopyExcludingCMDefs(nodeFactory, measureSet, onlyExcludeProj);

        // The result is a new crossjoin with setToSort first and the copied measure second; the
        // caller must use the returned node in place of setToSort.
        crossjoin = (AbstractMDXSet)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);
        crossjoin.addChild(setToSort);
        crossjoin.addChild(measureSet);
        setToSort = crossjoin;

        return setToSort;
    }
    /*
     * Check if the groups of the same hierarchy under pathRoot are processed and whether ragged compensation
     * is not applicable on the target path.
     */
    protected boolean isRaggedCompensationDone(StringBuilder traceMsg,
                                     CogMDXGroup targetGroup, 
                                     MDXQuery mdxQuery,  
                                     IHierarchy targetHier,
                                     AbstractMDXNode pathRoot,
                                     boolean ignoreSummaries,
                                     boolean checkTargetPathForNACompensation) {
        // Returns false as soon as an unprocessed ragged group of the target hierarchy is found
        // under pathRoot. Groups are visited in the order given by
        // getDescendantsOfCategoryOrdered, and the first decisive one ends the loop, so later
        // groups are not examined.
        boolean ret = true;
        boolean includeSelf = true;
        // The category includes report summaries, which is why the loop body tests for
        // COGMDX_REPORTSUMMARY separately.
        List<IXQEQueryNode> cogMDXGroups = pathRoot.getDescendantsOfCategoryOrdered(OLAPNodeTypeEnum.COGMDX_GROUP,includeSelf);
        for (IXQEQueryNode cogMDXGroup : cogMDXGroups){
            CogMDXGroup currGroup = (CogMDXGroup)cogMDXGroup;
            // Report summaries with no first-set hierarchy and no detail property are skipped
            // before the hierarchy comparison.
            if (currGroup.getFirstSetHierarchy() == null && 
                currGroup.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY &&  
                currGroup.getDetailProperty() == null) {
                continue;
            }
            if (!currGroup.getFirstSetHierarchy().equals(targetHier)){
                continue;
            }
            //skip groups without an ancestor group of the same hierarchy
            CogMDXGroup currAncestorGroup = (CogMDXGroup)currGroup.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
            // Only groups nested directly under a group of the same hierarchy are relevant,
            // matching the ancestor rule in nodeConditionForRagged.
            if (currAncestorGroup == null || !currAncestorGroup.getFirstSetHierarchy().equals(targetHier)){
                continue;
            }
            // Groups inside a summary expression, groups already registered as not requiring
            // compensation, and groups still waiting on later siblings do not decide the result.
            IXQEQueryNode ancestorSummaryExpr = currGroup.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR);
            if (ancestorSummaryExpr != null ||
                mdxQuery.getCogMDXGroupsNotRequiringRaggedCompensation().contains(currGroup) ||
                !allFollowingSiblingsAreProcessed(currGroup,null)) {
                continue;
            }
            // An unprocessed plain group always makes the result false; an unprocessed report
            // summary does so only when summaries are not ignored.
            if (getRaggedNLevelProperty(currGroup).equals("unprocessedRaggedNested")) {
                if (currGroup.getType() == OLAPNodeTypeEnum.COGMDX_GROUP) {
                    ret = false;
                    if (traceMsg != null) {
                        traceMsg.append("Found an unprocessed ragged CogMDXGroup of the same hierarchy within de edge.");
                    }
                    break;
                }
                else if (!ignoreSummaries && currGroup.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY) {
                    ret = false;
                    if (traceMsg != null) {
                        traceMsg.append("Found an unprocessed ragged CogMDXReportSummary of the same hierarchy within de edge.");
                    }
                    break;
                }
            }
            String raggedCompNA = "Ragged compensation is not applicable to it.";
            if (getRaggedNLevelProperty(currGroup).equals("compensationNAForRaggedNested")) {
                // Groups marked not applicable are considered only when
                // checkTargetPathForNACompensation is set. The result then depends on whether that
                // group and targetGroup lie on one ancestor path: tracing returns true when they
                // are unrelated, while normal mode returns true when they are related.
                if (!checkTargetPathForNACompensation) {
                    continue;
                }
                if (currGroup.getType() == OLAPNodeTypeEnum.COGMDX_GROUP) {
                    if (traceMsg != null) {
                        traceMsg.append("Found a ragged CogMDXGroup of the same hierarchy within de edge.");
                        traceMsg.append(raggedCompNA);
                        ret = !currGroup.isAncestor(targetGroup) && !targetGroup.isAncestor(currGroup);
                    } else {
                        ret = currGroup.isAncestor(targetGroup) || targetGroup.isAncestor(currGroup);
                    }
                    break;
                }
                else if (!ignoreSummaries && currGroup.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY) {
                    if (traceMsg != null) {
                        traceMsg.append("Found a ragged CogMDXReportSummary of the same hierarchy within de edge.");
                        traceMsg.append(raggedCompNA);
                        ret = !currGroup.isAncestor(targetGroup) && !targetGroup.isAncestor(currGroup);
                    } else {
                        ret = currGroup.isAncestor(targetGroup) || targetGroup.isAncestor(currGroup);
                    }
                    break;
                }
            }
        }
        return ret;
    }

    
}
