/*
 * Base for runtree tabular iterators that keep a row counter and two optional row limits. By
 * default it rejects reset, batching and scrollable access. Subclasses update nRows and call the
 * limit checks. A limit of 0 or less disables its check.
 */
package com.norbevia.xqe.runtree;

import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;

public abstract class XTabularIterator extends XIterator implements ITabularIterator {

	public static final String IBMCOGNOS_FLINTMAXROWSRETRIEVED = "ibmcognos.flint.maxRowsRetrieved"; //$NON-NLS-1$

	/**
	 * Updated by subclasses; it is an int here but is reported as a long.
	 */
	protected int nRows;
	protected long maxRowsRetrievedLimit = 0;
	protected long maxRowsLocalProcessing = 0;

	public XTabularIterator( XDataContext theContext, Integer id ){
		super(theContext, id);
	}

	/**
	 * @return the number of rows counted so far
	 */
	public long getRowCount() {
		return nRows;
	}

	public ITabularIterator getTabularIterator() {
		return this;
	}

	public IScrollableIterator getScrollableTabularIterator() {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see com.norbevia.xqe.resultset.interfaces.ITabularIterator#reset()
	 */
	@Override
	public void reset() {
		//not implemented in Flint
		throw new UnsupportedOperationException();
	}

	@Override
	public Object nextBatch() {
		// does not support the notion of batching
		throw new UnsupportedOperationException();
	}

	/**
	 * @return null
	 */
	public Object getVectorizationContext() {
		return null;
	}

    public void throwExceptionIfMaxRowsLimitReached() {
        // Compares the iterator's own count; for example, with a limit of 100 it throws once nRows
        // reaches 100 or more.
        if( this.maxRowsRetrievedLimit > 0 && nRows >= this.maxRowsRetrievedLimit ){
            throw new MaxRowsLimitExceededException(this.maxRowsRetrievedLimit);
        }
    }

    public void setMaxRowsRetrievedLimit(long limit) {
        this.maxRowsRetrievedLimit = limit;
    }

    // similar to throwExceptionIfMaxRowsLimitReached but checks the local processing row count
    // kept by the environment
    public void throwExceptionIfMaxRowsLocalProcessingLimitReached() {
        // The count lives in the environment, not in this iterator, and is incremented on every
        // call while the limit is positive. For example, with a limit of 50 the 51st call throws.
        if(this.maxRowsLocalProcessing > 0 &&
                context.getEnvironment().incrementAndGetMaxRowsLocalProcessing() > this.maxRowsLocalProcessing)
        {
            throw new MaxRowsLocalProcessingLimitExceededException(this.maxRowsLocalProcessing);
        }
    }

    public void setMaxRowsLocalProcessing(long limit){
        this.maxRowsLocalProcessing = limit;
    }
}
