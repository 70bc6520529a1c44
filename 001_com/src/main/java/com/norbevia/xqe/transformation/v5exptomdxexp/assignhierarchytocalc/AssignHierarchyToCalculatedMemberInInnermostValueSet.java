/*
 * Gives a calculated member whose definition still has a shell hierarchy the first projected
 * hierarchy of the group two levels above it, when the calculation is nested under a valid group.
 * passesNodeCondition considers only shell definitions. It rejects crosstab spacers with a cell
 * value unless the reference is the innermost spacer replacement on its edge, and then requires
 * isNestedCalculationUnderValidHierarchy. apply gets the hierarchy from
 * resolveCalculationHierarchy and passes it to the inherited applyHierarchy. The planner runs this
 * in pass 5 on calculated member references.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

public class AssignHierarchyToCalculatedMemberInInnermostValueSet extends AbstractAssignHierToCalcMemberInValueSet
{
	public AssignHierarchyToCalculatedMemberInInnermostValueSet()
	{
		this.mName = "Assigns the MDXCalculatedMemberReference to the hierarchy of its grandparent group.";
		this.mPassNumbers = new int[] { 5 };
		this.mTypes = new int[] { OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		ChosenHierarchy result = resolveCalculationHierarchy(node);

		MDXCalculatedMemberReference calcMemberReference = (MDXCalculatedMemberReference)node;

		applyHierarchy(calcMemberReference, environment, result, false);
	}

	@Override
	protected ChosenHierarchy resolveCalculationHierarchy(IXQEQueryNode node)
	{
		MDXCalculatedMemberReference calcMemberReference = (MDXCalculatedMemberReference)node;
		// There are no null checks here. This relies on passesNodeCondition having found both
		// groups through isNestedCalculationUnderValidHierarchy, which walks the same ancestor
		// path.
		CogMDXGroup parentGroup = (CogMDXGroup)calcMemberReference.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
		CogMDXGroup grandparentGroup = (CogMDXGroup)parentGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
		// Takes the first projected hierarchy of the grandparent's first child set, which the
		// condition has checked is not a shell.
		IHierarchy hierarchy = ((AbstractMDXSet)grandparentGroup.getChild(0)).getHierarchyInfo().getProjectedHierarchy(0);
		ChosenHierarchy result = new ChosenHierarchy();
		result.setChosenHiearchy(hierarchy);
		result.setTakenFrom("the hiearchy at or above the calculation depth.");
		result.setDefinition(calcMemberReference.getDefinition());

		return result;
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		MDXCalculatedMemberReference calcMemberReference = (MDXCalculatedMemberReference)node;
		MDXCalculatedMemberDefinition definition = calcMemberReference.getDefinition();
		IHierarchy hierarchy = definition.getHierarchy();
		if (hierarchy.isShell())
		{
			CogMDXGroup parentGroup = (CogMDXGroup)calcMemberReference.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);

			boolean isInnermostSpacerReplacement = (parentGroup != null) && (parentGroup.isSpacerReplacement()) && (parentGroup.getNumberChildren() == 1);

			if (isInnermostSpacerReplacement)
			{
				isInnermostSpacerReplacement = false;
				V5Edge v5Edge = (V5Edge)parentGroup.getAncestorOfType(V5NodeTypeEnum.EDGE);
				if (v5Edge != null)
				{
					MDXHierInfo patternHierInfo = v5Edge.getPropertyPatternHierInfo();
					// Innermost means the shell hierarchy is the last one the edge pattern
					// projects. With three projected hierarchies, index 2 passes and index 0 or 1
					// does not.
					isInnermostSpacerReplacement = patternHierInfo.getProjectedHierarchyIndex(hierarchy) == patternHierInfo.getNumProjectedHierarchies() - 1;
				}
			}

			if (!isInnermostSpacerReplacement)
			{
				// Only references that are not the innermost spacer replacement are tested here,
				// so the innermost one can still reach the nesting check.
				if ((HandleSpacerCalcMembersWithShellHiearchy.isNestedCrosstabSpacerWithCellValue(calcMemberReference)))
				{
					String msg = "Target calculated references is a crosstab spacers assigned to a shell hierarchy.";
					traceNodeCondition(false, msg, trace);
					return false;
				}
			}

			if (isNestedCalculationUnderValidHierarchy(calcMemberReference))
			{
				traceNodeCondition(true, "The transformation is applicable.", trace);
				return true;
			}

			traceNodeCondition(false, "The transformation is not applicable.", trace);
			return false;
		}

		// A non-shell hierarchy is already set on the definition, so there is nothing to assign.
		traceNodeCondition(false, "The hierarchy for the target node has been resolved.", trace);
		return false;
	}

	/**
	 * Returns true only when four things hold. The reference must be projected by its nearest
	 * group, and that group's first projected hierarchy must equal the definition's hierarchy.
	 * That group must in turn be projected by an outer group, and the outer group's first child
	 * set must project a non-shell hierarchy first.
	 */
	public static boolean isNestedCalculationUnderValidHierarchy(MDXCalculatedMemberReference calcMemberReference) {
		CogMDXGroup parentGroup = (CogMDXGroup)calcMemberReference.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
		MDXCalculatedMemberDefinition definition = calcMemberReference.getDefinition();
		IHierarchy hierarchy = definition.getHierarchy();
		try {
			if ((parentGroup != null) && (parentGroup.isProjectedDescendant(calcMemberReference)) && (parentGroup.getHierarchyInfo().getProjectedHierarchy(0).equals(hierarchy)))
			{
				CogMDXGroup grandparentGroup = (CogMDXGroup)parentGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);

				if ((grandparentGroup != null) && (grandparentGroup.isProjectedDescendant(parentGroup)))
				{
					if (!((AbstractMDXSet)grandparentGroup.getChild(0)).getHierarchyInfo().getProjectedHierarchy(0).isShell())
						return true;
				}
			}
		} catch (XQERuntimeException e) {
			// An invalid-hierarchies error from these lookups counts as not nested and yields
			// false. Every other runtime error still propagates.
			if (!e.getMessageKey().getName().equals("PLN_InvalidHierarchies")) {
				throw e;
			}
		}
		return false;
	}
}
