package com.norbevia.xqe.runtree.olap.mdx.v5provider;

public class XAggregateCubeRetrieval extends XProfileInfoCollector
{
	private static final long serialVersionUID = 1L;

	@Override
	public int getType()
	{
		// Profile node type code for this collector.
		return 501152;
    }

	@Override
	protected XQueryStrategy getQueryStrategy()
	{
        return (XQueryStrategy) this.getParent();
	}
}
