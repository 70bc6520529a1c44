/*
 * Declares two combine operations: one takes a result cell and a member cell and returns nothing,
 * the other returns a value built from a tuple, summary value and member value.
 */
package com.norbevia.xqe.runtree.olap.mdx.util;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ITuple;

public interface ICellCombiner
{
	public void combine(ICell resultCell, ICell memberCell);

	public IValue combine(ITuple aTuple, IValue summaryValue, IValue memberValue);
}
