/*
 * Attaches the physical model a view resolves to, as a bound-model child node, to each view spec
 * node in pass 0. passesNodeCondition uses an existing BOUND_PHYSICAL_MODEL child as the marker
 * that binding is done. apply resolves the model from the view, fails with a localized error when
 * there is none, and adds the new node, which makes the condition false on later visits.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules;

import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;
import com.ibm.cognos.aurora.api.query.queryspec.IView;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.cognos.aurora.core.expert.rules.AbstractRule;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.qls.exception.QLSMessageKeys;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.query.planner.BoundPhysicalModel;

public class BindPhysicalModel extends AbstractRule
{

	public BindPhysicalModel()
	{
		mName = "Bind physical model.";
		mPassNumbers = new int[] {0};

		// The rule targets only VIEWSPEC nodes, and the cast to IView in apply depends on that.
		mTypes = new int[] {QueryNodeTypeEnum.VIEWSPEC};

	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();

		// Without this check a second bound-model child could be added to a view that was already
		// bound.
		IXQEQueryNode boundModelNode = node.getFirstChildByType(QueryNodeTypeEnum.BOUND_PHYSICAL_MODEL);
		if (null == boundModelNode)
		{
			traceNodeCondition(true, "Physical model needs to be bound.", trace);
			return true;
		}
		else
		{
			traceNodeCondition(false, "Physical model was already bound.", trace);
			return false;
		}
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		IView view = (IView) node;
		IPhysicalModel model = view.findPhysicalModel();

		// A view with no physical model cannot be bound, so planning stops here with an error
		// instead of adding an empty binding.
		if (null == model)
		{
			throw new QLSRuntimeException(QLSMessageKeys.QSP_NoPhysicalModelInViewSpec);
		}

		XQENodeFactory nodeFactory = environment.getNodeFactory();
		BoundPhysicalModel boundModelNode = (BoundPhysicalModel) nodeFactory.createNode(QueryNodeTypeEnum.BOUND_PHYSICAL_MODEL);
		boundModelNode.bindPhysicalModel(model);
		// Adding this child is what makes passesNodeCondition return false for the same view
		// afterwards.
		node.addChild(boundModelNode);
	}

}
