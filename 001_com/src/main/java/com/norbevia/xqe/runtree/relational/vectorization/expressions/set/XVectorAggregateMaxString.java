/*
 * Tracks the largest non-null string in each aggregation group. Strings are compared with the
 * input vector's collator when it has one, and with String.compareTo otherwise. The first non-null
 * string seeds the maximum, and only strictly greater strings replace it. getResult writes the
 * string, or a null, into a string output column. The column number and type come from XML through
 * capture.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.set;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorSetFunction;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.icu.text.Collator;

import org.dom4j.Element;

public class XVectorAggregateMaxString extends XVectorSetFunction
{
    private static final long serialVersionUID = 1L;

    private static final class State implements AggregateState
    {
        private boolean isNull = true;
        private String minMax;

        @Override public void iterate(XDataContext dataContext, ColumnVector inputVector, int pos)
        {
            StringColumnVector input = (StringColumnVector)inputVector;
            // The collator is fetched from the input vector on every row. Whether the vector
            // supplies one decides which ordering is used.
            Collator collator = input.getCollator();
            String inputValue = input.vector[pos];

            // Null rows are skipped, so a group whose rows are all null reports null.
            if (!inputVector.isNull[pos])
            {
                if (isNull)
                {
                    isNull = false;
                    // The first non-null string becomes the maximum without any comparison.
                    minMax = inputValue;
                }
                else if (collator != null)
                {
                    // With a collator, ordering follows its compare rules, and only a strictly
                    // greater string replaces the maximum.
                    if (collator.compare(inputValue, minMax) > 0)
                    {
                        minMax = inputValue;
                    }
                }
                else
                {
                    // Without a collator, compareTo orders by UTF-16 code units and is
                    // case-sensitive. For example, "apple" beats "Zebra" because 'a' (97) is
                    // greater than 'Z' (90).
                    if (inputValue.compareTo(minMax) > 0)
                    {
                        minMax = inputValue;
                    }
                }
            }
        }

        @Override public void iterateNoNulls(XDataContext dataContext, ColumnVector inputVector, int pos)
        {
            StringColumnVector input = (StringColumnVector)inputVector;
            Collator collator = input.getCollator();
            String inputValue = input.vector[pos];

            // The non-null counterpart of iterate, with the same choice between collator and
            // compareTo.
            if (isNull)
            {
                isNull = false;
                minMax = inputValue;
            }
            else if (collator != null)
            {
                if (collator.compare(inputValue, minMax) > 0)
                {
                    minMax = inputValue;
                }
            }
            else
            {
                if (inputValue.compareTo(minMax) > 0)
                {
                    minMax = inputValue;
                }
            }

        }

        @Override public void getResult(XDataContext dataContext, XVectorRowBatch resultBatch, int outputColumnNo)
        {
            StringColumnVector outputColumnVector = (StringColumnVector)resultBatch.columns[outputColumnNo];

            if (isNull)
            {
                // A group with no non-null strings gets a null at the slot at index
                // resultBatch.size.
                outputColumnVector.setNull(resultBatch.size);
            }
            else
            {
                outputColumnVector.vector[resultBatch.size] = minMax;
            }
        }

        @Override public void reset()
        {
            // Only the flag is cleared. The stale minMax is overwritten by the next seed before
            // any comparison.
            isNull = true;
        }
    }

    public XVectorAggregateMaxString(int columnNo)
    {
        super(columnNo);
    }

    public XVectorAggregateMaxString()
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
