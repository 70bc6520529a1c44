package com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Class AssignHierarchyToCalculatedMembersInDetailGroupBody
 * This tranformation assigns a non-shell hierarchy to
 * a MDXCalculatedMemberReference projected by a V5GroupBody.
 * The MDXCalculatedMemberDefinition  hierarchy is set to the
 * measure hierarchy of the cube referenced by the target node's
 * ancestor MDXQuery node.
 *
 */
public final class AssignHierarchyToCalculatedMembersInDetailGroupBody
	extends Transformation {

	/**
	 * C'tor
	 */
	public AssignHierarchyToCalculatedMembersInDetailGroupBody() {
		// Runs only in planning pass 3 and only on nodes of type 1013, like the other hierarchy
		// assignments.
		mName = "Assign Hierarchy To CalculatedMembers Projected" +
			" by a Detail GroupBody.";
		mPassNumbers = new int[] { 3 };
		mTypes = new int[] { OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };
	}

	/**
	 * Apply the transformation
	 *
	 * @param node  the node to be transformed.
	 * @param environment PlanningEnvironment object.
	 *
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

		MDXCalculatedMemberReference calcRef =
			(MDXCalculatedMemberReference) node;
		MDXCalculatedMemberDefinition mdxCalculatedMemberDefinition =
			calcRef.getDefinition();

		// The query condition only proved an MDXEdge ancestor, so this relies on an ancestor
		// MDXQuery with a referenced cube being present.
		MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		ICube cube = mdxQuery.getReferencedCube();
		IHierarchy measureHierarchy = cube.getMeasuresHierarchy();
		// Any calculated member accepted here takes the cube's measures hierarchy, whatever its
		// definition expression holds.
		mdxCalculatedMemberDefinition.setHierarchy(measureHierarchy);
	}

	/**
	 * all of these are true:
	 * <ul>
	 * <li>MDXCalculatedMemberReference hierarchy not yet resolved
	 * <li>The calculated member definition is valid.
	 * <li>MDXCalculatedMemberReference node is descendant of a MDXEdge instance.
	 * <li>The calculated member projects a shell hierarchy.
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

		// This node already has a resolved hierarchy.
		MDXCalculatedMemberReference calcRef =
			(MDXCalculatedMemberReference) node;
		final String reason = "The hierarchy of the MDXCalculatedMemberReference" +
			" node has already been resolved.";
		if (calcRef.getHierarchy() != null
			&& !calcRef.getHierarchy().isShell()) {

			traceQueryCondition(false, reason, trace);
			return false;
		}

		// One builder is reused; each failure path appends a single message before tracing and
		// returning.
		StringBuilder msgStr = new StringBuilder();

		// Validate the calculated member definition.
		// Artefacts from the previous passes or a change of any kind
		// could have resulted in the calculated member no longer
		// having a valid definition.
		boolean status =
			AbstractAssignHierToCalcMemberInValueSet.
				validateCalcDefinition(calcRef, environment);

		// Not a valid planned node.
		if (!status) {

			msgStr.append("The target node is not a valid planned node" +
				" yet.");
			traceQueryCondition(false, msgStr.toString(), trace);
			return false;
		}

		// Find the MDXEdge node.
		IXQEQueryNode mdxEdge = node.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
		if (mdxEdge == null) {

			msgStr.append("The node is not within a MDXEdge node.");
			traceQueryCondition(false, msgStr.toString(), trace);
			return false;
		}

		// This calculated member projects no hierarchy.
		MDXHierInfo mdxHierInfo = calcRef.getHierarchyInfo();

		if (!mdxHierInfo.projectsShellHierarchy()) {

			msgStr.append("The hierarchy of the MDXCalculatedMemberReference"
				+ " node has already been resolved.");
			traceQueryCondition(false, msgStr.toString(), trace);
			return false;
		}

		// Reached only when every check passed.
		msgStr.append("The MDXCalculatedMemberReference node is is not within a MDXEdge node.");
		msgStr.append(" Its hierarchy has not been resolved yet.");
		traceNodeCondition(true, msgStr.toString(), trace);
		return true;
	}

	/**
	 * Return true iff all of these are true:
	 * <ul>
	 * <li> Every AbstractMDXSet instance that is an ancestor of the target node
	 *      projects the target node.
	 * <li> The parent of the topmost ancestor AbstractMDXSet is a V5GroupBody,
	 *      or it leads, through two more ancestors, to a V5ValueSet without
	 *      a referenced data item.
	 * </ul>
	 *
	 *
	 * @param node  the node to be transformed.
	 * @param environment PlanningEnvironment object.
	 * @return true iff the instance's application condition is satisfied.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node,
		PlanningEnvironment environment) {

		XQETrace trace = environment.getTrace();

		StringBuilder msgStr = new StringBuilder();

		// The target node is not an AbstractMDXSet instance but 
		// nested under AbstractMDXSet instances 
		// where every AbstractMDXSet instance projects
		// the target node.
		// Get the first AbstractMDXSet ancestor of
		// the target node.
		AbstractMDXSet abstractMDXSet = (AbstractMDXSet)
			node.getAncestorOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET);
		// Stays null if the node has no AbstractMDXSet ancestor, and the getParent call after the
		// loop then needs a non-null value.
		AbstractMDXSet topAbstractMDXSetAncestor = null;
		// Walks upward set by set, so at the end this holds the outermost AbstractMDXSet ancestor.
		for (; abstractMDXSet != null;
			abstractMDXSet = (AbstractMDXSet)
				abstractMDXSet.getAncestorOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) {

			// An AbstractMDXSet ancestor of the target node does not
			// project the target node.
			if (!abstractMDXSet.isProjectedDescendant(
				(MDXCalculatedMemberReference) node)) {

				msgStr.append("The MDXCalculatedMemberReference node" +
					" is not projected by its ancestor AbstractMDXSet.");
				traceNodeCondition(false, msgStr.toString(), trace);

				return false;
			}

			// Save the topmost AbstractMDXSet ancestor.
			topAbstractMDXSetAncestor = abstractMDXSet;
		}

		// No AbstractMDXSet ancestor, so nothing projects the target node.
		if (topAbstractMDXSetAncestor == null) {

			msgStr.append("The MDXCalculatedMemberReference node" +
					" is not projected by a V5GroupBody.");
			traceNodeCondition(false, msgStr.toString(), trace);
			return false;
		}

		// Check what contains the topmost ancestor AbstractMDXSet.
		IXQEQueryNode firstNonSetAncestor = topAbstractMDXSetAncestor.getParent();

		msgStr.append("The MDXCalculatedMemberReference node" +
					" is projected by a V5GroupBody.");
					
		// Type 1026 accepts directly; type 101015 is accepted only through the 101051 then
		// V5ValueSet path below.
		if (firstNonSetAncestor.getType() == OLAPNodeTypeEnum.COGMDX_NEST) {

			traceNodeCondition(true, msgStr.toString(), trace);

			return true;
		} else if (firstNonSetAncestor.getType() == V5NodeTypeEnum.DATAITEMREF) {

			IXQEQueryNode secondNonSetAncestor = firstNonSetAncestor.getParent();
			if (secondNonSetAncestor.getType() ==
				V5NodeTypeEnum.GROUPBODY) {

				IXQEQueryNode thirdNonSetAncestor = secondNonSetAncestor.getParent();
				if (thirdNonSetAncestor.getType() == V5NodeTypeEnum.VALUESET) {

					String refDataItem = ((V5ValueSet) thirdNonSetAncestor).getRefDataItemProperty();
					// The ancestor V5ValueSet references no data item.
					if ((refDataItem == null) || (refDataItem.equals(""))) {

						traceNodeCondition(true, msgStr.toString(), trace);

						return true;
					}
				}
			}
		}

		// Clears the success text appended before the branch so that only the failure reason is
		// traced.
		msgStr.delete(0, msgStr.length());
		msgStr.append("The MDXCalculatedMemberReference node" +
					" is not projected by a V5GroupBody.");
		traceNodeCondition(false, msgStr.toString(), trace);
		return false;
	}
}
