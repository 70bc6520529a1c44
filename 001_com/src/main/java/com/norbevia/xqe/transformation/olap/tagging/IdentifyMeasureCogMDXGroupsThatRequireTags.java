/*
 * Sets the tag type "eachTuple" on measure CogMDXGroup nodes of an MDX edge whose projected
 * measures repeat measures projected by an earlier measure group. State is shared through
 * properties on the ancestor MDXEdge. passesQueryCondition admits nodes only while
 * "TaggingLastGroupProcessed" is set. passesNodeCondition admits only the measure group whose
 * order is one past that counter. apply decides the tag and advances the counter, so groups are
 * handled strictly in order, one per application, and the edge's tagging properties are dropped
 * once the counter reaches the number of groups.
 */
package com.norbevia.xqe.transformation.olap.tagging;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class IdentifyMeasureCogMDXGroupsThatRequireTags extends Transformation {

	/**
	 * Report summaries are included in the node types so they can take their turn in the ordering,
	 * but isTaggingOfMeasuresRequired never tags them.
	 */
	public IdentifyMeasureCogMDXGroupsThatRequireTags() {
		mName = "Identify non-measure CogMDXGroup nodes that require tags.";
		mPassNumbers = new int[] { 15 }; 
		mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY };
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment planEnv){
		CogMDXGroup targetGroup = (CogMDXGroup)node;
        MDXEdge mdxEdge = (MDXEdge) node.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_EDGE);
        // The map size is the number of group slots the counter has to run through before cleanup.
        Map<CogMDXGroup, CogMDXGroupTagInfo> taggingInfoByGroup = CollectTaggingInfoForEgde.getTaggingInfoByGroup(mdxEdge);
        int numberOfGroups = taggingInfoByGroup.size();
		boolean isTaggingRequired = isTaggingOfMeasuresRequired(targetGroup, mdxEdge, taggingInfoByGroup);
        if (isTaggingRequired) {
        	targetGroup.setTagType("eachTuple");
        }
		// The counter is never null here because passesQueryCondition requires the property.
		// Example: with a counter of 2 and 4 groups, the counter becomes 3 and is stored. On the
		// next run it becomes 4, which is not below 4, so cleanup happens.
		Integer lastGroupIdx = (Integer)mdxEdge.getPropertyValue("TaggingLastGroupProcessed");
		lastGroupIdx = lastGroupIdx + 1;
		if (lastGroupIdx < numberOfGroups) {
			mdxEdge.setPropertyValue("TaggingLastGroupProcessed", lastGroupIdx);
		} else {
			// Removing the counter makes passesQueryCondition reject every later node of this
			// edge. The node condition also treats a missing tagging map as meaning all groups
			// were processed.
			mdxEdge.removeProperty("TaggingLastGroupProcessed");
			mdxEdge.removeProperty("TaggingInfoByGroup");
			mdxEdge.removeProperty("TaggingInfoByGroupOrder");
			mdxEdge.removeProperty("GroupNonEmptyCMsOnly");
		}
	}

	@Override
	public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment planEnv){
		XQETrace trace = planEnv.getTrace();
        
        boolean status = false;
        
        MDXEdge mdxEdge = (MDXEdge) node.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_EDGE);
		if (mdxEdge == null) {
			traceQueryCondition(status, "The ancestor MDXEdge node was not found.", trace);
			
		} else {
			// Only the presence of the counter matters here; its value is checked per node in
			// passesNodeCondition.
			Integer lastGroupIdx = (Integer)mdxEdge.getPropertyValue("TaggingLastGroupProcessed");
			if (lastGroupIdx != null) {
				status = true;
				traceQueryCondition(status, "CollectTaggingInfoForEgde has been applied over the corresponding MDXEdge.", trace);
			} else {
				traceQueryCondition(status, "CollectTaggingInfoForEgde needs to be applied first over the corresponding MDXEdge.", trace);
			}
		}

        return(status);
	}
	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planEnv){
		XQETrace trace = planEnv.getTrace();

        boolean status;

        MDXEdge mdxEdge = (MDXEdge) node.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_EDGE);
	    Integer lastGroupIdx = (Integer)mdxEdge.getPropertyValue("TaggingLastGroupProcessed");

        CogMDXGroup targetGroup = (CogMDXGroup)node; 
        Map<CogMDXGroup, CogMDXGroupTagInfo> taggingInfoByGroup = CollectTaggingInfoForEgde.getTaggingInfoByGroup(mdxEdge);
        if (taggingInfoByGroup == null) {
            status = false;
            traceNodeCondition(status, "All CogMDXGroup nodes have been processed for the given MDXEdge node.", trace);
        	return(status);
        }
        // Groups absent from the tagging map have no order, so they can never be scheduled.
        CogMDXGroupTagInfo targetTagInfo = taggingInfoByGroup.get(targetGroup);
        if (targetTagInfo == null) {
            status = false;
            traceNodeCondition(status, "The target CogMDXGroup node does not have a CogMDXGroupTagInfo.", trace);
        	return(status);
        }
        IHierarchy targetHier = targetTagInfo.getHierarchy();
        // Only groups on a measures hierarchy take part in the ordering.
        if (!targetHier.getDimension().isMeasuresDimension()) {
            status = false;
            traceNodeCondition(status, "The target CogMDXGroup node is not associated to the measure dimension.", trace);
        	return(status);
        }
        Integer targetIdx = targetTagInfo.getOrder();
        StringBuffer traceMsg = new StringBuffer("The target CogMDXGroup node (targetIdx = ");
        traceMsg.append(targetIdx.toString()); traceMsg.append(") ");
        // A group passes only when its order is exactly one past the counter. For example, with
        // lastGroupIdx = 2, only the group with order 3 qualifies, which keeps apply calls in
        // order.
        boolean isTheNextInOrder = lastGroupIdx + 1 == targetIdx;
        if (isTheNextInOrder) {
            traceMsg.append("is the next in order. ");
        } else {
            traceMsg.append("is not the next in order. ");
        }
        traceMsg.append("(lastGroupIdx = ");
        traceMsg.append(lastGroupIdx.toString()); traceMsg.append(").");
        status = isTheNextInOrder;
        traceNodeCondition(status, traceMsg.toString(), trace);
        if (!status) {
        	return(status);
        }
        return(true);
	}
	
	private boolean isTaggingOfMeasuresRequired(CogMDXGroup targetGroup, MDXEdge mdxEdge, Map<CogMDXGroup, CogMDXGroupTagInfo> taggingInfoByGroup) {
		// Report summaries still advance the counter in apply but always end up untagged.
		if (targetGroup.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY) {
			return(false);
		}
		List<CogMDXGroup> groupNonEmptyCMsOnlyList = CollectTaggingInfoForEgde.getGroupNonEmptyCMsOnlyList(mdxEdge);
		OLAPHierarchyDecoration targetGroupDeco = targetGroup.getOLAPHierarchyDecorationProperty();
		// Cell-ordinal groups and groups in the non-empty CMs-only list are never tagged
		// themselves.
		if (targetGroupDeco.getType() == LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL ||
			groupNonEmptyCMsOnlyList.contains(targetGroup)) {
			return(false);
		}
		Map<Integer, CogMDXGroupTagInfo> taggingInfoByGroupOrder = CollectTaggingInfoForEgde.getTaggingInfoByGroupOrder(mdxEdge);
		List<AbstractMDXMember> measuresProjectedByOthers = new ArrayList<AbstractMDXMember>();
		CogMDXGroupTagInfo targetGroupTagInfo = taggingInfoByGroup.get(targetGroup);
		Integer targetIdx = targetGroupTagInfo.getOrder();
		// The first group in order has no predecessor that could project the same measures.
		if (targetIdx.intValue() == 0) {
			return(false);
		}
		
		Integer prevIdx = targetIdx - 1;
		AbstractMDXSet prevMeasureSet = null;
		// Walks backward through group orders and skips missing slots, non-measure groups and
		// report summaries. It stops at the nearest plain measure group and keeps that group's
		// first child as the set to compare against.
		while (prevIdx >= 0) {
			CogMDXGroupTagInfo prevGroupTagInfo = taggingInfoByGroupOrder.get(prevIdx);
			if (prevGroupTagInfo != null) {
				IHierarchy prevHier = prevGroupTagInfo.getHierarchy();
				if (prevHier.getDimension().isMeasuresDimension()) {
					CogMDXGroup prevGroup = prevGroupTagInfo.getCogMDXGroup();
					if (prevGroup.getType() != OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY) {
						OLAPHierarchyDecoration prevGroupDeco = prevGroup.getOLAPHierarchyDecorationProperty();
						if ((prevGroupDeco.getType() == LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL) ||
								groupNonEmptyCMsOnlyList.contains(prevGroup)) {
							// A cell-ordinal or non-empty-only predecessor that cannot resolve to
							// an empty set ends the search with no tag. One that could be empty is
							// passed over, and the walk keeps looking further back.
							if (!prevGroup.couldResolveToEmptySet(false, false, false)) {
								return(false);
							}
						} else {
							prevMeasureSet = (AbstractMDXSet)prevGroup.getChild(0);
							break;
						}
					}
				}
			}
			prevIdx--;
		}
		if (prevMeasureSet == null) {
			return(false);
		}
		// One wrapping set node is unwrapped so the actual MDX set is examined.
		if (prevMeasureSet.isOfCategory(OLAPNodeTypeEnum.TNODE_ABSTRACT_MDX_SET)) {
			prevMeasureSet = (AbstractMDXSet)prevMeasureSet.getChild(0);
		}

		// Any set other than a plain MDX set cannot be analysed member by member, so tagging is
		// assumed to be needed.
		if (prevMeasureSet.getType() != OLAPNodeTypeEnum.MDX_SET) {
			return(true);
		}
		int[] types = new int [] { OLAPNodeTypeEnum.MDX_BASE_MEMBER, OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, OLAPNodeTypeEnum.MDX_DEFAULTMEMBER };
		// Each child must be a single member reference or a set yielding at most one tuple;
		// anything else forces tagging. Projected measure members found under the children are
		// collected for comparison.
		for (IXQEQueryNode prevMeasureSetChild : prevMeasureSet.getChildren()) {
			boolean distinctMUN = prevMeasureSetChild.isOfTypes(types);
			boolean setProjectsAtMostOneTuple = prevMeasureSetChild.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET) && ((AbstractMDXSet)prevMeasureSetChild).projectsAtMostOneTuple();
			if (! (distinctMUN || setProjectsAtMostOneTuple)) {
				return(true);
			}
			IXQEQueryNode[] measures = prevMeasureSetChild.getDescendantsOfTypes(types, true);
			for (IXQEQueryNode measure : measures) {
				AbstractMDXMember abstractMDXMember = (AbstractMDXMember)measure;
				if (abstractMDXMember.getHierarchy().getDimension().isMeasuresDimension() &&
					prevMeasureSet.isProjectedDescendant(abstractMDXMember)) {
					measuresProjectedByOthers.add(abstractMDXMember);
				}
			}
		}
		
		// The target's measure set is unwrapped and screened in the same way as the predecessor's.
		AbstractMDXSet targetMeasureSet = (AbstractMDXSet)targetGroup.getChild(0);
		if (targetMeasureSet.isOfCategory(OLAPNodeTypeEnum.TNODE_ABSTRACT_MDX_SET)) {
			targetMeasureSet = (AbstractMDXSet)targetMeasureSet.getChild(0);
		}
		if (targetMeasureSet.getType() != OLAPNodeTypeEnum.MDX_SET) {
			return(true);
		}
		for (int j = 0; j < targetMeasureSet.getNumberChildren(); j++) {
			IXQEQueryNode targetMeasureSetChild = targetMeasureSet.getChild(j);
			boolean distinctMUN = targetMeasureSetChild.isOfTypes(types);
			boolean setProjectsAtMostOneTuple = targetMeasureSetChild.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET) && ((AbstractMDXSet)targetMeasureSetChild).projectsAtMostOneTuple();
			if (! (distinctMUN || setProjectsAtMostOneTuple)) {
				return(true);
			}
			IXQEQueryNode[] targetMeasures = targetMeasureSet.getChild(j).getDescendantsOfTypes(types, true);
			for (IXQEQueryNode targetMeasure : targetMeasures) {
				AbstractMDXMember measure = ((AbstractMDXMember)targetMeasure);
				boolean isMeasure = measure.getHierarchy().getDimension().isMeasuresDimension();
				// Each projected measure of the target is compared by expression with the
				// predecessor's measures. For example, if both project the same measure member, a
				// match is found.
				if (isMeasure && targetMeasureSet.isProjectedDescendant(measure)) {
					for (IXQEQueryNode proj : measuresProjectedByOthers) {
						if (proj.isSameExpression(measure)) {
							//Only tag if the group of the measure is not a leaf
							IXQEQueryNode groupAncestor = measure.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
				        	List<IXQEQueryNode> descendants = groupAncestor.getDescendantsOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP, false);
				        	boolean isLeaf = descendants.size() == 0;
				        	// A match leads to tagging only when the measure's enclosing group has
				        	// nested CogMDXGroup descendants. Matches inside a leaf group are
				        	// ignored, and the search continues.
				        	if (!isLeaf) {
				        		return(true);
				        	}
						}
					}
				}
			}
		}
		// No unsafe overlap was found between the target and its predecessor, so the group is left
		// untagged.
		return(false);
	}

}
