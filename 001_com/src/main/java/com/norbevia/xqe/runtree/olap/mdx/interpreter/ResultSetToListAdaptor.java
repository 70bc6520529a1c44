package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import java.util.AbstractList;

/**
 * Lets a result set stand where a list of tuple values is filled: the data and aggregate caches
 * add the tuple values they find to the list, and each one goes straight into the result set as a
 * cell. The list holds nothing itself, so it cannot be read back by index; its size is the result
 * set's cell count.
 */
public class ResultSetToListAdaptor extends AbstractList<TupleValue> {

	private final IResultSet resultSet;

	public ResultSetToListAdaptor(IResultSet theResultSet) {
		resultSet = theResultSet;
	}

	public IResultSet getResultSet() {
		return resultSet;
	}

	@Override
	public boolean add(TupleValue tupleValue) {
		// The value becomes a cell at once and nothing is kept, so add always reports a change.
		resultSet.addCell(tupleValue.getTuple(), tupleValue.getCell());
		return true;
	}

	@Override
	public TupleValue get(int index) {
		// No values are stored, so there is nothing to return by index.
		throw new UnsupportedOperationException();
	}

	@Override
	public int size() {
		return resultSet.cellCount();
	}
}
