/*
 * Computes, for each input row, the value of the first argument from a fixed number of rows
 * earlier, as a non-aggregate set function. Each State reads the optional offset, default and
 * null-treatment arguments once in its constructor. iterate buffers copies of the rows and moves
 * the value that has fallen offset rows behind into resultValue. getResult then copies that value
 * out for the current row.
 */
package com.norbevia.xqe.function.set;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.function.SetFunction;
import com.norbevia.xqe.runtree.XDataContext;

import java.util.ArrayList;
import java.util.List;

public class Lag extends SetFunction
{

    /**
     * the set of accepted types for this function.
     */
    public static final byte[][] ACCEPTED_TYPES =
    {
        DataTypeCode.ALL_TYPES,
        DataTypeCode.ALL_NUMERIC_TYPES,
        DataTypeCode.ALL_TYPES,
        DataTypeCode.ALL_CHARACTER_TYPES
    };
    /**
     * Four: value, offset, default and null treatment. Fewer than MAX_PARAMETERS-1 arguments means
     * no default was given, and only a call with all four reads the null-treatment text.
     */
    private static final int MAX_PARAMETERS = ACCEPTED_TYPES.length;


    public Lag()
    {
        super("Lag", ACCEPTED_TYPES, true, 1);
    }

    @Override
    public ISetFunctionState initialize(XDataContext context, IParameterEvaluator pEvaluator, IDataType dType)
    {
        return new State(context, pEvaluator);
    }

    @Override
    public boolean isAggregate()
    {
        return false;
    }

    protected static class State implements ISetFunctionState
    {
        protected int count = 0;
        protected Value resultValue;
        protected int offset;
        protected boolean ignoreNulls=false;
        /**
         * Starts as a copy of the default, so with IGNORE NULLS the result stays the default until
         * a non-null value has passed through the buffer.
         */
        private Value lastNotNullValue;

        // values waiting to be output, in input order
        private List<IValue> container = new ArrayList<IValue>();

        public State(XDataContext context, IParameterEvaluator pEvaluator)
        {
            IDataType dType = pEvaluator.getParameterType(0);
            int nArgs = pEvaluator.getParameterCount();
            resultValue = (Value)dType.createValue(context.getLocalCollator());
            lastNotNullValue = (Value)dType.createValue(context.getLocalCollator());
            // A missing or null offset argument means one row back.
            if (nArgs < 2)
            {
                offset = 1;
            }
            else
            {
                Value vOffset = (Value)pEvaluator.getParameter(context, 1);
                if (vOffset.isNull() )
                {
                    offset = 1;
                }
                else
                {
                    offset = vOffset.getInteger();
                }
            }

            // Without a third argument the result is null until enough rows have arrived; with
            // one, it is the given default.
            if ( nArgs < (MAX_PARAMETERS-1))
            {
                resultValue.setNull();
            }
            else
            {
                resultValue.set (pEvaluator.getParameter(context, 2));
            }
            lastNotNullValue.copyFrom(resultValue);
            if (nArgs < MAX_PARAMETERS)
            {
                ignoreNulls = false;
            }
            else
            {
                TextValue nullTreatment = (TextValue) pEvaluator.getParameter(context, MAX_PARAMETERS-1);
                // The match is exact and case-sensitive, so any other text leaves ignoreNulls
                // false.
                if (!nullTreatment.isNull() && nullTreatment.getString().equals("IGNORE NULLS"))
                {
                    ignoreNulls = true;
                }
            }
        }

        @Override
        public long getCount()
        {
            return count;
        }

        @Override
        public void iterate(XDataContext context, IParameterEvaluator pEvaluator)
        {
            Value value = (Value)pEvaluator.getParameter(context, 0);

            // add the item anyway
            ++count;
            container.add( (IValue)value.copy());
            // After this step the buffer holds at most offset entries. With offset 2 and rows a,
            // b, c, rows a and b return the default and row c returns a. An offset of zero or less
            // removes the value just added, which gives the current row.
            if (count > offset)
            {
                if (!ignoreNulls)
                {
                    resultValue.copyFrom(container.remove(0));
                }
                else
                {
                    // With IGNORE NULLS, a null that leaves the buffer is replaced by the most
                    // recent non-null value that left it earlier.
                    Value tmpValue = (Value) container.remove(0);
                    if(!tmpValue.isNull())
                    {
                        lastNotNullValue = tmpValue;
                        resultValue.copyFrom(tmpValue);
                    }
                    else
                    {
                        resultValue.copyFrom(lastNotNullValue);
                    }
                }
            }
        }

        @Override
        public void remove(XDataContext context, IParameterEvaluator pEvaluator)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void getResult(XDataContext context, IValue value)
        {
            // Returns whatever the latest iterate left, so the result belongs to the row most
            // recently iterated.
            value.copyFrom(resultValue);
        }

        @Override
        public void terminate(XDataContext context)
        {
            // Clears the carried non-null value.
            lastNotNullValue.setNull();
        }
    }
}
