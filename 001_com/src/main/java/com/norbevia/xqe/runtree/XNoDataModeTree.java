/*
 * Run-tree root that produces a result set without fetching data: execute wraps a
 * NoDataModeHybridResultSet in an RSAPIResultSet.
 */
package com.norbevia.xqe.runtree;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultsets.ndm.NoDataModeHybridResultSet;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIResultSet;

public class XNoDataModeTree extends XNode implements IXRunnableTree
{

	private static final long serialVersionUID = -81328429266164200L;

	public XNoDataModeTree()
	{
		super();
	}

	/**
	 * @see com.norbevia.xqe.runtree.XNode#getType()
	 */
	@Override
	public int getType()
	{
		return XNodeTypeEnum.XNODATAMODETREE;
	}

	/**
	 * @see com.norbevia.xqe.runtree.IXRunnableTree#execute(com.norbevia.xqe.runtree.XDataContext, com.norbevia.xqe.rsapi.RSAPIDataset)
	 */
	@Override
	public RSAPIResultSet execute(XDataContext context, RSAPIDataset dataset) throws XQERuntimeException
	{
		RSAPIResultSet result = null;
		// The hybrid result set gets the context, the dataset and this node's id; each call builds
		// a new pair.
		IHybridResultSet hResult = new NoDataModeHybridResultSet(context, dataset, getId());
		result = new RSAPIResultSet(dataset, context, hResult);
		return result;
	}

}
