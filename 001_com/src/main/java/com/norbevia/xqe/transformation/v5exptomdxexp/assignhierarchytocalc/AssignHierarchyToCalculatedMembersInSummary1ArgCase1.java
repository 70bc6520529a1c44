package com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Class AssignHierarchyToCalculatedMembersInSummary1ArgCase1
 *
 * This transformation sets the definition hierarchy of a
 * MDXCalculatedMemberReference node under the first child of a
 * MDXSummaryFunction to the hierarchy of the
 * MDXCalculatedMemberDefinition parent of that summary function.
 *
 */
public final class AssignHierarchyToCalculatedMembersInSummary1ArgCase1
	extends Transformation {

	/**
	 * Appended after "The node is" or "The node is not" to form the query condition trace message.
	 */
	public static final String TRACE_STRING
		= "the first child of a MDXSummaryFunction node.";

	/**
	 * C'tor
	 */
	public AssignHierarchyToCalculatedMembersInSummary1ArgCase1() {
		mName = "Assign a hierarchy to calculated member when it is"
			+ " under the first child of a summary. Case 1.";
		mPassNumbers = new int[] { 3 };
		mTypes = new int[] { OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };
	}

	/**
	 * Apply this transformation
	 *
	 * @param node  the node to be transformed.
	 * @param environment PlanningEnvironment object.
	 *
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

		// Uses the nearest summary ancestor, the same one queryCondition and passesNodeCondition
		// examined.
		IXQEQueryNode summaryFunction = node.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION);

		// Take the hierarchy of the MDXCalculatedMemberDefinition
		// parent node of the target node's MDXSummaryFunction ancestor node
		// and assign it to the target node's definition.
		IHierarchy hierarchy = ((MDXCalculatedMemberDefinition)
			summaryFunction.getParent()).getHierarchy();

		((MDXCalculatedMemberReference) node).getDefinition().
			setHierarchy(hierarchy);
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
	 * Pass condition:
	 * <UL>
	 *   <LI>
	 *     The MDXCalculatedMemberReference node hierarchy is null or shell.
	 *   <LI>
	 *     The calculated member definition is valid.
	 *   <LI>
	 *     The node is a descendant of the first child of a MDXSummaryFunction
	 *     node.
	 * </UL>
	 *
	 * @param node  the node to be transformed.
	 * @param environment PlanningEnvironment object.
	 * @param msgStr trace message. Can be null and null is
	 *        passed in if there is no need to generate a trace message.
	 * @return true iff this class instance's pass condition is satisfied.
	 */
	public static boolean queryCondition(IXQEQueryNode node,
		PlanningEnvironment environment, StringBuilder msgStr) {

		// This node already has a resolved hierarchy.
		MDXCalculatedMemberReference calcRef =
			(MDXCalculatedMemberReference) node;
		final String reason = "The hierarchy of the MDXCalculatedMemberReference"
			+ " node has already been resolved.";
		if (calcRef.getHierarchy() != null
			&& !calcRef.getHierarchy().isShell()) {

			if (msgStr != null) {

				msgStr.append(reason);
			}

			return false;
		}

		// Validate the calculated member definition.
		// Artifacts from the previous passes or a change of any kind
		// could have resulted in the definition of the calculated
		// member to be invalidated.
		boolean status =
			AbstractAssignHierToCalcMemberInValueSet.
				validateCalcDefinition(calcRef, environment);

		// Not a valid planned node.
		if (!status) {

			if (msgStr != null) {

				msgStr.append("The target node"
					+ " is not a valid planned node"
					+ " yet.");
			}

			return false;
		}

		// Overwritten just below; the real result comes from the summary ancestor check.
		status = true;
		if (msgStr != null) {

			msgStr.append(" ");
			msgStr.append("The node is");
			msgStr.append(" ");
		}

		// Target node is a descendant of the first child of an
		// MDXSummaryFunction node.
		IXQEQueryNode summaryFunction = node.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION);
		// Child index 0 restricts the match to the first argument of the summary; a node under a
		// later argument fails.
		status = (summaryFunction != null) &&
			(node.isDescendantOfNodeInSubtree(summaryFunction, 0));

		if (msgStr != null) {

			if (status) {

				msgStr.append(TRACE_STRING);
			} else {

				msgStr.append("not");
				msgStr.append(" ");
				msgStr.append(TRACE_STRING);
			}
		}

		return status;
	}

	/**
	 * True iff all of these are true:
	 * <ul>
	 * <li>
	 *   Parent of the MDXSummaryFunction node is an
	 *   MDXCalculatedMemberDefinition
	 * <li>
	 *   The hierarchy info of the MDXCalculatedMemberReference node
	 *   projects a shell hierarchy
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
		// Starts empty because projectsShellHierarchy appends to it without a leading space, and
		// later messages add their own.
		StringBuilder msgStr = new StringBuilder("");
		boolean status = projectsShellHierarchy(node, msgStr);

		if (status) {

			// Get the MDXSummaryFunction ancestor.
			IXQEQueryNode summaryFunction = node.
				getAncestorOfCategory(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION);

			// The hierarchy will be taken from the MDXCalculatedMemberDefinition
			// parent of the MDXSummaryFunction node.
			status = (summaryFunction.getParent().getType() ==
				OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
			if (status) {

				msgStr.append(" The parent of the ancestor"
					+ " MDXSummaryFunction node is an"
					+ " MDXCalculatedMemberDefinition"
					+ " node.");
			} else {

				msgStr.append(" The parent of the ancestor"
					+ " MDXSummaryFunction node is not an"
					+ " MDXCalculatedMemberDefinition"
					+ " node.");
			}
		}

		traceNodeCondition(status, msgStr.toString(), trace);

		return status;
	}

	/**
	 * Returns true iff the calculated member projects a shell hierarchy,
	 * appending the reason to the trace message.
	 */
	public static boolean projectsShellHierarchy(
		IXQEQueryNode node,
		StringBuilder msgStr) {

		MDXHierInfo mdxHierInfo = ((MDXCalculatedMemberReference) node).
			getHierarchyInfo();
		boolean status = mdxHierInfo.projectsShellHierarchy();

		if (status) {

			msgStr.append("The hierarchy of the"
				+ " calculated member has not"
				+ " been resolved yet.");
		} else {

			msgStr.append("The hierarchy of the"
				+ " calculated member has already"
				+ " been resolved.");
		}

		return status;
	}
}
