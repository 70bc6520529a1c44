package com.norbevia.xqe.transformation.olap.tagging;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXReportSummary;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.edgemapping.BuildXOLAPEdgeMappingUtilities;
import com.norbevia.xqe.transformation.olap.edgemapping.FlagCogMDXGroupRequiringGenerateContextAction;
import com.norbevia.xqe.transformation.olap.ragged_unbalanced.PrepareCompensationUnbalanced;
import com.norbevia.xqe.transformation.olap.util.CalcMemberReferencePrefixes;

import java.util.List;

/**
 * Identify CogMDXGroups that may require an CURRENTMEMBER projection.
 */
public class IdentifyGroupsRequiringCurrentMemberProjection extends Transformation
{
    public IdentifyGroupsRequiringCurrentMemberProjection()
    {
        mName = "Identify CogMDXGroups that may require CURRENTMEMBER projection.";
        // The transformation runs in pass 14 on nodes of type 1027, which apply casts to
        // CogMDXGroup.
        int[] passes = { 14 };
        mPassNumbers = passes;
        int[] nodeTypes = { OLAPNodeTypeEnum.COGMDX_GROUP };
        mTypes = nodeTypes;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        CogMDXGroup targetGroup = (CogMDXGroup) node;

        IHierarchy targetHierarchy = targetGroup.getFirstSetHierarchy();

        // Measures always get the projection, and no structural checks follow.
        if (targetHierarchy.getDimension().isMeasuresDimension())
        {
            targetGroup.setGenerateProjCurrentMember(true);
            return;
        }

        MDXEdge edge = (MDXEdge) targetGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);

        // Without NL decoration rules every group gets the projection.
        boolean useNLDecorationRules = edge.useNLDecorationRules(environment);
        if (!useNLDecorationRules)
        {
            targetGroup.setGenerateProjCurrentMember(true);
            return;
        }

        // A report summary placed before this group in its parent set forces the projection.
        if(unsupportedReportSummaryPosition(targetGroup))
        {
            targetGroup.setGenerateProjCurrentMember(true);
            return;
        }

        // Save the ancestor as it may be needed later.
        CogMDXGroup ancestorGroup = (CogMDXGroup) targetGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);

        IHierarchy ancestorHierarchy = null;
        if (ancestorGroup != null)
        {
            ancestorHierarchy = ancestorGroup.getFirstSetHierarchy();
        }

        // A current-member normalization group directly outside also forces it.
        if (ancestorGroup != null && BuildXOLAPEdgeMappingUtilities.isCurrentMemberHierNormalizationGroup(ancestorGroup))
        {
            targetGroup.setGenerateProjCurrentMember(true);
            return;
        }

        // This applies only when the enclosing group is on the same hierarchy and this group
        // projects more than one hierarchy.
        if (ancestorGroup != null &&
            ancestorHierarchy.equals(targetHierarchy) &&
            targetGroup.getHierarchyInfo().getNumProjectedHierarchies() > 1)
        {
            MDXSet ancestorSet = (MDXSet) targetGroup.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_SET);

            if (ancestorSet != null)
            {
                IXQEQueryNode[] ancestorSetChildren = ancestorSet.getChildren();

                // Child 1 is read as the nested group. The cast below relies on its type check.
                if (targetGroup.getChild(1).getType() == OLAPNodeTypeEnum.COGMDX_GROUP &&
                    targetGroup.getNumAncestorGroups() > 1)
                {
                    CogMDXGroup groupNestedUnderTargetGroup = (CogMDXGroup) targetGroup.getChild(1);

                    if (!groupNestedUnderTargetGroup.getFirstSetHierarchy().equals(targetHierarchy) &&
                        BuildXOLAPEdgeMappingUtilities.isDefaultMemberHierNormalizationGroup(groupNestedUnderTargetGroup))
                    {
                        IXQEQueryNode[] ancestorGroups = targetGroup.getAncestorsOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
                        for (IXQEQueryNode currAncestor : ancestorGroups)
                        {
                            // A second, more distant ancestor on the ancestor's hierarchy,
                            // together with any set child outside this group that is not a
                            // summary, forces the projection.
                            if (currAncestor != ancestorGroup &&
                                ((CogMDXGroup) currAncestor).getFirstSetHierarchy().equals(ancestorHierarchy))
                            {
                                for (IXQEQueryNode mdxSetChild : ancestorSetChildren)
                                {
                                    if (!targetGroup.isAncestor(mdxSetChild) && mdxSetChild.getType() != OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY)
                                    {
                                        targetGroup.setGenerateProjCurrentMember(true);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }

                IXQEQueryNode ancestorSetParent = ancestorSet.getParent();
                if (ancestorSetParent.isOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP))
                {
                    IHierarchy ancestorSetParentHierarchy = ((CogMDXGroup) ancestorSetParent).getFirstSetHierarchy();
                    if (ancestorSetParentHierarchy.equals(targetHierarchy))
                    {
                        int numAncestorGroups = 0;
                        IXQEQueryNode ancestor = targetGroup;
                        // This counts the nodes strictly between this group and the set. For
                        // example, group → group → set gives 1, and a group whose parent is the
                        // set gives 0.
                        while (ancestor != ancestorSet)
                        {
                            ancestor = ancestor.getParent();
                            if (ancestor == ancestorSet)
                            {
                                break;
                            }
                            else
                            {
                                numAncestorGroups++;
                            }
                        }

                        for (IXQEQueryNode mdxSetChild : ancestorSetChildren)
                        {
                            if (!targetGroup.isAncestor(mdxSetChild))
                            {
                                // Any sibling branch outside this group that is not a group or
                                // summary forces the projection.
                                if (!mdxSetChild.isOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP))
                                {
                                    targetGroup.setGenerateProjCurrentMember(true);
                                    return;
                                }
                                else
                                {
                                    // A summary on the target hierarchy is accepted as it stands.
                                    // Other branches are walked downward for up to
                                    // numAncestorGroups steps.
                                    if (!mdxSetChild.isOfCategory(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY) ||
                                        !((CogMDXReportSummary) mdxSetChild).getFirstSetHierarchy().equals(targetHierarchy))
                                    {
                                        IXQEQueryNode nested = null;
                                        for (int i = 0; i < numAncestorGroups; i++)
                                        {
                                            nested = (nested == null ? mdxSetChild : nested).getChild(1);
                                            if (!nested.isOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP))
                                            {
                                                targetGroup.setGenerateProjCurrentMember(true);
                                                return;
                                            }
                                            else if (nested.isOfCategory(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY) &&
                                                     ((CogMDXReportSummary) nested).getFirstSetHierarchy().equals(targetHierarchy))
                                            {
                                                nested = null;
                                                break;
                                            }
                                        }
                                        // If the walk ends on a group from another hierarchy, the
                                        // projection is required.
                                        if (nested != null &&
                                            !((CogMDXGroup) nested).getFirstSetHierarchy().equals(targetHierarchy))
                                        {
                                            targetGroup.setGenerateProjCurrentMember(true);
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The default.
        boolean result = true;

        // The innermost group of a hierarchy has its own rule. Its result is final and nothing is
        // pushed down to descendants.
        if (FlagCogMDXGroupRequiringGenerateContextAction.isInnermostForHierarchy(targetGroup))
        {
            result = isCurrentMemberRequiredInnerMostGroup(targetGroup, targetHierarchy);
            targetGroup.setGenerateProjCurrentMember(result);
            return;
        }
        else
        {
            // In a multi-child set that holds any non-group sibling, the default true is kept and
            // the specific rules are skipped.
            if (targetGroup.getParent().getType() == OLAPNodeTypeEnum.MDX_SET &&
                targetGroup.getParent().getNumberChildren() > 1)
            {
                IXQEQueryNode[] childrenGroupsAndSumm = targetGroup.getParent().getChildrenOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);

                if (childrenGroupsAndSumm.length != targetGroup.getParent().getNumberChildren())
                {
                    targetGroup.setGenerateProjCurrentMember(result);
                    return;
                }
            }

            result = isCurrentMemberRequired(targetGroup, targetHierarchy);

            // Ragged or unbalanced hierarchies may still need the projection for compensation.
            if (!result && (targetHierarchy.isRagged() || targetHierarchy.isUnbalanced()))
            {
                // Reached only when the general rule said no. A ragged hierarchy then always turns
                // the answer to true.
                result = isCurrentMemeberRequiredForRU(targetGroup, targetHierarchy, edge);
            }

            if (result)
            {
                // Check if the nestedGroup need context action
                IXQEQueryNode[] nestedGroups = targetGroup.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_GROUP, false);

                for (IXQEQueryNode currGroup : nestedGroups)
                {
                    IHierarchy currHierarchy = ((CogMDXGroup) currGroup).getFirstSetHierarchy();
                    if (currHierarchy.equals(targetHierarchy))
                    {
                        if (!((CogMDXGroup) currGroup).getGenerateProjCurrentMember())
                        {
                            ((CogMDXGroup) currGroup).setGenerateProjCurrentMember(result);
                        }
                    }
                }
            }
            targetGroup.setGenerateProjCurrentMember(result);
        }
    } //end of apply

    private boolean isCurrentMemeberRequiredForRU(CogMDXGroup targetGroup, IHierarchy targetHierarchy, MDXEdge mdxEdge)
    {
        boolean result = false;
        // Unbalanced but not ragged. Compensation is tested only when no enclosing group is on the
        // same hierarchy, so only the outermost group of the hierarchy runs the recursive test.
        if (!targetHierarchy.isRagged() && targetHierarchy.isUnbalanced())
        {
            // The position for unbalanced hierarchy - change it to true if
            // there is compensation
            CogMDXGroup ancestorGroup = (CogMDXGroup) targetGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
            IHierarchy ancestorHierarchy = null;
            if (ancestorGroup != null)
            {
                ancestorHierarchy = ancestorGroup.getFirstSetHierarchy();
            }

            if (ancestorGroup == null || !ancestorHierarchy.equals(targetHierarchy))
            {
                MDXQuery mdxQuery = (MDXQuery) mdxEdge.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
                result = isUnbalancedCompensationRequired(targetGroup, targetHierarchy, mdxQuery);
            }
        }
        // General case - If the hierarchy is ragged return required to true
        else if (targetHierarchy.isRagged())
        {
            result = true;
        }
        return result;
    }

    /*
     * This method is for testing whether Complete Compensation tuple requires
     * the cube or not. Assumption : this method is getting called only for the
     * hierarchy with unbalanced but not ragged. Basically for any unbalanced
     * case which require compensation tuple has to attch current Member action.
     * input:This method has to recive the outer group with unblanced and which
     * might require compensation for one of the child or more. output:True if
     * any group which is requiring compensation is simply dropped and its
     * parent compensation has to attach currentmember for which the dropped
     * children are nested because they require data.
     */
    private boolean isUnbalancedCompensationRequired(CogMDXGroup targetGroup, IHierarchy targetHierarchy, MDXQuery mdxQuery)
    {
        boolean isUnbCompRequired = true;

        // With one child or fewer, the compensation test is skipped and the starting value is
        // false.
        if (targetGroup.getNumberChildren() > 1
            && PrepareCompensationUnbalanced.testChildren(targetGroup, targetHierarchy, mdxQuery, null, false))
        {
            isUnbCompRequired = true;
        }
        else
        {
            isUnbCompRequired = false;
        }

        List<CogMDXGroup> nextLevelNestedGroups = targetGroup.getGroupsPrjAtNextDepthOrdered();
        for (CogMDXGroup nextLevelNestedGroup : nextLevelNestedGroups)
        {
            IHierarchy nestedHierarchy = nextLevelNestedGroup.getFirstSetHierarchy();
            if (!nestedHierarchy.equals(targetHierarchy))
            {
                // Nested groups are ordered, and the scan stops at the first one on another
                // hierarchy. Same-hierarchy groups after that one are not looked at.
                break;
            }
            if (nextLevelNestedGroup.getType() != OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY)
            {
                if (!FlagCogMDXGroupRequiringGenerateContextAction.isInnermostForHierarchy(nextLevelNestedGroup))
                {
                    boolean isUnbCompRequiredForNested = isUnbalancedCompensationRequired(nextLevelNestedGroup, targetHierarchy,
                                                                                          mdxQuery);
                    // Both terms need isUnbCompRequiredForNested, so this always equals the nested
                    // result. Each same-hierarchy, non-innermost nested group overwrites the
                    // value, and the last one decides. For example, own test true and nested
                    // result false gives false.
                    isUnbCompRequired = (!isUnbCompRequired && isUnbCompRequiredForNested) || (isUnbCompRequired && isUnbCompRequiredForNested);
                }
            }
        }
        return isUnbCompRequired;
    } //End of isUnbalancedCompensationRequired

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        CogMDXGroup targetGroup = (CogMDXGroup) node;

        // The transformation must be applied only once per node.
        if (targetGroup.getPropertyValue("generateProjCurrentMember") != null)
        {
            traceNodeCondition(false, "Property 'generateProjCurrentMember' has been set already.", trace);
            return false;
        }

        MDXEdge edge = (MDXEdge) targetGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);

        if (edge != null && edge.isProjectedDescendant(targetGroup))
        {
            // Tagging data on the edge must exist first, so this condition waits until that marker
            // property is set.
            if (edge.getPropertyValue("TaggingLastGroupProcessed") == null)
            {
                traceNodeCondition(false, "Transformation CollectTaggingInfoForEgde was not applied yet " + "to the ancestor edge.", trace);
                return false;
            }

            if (!targetGroup.validateChildCategories())
            {
                traceNodeCondition(false, "At least one child node is invalid.", trace);
                return false;
            }

            // Groups nested anywhere under a report summary are never tagged.
            if (targetGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY) != null)
            {
                // Nothing to be done for ReportSummary.
                traceNodeCondition(false, "The target CogMDXGroup node is nested under a CogMDXReportSummary node.", trace);
                return false;
            }

            // Nested groups are decided first because isCurrentMemberRequired reads their
            // generateProjCurrentMember flag. Summaries (type 1080) are skipped, and this
            // transformation never sets a flag on them.
            List<CogMDXGroup> nextLevelNestedGroups = targetGroup.getGroupsPrjAtNextDepthOrdered();
            for (CogMDXGroup nextLevelNestedGroup : nextLevelNestedGroups)
            {
                if (nextLevelNestedGroup.getType() != OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY)
                {
                    if (nextLevelNestedGroup.getPropertyValue("generateProjCurrentMember") == null)
                    {
                        traceNodeCondition(false, "Wait for the next level nested groups to be processed first.", trace);
                        return false;
                    }
                }
            }
            traceNodeCondition(true, "The target CogMDXGroup node may require the CURRENTMEMBER projection.", trace);
            return true;
        }
        traceNodeCondition(false, "The target CogMDXGroup node is not projected on an edge.", trace);
        return false;
    }

    /*
     * Is the target an measure or ragged or unbalanced dimension/hierarchy.
     */
    public static boolean isMeasureOrRaggedOrUnbalanced(CogMDXGroup targetGroup)
    {
        MDXHierInfo hierInfo = targetGroup.getHierarchyInfo();
        IHierarchy targetHierarchy = hierInfo.getProjectedHierarchy(0);

        // Check the hierarchy whether it is ragged, unbalanced or measure
        // hierarchy.Any one will have true
        if (!targetHierarchy.isRagged() && !targetHierarchy.isUnbalanced() && !targetHierarchy.getDimension().isMeasuresDimension())
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Check if current member is required. It is required when the outer group
     * projects multiple levels, when the nested groups cannot resolve their
     * context, when a nested group is a non-detail group-body value or already
     * requires the current member, or when all nested groups are summaries.
     */
    private boolean isCurrentMemberRequired(CogMDXGroup outerGroup, IHierarchy firstSetHierarchy)
    {
        AbstractMDXSet firstSet = (AbstractMDXSet) outerGroup.getChild(0);

        // A wrapper of type 1113 is unwrapped so that level info comes from the inner set. The
        // same step is repeated for ancestors in the innermost-group rule.
        if (firstSet.getType() == OLAPNodeTypeEnum.TNODE_UNB_COMPENSATION)
        {
            firstSet = (AbstractMDXSet) firstSet.getChild(0);
        }

        MDXLevelInfo firstSetLevelInfo = firstSet.getLevelInfo();
        // More than one projected level on the group's own hierarchy needs the current member. For
        // example, two levels of one hierarchy in a single set need it.
        if (firstSetLevelInfo.getNumProjectedLevels(firstSetHierarchy) > 1)
        {
            return true;
        }

        // Nested groups are read in projection order. canNestedResolveItsContext relies on that
        // order to check that a detail comes before its summary.
        List<CogMDXGroup> nextLevelNestedGroups = outerGroup.getGroupsPrjAtNextDepthOrdered();

        if(!canNestedResolveItsContext(outerGroup, nextLevelNestedGroups))
        {
            return true;
        }

        // If all inner groups are report summaries, the current member is required.
        int summaryCount = 0;

        for (CogMDXGroup nextLevelNestedGroup : nextLevelNestedGroups)
        {
            if (nextLevelNestedGroup.getType() != OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY)
            {
                if (nextLevelNestedGroup.isNonDetailGroupBodyValue())
                {
                    return true;
                }

                if (isOtherThanHierNormalizationOrCalculation(nextLevelNestedGroup))
                {
                    // A nested group's flag counts only if that group is not a normalization or
                    // calculation exception.
                    if (nextLevelNestedGroup.getGenerateProjCurrentMember())
                    {
                        return true;
                    }
                }
            }
            else
            {
                ++summaryCount;
            }
        }

        // Returns true when every nested entry is a summary. An empty list also counts, because 0
        // equals size 0.
        if (summaryCount == nextLevelNestedGroups.size())
        {
            return true;
        }

        return false;
    }

    /*
     * Test the nested levels order.
     */
    private boolean notSameHierNaturalOrderLevels(IHierarchy outerHierarchy, MDXLevelInfo outerLevelInfo, CogMDXGroup innerGroup)
    {
        boolean result = true;
        AbstractMDXSet innerSet = (AbstractMDXSet) innerGroup.getChild(0);
        MDXHierInfo innerHierInfo = innerSet.getHierarchyInfo();
        IHierarchy innerHierarchy = innerHierInfo.getProjectedHierarchy(0);
        if (outerHierarchy.equals(innerHierarchy))
        {
            MDXLevelInfo innerLevelInfo = innerSet.getLevelInfo();
            if (innerLevelInfo.getNumProjectedLevels(outerHierarchy) == 1 && outerLevelInfo.getNumProjectedLevels(outerHierarchy) == 1)
            {
                ILevel innerLevel = innerLevelInfo.getProjectedLevel(outerHierarchy, 0);
                ILevel outerLevel = outerLevelInfo.getProjectedLevel(outerHierarchy, 0);
                int innerLevelIndex = innerLevel.getIndex();
                int outerLevelIndex = outerLevel.getIndex();

                // True unless the outer level index is greater than the inner one. For example,
                // outer 2 and inner 3 give false, and outer 3 and inner 2 give true. It also
                // returns true when the hierarchies differ or either side projects more than one
                // level.
                result = (outerLevelIndex > innerLevelIndex) ? true : false;
            }
        }
        return result;
    }

    /**
     * Check if current member is required for the innermost group of the
     * hierarchy. The method assumes that the input is always the innermost
     * group for a hierarchy (meaning no more descendants of the same hier).
     * The ancestors with the same hierarchy are walked outwards; current member
     * is required if the innermost group is a normalization or calculation
     * group, if an ancestor projects more than one level, if more than one
     * ancestor branches into several same hierarchy groups, or if an ancestor's
     * nested groups cannot resolve their context.
     */
    private boolean isCurrentMemberRequiredInnerMostGroup(CogMDXGroup innermostGroup, IHierarchy innermostHierarchy)
    {

        CogMDXGroup ancestorGroup = (CogMDXGroup) innermostGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
        // current group (current variable) is neutral
        if (!isOtherThanHierNormalizationOrCalculation(innermostGroup))
        {
            return true;
        }

        CogMDXGroup nestedGroup = innermostGroup;
        AbstractMDXSet nestedFirstSet = (AbstractMDXSet) nestedGroup.getChild(0);
        int numOfAncestorWithSplitNesting = 0;
        // Same-hierarchy ancestors are walked outward. The walk stops at the first ancestor on
        // another hierarchy, or at the top.
        while (ancestorGroup != null)
        {
            AbstractMDXSet firstSet = (AbstractMDXSet) ancestorGroup.getChild(0);

            if (firstSet.getType() == OLAPNodeTypeEnum.TNODE_UNB_COMPENSATION)
            {
                firstSet = (AbstractMDXSet) firstSet.getChild(0);
            }

            IHierarchy ancestorHierarchy = ancestorGroup.getFirstSetHierarchy();
            if (!ancestorHierarchy.equals(innermostHierarchy))
            {
                break;
            }
            // An ancestor projecting more than one level requires the current member.
            MDXLevelInfo ancestorLevelInfo = firstSet.getLevelInfo();
            if (ancestorLevelInfo.getNumProjectedLevels(ancestorHierarchy) > 1)
            {
                return true;
            }

            // check for other descendants nesting under the ancestor
            // if any one nested descendant is summary positioned below the
            // current group
            List<CogMDXGroup> nestedOfGroupCategory = ancestorGroup.getGroupsPrjAtNextDepthOrdered();

            // more than one descendants (with the same hierarchy as the
            // hierarchy on which the innermost group exists)
            int numberOfSameHierCogMDXGroupUnderSameHierAncestor = 0;
            boolean foundSummariesUnderSameHierAncestor = false;
            for (CogMDXGroup nested : nestedOfGroupCategory)
            {
                IHierarchy nestedHierarchy = nested.getFirstSetHierarchy();
                // The scan of an ancestor's nested groups stops at the first group on another
                // hierarchy.
                if (!nestedHierarchy.equals(innermostHierarchy))
                {
                    break;
                }
                if (nested.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY)
                {
                    foundSummariesUnderSameHierAncestor = true;
                }
                if (nested.getType() == OLAPNodeTypeEnum.COGMDX_GROUP)
                {
                    numberOfSameHierCogMDXGroupUnderSameHierAncestor++;
                    // A second same-hierarchy group under one ancestor counts that ancestor once
                    // as split, then the scan stops.
                    if (numberOfSameHierCogMDXGroupUnderSameHierAncestor > 1)
                    {
                        // there is more than one cogroup nesting under
                        // ancestorGroup
                        numOfAncestorWithSplitNesting++;
                        break;
                    }
                }
            }
            // the same as the hierarchy on the edge, but wrong place
            if (firstSet.isSameExpression(nestedFirstSet, false) && foundSummariesUnderSameHierAncestor)
            {
                return true;
            }
            // check for the ancestors... if more than one is branching into
            // cogroups then return true
            if (numOfAncestorWithSplitNesting > 1)
            {
                return true;
            }

            if (!canNestedResolveItsContext(ancestorGroup, nestedOfGroupCategory))
            {
                return true;
            }

            // test the nested level order is or not as same as
            // hierarchy natural order.
            if (notSameHierNaturalOrderLevels(ancestorHierarchy, ancestorLevelInfo, nestedGroup))
            {
                return true;
            }

            // check ancestor's sibling nested of groups are positioned below
            // if one of them is summary then attach currentmember else we donot
            // right.

            if (unsupportedReportSummaryPosition(ancestorGroup))
            {
                return true;
            }
            // The walk moves one step outward. The current ancestor becomes the nested group
            // compared with the next ancestor.
            nestedGroup = ancestorGroup;
            nestedFirstSet = (AbstractMDXSet) nestedGroup.getChild(0);
            ancestorGroup = (CogMDXGroup) ancestorGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
        }

        return false;
    } //end of isCurrentMemberRequiredInnerMostGroup

    /**
     * this assume targetGroup is a cogMDXGroup. Returns true if a report
     * summary precedes targetGroup in its parent set.
     *
     * @param targetGroup
     * @return
     */
    private boolean unsupportedReportSummaryPosition(CogMDXGroup targetGroup)
    {
        // Only a parent of type 1039 is checked. The first of this group or a summary to be met,
        // scanning siblings from the left, decides the result.
        if (targetGroup.getParent().getType() == OLAPNodeTypeEnum.MDX_SET)
        {
            IXQEQueryNode[] siblings = targetGroup.getParent().getChildren();
            for (IXQEQueryNode sibling : siblings)
            {
                // no summary found left of targetGroup
                if (sibling == targetGroup)
                {
                    return false;
                }
                // a summary is positioned left of targetGroup
                if (sibling.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY)
                {
                    return true;
                }
            }
        }
        return false;
    } //end of unsupportedReportSummaryPosition

    /*
     * Return true if the series of groups and summaries representing a
     * hierarchy can resolve its context.
     */
    private boolean canNestedResolveItsContext(CogMDXGroup ancestorGroup, List<CogMDXGroup> nestedOfGroupCategory)
    {
        int summaryCount = 0;
        int currIdex = -1;

        for (CogMDXGroup nested : nestedOfGroupCategory)
        {
            currIdex++;
            if (nested.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY)
            {
                ++summaryCount;
                CogMDXReportSummary summary = (CogMDXReportSummary) nested;
                IXQEQueryNode detailExpr = summary.getDetailExpr();
                // A summary is resolvable only when its detail expression is in the same list at
                // or before the summary's position. A detail that is missing or to the right gives
                // false.
                int detailExprIndex = nestedOfGroupCategory.indexOf(detailExpr);
                if (detailExprIndex != -1 && detailExprIndex <= currIdex)
                {
                    continue;
                }
                else
                {
                    // Detail is not left of the report summary.
                    return false;
                }
            }
            else
            {
                // Nested hierarchy projects only calculated members.
                if(((AbstractMDXSet) nested.getChild(0)).projectsOnlyCalculatedMembers(nested.getFirstSetHierarchy()))
                {
                    return false;
                }
                else
                {
                    // There is more than one group-body-value.
                    if (nested.isNonDetailGroupBodyValue())
                    {
                        return false;
                    }

                    // Default member normalization or normalization measure without data items.
                    if (nested.getRSAPIDataItemList() == null &&
                        ((BuildXOLAPEdgeMappingUtilities.isDefaultMemberHierNormalizationGroup(nested)) ||
                         CalcMemberReferencePrefixes.isNormalizationMeasure(nested.getChild(0))))
                    {
                        return false;
                    }

                    // Current member normalization without data items.
                    if (nested.getRSAPIDataItemList() == null)
                    {
                        if(BuildXOLAPEdgeMappingUtilities.isCurrentMemberHierNormalizationGroup(nested))
                        {
                            // If Crosstab spacer exist, we need to have exceptional current member
                            // group between the spacers.
                            MDXEdge mdxEdge = (MDXEdge) ancestorGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
                            MDXQuery mdxQuery = (MDXQuery) mdxEdge.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
                            // With crosstab spacers on the edge, current-member normalization
                            // groups are treated as unable to resolve context.
                            if (mdxQuery.containsCrosstabSpacersOnEdge(mdxEdge.getEdgeID()))
                            {
                                return false;
                            }

                            IHierarchy hierarchy = nested.getFirstSetHierarchy();
                            if (!noNestedLevelCalculationsUnderSiblingGroups(nestedOfGroupCategory, hierarchy))
                            {
                                return false;
                            }
                        }
                    }
                }
            }
        }

        // All-summary lists give false. This includes an empty list, where 0 equals size 0.
        if (summaryCount == nestedOfGroupCategory.size())
        {
            // All level groups cannot have detail context.
            return false;
        }

        return true;
    } //end of canNestedResolveItsContext

    /*
     * Return true if the group is not an exception to the context rules.
     */
    private static boolean isOtherThanHierNormalizationOrCalculation(CogMDXGroup group)
    {
        // Default-member normalization is always an exception.
        if (BuildXOLAPEdgeMappingUtilities.isDefaultMemberHierNormalizationGroup(group))
        {
            return false;
        }
        // A current-member normalization group is an exception when there are spacers on the edge,
        // or when its siblings hold summaries or nested level calculations. Otherwise it falls
        // through to the checks below.
        if(BuildXOLAPEdgeMappingUtilities.isCurrentMemberHierNormalizationGroup(group))
        {
            // If Crosstab spacer exist, we need to have exceptional current member
            // group between the spacers.
            MDXEdge mdxEdge = (MDXEdge) group.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
            MDXQuery mdxQuery = (MDXQuery) mdxEdge.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
            if (mdxQuery.containsCrosstabSpacersOnEdge(mdxEdge.getEdgeID()))
            {
                return false;
            }

            // Get the siblings
            List<CogMDXGroup> siblingsOfGroupCategory = null;
            CogMDXGroup ancestorGroup = (CogMDXGroup) group.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
            if (ancestorGroup != null)
            {
                siblingsOfGroupCategory = ancestorGroup.getGroupsPrjAtNextDepthOrdered();
            }
            if (siblingsOfGroupCategory != null)
            {
                IHierarchy hierarchy = group.getFirstSetHierarchy();
                if (!noNestedLevelCalculationsUnderSiblingGroups(siblingsOfGroupCategory, hierarchy))
                {
                    return false;
                }
            }
        }

        if (group.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY)
        {
            return false;
        }


        // For level orphaned cals, assume that they "de-facto" modify context of their hierarchies.
        // The determination whether they are or are not orphaned is done in the Transformation that marks them.
        IXQEQueryNode[] calcs = group.getChild(0).getDescendantsOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, false);
        for(IXQEQueryNode calc : calcs)
        {
            if(group.isProjectedDescendant((AbstractMDXNode) calc))
            {
                // Contains level calculations.
                return false;
            }
        }

        return true;
    }

    /**
     * For each same hierarchy group check if the group uses an exceptional level
     * calculation (level calculation not being a hier normalization one).
     * @return false if exceptional non hier neutral level calculation exists or a summary is found.
     */
    private static boolean noNestedLevelCalculationsUnderSiblingGroups(List<CogMDXGroup> siblingGroups, IHierarchy hierarchy)
    {
        for (CogMDXGroup siblingGroup : siblingGroups)
        {
            // Any summary among the siblings, or among the nested groups of a same-hierarchy
            // sibling, gives false at once.
            if (siblingGroup.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY)
            {
                return false;
            }
            if(BuildXOLAPEdgeMappingUtilities.isCurrentMemberHierNormalizationGroup(siblingGroup) &&
                siblingGroup.getFirstSetHierarchy().equals(hierarchy))
            {
                // Got to look inside.
                List<CogMDXGroup> nestedGroups = siblingGroup.getGroupsPrjAtNextDepthOrdered();
                for (CogMDXGroup nestedGroup : nestedGroups)
                {
                    if (nestedGroup.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY)
                    {
                        return false;
                    }
                    AbstractMDXSet nestedSet = (AbstractMDXSet) nestedGroup.getChild(0);
                    // Only a set of type 1039 with exactly one type 1013 child is tested for a
                    // nested-level calculation reference.
                    if(nestedSet.getType() == OLAPNodeTypeEnum.MDX_SET &&
                       nestedSet.getNumberChildren() == 1 &&
                       nestedSet.getChild(0).getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
                    {
                        MDXCalculatedMemberReference calcMemRef = (MDXCalculatedMemberReference) nestedSet.getChild(0);
                        if(calcMemRef.isNestedLevelCalcRef())
                        {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }
}
