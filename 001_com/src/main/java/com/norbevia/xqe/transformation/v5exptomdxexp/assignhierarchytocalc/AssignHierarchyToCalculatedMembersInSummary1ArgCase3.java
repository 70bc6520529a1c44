/*
 * Binds a calculated member definition to the cube's measures hierarchy while its reference still
 * has a shell hierarchy, for the case where the calculation sits under the first child of a
 * summary function. The query condition is delegated to the shared check in
 * AssignHierarchyToCalculatedMembersInSummary1ArgCase1. The node condition first resolves the
 * hierarchies around the calculation when the enclosing V5Edge projects its shell hierarchy. It
 * then runs a chain of summary checks. apply does no checking of its own.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.shell.ShellHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation is the 3rd complementary of
 * AssignHierarchyToCalculatedMembersInSummary1Arg.
 * 
 * The calculation is under the first child of an MDXSummaryFunction.
 */

public final class AssignHierarchyToCalculatedMembersInSummary1ArgCase3
		extends Transformation {

	/**
	 * Restricts the rule to pass 3 and to calculated member reference nodes through the inherited
	 * fields mPassNumbers and mTypes.
	 */
	public AssignHierarchyToCalculatedMembersInSummary1ArgCase3() {
		mName = "Assign a hierarchy to calculated member when it is under the first child of a summary. Case 3.";
		mPassNumbers = new int[] { 3 };
		mTypes = new int[] { OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		IHierarchy hierarchy = null;
		// The measures hierarchy comes from the cube of the nearest enclosing MDXQuery. It is
		// stored on the definition, not on the reference itself.
		MDXQuery mdxQuery = (MDXQuery)node
				.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		ICube cube = mdxQuery.getReferencedCube();
		hierarchy = cube.getMeasuresHierarchy();
		((MDXCalculatedMemberReference) node).getDefinition().setHierarchy(
				hierarchy);
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.query.engine.Transformation#passesQueryCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public boolean passesQueryCondition(IXQEQueryNode node,
			PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		// The message buffer is allocated only when tracing is on. When tracing is off, null is
		// passed to the shared check and the trace call below is skipped.
		StringBuilder msgStr = null;
		if (trace.getTraceLevel() != 0) {
			msgStr = new StringBuilder();
		}
		boolean result = AssignHierarchyToCalculatedMembersInSummary1ArgCase1
				.queryCondition(node, environment, msgStr);
		if (msgStr != null) {
			traceQueryCondition(result, msgStr.toString(), trace);
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node,
			PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		StringBuilder msgStr = new StringBuilder("");
		MDXCalculatedMemberReference calculatedMemberReference = (MDXCalculatedMemberReference)node;
		// A reference whose hierarchy is already a real, non-shell hierarchy needs no assignment,
		// so the rule is rejected at once.
		if (!calculatedMemberReference.getHierarchy().isShell()) {
			traceNodeCondition(false,
					"The transformation is not applicable.", trace);
			return false;
		}
		ShellHierarchy shellHierarchy = 
			(ShellHierarchy)calculatedMemberReference.getHierarchy();
		// The edge's property pattern info describes what is projected above the calculation. The
		// grandparent CogMDXGroup over the tuple set gives the hierarchies below it.
		V5Edge v5Edge = 
			(V5Edge)node.getAncestorOfType(V5NodeTypeEnum.EDGE);
		MDXHierInfo aboveCalcHierInfo = 
			v5Edge.getPropertyPatternHierInfo();
		CogMDXGroup grandParentNode = 
			AbstractAssignHierToCalcMemberInValueSet.
				getCogMDXGroupGrandparentOverTNodeSet(
						calculatedMemberReference);
		// The surrounding hierarchies must be resolved first only when the edge projects this very
		// shell hierarchy. Otherwise the node goes straight to the summary checks.
		if (aboveCalcHierInfo.projectsHierarchy(shellHierarchy)) {
			//Check for resolving calculated members projecting shell members.
			//==================================================================
			IXQEQueryNode[] nestedCalcs =
				grandParentNode.getDescendantsOfType(
						OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, 
						false);
			// This check runs when more than one calculated member reference is found under the
			// grandparent group. Any Throwable raised while computing the group's hierarchy info
			// is read as a nested group still projecting a shell hierarchy, and the node is
			// rejected.
			if (nestedCalcs.length > 1) {
				try{
					grandParentNode.getHierarchyInfo();
				} catch (Throwable t) {
					traceNodeCondition(false,
							"There is at least one nested CogMDXGroup porjecting" +
							" a shell hierarchy.", trace);
					return false;
				}
			}
			MDXHierInfo belowCalcHierInfo = null;
			// Only the PLN_InvalidHierarchies error is recovered from, and any other message key
			// is rethrown. In that case the hierarchy info is rebuilt from the group's nesting
			// branches that use a current-member set of the shell hierarchy.
			try{
				belowCalcHierInfo = grandParentNode.getHierarchyInfo();
			} catch (XQERuntimeException e) {
				if(!e.getMessageKey().getName().equals("PLN_InvalidHierarchies")){
					throw e;
				}
				belowCalcHierInfo = AbstractAssignHierToCalcMemberInValueSet
					.getHierInfoFromGroupNestingBranchesWithCurrentMemberSetOfShellHier(
						grandParentNode);
			}
			// The below info is extracted into the above info. If a shell hierarchy is still
			// projected afterwards, the node cannot be resolved yet and is rejected.
			aboveCalcHierInfo.extractHierInfo(belowCalcHierInfo);
			if (aboveCalcHierInfo.projectsShellHierarchy()) {
				msgStr.append("There are still unresolved hierarchies above " 
						+ "this node.");
				return false;
			}
		}
		// Every remaining check must hold. The node must project a shell hierarchy by the Case1
		// test. The ancestor summary function's parent must not be a calculated member definition.
		// The reference's own definition expression must be a value expression, not a summary.
		boolean status = 
			AssignHierarchyToCalculatedMembersInSummary1ArgCase1
				.projectsShellHierarchy(node, msgStr);
		if (status) {
			IXQEQueryNode summaryFunction =
				node.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION);
			status = summaryFunction.getParent().getType() !=
				OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION;
			if (status) {
				msgStr.append(" The parent of the ancestor MDXSummaryFunction node" +
						" is not an MDXCalculatedMemberDefinition node.");
				// Child 0 of the definition is its expression.
				AbstractMDXNode definitionExpr =
					(AbstractMDXNode)
						((MDXCalculatedMemberReference)node)
							.getDefinition()
								.getChild(0);
				status = !definitionExpr
							.isOfCategory(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION);
				if (status) {
					msgStr.append(" The target node's definiton is not an" +
							" MDXSummaryFunction node.");
					status = definitionExpr
						.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION);
					if (status) {
						msgStr.append(" The target node's definiton is a" +
								" AbstractMDXValueExpression node." );
					} else {
						// An expression that is neither a summary nor a value expression raises an
						// internal error instead of a plain rejection.
						definitionExpr.throwInternalError("");
					}	
				} else {
					msgStr.append(" The target node's definiton is an" +
							" MDXSummaryFunction node." );
				}
			} else {
				msgStr.append(" The parent of the ancestor MDXSummaryFunction node" +
						" is an MDXCalculatedMemberDefinition node.");
			}
		}
		// Every path that reaches this point traces the accumulated message with the final status.
		traceNodeCondition(status, msgStr.toString(), trace);
		return status;
	}

}
