/*
 * Base for cell iterators bound to a ProviderResultSetBase. Each instance registers with that
 * result set's resource tracker when constructed, together with the creating thread's stack trace.
 * On release it unregisters itself and then runs the subclass's releaseImpl, at most once.
 */
package com.norbevia.xqe.data.providers;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.resource.ReleasableResourceTracker;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ProviderCellIteratorBase extends XCellIterator {

    private final ProviderResultSetBase mResultSet;

    private final AtomicBoolean mReleased = new AtomicBoolean(false);

    private final static XQELogger ERROR_LOGGER;

    static {
        ERROR_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Resources", LogLevel.ERROR);
    };

    public ProviderCellIteratorBase(final ProviderResultSetBase rs, XDataContext xDataContext, final Integer nodeId) {
        super(xDataContext, nodeId);
        // Checked before the tracker call below, which would otherwise dereference a null result
        // set.
        if (null == rs) {
            throw new IllegalArgumentException("rs was null");
        }

        mResultSet = rs;

        mResultSet.getResourceTracker().addInstance(this, Thread.currentThread().getStackTrace());
    }

    public final ProviderResultSetBase getResultSet() {
        return mResultSet;
    }

    public final Locale getFormatLocale() {
        return getResultSet().getFormatLocale();
    }

    @Override
    public final void release() {
        try {
            // compareAndSet lets only the first caller, across threads, unregister and run
            // releaseImpl; later calls do nothing.
            if (mReleased.compareAndSet(false, true)) {
                ReleasableResourceTracker parentTracker = getResultSet().getResourceTracker();

                parentTracker.removeInstance(this);

                releaseImpl();
            }
        } catch (Throwable e) {
            ERROR_LOGGER.log(e);
        }
    }

    public abstract void releaseImpl();

    @Override
    public boolean hasPipelineIterator() {
        return false;
    }

}
