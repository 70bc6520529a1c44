/*
 * Merges two child row streams by advancing them in step and returning one combined row per step.
 * The state from the last comparison picks what to advance: EQUAL advances both inputs, LESS_THAN
 * only the outer, GREATER_THAN only the inner. An exhausted side is released and cleared, and the
 * state then forces only the other side to advance. Iteration ends when both sides are exhausted.
 * Each step fills one result row that is reused for every call.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XTabularIterator;

public class XStitchJoin extends XJoin
{
	private static final long serialVersionUID = 1L;
	
	protected IValue executeImpl( XDataContext context)
	{
		return new TabularHybridResultSet( context, new XStitchJoinResultSet( context), getId());
	}

	public int getType()
	{
		return XNodeTypeEnum.XSTITCHJOIN;
	}
	
	private final class XStitchJoinResultSet extends ResultSet implements ITabularResultSet
	{
		XStitchJoinResultSet( XDataContext context)
		{
			super( context, 2, XStitchJoin.this.getId());
		}
		
		public ITabularIterator getTabularIterator()
		{
			return new XStitchJoinIterator( getDataContext());
		}
		
		private final class XStitchJoinIterator extends XTabularIterator
		{
			private XTabularIterator outerTabIt;
			private XTabularIterator innerTabIt;
			private IRow outerRow;
			private IRow innerRow;
			private IRow result;
			private State state = State.EQUAL;
			
			private XStitchJoinIterator( XDataContext context )
			{
				super( context, XStitchJoin.this.getId());	
				try
				{
					startTimer();
					// iResultSets[0] is the outer input and iResultSets[1] is the inner input.
					outerTabIt = (XTabularIterator)iResultSets[0].getTabularIterator();
					innerTabIt = (XTabularIterator)iResultSets[1].getTabularIterator();
					// One row object, sized to the output column count, is created per iterator.
					// combine refills it and nextImpl returns that same object on every call.
					result = DataValueFactory.createRowValue( new IValue[rowsetInfo.getNumColumns()]);			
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

			public Object nextImpl()
			{
				if ( context.isCanceled())
				{
					throw new OperationCanceledException( context.getCancelSource());
				}

				if(( state == State.EQUAL || state == State.LESS_THAN) && outerTabIt != null)
				{
					outerRow = (IRow)outerTabIt.next();
					// Once the outer input is exhausted, outerRow stays null. The iterator is
					// released and cleared, with errors logged, and null is returned only if the
					// inner side is also gone.
					if (outerRow == null)
					{
						try
						{
                          outerTabIt.release();
						}
	                catch ( Exception e)
                    {
                        mErrorLogger.log( e);
                    }
                    finally
                    {
                        outerTabIt = null;
                    }
						if ( innerTabIt == null)
						{
							return null;
						}
					}
				}
				if(( state == State.EQUAL || state == State.GREATER_THAN) && innerTabIt != null)
				{
					innerRow = (IRow)innerTabIt.next();
					if (innerRow == null)
					{
						try
						{
                          innerTabIt.release();
						}
	                catch ( Exception e)
                    {
                        mErrorLogger.log( e);
                    }
                    finally
                    {
                        innerTabIt = null;
                    }
						if ( outerTabIt == null)
						{
							return null;
						}
					}
				}
				// With one side exhausted, the state is forced so only the other side advances.
				// The exhausted side's row stays null when passed to combine.
				if ( outerTabIt == null)
				{
					state = State.GREATER_THAN;
				}
				else if ( innerTabIt == null)
				{
					state = State.LESS_THAN;
				}
				else if ( joins != null)
				{
					state = compareValues( outerRow, innerRow);
				}
				combine( result, outerRow, innerRow, state);
				nRows++;
				return result;
			}

			public long getIndex()
			{
				return nRows;
			}
			
			public void release()
			{
				// Each input is released separately, with errors logged and the field cleared, so
				// one failure does not skip the other and a second release does nothing.
				if ( outerTabIt != null)
				{
					try
					{
                      outerTabIt.release();
					}
                catch ( Exception e)
                {
                    mErrorLogger.log( e);
                }
                finally
                {
                    outerTabIt = null;
                }
				}
				if ( innerTabIt != null)
				{
					try
					{
                      innerTabIt.release();
					}
	                catch ( Exception e)
                    {
                        mErrorLogger.log( e);
                    }
                    finally
                    {
                        innerTabIt = null;
                    }
				}
				super.release();
			}
		}
	}
}
