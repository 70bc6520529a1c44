/*
 * Base for cell iterators that must run inside an XDataContext: the constructor rejects a null
 * context, and subclasses advance currentOrdinal, which getIndex reports.
 */
package com.norbevia.xqe.resultsets.md;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.resultsets.BaseCellIterator;
import com.norbevia.xqe.runtree.XDataContext;

public abstract class XCellIterator extends BaseCellIterator {

	protected XDataContext context;
	/**
	 * Starts at -1, before any cell; getIndex returns it unchanged.
	 */
	protected long currentOrdinal = -1;

	public XCellIterator(XDataContext theContext, Integer theNodeId) {
		super(theNodeId);
		// Fails at construction rather than on a later getDataContext call.
		if (null == theContext) {
			throw new XQERuntimeException(
					XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
					"XDataContext cannot be null");
		} else {
			context = theContext;
		}
	}
	/**
	 * Holds no resources of its own, so there is nothing to release.
	 */
	public void release(){
		
	}

	public XDataContext getDataContext() {
		return context;
	}
	

	public long getIndex() {
		return currentOrdinal;
	}
	
	public abstract boolean hasPipelineIterator();
}
