/*
 * Tracks the latest non-null timestamp in each aggregation group. Ordering comes from the
 * timestamp's compareTo. The state creates its own timestamp object with copy() when it sees the
 * first non-null value. Later, strictly greater values are written into that same object with
 * copyFrom. getResult places the object, or a null, into a timestamp output column. reset clears
 * only the null flag.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.set;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorSetFunction;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorAggregateMaxTimestamp extends XVectorSetFunction
{
    private static final long serialVersionUID = 1L;

    private static final class State implements AggregateState
    {
        private boolean isNull = true;
        private TimestampColumnVector.UnixTimestamp minMax;

        @Override public void iterate(XDataContext dataContext, ColumnVector inputVector, int pos)
        {
            TimestampColumnVector input = (TimestampColumnVector)inputVector;
            TimestampColumnVector.UnixTimestamp inputValue = input.vector[pos];

            // Null rows are skipped, so a group whose rows are all null reports null.
            if (!inputVector.isNull[pos])
            {
                if (isNull)
                {
                    isNull = false;
                    // The seed takes a separate instance through copy() instead of holding a
                    // reference to the input vector's slot.
                    minMax = inputValue.copy();
                }
                else if (inputValue.compareTo(minMax) > 0)
                {
                    // Only strictly greater timestamps replace the maximum, so ties keep the
                    // earlier one. The state's object is updated in place.
                    minMax.copyFrom(inputValue);
                }
            }
        }

        @Override public void iterateNoNulls(XDataContext dataContext, ColumnVector inputVector, int pos)
        {
            TimestampColumnVector input = (TimestampColumnVector)inputVector;
            TimestampColumnVector.UnixTimestamp inputValue = input.vector[pos];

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
            TimestampColumnVector outputColumnVector = (TimestampColumnVector)resultBatch.columns[outputColumnNo];

            if (isNull)
            {
                outputColumnVector.setNull(resultBatch.size);
            }
            else
            {
                // The output slot receives the state's own timestamp object.
                outputColumnVector.vector[resultBatch.size] = minMax;
            }
        }

        @Override public void reset()
        {
            // The old object stays in minMax until the next seed replaces it with a fresh copy().
            isNull = true;
        }
    }

    public XVectorAggregateMaxTimestamp(int columnNo)
    {
        super(columnNo);
    }

    public XVectorAggregateMaxTimestamp()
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
