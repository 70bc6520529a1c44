/*
 * Base for OLAP rules that act on context nodes. Its condition rejects nodes that have no OLAP
 * source or are not of the context category. It then validates the context, and a violation throws
 * instead of returning false. Subclasses call it first and add their own checks, as
 * AddDefaultMeasureToContext does. constructContextTuple turns a context, plus any default measure
 * set on it, into an MDX tuple of base-member nodes for subclasses to use.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.cognos.aurora.api.exception.CoreMessageKeys;
import com.ibm.cognos.aurora.api.exception.LocalizedRuntimeException;
import com.ibm.cognos.aurora.api.model.IHierarchy;
import com.ibm.cognos.aurora.api.model.IMember;
import com.ibm.cognos.aurora.api.query.queryspec.ISelectionSpecification;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.IContext;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.qls.exception.QLSMessageKeys;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.BaseMember;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXTuple;

import java.util.ArrayList;
import java.util.List;

public abstract class ContextDependentRule extends OLAPQueryRule
{

	public ContextDependentRule()
	{
		super();
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();

		if (!hasOLAPDataSource(node))
		{
			traceNodeCondition(false, "Node is not associated with an OLAP data source.", trace);
			return false;
		}

		if (!node.isOfCategory(QueryNodeTypeEnum.CATEGORY_CONTEXT))
		{
			traceNodeCondition(false, "Node is not of category \"Context\".", trace);
			return false;
		}

		IContext contextNode = (IContext) node;
		// Validation runs inside the condition check, so a malformed context fails before any
		// subclass condition or apply step runs.
		validateContext(node, contextNode.getContext(), getSpec(node).getDescendantsOfType(QueryNodeTypeEnum.SELECTIONSPEC, false));

		return true;
	}

	/**
	 * Builds the tuple from the context members in order and appends the default measure last. For
	 * context [m1, m2] with default measure d, the result is (m1, m2, d), with d flagged as a
	 * measure. A node that is not an IContext gets an IllegalStateException.
	 */
	protected MDXTuple constructContextTuple(IXQEQueryNode node, XQENodeFactory nodeFactory)
	{
		IMember[] context = null;
		IContext contextNode = null;
		if (node instanceof IContext)
		{
			contextNode = (IContext) node;
			context = contextNode.getContext();
		}

		MDXTuple mdxTuple = (MDXTuple) nodeFactory.createNode(QueryNodeTypeEnum.MDX_TUPLE, node);
		if (context != null)
		{
			for (IMember member : context)
			{
				String mun = member.getUniqueName();
				BaseMember baseMember = (BaseMember) nodeFactory.createNode(QueryNodeTypeEnum.MDX_BASE_MEMBER, node);
				baseMember.setMemberUniqueName(mun);
				// The measure flag follows whether the member's hierarchy is a values hierarchy.
				baseMember.setMeasure(member.getHierarchy().isValues());
				mdxTuple.addChild(baseMember);
			}
		}
		else
		{
			throw new IllegalStateException();
		}

		if (contextNode != null)
		{
			String defaultMeasureUN = contextNode.getDefaultMeasureUniqueName();
			if (defaultMeasureUN != null)
			{
				BaseMember baseMember = (BaseMember) nodeFactory.createNode(QueryNodeTypeEnum.MDX_BASE_MEMBER, node);
				baseMember.setMemberUniqueName(defaultMeasureUN);
				baseMember.setMeasure(true);
				mdxTuple.addChild(baseMember);
			}
		}
		return mdxTuple;
	}

	protected void validateContext(IXQEQueryNode node, IMember[] members, IXQEQueryNode[] selectionNodes)
	{
		// A context may fix each hierarchy at most once. Two members from the same hierarchy
		// throw, and the error names the node type and that hierarchy.
		List<IHierarchy> hierarchiesInContext = new ArrayList<IHierarchy>();

		for (IMember member : members)
		{
			IHierarchy memberHierarchy = member.getHierarchy();
			if (hierarchiesInContext.contains(memberHierarchy))
			{
				throw new QLSRuntimeException(QLSMessageKeys.QSP_MultipleMembersSameHierarchyInContext, node.getNodeTypeName(),
						memberHierarchy.getUniqueName());
			}
			hierarchiesInContext.add(memberHierarchy);
		}

		for (IXQEQueryNode queryNode : selectionNodes)
		{
			// Any non-selection node returned here is treated as an internal error.
			if (queryNode.getType() != QueryNodeTypeEnum.SELECTIONSPEC)
			{
				throw new LocalizedRuntimeException(CoreMessageKeys.GEN_FoundInternalError);
			}

			ISelectionSpecification selectionNode = (ISelectionSpecification) queryNode;

			// A selection may not use a hierarchy the context already fixes. It gets the same
			// error key as a duplicate context member.
			if (hierarchiesInContext.contains(selectionNode.getHierarchy()))
			{
				throw new QLSRuntimeException(QLSMessageKeys.QSP_MultipleMembersSameHierarchyInContext, node.getNodeTypeName(), selectionNode
						.getHierarchy().getUniqueName());
			}
		}
	}

}
