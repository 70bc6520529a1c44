/*
 * Adapts an edge rowset to the IRowsetInfo interface. The rowset id is read live from the wrapped
 * rowset on each call, while the data item array is the one passed at construction.
 */
package com.ibm.norbevia.xqe.resultsdk.wrapper;

import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.ibm.norbevia.xqe.resultsdk.IDataItemInfo;
import com.ibm.norbevia.xqe.resultsdk.IRowsetInfo;

class V5RowsetInfo implements IRowsetInfo
{
	private RSAPIEdgeRowset         mRowset;

	private V5DataItemInfo[]   mDataItemInfo;

	V5RowsetInfo( RSAPIEdgeRowset rowset, V5DataItemInfo[] dataItemInfo )
	{
		mRowset         = rowset;

		mDataItemInfo   = dataItemInfo;
	}

	public int getRowsetId()
	{
		return mRowset.getRowsetId();
	}

	public IDataItemInfo[] getDataItemInfo()
	{
		return mDataItemInfo;
	}
}
