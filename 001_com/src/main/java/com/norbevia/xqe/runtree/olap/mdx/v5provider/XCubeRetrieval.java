package com.norbevia.xqe.runtree.olap.mdx.v5provider;

public class XCubeRetrieval extends XProfileInfoCollector
{
	private static final long serialVersionUID = 1L;

	@Override
	public int getType()
	{
		// Profile node type code for this collector.
		return 501153;
	}

	@Override
	protected XQueryStrategy getQueryStrategy()
	{
		return (XQueryStrategy) this.getParent();
	}
}
