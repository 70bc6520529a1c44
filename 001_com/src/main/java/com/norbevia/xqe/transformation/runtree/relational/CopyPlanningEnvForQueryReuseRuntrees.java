package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XTableFunction;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * Copies planning environments for subtrees under XTableFunctions.
 *
 */
public class CopyPlanningEnvForQueryReuseRuntrees extends RQETransformation
{
	/**
	 * Property key for the cursor plan. GenerateCursorReference writes it as the same literal
	 * string.
	 */
	public static final String CURSOR_EXECUTION_PLAN = "cursorExecutionPlan";

	public CopyPlanningEnvForQueryReuseRuntrees()
	{
		// The name string describes removing references, but the work done is copying planning
		// environments.
		mName = "Remove planning references.";
		mPassNumbers = new int[] { 14 };
		mTypes = new int[] { XNodeTypeEnum.XTABLEFUNCTION };
	}

	/**
	 * Perform the transformation.
	 * @param node The top node to apply transformation to.
	 * @param planningEnvironment The planning environment
	 */
	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment planningEnvironment)
	{
		XTableFunction function = (XTableFunction)node;
		XNode executionPlan = function.getSubTree();

		IRequestEnvironment rEnv = planningEnvironment.getRequestEnvironment();
		// A fresh planning environment shares only the trace and metadata connection with the main
		// one. The cursor subtree then no longer refers to the main environment's state.
		IPlanningEnvironment newEnv = rEnv.getEnvFactory().createPlanningEnvironment();

		newEnv.setTrace(planningEnvironment.getTrace());
		newEnv.setMetdataConnection(planningEnvironment.getMetadataConnection());
		
		executionPlan.recursiveSetPlanningEnvironment(newEnv);
		// Clearing the subtree makes passesNodeCondition false on the next visit, so each table
		// function is processed once.
		function.setSubTree(null);
		// Marks the tree as modified, since the subtree was detached.
		planningEnvironment.setTreeHasBeenModified();
	}

	/**
	 * Check any conditions which would prevent node from being transformed.
	 * @param node The node to check.
	 * @param planningEnvironment The planning environment.
	 * @return True if the node may be transformed.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment planningEnvironment)
	{
		XQETrace trace = planningEnvironment.getTrace();
		
		XTableFunction function = (XTableFunction)node;

		boolean bSuccess = (function.getSubTree() != null);

		if (bSuccess)
		{
			traceQueryCondition(bSuccess, "Cursor execution plan needs to be copied from main planing environment.", trace);
		}
		else
		{
			traceQueryCondition(bSuccess, "Cursor execution plan does not need to be copied from main planing environment.", trace);
		}

		return bSuccess;
	}
}
