package com.norbevia.xqe.transformation.olap.list.context;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXNest;
import com.norbevia.xqe.ast.olap.MDXDefaultMember;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.List;

/**
 * Transformation shields the target CogMDXNest node from context that is inherited from
 * outer CogMDXNest nodes by adding MDXDefaultMember expressions to 
 * the context of its first operand. 
 * This transformation is applied only when the first operand 
 * of the target CogMDXNest node is context dependent on a hierarchy
 * projected by an outer CogMDXNest node, and that hierarchy is not
 * projected by the first outer CogMDXGroup node.
 *
 */
public final class SetCogMDXNestContextUsingDefaultMember 
	extends Transformation {

	/**
	 * Basic constructor that sets up the name, pass and type for this
	 * transformation.
	 */
	public SetCogMDXNestContextUsingDefaultMember() {
		mName = "Shield Context Dependent CogMDXNest Sets Using Default Member.";
		// Pass 11, together with the named-set alternative, so shielding is done before pass 12
		// turns the outermost nest into a group.
		mPassNumbers = new int[] { 11 };
		mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_NEST };
	}

	/**
	 * For every hierarchy projected by an outer CogMDXNest node on which 
	 * the first operand of the target CogMDXNest node is context dependent,
	 * add the default member of that hierarchy to the context of the 
	 * first operand.
	 *
	 * @param node The subject query node.
	 * @param environment A transformation environment where planning controls
	 * are stored.
	 */
	public void apply(final IXQEQueryNode node, 
			final PlanningEnvironment environment) {	
		IXQENodeFactory factory = environment.getNodeFactory();
		AbstractMDXSet targetSet = (AbstractMDXSet)node.getChild(0);
		// The list holds one hierarchy for each ancestor nest, taken from projected hierarchy 0 of
		// that nest's first operand, and may contain duplicates.
		List<IHierarchy> outerNestHierarchies = 
			SetCogMDXNestContextUsingNamedSet.getHierarchyiesOfOuterCogMDXNestNodes(
					(CogMDXNest)node);
		for (int i = 0; i < outerNestHierarchies.size(); i++) {
			// Get the hierarchy projected by the current outer CogMDXNest
			// node.  
			IHierarchy hierarchy = outerNestHierarchies.get(i);
			
			// A default-member context is added only for the outer hierarchies the operand depends
			// on; a duplicate hierarchy adds a second, equal context entry.
			if (targetSet.isContextDependent(hierarchy)) {
				MDXDefaultMember mdxDefaultMember = MDXBuilder
						.buildMDXDefaultMemberExpr(factory, hierarchy);
		
				MDXBuilder.insertTNodeAddMemberToContext(factory, targetSet,
						mdxDefaultMember);
			}
		}
		// Lock down query planning for nodes of type 1140
		environment.enableLockNodeQueryPlanning(OLAPNodeTypeEnum.TNODE_ADD_MEMBER_TO_CONTEXT_FOR_SET);
	}

	/**
	 * Check the for the following:
     * 1) Validate the child safeguards.
     * 2) The first operand is context dependent 
	 * 3) If there the are other outer CogMDXNest nodes.
	 * 4) If the hierarchy projected by this node is not one of the 
	 * hierarchies projected by any of the outer CogMDXNest nodes
	 * 5) If the first operand of this CogMDXNest is context dependent 
	 * on a hierarchy projected by an outer CogMDXNest node, and that
	 * hierarchy is not projected by the first outer CogMDXGroup node.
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
		// Check the safeguards 
		if (!node.validateChildCategories()) {
			traceNodeCondition(false, "The child categories of the target" 
					+ " CogMDXNest node are invalid.", trace);
			return false;
		}
		// Testing the operand for any context dependency first avoids building the ancestor
		// hierarchy lists when there is nothing to shield.
		if (!((AbstractMDXSet)node.getChild(0)).isContextDependent(true)) {
			traceNodeCondition(false, "The first operand" + 
					" of the CogMDXNest node is not context dependent.", trace);
			return false;
		}
		// Get the hierarchies of the outer CogMDXNest nodes
		List<IHierarchy> outerNestHierarchies = SetCogMDXNestContextUsingNamedSet
				.getHierarchyiesOfOuterCogMDXNestNodes(
						(CogMDXNest)node);
		// Bail out if current CogMDXNest is the only one.
		if (outerNestHierarchies.size() == 0) {
			traceNodeCondition(false, "The target CogMDXNest node is the outermost" +
					" CogMDXNest node.", trace);
			return false;
		}
		// Get the information for the current node
		// and the outer CogMDXGroup (if it exists)
		MDXHierInfo setHierInfo = (
				(AbstractMDXSet)node.getChild(0)).getHierarchyInfo();
		IHierarchy hierarchy = setHierInfo.getProjectedHierarchy(0);
		IHierarchy outerGroupHierarchy = 
			SetCogMDXNestContextUsingNamedSet
			.getHierarchyOfOuterCogMDXGroupNode((CogMDXNest)node);

		// Check if the projected hierarchy of the current CogMDXNest node 
		// is projected by any of the outer CogMDXNest nodes (not just 
		// the immediately embedding one).
		if (outerNestHierarchies.contains(hierarchy)) {
			traceNodeCondition(false, "The target CogMDXNest node is nested" 
					+ " under another CogMDXNest node that projects a set from"
					+ " the same hierarchy.  SetCogMDXNestContextUsingSetAlias"
					+ " or SetCogMDXNestContextUsingNamedSetshould be applied" 
					+ " instead.", trace);
			return false;
		}		
	
		// Otherwise start checking for other conditions
		boolean contextDependentOnOuterNestHierarchy = false;
		for (int i = 0; i < outerNestHierarchies.size(); i++) {
			// Get the hierarchy projected by the current outer CogMDXNest
			// node.  
			IHierarchy outerNestHierarchy = outerNestHierarchies.get(i);
	 	
			// Check if the first operand of the target CogMDXNest node 
			// is context dependent on the current outer CogMDXNest node.
			if (((AbstractMDXSet)node
					.getChild(0)).isContextDependent(outerNestHierarchy)) {
				// Dependency on the outer group's hierarchy rejects the node at once, even if
				// other outer hierarchies would qualify.
				if (outerGroupHierarchy != null && 
						outerGroupHierarchy.equals(outerNestHierarchy)) {
					// If it does - check if it's context dependent on 
					// the outer CogMDXNestNode that projects the same
					// hierarchy as the first ancestor CogMDXGroup node
					// If YES - then the transformation can't be used
					traceNodeCondition(false, "The target CogMDXNest node is" 
							+ " nested under a CogMDXNest node that projects a"
							+ " set from the same hierarchy as the outer" 
							+ " CogMDXGroup node, and the first operand of the"
							+ " target CogMDXNest node is context dependent on"
							+ " that hierarchy.  SetCogMDXNestContextUsingSetAlias"
							+ " should be applied instead.", trace);
					return false;
				}
				// If it's context dependent on an outer CogMDXNest node
				// then we have what is sought
				contextDependentOnOuterNestHierarchy = true;							
				// With no outer group, one match is enough; otherwise the loop continues so that a
				// later match on the group hierarchy can still reject.
				if(outerGroupHierarchy == null)
					break;
			}
		}
		if (contextDependentOnOuterNestHierarchy) {
			traceNodeCondition(true, "The first operand of the target CogMDXNest" 
					+ " node is context dependent on the hierarchy projected by"
					+ " at least one of the outer CogMDXNest nodes, and that"
					+ " hierarchy is not projected by the first outer"
					+ " CogMDXGroup node (if present).", trace); 
					return true;
		} else {
			traceNodeCondition(false, "The first operand of the target" 
					+ " CogMDXNest node is either not context dependent on"
					+ " any of the of the hierarchies projected by the outer"
					+ " CogMDXNest nodes, or is it, but the hierarchy is also"
					+ " projected"
					+ "by the first outer CogMDXGroup node.", trace);
			return false;
		}
	}
}
