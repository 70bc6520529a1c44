/*
 * A run-tree node that passes its child's row batches through unchanged while adding the values of
 * one column to a Guava Bloom filter. Each iterator it opens creates an empty filter and hands it
 * to the data context under the node's name attribute. For each batch the iterator pulls from the
 * child, updateBloomFilter adds the batch's non-null values, unless the batch marks end of data.
 * capture reads the name and column number from the plan element, and dumpExtraInfo writes them
 * back out.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularResultSet;
import com.norbevia.xqe.trace.XQETrace;
import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnels;

import org.dom4j.Element;

public class XVectorCreateBloomFilter extends XTabularResultSet {

	private static final long serialVersionUID = 1L;
	
	private final static String ATTRIBUTE_NAME = "name";
	private final static String ATTRIBUTE_COLUMNNO = "columnNo";

	private int columnNo;
	private String name;
	/**
	 * This is the expected number of insertions passed to BloomFilter.create. Guava sizes the bit
	 * array from it at its default false-positive probability, so more distinct values than this
	 * raises the false-positive rate.
	 */
	private static final int ROW_ESTIMATE = 10000;

  /* Tabular execute */
    @Override
    protected IValue executeImpl(XDataContext context) {
        return new TabularHybridResultSet(context,
                           new XVectorCreateBloomFilterResultSet(context),
                           this.getId());
    }
    
    @Override
    public int getType() {
        return XNodeTypeEnum.XVECTORCREATEBLOOMFILTER;
    }

	@Override
	public void capture(final PlanningEnvironment env, final Element inputNode) {
		name = inputNode.attributeValue(ATTRIBUTE_NAME);
		// The columnNo attribute must be present and numeric, or Integer.valueOf throws
		// NumberFormatException; the number later indexes batch.columns directly.
		columnNo = Integer.valueOf(inputNode.attributeValue(ATTRIBUTE_COLUMNNO));
		super.capture(env, inputNode);
	}

	@Override
	public void dumpExtraInfo(final XQETrace trace,final boolean includeRuntimeSpecifics) {
		super.dumpExtraInfo(trace, includeRuntimeSpecifics);
		trace.attribute(XVectorCreateBloomFilter.ATTRIBUTE_NAME, this.name);
		trace.attribute(XVectorCreateBloomFilter.ATTRIBUTE_COLUMNNO, this.columnNo);
	}
    
    private final class XVectorCreateBloomFilterResultSet extends XResultSetBase implements ITabularResultSet
    {
	private IHybridResultSet iResultSet;

	/**
	 * Create the result set over the child's result set.
	 * 
	 * @param context the data context
	 */
	XVectorCreateBloomFilterResultSet(final XDataContext context)
	{
	    super(context, XVectorCreateBloomFilter.this.getId());
	    XVectorCreateBloomFilter.this.contextNo = XVectorCreateBloomFilter.this.getContextNo();

	    // Execute the child to get its result set
	    iResultSet = (IHybridResultSet)((IExecutable)XVectorCreateBloomFilter.this.getChild(0)).execute(getDataContext());

        // Copying the child's rowset info makes this node expose exactly the columns of its input,
        // since batches pass through untouched.
        super.setTabularRowsetInfo(iResultSet.getTabularRowsetInfo());
    }

	@Override
	public ITabularIterator getTabularIterator()
	{
		return new XVectorCreateBloomFilterIterator(getDataContext());
	}

	/**
	 * Get the vectorization context.
	 */
	@Override
	public XVectorContext getVectorizationContext() {
		// Delegates to the child, so the child's result set must implement IVectorContext or this
		// cast throws ClassCastException.
		return ((IVectorContext) this.iResultSet).getVectorizationContext();
	}

	@Override
	public void releaseImpl() {
		// Nulling the reference after release makes a second releaseImpl call skip the child.
		if (iResultSet != null) {
			iResultSet.release();
			iResultSet = null;
		}
		rowsetInfo = null;
	}

	/**
	 * An iterator that passes the child's batches through and adds their values to the bloom filter.
	 */
	private final class XVectorCreateBloomFilterIterator extends XVectorTabularIterator {
		private ITabularIterator tabIt;
	    private BloomFilter<byte[]> bloomFilter;

	    /**
	     * Create the iterator and initialize it.
	     *
	     * @param context the data context
	     */
	    private XVectorCreateBloomFilterIterator(final XDataContext context) {
	        super(context, XVectorCreateBloomFilter.this.getId(), XVectorCreateBloomFilterResultSet.this.rowsetInfo);
	        try {
	            // The timer is stopped in the finally block, so setup time is recorded even when
	            // opening the child iterator fails.
	            startTimer();
	            tabIt = XVectorCreateBloomFilterResultSet.this.iResultSet.getTabularIterator();
		    // create an empty bloom filter and register it in the context under this node's name
		    bloomFilter = BloomFilter.create(Funnels.byteArrayFunnel(), ROW_ESTIMATE);
                    context.setBloomFilter(XVectorCreateBloomFilter.this.name, bloomFilter);
	        } catch (RuntimeException e) {
	            // Releasing before rethrowing frees the child iterator if it was already obtained.
	            release();
	            throw e;
	        } finally {
	            stopTimer();
	        }
	    }

	    /**
	     * Get the next batch from the iterator of the child.
	     */
	    @Override
	    public Object nextBatch() {
	        // Cancellation is checked once per batch, before pulling from the child.
	        if (context.isCanceled()) {
	            throw new OperationCanceledException(context.getCancelSource());
	        }

	        batch = (XVectorRowBatch) tabIt.nextBatch();
	        // The end-of-data batch is still returned to the caller, but none of its contents go
	        // into the filter.
	        if (!batch.eod) {
		    XVectorCreateBloomFilter.this.updateBloomFilter(context, batch, bloomFilter);
	        }
	        return batch;
	    }

	    @Override
		public long getIndex() {
			return tabIt.getIndex();
		}

	    @Override
	    public void release() {
	        if (tabIt != null) {
	            try {
	                tabIt.release();
	            } catch (Exception ex) {
	                // A failure while releasing the child is logged rather than thrown, so
	                // super.release still runs; tabIt is nulled in finally so a repeat release
	                // does nothing.
	                mErrorLogger.log(ex);
	            } finally {
	                tabIt = null;
	            }
	        }
	        super.release();
	    }
	}
    }

    private void updateBloomFilter(
			XDataContext context,
			XVectorRowBatch batch,
			BloomFilter<byte[]> bloomFilter) {

    	/* Add the non-null values of the input column to the bloom filter */
		int n = batch.size;
		
		if (n == 0) {
			return;
		}

		int[] selected = batch.selected;
		ColumnVector inputColumnVector = batch.columns[this.columnNo];
		boolean[] inputIsNull = inputColumnVector.isNull;

		// In a repeating vector, entry 0 stands for every row, so a single put covers the whole
		// batch.
		if (inputColumnVector.isRepeating) {
			if (!inputIsNull[0]) {
				bloomFilter.put(inputColumnVector.getBytes(0));
			}
		} else if (inputColumnVector.noNulls) {
			// With selectedInUse, the live row indices are selected[0..n-1]; for example n=2,
			// selected={3,7} adds rows 3 and 7 only.
			if (batch.selectedInUse) {
				for (int j=0; j != n; j++) {
                    bloomFilter.put(inputColumnVector.getBytes(selected[j]));
				}
			} else {
				for (int i=0; i != n; i++) {
                    bloomFilter.put(inputColumnVector.getBytes(i));
				}
			}
		} else /* there are nulls */ {
			if (batch.selectedInUse) {
				for (int j=0; j != n; j++) {
					// The null check uses the real row index i taken from selected, not the loop
					// position j.
					int i = selected[j];
					if (!inputIsNull[i]) {
                        bloomFilter.put(inputColumnVector.getBytes(i));
					}
				}
			} else {
				for (int i=0; i != n; i++) {
					if (!inputIsNull[i]) {
                        bloomFilter.put(inputColumnVector.getBytes(i));
					}
				}
			}
		}
        }

}
