/*
 * Turns batch-producing iterators into row-at-a-time access. nextImpl pulls batches through the
 * subclass's nextBatch and copies one batch position at a time into a newly created row.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XTabularIterator;

public class XVectorTabularIterator extends XTabularIterator
{
	protected XVectorRowBatch batch;
	private IRow row;
	/**
	 * Position of the last row returned from the current batch; -1 means a new batch must be
	 * fetched.
	 */
	private int index =-1;
	private IRowsetInfo rowsetInfo;  

	
	public XVectorTabularIterator(XDataContext dataContext, Integer id, IRowsetInfo theRowsetInfo)
	{
		super(dataContext,id);
		rowsetInfo= theRowsetInfo;
	}

	public Object nextImpl()
	{
		if ( context.isCanceled() )
		{
			throw new OperationCanceledException(context.getCancelSource());
		}
		
		row= DataValueFactory.createRowValue(context.getLocalCollator(),rowsetInfo);

		while(true)
		{

			if (index < 0)
			{
				batch= (XVectorRowBatch)nextBatch();
			}

			if (batch.eod) 
			{
				return null;
			}

			if (++index < batch.size)
			{
				int srcIndex= index;

				// When selectedInUse is set, the position is mapped through selected to the
				// physical row. A repeating vector keeps its single value in slot 0.
				if (batch.selectedInUse)
				{
					srcIndex=batch.selected[index];
				}

				for (int j=0; j<rowsetInfo.getNumColumns(); j++)
				{
					ColumnVector vector= batch.columns[j];
					int vectorIndex= srcIndex;


					if(vector.isRepeating)
					{
						vectorIndex= 0;
					}

					vector.getValue(vectorIndex, (Value)row.getColumn(j));

				}

				if (maxRowsRetrievedLimit > 0)
				{
					throwExceptionIfMaxRowsLimitReached();
				}
				if (maxRowsLocalProcessing  > 0)
				{
					throwExceptionIfMaxRowsLocalProcessingLimitReached();
				}
				
				++nRows;
				return row;
			}
			// The batch is used up. For example, with size 3 the fourth call finds ++index equal
			// to 3, resets to -1, and loops to fetch the next batch.
			index= -1;
		} 
	}
}
