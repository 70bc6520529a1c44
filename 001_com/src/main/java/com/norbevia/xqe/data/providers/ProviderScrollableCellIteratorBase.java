/*
 * Base for cell iterators that belong to a provider result set. Construction registers the
 * iterator in the result set's resource tracker, together with the creating thread's stack trace.
 * release() removes it from that tracker and then runs the subclass's releaseImpl.
 */
package com.norbevia.xqe.data.providers;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.resource.ReleasableResourceTracker;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ProviderScrollableCellIteratorBase
        extends XScrollableCellIterator {

    // Constants.
    private static final XQELogger ERROR_LOGGER;

    static {
        ERROR_LOGGER = XQELog
                .getLogger(
                        ServiceEnumeration.XQE,
                        "XQE",
                        "Resources",
                        LogLevel.ERROR);
    }

    // Instance variables.
    private final AtomicBoolean mReleased;
    private final ProviderResultSetBase mResultSet;

    public ProviderScrollableCellIteratorBase(
            final ProviderResultSetBase rs,
            final XDataContext xDataContext,
            final Integer nodeId) {
        super(xDataContext, nodeId);
        // Guards release so that repeated or concurrent calls do the cleanup only once.
        mReleased = new AtomicBoolean(false);

        // Runs after the super call, so a null result set throws before this iterator is ever
        // tracked.
        if (null == rs) {
            throw new IllegalArgumentException("rs was null");
        }
        mResultSet = rs;
        mResultSet.getResourceTracker().addInstance(
                this,
                Thread.currentThread().getStackTrace());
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
            // Sets the flag before cleanup, so a release that fails is never retried.
            if (mReleased.compareAndSet(false, true)) {
                //
                // Only do this once
                //

                // Remove us from the parent's tracker.
                final ReleasableResourceTracker parentTracker =
                        getResultSet().getResourceTracker();
                // Removal precedes releaseImpl, so the tracker drops this iterator even if
                // releaseImpl throws.
                parentTracker.removeInstance(this);

                releaseImpl();
            }
        } catch (final Throwable e) {
            // Catches any Throwable and logs it, so release never throws to its caller.
            ERROR_LOGGER.log(e);
        }
    }

    /**
     * Subclass cleanup, run at most once per instance.
     */
    public abstract void releaseImpl();
}
