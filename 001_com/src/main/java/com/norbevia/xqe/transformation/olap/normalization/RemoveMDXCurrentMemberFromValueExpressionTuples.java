package com.norbevia.xqe.transformation.olap.normalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.CogMDXCompleteTuple;
import com.norbevia.xqe.ast.olap.MDXCurrentMember;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Removes MDXCurrentMember nodes from MDXTuple nodes used as value expressions.
 * 
 * The MDXCurrentMember node can be removed when its tuple has other child nodes,
 * or when the tuple is used under a member function or a top count set function.
 * If the tuple is left without children, the node containing it is detached as well.
 */
public final class RemoveMDXCurrentMemberFromValueExpressionTuples extends Transformation
{
	public RemoveMDXCurrentMemberFromValueExpressionTuples()
	{
		mName = "Remove MDXCurrentMember From Value Expression Tuples";
		mPassNumbers = new int[] {5, 20};
		mTypes = new int[] { OLAPNodeTypeEnum.MDX_CURRENTMEMBER };
	}

  public void apply(IXQEQueryNode node, PlanningEnvironment env)
  {
		IXQEQueryNode parent = node.getParent();
		
		// Type 1099 is the CogMDXCompleteTuple case; the hierarchy has to be recorded before
		// detaching, because afterwards the node is no longer under that tuple.
		if (parent.getType() == OLAPNodeTypeEnum.COGMDX_COMPLETE_TUPLE)
		{
			// Record the MDXCurrentMember's hierarchy on the
			// CogMDXCompleteTuple before removing the node.
			IHierarchy hier = ((MDXCurrentMember)node).getHierarchy();
			((CogMDXCompleteTuple)parent).addCurrentMemberHierarchy(hier);
		}
		
		// The MDXCurrentMember node is always removed; if its tuple becomes empty,
		// the node holding the tuple is detached from its own parent.
		
		node.detach();

		// An emptied tuple cannot stand alone, so the grandparent (type 1059 per nodeCondition) is
		// removed from its parent along with the tuple.
		if (parent.getNumberChildren() == 0)
		{
			IXQEQueryNode grandparent = parent.getParent();
			IXQEQueryNode greatgrandparent = parent.getParent().getParent();
			
			greatgrandparent.detachChild(grandparent);
		}
  }
  
  /**
   * msgStr may be null; messages are built only when it is given, which keeps tracing cost away
   * when trace is off.
   */
  public static boolean nodeCondition(MDXCurrentMember node, StringBuilder msgStr)
  {
		if (node.getParent().isOfCategory(OLAPNodeTypeEnum.MDX_TUPLE) &&
			((MDXTuple) node.getParent()).isValueExpressionOperand() &&
			(node.getParent().getParent().getType() == OLAPNodeTypeEnum.MDX_VALUE))
		{
			IXQEQueryNode greatGrandparent = node.getParent().getParent().getParent();
			
			if (!greatGrandparent.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE))
			{
				if (msgStr != null)
				{
					msgStr.append("The great-grandparent node of the target MDXCurrentMember node is not an AbstractMDXNode node.");
				}
				return false;
			}
			else if (((AbstractMDXNode)greatGrandparent).isTransformationNode())
			{
				if (msgStr != null)
				{
					msgStr.append("The great-grandparent node of the target MDXCurrentMember node is a transformation node which must be resolved before this transformation can be applied.");
				}
				return false;
			}
			else if ((greatGrandparent.isOfCategory(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION)) ||
					(greatGrandparent.getType() == OLAPNodeTypeEnum.COGMDX_AGGREGATE))
			{
				if (msgStr != null)
				{
					msgStr.append("The target MDXCurrentMember node is the child of an MDXTuple node which is used as a value expression and is the child of an MDXSummaryFunction node, so it can be removed.");
				}
				return true;
			}
			else if (node.getParent().getNumberChildren() > 1)
			{
				if (msgStr != null)
				{
					msgStr.append("The target MDXCurrentMember node is the child of an MDXTuple node which is used as a value expression and has multiple child nodes, so it can be removed.");
				}
				return true;
			}
			else
			{
				if (msgStr != null)
				{
					msgStr.append("The target MDXCurrentMember node is used in a value expression, however it is the only child of an MDXTuple node that cannot be removed.");
				}
				return false;
			}
		}
		else
		{
			if (msgStr != null)
			{
				msgStr.append("The target MDXCurrentMember node is not used in a value expression context.");
			}
			return false;
		}
  }

	public boolean passesNodeCondition(IXQEQueryNode queryNode, PlanningEnvironment env)
	{
		final XQETrace trace = env.getTrace();
		// The message buffer is allocated only when the trace level is nonzero.
		StringBuilder errorMsg = null;
		
		if (trace.getTraceLevel() != 0)
		{
			errorMsg = new StringBuilder();
		}
		
		boolean status = nodeCondition((MDXCurrentMember)queryNode, errorMsg);
		String traceMsg = null;
		
		if (errorMsg != null)
		{
			traceMsg = errorMsg.toString();
		}
		
    traceQueryCondition(status, traceMsg, trace);
		return status;
	}
}
