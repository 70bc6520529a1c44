/*
 * Produces the cross product of any number of child inputs as vectorized row batches, in
 * nested-loop order with the first child outermost. XVectorCrossJoinResultSet holds one tabular
 * iterator and one input batch per child, plus the depth `current`, and its iterator's nextBatch
 * moves that depth up and down: it advances the row at the current depth, descends to the last
 * child, and emits a combined row there. When a child reaches end of data, its iterator is
 * released and dropped, so the next visit to that depth opens a fresh iterator and rescans the
 * child from the start. Depth and per-child state sit on the result set, so a call that stops on a
 * full batch resumes where it left off.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.relational.XJoin;

public class XVectorCrossJoin extends XVectorJoin {
    private static final long serialVersionUID = 1L;
    
    public XVectorCrossJoin() {
        super.setJoinType(XJoin.JoinType.CROSS);
    }

    @Override
    protected IValue executeImpl(XDataContext context) {
        return new TabularHybridResultSet(context, new XVectorCrossJoinResultSet(context), getId());
    }


    @Override
    public int getType() {
        return XNodeTypeEnum.XVECTORCROSSJOIN;
    }

    @Override
    public IXQEQueryNode getPredicate() {
        // A cross join has no join condition, so every combination of child rows is emitted.
        return null;
    }

    private final class XVectorCrossJoinResultSet extends XVectorJoin.ResultSet implements ITabularResultSet {
        private int nChildren;
        private ITabularIterator[] tabIt;
        private XVectorRowBatch[] batches;
        /**
         * Depth of the child being advanced, from 0 to nChildren - 1; it drops below 0 once the
         * outermost child is exhausted, and that ends the output.
         */
        private int current = 0;

        XVectorCrossJoinResultSet(XDataContext context) {
            super(context, XVectorCrossJoin.this.getNumberChildren(), XVectorCrossJoin.this.getId());

            nChildren = XVectorCrossJoin.this.getNumberChildren();
            // One slot per child, filled lazily in nextBatch; a null slot means that child must be
            // opened again on its next visit.
            tabIt = new XTabularIterator[nChildren];
            // Input batch being read for each child, with the batch's own index as the row cursor;
            // null means a new batch must be fetched first.
            batches = new XVectorRowBatch[nChildren];
        }

        @Override
        public ITabularIterator getTabularIterator() {
            return new XVectorCrossJoinIterator(getDataContext());
        }

        private final class XVectorCrossJoinIterator extends XVectorTabularIterator {

            private XVectorCrossJoinIterator(XDataContext context) {
                super(context, XVectorCrossJoin.this.getId(), XVectorCrossJoinResultSet.this.rowsetInfo);
                boolean failed = false;
                try {
                    startTimer();
                    // The output batch is built once per iterator and reused, since nextBatch
                    // resets it on each call; if building it throws, the partly built iterator is
                    // released before the exception propagates.
                    batch = XVectorRowBatchUtil.createRowBatch(XVectorCrossJoin.this.vContext,
                            XVectorCrossJoinResultSet.this.rowsetInfo, context.getLocalCollator());
                } catch (RuntimeException e) {
                    failed = true;
                    throw e;
                } finally {
                    if (failed) {
                        release();
                    }
                    stopTimer();
                }
            }

            @Override
            public Object nextBatch() {
                // Cancellation is checked once per output batch, not once per row.
                if (this.context.isCanceled()) {
                    throw new OperationCanceledException(context.getCancelSource());
                }

                batch.reset();
                // Marks, for this call only, which children received a new input batch after the
                // output already held rows; such a child cannot have held one value across the
                // whole output.
                boolean[] fetched = new boolean[nChildren];

                vecLoop: while (true) {
                    while (current >= 0) {
                        // When the output batch fills, every outer child whose row index is still
                        // 0 and whose batch was not fetched after a row was emitted has held the
                        // same row for the whole batch so far, so its output columns are marked
                        // repeating. Output columns follow child order, so the offset grows by
                        // each child's column count.
                        if (batch.size == batch.maxBatchSize) {
                            //batch is full
                            int nColumns = 0;
                            for (int i = 0; i < current; i++) {
                                XVectorRowBatch rowBatch = batches[i];

                                if (rowBatch.index == 0 && !fetched[i]) {
                                    //mark columns as repeating
                                    for (int j = 0; j < rowBatch.columns.length; j++) {
                                        batch.columns[j + nColumns].isRepeating = true;
                                    }
                                }
                                nColumns += rowBatch.columns.length;
                            }

                            break vecLoop;
                        }
                        if (batches[current] == null) {
                            //get the tabularIterator
                            if (tabIt[current] == null) {
                                // Getting a new iterator here, after an earlier one was released
                                // at end of data, is what rescans an inner child for each new row
                                // of the outer children.
                                tabIt[current] = iResultSets[current].getTabularIterator();
                            }

                            //get new batch, reset index
                            batches[current] = (XVectorRowBatch) tabIt[current].nextBatch();
                            // Index starts at -1 so that the pre-increment below lands on row 0.
                            batches[current].index = -1;
                            fetched[current] = batch.size > 0;
                        }
                        XVectorRowBatch cBatch = batches[current];

                        // A batch flagged eod is treated as having no usable rows. Running off the
                        // end of a normal batch only clears the slot, so the same iterator
                        // supplies the next batch. End of data releases the iterator and steps out
                        // one level, so the outer child advances. Example: with children of 2 and
                        // 3 rows, the output is (a0,b0), (a0,b1), (a0,b2); then B hits eod,
                        // current drops to 0, A moves to a1, B is reopened, and (a1,b0) follows.
                        if (cBatch.eod || ++cBatch.index == cBatch.size) {
                            batches[current] = null;
                            if (cBatch.eod) {
                                tabIt[current].release();
                                tabIt[current] = null;
                                current--;
                            }
                            continue;
                        }

                        if (current == nChildren - 1) {
                            //innermost child reached, emit the combined row
                            combine(batch, batches);
                        }
                        else {
                            //go deeper into the nested data set
                            current++;
                        }
                    }
                    //batch is empty, end of data
                    if (batch.size == 0) {
                        // Reached only once current is below 0. A partly filled last batch is
                        // returned without eod, and the next call skips the loop and returns an
                        // empty batch flagged eod.
                        batch.eod = true;
                    }
                    break;
                }

                // nRows adds up the rows returned so far and is what getIndex reports.
                nRows += batch.size;

                return batch;
            }

            @Override
            public long getIndex() {
                return nRows;
            }

            @Override
            public void release() {
                // Each child iterator is released on its own, and a failure is only logged, so one
                // failing child does not stop the rest from being released. tabIt and batches are
                // fields of the result set, not of this iterator.
                if (tabIt != null) {
                    for (int i = 0; i < tabIt.length; i++) {
                        try {
                            if (tabIt[i] != null) {
                                tabIt[i].release();
                            }
                        }
                        catch (Exception ex) {
                            mErrorLogger.log(ex);
                        }
                        finally {
                            tabIt[i] = null;
                        }
                    }
                    tabIt = null;
                }
                batches = null;
                super.release();
            }

            @Override
            public Object getVectorizationContext() {
                return XVectorCrossJoin.this.vContext;
            }
        }
    }
}
