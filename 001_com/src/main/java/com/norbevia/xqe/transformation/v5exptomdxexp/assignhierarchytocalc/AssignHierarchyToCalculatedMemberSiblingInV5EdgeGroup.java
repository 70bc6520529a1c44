package com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

/**
 * Assigns to a calculated member under a V5EdgeGroup the non-shell
 * hierarchy projected by one of its sibling nodes.
 */
public class AssignHierarchyToCalculatedMemberSiblingInV5EdgeGroup
	extends AbstractAssignHierToCalcMemberInValueSet {

	/**
	 * Runs only in planning pass 3 and only on nodes of type 1013, the type cast to
	 * MDXCalculatedMemberReference throughout.
	 */
	public AssignHierarchyToCalculatedMemberSiblingInV5EdgeGroup() {
		mName = "Assign a hierarchy to calculated member in the context of MDX set function.";
		mPassNumbers = new int[] { 3 };
		mTypes = new int[] { OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };
	}

	/**
	 * Set definition hierarchy property to the resolved hierarhcy of a sibling set.
	 *
	 * @param node  the node to be transformed.
	 * @param environment PlanningEnvironment object.
	 *
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

		// The cast and the grandparent walk in resolveCalculationHierarchy rely on
		// passesNodeCondition having accepted this node first.
		MDXCalculatedMemberReference calcReference =
			(MDXCalculatedMemberReference) node;
		MDXCalculatedMemberDefinition mdxCalculatedMemberDefinition =
			calcReference.getDefinition();

		// Validate for child categories.
		mdxCalculatedMemberDefinition.throwOnInvalidChildCategories();

		// The sibling hierarchy is resolved again here rather than reused from the condition
		// check, so both loops must keep the same skip rule.
		ChosenHierarchy result = resolveCalculationHierarchy(node);
		applyHierarchy(
			calcReference, environment, result, false);
	}

	/**
	 * Return true iff all of these are true:
	 * <ul>
	 * <li>
	 *   The hierarchy of the MDXCalculatedMemberReference node
	 *   has not been resolved yet
	 * <li>
	 *   The calculated member definition is valid
	 * <li>
	 *   The MDXCalculatedMemberReference node is located
	 *   within a MDXQuery node
	 * <li>
	 *   The hierarchy info of the MDXCalculatedMemberReference node
	 *   projects a shell hierarchy
	 * <li>
	 *   The target node is the only child of its parent, whose parent is
	 *   a V5ValueSet child of a V5EdgeGroup with at least two children
	 * <li>
	 *   Every other sibling of that V5ValueSet, except V5ValueSets holding
	 *   only a calculated member with a shell hierarchy, is an AbstractMDXNode,
	 *   has no descendant MDXCalculatedMemberReference with a shell hierarchy
	 *   and does not project a hierarchy projected by the sets of the
	 *   V5EdgeGroup nested in the ancestor V5ValueSet
	 * <li>
	 *   At least one of those siblings projects a non-shell hierarchy
	 * </ul>
	 *
	 * @param node  the node to be transformed.
	 * @param environment PlanningEnvironment object.
	 *
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node,
		PlanningEnvironment environment) {

		XQETrace trace = environment.getTrace();

		// This node already has a resolved hierarchy.
		MDXCalculatedMemberReference calcRef =
			(MDXCalculatedMemberReference) node;
		final String reason = "The hierarchy of the MDXCalculatedMemberReference"
			+ " node has already been resolved.";
		// A null hierarchy and a shell hierarchy both count as unresolved; only a non-shell
		// hierarchy stops the transformation.
		if (calcRef.getHierarchy() != null
			&& !calcRef.getHierarchy().isShell()) {

			traceQueryCondition(false, reason, trace);
			return false;
		}

		// Validate the calculated member definition.
		// Artefacts from the previous passes or a change of any kind
		// could have resulted in the calculated member no longer
		// having a valid definition.
		if (!validateCalcDefinition(
			(MDXCalculatedMemberReference) node,
			environment)) {

			traceQueryCondition(false,
				"The target node is not a valid planned node yet.", trace);
			return false;
		}

		// This node needs to be contained by a query.
		MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		if (mdxQuery == null) {

			traceNodeCondition(false,
				"The MDXCalculatedMemberReference node is not"
				+ " within an MDXQuery node.", trace);
			return false;
		}

		// This calculated member projects no hierarchy.
		MDXHierInfo mdxHierInfo = ((MDXCalculatedMemberReference) node).getHierarchyInfo();
		if (!mdxHierInfo.projectsShellHierarchy()) {

			traceNodeCondition(false,
				"The hierarchy of the calculated member has been resolved"
				+ " already.", trace);
			return false;
		}

		// The target node is the only child of its parent.
		// That parent is a child of a V5ValueSet.
		// The V5ValueSet is a child of a V5EdgeGroup with
		// at least two children.
		if ((node.getParent().getType() != OLAPNodeTypeEnum.MDX_SET)
			|| (node.getParent().getNumberChildren() > 1)
			|| (node.getParent().getParent().getType() !=
				V5NodeTypeEnum.VALUESET)
			|| (node.getParent().getParent().getParent().getType() !=
				V5NodeTypeEnum.EDGEGROUP)
			|| (node.getParent().getParent().getParent().getNumberChildren() < 2)) {
				// Fail0
			traceNodeCondition(false,
				"The target node is not one of the many children of an MDXSet.",
				trace);
			return false;
		}

		// Find all the hierarchies projected by the sets of the
		// V5EdgeGroup that is the second child of the ancestor V5ValueSet.
		IXQEQueryNode ancestorValuSet = node.getParent().getParent();
		// Holds each first projected hierarchy once; duplicates are skipped so the contains test
		// later stays a plain membership check.
		List<IHierarchy> hierarchies = new ArrayList<IHierarchy>(0);
		// Only the second child of the ancestor V5ValueSet is examined; with one child or a
		// non-V5EdgeGroup there, the list stays empty and no sibling can fail on it.
		if ((ancestorValuSet.getNumberChildren() > 1)
			&& (ancestorValuSet.getChild(1).getType()
			== V5NodeTypeEnum.EDGEGROUP)) {

			IXQEQueryNode[] nestedSets = ((V5EdgeGroup) ancestorValuSet.
				getChild(1)).getChildren();
			for (IXQEQueryNode nestedSet : nestedSets) {

				if (nestedSet.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) {

					MDXHierInfo hierInfo = ((AbstractMDXSet) nestedSet).getHierarchyInfo();
					if ((hierInfo != null)
						&& (hierInfo.getNumProjectedHierarchies() > 0)
						&& !hierarchies.contains(
							hierInfo.getProjectedHierarchy(0))) {

						hierarchies.add(hierInfo.getProjectedHierarchy(0));
					}
				}
			}
		}

		IXQEQueryNode ancestorSet = node.getParent().getParent().getParent();
		boolean foundNonShellSibling = false;
		for (IXQEQueryNode ancestorSetChild : ancestorSet.getChildren()) {

			// The sibling is not a V5Valueset with an 
			// MDXCalculatedMemberReference child that projects a shell hierarchy.
			if ((ancestorSetChild != ancestorValuSet) &&
				((ancestorSetChild.getType() != V5NodeTypeEnum.VALUESET)
				|| (ancestorSetChild.getNumberChildren() != 1)
				|| (ancestorSetChild.getChild(0).getType() != OLAPNodeTypeEnum.MDX_SET)
				|| (ancestorSetChild.getChild(0).getNumberChildren() != 1)
				|| (ancestorSetChild.getChild(0).getChild(0).getType() != OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
				|| !(((MDXCalculatedMemberReference) ancestorSetChild.getChild(0).getChild(0)).getHierarchy().isShell()))) {

				if (!ancestorSetChild.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE)) {

					/* Fail 1 */
					traceNodeCondition(false,
							"Found a sibling that is not yet an AbstractMDXNode.",
							trace);
					return false;
				} else {

					// Siblings do not have descendant MDXCalculatedMemberReference
					// that project shell hierarchies
					IXQEQueryNode[] nestedCalcs = ancestorSetChild.getDescendantsOfType(
							OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, false);
					for (IXQEQueryNode nestedCalc : nestedCalcs) {

						if (((MDXCalculatedMemberReference) nestedCalc).
							getHierarchy().isShell()) {

							// Fail 2
							traceNodeCondition(false,
								"There is at least one nested CogMDXGroup"
								+ " porjecting a shell hierarchy.",
								trace);
							return false;
						}
					}
					
					// Sibling does not project a hierarchy used in the nested V5EdgeGroup
					MDXHierInfo siblingHierInfo = ((AbstractMDXNode)
						ancestorSetChild).getHierarchyInfo();
					if ((siblingHierInfo != null)
						&& (siblingHierInfo.getNumProjectedHierarchies() > 0)
						&& hierarchies.contains(
							siblingHierInfo.getProjectedHierarchy(0))) {

						// Fail 3
						traceNodeCondition(false,
							"Found a sibling projecting a nested hierarchy.",
							trace);
						return false;
					}

					// Once a non-shell sibling is seen the flag stays set, but later siblings are
					// still checked for the failure cases.
					if (!foundNonShellSibling) {

						foundNonShellSibling = 
							!((AbstractMDXNode) ancestorSetChild).
								getHierarchyInfo().projectsShellHierarchy();
					}
				}
			}
		}

		// With only shell-hierarchy siblings there is nothing to copy, so the transformation does
		// not apply.
		if (!foundNonShellSibling) {

			traceNodeCondition(false,
				"All the siblings project shell hierarchies", trace);
			return false;
		} else {

			traceNodeCondition(true,
				"Hierarchy can be assigned to a sibling hierarchy", trace);
			return true;
		}
	}

	/**
	 * Returns the first non-shell hierarchy projected by a sibling of the
	 * ancestor V5ValueSet of the target node.
	 *
	 * @param node the node to be transformed.
	 *
	 * @return ChosenHierarchy.
	 */
	@Override
	protected ChosenHierarchy resolveCalculationHierarchy (
		IXQEQueryNode node) {
		ChosenHierarchy result = new ChosenHierarchy();
		IHierarchy hierarchy = null;

		MDXCalculatedMemberReference calcReference =
			(MDXCalculatedMemberReference) node;
		MDXCalculatedMemberDefinition mdxCalculatedMemberDefinition =
			calcReference.getDefinition();

		// The grandparent of the calculated member is a V5ValueSet
		// whose parent is a V5EdgeGroup.
		// Siblings that are V5ValueSets holding only a calculated member
		// with a shell hierarchy are skipped.
		IXQEQueryNode ancestorValuSet = calcReference.getParent().
			getParent();
		IXQEQueryNode ancestorSet = calcReference.getParent().
			getParent().getParent();
		for (IXQEQueryNode ancestorSetChild : ancestorSet.getChildren()) {

			// Must match the skip rule in passesNodeCondition; a sibling the condition did not
			// check could fail the AbstractMDXNode cast here.
			if ((ancestorSetChild != ancestorValuSet) &&
				((ancestorSetChild.getType() != V5NodeTypeEnum.VALUESET)
				|| (ancestorSetChild.getNumberChildren() != 1)
				|| (ancestorSetChild.getChild(0).getType() != OLAPNodeTypeEnum.MDX_SET)
				|| (ancestorSetChild.getChild(0).getNumberChildren() != 1)
				|| (ancestorSetChild.getChild(0).getChild(0).getType() != OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
				|| !(((MDXCalculatedMemberReference) ancestorSetChild.getChild(0).getChild(0)).getHierarchy().isShell()))) {

				// Sibling found and projects a not shell hierarchy.
				// Return this hierarchy.
				AbstractMDXNode sibling = (AbstractMDXNode) ancestorSetChild;
				// Only the first projected hierarchy of a sibling is considered, the same one the
				// condition tested.
				IHierarchy currHierarchy = sibling.getHierarchyInfo().getProjectedHierarchy(0);
				if (!currHierarchy.isShell()) {
					hierarchy = currHierarchy;
					// The first non-shell sibling in child order wins; later siblings are ignored.
					break;
				}
			}
		}

		// Stays null if no sibling qualifies, which the node condition rules out before apply is
		// called.
		result.setChosenHiearchy(hierarchy);
		result.setTakenFrom("a hierarchy from a sibling set.");
		result.setDefinition(mdxCalculatedMemberDefinition);

		return result;
	}
}
