package com.norbevia.xqe.transformation.olap.intersecting_wds;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.AbstractMDXValueExpression;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.List;

/**
 * Merges a projected within detail calculation with the intersecting within detail calculations of lower
 * solve order on other edges, unless those are alternate measures or associative summaries of the same type.
 */
public final class FindIntersectingWDSCalcs extends Transformation {

	public FindIntersectingWDSCalcs() {

		mName = "Merge Intersecting WDS Calculations.";
		mPassNumbers = new int[] { 27 };
		mTypes = new int[] { OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
	}

	@Override
	public void apply(IXQEQueryNode aNode, PlanningEnvironment aEnv) {

		IXQENodeFactory theFactory = aEnv.getNodeFactory();

		// The node type registered in the constructor is the calculated member reference type, so
		// this cast holds for every node the transformation is applied to.
		MDXCalculatedMemberReference theCalcRef = (MDXCalculatedMemberReference) aNode;
		MDXCalculatedMemberDefinition theCalcDef = theCalcRef.getDefinition();
		
		// Both lists are recomputed here rather than carried over from passesNodeCondition, so
		// they must be derived by the same calls for the condition to still hold.
		List<MDXCalculatedMemberReference> intWDSCalcs = 
				IntersectingWDSUtil.getSimpleProjectedLowerSOWDSCalcsOnOtherEdge(theCalcRef);
		List<MDXCalculatedMemberReference> mergeCalcs = 
				IntersectingWDSUtil.filterCalcsThatRequireMerging(theCalcRef, intWDSCalcs);
		IXQEQueryNode tNodeIntersectingWDSCalcs = theFactory.createNode(OLAPNodeTypeEnum.TNODE_INTERSECTING_WDS_CALCS);

		// Wrap the definition expression in the tnode and add a deep copy of it as the tnode's first child.
		AbstractMDXValueExpression calcDefExpr = (AbstractMDXValueExpression) theCalcDef.getChild(0);
		// Inserting the tnode above the definition expression keeps the original expression in
		// place as the tnode's parent-linked content, while the deep copy added next becomes its
		// first child.
		calcDefExpr.insertParent(tNodeIntersectingWDSCalcs);
		tNodeIntersectingWDSCalcs.addChild(theFactory.deepCopyNode(calcDefExpr));
		// Add any intersecting lower SO within details calc refs together with copies of their expressions
		for (int i = 0; i < mergeCalcs.size(); i++) {
			MDXCalculatedMemberReference interCalcRef = mergeCalcs.get(i);
			// A fresh reference is bound to the intersecting definition so the tnode holds its own
			// reference node; the intersecting reference stays where it is on its edge.
			MDXCalculatedMemberReference copyRef = (MDXCalculatedMemberReference) theFactory
					.createNode(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE);
			copyRef.bind(interCalcRef.getDefinition());
			tNodeIntersectingWDSCalcs.addChild(copyRef);
			// Children come in pairs after the first: reference, then a copy of that calc's
			// expression, so consumers can read them two at a time.
			tNodeIntersectingWDSCalcs.addChild(theFactory.deepCopyNode(interCalcRef.getDefinition().getChild(0)));
		}
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode aNode, PlanningEnvironment aEnv) {

		XQETrace theTrace = aEnv.getTrace();
		MDXCalculatedMemberReference theCalcRef = (MDXCalculatedMemberReference) aNode;
		MDXEdge edge = (MDXEdge) aNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
		// If calc is not projected
		if (edge == null || !((AbstractMDXSet) edge.getChild(0)).isProjectedDescendant(theCalcRef)) {
			traceNodeCondition(false, "The calculated member is not projected on the edge.", theTrace);
			return false;
		}

		// If calculated member ref is an alternate measure,
		if (theCalcRef.isAlternateMeasureRef()) {
			traceNodeCondition(false, "The calculated member is an alternate measure.", theTrace);
			return false;
		}

		// uses within details summary
		if (!IntersectingWDSUtil.isWithinDetailCalc(theCalcRef)) {
			traceNodeCondition(false, "The calculated member is not a within detail calc.", theTrace);
			return false;
		}

		// Verify that there exists an intersecting member computed using within-detail summaries on another edge with a lower
		// solve order and at least one intersecting member is not an associative summary of the same type
		List<MDXCalculatedMemberReference> intWDSCalcs = 
				IntersectingWDSUtil.getSimpleProjectedLowerSOWDSCalcsOnOtherEdge(theCalcRef);
		if (intWDSCalcs.isEmpty()) {
			traceNodeCondition(false,
					"There does not exist an intersecting within detail summaries on another edge with a lower solve order.",
					theTrace);
			return false;
		}
		List<MDXCalculatedMemberReference> mergeCalcs = 
				IntersectingWDSUtil.filterCalcsThatRequireMerging(theCalcRef, intWDSCalcs);
		// Non-empty intersecting calcs can still all be filtered out, so the transformation is
		// only applied when at least one of them must actually be merged.
		if (mergeCalcs.isEmpty()) {
			traceNodeCondition(false,
					"All intersecting within detail summaries on another edge with a lower solve order are "
					+ "alternate measures or are associative summaries of the same type.", theTrace);
			return false;
		}

		// validate child categories
		theCalcRef.getDefinition().throwOnInvalidChildCategories();
		traceNodeCondition(true, "There exists an intersecting within detail summary on another edge with a lower solve order.",
				theTrace);
		return true;
	}
}
