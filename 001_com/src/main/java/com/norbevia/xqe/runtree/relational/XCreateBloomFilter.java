/*
 * Passes every row of its single child through unchanged while adding each row's key-column bytes
 * to a Guava Bloom filter, which it registers in the data context under its configured name for
 * other nodes to look up. capture reads the name and key column from the plan XML. executeImpl
 * builds a result set that executes child 0 and copies its schema. Each iterator opens its own
 * child iterator, creates a fresh filter and registers it before reading any row, so the filter is
 * only complete once that iterator has been drained. updateBloomFilter does the same insertion for
 * a columnar batch instead of a single row.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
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
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;
import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnels;

import org.dom4j.Element;

public class XCreateBloomFilter extends XTabularResultSet {

    private static final long serialVersionUID = 1L;
    private static final String ATTRIBUTE_NAME = "name";
    private static final String ATTRIBUTE_COLUMNNO = "columnNo";
    /**
     * Position of the key column, used both as the IRow column index in nextImpl and as the index
     * into XVectorRowBatch.columns in updateBloomFilter.
     */
    private int columnNo;
    /**
     * Key under which the filter is stored with setBloomFilter, so it must match the name a
     * consumer uses to look the filter up.
     */
    private String name;
    /**
     * Expected-insertions argument for BloomFilter.create; without an fpp argument Guava uses its
     * default rate, and inserting many more distinct keys than this raises the real false-positive
     * rate above that target.
     */
    private static final int ROW_ESTIMATE = 10000;

    @Override
    protected IValue executeImpl(XDataContext context) {
        return new TabularHybridResultSet(context, new XCreateBloomFilterResultSet(context), getId());
    }

    @Override
    public int getType() {
        return XNodeTypeEnum.XCREATEBLOOMFILTER;
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        name = inputNode.attributeValue(ATTRIBUTE_NAME);
        // A missing or non-numeric attribute makes Integer.valueOf throw NumberFormatException, so
        // planning fails here rather than at run time.
        columnNo = Integer.valueOf(inputNode.attributeValue(ATTRIBUTE_COLUMNNO));
        super.capture(env, inputNode);
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        super.dumpExtraInfo(trace, includeRuntimeSpecifics);
        trace.attribute(ATTRIBUTE_NAME, name);
        trace.attribute(ATTRIBUTE_COLUMNNO, columnNo);
    }

    private final class XCreateBloomFilterResultSet extends XResultSetBase implements ITabularResultSet {
        private IHybridResultSet iResultSet;

        XCreateBloomFilterResultSet(XDataContext context) {
            super(context, XCreateBloomFilter.this.getId());

            // cache contextNo
            XCreateBloomFilter.this.contextNo = XCreateBloomFilter.this.getContextNo();

            // Child 0 runs with this result set's data context, and its schema is copied at the
            // next step, so this node's output columns are exactly the child's.
            iResultSet =
                    (IHybridResultSet) ((IExecutable) XCreateBloomFilter.this.getChild(0)).execute(getDataContext());

            super.setTabularRowsetInfo(iResultSet.getTabularRowsetInfo());
        }

        @Override
        public ITabularIterator getTabularIterator() {
            return new XCreateBloomFilterIterator(getDataContext());
        }

        @Override
        public void releaseImpl() {
            if (iResultSet != null) {
                iResultSet.release();
                iResultSet = null;
            }

            this.rowsetInfo = null;
        }

        private final class XCreateBloomFilterIterator extends XTabularIterator {
            private ITabularIterator tabIt;
            private BloomFilter<byte[]> bloomFilter;

            private XCreateBloomFilterIterator(XDataContext context) {
                super(context, XCreateBloomFilter.this.getId());
                try {
                    startTimer();

                    // Every iterator opens a new child iterator and builds a new filter, so a
                    // second iterator fills a second filter and registers it under the same name.
                    tabIt = iResultSet.getTabularIterator();
                    // error probability = 3%
                    // TODO: estimate number of rows
                    bloomFilter = BloomFilter.create(Funnels.byteArrayFunnel(), ROW_ESTIMATE);
                    // The filter is published before any row has been read; a consumer that reads
                    // it before this iterator is drained sees only the keys inserted so far.
                    context.setBloomFilter(XCreateBloomFilter.this.name, bloomFilter);

                } catch (RuntimeException e) {
                    // Releases the child iterator if it was already opened, then rethrows; the
                    // timer is still stopped by the finally block.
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

                // A null row from the child marks its end and is passed straight on as this
                // iterator's end.
                IRow row = (IRow) tabIt.next();
                if (row == null) {
                    return null;
                }

                // The row is pushed under this node's context number and popped in finally, so the
                // context stack stays balanced even if reading the key column throws.
                context.pushRow(XCreateBloomFilter.this.contextNo, row);
                try {
                    // calculate the hash code and incorporate it into the filter, skipping null keys
                    byte[] key = ((Value) row.getColumn(XCreateBloomFilter.this.columnNo)).getByteArray();
                    if (key != null) {
                        bloomFilter.put(key);
                    }
                } finally {
                    context.popRow();
                }
                return row;
            }

            @Override
            public long getIndex() {
                // Rows are passed through one for one, so the child's index is also this
                // iterator's index.
                return tabIt.getIndex();
            }

            @Override
            public void release() {
                // A failure while releasing the child is only logged, and tabIt is nulled either
                // way so a repeated release skips this block.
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

        }

    }

    /**
     * Adds the non-null values of the key column for the rows the batch marks live. For example,
     * with size 3, selectedInUse true, selected {4, 7, 9} and isNull[7] true, the bytes at
     * positions 4 and 9 are added. An empty batch adds nothing.
     */
    private void updateBloomFilter(XDataContext context, XVectorRowBatch batch, BloomFilter<byte[]> bloomFilter) {
        int n = batch.size;
        if (n == 0) {
            return;
        }

        int[] selected = batch.selected;
        ColumnVector inputColumnVector = batch.columns[columnNo];

        boolean[] inputIsNull = inputColumnVector.isNull;

        // A repeating vector holds one value for all rows in entry 0, so at most one put is made
        // whatever n is.
        if (inputColumnVector.isRepeating) {
            // Repeating values - constant column vector
            if (!inputIsNull[0]) {
                bloomFilter.put(inputColumnVector.getBytes(0));
            }
        } else if (inputColumnVector.noNulls) {
            // No nulls
            if (batch.selectedInUse) {
                // With a selection, the first n entries of selected hold the physical positions of
                // the live rows; without one, positions 0 to n-1 are used directly.
                for (int j = 0; j != n; j++) {
                    bloomFilter.put(inputColumnVector.getBytes(selected[j]));
                }
            } else {
                for (int i = 0; i != n; i++) {
                    bloomFilter.put(inputColumnVector.getBytes(i));
                }
            }
        } else {
            // Nulls and no selection || Nulls and selection
            if (batch.selectedInUse) {
                // The null check must use the physical position i taken from selected, not the
                // loop counter j.
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    if (!inputIsNull[i]) {
                        bloomFilter.put(inputColumnVector.getBytes(i));
                    }
                }
            } else {
                for (int i = 0; i != n; i++) {
                    if (!inputIsNull[i]) {
                        bloomFilter.put(inputColumnVector.getBytes(i));
                    }
                }
            }
        }
    }
}
