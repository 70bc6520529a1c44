/*
 * Runs the inherited aggregation over row batches. Input batches are unpacked into single rows for
 * the base aggregation logic, and its result rows are packed back into batches. IteratorBuffer
 * pulls batches from the input iterator and hands out one reused row at a time.
 * XVectorAggregateIterator fills a batch built from the vectorization context with rows from
 * nextImpl until the batch is full or the rows run out.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XAggregate;
import com.norbevia.xqe.trace.XQETrace;

public class XVectorAggregate extends XAggregate
{
	private static final long serialVersionUID = 1L;
	
	@Override
	protected IValue executeImpl(XDataContext context)
	{
		return new TabularHybridResultSet(context,
				new XVectorAggregateResultSet(context),
				getId());
	}
	
	@Override 
	public int getType()
	{
		return XNodeTypeEnum.XVECTORAGGREGATE;
	}
	
	@Override
	public XVectorContext getVectorizationContext()
	{
		return this.vContext;
	}
	
	
	protected final class IteratorBuffer extends XAggregate.IteratorBuffer
	{
		private XVectorRowBatch batch;
		
		public IteratorBuffer(XDataContext context, ITabularResultSet iResultSet)
		{
			super(context, iResultSet);
			this.currentRow = DataValueFactory.createRowValue(
					context.getLocalCollator(),
					iResultSet.getTabularRowsetInfo());
		}
		
		@Override
		protected IRow getNextRow()
		{
			// The row index is advanced before the size check, so a new batch is fetched on the
			// first call and each time the current one is used up. The same currentRow object is
			// returned every time, and the next call overwrites it.
			if (this.batch == null || ++this.batch.index == this.batch.size)
			{
				this.batch = (XVectorRowBatch)this.inputIterator.nextBatch();
				if (this.batch.eod)
				{
					return null;
				}
			}
			
			this.batch.getRow(this.currentRow);
			return this.currentRow;
		}
	}; // IteratorBuffer
	
	
	protected class XVectorAggregateResultSet extends XAggregate.XAggregateResultSet
	{
		public XVectorAggregateResultSet(XDataContext context)
		{
			super(context);
		}
		
		@Override
		public ITabularIterator getTabularIterator()
		{
			return new XVectorAggregateIterator(getDataContext());
		}
		
		protected class XVectorAggregateIterator extends XAggregate.XAggregateResultSet.XAggregateIterator
		{
			private XVectorRowBatch batch;
			private boolean	eod;
			
			public XVectorAggregateIterator(XDataContext context)
			{
				super(context);
				
				this.batch = XVectorRowBatchUtil.createRowBatch(vContext,
						XVectorAggregateResultSet.this.rowsetInfo,
						context.getLocalCollator());
			}
			
			@Override
			public Object nextBatch()
			{
				// When the input runs out, a partial batch is still returned with eod unset, and
				// only the following call returns an empty batch marked eod. Example: with
				// maxBatchSize 1024 and 1500 rows, the calls return batches of 1024 and 476 rows,
				// then an empty end batch.
				this.batch.reset();
				if (this.eod)
				{
					this.batch.eod = true;
					return this.batch;
				}
				
				while (this.batch.size != this.batch.maxBatchSize)
				{
					IRow row = (IRow)nextImpl();
					if (row != null)
					{
						this.batch.addRow(row);
					}
					
					else
					{
						this.eod = true;
						if (this.batch.size == 0)
						{
							this.batch.eod = true;
						}
						
						break;
					}
				}
				
				return this.batch;
			}
		}; // XVectorAggregateIterator
	}; // XVectorAggregateResultSet
	
	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
	{
		// Writes the vectorization context details to the trace before the base aggregate
		// information.
		this.vContext.dumpInfo(trace);
		super.dumpExtraInfo(trace, includeRuntimeSpecifics);
	}
}
