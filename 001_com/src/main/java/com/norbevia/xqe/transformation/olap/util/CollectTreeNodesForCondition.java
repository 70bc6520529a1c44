/*
 * Gathers nodes from an MDX tree into a collection the caller supplies. Each method builds a fresh
 * condition from NodeConditions, gives it a list of node type codes, and passes it to the
 * ancestor's getDescendantsForCondition. No state is kept between calls. Matches are added to the
 * given collection rather than returned, so the caller owns it and may pass one that already holds
 * nodes. Only the set-based search passes true as the final flag; every other search passes false.
 */
package com.norbevia.xqe.transformation.olap.util;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.transformation.olap.util.NodeConditions.IsProjectedDescendant;
import com.norbevia.xqe.transformation.olap.util.NodeConditions.IsProjectedDescendantNonMeasureRefForDiffHierarchy;
import com.norbevia.xqe.transformation.olap.util.NodeConditions.IsProjectedDescendantRefOfDefinition;
import com.norbevia.xqe.transformation.olap.util.NodeConditions.IsReferenceOfDefinition;
import com.norbevia.xqe.transformation.olap.util.NodeConditions.IsTag;

import java.util.Collection;

/**
 * Holds static helpers only.
 */
public final class CollectTreeNodesForCondition {

	public static void getProjectedReferenceForDefinition(Collection<IXQEQueryNode> nodeCollection,
			AbstractMDXNode aAncestorNode, MDXCalculatedMemberDefinition aCalcDefinition) {

		// The condition gets both the definition and the ancestor, so a match is judged against
		// this ancestor as well as the definition.
		IsProjectedDescendantRefOfDefinition isPrjRefOfDefition = new IsProjectedDescendantRefOfDefinition(
				aCalcDefinition, aAncestorNode);
		// Limits candidates to calculated member references; setNodeTypes runs before the search
		// so the condition sees this list.
		int[] nodeTypes = { OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };
		isPrjRefOfDefition.setNodeTypes(nodeTypes);

		aAncestorNode.getDescendantsForCondition(nodeCollection, isPrjRefOfDefition, false);
	}

	public static void getReferenceForDefinition(Collection<IXQEQueryNode> nodeCollection,
			AbstractMDXNode aAncestorNode, MDXCalculatedMemberDefinition aCalcDefinition) {

		IsReferenceOfDefinition isRefOfDefinition = new IsReferenceOfDefinition(aCalcDefinition);
		int[] nodeTypes = { OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };
		isRefOfDefinition.setNodeTypes(nodeTypes);

		aAncestorNode.getDescendantsForCondition(nodeCollection, isRefOfDefinition, false);
	}

	public static void getDescendantTags(Collection<IXQEQueryNode> nodeCollection, AbstractMDXNode aAncestorNode) {

		IsTag isTag = new IsTag();
		// The tag search is limited to the same single type, calculated member references, as the
		// reference searches.
		int[] nodeTypes = { OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };
		isTag.setNodeTypes(nodeTypes);

		aAncestorNode.getDescendantsForCondition(nodeCollection, isTag, false);
	}

	public static void getProjectedReferenceForDiffHierarchy(Collection<IXQEQueryNode> nodeCollection,
			AbstractMDXNode aAncestorNode, IHierarchy hierarchy) {

		// The condition gets the hierarchy and the ancestor, and it alone decides a match from
		// them.
		IsProjectedDescendantNonMeasureRefForDiffHierarchy isPrjRefForDiffHier = new IsProjectedDescendantNonMeasureRefForDiffHierarchy(
				hierarchy, aAncestorNode);
		int[] nodeTypes = { OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };
		isPrjRefForDiffHier.setNodeTypes(nodeTypes);

		aAncestorNode.getDescendantsForCondition(nodeCollection, isPrjRefForDiffHier, false);
	}

	public static void getProjectedDescendantMembers(Collection<IXQEQueryNode> nodeCollection, AbstractMDXSet ancestorSet) {

		// Fourteen member node types, from base members to parameter members, are searched as one
		// list by the general method below.
		int[] nodeTypes = { OLAPNodeTypeEnum.MDX_BASE_MEMBER, OLAPNodeTypeEnum.MDX_ANCESTOR, OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, OLAPNodeTypeEnum.MDX_COUSIN, OLAPNodeTypeEnum.MDX_CURRENTMEMBER, OLAPNodeTypeEnum.MDX_DEFAULTMEMBER, OLAPNodeTypeEnum.MDX_FIRSTLASTCHILD, OLAPNodeTypeEnum.MDX_LINKMEMBER, OLAPNodeTypeEnum.MDX_OPENINGCLOSINGPERIOD, OLAPNodeTypeEnum.MDX_PARALLELPERIOD, OLAPNodeTypeEnum.MDX_PARENT, OLAPNodeTypeEnum.MDX_RELATIVEMEMBER, OLAPNodeTypeEnum.MDX_TUPLEITEM, OLAPNodeTypeEnum.MDX_PARAMETER_MEMBER };

		getProjectedDescendantOfTypes(nodeCollection, ancestorSet, nodeTypes);
	}

	/**
	 * Used by getProjectedDescendantMembers; other callers may pass any array of node type codes.
	 */
	public static void getProjectedDescendantOfTypes(Collection<IXQEQueryNode> nodeCollection, AbstractMDXSet ancestorSet,
			int[] nodeTypes) {
		IsProjectedDescendant isProjectedDescendant = new IsProjectedDescendant(ancestorSet);
		isProjectedDescendant.setNodeTypes(nodeTypes);

		// The search starts at the set itself and passes true, unlike the node-based helpers
		// above.
		ancestorSet.getDescendantsForCondition(nodeCollection, isProjectedDescendant, true);
	}
}
