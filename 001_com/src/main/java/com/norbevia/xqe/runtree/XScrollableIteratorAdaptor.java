/*
 * Forwards each positioning and reading call to a wrapped IScrollableIterator, so it can be used
 * where an XScrollableIterator is expected.
 */
package com.norbevia.xqe.runtree;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

/**
 * Adaptor to make an IScrollableIterator look like an XIterator.
 *
 *
 */
public class XScrollableIteratorAdaptor extends XScrollableIterator {

	private IScrollableIterator sourceIterator;
    /**
     * Logs failures raised while releasing the source, which release does not rethrow.
     */
    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR); //$NON-NLS-1$ //$NON-NLS-2$
	
	public XScrollableIteratorAdaptor(XDataContext xDataContext, IScrollableIterator source, Integer id) {
		super(xDataContext, id);
		sourceIterator = source;
	}

	@Override
	public boolean absolute(long index) {
		return sourceIterator.absolute(index);
	}

	@Override
	public Object current() {
		return sourceIterator.current();
	}

	@Override
	public boolean hasPrevious() {
		return sourceIterator.hasPrevious();
	}

	@Override
	public Object previous() {
		return sourceIterator.previous();
	}

	@Override
	public void reset() {
		sourceIterator.reset();
	}

	@Override
    public void release() {
        // Any exception from the source is logged and not rethrown. The reference is cleared in
        // finally, so a second release does nothing, but any later forwarding call throws a
        // NullPointerException.
        if (null != this.sourceIterator) {
            try {
                this.sourceIterator.release();
            }
            catch (Exception ex) {
                mErrorLogger.log(ex);
            } finally {
                this.sourceIterator = null;
            }
        }
    }

	@Override
	public Object nextImpl() {
		// Each row comes from the source's next().
		return sourceIterator.next();
	}
}
