package com.norbevia.xqe.transformation.olap.list.context;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXNest;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.optimization.namedsets.RemoveNamedSetWithEmptySetOrSingleMemberSetDefinition;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Transformation shields the target CogMDXNest node from context that is inherited from
 * outer CogMDXNest nodes by creating a named set for the first operand of
 * the target CogMDXNest node.  The transformation is applied only 
 * if the first operand of the target CogMDXNest node is context dependent 
 * on a hierarchy projected by an outer CogMDXNest node, and the target
 * node is not a descendant of a CogMDXGroup node.
 *
 */
public final class SetCogMDXNestContextUsingNamedSet 
	extends Transformation {

	/**
	 * Basic constructor that sets up the name, pass and type for this
	 * transformation.
	 */
	public SetCogMDXNestContextUsingNamedSet() {
		mName = "Create Named Sets For CogMDXNest Operands.";
		mPassNumbers = new int[] { 11 };
		mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_NEST };
	}

	/**
	 * Replace the first operand of the CogMDXNest node with a MDXNamedSet
	 * node that uses it as its definition.
	 *
	 * @param node The subject query node.
	 * @param environment A transformation environment where planning controls
	 * are stored.
	 */
	public void apply(final IXQEQueryNode node, 
			final PlanningEnvironment environment) {	
		IXQENodeFactory factory = environment.getNodeFactory();
		MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(
				OLAPNodeTypeEnum.MDX_QUERY);
		AbstractMDXSet definition = (AbstractMDXSet)node.getChild(0);
		int pos = node.getPositionOfChild(definition);
		// The position is taken before detaching so that the named set replaces the operand in the
		// same child slot.
		node.detachChild(definition);
		
		// Create a named set with no literal name
		node.addChild(MDXBuilder.buildMDXNamedSet(factory, mdxQuery, 
				"", definition), pos);
	}

	/**
	 * Check the for the following:
	 * 1) If this node is the outermost CogMDXNestNode.
     * 2) If an ancestor is a CogMDXGroup node.
	 * 3) If the first operand of the CogMDXNest node is an empty MDXSet
	 * or an MDXSet that projects a single member.
	 * 4) If the first operand projects a hierarchy that is also projected
	 * by an outer CogMDXNest node and is context dependent on it.
	 * 5) If the first operand is context dependent at all.
	 *
	 * @param node The subject query node.
	 * @param environment A transformation environment where planning controls
	 * are stored.
	 * @return A truth value indicating whether the current node can be
	 * transformed.
	 */
	public boolean passesNodeCondition(final IXQEQueryNode node, 
			final PlanningEnvironment environment) {
		// Development controls
		XQETrace trace = environment.getTrace();

		List<IHierarchy> outerNestHierarchies = getHierarchyiesOfOuterCogMDXNestNodes(
				(CogMDXNest)node);
		
		// Bail out if there are no outer CogMDXNest nodes
		if (outerNestHierarchies.size() == 0) {
			traceNodeCondition(false, "The target CogMDXNest node is the outermost" +
					" CogMDXNest node.", trace);
			return false;
		}

		// Get the hierarchy projected by the outer CogMDXGroup node
		IHierarchy outerGroupHierarchy = getHierarchyOfOuterCogMDXGroupNode(
						(CogMDXNest)node);
		// Any CogMDXGroup ancestor rules this out, so the group hierarchy tested in the loop
		// further down is always null there.
		if (outerGroupHierarchy != null) {
			StringBuilder strBuff = new StringBuilder("This transformation" 
					+ " is not applicable to CogMDXNest nodes that are");
			strBuff.append(" descendants of a CogMDXGroup node.");
			strBuff.append(" SetCogMDXNestContextUsingSetAlias should be" 
					+ " applied instead.");
			traceNodeCondition(false, strBuff.toString(), trace);
			return false;
		}
		
		AbstractMDXSet set = (AbstractMDXSet)node.getChild(0);
		// Check if it's an empty MDXSet or MDXSet that projects only 
	    //a single member.		
		if (set.getType() == OLAPNodeTypeEnum.MDX_SET) {
			boolean status = RemoveNamedSetWithEmptySetOrSingleMemberSetDefinition
				.nodeCondition((MDXSet)node.getChild(0));
			if (status) {
				traceNodeCondition(false, "The first set operand of the CogMDXNest node" 
						+ " is an empty MDXSet node or an MDXSet node that" 
						+ " projects a single member.", trace);
				return false;
			}
		}
		MDXHierInfo setHierInfo = set.getHierarchyInfo();
		IHierarchy hierarchy = setHierInfo.getProjectedHierarchy(0);

		// Check if projected hierarchy of the current CogMDXNode is 
		// projected by any of the outer CogMDXNodes
		if (outerNestHierarchies.contains(hierarchy) && 
				(set.isContextDependent(hierarchy) 
						|| containsFilteredContextDependentExpr(set))) {
			traceNodeCondition(true, "The first set operand of the CogMDXNest node is" 
					+ " context dependent on the hierarchy that it projects, " 
					+ "and the node is nested under another CogMDXNest node that" 
					+ " projects a set from the same hierarchy.", trace);
			return true;
		}	

		// Make sure that the first operand of the current CogMDXNest node is
		// context dependent on some hierarchies in the MDXQuery
		if (!set.isContextDependent(true)) {
			traceNodeCondition(false, "The first operand of the CogMDXNest node is not" 
					+ " context dependent on any of the hierarchies referenced" 
					+ " in the MDXQuery.", trace);
			return false;
		}	

		// Otherwise start checking for other conditions
		for (int i = 0; i < outerNestHierarchies.size(); i++) {
			// Get the hierarchy projected by the current outer CogMDXNest 
			// node.  
			IHierarchy outerNestHierarchy = outerNestHierarchies.get(i);
			
			// Check if the first operand of the target CogMDXNest node 
			// is context dependent on the current outer CogMDXNest 
			// node.  If it does - is it context dependent on the outer CogMDXNestNode
			// that projects the same hierarchy as the first ancestor CogMDXGroup node
			// If YES - then we have what is sought.
			if (outerGroupHierarchy == outerNestHierarchy && 
					set.isContextDependent(outerNestHierarchy)) {
						traceNodeCondition(true, "The target CogMDXNest node is nested" 
							+ " under a CogMDXNest node that projects a" 
							+ " set from the same hierarchy as the outer" 
							+ " CogMDXGroup node, and the first operand of the" 
							+ " target CogMDXNest node is context dependent on" 
							+ " that hierarchy.", trace);
						return true;
				} 
		}

		traceNodeCondition(false, "The first operand of the target CogMDXNest" 
				+ " node is either not context dependent, or" 
				+ "the context can be restricted using either" 
				+ " SetCogMDXNestContextUsingDefaultMember.", trace);
		return false;
	}

	/**
	 * Get the hierarchy that is projected by the outer CogMDXGroup node
	 * 
	 * @param node The subject query node.
	 * @return The projected hierarchy, or null if there is no outer
	 * CogMDXGroup node.
     */
	protected static IHierarchy getHierarchyOfOuterCogMDXGroupNode(CogMDXNest node) {
		CogMDXGroup cogMDXGroup = (CogMDXGroup)node.getAncestorOfType(
				OLAPNodeTypeEnum.COGMDX_GROUP);
		if (cogMDXGroup != null) {
			MDXHierInfo hierInfo = ((AbstractMDXSet)cogMDXGroup.
					getChild(0)).getHierarchyInfo();
			// Only the nearest CogMDXGroup ancestor is used, and only its first projected
			// hierarchy.
			return hierInfo.getProjectedHierarchy(0);
		}
		return null;
	}
	
	/**
	 * Get the hierarchies that are projected by the outer CogMDXNest nodes
	 * 
	 * @param node The subject query node.
	 * @return The hierarchies projected by the first operands of the
	 * ancestor CogMDXNest nodes.
     */
	protected static List<IHierarchy> getHierarchyiesOfOuterCogMDXNestNodes(
			CogMDXNest node) {
		List<IHierarchy> result = new ArrayList<IHierarchy>();
		IXQEQueryNode[] ancestorCogMDXNestNodes = node.getAncestorsOfType(
				OLAPNodeTypeEnum.COGMDX_NEST);
		
		for (int i = 0; i < ancestorCogMDXNestNodes.length; i++) {
			AbstractMDXSet set = (AbstractMDXSet)ancestorCogMDXNestNodes[i]
				.getChild(0);
			MDXHierInfo hierInfo = set.getHierarchyInfo();
			// One entry is added for each ancestor nest, in the order given by getAncestorsOfType;
			// an empty list means the node is the outermost nest.
			result.add(hierInfo.getProjectedHierarchy(0));
		}
		return result;
	}

	/**
	 * Check whether the current node contains a filtering operator
	 * among its projected descendant sets.
	 * 
	 * @param set The current set we are checking whether it 
	 * contains filtering descendants.
	 * @return true if such a descendant exists.
	 */
	protected static boolean containsFilteredContextDependentExpr(
			AbstractMDXSet set) {
		List<IXQEQueryNode> descendantSets = set.getDescendantsOfCategory(
				OLAPNodeTypeEnum.ABSTRACT_MDX_SET, true);
		for (IXQEQueryNode descendant : descendantSets) {
			AbstractMDXSet filteringSet = (AbstractMDXSet)descendant;
			if (filteringSet.isFilteringOperator(false) && 
				set.isProjectedDescendant(filteringSet)) {
				return true; 
			}
		}
		return false;
	}
}
