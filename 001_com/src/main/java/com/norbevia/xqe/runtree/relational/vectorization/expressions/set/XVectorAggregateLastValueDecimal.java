/*
 * Keeps the decimal value of the last row fed into each aggregation group, whether that row is
 * null or not. Every iterate call overwrites both the value and the null flag. getResult copies
 * the final value, or a null, into a decimal output column. The column number and type are read
 * from XML by capture and echoed to the trace by dumpExtraInfo.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.set;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorSetFunction;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;

import org.dom4j.Element;

public class XVectorAggregateLastValueDecimal extends XVectorSetFunction
{
    private static final long serialVersionUID = 1L;

    private static final class State implements AggregateState
    {
        private boolean isNull = true;
        private BigDecimal lastValue;

        @Override public void iterate(XDataContext dataContext, ColumnVector inputVector, int pos)
        {
            DecimalColumnVector input = (DecimalColumnVector)inputVector;
            BigDecimal inputValue = input.vector[pos];

            // Overwrites on every row, null rows included. For example, 5 then null yields null,
            // while null then 7 yields 7.
            isNull = inputVector.isNull[pos];
            lastValue = inputValue;
        }

        @Override public void iterateNoNulls(XDataContext dataContext, ColumnVector inputVector, int pos)
        {
            DecimalColumnVector input = (DecimalColumnVector)inputVector;
            BigDecimal inputValue = input.vector[pos];

            // The caller has established that the row is non-null, so the flag is cleared
            // directly.
            isNull = false;
            lastValue = inputValue;
        }

        @Override public void getResult(XDataContext dataContext, XVectorRowBatch resultBatch, int outputColumnNo)
        {
            DecimalColumnVector outputColumnVector = (DecimalColumnVector)resultBatch.columns[outputColumnNo];

            if (isNull)
            {
                // Writes at the output slot at index resultBatch.size.
                outputColumnVector.setNull(resultBatch.size);
            }
            else
            {
                outputColumnVector.vector[resultBatch.size] = lastValue;
            }
        }

        @Override public void reset()
        {
            // Only the flag is cleared. Because getResult checks the flag first, a group that
            // received no rows yields null and never exposes the previous group's value.
            isNull = true;
        }
    }

    public XVectorAggregateLastValueDecimal(int columnNo)
    {
        super(columnNo);
    }

    public XVectorAggregateLastValueDecimal()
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
        // attribute throws when getValue is called on null.
        this.columnNo = Integer.valueOf(capture.attributeValue("columnNo"));
        this.dataType = DataTypeFactory.getType(capture.attribute("dataType").getValue());
    }
}
