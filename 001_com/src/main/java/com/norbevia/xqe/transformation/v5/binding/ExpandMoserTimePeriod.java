/*
 * Replaces a bound model identifier whose metadata is a MoserTimePeriod with the filter expression
 * that MoserTimeUtil builds for that period, during pass 26. passesNodeCondition accepts only such
 * nodes. apply casts the metadata without checking it, so it depends on that condition having
 * passed first.
 */
package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqemoser.time.MoserTimePeriod;
import com.norbevia.xqemoser.time.MoserTimeUtil;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Expand time period filter.
 */
public class ExpandMoserTimePeriod extends Transformation
{

	public ExpandMoserTimePeriod()
	{
		mName = "Expand moser time period."; //$NON-NLS-1$
		mPassNumbers = new int[]
		{ 26 };
		mTypes = new int[]
		{ V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER };

		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		V5BoundModelIdentifier v5BoundID = (V5BoundModelIdentifier) node;
		// The filter is built from the time period alone. The node's position and parent are not
		// consulted.
		IXQEQueryNode newExpr = MoserTimeUtil.createFilter(environment, (MoserTimePeriod)v5BoundID.getMetadata() );
		node.exchange(newExpr);
	}
	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace xqeTrace = environment.getTrace();
		V5BoundModelIdentifier v5BoundID = (V5BoundModelIdentifier) node;
		// Null metadata fails the instanceof test, so a node with no binding is rejected.
		if (v5BoundID.getMetadata() instanceof MoserTimePeriod)
		{
			traceNodeCondition(true,
					"Moser time period will be replaced by its expression.", //$NON-NLS-1$
					xqeTrace);
			return true;
		}
		traceNodeCondition(false, "Not a Moser time period.", //$NON-NLS-1$
				xqeTrace);
		return false;
	}
}
