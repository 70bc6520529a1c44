/*
 * Runs a vectorized hash anti-join: it reuses the semi-join's build table and probe handling and
 * keeps only probe rows that have no match in the build table. Unmatched rows are copied straight
 * into the result only on the last build partition; on earlier partitions they go to
 * writeProbeRow.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;

public class XVectorHashAntiJoin extends XVectorHashSemiJoin {

	private static final long serialVersionUID = 1L;
	
	
	@Override
    protected IValue executeImpl(XDataContext context) throws XQERuntimeException
    {
        return new TabularHybridResultSet(context, new XVectorHashAntiJoinResultSet(context), getId());
    }

	
	@Override
	public int getType() {
		return XNodeTypeEnum.XVECTORHASHANTIJOIN;
	}

	
	
	private final class XVectorHashAntiJoinResultSet extends XVectorHashSemiJoinResultSet
    {

        XVectorHashAntiJoinResultSet(XDataContext theContext)
		{
			super(theContext);
		}

		
		@Override
		public ITabularIterator getTabularIterator() {
			return new XVectorHashAntiJoinIterator(getDataContext());
		}

		
		
		private final class XVectorHashAntiJoinIterator extends XVectorHashSemiJoinIterator
		{
			private XVectorHashAntiJoinIterator(XDataContext context)
			{
				super(context);
			}
            
            
			@Override
			public Object nextBatch()
			{
				// The loop stops when the result is full or the probe input ends.
				result.reset();
				while(result.size < result.maxBatchSize &&
						(probeBatch == null || !probeBatch.eod))
				{
					getNextProbeRow();
					if(probeBatch.eod)
					{
						break;
					}
					if (!buildTable.matchProbeRow())
					{
						// Before the last build partition, a row without a match here is not yet
						// emitted; it is passed to writeProbeRow.
						if (!buildTable.lastPartition())
						{
							writeProbeRow();
						} else {
			            	XVectorRowBatchUtil.copyRow(probeBatch.index, probeBatch, result.size, result, true); 
			    			result.size++;
						}		
					}
				}
				// A final partly filled batch is returned without the end flag; the next call
				// finds the probe at end of data, adds no rows, and then sets eod.
				if(probeBatch.eod && result.size == 0)
				{
					result.eod = true;
				}
				return result;
			}
        }
	
    }
    
}
