package com.norbevia.xqe.transformation.olap.sort;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeSort;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation will store the id of the TNodeSort's direct child group.
 */
public class RememberChildGroupId extends Transformation
{
	/**
	 * Runs only in pass 12 and only on nodes of type 1117, the type cast to TNodeSort in apply.
	 */
	public RememberChildGroupId()
	{
		mName = "Remember Child Group Id"; //$NON-NLS-1$
		mPassNumbers = new int[] {12};
		mTypes = new int[] {OLAPNodeTypeEnum.TNODE_SORT};
	}

	/**
	 * apply this transformation
	 */
	@Override
	public void apply(IXQEQueryNode targetNode, PlanningEnvironment env)
	{
		((TNodeSort)targetNode).setGroupId(targetNode.getChild(0).getId());
	}

	/**
	 * checks the child of the TNodeSort is a group and the group id is not set yet
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode targetNode, PlanningEnvironment env)
	{
		XQETrace trace = env.getTrace();

		// Child 0 must be of type 1027; apply stores that child's id and nothing else.
		if (targetNode.getChild(0).getType() != OLAPNodeTypeEnum.COGMDX_GROUP) {
			traceNodeCondition(false, "My child is not a group.", trace); //$NON-NLS-1$
			return false;
		}

		// A non-null group id means this transformation already ran on the node, so it is not
		// applied again.
		if (((TNodeSort)targetNode).getGroupId()!=null) {
			traceNodeCondition(false, "The Group Id has been set.", trace); //$NON-NLS-1$
			return false;
		}

		traceNodeCondition(true, "My child is a Group.", trace); //$NON-NLS-1$
		return true;
	}
}
