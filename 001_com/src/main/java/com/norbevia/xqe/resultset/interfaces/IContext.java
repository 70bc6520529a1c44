/*
 * Holds the position an evaluation context points at: a rowset, a data item index, an edge ordinal
 * and an optional context member, each settable and readable.
 */
package com.norbevia.xqe.resultset.interfaces;

import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.rsapi.RSAPIRowset;

public interface IContext
{
	public void setRowset(RSAPIRowset rowset);
	public void setDataItemIndex(int index);
	public void setEdgeOrdinal(int edgeOrdinal);
    public RSAPIRowset getRowset();
    public int getDataItemIndex();
    public int getEdgeOrdinal();
	public void setContextMember(ContextMember context);
	public ContextMember getContextMember();
}
