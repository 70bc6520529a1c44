package com.norbevia.xqe.runtree;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

/**
 * Concrete implementation that wraps an IIterator and makes it an XIterator,
 * advancing the iteration index for every non-null element returned.
 * hasNext() returns false. It is a subclass of XIterator.
 * @see XIterator
 *
 */
public class XIteratorAdaptor extends XIterator {

    /**
     * Constructor.
     *
     * @param theContext IDataContext.
     * @param id id.
     * @param source IIterator.
     */
    public XIteratorAdaptor(XDataContext theContext, IIterator source, Integer id) {
        super(theContext, id);
        sourceIterator = source;
    }

    /**
     * @return the next object from the source iterator.
     */
    @Override
    public Object nextImpl() {
        Object result = sourceIterator.next();
        // Only a non-null element moves the index forward; null marks the source as exhausted.
        if (null != result) {
            currentIndex += 1;
        }
        return result;
    }

    @Override
    public void release() {
        if (null != sourceIterator) {
            try {
                sourceIterator.release();
            } catch (Exception ex) {
                mErrorLogger.log(ex);
            } finally {
                // The source is cleared even when its release throws, so calling release again
                // does nothing.
                sourceIterator = null;
            }
        }
    }

    private IIterator sourceIterator = null;

    private static XQELogger mErrorLogger = XQELog.getLogger(
            ServiceEnumeration.XQE, "XQE", "Exception",
            LogLevel.ERROR);
}
