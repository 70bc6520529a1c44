package com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Class AssignHierarchyToCalculatedMembersInSummary1ArgCase2
 *
 * This transformation sets the definition hierarchy of a
 * MDXCalculatedMemberReference node whose definition is a
 * MDXSummaryFunction to the hierarchy projected by the first
 * child set of that summary function.
 *
 */
public final class AssignHierarchyToCalculatedMembersInSummary1ArgCase2
	extends Transformation {

	/**
	 * C'tor
	 */
	public AssignHierarchyToCalculatedMembersInSummary1ArgCase2() {
		mName = "Assign a hierarchy to calculated member when it is under"
			+ " the first child of a summary. Case 2.";
		mPassNumbers = new int[] { 3 };
		mTypes = new int[] { OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };
	}

	/**
	 * Assign the hierarchy projected by the first child set of the
	 * calculated member definition expression to be the definition
	 * hierarchy.
	 *
	 * @param node  the node to be transformed.
	 * @param environment PlanningEnvironment object.
	 *
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

		MDXCalculatedMemberReference calcReference =
			(MDXCalculatedMemberReference) node;
		// Case2 reads the definition expression's first child and that child's first child; the
		// node condition only proves the expression is a summary function.
		AbstractMDXNode definitionExpr = (AbstractMDXNode)
			calcReference.getDefinition().getChild(0);
	
		// Keep the current definition hierarchy for later use.
		IHierarchy dummyHierarchy = calcReference.getDefinition().
			getHierarchy();

		// Find the hierarchy projected by the first child set
		// of the definition expression.
		IHierarchy hierarchy =
			((AbstractMDXSet) definitionExpr.getChild(0)).
				getHierarchyInfo().getProjectedHierarchy(0);

		// The hierarchy is taken from the set's HierarchyInfo
		// and not its hierarchy property.
		if (hierarchy == null) {

			definitionExpr.throwInternalError("");
		}

		// Set the hierarchy of the target node's
		// MDXCalculatedMemberDefinition.
		calcReference.getDefinition().setHierarchy(hierarchy);

		// The ancestor V5EdgeGroup property hierarchy is updated
		// too when it was the previous definition hierarchy.
		V5EdgeGroup v5EdgeGroup =
			(V5EdgeGroup) calcReference.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
		// Calls equals on the edge group's property, so that property must be non-null whenever an
		// edge group is found.
		if ((v5EdgeGroup != null)
			&& (v5EdgeGroup.getPropertyHierarchy().equals(dummyHierarchy))) {

			v5EdgeGroup.setPropertyHierarchy(hierarchy);
		}
	}

	/**
	 * True iff all of these are true:
	 * <ul>
	 * <li> MDXCalculatedMemberReference node is under the first child of a
	 *      summary function.
	 * <li> The MDXCalculatedMemberReference node hierarchy has not been
	 *      resolved yet and its definition is valid.
	 * </ul>
	 *
	 * @param node  the node to be transformed.
	 * @param environment PlanningEnvironment object.
	 * @return true iff the instance's application condition is satisfied.
	 */
	@Override
	public boolean passesQueryCondition(IXQEQueryNode node,
		PlanningEnvironment environment) {

		XQETrace trace = environment.getTrace();

		StringBuilder msgStr = null;
		// Only build a trace message when tracing is enabled.
		if (trace.getTraceLevel() != 0) {

			msgStr = new StringBuilder();
		}

		boolean result =
			AssignHierarchyToCalculatedMembersInSummary1ArgCase1.
				queryCondition(node, environment, msgStr);

		if (msgStr != null) {

			traceQueryCondition(result, msgStr.toString(), trace);
		}

		return result;
	}

	/**
	 * True iff all of these are true:
	 * <ul>
	 * <li>
	 *   The calculated member projects a shell hierarchy.
	 * <li>
	 *   Parent of the MDXSummaryFunction node is
	 *   not an MDXCalculatedMemberDefinition
	 *   node.
	 * <li>
	 *   The target node's definition expression is an
	 *   MDXSummaryFunction node.
	 * </ul>
	 *
	 * @param node  the node to be transformed.
	 * @param environment PlanningEnvironment object.
	 * @return true iff the instance's application condition is satisfied.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node,
		PlanningEnvironment environment) {

		XQETrace trace = environment.getTrace();
		StringBuilder msgStr = new StringBuilder("");
		boolean status =
			AssignHierarchyToCalculatedMembersInSummary1ArgCase1.
				projectsShellHierarchy(node, msgStr);

		if (status) {

			// Get the MDXSummaryFunction ancestor.
			IXQEQueryNode summaryFunction = node.
				getAncestorOfCategory(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION);

			// The reverse of Case1's node test, so the two transformations never both accept the
			// same node.
			status = (summaryFunction.getParent().getType() !=
				OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
			if (status) {

				msgStr.append(" The parent of the ancestor"
					+ " MDXSummaryFunction node is not an"
					+ " MDXCalculatedMemberDefinition"
					+ " node.");

				AbstractMDXNode definitionExpr = (AbstractMDXNode)
					((MDXCalculatedMemberReference) node).getDefinition().getChild(0);
				// Without a summary function as the definition expression, apply has no child set
				// to take a hierarchy from.
				status = definitionExpr.isOfCategory(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION);
				if (status) {

					msgStr.append(" The target node's definiton is an"
						+ " MDXSummaryFunction node.");
				} else {

					msgStr.append(" The target node's definiton is not an"
						+ " MDXSummaryFunction node.");
				}
			} else {

				msgStr.append(" The parent of the ancestor"
					+ " MDXSummaryFunction node is an"
					+ " MDXCalculatedMemberDefinition"
					+ " node.");
			}
		}

		traceNodeCondition(status, msgStr.toString(), trace);

		return status;
	}
}
