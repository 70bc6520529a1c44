/*
 * Evaluates an MDX conditional expression node by running its first child and wrapping the
 * returned object in a CubicsValue.
 */
package com.norbevia.xqe.runtree.olap.mdx;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;

public class XMdxConditionalExpression extends XMdxNode
{
	private static final long serialVersionUID = 1L;

	public int getType() { return XNodeTypeEnum.XMDXCONDITIONALEXPRESSION; }

	protected IValue executeImpl(XDataContext context)
	{
		// Only child index 0 is executed here; other children are not evaluated by this method.
		Object result = executeXMdxChildNode(0, context);   
		return new CubicsValue(result);
	}
}
