/*
 * Joins two inputs by merging them, batch by batch. The outer and inner iterators advance in step;
 * compareValues on their current rows decides which side moves next, and combine writes matching
 * or unmatched pairs into the output batch. Both inputs therefore have to arrive ordered on the
 * compared values. Inner rows that matched the current outer row are copied into cachedRows, so a
 * following outer row with an equal key can be matched against them after the inner side has moved
 * on. The current batches with their index cursors, the cache, the last state and the end-of-data
 * flags persist between calls, and each nextBatch resumes from them.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.relational.XJoin;

public class XVectorMergeJoin extends XVectorJoin {
    private static final long serialVersionUID = 1L;
    
    /**
     * Rows are produced through the iterator returned by the wrapped XVectorMergeJoinResultSet,
     * which is keyed by this node's id.
     */
    protected IValue executeImpl(XDataContext context) throws XQERuntimeException {
        return new TabularHybridResultSet(context, new XVectorMergeJoinResultSet(context), getId());
    }
    
    public int getType() {
        return XNodeTypeEnum.XVECTORMERGEJOIN;
    }
    
    private final class XVectorMergeJoinResultSet 
        extends ResultSet
        implements ITabularResultSet {
        
        XVectorMergeJoinResultSet(XDataContext context) {
            // The count 2 matches the two inputs the iterator reads: iResultSets[0] as the outer
            // side and iResultSets[1] as the inner side.
            super(context, 2, getId());
        }
        
        public ITabularIterator getTabularIterator() {
            return new XVectorMergeJoinIterator(getDataContext());
        }
        
        private final class XVectorMergeJoinIterator
            extends XVectorTabularIterator {
            
            private XTabularIterator outerTabIt; // outer input iterator
            private XTabularIterator innerTabIt; // inner input iterator
            
            private XVectorRowBatch outerBatch;
            private XVectorRowBatch innerBatch;
            /**
             * Inner rows equal to the current outer key. Its size is 0 when nothing is cached, and
             * index -1 means no replay is in progress. It grows by 1024 rows whenever it fills.
             */
            private XVectorRowBatch cachedRows;
            /**
             * The last comparison result, or a forced direction once one side has ended. LESS_THAN
             * advances the outer side on the next pass, and EQUAL or GREATER_THAN advances the
             * inner side.
             */
            private XJoin.State state;
            private boolean firstRow;
            /**
             * Once set, every later call returns the output batch marked eod without touching the
             * inputs.
             */
            private boolean eod;
            private boolean leftEod;
            private boolean rightEod;

            private XVectorMergeJoinIterator(XDataContext context) {
                super(context, getId(), rowsetInfo);
                try {
                    startTimer();
                    // Both inputs are opened here. If either call fails, release() closes
                    // whichever iterator was already obtained before the exception is rethrown.
                    outerTabIt = (XTabularIterator)iResultSets[0].getTabularIterator();
                    innerTabIt = (XTabularIterator)iResultSets[1].getTabularIterator();
                    batch = XVectorRowBatchUtil.createRowBatch(vContext, rowsetInfo, context.getLocalCollator());
                    firstRow = true;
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
                if (eod) {
                    batch.eod = true;
                    return batch;
                }
                
                if (firstRow) {
                    firstRow = false;
                    outerBatch = (XVectorRowBatch)outerTabIt.nextBatch();
                    // With no outer rows, INNER and LEFT_OUTER can produce nothing, so the first
                    // call already ends. RIGHT and FULL outer joins still have to emit every inner
                    // row, so only leftEod is set.
                    if (outerBatch.eod) {
                        if ((joinType == XJoin.JoinType.INNER) || (joinType == XJoin.JoinType.LEFT_OUTER)) {
                            batch.eod = true;
                            return batch;
                        } else {
                            leftEod = true;
                        }
                    } else {
                        outerBatch.index++;
                    }
                    innerBatch = (XVectorRowBatch)innerTabIt.nextBatch();
                    // The cache gets the inner batch's column structure with room for 1024 rows.
                    cachedRows = XVectorRowBatchUtil.copyRowBatchStructure(innerBatch, 1024);
                    // EQUAL sends the first loop pass into the inner-advance branch, so the inner
                    // cursor moves just as the outer cursor did above.
                    state = XJoin.State.EQUAL;
                } 
                
                batch.reset();

                // The loop stops early on end of data. In that case a partly filled batch is
                // returned and eod is already set for the next call.
                while (batch.size != batch.maxBatchSize) {
                    if (state == XJoin.State.LESS_THAN) {
                        if (cachedRows.size > 0) {
                            // An out-of-range cache index means the previous outer row finished
                            // its replay, or none has begun. The outer side moves to its next row,
                            // fetching a new batch at the end of the current one, and replay
                            // restarts at cached row 0.
                            if ((cachedRows.index < 0) || (cachedRows.index >= cachedRows.size)) {
                                cachedRows.index = 0;
                                if (++outerBatch.index == outerBatch.size) {
                                    outerBatch = (XVectorRowBatch)outerTabIt.nextBatch();
                                    if (outerBatch.eod) {
                                        leftEod = true;
                                    } else {
                                        outerBatch.index = 0;
                                    }
                                }
                            }
                            // Example: with outer keys 2,2 and inner keys 2,2,3, the first outer 2
                            // caches both inner 2s. The inner 3 then yields LESS_THAN, and the
                            // second outer 2 is matched against the two cached rows here, one row
                            // per pass.
                            if (!leftEod && (compareValues(outerBatch, cachedRows) == XJoin.State.EQUAL)) {
                                combine(batch, outerBatch, cachedRows, XJoin.State.EQUAL);
                                cachedRows.index++;
                                continue;
                            } else {
                                // The new outer key differs from the cache, so the cache is
                                // dropped. The outer row has already advanced, so the code below
                                // compares it with the current inner row without moving either
                                // side again.
                                cachedRows.reset();
                                cachedRows.index = -1;
                            }
                        } else { // cache is empty
                            // No replay is pending, so only the outer side moves.
                            if (!leftEod && (++outerBatch.index == outerBatch.size)) {
                                outerBatch = (XVectorRowBatch)outerTabIt.nextBatch();
                                if (outerBatch.eod) {
                                    leftEod = true;
                                } else {
                                    outerBatch.index = 0;
                                }
                            }                            
                        }
                    } else {
                        // The inner side moves for EQUAL and GREATER_THAN. The rightEod guard
                        // keeps the cursor still once the inner input has ended.
                        if (!rightEod && (++innerBatch.index == innerBatch.size)) {
                            innerBatch = (XVectorRowBatch)innerTabIt.nextBatch();
                            if (innerBatch.eod) {
                                rightEod = true;
                            } else {
                                innerBatch.index = 0;
                            }
                        }
                    }
                    if (leftEod && rightEod) {
                        eod = true;
                        if (batch.size == 0) {
                            batch.eod = true;
                        }
                        break;
                    }
                    // With the outer side ended, INNER and LEFT_OUTER have nothing left to emit.
                    // The other joins are forced to GREATER_THAN to flush the remaining inner rows
                    // as unmatched.
                    if (leftEod) {
                        if ((joinType == XJoin.JoinType.INNER) || (joinType == XJoin.JoinType.LEFT_OUTER)) {
                            eod = true;
                            break;
                        }
                        state = XJoin.State.GREATER_THAN;
                    } else if (rightEod) {
                        // With the inner side ended, later outer rows can still match cached rows,
                        // so even INNER continues while the cache is non-empty. Forcing LESS_THAN
                        // keeps advancing the outer side.
                        if ((joinType == XJoin.JoinType.INNER) && (cachedRows.size == 0)) {
                            eod = true;
                            break;
                        }
                        state = XJoin.State.LESS_THAN;
                    } else {
                        state = compareValues(outerBatch, innerBatch);
                    }

                    if (state == XJoin.State.EQUAL) {
                        combine(batch, outerBatch, innerBatch, state);
                        // Every matched inner row is appended to the cache, which grows by 1024
                        // rows once it is full.
                        if (cachedRows.size == cachedRows.maxBatchSize) {
                            XVectorRowBatchUtil.expandRowBatch(cachedRows, 1024);
                        }
                        // When a selection vector is in use, the logical cursor is mapped to the
                        // physical row before copying.
                        int innerRow = innerBatch.selectedInUse ? innerBatch.selected[innerBatch.index] : innerBatch.index;
                        XVectorRowBatchUtil.copyRow(innerRow, innerBatch, cachedRows.size++, cachedRows, false);
                    } else if (state == XJoin.State.LESS_THAN) {
                        // A non-empty cache means this outer row has already been matched, so it
                        // is emitted as unmatched only when nothing was cached.
                        if (((joinType == XJoin.JoinType.LEFT_OUTER) || (joinType == XJoin.JoinType.FULL_OUTER)) && (cachedRows.size == 0)) {
                            combine(batch, outerBatch, innerBatch, state);
                        }
                    } else if (state == XJoin.State.GREATER_THAN) {
                        // The outer key is greater, so the current inner row has no match. Only
                        // right and full outer joins keep it.
                        if ((joinType == XJoin.JoinType.RIGHT_OUTER) || (joinType == XJoin.JoinType.FULL_OUTER)) {
                            combine(batch, outerBatch, innerBatch, state);
                        }
                    }
                }
                
                if (batch.size == 0) {
                    batch.eod = true;
                }
                
                return batch;
            }
            
            public long getIndex() {
                return nRows;
            }
            
            /**
             * Each input is released on its own, and a failure is logged rather than thrown, so
             * the second input and super.release() still run.
             */
            public void release() {
                if (outerTabIt != null) {
                    try {
                        outerTabIt.release();
                    } catch (Exception ex) {
                        mErrorLogger.log(ex);
                    } finally {
                        outerTabIt = null;
                    }
                }
                if (innerTabIt != null) {
                    try {
                        innerTabIt.release();
                    } catch (Exception ex) {
                        mErrorLogger.log(ex);
                    } finally {
                        innerTabIt = null;
                    }
                }
                batch = null;
                super.release();
            }

            public Object getVectorizationContext() {
                return vContext;
            }
        }
    }
}
