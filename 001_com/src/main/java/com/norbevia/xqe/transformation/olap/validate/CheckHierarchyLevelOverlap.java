/*
 * In pass 14, a group that has one child, sits inside another group and is not yet marked gets
 * checked for overlapping nested hierarchy levels. The walk goes outward from that group and keeps
 * the innermost group of each run of groups that share a first-set hierarchy. For each group kept,
 * checkNestedHierarchyLevels reports whether levels overlap and which data items are involved, and
 * each overlap adds a severity-1 planning warning. The target group is then marked, so the
 * condition rejects it on any later visit.
 */
package com.norbevia.xqe.transformation.olap.validate;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.normalization.OrderCogMDXNestNodesByHierarchyAndLevel;

import java.util.ArrayList;
import java.util.List;

/**
 * Generates a warning response message when nested levels of a hierarchy overlap.
 *
 */
public final class CheckHierarchyLevelOverlap extends Transformation {
	
	public static final String TRANSFORMATION_APPLIED = "CheckHierarchyLevelOverlapApplied";
	
	public CheckHierarchyLevelOverlap() {
		mName = "Validate nested hierarchy levels.";
		mPassNumbers = new int[] {14};
		mTypes = new int[] {OLAPNodeTypeEnum.COGMDX_GROUP};
	}
	
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		
	    // collect the innermost group of each hierarchy on the path to the outermost group,
	    // then check the nested levels of each of them for overlap.
		boolean[] result = { false, false };
		CogMDXGroup targetGroup = (CogMDXGroup) node;
		boolean restrictMultiLevelOverlap = false;
		List<CogMDXGroup> innermostGroupsByHier = new ArrayList<CogMDXGroup>();
		// The target group is always the first entry, and its hierarchy starts the comparison.
		innermostGroupsByHier.add(targetGroup);
		CogMDXGroup ancestorGroup = (CogMDXGroup) targetGroup.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
		IHierarchy currHierarchy = targetGroup.getFirstSetHierarchy();
		while ( ancestorGroup != null ) {
		    IHierarchy ancestorGroupHierarchy = ancestorGroup.getFirstSetHierarchy();
		    // A group is added only when its first-set hierarchy differs from the last one kept.
		    // For hierarchies A, A, B, A from the inside out, the list holds the first A, the B
		    // and the last A.
		    if (!ancestorGroupHierarchy.equals(currHierarchy)) {
			innermostGroupsByHier.add(ancestorGroup);
			currHierarchy = ancestorGroupHierarchy;
		    }
		    ancestorGroup = (CogMDXGroup) ancestorGroup.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
		} 
		
		for (CogMDXGroup currInnermost: innermostGroupsByHier) {
		    currHierarchy = currInnermost.getFirstSetHierarchy();
		    // Each group gets a fresh context list, which is filled during the check and passed
		    // into the warning message.
		    List<IXQEQueryNode> context = new ArrayList<IXQEQueryNode>();
		    List<String> overlappingDataItems = OrderCogMDXNestNodesByHierarchyAndLevel.checkNestedHierarchyLevels(currInnermost, OLAPNodeTypeEnum.COGMDX_GROUP, currHierarchy, result, environment, restrictMultiLevelOverlap, context);
		    boolean isLevelsOverlap = result[1];			
		    // A warning needs both the overlap flag and a non-empty list of data items.
		    if (isLevelsOverlap &&  !overlappingDataItems.isEmpty()) {
			String dataItemList = OrderCogMDXNestNodesByHierarchyAndLevel.generateParenthesisDelimitedList(overlappingDataItems);
			int aSeverity = 1;
			XQEMessage message = new XQEMessage(XQEMessageKeys.WRN_HierarchyLevelOverlap, currHierarchy.toString(), dataItemList, context);
			environment.getResponseMessageFolder().appendPlanningResponseMessage(
				new ResponseMessage(aSeverity, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, message));
		    }
		}
		// Only the target group is marked; the ancestor groups that were checked are left
		// unmarked.
		targetGroup.setPropertyValue(TRANSFORMATION_APPLIED, Boolean.TRUE);
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		CogMDXGroup targetGroup = (CogMDXGroup) node;
		// A group qualifies only when it has exactly one child, has an ancestor group and has not
		// been marked yet.
		if (targetGroup.getNumberChildren() == 1 &&
		    targetGroup.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP) != null &&
		    targetGroup.getPropertyValue(TRANSFORMATION_APPLIED) == null) {
		    traceNodeCondition(true, "Found the innermost group on its path.", trace);
		    return true;
		}

		traceNodeCondition(false, "The transformation either was already applied or is not required.",trace);
		return false;
	}

}
