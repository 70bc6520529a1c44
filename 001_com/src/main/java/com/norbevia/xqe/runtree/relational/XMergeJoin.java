/*
 * Joins two operands by merging them, assuming both arrive ordered by the join keys the way
 * compareValues orders them. executeImpl wraps an XMergeJoinResultSet, whose constructor executes
 * both children, and each getTabularIterator call opens an iterator over them. The iterator's
 * nextImpl advances whichever side has the smaller key, emits matching pairs and pads unmatched
 * rows for outer join types. It keeps the right rows of the current key group cached, so a
 * following left row with the same key is matched against them again.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XTabularIterator;

import java.util.ArrayList;

public class XMergeJoin extends XJoin
{
    private static final long serialVersionUID = 1L;

    protected IValue executeImpl(XDataContext context) throws XQERuntimeException
    {
        // The result set's constructor runs both child operands here, before any row is read.
        return new TabularHybridResultSet(context, new XMergeJoinResultSet(context) , getId());
    }

    public int getType()
    {
        return XNodeTypeEnum.XMERGEJOIN;
    }


    final private class XMergeJoinResultSet extends ResultSet implements ITabularResultSet
    {
        XMergeJoinResultSet(XDataContext context)
        {
            // Exactly two operands: index 0 is the left input and index 1 the right.
            super( context , 2 , XMergeJoin.this.getId());
        }

        public ITabularIterator getTabularIterator()
        {
            // Each call builds a new iterator with its own pair of child iterators.
            return ( ITabularIterator ) new XMergeJoinIterator(getDataContext());
        }


        final private class XMergeJoinIterator extends XTabularIterator
        {
            private XTabularIterator lTabIt, rTabIt;
            private IRow result;
            /**
             * Copies of the right rows that matched the current left key, replayed for following
             * left rows with that key; cachedRowNo is the replay position and -1 when no replay is
             * in progress.
             */
            private ArrayList<IRow> cachedRows = new ArrayList<IRow>();
            private int cachedRowNo;
            /**
             * Outcome of the last comparison; LESS_THAN makes the loop advance the left side next,
             * any other state the right side.
             */
            private State state;
            private IRow leftRow;
            private IRow rightRow;
            boolean firstRow;
            private boolean leftEod;
            private boolean rightEod;

            private XMergeJoinIterator(XDataContext context)
            {
                super( context ,XMergeJoin.this.getId());
                try
                {
                    // Construction time is measured, and on failure whatever was opened is
                    // released before the rethrow.
                    startTimer();
                    lTabIt = ( XTabularIterator ) iResultSets[0].getTabularIterator();
                    rTabIt = ( XTabularIterator ) iResultSets[1].getTabularIterator();
                    // One output row object is reused: every nextImpl call overwrites and returns
                    // this same result, so callers must read it before the next call.
                    result = DataValueFactory.createRowValue( rowsetInfo );
                    firstRow = true;
                }
                catch (RuntimeException ex)
                {
                    release();
                    throw ex;
                }
                finally
                {
                    stopTimer();
                }
            }

            public Object nextImpl()
            {
                // Cancellation is checked once per call, before any input is read.
                if (context.isCanceled())
                {
                    throw new OperationCanceledException(context.getCancelSource());
                } 
                IRow inputRow;
                // First call primes the left side with one row. An empty left input ends INNER and
                // LEFT_OUTER at once and only marks the left exhausted otherwise; starting in
                // EQUAL makes the loop read the first right row.
                if (firstRow)
                {
                    firstRow = false;
                    cachedRowNo = -1;
                    inputRow = (IRow) lTabIt.next();
                    if (inputRow == null)
                    {
                         if (joinType == JoinType.INNER || joinType == JoinType.LEFT_OUTER)
                         {
                             return null;
                         }
                         leftEod = true;
                     }
                    else
                    {
                        leftRow = inputRow;
                    }
                    state = State.EQUAL;
                }

                while (true)
                {
                    // LESS_THAN: with cached rows, a new left row is read when the replay position
                    // is unset or past the end, then compared with the next cached row and emitted
                    // on a match. A mismatch or exhausted left side discards the cache and falls
                    // through to compare the current left row with the still unconsumed right row.
                    if (state == State.LESS_THAN)
                    {
                        // E.g. left keys 1,1 and right keys 1,1,2: the first left row pairs with
                        // both right 1s, which get cached; right key 2 gives LESS_THAN, the second
                        // left row is read and replayed against the two cached rows, four rows in
                        // all.
                        if (cachedRows.size() > 0)
                        {
                            if (cachedRowNo < 0 || cachedRowNo >= cachedRows.size())
                            {
                                cachedRowNo = 0;
                                inputRow = (IRow) lTabIt.next();
                                if (inputRow == null)
                                {
                                    leftEod = true;
                                }
                                else
                                {
                                    leftRow = inputRow;
                                }
                            }
                            if ( !leftEod)
                            {
                                IRow row = cachedRows.get( cachedRowNo++ );
                                if ( compareValues( leftRow, row ) == State.EQUAL)
                                {
                                    combine(result, leftRow, row, State.EQUAL );
                                    nRows++;
                                    break;
                                }
                            }
                            cachedRows.clear();
                            cachedRowNo = -1;
                        }
                        else
                       {
                           // Without a cache, just read the next left row unless the left side is
                           // exhausted.
                           if (!leftEod)
                            {
                               
                               inputRow = (IRow) (lTabIt.next());
                                if (inputRow == null)
                                {
                                    leftEod = true;
                                }
                                else
                                {
                                    leftRow = inputRow;
                                }
                            }
                        }
                    }
                    else
                    {
                        // EQUAL or GREATER_THAN: the current right row is used up, so read the
                        // next one.
                        if (!rightEod)
                        {
                            inputRow = (IRow) rTabIt.next();
                            if (inputRow == null)
                            {
                                rightEod = true;
                            }
                            else
                            {
                                rightRow = inputRow;
                            }
                        }
                    }

                    // Exhausted inputs set the state without comparing: with the left gone only
                    // right rows remain, which only RIGHT_OUTER and FULL_OUTER emit; with the
                    // right gone INNER ends unless cached rows may still match, otherwise left
                    // rows are drained as LESS_THAN.
                    if (leftEod && rightEod)
                    {
                        return null;
                    }
                    if (leftEod)
                    {
                        if (joinType == JoinType.INNER || joinType == JoinType.LEFT_OUTER)
                        {
                            return null;
                        }
                        state = State.GREATER_THAN;
                    }
                    else if (rightEod)
                    {
                        if (joinType == JoinType.INNER && cachedRows.size() == 0)
                        {
                            return null;
                        }
                        state = State.LESS_THAN;                        
                    }
                    else
                    {
                        state = compareValues(leftRow, rightRow);
                    }
                    if (state == State.EQUAL  )
                    {
                        combine(result, leftRow, rightRow, state );
                        nRows++;
                        // A copy of the matched right row is cached so it can be paired again with
                        // following left rows of the same key after the right side moves on.
                        cachedRows.add((IRow) rightRow.copy());
                        break;
                    }
                    else if (state == State.LESS_THAN)
                    {
                        // An unmatched left row is padded only when the cache is empty; a
                        // non-empty cache means this left row already matched, so the loop moves
                        // on to the next left row instead.
                        if ((joinType == JoinType.LEFT_OUTER || joinType == JoinType.FULL_OUTER) && cachedRows.size() == 0)
                        {
                            combine(result, leftRow, rightRow, state );
                            nRows++;
                            break;
                        }
                    }
                    else
                    {
                        // An unmatched right row is padded with left defaults for RIGHT_OUTER and
                        // FULL_OUTER; otherwise the loop reads the next right row.
                        if ((joinType == JoinType.RIGHT_OUTER || joinType == JoinType.FULL_OUTER))
                        {
                            combine(result, leftRow, rightRow, state );
                            nRows++;
                            break;
                        }
                    }
                }
                return result;
            }

            public long getIndex()
            {
                // nRows is incremented once for each row nextImpl emits, so this is the count
                // returned so far.
                return nRows;
            }

            public void release()
            {
                // Each child iterator is released on its own and failures are only logged, so one
                // failing release does not keep the other or super.release from running.
                if (lTabIt != null)
                {
                    try
                    {
                        lTabIt.release();
                     }
                    catch (Exception ex)
                    {
                        mErrorLogger.log( ex );
                    }
                    finally
                    {
                        lTabIt = null;
                    }
                }
                if (rTabIt != null)
                {
                    try
                    {
                        rTabIt.release();
                    }
                    catch (Exception ex)
                    {
                        mErrorLogger.log( ex );
                    }
                    finally
                    {
                        rTabIt = null;
                    }
                }
                result = null;
                leftRow = rightRow = null;
                super.release();
            }
        }
    }

}
