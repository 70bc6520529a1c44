/*
 * Registers a vectorized transformation for SQL table function nodes that does no work of its own:
 * apply passes the node and planning environment straight to the static transformation in
 * GenerateXTableFunction and adds nothing before or after that call.
 */
package com.norbevia.xqe.transformation.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.transformation.relational.RQEVectorTransformation;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXTableFunction;

public final class GenerateXVectorTableFunction extends RQEVectorTransformation
{
	public GenerateXVectorTableFunction()
	{
		mName = "Generate XVectorTableFunction node.";
		mTypes = new int[] { SQLNodeTypeEnum.SQLTABLEFUNCTION };
	}

	@Override
	public void apply(IXQEQueryNode treeToTransform, IPlanningEnvironment environment)
	{
		GenerateXTableFunction.doTransformation(treeToTransform, environment);
	}

}
