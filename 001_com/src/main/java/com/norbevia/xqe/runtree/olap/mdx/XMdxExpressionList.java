package com.norbevia.xqe.runtree.olap.mdx;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.XDataContext;

public class XMdxExpressionList extends XMdxNode{

	private static final long serialVersionUID = 1L;

	@Override
	public int getType() {
		return 501061;
	}

	@Override
	protected IValue executeImpl(XDataContext dataContext) {
		return null;
	}

}
