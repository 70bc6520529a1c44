/*
 * Declares a store of result cells addressed by numeric ordinal. It offers iteration over the
 * cells and over their ordinals, access to an optional stream storage, and a merge of other stores
 * through a cell combiner that is checked against the original result set.
 */
package com.norbevia.xqe.runtree.olap.mdx.storage;

import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSet;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.util.ICellCombiner;

import java.util.Iterator;
import java.util.List;

public interface ICellStorage {

	ICell put(Number ordinal, ICell cell);

	int size();

	ICell remove(Number ordinal);

	ICell get(Number ordinal);

	Iterator<ICell> getCellIterator();

	Iterator<Number> getOrdinalIterator();

	public void clear();

	public IBlockTupleStorage getStreamStorage();

	boolean isCalculationCell(Number ordinal);

	void add(List<ICellStorage> others, ICellCombiner cellCombiner, ResultSet originalResultSet);

}
