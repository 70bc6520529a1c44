/*
 * Replaces an SQL filter node with a vectorized filter node that keeps the same context number,
 * swapping it into the tree in place of the original.
 */
package com.norbevia.xqe.transformation.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorFilter;
import com.norbevia.xqe.transformation.relational.RQEVectorTransformation;

public final class GenerateXVectorFilter extends RQEVectorTransformation
{
	/** Constructs this query transformation. */
	public GenerateXVectorFilter()
	{
        mName = "Generate XVectorFilter node.";
		mTypes = new int[]{SQLNodeTypeEnum.SQLFILTER};
	}

	/**
	 * @param node IXQEQueryNode
     * @param environment
	 */
	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
	{
		IXQENodeFactory factory = environment.getNodeFactory();
        SQLFilter fNode = (SQLFilter) node;
        XVectorFilter xNode = (XVectorFilter)factory.createXNode(XNodeTypeEnum.XVECTORFILTER);

        // The context number is carried over so the vectorized filter addresses the same context
        // as the SQL filter.
        xNode.setContextNo(fNode.getContextNo());
        node.exchange(xNode, true);
	}

}
