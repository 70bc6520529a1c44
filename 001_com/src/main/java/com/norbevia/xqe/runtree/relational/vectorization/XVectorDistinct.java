/*
 * Removes duplicate rows from a single child's vectorized output. capture builds the vectorization
 * context from the first child element, then leaves the child itself to the base capture. Each
 * result set runs the child once and adopts its rowset description unchanged. Each iterator opens
 * its own iterator over that result and wraps it in a VectorDuplicateEliminator, which does the
 * filtering and the row count. The iterator adds a cancellation check and releases both the child
 * iterator and the eliminator.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.XTabularResultSet;
import com.norbevia.xqe.runtree.relational.util.VectorDuplicateEliminator;

import java.util.List;

import org.dom4j.Element;

public class XVectorDistinct extends XTabularResultSet {
    private static final long serialVersionUID = 1L;

    @Override
    protected IValue executeImpl(XDataContext context) {
        return new TabularHybridResultSet(context, new XVectorDistinctResultSet(context), getId());
    }


    @Override
    public int getType() {
        return XNodeTypeEnum.XVECTORDISTINCT;
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        // Only the first child element is read for the vectorization context; the base capture is
        // then told to expect one child.
        List<Element> elements = inputNode.elements();
        Element child = elements.get(0);
        vContext = new XVectorContext();
        vContext.capture(env, child);

        super.capture(env, inputNode, 1);
    }

    private final class XVectorDistinctResultSet extends XResultSetBase implements ITabularResultSet {
        private IHybridResultSet iResultSet;

        XVectorDistinctResultSet(XDataContext context) {
            super(context, XVectorDistinct.this.getId());
            // The child runs when this result set is built, not when an iterator is requested, so
            // every iterator taken from this set reads the same child result.
            iResultSet = (IHybridResultSet) ((IExecutable) XVectorDistinct.this.getChild(0)).execute(context);
            // Removing duplicates keeps the columns as they are, so the child's rowset info is
            // reused.
            super.setTabularRowsetInfo(iResultSet.getTabularRowsetInfo());
        }

        @Override
        public ITabularIterator getTabularIterator() {
            return new XVectorDistinctIterator(getDataContext(), getTabularRowsetInfo());
        }

        @Override
        public void releaseImpl() {
            // The child result set is released once; later calls find null and do nothing.
            if (iResultSet != null) {
                iResultSet.release();
                iResultSet = null;
            }
            // Clears the rowset info as part of release.
            rowsetInfo = null;
        }

        public final class XVectorDistinctIterator extends XVectorTabularIterator {
            private VectorDuplicateEliminator distinctIt;
            private ITabularIterator tabIt;

            private XVectorDistinctIterator(XDataContext context, IRowsetInfo iRowsetInfo) {
                super(context, XVectorDistinct.this.getId(), iRowsetInfo);
                // If opening or wrapping fails, release() runs here and copes with whichever of
                // tabIt and distinctIt were set, since it null-checks each.
                try {
                    startTimer();

                    tabIt = iResultSet.getTabularIterator();

                    // The eliminator reads the child iterator directly; this iterator keeps its
                    // own reference so it can release that iterator separately.
                    distinctIt = new VectorDuplicateEliminator(context, (XTabularIterator) tabIt,
                            XVectorDistinctResultSet.this.rowsetInfo, XVectorDistinct.this.vContext);
                } catch (RuntimeException e) {
                    release();
                    throw e;
                } finally {
                    stopTimer();
                }
            }

            @Override
            public Object nextBatch() {
                if (this.context.isCanceled()) {
                    throw new OperationCanceledException(context.getCancelSource());
                }

                return distinctIt.nextBatch();
            }

            @Override
            public long getIndex() {
                return distinctIt.getIndex();
            }

            @Override
            public void release() {
                // Each release is wrapped so that a failure is logged and the reference is still
                // cleared, which lets the second release and super.release still run.
                if (tabIt != null) {
                    try {
                        tabIt.release();
                    }
                    catch (Exception e) {
                        mErrorLogger.log(e);
                    }
                    finally {
                        tabIt = null;
                    }
                }
                if (distinctIt != null) {
                    try {
                        distinctIt.release();
                    }
                    catch (Exception e) {
                        mErrorLogger.log(e);
                    }
                    finally {
                        distinctIt = null;
                    }
                }
                super.release();
            }

        }
    }
}
