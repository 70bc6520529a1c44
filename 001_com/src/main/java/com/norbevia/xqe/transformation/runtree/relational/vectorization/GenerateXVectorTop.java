/*
 * Converts an SQL top node into a vectorized top runtime node carrying a row limit. apply detaches
 * the literal child, reads its value as an integer for the limit, then exchanges the new node for
 * the source.
 */
package com.norbevia.xqe.transformation.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLTop;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorTop;
import com.norbevia.xqe.transformation.relational.RQEVectorTransformation;

public final class GenerateXVectorTop extends RQEVectorTransformation
{
	public GenerateXVectorTop()
	{
		mName = "Generate XVectorTop node.";
		mTypes = new int[] { SQLNodeTypeEnum.SQLTOP };
	}

	@Override
	public void apply(IXQEQueryNode treeToTransform, IPlanningEnvironment environment)
	{
		IXQENodeFactory factory = environment.getNodeFactory();

		SQLTop sqlTop = (SQLTop) treeToTransform;
		// The literal is detached before the exchange, and only its integer value is passed to the
		// new node; a literal of 10 sets a row limit of 10.
		SQLLiteral limit = (SQLLiteral) sqlTop.getLiteralNode().detach();

		XVectorTop xVectorTop = (XVectorTop) factory.createXNode(XNodeTypeEnum.XVECTORTOP);
		xVectorTop.setRowlimit(limit.getValue().getInteger());

		treeToTransform.exchange(xVectorTop, true);
	}
}
