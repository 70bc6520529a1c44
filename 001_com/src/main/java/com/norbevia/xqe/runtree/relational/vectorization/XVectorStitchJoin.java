/*
 * Merges two child inputs batch by batch by moving an outer and an inner row cursor under a
 * three-way state. EQUAL advances both cursors, LESS_THAN advances only the outer one, and
 * GREATER_THAN advances only the inner one. The node's result set opens one iterator per child and
 * gets a first batch from each. Each nextBatch call then repeats four steps until the output batch
 * is full: step the cursors, pick the new state, and pass the current pair to combine. When one
 * side runs out, the other side is drained alone. Once both sides are gone, the next call returns
 * an end-of-data batch.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.relational.XJoin;

public class XVectorStitchJoin extends XVectorJoin
{
	private static final long serialVersionUID = 1L;

	protected IValue executeImpl(XDataContext dctx)
	{
		return new TabularHybridResultSet(dctx,new XVectorStitchJoinResultSet(dctx),getId());
	}

	public int getType()
	{
		return XNodeTypeEnum.XVECTORSTITCHJOIN;
	}

	private final class XVectorStitchJoinResultSet extends ResultSet implements ITabularResultSet
	{
		XVectorStitchJoinResultSet(XDataContext dataContext)
		{
			super(dataContext,2,XVectorStitchJoin.this.getId());
		}

		public ITabularIterator getTabularIterator()
		{
			return new XVectorStitchJoinIterator(getDataContext());
		}

		private final class XVectorStitchJoinIterator extends XVectorTabularIterator
		{
			private XTabularIterator outerTabIt;
			private XTabularIterator innerTabIt;
			private XVectorRowBatch	outerBatch;
			private XVectorRowBatch	innerBatch;
			/**
			 * Starts as EQUAL, so the first pass steps both cursors. After that it carries the
			 * last comparison into the next pass.
			 */
			private XJoin.State state= XJoin.State.EQUAL;

			private XVectorStitchJoinIterator(XDataContext dataContext)
			{
				super(dataContext, XVectorStitchJoin.this.getId(), XVectorStitchJoinResultSet.this.rowsetInfo);

				try
				{
					startTimer();

					// Both child iterators and their first batches are opened here, so nextBatch
					// can assume a cursor has a current batch whenever its iterator is non-null.
					outerTabIt = (XTabularIterator)(iResultSets[0].getTabularIterator());
					innerTabIt = (XTabularIterator)(iResultSets[1].getTabularIterator());
					outerBatch= (XVectorRowBatch)outerTabIt.nextBatch();
					innerBatch= (XVectorRowBatch)innerTabIt.nextBatch();
					batch =  XVectorRowBatchUtil.createRowBatch(vContext, XVectorStitchJoinResultSet.this.rowsetInfo, dataContext.getLocalCollator());
				}
				catch (RuntimeException e)
				{
					release();
					throw e;
				}
				finally
				{
					stopTimer();
				}
			}

			public Object nextBatch()
			{

				if ( context.isCanceled() )
				{
					throw new OperationCanceledException(context.getCancelSource());
				}


				// Both inputs ran out during an earlier call, which may have returned a partial
				// batch, so only an end-of-data batch is left to return.
				if (outerTabIt == null && innerTabIt == null )
				{
					batch.eod= true;
					return batch;
				}
				batch.reset();

				do
				{

					// The outer cursor moves on EQUAL or LESS_THAN. When it passes the last row of
					// its batch, the next batch is fetched and the cursor restarts at 0.
					if( (state == XJoin.State.EQUAL || state == XJoin.State.LESS_THAN) && outerTabIt != null )
					{
						++outerBatch.index;

						if( outerBatch.index == outerBatch.size )
						{
							outerBatch = (XVectorRowBatch ) outerTabIt.nextBatch();
							outerBatch.index = 0;
						}

						// An exhausted input is released at once and its iterator set to null;
						// later steps test that null to know the side is finished. If both sides
						// are finished, the loop stops with whatever the output batch already
						// holds.
						if(outerBatch.eod)
						{
							try
							{
								outerTabIt.release();
							}
							catch (Exception e)
							{
								mErrorLogger.log(e);
							}
							finally
							{
								outerTabIt = null;
							}

							if(innerTabIt== null)
								break;
						}
					}

					// Same step as for the outer side, applied to the inner cursor, which moves on
					// EQUAL or GREATER_THAN.
					if((state == XJoin.State.EQUAL || state == XJoin.State.GREATER_THAN) && innerTabIt != null)
					{
						++innerBatch.index;

						if( innerBatch.index == innerBatch.size )
						{
							innerBatch = (XVectorRowBatch)innerTabIt.nextBatch();
							innerBatch.index = 0;
						}

						if (innerBatch.eod)
						{
							try
							{
								innerTabIt.release();
							}
							catch (Exception e)
							{
								mErrorLogger.log(e);
							}
							finally
							{
								innerTabIt = null;
							}

							if (outerTabIt== null)
								break;
						}
					}

					// With one side finished, the state is forced so that only the surviving side
					// advances and its rows are combined alone. For example, once the outer input
					// ends, every later pass is GREATER_THAN.
					if( outerTabIt == null )
					{
						state= XJoin.State.GREATER_THAN;
					}
					else if( innerTabIt== null)
					{
						state= XJoin.State.LESS_THAN;
					}
					else if(joins != null)
					{
						// Without join conditions the state is left unchanged. Starting from
						// EQUAL, both cursors therefore move in lockstep while both inputs last.
						state= compareValues(outerBatch, innerBatch);
					}

					// Every pass emits through combine. The loop ends only when the output batch
					// reaches maxBatchSize or both inputs are exhausted.
					combine(batch, outerBatch, innerBatch, state);

				}
				while (!(batch.size == batch.maxBatchSize));

				return batch;

			}

			public long getIndex()
			{
				return nRows;
			}

			/**
			 * Releases whichever child iterators are still open. Failures are logged instead of
			 * thrown, so the second child and the base class still get released.
			 */
			public void release()
			{
				if(outerTabIt != null)
				{
					try
					{
						outerTabIt.release();
					}
					catch ( Exception e)
					{
						mErrorLogger.log(e);
					}
					finally
					{
						outerTabIt = null;
					}
				}

				if(innerTabIt != null)
				{
					try
					{
						innerTabIt.release();
					}
					catch ( Exception e)
					{
						mErrorLogger.log(e);
					}
					finally
					{
						innerTabIt = null;
					}
				}
				super.release();
			}

			public Object getVectorizationContext()
			{
				return vContext;
			}
		}

	}
}
