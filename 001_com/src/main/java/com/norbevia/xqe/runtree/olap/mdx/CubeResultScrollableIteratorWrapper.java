/*
 * Adapts an IScrollableIterator to the XScrollableIterator type by forwarding every positioning,
 * reading, reset and release call to the wrapped source. The data context and node ID go only to
 * the superclass constructor.
 */
package com.norbevia.xqe.runtree.olap.mdx;

import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XScrollableIterator;

/**
 * A wrapper for IScrollableIterator to support XScrollableIterator
 *
 */
public final class CubeResultScrollableIteratorWrapper extends XScrollableIterator {

	/**
	 * Must not be null, because every overridden method dereferences it without a check.
	 */
	private final IScrollableIterator sourceScrollableIterator;
	
	/**
	 * constructor class, passing params to the wrapped XScrollableIterator (has to pass these to superclass)
	 * @param xDataContext
	 * @param theNodeId
	 * @param setScrollableIterator
	 */
	public CubeResultScrollableIteratorWrapper(XDataContext xDataContext,
			Integer theNodeId, IScrollableIterator setScrollableIterator) {
		super(xDataContext,theNodeId);
		sourceScrollableIterator = setScrollableIterator;
	}

	@Override
	public boolean absolute(long index) {
		return sourceScrollableIterator.absolute(index);
		
	}

	@Override
	public Object current() {
		return sourceScrollableIterator.current();
		
	}

	@Override
	public boolean hasPrevious() {
		return sourceScrollableIterator.hasPrevious();
	}

	@Override
	public Object previous() {
		return sourceScrollableIterator.previous();
	}

	@Override
	public void reset() {
		sourceScrollableIterator.reset();
	}

	@Override
	public long getIndex() {
		return sourceScrollableIterator.getIndex();
	}

	/**
	 * The superclass's nextImpl hook is answered by the source's next(), so advancing moves the
	 * wrapped iterator, and getIndex and current read from it.
	 */
	@Override
	public Object nextImpl() {
		return sourceScrollableIterator.next();
		
	}

	@Override
	public void release() {
		sourceScrollableIterator.release();
	}
	

}
