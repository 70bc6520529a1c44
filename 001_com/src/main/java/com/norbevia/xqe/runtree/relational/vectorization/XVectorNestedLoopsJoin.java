/*
 * Joins two inputs by nested loops. For each outer row, every inner row is paired into the output
 * batch through combine, and predicate is evaluated on each filled batch. The field current is a
 * depth cursor, 0 for outer and 1 for inner, and tabIt and inputBatches hold the iterator and
 * batch at each depth. Because of this, a full output batch suspends the loops and the next call
 * resumes after the last pair. The inner iterator is opened lazily. When it reaches end of data it
 * is released and a fresh one is taken for the next outer row. capture maps the joinType attribute
 * to INNER or LEFT_OUTER.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.relational.XJoin;

import org.dom4j.Element;

public class XVectorNestedLoopsJoin extends XVectorJoin {
    private static final long serialVersionUID = 1L;
    
    protected IValue executeImpl(XDataContext context) {
        return new TabularHybridResultSet(context, new XVectorNestedLoopsJoinResultSet(context), getId());
    }
    
    public int getType() {
        return XNodeTypeEnum.XVECTORNESTEDLOOPSJOIN;
    }

    private final class XVectorNestedLoopsJoinResultSet 
        extends ResultSet
        implements ITabularResultSet {
        
        XVectorNestedLoopsJoinResultSet(XDataContext context) {
            // The input count is one less than the number of children.
            super(context, getNumberChildren() - 1, getId());
        }
        
        public ITabularIterator getTabularIterator() {
            return new XVectorNestedLoopsJoinIterator(getDataContext());
        }
        
        private final class XVectorNestedLoopsJoinIterator 
            extends XVectorTabularIterator {
            
            private ITabularIterator[] tabIt;
            
            private XVectorRowBatch[] inputBatches;
            /**
             * Depth of the loop being advanced: 0 for outer, 1 for inner. It drops to -1 once the
             * outer input ends, after which every call returns an empty eod batch.
             */
            private int current = 0;
            
            private XVectorNestedLoopsJoinIterator(XDataContext context) {
                super(context, getId(), rowsetInfo);
                try {
                    startTimer();
                    tabIt = new XTabularIterator[2];
                    inputBatches = new XVectorRowBatch[2];
                    // Only the outer iterator is opened here. getCurrentBatch opens the inner one
                    // on first use.
                    tabIt[0] = (XTabularIterator)iResultSets[0].getTabularIterator();
                    batch = XVectorRowBatchUtil.createRowBatch(vContext, rowsetInfo, context.getLocalCollator());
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
                batch.reset();
                // Stays true while every row written in this call comes from one outer row. It is
                // cleared when the outer side advances after rows have already been written.
                boolean oneOuterRow = true;
                while (current >= 0) {
                    if (batch.size != batch.maxBatchSize) {
                        XVectorRowBatch cBatch = getCurrentBatch();
                        // Index -1 is set on each new batch, so the first increment selects row 0.
                        // An exhausted but not ended batch is dropped, so getCurrentBatch fetches
                        // the next one from the same iterator.
                        if (cBatch.eod || (++cBatch.index == cBatch.size)) {
                            inputBatches[current] = null;
                            if (cBatch.eod) {
                                // An ended iterator is released and cleared. For the inner side
                                // this makes the next outer row start from a fresh iterator. The
                                // loop then continues at the outer depth.
                                tabIt[current].release();
                                tabIt[current] = null;
                                current--;
                            } 
                            continue;                                    
                        }
                        // At depth 1 both cursors point at a row, so the pair is combined.
                        // Otherwise the outer row just advanced and the loop descends to scan the
                        // inner side for it.
                        if(current == 1) {
                            combine(batch, inputBatches);                                    
                        }else {
                            if (batch.size > 0) {
                                oneOuterRow = false;
                            }
                            current++;
                        }
                    } else {
                        // If the output filled up with every row taken from the first row of the
                        // outer batch, every output row shares that outer row, and the columns are
                        // marked repeating.
                        XVectorRowBatch rowBatch = inputBatches[0];
                        // Only as many output columns as the outer batch has are marked, counted
                        // from column 0.
                        if(rowBatch.index == 0 && oneOuterRow) {
                            for(int j=0; j< rowBatch.columns.length; j++) {
                                batch.columns[j].isRepeating = true;
                            }
                        }
                        break;
                    }
                }
                if(batch.size == 0) {
                    batch.eod = true;
                } else {
                    // The predicate runs once per combined output batch rather than once per pair.
                    predicate.evaluate(context, batch);
                }
                
                return batch;
            }
            
            private XVectorRowBatch getCurrentBatch() {
                if (inputBatches[current] == null) {
                    if (tabIt[current] == null) {
                        tabIt[current] = (XTabularIterator)iResultSets[current].getTabularIterator();
                    }
                    inputBatches[current] = (XVectorRowBatch)tabIt[current].nextBatch();
                    // The cursor is placed before the first row because callers increment before
                    // reading.
                    inputBatches[current].index = -1;
                }
                return inputBatches[current];
            }
            
            public long getIndex() {
                return nRows;
            }
            
            /**
             * Each open iterator is released, and failures are logged so the rest are still
             * released.
             */
            public void release() {
                if (tabIt != null) {
                    for (int i = 0; i < tabIt.length; i++) {
                        if (tabIt[i] != null) {
                            try {
                                tabIt[i].release();
                            } catch (Exception ex) {
                                mErrorLogger.log(ex);
                            } finally {
                                tabIt[i] = null;
                            }
                        }
                    }
                    tabIt = null;
                }
                inputBatches = null;
                super.release();
            }

            public Object getVectorizationContext() {
                return vContext;
            }
        }
    }
    
    public void capture(PlanningEnvironment env, Element inputNode) {
        // Any joinType value other than INNER's descriptor is treated as LEFT_OUTER, and a missing
        // attribute means INNER.
        String jType = inputNode.attributeValue("joinType");
        if ((jType != null) && !jType.equals(XJoin.JoinType.INNER.getDescriptor())) {
            joinType = XJoin.JoinType.LEFT_OUTER;
        } else {
            joinType = XJoin.JoinType.INNER;
        }
        super.capture(env, inputNode);
    }
}
