package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.resultset.interfaces.ICell;

import java.util.Iterator;

/**
 * Adds a one-element lookahead buffer in front of a plain cell iterator.
 */
public class ResultSetCellIteratorDecorator implements IResultSetIterator {

	private ICell peekedValue = null;
	private final Iterator<? extends ICell> cellIterator;
	
	public ResultSetCellIteratorDecorator(Iterator<? extends ICell> innerIter){ 
		cellIterator = innerIter;
	}
	
	@Override
	public boolean hasNext() {
		// A buffered cell counts even after the inner iterator is exhausted.
		return (cellIterator.hasNext() || peekedValue != null);
	}

	@Override
	public ICell next() {
		if (peekedValue != null){
			ICell tmp = peekedValue;
			peekedValue = null;
			return tmp;
		}
		return cellIterator.next();
	}

	@Override
	public void remove() {
		// After a peek, the inner iterator's current element is the buffered cell, so removing now
		// would delete a cell the caller has not seen yet.
		if (peekedValue != null){
			// since this must be user logic error
			// throw the unsupported op so its fail on a bug
			// no data loss during that bug
			throw new UnsupportedOperationException("ResultSetCellIteratorDecorator cannot remove after a peek");
		}
		cellIterator.remove();
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSetIterator#peek()
	 */
	@Override
	public ICell peek() {
		// Peek returns null at the end and consumes nothing from the caller's point of view.
		if (peekedValue == null && hasNext()){
			peekedValue = cellIterator.next();
		}
		return peekedValue;
	}
}
