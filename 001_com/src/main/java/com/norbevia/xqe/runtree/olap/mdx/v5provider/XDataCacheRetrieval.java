package com.norbevia.xqe.runtree.olap.mdx.v5provider;

public class XDataCacheRetrieval extends XProfileInfoCollector
{
	private static final long serialVersionUID = 1L;

	public XDataCacheRetrieval()
    {
		super();
	}

	@Override
	public int getType()
	{
		// Profile node type code for this collector.
		return 501150;
	}

	@Override
	protected XQueryStrategy getQueryStrategy()
	{
        return (XQueryStrategy) this.getParent();
	}
}
