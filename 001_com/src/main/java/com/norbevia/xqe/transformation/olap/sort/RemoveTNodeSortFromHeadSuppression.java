/*
 * Drops a sort that sits directly under a count's head-tail function. passesNodeCondition first
 * rejects the sort if any of its sort items meets
 * ConvertValueSortItemInNonDetailGroup.nodeCondition. It then requires the sort to be the only
 * child of an MDX_HEADTAIL_FUNCTION whose parent is an MDX_COUNT. apply then removes the sort
 * items and either takes the sort out of the tree or replaces it with a crossjoin of its two sets.
 */
package com.norbevia.xqe.transformation.olap.sort;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public final class RemoveTNodeSortFromHeadSuppression extends Transformation
{

	public RemoveTNodeSortFromHeadSuppression()
	{
		mName = "Remove TNodeSort from head suppression count."; //$NON-NLS-1$
		mPassNumbers = new int[] {19};
		mTypes = new int[] {OLAPNodeTypeEnum.TNODE_SORT};
	}

	@Override
	public void apply(IXQEQueryNode targetNode, PlanningEnvironment env)
	{
		IXQENodeFactory nodeFactory = env.getNodeFactory();
		// Two children means one set at index 0 and the sort items at 1; otherwise two sets are
		// expected at 0 and 1, with the sort items at 2.
		if (targetNode.getNumberChildren() == 2) {
			// one set and the sort items: drop the sort items and the sort
			IXQEQueryNode sortItems = targetNode.detachChild(1);
			sortItems.detach();
			targetNode.extract();
		} else {
			// two sets and the sort items: replace the sort by a crossjoin of the two sets
			IXQEQueryNode head = targetNode.getParent();
			IXQEQueryNode sortItems = targetNode.detachChild(2);
			sortItems.detach();
			AbstractMDXSet crossjoin = (AbstractMDXSet)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);
			crossjoin.addChild(targetNode.detachChild(0));
			// Index 0 again, because detaching the first set shifts the second set down into index
			// 0.
			crossjoin.addChild(targetNode.detachChild(0));
			head.exchangeChildNode(targetNode, crossjoin);
			targetNode.detach();
		}	
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode targetNode, PlanningEnvironment env)
	{
		XQETrace trace = env.getTrace();
		IXQEQueryNode[] tsortitems = targetNode.getChildrenOfType(OLAPNodeTypeEnum.TNODE_SORTITEM);
		
		for (int i=0; i<tsortitems.length; i++) {
			if (ConvertValueSortItemInNonDetailGroup.nodeCondition(tsortitems[i], null)) {
				traceNodeCondition(false, "TNodeSortItems are invalid.", trace);
				return false;				
			}
		}

		// The null checks guard each step up the tree before the parent and grandparent types are
		// read.
		if (targetNode.getParent() == null || targetNode.getParent().getType() != OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION || targetNode.getParent().getNumberChildren() != 1
				|| targetNode.getParent().getParent() == null || targetNode.getParent().getParent().getType() != OLAPNodeTypeEnum.MDX_COUNT) {
			traceNodeCondition(false, "The TNodeSort is not under a head suppression count", trace); //$NON-NLS-1$
			return false;
		}

		traceNodeCondition(true, "The TNodeSort is under a head suppression count", trace); //$NON-NLS-1$
		return true;
	}
}
