/*
 * Compacts row batches. It reads the child's batches and copies only the rows listed in each input
 * batch's selected array into a dense output batch, until that batch reaches maxBatchSize. The
 * vectorization context is captured from the first plan XML element and used to build the output
 * batch. Once input ends, any pending rows are returned first, then an empty batch flagged eod.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularResultSet;

import java.util.List;

import org.dom4j.Element;

public class XVectorCondense extends XTabularResultSet {

    private static final long serialVersionUID = 1L;

    public XVectorCondense() {
    }

    @Override
    protected IValue executeImpl(XDataContext context) {
        return new TabularHybridResultSet(context, new XVectorCondenseResultSet(context), getId());
    }

    private final class XVectorCondenseResultSet extends XResultSetBase implements ITabularResultSet {

        private IHybridResultSet iResultSet;

        XVectorCondenseResultSet(XDataContext context) {
            super(context, XVectorCondense.this.getId());

            try {
                iResultSet = (IHybridResultSet) ((IExecutable) XVectorCondense.this.getChild(0)).execute(context);
                rowsetInfo = iResultSet.getTabularRowsetInfo();
            } catch (RuntimeException e) {
                // If the child fails during construction, anything already acquired is released
                // before the exception is rethrown.
                release();
                throw e;
            }
        }

        @Override
        public IScrollableIterator getScrollableTabularIterator() {
            // Only forward iteration is offered; scrolling is refused.
            throw new UnsupportedOperationException();
        }

        @Override
        public ITabularIterator getTabularIterator() {
            return new XVectorCondenseIterator(getDataContext(), iResultSet);
        }

        public XVectorContext getVectorizationContext() {
            return XVectorCondense.this.vContext;
        }

        @Override
        public void releaseImpl() {
            if (iResultSet != null) {
                iResultSet.release();
                iResultSet = null;
            }

            rowsetInfo = null;
        }

        private final class XVectorCondenseIterator extends XVectorTabularIterator {
            private ITabularIterator tabIt;

            private XVectorRowBatch inputBatch;

            /**
             * Latches once the input reports end of data, so later calls return eod without
             * reading the input again.
             */
            private boolean eod = false;

            private XVectorCondenseIterator(XDataContext context, ITabularResultSet resultSet) {
                super(context, XVectorCondense.this.getId(), XVectorCondenseResultSet.this.rowsetInfo);

                try {
                    startTimer();
                    tabIt = resultSet.getTabularIterator();
                    super.batch = XVectorRowBatchUtil.createRowBatch(XVectorCondense.this.vContext,
                            XVectorCondenseResultSet.this.rowsetInfo, context.getLocalCollator());
                } catch (RuntimeException e) {
                    release();
                    throw e;
                } finally {
                    stopTimer();
                }
            }

            public Object nextBatch() {
                if (context.isCanceled()) {
                    throw new OperationCanceledException(context.getCancelSource());
                }

                // The same output batch object is reset and refilled on every call, so the caller
                // must finish with one result before asking for the next.
                batch.reset();

                if (!eod) {
                    // Fill the output batch with the selected rows of the input batches.
                    while (batch.size != batch.maxBatchSize) {
                        // index is advanced before each copied row. Once it reaches size, the next
                        // input batch is fetched; a new batch starts at index -1, so its first row
                        // is at index 0, and its size is the number of selected rows.
                        if (inputBatch == null || ++inputBatch.index == inputBatch.size) {
                            inputBatch = (XVectorRowBatch) tabIt.nextBatch();

                            if (inputBatch.eod) {
                                eod = true;
                                break;
                            }

                            // Resetting to -1 means an input batch of size 0 hits index == size on
                            // the very next pass and is skipped.
                            inputBatch.index = -1;
                            continue;
                        }

                        XVectorRowBatchUtil.copyRow(inputBatch.selected[inputBatch.index],
                                inputBatch, batch.size++, batch, false);
                    }

                    // If input ends after some rows were copied, those rows go out without eod,
                    // and the next call takes the else branch to send the empty eod batch.
                    if (eod && batch.size == 0) {
                        batch.eod = true;
                    }
                } else {
                    batch.eod = true;
                }

                return batch;
            }

            public long getIndex() {
                // Reports the input iterator's position, not a count of output rows.
                return tabIt.getIndex();
            }

            @Override
            public void release() {
                // Release failures are logged rather than rethrown, and tabIt is nulled so a
                // second release skips it.
                if (tabIt != null) {
                    try {
                        tabIt.release();
                    } catch (Exception ex) {
                        mErrorLogger.log(ex);
                    } finally {
                        tabIt = null;
                    }
                }
                super.release();
            }

            public Object getVectorizationContext() {
                return XVectorCondense.this.vContext;
            }
        }
    }

    @Override
    public int getType() {
        return XNodeTypeEnum.XVECTORCONDENSE;
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        List<Element> elements = inputNode.elements();
        // The first child element must describe the vectorization context; the rest are handed to
        // the inherited capture as a count of elements.
        vContext = new XVectorContext();
        vContext.capture(env, elements.get(0));
        capture(env, inputNode, elements.size()-1);
    }

    protected void persistElementProperties(XQEPersistContext ctx) {
        super.persistElementProperties(ctx);
    }

    protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode) {
        super.restoreElementProperty(ctx, node, inputNode);
    }
}
