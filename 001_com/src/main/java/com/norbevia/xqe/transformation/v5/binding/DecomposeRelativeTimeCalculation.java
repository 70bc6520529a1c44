package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5.RefineAutomaticXtab;
import com.norbevia.xqe.transformation.v5.tabstream.TabStreamUtil;

public class DecomposeRelativeTimeCalculation extends Transformation
{

	public static final String RELATIVE_TIME_CALCULATION = "RTCalc";
	protected static final String APPLIED = "DecomposeRT";

	public DecomposeRelativeTimeCalculation() {
		mName = "Decompose Relative Time Calculation";
		mPassNumbers = new int[] { 28 };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_CASE_EXP };
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment env)
	{
		IXQEQueryNode parent = node.getParent();
		// The then-branch sits at child 1 of the first child; checkCondition has already made sure
		// it is a data item.
		IXQEQueryNode thenExpr = node.getChild(0).getChild(1);
		thenExpr.detach();
		// might reuse else, so detach
		node.detach();
		// Set on the node before it is copied, so every wrapping copy carries APPLIED and
		// checkCondition rejects it, which stops the copies from being decomposed again.
		node.setPropertyValue(APPLIED, Boolean.TRUE);

		// Decompose the relative time calculation found in the detail of a calculated
		// data item, wrapping the decomposed parts in copies of this node.
	    decomposeExpression(env, thenExpr.getChild(0), false, node, 1, RefineAutomaticXtab.AggrTypeEnum.CALCULATED);

	    // The decomposed expression, now holding the wrapped parts, replaces the original node
	    // under the data item.
	    parent.addChild(thenExpr.getChild(0));
	}

	@Override
	public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment planningEnv)
	{
		 XQETrace trace = planningEnv.getTrace();
		 if ( checkCondition( node, planningEnv))
		 {
			traceQueryCondition( true, "Need to decompose.", trace);
			return true;
		 }
		 traceQueryCondition( false, "no Need to decompose.", trace);
		 return false;
	}

	/**
	 * Decomposition applies only to an unprocessed node directly under a calculated module data
	 * item flagged as a relative time calculation, whose then-branch is a data item that
	 * TabStreamUtil reports as needing decomposition.
	 */
	protected boolean checkCondition( IXQEQueryNode node, PlanningEnvironment planningEnv)
	{
		 // applied
		Boolean b = (Boolean)node.getPropertyValue(APPLIED);
		if (Boolean.TRUE.equals(b))
		{
			return false;
		}
		 // parent must be a calculated data item
		IXQEQueryNode parent = node.getParent();
		if (parent == null)
		{
			return false;
		}
		if (parent.getType() != V5NodeTypeEnum.DATAITEM)
		{
			return false;
		}
		V5DataItem dataItem = (V5DataItem)parent;
		String aggr = dataItem.getAggregateProperty();
		if (!"calculated".equals(aggr))
		{
			return false;
		}
		// Module Calculation ?
		if (!dataItem.isModuleCalculation())
		{
			return false;
		}

		 // relative time calculation
		b = (Boolean)dataItem.getPropertyValue(RELATIVE_TIME_CALCULATION);
		if (!Boolean.TRUE.equals(b))
		{
			return false;
		}
		 // calculation expression needs decompose
		IXQEQueryNode thenExpr = node.getChild(0).getChild(1);
		if (thenExpr.getType() != V5NodeTypeEnum.DATAITEM)
		{
			return false;
		}
		dataItem = (V5DataItem)thenExpr;
		return (TabStreamUtil.needDecompose(planningEnv, dataItem));
	}

	protected boolean decomposeExpression(PlanningEnvironment env,
											  IXQEQueryNode expr, boolean bDecompose, IXQEQueryNode topNode,
											  int sepRules, RefineAutomaticXtab.AggrTypeEnum defaultAggr)
	{
		// Note: sepRules: 1-decompsing, 2-bDecomposeExpression, 4-SplitForAggregation
		if (expr.getType() == V5NodeTypeEnum.EXPRESSION)
		{
			// A 101004 wrapper is skipped and its first child inspected instead.
			expr = expr.getChild(0);
		}
		if (!TabStreamUtil.useMetadataObjects(expr, true))
		{
			return false;
		}

		boolean bDecompPoint = false;
		if (expr.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE))
		{
			// check if it is a decompose point
			V5SimpleNode simpleNode = (V5SimpleNode)expr;
			bDecompPoint = TabStreamUtil.checkDecomposePoint(simpleNode, sepRules);
		}
		if (bDecompPoint)
		{
			// triggered to decompose
			if (!TabStreamUtil.needDecomposeExpression(env, expr, false, sepRules, defaultAggr))
			{
				return false;
			}
			// Once a decompose point is reached, bit 1 is set so every descendant sees that
			// decomposition is under way.
			if ((sepRules & 1) != 1)
			{
				sepRules |= 1;
			}
			IXQEQueryNode[] children = expr.getChildren();
			for (int cPos = 0; cPos < children.length; ++cPos)
			{
				int sepRulesChild = sepRules;
				// The first child of a 201017 node also gets bit 4 (split for aggregation); the
				// other children keep the parent's rules.
				if (expr.getType() == V5ExpNodeTypeEnum.V5_EXP_IF_EXP &&
					cPos == 0)
				{
					if ((sepRulesChild & 4) != 4)
					{
						sepRulesChild |= 4;
					}
				}
				decomposeExpression(env, children[cPos], true, topNode, sepRulesChild, defaultAggr);
			}
			return true;
		}
		else if (bDecompose)
		{
			// current expression need decomposition, either it needs to decompose children or
			// it needs to wrap it within relative time operator
			if (expr.getType() == V5NodeTypeEnum.DATAITEM)
			{
				boolean bNeedDecomp = false;
				// Without bit 2 the data item as a whole is tested; with it the expression under
				// the data item is tested.
				if ((sepRules & 2) != 2)
				{
					// check whether the referenced data item needs to be decomposed
					bNeedDecomp = TabStreamUtil.needDecompose(env, (V5DataItem)expr);
				}
				else
				{
					// otherwise check the expression under the data item
					bNeedDecomp = TabStreamUtil.needDecomposeExpression(env, expr.getChild(0), false, sepRules, defaultAggr);
				}
				if (bNeedDecomp)
				{
					// data item, continue decompose. Note we pass the original bDecompose flag.
					return decomposeExpression(env, expr.getChild(0), bDecompose, topNode, sepRules, defaultAggr);
				}
			}
			// A part that needs no further decomposition is wrapped in the relative time operator.
			wrapExpr(env, expr, topNode);
			return true;
		}
		else
		{
			// do nothing
			return false;
		}
	}

	protected void wrapExpr(PlanningEnvironment env, IXQEQueryNode expr, IXQEQueryNode topNode)
	{
		XQENodeFactory factory = env.getNodeFactory();
		V5DataItem dataItem = (V5DataItem)factory.createNode(V5NodeTypeEnum.DATAITEM);
		// The expression id keeps each wrapper name distinct, for example "_dummyRT_DI_57" for an
		// expression with id 57.
		dataItem.setNameProperty("_dummyRT_DI_" + expr.getId());
		// set the aggregate type of the wrapping data item from the wrapped expression
		RefineAutomaticXtab.AggrTypeEnum aggrType = RefineAutomaticXtab.determineAggrType(env, expr, RefineAutomaticXtab.AggrTypeEnum.AUTOMATIC);
		dataItem.setAggregateProperty(aggrType.getV5Name());
		IXQEQueryNode newNode = factory.deepCopyNode(topNode);
		dataItem.addChild(newNode);
		expr.exchange(dataItem);
		// The wrapped expression goes in as child 1 of the copied node's first child, the same
		// place the then-branch was taken from in apply.
		newNode.getChild(0).addChild(expr, 1);
	}
}
