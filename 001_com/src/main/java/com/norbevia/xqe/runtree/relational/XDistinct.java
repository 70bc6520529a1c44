/*
 * Removes duplicate rows from its single child's output, with its schema copied from the child.
 * The result set executes child 0 once and owns that result set until release. Each iterator opens
 * its own child iterator and wraps it in a DuplicateEliminator, which does the comparing and feeds
 * next and getIndex. The iterator checks for cancellation and releases the child iterator and the
 * eliminator.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.XTabularResultSet;
import com.norbevia.xqe.runtree.relational.util.DuplicateEliminator;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

public class XDistinct extends XTabularResultSet {

    private static final long serialVersionUID = 1L;
    private static XQELogger mErrorLogger =
        XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

    @Override
    protected IValue executeImpl(XDataContext context) {
        return new TabularHybridResultSet(context, new XDistinctResultSet(context), this.getId());
    }

    @Override
    public int getType() {
        return XNodeTypeEnum.XDISTINCT;
    }

    private final class XDistinctResultSet extends XResultSetBase implements ITabularResultSet {
        private IHybridResultSet iResultSet;

        XDistinctResultSet(XDataContext context) {
            super(context, XDistinct.this.getId());

            // Child 0 runs in the same data context, and its schema is copied at the next step, so
            // distinct rows keep the child's columns.
            iResultSet =
                (IHybridResultSet) ((IExecutable) XDistinct.this.getChild(0)).execute(context);

            super.setTabularRowsetInfo(iResultSet.getTabularRowsetInfo());
        }

        @Override
        public ITabularIterator getTabularIterator() {
            return new XDistinctIterator(getDataContext());
        }

        @Override
        public void releaseImpl() {
            if (iResultSet != null) {
                iResultSet.release();
                iResultSet = null;

            }
            this.rowsetInfo = null;
        }

        public final class XDistinctIterator extends XTabularIterator {
            private DuplicateEliminator distinctIt;
            private ITabularIterator tabIt;

            private XDistinctIterator(XDataContext context) {
                super(context, XDistinct.this.getId());
                try {
                    startTimer();
                    tabIt = iResultSet.getTabularIterator();
                    // The eliminator reads from this iterator's own child iterator and uses the
                    // child's schema to compare rows.
                    distinctIt = new DuplicateEliminator(context, (XTabularIterator) tabIt,
                            XDistinctResultSet.this.rowsetInfo);
                } catch (RuntimeException e) {
                    release();
                    throw e;
                } finally {
                    stopTimer();
                }

            }

            @Override
            public Object nextImpl() {
                // If we have canceled, get rid of us to prevent this from running forever...
                if (context.isCanceled()) {
                    throw new OperationCanceledException(context.getCancelSource());
                }

                // Every row comes from the eliminator rather than from the child iterator, so rows
                // it judges duplicates never reach the caller.
                return distinctIt.next();
            }

            @Override
            public long getIndex() {
                // The index comes from the eliminator, not the child, because the rows emitted are
                // not one for one with the child's rows.
                return this.distinctIt.getIndex();
            }

            @Override
            public void release() {
                // Each release is wrapped on its own, so a failure in the child iterator is logged
                // and the eliminator is still released.
                if (tabIt != null) {
                    try {
                        tabIt.release();
                    } catch (Exception e) {
                        mErrorLogger.log(e);
                    } finally {
                        tabIt = null;
                    }
                }
                if (distinctIt != null) {
                    try {
                        distinctIt.release();
                    } catch (Exception e) {
                        mErrorLogger.log(e);
                    } finally {
                        distinctIt = null;
                    }
                }
                super.release();
            }
        }
    }

}
