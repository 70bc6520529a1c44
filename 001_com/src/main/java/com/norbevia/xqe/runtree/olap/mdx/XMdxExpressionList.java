/*
 * Tree node that reports the XMDXEXPRESSIONLIST type; executing it returns null and yields no
 * value.
 */
package com.norbevia.xqe.runtree.olap.mdx;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;

public class XMdxExpressionList extends XMdxNode{

	private static final long serialVersionUID = 1L;

	@Override
	public int getType() {
		return XNodeTypeEnum.XMDXEXPRESSIONLIST;
	}

	@Override
	protected IValue executeImpl(XDataContext dataContext) {
		// Child nodes are not run here, so nothing is collected from them.
		return null;
	}

}
