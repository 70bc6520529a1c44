/*
 * Applies two filter children to the same batch in turn, so the second runs only over the rows the
 * first kept, which gives AND semantics.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;

public class XVectorFilterLogicalAnd extends XVectorExpression {
	private static final long serialVersionUID = 1L;

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch)
			throws XQERuntimeException {
		((XVectorExpression)getChild(0)).evaluate(context, batch);
		((XVectorExpression)getChild(1)).evaluate(context, batch);
	}
}
