/*
 * Wraps a cell iterator so that the cell it last returned can be handed out again. nextImpl reads
 * from the source and keeps that cell in a buffer. pushBack sets a flag, and the next nextImpl
 * call returns the buffered cell instead of advancing the source. hasNext and getIndex check the
 * flag and the buffer, so they report on the pushed-back cell.
 */
package com.norbevia.xqe.util;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ICellIterator;
import com.norbevia.xqe.resultsets.BaseCellIterator;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

/**
 * This class provides the means to 'push back' an already retrieved item.
 *
 */

public final class PushBackIterator extends BaseCellIterator {
	private boolean pushedBack = false;
	private ICell buffer = null;
	private ICellIterator sourceIterator  = null;

    private static XQELogger mErrorLogger = XQELog.getLogger(
            ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

	public PushBackIterator(BaseCellIterator source) {
        super(source.getNodeId());
		sourceIterator = source;
	}
    public ICell nextImpl() {
        if (pushedBack)
        {
            pushedBack = false;
            return buffer;
        }
        else
        {            
            buffer = sourceIterator.next();
            return buffer;
        }
    }
    
	public long getIndex(){
		long index = sourceIterator.getIndex();
		// While a non-null cell is pushed back, that cell's own ordinal is returned instead of the
		// source's index.
		if (pushedBack == true && buffer != null)
			return buffer.getOrdinal();
		else
			return index;
	}

    public void pushBack() {
        pushedBack = true;
    }

	public boolean hasNext() {
		if (pushedBack == true && buffer != null)  
			return true;
		else
			return sourceIterator.hasNext();
	}
    public void release() {
        if (null != sourceIterator) {
            try {
        		sourceIterator.release();
    		} catch (Exception ex) {
    			mErrorLogger.log(ex);
    		} finally {
    			// The reference is cleared even when release fails, so any later release call does
    			// nothing.
    			sourceIterator = null;
    		}
        }
    }
}
