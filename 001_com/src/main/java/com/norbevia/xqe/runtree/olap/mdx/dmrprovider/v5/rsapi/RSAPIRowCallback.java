/*
 * Receives rows one at a time with their columns and format ids, and decides whether another pass
 * is needed.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.rsapi;

import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.rsapi.RSAPIColumn;
import com.norbevia.xqe.rsapi.RSAPIRow;

public interface RSAPIRowCallback {
	public void consumeRow(RSAPIRow row, RSAPIColumn[] columns, FormatId[] formatIds);
	
	public boolean reRun();
	
	public boolean needReIterateRows();
}
