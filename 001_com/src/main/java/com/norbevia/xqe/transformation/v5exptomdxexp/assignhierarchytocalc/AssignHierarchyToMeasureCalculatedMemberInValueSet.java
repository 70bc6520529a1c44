/*
 * Resolves the hierarchy of a calculated member reference in a value set whose definition uses no
 * summary functions. It picks the measures hierarchy when that is the only hierarchy the
 * definition projects. The static isApplicable does the whole analysis. It records its verdict,
 * and on success the chosen hierarchy and definition, in an optional ChosenHierarchy.
 * resolveCalculationHierarchy calls it with a fresh result, and apply passes that result to the
 * inherited applyHierarchy. Both conditions are delegated unchanged to the base class's
 * queryCondition and nodeCondition.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

/**
 * This transformation is the 1st complementary of
 * AssignHierarchyToCalculatedMemberInValueSet.
 * 
 * It works when a calculation does NOT have summaries and it is in a
 * value set.
 * 
 */

public class AssignHierarchyToMeasureCalculatedMemberInValueSet extends
		AbstractAssignHierToCalcMemberInValueSet {

	public AssignHierarchyToMeasureCalculatedMemberInValueSet() {
		mName = "Assign a hierarchy to a measure calculated member"
				+ " located in valueSet"
				+ " if is not defined by means of summary functions.";
		mPassNumbers = new int[] { 3 };
		mTypes = new int[] { OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		// The boolean returned by isApplicable is not used here. applyHierarchy receives only the
		// filled ChosenHierarchy, with false as its last argument.
		ChosenHierarchy result =
			resolveCalculationHierarchy(node);
		MDXCalculatedMemberReference calcMemberReference =
			(MDXCalculatedMemberReference)node;
		applyHierarchy(calcMemberReference, environment, result, false);
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc.AbstractAssignHierToCalcMemberInValueSet#resolveCalculationHierarchy(com.norbevia.xqe.ast.IXQEQueryNode)
	 */
	@Override
	protected ChosenHierarchy resolveCalculationHierarchy(IXQEQueryNode node) {
		ChosenHierarchy result = new ChosenHierarchy();
		isApplicable(node, result);
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.query.engine.Transformation#passesQueryCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public boolean passesQueryCondition(IXQEQueryNode node,
			PlanningEnvironment environment) {
		return queryCondition(node, environment);
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node,
			PlanningEnvironment environment) {
		return nodeCondition(node, environment);
	}

	/**
	 * result may be null, in which case only the boolean is produced; when it is given, each
	 * return path records a reason in it. The checks run in order. No edge may project measures.
	 * The edge pattern must project the definition's hierarchy at its first or last position. The
	 * definition must match neither the simple nor the complex summary case. Finally, the
	 * definition must project exactly one hierarchy, and it must be a measures hierarchy.
	 */
	public static boolean isApplicable(IXQEQueryNode node, 
			ChosenHierarchy result) {
		V5Edge v5Edge = 
			(V5Edge)node.getAncestorOfType(V5NodeTypeEnum.EDGE);
		// The node is expected under a V5Edge, and throwInternalError is called otherwise.
		if (v5Edge == null) {
			node.throwInternalError("");
		}
		boolean areMeasuresProjected = false;
		MDXQuery mdxQuery = 
			(MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		IXQEQueryNode[] v5Edges = 
			mdxQuery.getChildrenOfType(
					V5NodeTypeEnum.EDGE);
		// The rule does not apply if any edge of the query already projects measures. The loop
		// stops at the first such edge.
		for (int i = 0; i < v5Edges.length; i++) {
			V5Edge currV5Edge = (V5Edge)v5Edges[i];
			MDXHierInfo patternHierInfo = currV5Edge.getPropertyPatternHierInfo();
			if (patternHierInfo.projectsMeasures()) {
				areMeasuresProjected = true;
				break;
			}
		}
		if (areMeasuresProjected) {
			if (result != null) {
				result.setTakenFrom("Measure Hierarchy is projected by some" +
						" other edge.");
			}
			return false;
		}
		//==================================================================
		MDXCalculatedMemberReference calculatedMemberReference = 
			(MDXCalculatedMemberReference)node;
		MDXCalculatedMemberDefinition definition = 
			calculatedMemberReference.getDefinition();
		// The definition's current hierarchy must appear in the edge's projected pattern, or no
		// hierarchy can be chosen.
		IHierarchy dummyHierarchy =	definition.getHierarchy();
		MDXHierInfo aboveCalcHierInfo = 
			v5Edge.getPropertyPatternHierInfo();
		if (!aboveCalcHierInfo.projectsHierarchy(dummyHierarchy)) {
			if (result != null) {
				result.setTakenFrom("Unable to resolve the hierarchy" +
						" for the target calculated member.");
			}
			return false;
		}
		// Only the outermost positions are accepted. With 4 projected hierarchies, index 0 or 3
		// passes while 1 and 2 are rejected. With 1 or 2 hierarchies, every found index passes.
		int dummyHierarchyIdx = 
			aboveCalcHierInfo.getProjectedHierarchyIndex(dummyHierarchy);
		// If it is neither first nor last...
		if (dummyHierarchyIdx != 0 &&
				(dummyHierarchyIdx < 
					(aboveCalcHierInfo.getNumProjectedHierarchies() - 1))
		) {
			if (result != null) {
				result.setTakenFrom("Unable to resolve the hierarchy" +
						" for the target calculated member.");
			}
			return false;
		}
		CogMDXGroup grandParentNode = 
			getCogMDXGroupGrandparentOverTNodeSet(calculatedMemberReference);
		MDXHierInfo belowCalcHierInfo = null;
		try{
			// Only PLN_InvalidHierarchies is recovered from, by rebuilding the info from nesting
			// branches that use a current-member set of the shell hierarchy. Other keys are
			// rethrown.
			belowCalcHierInfo = grandParentNode.getHierarchyInfo();
		} catch (XQERuntimeException e) {
			if(!e.getMessageKey().getName().equals("PLN_InvalidHierarchies")){
				throw e;
			}
			belowCalcHierInfo = getHierInfoFromGroupNestingBranchesWithCurrentMemberSetOfShellHier(grandParentNode);
		}
		// After the extraction, the last hierarchy still projected above is passed on as the next
		// hierarchy above the calculation. It stays null when nothing remains.
		aboveCalcHierInfo.extractHierInfo(belowCalcHierInfo);
		//==================================================================
		IHierarchy nextAboveHierarchy = null;
		if (aboveCalcHierInfo.getNumProjectedHierarchies() > 0) {
			nextAboveHierarchy = 
				aboveCalcHierInfo
					.getProjectedHierarchy(
							aboveCalcHierInfo.getNumProjectedHierarchies() - 1);
		}
		// If the simple-summary resolver succeeds, the definition uses summaries, so this rule
		// declines.
		if (AssignHierarchyToCalculatedMemberInValueSetSimpleSummary
				.resolveCalcHierarchy(result,
						definition,
						belowCalcHierInfo,
						nextAboveHierarchy,
						grandParentNode)) {
			if (result != null) {
				result.setTakenFrom("The definition of the calculated member" +
						" does reference summaries.");
			}
			return false;
		}
		StringBuilder msgStr = null;
		// Likewise, a node that passes both complex-summary conditions is left to that case. A
		// null message buffer is passed to both calls.
		if (AssignHierarchyToCalculatedMemberInValueSetComplexSummary
				.queryCondition(node, msgStr)
			&&
			AssignHierarchyToCalculatedMemberInValueSetComplexSummary
				.nodeCondition(node, msgStr)
		){
			if (result != null) {
				result.setTakenFrom("The definition of the calculated member" +
						" does reference summaries.");
			}
			return false;
		}
		// The only hierarchy in the definition must be a measure hierarchy.
		MDXHierInfo calcRealHierInfo = 
			resolveMDXHierInfoForCalculation(calculatedMemberReference);
		// Example: a definition projecting only a measures hierarchy is accepted with that
		// hierarchy. One projecting a measures and a time hierarchy, or a single non-measures
		// hierarchy, is rejected.
		if (calcRealHierInfo.getNumProjectedHierarchies() == 1 &&
				calcRealHierInfo
					.getProjectedHierarchy(0).getDimension().isMeasuresDimension()) {
			if (result != null) {
				result.setChosenHiearchy(
						calcRealHierInfo.getProjectedHierarchy(0));
				result.setTakenFrom("the the only hiearchy in defition," +
						" a measure hierarchy.");
				result.setDefinition(definition);
			}
			return true;
		} 
		if (result != null) {
			result.setTakenFrom("Unable to resolve the hierarchy for the" +
					" target calculated member.");
		}
		return false;
	}

}
