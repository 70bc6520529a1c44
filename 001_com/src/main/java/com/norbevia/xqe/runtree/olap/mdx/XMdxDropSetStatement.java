/*
 * Tree node that reports the XMDXDROPSETSTATEMENT type; executing it returns null and yields no
 * value.
 */
package com.norbevia.xqe.runtree.olap.mdx;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;

public class XMdxDropSetStatement  extends XMdxNode{

	private static final long serialVersionUID = 1L;

	@Override
	public int getType() {
		return XNodeTypeEnum.XMDXDROPSETSTATEMENT;
	}

	@Override
	protected IValue executeImpl(XDataContext dataContext) {
		// The data context and any child nodes are not read here.
		return null;
	}

}
