/*
 * Profiling node for cube retrieval: reports the XCUBERETRIEVAL node type and casts its parent to
 * XQueryStrategy to get the query strategy.
 */
package com.norbevia.xqe.runtree.olap.mdx.v5provider;

import com.norbevia.xqe.runtree.XNodeTypeEnum;

public class XCubeRetrieval extends XProfileInfoCollector
{
	private static final long serialVersionUID = 1L;

	@Override
	public int getType()
	{
		return XNodeTypeEnum.XCUBERETRIEVAL;
	}

	@Override
	protected XQueryStrategy getQueryStrategy()
	{
		return (XQueryStrategy) this.getParent();
	}
}
