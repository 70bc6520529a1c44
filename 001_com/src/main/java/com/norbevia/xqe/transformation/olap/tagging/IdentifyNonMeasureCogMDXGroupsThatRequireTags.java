/*
 * Decides, one group at a time, whether non-measure CogMDXGroup and report-summary nodes on an MDX
 * edge should carry a "firstTuple" tag, and which other groups should be tagged "firstTuple" or
 * "eachTuple". It works from per-edge tagging info that CollectTaggingInfoForEgde stores as
 * properties on the MDXEdge: group order, depth, hierarchy and level info. passesQueryCondition
 * requires the edge to carry the "TaggingLastGroupProcessed" counter and the tagging map.
 * passesNodeCondition admits only the group whose order is one past that counter, so groups are
 * handled strictly in order. apply runs isTaggingRequired, which compares the target with
 * same-depth siblings, preceding and following groups and enclosing groups, then writes the tags,
 * advances the counter and, after the last order, removes the edge's collected properties.
 */
package com.norbevia.xqe.transformation.olap.tagging;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyNormalizationDecoration;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.decoration.CreateNestedLevelsDecoration;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Identify non-measure CogMDXGroup nodes that require tags.
 */
public final class IdentifyNonMeasureCogMDXGroupsThatRequireTags extends Transformation {

    /**
     * Registers the transformation for planning pass 15 only, and for the two node types it
     * handles.
     */
    public IdentifyNonMeasureCogMDXGroupsThatRequireTags() {
        super();
        mName = "Identify non-measure CogMDXGroup nodes that require tags.";
        mPassNumbers = new int[]{ 15 }; 
        // apply and passesNodeCondition cast the node to CogMDXGroup for both registered types, so
        // a report-summary node is handled as a CogMDXGroup.
        mTypes =  new int[]{
            OLAPNodeTypeEnum.COGMDX_GROUP,
            OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY };
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void apply (IXQEQueryNode n, PlanningEnvironment environment){
        // The cast relies on the node type filter in the constructor; no other node types reach
        // this method.
        CogMDXGroup targetGroup = (CogMDXGroup) n;
        // These lists are filled by isTaggingRequired with groups other than the target.
        // eachTupleGroups receives overlapping enclosing groups from tagOverlappingAncestors.
        // firstTupleGroups receives following or sibling nested-level groups.
        List<CogMDXGroup> eachTupleGroups = new ArrayList<CogMDXGroup>();
        List<CogMDXGroup> firstTupleGroups = new ArrayList<CogMDXGroup>();
        
        // A false result leaves the target's existing tag untouched rather than resetting it, so
        // the default tag assigned earlier stays in place.
        boolean isTaggingRequired = isTaggingRequired(targetGroup, environment, eachTupleGroups, firstTupleGroups);
        if (isTaggingRequired){
            targetGroup.setTagType("firstTuple");
        }
        
        // The collected groups are tagged after the target. Both helpers that fill these lists
        // skip the target itself, so the target's own tag is never overwritten here.
        if (!eachTupleGroups.isEmpty()) {
            for (CogMDXGroup prevGroup : eachTupleGroups) {
                prevGroup.setTagType("eachTuple");
            }
            eachTupleGroups.clear();
        }
        
        if (!firstTupleGroups.isEmpty()) {
            for (CogMDXGroup prevGroup : firstTupleGroups) {
                prevGroup.setTagType("firstTuple");
            }
            firstTupleGroups.clear();
        }
        
        
        // Update the number of CogMDXGroup nodes already processed.
        
        MDXEdge edge = (MDXEdge) n.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_EDGE);
        // passesNodeCondition only let through the group whose order is counter + 1. After the
        // increment, the counter therefore equals this group's order; for example, counter 2
        // admits order 3 and becomes 3.
        Integer lastGroupIdx = (Integer) edge.getPropertyValue("TaggingLastGroupProcessed");
        // Unboxing relies on the counter being present, which passesQueryCondition checks before
        // apply runs.
        lastGroupIdx++;
        edge.setPropertyValue("TaggingLastGroupProcessed", lastGroupIdx);
        
        // The map size is used as the number of groups on the edge, with orders assumed to run
        // from 0 to size - 1.
        Map<CogMDXGroup, CogMDXGroupTagInfo> taggingInfoByGroup = CollectTaggingInfoForEgde.getTaggingInfoByGroup(edge);
        int numberOfGroups = taggingInfoByGroup.size();
                
        // When the last CogMDXGroup node has been processed, remove the collected tagging
        // properties from the corresponding MDXEdge node.

        if (lastGroupIdx + 1 == numberOfGroups) {
            // The properties are removed once the counter reaches the last order; for example, 5
            // groups with orders 0–4 are cleared when the counter becomes 4. After that,
            // passesQueryCondition treats a missing tagging map as "all groups processed" and
            // rejects further nodes on this edge.
            edge.removeProperty ("TaggingInfoByGroup");
            edge.removeProperty ("TaggingInfoByGroupOrder");
            edge.removeProperty ("GroupNonEmptyCMsOnly");
        }
        
        numberOfGroups = 0;
        isTaggingRequired = false;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean passesQueryCondition(IXQEQueryNode n, PlanningEnvironment environment) {
        // Gatekeeps the whole pass per edge: the MDXEdge ancestor must exist, must carry the
        // processing counter and must still hold the tagging map.
        XQETrace trace = environment.getTrace();
        
        // Nodes outside any MDX edge have no tagging info to work from.
        IXQEQueryNode edge = n.getAncestorOfCategory (OLAPNodeTypeEnum.MDX_EDGE);
        
        if (edge == null) {
            traceQueryCondition (false, "The ancestor MDXEdge node was not found.", trace);
            return false;
        }
        
        // A null counter means the collection step has not run on this edge.
        Integer lastGroupIdx = (Integer) edge.getPropertyValue("TaggingLastGroupProcessed");
        boolean status = lastGroupIdx != null;
        
        if (status) {
            // A null map after a non-null counter is the state that apply leaves once the last
            // group is processed.
            status = CollectTaggingInfoForEgde.getTaggingInfoByGroup((MDXEdge)edge) != null;
            if (!status) {
                traceNodeCondition (status, 
                    "All CogMDXGroup nodes have been processed for the given MDXEdge node.", 
                    trace);
            } else {
            
                traceQueryCondition (status, 
                    "CollectTaggingInfoForEgde has been applied over the corresponding MDXEdge.",
                    trace);
            }
        } else {
            traceQueryCondition (status, 
                "CollectTaggingInfoForEgde needs to be applied first over the corresponding MDXEdge.",
                trace);
        }
        
        return status;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode n, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace() ;
        
        // No null checks are made here for the edge or the counter; this code depends on
        // passesQueryCondition having verified both.
        MDXEdge edge = (MDXEdge) n.getAncestorOfCategory (OLAPNodeTypeEnum.MDX_EDGE);
        Integer lastGroupIdx = (Integer) edge.getPropertyValue("TaggingLastGroupProcessed");
        
        CogMDXGroup targetGroup = (CogMDXGroup) n;
        Map <CogMDXGroup, CogMDXGroupTagInfo> taggingInfoByGroup = 
            CollectTaggingInfoForEgde.getTaggingInfoByGroup (edge);
        
        // Groups the collection step did not record have no tag info and are never processed.
        CogMDXGroupTagInfo targetTagInfo = taggingInfoByGroup.get (targetGroup);
        
        if (targetTagInfo == null) {
            traceNodeCondition (false, "The target CogMDXGroup node has no associated CogMDXGroupTagInfo " +
                "object.", trace);
            return false;
        }
        
        Integer targetIdx = targetTagInfo.getOrder();
        IHierarchy targetHier = targetTagInfo.getHierarchy();
        
        // Groups on the measures dimension are excluded, which is the "non-measure" restriction of
        // this transformation.
        if (targetHier.getDimension().isMeasuresDimension()) {
            traceNodeCondition (false, "The target CogMDXGroup node belongs to the measure dimension.",
                trace);
            return false;
        }
               
        // Enforces processing in order. With counter 2, only the group with order 3 passes; apply
        // then raises the counter so that order 4 becomes eligible next.
        if (lastGroupIdx + 1 != targetIdx) {
            traceNodeCondition (false, "The target CogMDXGroup node is not the next in order.", trace);
            return false;
        }
            
        traceNodeCondition(true, "Tagging may be required for the target CogMDXGroup node.", trace);
        return true;                
    }
    
    /*
     * Analyze the edge containing the CogMDXGroup node passed as a parameter (targetGroup) in
     * order to adjust, overwriting, the intellegent default tagging option. 
     * Return true  : the default entry for targetGroup is set to "firstTuple".
     *        false : keep unchanged the default entry.
     */
    
    private boolean isTaggingRequired(CogMDXGroup targetGroup, PlanningEnvironment environment,
                                      List<CogMDXGroup> eachTupleGroups, List<CogMDXGroup> firstTupleGroups) {
        // The result refers to the target only. Side effects go into the two lists: overlapping
        // ancestors into eachTupleGroups, and following or sibling nested-level groups into
        // firstTupleGroups.
        MDXEdge edge = (MDXEdge) targetGroup.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_EDGE);
        Map <CogMDXGroup, CogMDXGroupTagInfo> taggingInfoByGroup = 
            CollectTaggingInfoForEgde.getTaggingInfoByGroup(edge);
        CogMDXGroupTagInfo targetTagInfo = taggingInfoByGroup.get(targetGroup);
        Integer targetIdx = targetTagInfo.getOrder();
        IHierarchy targetHier = targetTagInfo.getHierarchy();
        // This is the nearest enclosing CogMDXGroup. It is null for a top-level group, and sibling
        // comparisons below match on it.
        CogMDXGroup targetAncestorGroup = (CogMDXGroup) targetGroup.getAncestorOfCategory (OLAPNodeTypeEnum.COGMDX_GROUP);
        // A group in the non-empty-calculated-members-only list never gets a tag from this method,
        // and no ancestors are collected for it.
        List<CogMDXGroup> groupNonEmptyCMsOnlyList = CollectTaggingInfoForEgde.getGroupNonEmptyCMsOnlyList(edge);
        if (groupNonEmptyCMsOnlyList.contains(targetGroup)) {
        	return false;
        }
        MDXLevelInfo targetLevelInfo = targetTagInfo.getMdxLevelInfo();
        
        // The order map is keyed by each group's position on the edge. The depth map lists every
        // group that shares a nesting depth, including the target itself.
        Map <Integer, CogMDXGroupTagInfo> taggingInfoByGroupOrder = CollectTaggingInfoForEgde.getTaggingInfoByGroupOrder (edge);
        Map <Integer, List<CogMDXGroupTagInfo>> taggingInfoByGroupDepth = CollectTaggingInfoForEgde.getTaggingInfoByGroupDepth (edge);
        List<CogMDXGroupTagInfo> tagInfoForDepth = taggingInfoByGroupDepth.get(
                                                                                  targetTagInfo.getDepth());
                
        // When the target is alone at its depth there is no sibling to compare against. Only
        // enclosing groups can be collected, and the target itself is not tagged.
        if (tagInfoForDepth.size() == 1) {
        	List<IXQEQueryNode> descendents = targetGroup.getDescendantsOfCategory(
        													 OLAPNodeTypeEnum.COGMDX_GROUP, false);
        	// targetGroup has no nested groups and no ancestor group
        	if ((descendents.size() == 0) && (targetAncestorGroup == null)) {
        		// A group with no nested groups and no enclosing group needs no tag and has no
        		// ancestors to collect.
        		return false;
        	}
        	
            // The target stays untagged, but enclosing groups of its hierarchy that project the
            // current member and overlap its levels are still marked "eachTuple".
            tagOverlappingAncestors (taggingInfoByGroup, targetTagInfo, 
                                     groupNonEmptyCMsOnlyList, eachTupleGroups);
            return false;
        }
        
        // Check for the nominal case with previous with the same depth.            
        CogMDXGroupTagInfo previousGroupTagInfo = 
                                         taggingInfoByGroupOrder.get(targetIdx - 1);
        // previousGroupTagInfo is the group with order targetIdx - 1, or null when the target has
        // order 0. It is reused by the fallback check after the sibling loop.
        CogMDXGroup previousGroup = null;
        CogMDXGroup previousAncestorGroup = null;
        
        if (previousGroupTagInfo != null) {
            previousGroup = previousGroupTagInfo.getCogMDXGroup();
            previousAncestorGroup = (CogMDXGroup) previousGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
            
            // The immediately preceding group is at the same depth, under the same enclosing
            // group, and is non-empty-calculated-members-only. In that case the target is not
            // tagged. Ancestors are collected only when the target is the last child of an MDX_SET
            // parent.
            if ((previousGroupTagInfo.getDepth()==targetTagInfo.getDepth()) &&
                (previousAncestorGroup == targetAncestorGroup) &&
                groupNonEmptyCMsOnlyList.contains(previousGroup)) 
            {
                IXQEQueryNode targetGroupParent = targetGroup.getParent(); 
                if (targetGroupParent.getType() == OLAPNodeTypeEnum.MDX_SET) {
                    if (targetGroup.getParent().getChild(targetGroupParent.getNumberChildren() -1) == targetGroup) {
                        tagOverlappingAncestors (taggingInfoByGroup, targetTagInfo, 
                                                 groupNonEmptyCMsOnlyList, eachTupleGroups);
                    }
                }
                
                return false;
            }
        }
        
        // isTaggingRequired is reset for every entry in tagInfoForDepth, so its value after the
        // loop comes from a break or from the last entry iterated.
        boolean isTaggingRequired = false;
        // Both positions index into tagInfoForDepth. targetPos stays -1 until the target's own
        // entry is reached, so siblings listed before the target see targetPos == -1.
        int siblingPos = -1;
        int targetPos = -1;
        
        for (CogMDXGroupTagInfo siblingTagInfo : tagInfoForDepth) {
            isTaggingRequired = false;
            siblingPos++;
            
            CogMDXGroup siblingGroup = siblingTagInfo.getCogMDXGroup();
            
            // The target is only recorded, never compared with itself.
            if (siblingGroup == targetGroup) {
                targetPos = siblingPos;
                continue;
            }
            
            // Only groups that come earlier in edge order can force a tag on the target.
            if (siblingTagInfo.getOrder() >= targetIdx) {
                continue;
            }
            
            // Siblings in the non-empty-calculated-members-only list never cause the target to be
            // tagged.
            if (groupNonEmptyCMsOnlyList.contains(siblingGroup)) {
                continue;
            }
            
            // The core test is whether the sibling and the target project overlapping levels on
            // the target's hierarchy.
            isTaggingRequired = targetLevelInfo.projectedLevelsOverlap (
                                      siblingTagInfo.getMdxLevelInfo(), targetHier);

            if (!isTaggingRequired) {

                // The levels don't overlap, but a calculated sibling right before the target
                // may still require the target to be tagged.

                boolean result = isTaggingRequiredForPossibleNestedLevelCalc(
                                                              taggingInfoByGroup, 
                                                              targetTagInfo, 
                                                              groupNonEmptyCMsOnlyList, 
                                                              siblingTagInfo
                                                              );

                // A calculated sibling directly before the target, with an enclosing group that
                // projects the current member and overlaps, tags the target at once. This bypasses
                // the remaining sibling checks.
                if (result) {
                    isTaggingRequired = true;
                    break;
                }

                
            } else if (targetPos == -1 || siblingPos == targetPos - 1) {

                // targetCond and siblingCond each mean: an innermost nested-level group for its
                // hierarchy that does not project the current member.
                boolean targetCond = CreateNestedLevelsDecoration.isInnermostForHierarchy(targetGroup) && 
                                       targetGroup.isNestedLevels() && 
                                       !targetGroup.getGenerateProjCurrentMember();
                boolean siblingCond = CreateNestedLevelsDecoration.isInnermostForHierarchy(siblingGroup) && 
                                        siblingGroup.isNestedLevels() && 
                                        !siblingGroup.getGenerateProjCurrentMember();
                
                // When both are innermost nested-level groups, the target has not yet been
                // reached, and the target is the very next entry in the depth list, the MUN check
                // decides. A true result ends the loop with the target tagged.
                if (targetCond && siblingCond && 
                    (targetPos == -1) && 
                    (tagInfoForDepth.get(siblingPos + 1).getCogMDXGroup() == targetGroup)) 
                {
                    isTaggingRequired = true;
                    
                    // The MUN check overrides the preceding assignment, so only its result matters
                    // here.
                    isTaggingRequired = isTaggingNotRequiredforMUNBasedDecorations(
                                                                targetTagInfo, 
                                                                targetAncestorGroup, 
                                                                taggingInfoByGroupOrder, 
                                                                siblingTagInfo
                                                                );
                    if (isTaggingRequired) {
                        break;
                    }
                }
            }
            
            // Check if that sibling node has the same ancestor.
            CogMDXGroup siblingAncestor = (CogMDXGroup) 
                                          siblingGroup.getAncestorOfCategory (OLAPNodeTypeEnum.COGMDX_GROUP);
            
            // Overlapping siblings under a different enclosing group do not tag the target through
            // this path. The loop continues with the next sibling.
            if (siblingAncestor != targetAncestorGroup) {
                continue;
            }

            // No new tag when either group has nested levels without being the innermost
            // one for its hierarchy.
            
            if ( isTaggingRequired ) {
                // A target or sibling with nested levels that is not innermost for its hierarchy,
                // and does not project the current member, cancels the tag.
                boolean targetCond1 = !CreateNestedLevelsDecoration.isInnermostForHierarchy(targetGroup) && 
                                        targetGroup.isNestedLevels() && 
                                        !targetGroup.getGenerateProjCurrentMember();
                boolean siblingCond1 = !CreateNestedLevelsDecoration.isInnermostForHierarchy(siblingGroup) && 
                                         siblingGroup.isNestedLevels() && 
                                         !siblingGroup.getGenerateProjCurrentMember();
    
                if (targetCond1 || siblingCond1) {
                    isTaggingRequired = false;
                }
            }
            
            if (isTaggingRequired) {
                // Decoration kinds can still cancel the tag; for example, a calculated target
                // against a calculated sibling returns false.
                isTaggingRequired = isTaggingNotRequiredforMUNBasedDecorations(
                                                            targetTagInfo, 
                                                            targetAncestorGroup, 
                                                            taggingInfoByGroupOrder, 
                                                            siblingTagInfo
                                                            );
            }
            
            if (isTaggingRequired) { 
                
                // Searches the sibling's nested groups for one on the target's hierarchy whose
                // order is exactly targetIdx - 1, meaning it immediately precedes the target. If
                // that group is non-empty-calculated-members-only, the tag is cancelled.
                List<IXQEQueryNode> siblingDescendants = 
                    siblingGroup.getDescendantsOfCategory(
                        OLAPNodeTypeEnum.COGMDX_GROUP, false);

                for (IXQEQueryNode siblingDescendant: siblingDescendants) {
                    
                    CogMDXGroup siblingDescendantGroup = (CogMDXGroup) siblingDescendant;
                    CogMDXGroupTagInfo siblingDescendantTagInfo = 
                                        taggingInfoByGroup.get (
                                                                 siblingDescendantGroup);
                                        
                    if (siblingDescendantTagInfo != null) {
                        if ((siblingDescendantTagInfo.getHierarchy() == targetHier) && 
                            (siblingDescendantTagInfo.getOrder() == targetIdx-1)) {
                            
                            if (groupNonEmptyCMsOnlyList.contains (siblingDescendantGroup)) {
                                isTaggingRequired = false;
                            }
                            // Only the first nested group matching hierarchy and order is
                            // considered.
                            break;
                        }
                    }
                }
                
                // The first sibling that reaches this point ends the loop, whether or not the
                // nested-group check cancelled the tag.
                break;
            }
        }
        
        // Ancestor collection happens regardless of the target's own outcome.
        tagOverlappingAncestors (taggingInfoByGroup, targetTagInfo, 
                                 groupNonEmptyCMsOnlyList, eachTupleGroups);

        if (!isTaggingRequired) {
            // Fallback for when no same-depth sibling forced a tag: looks back at the nearest
            // preceding group of the same hierarchy that sits deeper, and at its enclosing groups.
            isTaggingRequired = isTaggingRequiredDoToPreviousOverlappingAtHigherDepth (
                                                                 edge, 
                                                                 targetTagInfo, 
                                                                 previousGroupTagInfo, 
                                                                 targetHier, 
                                                                 taggingInfoByGroupOrder,
                                                                 taggingInfoByGroup);
        }
        
        // For a target group with nested levels, tag the next group that overlaps it at a
        // higher or equal depth, and the overlapping sibling groups with nested level decorations.
        if (!isTaggingRequired && targetGroup.isNestedLevels()) {
            // Only nested-level targets reach these two helpers. The first may add a following
            // group to firstTupleGroups; the second's return value becomes the target's result.
            tagNextGroupOverlappingNLDecoGroupAtHigherOrEqualDepth (targetTagInfo, taggingInfoByGroupOrder, taggingInfoByGroup, firstTupleGroups);
            isTaggingRequired = tagSiblingNestedLevelDecorationGroups(
                                                     targetTagInfo, 
                                                     targetAncestorGroup, 
                                                     taggingInfoByGroup, 
                                                     tagInfoForDepth, 
                                                     taggingInfoByGroupOrder, 
                                                     firstTupleGroups);
        }
        
        // Final veto: a nested-level target that does not project the current member loses its tag
        // when the next group in order is on the same hierarchy and is a projected descendant of
        // the target.
        if (isTaggingRequired  && targetGroup.isNestedLevels() && 
            !targetGroup.getGenerateProjCurrentMember()) {
            // The size check assumes contiguous orders. With 4 groups and targetIdx 2, order 3 is
            // inspected; with targetIdx 3, no next group exists and the tag stays.
            if (taggingInfoByGroupOrder.size() > (targetIdx + 1)) {
                CogMDXGroupTagInfo nextGroupTagInfo =
                                                        taggingInfoByGroupOrder.get(targetIdx + 1);
                CogMDXGroup nextGroup = nextGroupTagInfo.getCogMDXGroup();
                
                if (nextGroupTagInfo.getHierarchy().equals(targetHier)) {

	                if (targetGroup.isProjectedDescendant(nextGroup)) {
	                    isTaggingRequired = false;
	                }
                }
            }                  
        }
                
        
        return isTaggingRequired;
    }

    /**
     * Returns true only when all of the following hold. The sibling immediately precedes the
     * target. The sibling's second child projects a hierarchy other than the sibling's own. The
     * target's enclosing group projects the current member of the target's hierarchy with
     * overlapping levels and is not non-empty-calculated-members-only. The sibling carries a
     * compute-cell-ordinal decoration.
     */
    private boolean isTaggingRequiredForPossibleNestedLevelCalc(
             Map<CogMDXGroup, CogMDXGroupTagInfo> taggingInfoByGroup,
             CogMDXGroupTagInfo targetTagInfo, 
             List<CogMDXGroup> groupNonEmptyCMsOnlyList, 
             CogMDXGroupTagInfo siblingTagInfo) {
        
        boolean result = false;
        
        // For example, target order 5 accepts only a sibling with order 4.
        if (siblingTagInfo.getOrder() != targetTagInfo.getOrder() - 1) {
            return result;
        }

        // Only siblings whose second child projects a hierarchy other than the
        // sibling's own hierarchy are considered.
        
        CogMDXGroup siblingGroup = siblingTagInfo.getCogMDXGroup();
        
        // A sibling with a single child has no second child to inspect.
        if (siblingGroup.getNumberChildren() == 1) {
            return result;
        } else {
    
            // The second child is assumed to be an AbstractMDXSet. Only its first projected
            // hierarchy is compared with the sibling's hierarchy.
            AbstractMDXSet set = (AbstractMDXSet) siblingGroup.getChild(1);
            IHierarchy hier = set.getHierarchyInfo().getProjectedHierarchy(0);
            if (hier == siblingTagInfo.getHierarchy()) {
                return result;
            }
        }
                
                
        CogMDXGroup targetGroup = targetTagInfo.getCogMDXGroup();
        CogMDXGroup currAncestorGroup = (CogMDXGroup) targetGroup.getAncestorOfCategory (
                                                                    OLAPNodeTypeEnum.COGMDX_GROUP);
        if (currAncestorGroup != null) {
            if (currAncestorGroup.getGenerateProjCurrentMember()) {
                // An enclosing group without tag info cannot be compared, so the result stays
                // false.
                CogMDXGroupTagInfo currAncestorTagInfo = taggingInfoByGroup.get(currAncestorGroup);
                    
                if (currAncestorTagInfo != null) {
                    boolean sameHierarchy = targetTagInfo.getHierarchy().equals(
                                                            currAncestorTagInfo.getHierarchy());
                    
                    if (sameHierarchy) {
                        MDXLevelInfo currAncestorLevelInfo = 
                                currAncestorTagInfo.getMdxLevelInfo();
                        
                        if (targetTagInfo.getMdxLevelInfo()
                                .projectedLevelsOverlap(currAncestorLevelInfo, targetTagInfo.getHierarchy())) {

                            if (!groupNonEmptyCMsOnlyList.contains(currAncestorGroup)) {
                                OLAPHierarchyDecoration siblingDeco =
                                                                       siblingGroup.getOLAPHierarchyDecorationProperty();
                                int calcDecoType = LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL;
                                
                                // Only a compute-cell-ordinal decoration on the sibling counts as
                                // calculated here; any other decoration type leaves the result
                                // false.
                                if (siblingDeco.getType() == calcDecoType) {
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } 
        } 
        
        return result;
    }
    
    /**
     * Callers assign the result straight to isTaggingRequired, so true keeps the tag and false
     * cancels it. The method classifies target and sibling as calculated or MUN-decorated, and
     * decides from that classification, from whether they are consecutive at the target's depth,
     * and from their single base members.
     */
    private boolean isTaggingNotRequiredforMUNBasedDecorations(
                                        CogMDXGroupTagInfo targetTagInfo,
                                        CogMDXGroup targetAncestorGroup,
                                        Map <Integer, CogMDXGroupTagInfo> taggingInfoByGroupOrder,
                                        CogMDXGroupTagInfo siblingTagInfo
                                      ) {
        
        CogMDXGroup targetGroup  = targetTagInfo.getCogMDXGroup();
        CogMDXGroup siblingGroup = siblingTagInfo.getCogMDXGroup();
        
        int hierDecoType = LocalProcessingNodeTypeEnum.OLAP_DECORATION_HIERARCHY;
        int calcDecoType = LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL;
        int hierNormDecoType = LocalProcessingNodeTypeEnum.V5_LISTREPORT_SUMMARY_RULE;
        
        boolean isTargetCalc = false;
        OLAPHierarchyDecoration targetDeco = targetGroup.getOLAPHierarchyDecorationProperty();
        // A target without any hierarchy decoration keeps the tag.
        if (targetDeco == null) {
            return true;
        }
        
        int targetDecoType = targetDeco.getType();
        isTargetCalc = (targetDecoType == calcDecoType);
        // Any group type other than a plain COGMDX_GROUP, such as a report summary, is treated as
        // calculated.
        if (!isTargetCalc && targetGroup.getType() != OLAPNodeTypeEnum.COGMDX_GROUP) {
            isTargetCalc = true;
        }
       
        boolean isSiblingCalc = false;
        OLAPHierarchyDecoration siblingDeco  = siblingGroup.getOLAPHierarchyDecorationProperty();
        
        int siblingDecoType = siblingDeco.getType();
        isSiblingCalc = (siblingDecoType == calcDecoType);
        if (!isSiblingCalc && siblingGroup.getType() != OLAPNodeTypeEnum.COGMDX_GROUP) {
            isSiblingCalc = true;
        }
        
        // Two calculated groups never require a tag.
        if (isTargetCalc && isSiblingCalc) {
            return false;
        }
            
        
        Integer siblingIdx = siblingTagInfo.getOrder();
        // Walks forward in edge order from the sibling to the next group at the target's depth.
        // For example, sibling order 3 at depth 1, order 4 at depth 2, then order 5 at depth 1
        // being the target gives areConsecutive true.
        CogMDXGroupTagInfo nextTagInfo = taggingInfoByGroupOrder.get(siblingIdx + 1);
        
        while (nextTagInfo != null)  {
            if (nextTagInfo.getDepth() == targetTagInfo.getDepth()) {
                break;
            }
            
            nextTagInfo = taggingInfoByGroupOrder.get(nextTagInfo.getOrder() + 1);
        }
        
        boolean areConsecutive = (nextTagInfo.getCogMDXGroup() == targetGroup);
        boolean isTargetMUNDecorated = false;
        boolean isTargetMemberDecorated = false;
        boolean isTargetHNCDecorated = false;

        if (!isTargetCalc) {
            
            // A group counts as MUN-decorated in three cases: a hierarchy decoration with explicit
            // members, a hierarchy-normalization decoration with strict match by name, or a first
            // child that is an MDX_SET holding exactly one base member.
            isTargetMemberDecorated = (targetDecoType == hierDecoType) && !targetDeco.getExplicitMembers().isEmpty();
            isTargetHNCDecorated = (targetDecoType == hierNormDecoType) && 
                                        ((OLAPHierarchyNormalizationDecoration) targetDeco).isStrictMatchByName();
            isTargetMUNDecorated = isTargetMemberDecorated || isTargetHNCDecorated;
            if (!isTargetMUNDecorated) {

                IXQEQueryNode targetSet = targetGroup.getChild(0); 
                int numberChildren = targetSet.getNumberChildren();
                isTargetMUNDecorated = ((targetSet.getType() == OLAPNodeTypeEnum.MDX_SET) &&
                   (numberChildren == 1) && (targetSet.getChild(0).getType() == OLAPNodeTypeEnum.MDX_BASE_MEMBER));
            }
        }

        
        boolean isSiblingMUNDecorated = false;
        boolean iSiblingMemberDecorated = false;
        boolean isSiblingHNCDecorated = false;
        
        if (!isSiblingCalc) {
            
            // The sibling is classified by the same three MUN rules used for the target.
            iSiblingMemberDecorated = (siblingDecoType == hierDecoType) && 
                                            !siblingDeco.getExplicitMembers().isEmpty();
            
            isSiblingHNCDecorated = (siblingDecoType == hierNormDecoType) && 
                                        ((OLAPHierarchyNormalizationDecoration) 
                                          siblingDeco).isStrictMatchByName();
            
            isSiblingMUNDecorated = iSiblingMemberDecorated || isSiblingHNCDecorated;
            if (!isSiblingMUNDecorated) {
                IXQEQueryNode siblingSet = siblingGroup.getChild(0);
                int numberChildren = siblingSet.getNumberChildren();
                isSiblingMUNDecorated = ((siblingSet.getType() == OLAPNodeTypeEnum.MDX_SET) &&
                                          (numberChildren == 1) && 
                                           (siblingSet.getChild(0).getType() == OLAPNodeTypeEnum.MDX_BASE_MEMBER));
            }
        }
        
        // In the case of two decorated groups, one calculated and the other with a
        // hierarchy normalization, don't tag.
        
        if (isTargetCalc && (siblingDeco.getType() == hierNormDecoType)) {
            return false;
        }
        
        if (isSiblingCalc && (targetDeco.getType() == hierNormDecoType)) {
            return false;
        }
        
        // When neither group is MUN-decorated: a calculated target defers to
        // canNotResolveCalcGroupFromSibling, and two non-calculated groups keep the tag. A
        // calculated sibling alone falls through to the later checks.
        if (!isTargetMUNDecorated && !isSiblingMUNDecorated) {
            if (isTargetCalc) {
                if (!isSiblingMUNDecorated) {
                    return canNotResolveCalcGroupFromSibling(targetTagInfo, siblingGroup);
                }
            } else if (!isSiblingCalc) {
                return true;
            }
        } 
        
        // MUN against calculated, in either direction, never tags.
        if (isTargetMUNDecorated && isSiblingCalc) {
            return false;
        }
        
        if (isTargetCalc && isSiblingMUNDecorated) {
            return false;
        }
        
        // Groups that are not consecutive keep the tag unless both are MUN-decorated.
        if (!areConsecutive && !(isTargetMUNDecorated && isSiblingMUNDecorated)) {
            return true;
        }

        // getBaseMember yields the single decorating or projected base member, or null for
        // calculated decorations and for sets not made of one base member.
        AbstractMDXMember targetDecoMember = 
                              getBaseMember (targetTagInfo.getCogMDXGroup());

        AbstractMDXMember siblingDecoMember = 
                              getBaseMember (siblingTagInfo.getCogMDXGroup());
        
        if ((targetDecoMember != null) && (siblingDecoMember != null)) {
            // When both groups are pinned to one member each, a tag is needed only when both
            // members are the same expression.
            return targetDecoMember.isSameExpression (siblingDecoMember);
        } 
        
        // Suffix compared against the external name of a base member whose hierarchy has provider
        // code "PC".
        String pcDMAlias = "[*]";
        
        if (targetDecoMember != null) {
            // Here the target is member-decorated and the sibling has a normalization decoration
            // without strict name matching. The tag is kept for a "PC" member whose external name
            // ends in the alias. It is also kept when the sibling projects the current member
            // under an enclosing group decorated with the same member. Otherwise it depends on
            // whether the target member is a root or default member.
            if (targetDecoMember.getType() == OLAPNodeTypeEnum.MDX_BASE_MEMBER) {
                // The target group is decorated by a member but the sibling group is not.
                
                OLAPHierarchyDecoration siblingGroupDeco  = 
                    siblingGroup.getOLAPHierarchyDecorationProperty();
                if (siblingGroupDeco.getType() == hierNormDecoType) {
                    if (!isSiblingHNCDecorated) {
                        if (MetadataUtil.getProviderCode (targetDecoMember.getHierarchy()).equals ("PC") && 
                            ((BaseMember) targetDecoMember).getExternalName() !=  null  &&
                            ((BaseMember) targetDecoMember).getExternalName().endsWith (pcDMAlias))
                        { 
                            return true;
                        }
    
                        // The sibling group projects the current member: no tag is needed when
                        // its ancestor group is decorated with the same member.

                        if (siblingGroup.getGenerateProjCurrentMember()) {

                            CogMDXGroup ancestorGroup = 
                                (CogMDXGroup) siblingGroup.getAncestorOfCategory
                                                    (OLAPNodeTypeEnum.COGMDX_GROUP);
                        
                            if (ancestorGroup != null) {
                                AbstractMDXMember ancestorMember = getBaseMember (ancestorGroup);
                                if ((targetDecoMember != null) && (targetDecoMember.isSameExpression (ancestorMember)))
                                {
                                    return true;
                                }
                            }
                        }
                        
                        return isRootOrDefaultMember (targetDecoMember);
                    }
                }
            }
        } else if (siblingDecoMember != null) {
            // Mirror of the previous branch with roles swapped, except that there is no
            // enclosing-group member check.
            if (siblingDecoMember.getType() == OLAPNodeTypeEnum.MDX_BASE_MEMBER) {
                // The sibling group is decorated by a member but the target group is not.
                
                OLAPHierarchyDecoration targetGroupDeco = targetGroup.getOLAPHierarchyDecorationProperty();
                if (targetGroupDeco.getType() == hierNormDecoType) {
                    if (!isTargetHNCDecorated) {
                        if (MetadataUtil.getProviderCode (siblingDecoMember.getHierarchy()).equals ("PC") &&
                            ((BaseMember) siblingDecoMember).getExternalName() !=  null  &&
                            ((BaseMember) siblingDecoMember).getExternalName().endsWith (pcDMAlias))
                        { 
                            return true;
                        }
                        
                        return isRootOrDefaultMember (siblingDecoMember);
                    }
                }
            }
        }

        // A MUN-decorated or calculated target facing a sibling whose set has several children,
        // the last being a calculated member reference, does not need a tag.
        if ((isTargetMUNDecorated || isTargetCalc) && !isSiblingMUNDecorated) {
            
            // The sibling set has several children and its last child is a calculated member.
            
            IXQEQueryNode siblingGroupSet = siblingGroup.getChild(0);
            int numberChildren = siblingGroupSet.getNumberChildren();

            if (((siblingGroupSet.getType() == OLAPNodeTypeEnum.MDX_SET) &&  (numberChildren > 1)) &&   
                ((siblingGroupSet.getChild(numberChildren-1).getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)) )
            {
                return false;
            }
        }
        
        // In case where target group is not MUN decorated but the sibling 
        // group has a calculation, don't tag.
        
        if (!isTargetMUNDecorated && isSiblingCalc) {
            return false;
        }
        
        // Any combination not rejected above keeps the tag.
        return true;
    }
    
    
    /**
     * Returns true (tag needed) unless the sibling's first child is an MDX_SET with more than one
     * child and none of its child sets overlaps the target's levels. Child sets that project only
     * calculated members on a single level of the target hierarchy are ignored.
     */
    private boolean canNotResolveCalcGroupFromSibling(
                               CogMDXGroupTagInfo targetTagInfo,
                               CogMDXGroup siblingGroup) {
        IXQEQueryNode siblingGroupSet = siblingGroup.getChild(0);
        int numberChildren = siblingGroupSet.getNumberChildren();
        
        // A sibling that is not a multi-child MDX_SET cannot resolve the calculated target, so the
        // tag is kept.
        if (!((siblingGroupSet.getType() == OLAPNodeTypeEnum.MDX_SET) &&  (numberChildren > 1))) 
        {
            return true;
        }
        
        IXQEQueryNode[] setChildren = siblingGroupSet.getChildrenOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET);
        
        for (IXQEQueryNode setChild : setChildren) {
            // The flag is reset for every child set, so the exemption applies only to the child
            // set that earned it.
            boolean onlyProjCalcs = false;
            
            AbstractMDXSet abstractMDXSet = (AbstractMDXSet) setChild;
            
            if (abstractMDXSet.projectsCalculatedMember()) {
                MDXLevelInfo setLevelInfo = abstractMDXSet.getLevelInfo();
                
                // The exemption needs exactly one projected level on the target's hierarchy and no
                // member descendant other than calculated member references.
                if (setLevelInfo.getNumProjectedLevels(targetTagInfo.getHierarchy()) == 1) {
                    List<IXQEQueryNode> abstractMDXMembers = abstractMDXSet.getDescendantsOfCategory(
                                                                               OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER, false);
                    
                    onlyProjCalcs = true;
                    
                    for (IXQEQueryNode abstractMDXMember : abstractMDXMembers) {
                        if (abstractMDXMember.getType() != OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE) {
                            onlyProjCalcs = false;
                            break;
                        }
                    }
                }
            }
            
            // The first non-exempt child set that overlaps the target's projected levels is enough
            // to require the tag.
            if (!onlyProjCalcs) {
            	if (abstractMDXSet.getLevelInfo().projectedLevelsOverlap(
                                                 targetTagInfo.getMdxLevelInfo(), 
                                                 targetTagInfo.getHierarchy())) 
            	{
            		return true;
            	}
            }
        }    
        
        return false;
    }
    
    /**
     * Returns null for a compute-cell-ordinal decoration. Otherwise it returns the single explicit
     * decoration member, or else the only child of a one-member MDX_SET first child when that
     * child is a base member.
     */
    private AbstractMDXMember getBaseMember(CogMDXGroup targetGroup) {
        AbstractMDXMember result = null;
        int calcDecoType = LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL;
        
        // The decoration is read without a null check, so callers must pass decorated groups.
        if (targetGroup.getOLAPHierarchyDecorationProperty().getType() != calcDecoType) {
            if (!targetGroup.getOLAPHierarchyDecorationProperty()
                                             .getExplicitMembers().isEmpty()) {
                List<AbstractMDXNode> targetExplicitMembers = targetGroup.getOLAPHierarchyDecorationProperty()
                                                                             .getExplicitMembers();
                // More than one explicit member is reported through throwInternalError before the
                // first member is taken.
                if (targetExplicitMembers.size() != 1) {
                    targetGroup.throwInternalError ("targetExplicitMembers.size() != 1");
                }
                    
                result = (BaseMember) targetExplicitMembers.get(0);
            } else {
    
                IXQEQueryNode targetSet = targetGroup.getChild(0); 
                int numberChildren = targetSet.getNumberChildren();
                
                if ((targetSet.getType() == OLAPNodeTypeEnum.MDX_SET) &&
                    (numberChildren == 1) && (targetSet.getChild(0).getType() == OLAPNodeTypeEnum.MDX_BASE_MEMBER)) 
                {
                    result = (BaseMember) targetSet.getChild(0);
                }
            }
        } 
        
        return result;
    }
        
    /**
     * Applies only to an innermost nested-level target that does not project the current member.
     * It scans later groups in order for the first one on the same hierarchy with a depth value
     * not greater than the target's. The candidate must be a plain hierarchy-decorated group
     * without effective nested levels, whose enclosing group is on another hierarchy, and whose
     * levels overlap the target's. That group is added to firstTupleGroups.
     */
    private void tagNextGroupOverlappingNLDecoGroupAtHigherOrEqualDepth(
                        CogMDXGroupTagInfo targetTagInfo,
                        Map<Integer, CogMDXGroupTagInfo> taggingInfoByGroupOrder,
                        Map<CogMDXGroup,CogMDXGroupTagInfo> taggingInfoByGroup,
                        List<CogMDXGroup> firstTupleGroups)
    {
        
        CogMDXGroup targetGroup = targetTagInfo.getCogMDXGroup();
        
        boolean targetNestedLevelDeco = targetGroup.isNestedLevels() && 
                                          !targetGroup.getGenerateProjCurrentMember() &&
                                          CreateNestedLevelsDecoration.isInnermostForHierarchy(targetGroup);

        if (!targetNestedLevelDeco) {
        	return;
        }

        // The scan assumes orders run contiguously up to size - 1. Keys are looked up with
        // Integers taken from XQEIntegerPool.
        for (int i = targetTagInfo.getOrder() + 1; i < taggingInfoByGroupOrder.size(); i++) 
        {
            Integer nextIndx = XQEIntegerPool.getInteger(i);
            CogMDXGroupTagInfo followingTagInfo = 
                                taggingInfoByGroupOrder.get(nextIndx);
            
            if (followingTagInfo.getDepth() <= targetTagInfo.getDepth() &&
                followingTagInfo.getHierarchy().equals(targetTagInfo.getHierarchy())) {

                CogMDXGroup followingGroup = followingTagInfo.getCogMDXGroup();
                
                // Following groups that are themselves nested-level without current-member
                // projection are skipped, as are other group types.
                if (followingGroup.getType() == OLAPNodeTypeEnum.COGMDX_GROUP &&
                    (!followingGroup.isNestedLevels() || followingGroup.getGenerateProjCurrentMember())) {
                    OLAPHierarchyDecoration followingDeco = 
                                  followingGroup.getOLAPHierarchyDecorationProperty();
                    
                    if (followingDeco.getType() == LocalProcessingNodeTypeEnum.OLAP_DECORATION_HIERARCHY) {
                        CogMDXGroup followingAncestor = 
                            (CogMDXGroup) followingGroup.getAncestorOfCategory
                                                           (OLAPNodeTypeEnum.COGMDX_GROUP);
                        if (followingAncestor != null) {
                            CogMDXGroupTagInfo followingAncestorTagInfo = 
                                                                taggingInfoByGroup.get(followingAncestor);

                            // A following group nested under a group of the same hierarchy is
                            // skipped. Its enclosing group's tag info is assumed to exist.
                            if (followingAncestorTagInfo.getHierarchy().equals(targetTagInfo.getHierarchy())) {
                                continue;
                            }
                        }
                        
                        MDXLevelInfo followingLevelInfo = followingTagInfo.getMdxLevelInfo();
                        MDXLevelInfo targetLevelInfo = targetTagInfo.getMdxLevelInfo();
                        
                        if (followingLevelInfo.projectedLevelsOverlap(targetLevelInfo, targetTagInfo.getHierarchy()))
                        {
                            OLAPHierarchyDecoration targetDeco = 
                                         targetGroup.getOLAPHierarchyDecorationProperty();
                            boolean munTDeco = !targetDeco.getExplicitMembers().isEmpty();
                            boolean munFDeco = !followingDeco.getExplicitMembers().isEmpty();
                            // The scan stops at the first overlapping candidate, but that
                            // candidate is tagged only when neither it nor the target has explicit
                            // decoration members.
                            if (!munTDeco && !munFDeco) {
                                if (!firstTupleGroups.contains (followingGroup)) {
                                    firstTupleGroups.add (followingGroup);
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    // Tags the first sibling of another ancestor whose innermost nested level decoration
    // overlaps the target's innermost nested level decoration.
    
    private boolean tagSiblingNestedLevelDecorationGroups(
                                     CogMDXGroupTagInfo targetTagInfo,
                                     CogMDXGroup targetAncestorGroup,
                                     Map<CogMDXGroup, CogMDXGroupTagInfo> taggingInfoByGroup,
                                     List<CogMDXGroupTagInfo> tagInfoForDepth,
                                     Map<Integer, CogMDXGroupTagInfo> taggingInfoByGroupOrder,
                                     List<CogMDXGroup> firstTupleGroups) {
        
        // True only when a sibling was actually added to firstTupleGroups; an overlap blocked by
        // explicit members returns false.
        boolean isTaggingRequired = false;
        
        CogMDXGroup targetGroup = targetTagInfo.getCogMDXGroup();
        IHierarchy targetHier = targetTagInfo.getHierarchy();
        MDXLevelInfo targetLevelInfo = targetTagInfo.getMdxLevelInfo();
        
        for (CogMDXGroupTagInfo siblingTagInfo : tagInfoForDepth) { 
            
            CogMDXGroup siblingGroup = siblingTagInfo.getCogMDXGroup();
            // Candidates must be other plain COGMDX_GROUP nodes at the target's depth.
            if (siblingGroup.getType() != OLAPNodeTypeEnum.COGMDX_GROUP ||
                siblingGroup == targetGroup) {
                continue;
            }
            
            // Only same-hierarchy siblings with a hierarchy decoration, under a different
            // enclosing group than the target, are considered.
            if (siblingTagInfo.getHierarchy().equals(targetHier)) {
                OLAPHierarchyDecoration siblingDeco =
                                               siblingGroup.getOLAPHierarchyDecorationProperty();
                if (siblingDeco.getType() != LocalProcessingNodeTypeEnum.OLAP_DECORATION_HIERARCHY) {
                    continue;
                }
                
                CogMDXGroup siblingAncestor = (CogMDXGroup) siblingGroup.getAncestorOfCategory
                                                             (OLAPNodeTypeEnum.COGMDX_GROUP);

                if (siblingAncestor == targetAncestorGroup) {
                    continue;
                }

                boolean siblingNestedLevelDeco = siblingGroup.isNestedLevels() && 
                                                   !siblingGroup.getGenerateProjCurrentMember() &&
                                                   CreateNestedLevelsDecoration.isInnermostForHierarchy(siblingGroup);
                boolean targetNestedLevelDeco = targetGroup.isNestedLevels() && 
                                                  !targetGroup.getGenerateProjCurrentMember() &&
                                                  CreateNestedLevelsDecoration.isInnermostForHierarchy(targetGroup);
                
                // Although either flag opens this block, both target and sibling must be innermost
                // nested-level groups before levels are compared.
                if (siblingNestedLevelDeco || targetNestedLevelDeco) {
                    if (siblingNestedLevelDeco && targetNestedLevelDeco) {
                        MDXLevelInfo siblingLevelInfo = siblingTagInfo.getMdxLevelInfo();
                        
                        if (siblingLevelInfo.projectedLevelsOverlap(targetLevelInfo, targetHier)) {
                            OLAPHierarchyDecoration targetDeco = 
                                         targetGroup.getOLAPHierarchyDecorationProperty();
                            boolean munTDeco = !targetDeco.getExplicitMembers().isEmpty();
                            boolean munSDeco = !siblingDeco.getExplicitMembers().isEmpty();
                            if (!munTDeco && !munSDeco) {
                                if (!firstTupleGroups.contains (siblingGroup)) {
                                    firstTupleGroups.add (siblingGroup);
                                }
                                isTaggingRequired = true;
                            }
                            // The first overlapping sibling ends the search, even when explicit
                            // members prevent tagging it.
                            break;
                        }
                    }
                }
            }
        }
        
        return isTaggingRequired;
    }
    
    // Determines whether the target group needs a tag because the preceding group of the
    // same hierarchy, located at a greater depth, or one of its ancestors of that hierarchy
    // overlaps the projected levels of the target group.
    
    private boolean isTaggingRequiredDoToPreviousOverlappingAtHigherDepth(
                          MDXEdge edge,
                          CogMDXGroupTagInfo targetTagInfo,
                          CogMDXGroupTagInfo previousGroupTagInfo,
                          IHierarchy targetHier,
                          Map <Integer, CogMDXGroupTagInfo> taggingInfoByGroupOrder,
                          Map<CogMDXGroup, CogMDXGroupTagInfo> taggingInfoByGroup)
    {
        // Stays false unless the enclosing-group climb below finds an overlapping ancestor that
        // requires a tag.
        Boolean isTaggingRequired = false;

        List<CogMDXGroup> groupNonEmptyCMsOnlyList = CollectTaggingInfoForEgde.getGroupNonEmptyCMsOnlyList(edge);
        
        int idx = targetTagInfo.getOrder();

        // Walks backward in edge order from the group just before the target until it finds one on
        // the target's hierarchy. A missing order key returns null and ends the walk.
        while (previousGroupTagInfo != null) {

            if (previousGroupTagInfo.getHierarchy() == targetHier) {
                break;
            }

            // The position of each hierarchy in the edge's projected hierarchy list serves as its
            // depth on the edge.
            MDXHierInfo edgeHierarchyInfo = edge.getHierarchyInfo();
            List<IHierarchy> edgeHierarchies = edgeHierarchyInfo.getProjectedHierarchies(); 
            Integer targetHierDepth = Integer.valueOf(edgeHierarchies.indexOf(targetHier));
            Integer previousHierDepth = Integer.valueOf(edgeHierarchies.indexOf(
                                                        previousGroupTagInfo.getHierarchy()));
            
            if (previousHierDepth < targetHierDepth) {
                CogMDXGroup previousGroup = previousGroupTagInfo.getCogMDXGroup();
                if (groupNonEmptyCMsOnlyList.contains(previousGroup)) {
                    previousGroupTagInfo = null;
                }
            } 

            // idx starts at the target's order, so the first decrement looks up the group two
            // orders before the target.
            idx--;
            previousGroupTagInfo = taggingInfoByGroupOrder.get(idx);
        }
                
        // The preceding group on the target's hierarchy must sit strictly deeper than the target;
        // otherwise the search stops with false.
        if (previousGroupTagInfo != null)  {
            if (previousGroupTagInfo.getHierarchy() == targetHier) {
                if (previousGroupTagInfo.getDepth() <= targetTagInfo.getDepth()) {
                    // No need to look further.
                    return false;
                }
                
                CogMDXGroup sameHierPrecedingGroup = previousGroupTagInfo.getCogMDXGroup();
                MDXLevelInfo targetLevelInfo = targetTagInfo.getMdxLevelInfo();
                CogMDXGroup previousGroup = previousGroupTagInfo.getCogMDXGroup();
                // For an overlapping, non-excluded preceding group, a measure, ragged or
                // unbalanced group always tags the target. Otherwise the preceding group must both
                // have nested levels and project the current member.
                if (targetLevelInfo.projectedLevelsOverlap(previousGroupTagInfo.getMdxLevelInfo(), targetHier) &&
                    !groupNonEmptyCMsOnlyList.contains(sameHierPrecedingGroup)) {
                    if (IdentifyGroupsRequiringCurrentMemberProjection
                                           .isMeasureOrRaggedOrUnbalanced(previousGroup)) {
                        return true;
                    } else {
                        return previousGroup.isNestedLevels() && 
                               previousGroup.getGenerateProjCurrentMember();
                    }
                }
                
                // Without direct overlap, climbs the preceding group's enclosing groups while each
                // projects the target's hierarchy first. The climb stops with false at the first
                // one not deeper than the target.
                CogMDXGroup previousAncestorGroup = 
                    (CogMDXGroup) previousGroup.getAncestorOfCategory
                                                   (OLAPNodeTypeEnum.COGMDX_GROUP);
                CogMDXGroup ancestorGroup = previousAncestorGroup;
                while (ancestorGroup != null) {
                    if (ancestorGroup.getHierarchyInfo().getProjectedHierarchy(0) != targetHier) {
                        break;
                    }
                    
                    CogMDXGroupTagInfo ancestorGroupTagInfo = 
                                         taggingInfoByGroup.get(ancestorGroup);
                    if (ancestorGroupTagInfo.getDepth() <= targetTagInfo.getDepth()) {
                        return false;
                    }
                    
                    if (targetLevelInfo.projectedLevelsOverlap(ancestorGroupTagInfo.getMdxLevelInfo(), targetHier)) {
                        
                        // An overlapping ancestor tags the target when it is not excluded and is
                        // either measure, ragged or unbalanced, or projects the current member.
                        // The first such ancestor ends the climb.
                        isTaggingRequired = !groupNonEmptyCMsOnlyList.contains(ancestorGroup);
                        
                        if (isTaggingRequired) {
                            if (!IdentifyGroupsRequiringCurrentMemberProjection
                                     .isMeasureOrRaggedOrUnbalanced(ancestorGroup)) {
                                isTaggingRequired = ancestorGroup.getGenerateProjCurrentMember();
                            }
                        }
                    } 

                    if (isTaggingRequired) {
                        break;
                    }
                    
                    ancestorGroup = (CogMDXGroup) ancestorGroup.getAncestorOfCategory
                                                        (OLAPNodeTypeEnum.COGMDX_GROUP);
                }
            }
        }
        
        return isTaggingRequired;
    }
  
    // Collects the ancestor groups that project the current member of the target's hierarchy
    // and whose projected levels overlap those of the target group.

    public static void tagOverlappingAncestors(
                            Map<CogMDXGroup, CogMDXGroupTagInfo> taggingInfoByGroup,
                            CogMDXGroupTagInfo targetTagInfo,
                            List<CogMDXGroup> groupNonEmptyCMsOnlyList,
                            List<CogMDXGroup> ancestorList
                            ) {
        // Fills ancestorList, which is eachTupleGroups in apply, without duplicates. Walking from
        // the nearest enclosing group outward, it collects ancestors that project the current
        // member, share the target's hierarchy, overlap its levels and are not in the
        // non-empty-calculated-members-only list.
        CogMDXGroup targetGroup = targetTagInfo.getCogMDXGroup();
        
        // Nothing to do if the current group is a MeasureGroup.
        if (targetGroup.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY) {
            return;
        }
        
        CogMDXGroup currAncestorGroup = (CogMDXGroup) 
                                            targetGroup.getAncestorOfCategory
                                                    (OLAPNodeTypeEnum.COGMDX_GROUP);
        
        while (currAncestorGroup != null) {
            
            // Ancestors that do not project the current member are skipped, but the climb
            // continues past them.
            if (!currAncestorGroup.getGenerateProjCurrentMember()) {
                currAncestorGroup = (CogMDXGroup) currAncestorGroup.getAncestorOfCategory
                                        (OLAPNodeTypeEnum.COGMDX_GROUP);

                continue;
            }
            
            CogMDXGroupTagInfo currAncestorTagInfo = taggingInfoByGroup.get(currAncestorGroup);
            
            // Stop when the ancestor has no tag info.
            if (currAncestorTagInfo == null) {
                break;
            }
            
            // Stop when the ancestor projects another hierarchy.
            if (!targetTagInfo.getHierarchy().equals(currAncestorTagInfo.getHierarchy())) {
                break;
            }
            
            MDXLevelInfo currAncestorLevelInfo = currAncestorTagInfo.getMdxLevelInfo();
            
            if (targetTagInfo.getMdxLevelInfo()
                             .projectedLevelsOverlap(currAncestorLevelInfo, targetTagInfo.getHierarchy()))
            {

                // An overlapping but excluded ancestor is not collected; the climb still goes on
                // to its own enclosing group.
                if (!groupNonEmptyCMsOnlyList.contains (currAncestorGroup)) {
                    if (!ancestorList.contains(currAncestorGroup)) {
                        ancestorList.add (currAncestorGroup);
                    }
                }
            } 

            currAncestorGroup = (CogMDXGroup) 
                                   currAncestorGroup.getAncestorOfCategory
                                                    (OLAPNodeTypeEnum.COGMDX_GROUP);

        }
    }
    
    /**
     * For a multi-root hierarchy the member matches when its external name equals the default
     * member's unique name. For other hierarchies the member's root flag decides.
     */
    private boolean isRootOrDefaultMember (AbstractMDXMember mdxMember) {
        IHierarchy hierarchy = mdxMember.getHierarchy();
        // Callers only reach this with members whose type is MDX_BASE_MEMBER, so the cast to
        // BaseMember matches.
        BaseMember baseMember = (BaseMember)mdxMember;
        
        if (   (null == hierarchy)
            || (null == baseMember)) {
            return false;
        }
        
        if (hierarchy.isMultiRoot()) {
            
            if (hierarchy.getDefaultMember().getUniqueName().equals(baseMember.getExternalName())) {
                return true;
            }
            
        } else if (baseMember.isRootMember()) {
            return true;
        }
        
        return false;
    }
}
