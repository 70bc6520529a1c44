/*
 * Keeps the decimal value of the first row seen in each aggregation group, including a null first
 * row. The state counts the rows it has been fed and records a value only when that count was
 * zero. getResult writes the recorded value, or null, into a decimal output column. reset restarts
 * the count so the next group records its own first row. The column number and type come from XML
 * through capture.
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

public class XVectorAggregateFirstValueDecimal extends XVectorSetFunction
{
    private static final long serialVersionUID = 1L;

    private static final class State implements AggregateState
    {
        // Number of iterations or separate applications of an aggregation function.
        private int count = 0;
        /**
         * Starts true, so a group that received no rows yields null.
         */
        private boolean isNull = true;
        private BigDecimal firstValue;

        @Override public void iterate(XDataContext dataContext, ColumnVector inputVector, int pos)
        {
            DecimalColumnVector input = (DecimalColumnVector)inputVector;
            BigDecimal inputValue = input.vector[pos];

            // The post-increment means the test sees the old count, so only the first row after a
            // reset passes. For example, if the rows are null and then 5, the null is kept and the
            // 5 is skipped, so the result is null.
            if (count++ == 0)
            {
                isNull = inputVector.isNull[pos];
                firstValue = inputValue;
            }
        }

        @Override public void iterateNoNulls(XDataContext dataContext, ColumnVector inputVector, int pos)
        {
            DecimalColumnVector input = (DecimalColumnVector)inputVector;
            BigDecimal inputValue = input.vector[pos];

            if (count++ == 0)
            {
                // This path is used when the caller has established that rows are non-null, so the
                // flag is cleared without reading isNull.
                isNull = false;
                firstValue = inputValue;
            }
        }

        @Override public void getResult(XDataContext dataContext, XVectorRowBatch resultBatch, int outputColumnNo)
        {
            DecimalColumnVector outputColumnVector = (DecimalColumnVector)resultBatch.columns[outputColumnNo];

            if (isNull)
            {
                // The null or the value lands in the output slot at index resultBatch.size.
                outputColumnVector.setNull(resultBatch.size);
            }
            else
            {
                outputColumnVector.vector[resultBatch.size] = firstValue;
            }
        }

        @Override public void reset()
        {
            // Clearing count is what lets the next group take its own first row. Clearing isNull
            // makes an empty group read as null.
            count = 0;
            isNull = true;
        }
    }

    public XVectorAggregateFirstValueDecimal(int columnNo)
    {
        super(columnNo);
    }

    public XVectorAggregateFirstValueDecimal()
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
        // Writes the same attribute names that capture reads.
        trace.attribute("columnNo", String.valueOf(columnNo));
        trace.attribute("dataType", dataType);
        super.dumpExtraInfo(trace, showPlan);        
    }

    @Override
    public void capture(PlanningEnvironment planEnv, Element capture)
    {
        // Integer.valueOf throws NumberFormatException if the columnNo attribute is missing or not
        // numeric. A missing dataType attribute makes attribute() return null, and getValue then
        // throws.
        this.columnNo = Integer.valueOf(capture.attributeValue("columnNo"));
        this.dataType = DataTypeFactory.getType(capture.attribute("dataType").getValue());
    }
}
