/*
 * Extends the standard cell iterator with a peek method returning an ICell.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.resultset.interfaces.ICell;

import java.util.Iterator;

public interface IResultSetIterator extends Iterator<ICell> {
	
	public ICell peek();
}
