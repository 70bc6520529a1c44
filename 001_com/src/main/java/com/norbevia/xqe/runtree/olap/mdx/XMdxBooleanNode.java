package com.norbevia.xqe.runtree.olap.mdx;

/**
 * Abstract base class for XMDX boolean nodes.
 */
public abstract class XMdxBooleanNode extends XMdxNode
{

	private static final long serialVersionUID = 1;
	
}
