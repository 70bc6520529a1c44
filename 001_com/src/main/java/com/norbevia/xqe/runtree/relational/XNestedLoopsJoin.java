/*
 * Joins two or more child result sets with a nested loop, keeping the rows whose combined columns
 * satisfy a predicate held in the last child. capture fixes the join as inner or left outer, and
 * executeImpl wraps a join result set in a hybrid result set. The iterator holds one input
 * iterator per input and a cursor, current, that moves forward to the next input when a row is
 * found and back when an input runs out, so that each combination is checked in turn. For a left
 * outer join it also emits the first input's row on its own when none of that row's combinations
 * matched.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XTabularIterator;

import org.dom4j.Element;

/**
 * Implementation of a hybrid result set for performing a nested loops join between tabular result sets.
 */
public class XNestedLoopsJoin extends XJoin
{
    private static final long serialVersionUID = 1L;

	@Override
	protected IValue executeImpl(XDataContext context) 
	{
        return new TabularHybridResultSet(context, new XNestedLoopsJoinResultSet(context), getId());
	}


	@Override
    public int getType()
    {
        return XNodeTypeEnum.XNESTEDLOOPSJOIN;
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        // any join type other than inner is treated as left outer
        String jType = inputNode.attributeValue("joinType");
        // A missing attribute gives an inner join, and so does the inner join descriptor; any
        // other value gives left outer.
        if (jType != null && !jType.equals(XJoin.JoinType.INNER.getDescriptor()))
        {
            joinType = XJoin.JoinType.LEFT_OUTER;
        }
        else
        {
            joinType = XJoin.JoinType.INNER;
        }
        // joinType is set before the superclass capture runs.
        super.capture(env, inputNode);
    }

    private final class XNestedLoopsJoinResultSet extends XJoin.ResultSet implements ITabularResultSet
    {
        XNestedLoopsJoinResultSet(XDataContext theContext)
        {
            super(theContext, XNestedLoopsJoin.this.getNumberChildren() - 1, XNestedLoopsJoin.this.getId());    // last child is predicate
        }

        public ITabularIterator getTabularIterator()
        {
            return new XNestedLoopsJoinIterator(getDataContext()); 
        }

        /**
         * Walks all combinations of input rows depth first, with input 0 as the outermost loop and
         * the last input as the innermost.
         */
        private final class XNestedLoopsJoinIterator extends XTabularIterator
        {
            /** Array of all input iterators */
            private XTabularIterator[] tabIt;

            /** result row with combined values from iteration sequence */
            private IRow resultRow;

            /** temp row used to evaluate join predicate */
            private IRow tempRow;

            /** temp array of rows  */
            private IRow[] rowList; 

            /**
             * Index of the input whose next row is read; it falls below 0 once input 0 runs out,
             * which ends the iteration.
             */
            private int current = 0;

            private int nChildren;

            /**
             * For a left outer join, LESS_THAN means that no combination of the current
             * first-input row has matched yet, and EQUAL means one has or that the row was just
             * emitted.
             */
            private XJoin.State state;

            /**
             * Holds the predicate's result for the latest combination and is replaced on every
             * evaluation.
             */
            private BooleanValue result = DataValueFactory.createBooleanValue();

            private XNestedLoopsJoinIterator(XDataContext theContext)
            {
                super(theContext, XNestedLoopsJoin.this.getId());
                try
                {
                	startTimer();
                    // iResultSets holds only the inputs, so the predicate child has no iterator
                    // here.
                    nChildren = iResultSets.length;
                    tabIt = new XTabularIterator[nChildren];
                    rowList = new IRow[nChildren]; 
                    for (int i = 0; i < nChildren; i++)
                    {
                        tabIt[i] = (XTabularIterator)iResultSets[i].getTabularIterator();
                    }
                    resultRow = DataValueFactory.createRowValue(rowsetInfo);
                    tempRow = DataValueFactory.createRowValue(rowsetInfo);
                } catch (RuntimeException e)
                {
                    // If building the iterators fails partway, the ones already created are
                    // released before the exception goes on.
                    release();
                    throw e;
                } finally {
                	stopTimer();
                }
            }

            public Object nextImpl()
            {
                // Cancellation is checked once per call, not once per combination tried.
                if (context.isCanceled())
                {
                    throw new OperationCanceledException(context.getCancelSource());
                }
                while (current >= 0)
                {
                	// Reaching input 0 means every combination of the previous first-input row has
                	// been tried. If state is still LESS_THAN, none matched, so the loop stops
                	// with current at 0 and that row is emitted on its own; otherwise state is
                	// reset to LESS_THAN before the next first-input row is read.
                	if (current == 0 && joinType == JoinType.LEFT_OUTER)
                	{
                		if (state == XJoin.State.LESS_THAN)
                		{
                			break;
                		}
                		else
                		{
                			state = XJoin.State.LESS_THAN;
                		}
                	}
                    // After a match, current stays on the last input, so the next call resumes
                    // with that input's next row.
                    IRow inputRow = (IRow)tabIt[current].next();
                    
                    if (inputRow == null)
                    {
                        // When an input runs out, control moves back to the input before it; when
                        // input 0 runs out, current becomes -1 and the loop ends.
                        current--;
                    } else {
                        rowList[current] = inputRow;
                        if (current != nChildren - 1)
                        {
                            current++;
                        } else {
                            // combine contributors into temp row
                            int k = 0;
                            // The combined row's columns follow child order; for example, inputs
                            // of 2 and 3 columns fill positions 0-1 from input 0 and 2-4 from
                            // input 1.
                            IValue[] tValues = tempRow.getColumns();
                            for(int i = 0; i < nChildren; i++)
                            {
                                for(int j = 0; j < rowList[i].getNumColumns(); j++) 
                                {
                                    tValues[k++] = rowList[i].getColumn(j);
                                }
                            }
                   
                            // The combined row is pushed under contextNo so the predicate can read
                            // its columns, and it is popped before the result is checked so the
                            // context is left as it was.
                            context.pushRow(contextNo, tempRow);
                            result = (BooleanValue)(predicate.execute(context)); 
                            context.popRow();
                            if (result.getBoolean())
                            {   /*If the left outer join has match, throw off dangle*/
                        		// Setting EQUAL records that the current first-input row has a
                        		// match, so no unmatched row is emitted for it later.
                        		state = XJoin.State.EQUAL;
                        		break;
                        	}
                        } //condition
                    } //condition  (inputRow == null)
                } //while
                // Only running out of input 0 leaves current negative; a break, whether for a
                // match or an unmatched outer row, leaves it at 0 or above.
                if (current < 0)
                {
                    return null;
                }
                // For an unmatched outer row state is still LESS_THAN here, so the output is built
                // in that state rather than in EQUAL.
                combine(resultRow, rowList, state);
                // Resetting to EQUAL after emitting means the next visit to input 0 moves on to a
                // new row and does not emit the same unmatched row again.
                state = XJoin.State.EQUAL;
                nRows++;
                return resultRow;
            }

            /**
             * Returns the number of rows emitted so far, because nRows is increased once per
             * returned row.
             */
            public long getIndex()
            {
                return nRows;
            }

            public void release()
            {
                if (tabIt != null)
                {
                    for (int i = 0; i < tabIt.length; ++i)
                    {
                        // Each input is released on its own, and a failure is logged so that the
                        // remaining inputs are still released.
                        try
                        {
                            tabIt[i].release();
                        } catch (Exception ex)
                        {
                            mErrorLogger.log(ex);
                        } finally {
                            tabIt[i] = null;
                        }
                    }
                    tabIt = null;
                }
                rowList = null;
                resultRow = null;
                tempRow = null;
                super.release();
            }
        }
    }
}
