/*
 * Tracks the smallest non-null decimal in each aggregation group. Null rows are ignored, and the
 * first non-null value seeds minMax. After that, only strictly smaller values replace it.
 * getResult writes the minimum, or null when the group had no non-null rows, into a decimal output
 * column. The column number and type come from XML through capture.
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

public class XVectorAggregateMinDecimal extends XVectorSetFunction
{
    private static final long serialVersionUID = 1L;

    private final static class State implements AggregateState
    {
        private boolean isNull = true;
        private BigDecimal minMax;

        @Override public void iterate(XDataContext dataContext, ColumnVector inputVector, int pos)
        {
            DecimalColumnVector input = (DecimalColumnVector)inputVector;
            BigDecimal inputValue = input.vector[pos];

            // Null rows are skipped, so a group whose rows are all null reports null.
            if (!inputVector.isNull[pos])
            {
                if (isNull)
                {
                    // The first non-null value becomes the minimum with no comparison.
                    isNull = false;
                    minMax = inputValue;
                }
                else if (inputValue.compareTo(minMax) < 0)
                {
                    // The comparison is strictly less, so ties keep the earlier value. For
                    // example, 1.50 followed by 1.5 compares as equal and keeps 1.50.
                    minMax = inputValue;
                }
            }
        }

        @Override public void iterateNoNulls(XDataContext dataContext, ColumnVector inputVector, int pos)
        {
            DecimalColumnVector input = (DecimalColumnVector)inputVector;
            BigDecimal inputValue = input.vector[pos];

            // The caller has guaranteed non-null rows, so there is no isNull check.
            if (isNull)
            {
                isNull = false;
                minMax = inputValue;
            }
            else if (inputValue.compareTo(minMax) < 0)
            {
                minMax = inputValue;
            }
        }

        @Override public void getResult(XDataContext dataContext, XVectorRowBatch resultBatch, int outputColumnNo)
        {
            DecimalColumnVector outputColumnVector = (DecimalColumnVector)resultBatch.columns[outputColumnNo];

            if (isNull)
            {
                // Writes null at the slot at index resultBatch.size when no non-null value was
                // seen.
                outputColumnVector.setNull(resultBatch.size);
            }
            else
            {
                outputColumnVector.vector[resultBatch.size] = minMax;
            }
        }

        @Override public void reset()
        {
            // Only the flag is reset. The next seed overwrites minMax before any comparison.
            isNull = true;
        }
    }

    public XVectorAggregateMinDecimal(int columnNo)
    {
        super(columnNo);
    }

    public XVectorAggregateMinDecimal()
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
