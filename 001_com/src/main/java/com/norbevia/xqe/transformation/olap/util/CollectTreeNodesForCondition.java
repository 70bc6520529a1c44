package com.norbevia.xqe.transformation.olap.util;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.transformation.olap.util.NodeConditions.IsProjectedDescendant;
import com.norbevia.xqe.transformation.olap.util.NodeConditions.IsProjectedDescendantNonMeasureRefForDiffHierarchy;
import com.norbevia.xqe.transformation.olap.util.NodeConditions.IsProjectedDescendantRefOfDefinition;
import com.norbevia.xqe.transformation.olap.util.NodeConditions.IsReferenceOfDefinition;
import com.norbevia.xqe.transformation.olap.util.NodeConditions.IsTag;

import java.util.Collection;

/**
 * Each method adds the matching descendants of the given ancestor to nodeCollection and does not
 * clear the collection first.
 */
public final class CollectTreeNodesForCondition {

	public static void getProjectedReferenceForDefinition(Collection<IXQEQueryNode> nodeCollection,
			AbstractMDXNode aAncestorNode, MDXCalculatedMemberDefinition aCalcDefinition) {

		IsProjectedDescendantRefOfDefinition isPrjRefOfDefition = new IsProjectedDescendantRefOfDefinition(
				aCalcDefinition, aAncestorNode);
		// Only calc member reference nodes of type 1013 are tested against the condition.
		int[] nodeTypes = { 1013 };
		isPrjRefOfDefition.setNodeTypes(nodeTypes);

		aAncestorNode.getDescendantsForCondition(nodeCollection, isPrjRefOfDefition, false);
	}

	public static void getReferenceForDefinition(Collection<IXQEQueryNode> nodeCollection,
			AbstractMDXNode aAncestorNode, MDXCalculatedMemberDefinition aCalcDefinition) {

		IsReferenceOfDefinition isRefOfDefinition = new IsReferenceOfDefinition(aCalcDefinition);
		int[] nodeTypes = { 1013 };
		isRefOfDefinition.setNodeTypes(nodeTypes);

		aAncestorNode.getDescendantsForCondition(nodeCollection, isRefOfDefinition, false);
	}

	public static void getDescendantTags(Collection<IXQEQueryNode> nodeCollection, AbstractMDXNode aAncestorNode) {

		IsTag isTag = new IsTag();
		int[] nodeTypes = { 1013 };
		isTag.setNodeTypes(nodeTypes);

		aAncestorNode.getDescendantsForCondition(nodeCollection, isTag, false);
	}

	public static void getProjectedReferenceForDiffHierarchy(Collection<IXQEQueryNode> nodeCollection,
			AbstractMDXNode aAncestorNode, IHierarchy hierarchy) {

		IsProjectedDescendantNonMeasureRefForDiffHierarchy isPrjRefForDiffHier = new IsProjectedDescendantNonMeasureRefForDiffHierarchy(
				hierarchy, aAncestorNode);
		int[] nodeTypes = { 1013 };
		isPrjRefForDiffHier.setNodeTypes(nodeTypes);

		aAncestorNode.getDescendantsForCondition(nodeCollection, isPrjRefForDiffHier, false);
	}

	public static void getProjectedDescendantMembers(Collection<IXQEQueryNode> nodeCollection, AbstractMDXSet ancestorSet) {

		// This list decides which member-like node types count as projected members; a type left
		// out of it is never collected.
		int[] nodeTypes = { 1067, 1043, 1013, 1047, 1076, 1077, 1035, 1157, 1050, 1049, 1046, 1034, 1055, 1129 };

		getProjectedDescendantOfTypes(nodeCollection, ancestorSet, nodeTypes);
	}

	public static void getProjectedDescendantOfTypes(Collection<IXQEQueryNode> nodeCollection, AbstractMDXSet ancestorSet,
			int[] nodeTypes) {
		IsProjectedDescendant isProjectedDescendant = new IsProjectedDescendant(ancestorSet);
		isProjectedDescendant.setNodeTypes(nodeTypes);

		// This passes true where the other methods pass false, so the traversal runs with that
		// flag set.
		ancestorSet.getDescendantsForCondition(nodeCollection, isProjectedDescendant, true);
	}
}
