/*
 * Abstract XIterator that also takes on the scrollable iterator contract; its constructor only
 * forwards the data context and id.
 */
package com.norbevia.xqe.runtree;

import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;

public abstract class XScrollableIterator extends XIterator
		implements IScrollableIterator{

	public XScrollableIterator(XDataContext dataContext, Integer id) {
		super(dataContext, id);
	}
}
