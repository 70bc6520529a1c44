/*
 * Converts SQL set operator nodes that are unions into vectorized union runtime nodes.
 * passesNodeCondition narrows the matched set operators to the UNION subtype and traces the result
 * either way. apply then gives the new node a vectorization context as wide as the set operator's
 * query item list before exchanging it for the source.
 */
package com.norbevia.xqe.transformation.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLSetOperator;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorUnion;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQEVectorTransformation;

public final class GenerateXVectorUnion extends RQEVectorTransformation
{
	public GenerateXVectorUnion()
	{
		mName = "Generate XVectorUnion node.";
		mTypes = new int[] { SQLNodeTypeEnum.SQLSETOPERATOR };
	}

	@Override
	public void apply(IXQEQueryNode treeToTransform, IPlanningEnvironment environment)
	{
		IXQENodeFactory factory = environment.getNodeFactory();
		XVectorUnion newNode = (XVectorUnion) factory.createXNode(XNodeTypeEnum.XVECTORUNION);
		SQLSetOperator setOp = (SQLSetOperator) treeToTransform;
		// The width comes from the set operator's own query item list, so a union projecting 5
		// items gets a 5-column context.
		int nCols = setOp.getQueryItemList().size();
		newNode.setVectorizationContext(new XVectorContext(nCols));
		treeToTransform.exchange(newNode, true);
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode treeToTransform, IPlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		boolean status;
		// Any other subtype fails this check, so this transformation leaves that node untouched.
		status = ((SQLSetOperator) treeToTransform).getSubType() == SQLSetOperator.SubType.UNION;
		if( status )
		{
			traceQueryCondition(status, "Node is a UNION set operator.", trace);
		} else
		{
			traceQueryCondition(status, "Node is not a UNION set operator.", trace);
		}
		return status;
	}
}
