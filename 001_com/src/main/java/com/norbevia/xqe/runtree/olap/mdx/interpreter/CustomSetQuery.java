/*
 * A named set whose contents come from running its stored runtree node in the interpreter's data
 * context and taking the Block held in the returned CubicsValue. It fails with a
 * ClassCastException for any other result.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.olap.mdx.XMdxStringValueExpression;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;

public class CustomSetQuery extends NamedSet {

	public CustomSetQuery(String name, XMdxStringValueExpression query) {
		super(name, query);
	}

	@Override
	public Object getSet1(InterpreterContext interpreterContext) throws InterpreterException {

		XDataContext context =  interpreterContext.getXDataContext();
		Block result = (Block) ((CubicsValue)runtreeSetNode.execute(context)).getCubicsObject();

		return result;

	}
}
