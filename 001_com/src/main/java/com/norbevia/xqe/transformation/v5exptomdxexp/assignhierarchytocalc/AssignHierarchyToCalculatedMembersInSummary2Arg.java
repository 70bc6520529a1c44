/*
 * Sets the cube's measures hierarchy on a calculated member definition when a reference to it lies
 * under the second child of an ancestor summary function. The query condition rejects references
 * already bound to a non-shell hierarchy. It also rejects references whose definition
 * validateCalcDefinition does not accept, and then checks the position under the summary. The node
 * condition accepts only references whose hierarchy info still projects a shell hierarchy. apply
 * writes the hierarchy to the definition, not to the reference.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 *  This transformation is the complementary of
 *  AssignHierarchyToCalculatedMembersInSummary1Arg.
 *  It applies when the calculated member is the second child of a summary.
 */

public final class AssignHierarchyToCalculatedMembersInSummary2Arg extends
		Transformation {

	public AssignHierarchyToCalculatedMembersInSummary2Arg() {
		mName = "Assign Measure Hierarchy To CalculatedMember When It Is The"
				+ " Second Child Of A Summary.";
		mPassNumbers = new int[] { 3 };
		mTypes = new int[] { OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		// The measures hierarchy is taken from the cube referenced by the nearest enclosing
		// MDXQuery.
		MDXCalculatedMemberDefinition mdxCalculatedMemberDefinition = ((MDXCalculatedMemberReference) node)
				.getDefinition();
		MDXQuery mdxQuery = (MDXQuery)node
			.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		ICube cube = mdxQuery.getReferencedCube();
		IHierarchy measureHierarchy = cube.getMeasuresHierarchy();
		mdxCalculatedMemberDefinition.setHierarchy(measureHierarchy);
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node,
			PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		MDXHierInfo mdxHierInfo =
			((MDXCalculatedMemberReference)node).getHierarchyInfo();
		// True means resolution is still pending, which is the case this rule handles. An already
		// resolved hierarchy fails the node condition.
		boolean status = mdxHierInfo.projectsShellHierarchy();
		String msgStr = "";
		if (status) {
			msgStr = "The hierarchy of the calculated member has not been" +
				" resolved yet.";
		} else {
			msgStr = "The hierarchy of the calculated member has already" +
				" been resolved.";
		}
		traceNodeCondition(status, msgStr, trace);
		return status;
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.query.engine.Transformation#passesQueryCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public boolean passesQueryCondition(IXQEQueryNode node,
			PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		MDXCalculatedMemberReference calcRef =
			(MDXCalculatedMemberReference)node;
		String reason = "The hierarchy of the MDXCalculatedMemberReference" +
			" node has already been resolved.";
		// A null hierarchy passes this check just like a shell one. Only a known non-shell
		// hierarchy stops the rule here.
		if (calcRef.getHierarchy() != null &&
				!calcRef.getHierarchy().isShell()) {
			traceQueryCondition(false, reason, trace);
			return false;
		}
		StringBuilder msgStr = new StringBuilder("");
		boolean status =
			AbstractAssignHierToCalcMemberInValueSet
				.validateCalcDefinition((MDXCalculatedMemberReference)node,
						environment);
		if (!status) {
			msgStr.append("The target node is not a valid planned node yet.");
			traceQueryCondition(false, msgStr.toString(), trace);
			return false;
		} 
		status = true;
		String nodeIsMessage = " The node is";
		String secondChildMessage = " the second child of a" +
				" MDXSummaryFunction node.";
		msgStr.append(nodeIsMessage);
		// Going by the class comment, index 1 selects the summary's second child subtree. With no
		// summary ancestor, the null test fails before that call is made.
		IXQEQueryNode summaryFunction =
			node.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION);
		status = summaryFunction != null &&
			node.isDescendantOfNodeInSubtree(summaryFunction, 1);
		// The trace reads either "The node is the second child..." or "The node is not the second
		// child...".
		if (status) {
			msgStr.append(secondChildMessage);
		} else {
			msgStr.append(" ");
			msgStr.append("not");
			msgStr.append(secondChildMessage);
		}
		traceQueryCondition(status, msgStr.toString(), trace);
		return status;
	}
}
