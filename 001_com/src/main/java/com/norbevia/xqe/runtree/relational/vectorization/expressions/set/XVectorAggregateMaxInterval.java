/*
 * Tracks the largest non-null interval in each aggregation group. The state creates its own
 * interval object with copy() on the first non-null value and later updates it in place with
 * copyFrom when a larger interval arrives. Ordering comes from the interval's compareTo. getResult
 * puts that object, or a null, into the interval output column. reset only clears the flag, so the
 * next seed creates a new object.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.set;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorSetFunction;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorAggregateMaxInterval extends XVectorSetFunction
{
    private static final long serialVersionUID = 1L;

    private static final class State implements AggregateState
    {
        private boolean isNull = true;
        private IntervalColumnVector.IntervalStruct minMax;

        @Override public void iterate(XDataContext dataContext, ColumnVector inputVector, int pos)
        {
            IntervalColumnVector input = (IntervalColumnVector)inputVector;
            IntervalColumnVector.IntervalStruct inputValue = input.vector[pos];

            // Null rows are skipped, so a group whose rows are all null reports null.
            if (!inputVector.isNull[pos])
            {
                if (isNull)
                {
                    isNull = false;
                    // The seed takes a separate instance through copy() instead of keeping a
                    // reference to the input vector's slot.
                    minMax = inputValue.copy();
                }
                else if (inputValue.compareTo(minMax) > 0)
                {
                    // Only strictly greater intervals replace the maximum, so ties keep the
                    // earlier one. The update writes into the state's own object rather than
                    // swapping references.
                    minMax.copyFrom(inputValue);
                }
            }
        }

        @Override public void iterateNoNulls(XDataContext dataContext, ColumnVector inputVector, int pos)
        {
            IntervalColumnVector input = (IntervalColumnVector)inputVector;
            IntervalColumnVector.IntervalStruct inputValue = input.vector[pos];

            if (isNull)
            {
                isNull = false;
                // Seeds the maximum the same way as iterate, without reading isNull.
                minMax = inputValue.copy();
            }
            else if (inputValue.compareTo(minMax) > 0)
            {
                minMax.copyFrom(inputValue);
            }

        }

        @Override public void getResult(XDataContext dataContext, XVectorRowBatch resultBatch, int outputColumnNo)
        {
            IntervalColumnVector outputColumnVector = (IntervalColumnVector)resultBatch.columns[outputColumnNo];

            if (isNull)
            {
                outputColumnVector.setNull(resultBatch.size);
            }
            else
            {
                // The output slot receives the state's own object reference.
                outputColumnVector.vector[resultBatch.size] = minMax;
            }
        }

        @Override public void reset()
        {
            // minMax is left in place. The next seed replaces it with a fresh copy() before any
            // comparison.
            isNull = true;
        }
    }

    public XVectorAggregateMaxInterval(int columnNo)
    {
        super(columnNo);
    }

    public XVectorAggregateMaxInterval()
    {
        super();
    }

    @Override
    public AggregateState getAggregateState()
    {
        return new State();
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean showPlan)
    {
        trace.attribute("columnNo", String.valueOf(columnNo));
        trace.attribute("dataType", dataType);
        super.dumpExtraInfo(trace, showPlan);        
    }

    @Override
    public void capture(PlanningEnvironment planEnv, Element capture)
    {
        // A missing or non-numeric columnNo throws NumberFormatException. A missing dataType
        // attribute fails on getValue.
        this.columnNo = Integer.valueOf(capture.attributeValue("columnNo"));
        this.dataType = DataTypeFactory.getType(capture.attribute("dataType").getValue());
    }
}
