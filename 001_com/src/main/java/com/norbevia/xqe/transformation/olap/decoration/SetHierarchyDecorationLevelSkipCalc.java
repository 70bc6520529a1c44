/*
 * Records, on a group or nest node's hierarchy decoration, the levels its child set projects for
 * the first projected hierarchy, with calculated members skipped. It also flags sets that reach
 * only descendants of the current member. It runs in pass 30. passesNodeCondition lets a node
 * through only while its hierarchy-type decoration has no "referencedLevelsSkippingCalculation"
 * value, and apply always stores a list under that key, so each node is processed at most once.
 */
package com.norbevia.xqe.transformation.olap.decoration;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPEdgeDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets the levels projected by the first projected hierarchy of the set,
 * skipping calculated members, on the hierarchy decoration.
 */
public final class SetHierarchyDecorationLevelSkipCalc extends Transformation {

	public SetHierarchyDecorationLevelSkipCalc() {

		mName = "Set OLAPHierarchyDecoration Levels (skipping calculated members).";

		// Pass 30 is shared with the normalization context transformation, which also acts on
		// COGMDX_GROUP nodes.
		mPassNumbers = new int[] { 30 };

		mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.COGMDX_NEST };

	}

	@SuppressWarnings("unchecked")
	public void apply(IXQEQueryNode aNode, PlanningEnvironment env) {

		OLAPHierarchyDecoration aDecoraton = ((AbstractMDXNode) aNode)
				.getOLAPHierarchyDecorationProperty();

		AbstractMDXSet aSet = null;

		// Child 0 is taken to be the set the group or nest operates on; the cast fails if it is
		// any other kind of node.
		aSet = (AbstractMDXSet) aNode.getChild(0);

		ArrayList<ILevel> list = new ArrayList<ILevel>();

		MDXLevelInfo setLevelInfo = aSet.getLevelInfo();

		// If there is no projected hierarchy, the first one is null, or no levels come back, the
		// list stays empty. The empty list is still stored, so the node condition will not pass
		// again.
		if (setLevelInfo.getHierarchyInfo().getNumProjectedHierarchies() > 0) {

			IHierarchy hierarchy = setLevelInfo.getHierarchyInfo()
					.getProjectedHierarchy(0);

			if (hierarchy != null) {

				List<ILevel> l = setLevelInfo
						.getProjectedLevelsSkipCalculation(hierarchy);

				if (l != null) {

					list.addAll(l);

				}

			}

		}

		aDecoraton.setPropertyValue("referencedLevelsSkippingCalculation", list);

		// Flag sets that only project relatives of the current member and
		// contain no ancestor/descendant function nodes
		if (aSet.projectsOnlyAscendantsOrDescendantsOfCurrentMember(true)) {

			// Any PARENT, ANCESTOR, ANCESTORS or ASCENDANTS node under the set lets it reach
			// upward, so the set is flagged as reaching descendants only when none is found.
			int[] types = { OLAPNodeTypeEnum.MDX_PARENT, OLAPNodeTypeEnum.MDX_ANCESTOR, OLAPNodeTypeEnum.MDX_ANCESTORS, OLAPNodeTypeEnum.MDX_ASCENDANTS };

			IXQEQueryNode[] nodes = aSet.getDescendantsOfTypes(types, true);

			if (nodes.length == 0) {

				aDecoraton.setPropertyValue("descendantsOfCurrentmember",
						Boolean.TRUE);

			}

		}

	}

	public boolean passesNodeCondition(IXQEQueryNode aNode, PlanningEnvironment env) {

		XQETrace trace = env.getTrace();

		boolean flag = false;

		OLAPEdgeDecoration aDeco = ((AbstractMDXNode) aNode)
				.getOLAPHierarchyDecorationProperty();

		if (aDeco != null && aDeco.getType() == LocalProcessingNodeTypeEnum.OLAP_DECORATION_HIERARCHY) {

			List<ILevel> levels = (List<ILevel>) aDeco
					.getPropertyValue("referencedLevelsSkippingCalculation");

			// A null value, not an empty list, means apply has not yet run for this decoration.
			if (levels == null) {

				flag = true;
				traceNodeCondition(flag, "Need to set levels (skipping calculation).", trace);

			} else {

				flag = false;
				traceNodeCondition(flag, "The hierarchy decoration has already had levels (skipping calculation).", trace);

			}

		}else{
			
			flag=false;
			traceNodeCondition(flag, "The node does not have a hierarchy decoration defined.", trace);
			
		}

		return flag;

	}

}
