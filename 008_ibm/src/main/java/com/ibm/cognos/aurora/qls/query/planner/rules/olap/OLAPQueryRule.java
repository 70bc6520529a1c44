package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.cognos.aurora.api.exception.CoreMessageKeys;
import com.ibm.cognos.aurora.api.model.EDataSourceType;
import com.ibm.cognos.aurora.api.model.IHierarchy;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.rules.AbstractRule;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.query.planner.BoundPhysicalModel;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.BaseHierarchy;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXComparisonOperator;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

import java.util.ArrayList;
import java.util.List;

/** 
 * Base class for transformations used in the QLS OLAP planner.
 * 
 * The child classes implement all the transformation steps required to 
 * build an MDX (physical) AST from the query specification (logical) AST. 
 */
abstract public class OLAPQueryRule extends AbstractRule {
    
	/**
	 * Gets the physical model for the specified node.
	 * 
	 * @param node
	 * @return the physical model bound to the node's view or query
	 */
	static public IPhysicalModel getPhysicalModel(IXQEQueryNode node) {
		BoundPhysicalModel boundModelNode;
		// View and MDX query nodes carry the bound model as a direct child; any other node must
		// look it up through an ancestor.
		if (node.isOfTypes(new int[] {QueryNodeTypeEnum.VIEWSPEC, QueryNodeTypeEnum.MDX_QUERY}))	{
			// bound physical model child
			boundModelNode = (BoundPhysicalModel)node.getFirstChildByType(QueryNodeTypeEnum.BOUND_PHYSICAL_MODEL);
		} else {
			// The first element returned is used, so the result depends on the ancestor order that
			// getAncestorsOfTypes gives.
			IXQEQueryNode[] commonAncestors = node.getAncestorsOfTypes(new int[] {QueryNodeTypeEnum.VIEWSPEC, QueryNodeTypeEnum.MDX_QUERY, QueryNodeTypeEnum.SQLSELECT});
			if (commonAncestors.length == 0)
			{
				throw new QLSRuntimeException(CoreMessageKeys.GEN_FoundInternalErrorParam, "Cannot find ancestors of type QueryNodeTypeEnum.VIEWSPEC or QueryNodeTypeEnum.MDX_QUERY.");
			}
			boundModelNode = (BoundPhysicalModel)commonAncestors[0].getFirstChildByType(QueryNodeTypeEnum.BOUND_PHYSICAL_MODEL);
		}
		// Reached when the view or query node has no child of type 24, or when that child does not
		// exist under the chosen ancestor.
		if (null == boundModelNode)
		{
			throw new QLSRuntimeException(CoreMessageKeys.GEN_FoundInternalErrorParam, "Cannot find node of type QueryNodeTypeEnum.BOUND_PHYSICAL_MODEL.");
		}
		return boundModelNode.getPhysicalModel();
	}
	
	/**
	 * Throws, through getPhysicalModel, if the node has no bound model, so every rule that calls
	 * this requires a node inside a view or MDX query.
	 */
	static public boolean hasOLAPDataSource(IXQEQueryNode node) {
		return EDataSourceType.DIMENSIONAL == getPhysicalModel(node).getDataSource().getType();
	}

	/**
	 * Wrap all selections or all sets with the given replacement node and re-attach the 
	 * resulting node into the query specification tree.
	 * 
	 * @param currentNode
	 * @param replacementNode
	 * @param nodeFactory
	 */
	protected void wrapSetsOrSelections(
			IXQEQueryNode currentNode, 
			IXQEQueryNode replacementNode,
			final XQENodeFactory nodeFactory) {
		// The position is taken within the direct parent, but the children moved below come from
		// the spec ancestor; both are assumed to be the same node.
		int nodePosition = currentNode.getParent().getPositionOfChild(currentNode);
		IXQEQueryNode spec = getSpec(currentNode);
		// With nothing before the node there is nothing to wrap, so position 0 is treated as an
		// illegal state.
		if(nodePosition == 0) {
			throw new IllegalStateException();
		} else {
			// The children are captured before the exchange, so indexes below nodePosition still
			// refer to the preceding siblings.
			final IXQEQueryNode[] children = spec.getChildren();
			currentNode.exchange(replacementNode);
			// set node
			final IXQEQueryNode aSet = nodeFactory.createNode(QueryNodeTypeEnum.MDX_SET);
			for(int i=0; i < nodePosition; i++)
			{
				// Example: with the node at position 2, children 0 and 1 move into the new set, in
				// order.
				children[i].move(aSet);
			}
			replacementNode.addChild(aSet);
		}
	}

	/**
	 * @param currentNode
	 *            find the set specification ancestor, or if not
	 *            present the axis specification ancestor
	 * @return specNode
	 */
	protected IXQEQueryNode getSpec(final IXQEQueryNode currentNode) {
		// The set specification is preferred; the axis specification is used only when there is
		// none, and the result is null when neither exists.
		IXQEQueryNode spec = currentNode.getAncestorOfType(QueryNodeTypeEnum.SETSPEC);
		if(spec == null)
		{
			spec = currentNode.getAncestorOfType(QueryNodeTypeEnum.AXISSPEC);
		}
		return spec;
	}

	/**
	 * Wrap all selections in the current selection specification with a replacement node.
	 * The current selection node is exchanged for the new replacement node.
	 * The selection actions appearing before the current selection are moved under a newly created
	 * Set which is then added as a child to the replacement node.
	 * 
	 * @param currentNode
	 * @param replacementNode
	 * @param nodeFactory
	 */
	protected void wrapCurrentSelection(
			IXQEQueryNode currentNode, 
			IXQEQueryNode replacementNode,
			final XQENodeFactory nodeFactory) {
		int nodePosition = currentNode.getParent().getPositionOfChild(currentNode);
		IXQEQueryNode selectionSpec = currentNode.getAncestorOfType(QueryNodeTypeEnum.SELECTIONSPEC);
		
		// If at the beginning of the selections, add in the default (Select All) action
		// so that the replacement node will have a set as the first child.  This is done
		// before the current selection is exchanged for the replacement node.
		if (nodePosition == 0) {
			// Without this, position 0 would leave the replacement with an empty set as its input.
			IXQEQueryNode selectAllAction = nodeFactory.createNode(QueryNodeTypeEnum.SELECTION_ACTION_ALL);
			selectionSpec.addChild(selectAllAction, 0);
			// The current node shifted right by one, so the select-all action is included in the
			// moved range.
			nodePosition += 1;
		}

		currentNode.exchange(replacementNode);
		final IXQEQueryNode aSet = nodeFactory.createNode(QueryNodeTypeEnum.MDX_SET);
		// Read after the exchange, so index nodePosition is now the replacement node and is not
		// moved.
		final IXQEQueryNode[] children = selectionSpec.getChildren();
		for(int i=0; i < nodePosition; i++)
		{
			children[i].move(aSet);
		}
		replacementNode.addChild(aSet);
	}	

	/**
	 * Replace the current selection with a replacement node.
	 * The current selection node is exchanged for the new node and
	 * all the nodes before the current node are detached and thrown away.
	 * 
	 * @param currentNode
	 * @param replacementNode
	 * @param nodeFactory
	 */
	protected void replaceCurrentSelection(
			IXQEQueryNode currentNode, 
			IXQEQueryNode replacementNode,
			final XQENodeFactory nodeFactory) {
		// Assumes the direct parent is the selection specification, so positions match the
		// children array.
		int nodePosition = currentNode.getParent().getPositionOfChild(currentNode);
		IXQEQueryNode selectionSpec = currentNode.getAncestorOfType(QueryNodeTypeEnum.SELECTIONSPEC);
		// Captured before detaching, because detach shifts the live child positions.
		final IXQEQueryNode[] children = selectionSpec.getChildren();
		currentNode.exchange(replacementNode);
		for(int i=0; i < nodePosition; i++)
		{
			IXQEQueryNode oldNode = children[i];
			oldNode.detach();
		}
	}	

	/**
	 * Remove all child nodes up to the given index from the given node
	 * 
	 * @param aNode
	 * @param position
	 */
	protected void removeAllChildNodesBefore(final IXQEQueryNode aNode, int position)
	{
		// Children are collected first, because detaching while indexing would shift later
		// children into lower positions. A position past the child count depends on what getChild
		// returns.
		List<IXQEQueryNode> nodesToRemove = new ArrayList<IXQEQueryNode>();
		for (int j = 0; j < position; j++) {
			nodesToRemove.add(aNode.getChild(j));
		}
		for (IXQEQueryNode childNode : nodesToRemove) {
			childNode.detach();
		}
	}

	/**
	 * Generic way of creating a comparison expression node
	 * 
	 * @param operator
	 * @param nodeFactory
	 * @param leftSide
	 * @param rightSide
	 * @return the comparison operator node
	 */
	protected IXQEQueryNode generateComparisonExpression(int operator, XQENodeFactory nodeFactory, IXQEQueryNode leftSide, IXQEQueryNode rightSide)
	{
		// The node of type 2038 must be an MDXComparisonOperator or this cast throws; the left
		// operand is added first, so operand order is kept.
		MDXComparisonOperator operatorNode = (MDXComparisonOperator)nodeFactory.createNode(QueryNodeTypeEnum.MDX_COMPARISONOPERATOR);
		operatorNode.setOperatorType(operator);
		operatorNode.addChild(leftSide);
		operatorNode.addChild(rightSide);
		return operatorNode;
	}

	/**
	 * Build an MDX currentMember expression for accessing the current member
	 * of the specified hierarchy.
	 * 
	 * @param factory
	 * @param hierarchy
	 * @return the currentMember expression node
	 */
	protected IXQEQueryNode buildMDXCurrentMemberExpr(XQENodeFactory factory, IHierarchy hierarchy ) {
		IXQEQueryNode mdxCurrentMember = factory.createNode(QueryNodeTypeEnum.MDX_CURRENTMEMBER);
	    BaseHierarchy baseHierarchy = (BaseHierarchy) factory.createNode(QueryNodeTypeEnum.MDX_BASE_HIERARCHY);
	    // Marks the hierarchy so that ProjectMembersForMDXBaseLevelOrHierarchy does not wrap it in
	    // a members node.
	    baseHierarchy.setPropertyValue(ProjectMembersForMDXBaseLevelOrHierarchy.SUPPRESS_MEMBERS_PROJECTION,
	    		Boolean.TRUE);
	    baseHierarchy.setHierarchyUniqueName(hierarchy.getUniqueName());
	    mdxCurrentMember.addChild(baseHierarchy);
	    return mdxCurrentMember;
	}
	
}
