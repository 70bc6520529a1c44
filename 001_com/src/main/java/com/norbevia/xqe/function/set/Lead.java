/*
 * Computes, for each row, the value of the first argument a fixed number of rows later, as a
 * two-pass non-aggregate set function. The constructor reads the optional offset, default and
 * null-treatment arguments. iterate collects every value after the first offset rows, and each
 * getResult call takes the next collected value in order, using the default once they run out.
 * With IGNORE NULLS, getResult resolves runs of nulls ahead of time and replays the result through
 * savedValue and numberOfNulls.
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

public class Lead extends SetFunction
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
    private static final int MAX_PARAMETERS = ACCEPTED_TYPES.length;


    public Lead()
    {
        super("Lead", ACCEPTED_TYPES, true, 1);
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

    @Override
    public boolean isTwoPass()
    {
        // Two passes are needed because a row's result lies in rows that have not yet been seen
        // when that row is first reached.
        return true;
    }

    protected static class State implements ISetFunctionState
    {
        private int count = 0;
        private Value resultValue;
        private Value defaultValue;

        /**
         * Holds the non-null value, or the default, that ended a run of nulls. It is replayed for
         * the numberOfNulls rows that are still owed it.
         */
        private Value savedValue;
        private int offset;
        private boolean ignoreNulls=false;

        // values following the current row, in input order
        private List<IValue> container = new ArrayList<IValue>();

        // for IGNORE NULLS
        private int numberOfNulls;

        public State(XDataContext context, IParameterEvaluator pEvaluator)
        {
            IDataType dType = pEvaluator.getParameterType(0);
            int nArgs = pEvaluator.getParameterCount();

            defaultValue = (Value)dType.createValue(context.getLocalCollator());
            savedValue = (Value)dType.createValue(context.getLocalCollator());

            // A missing or null offset argument means one row ahead.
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

            if (nArgs < (MAX_PARAMETERS-1))
            {
                defaultValue.setNull();
            }
            else
            {
                defaultValue.set (pEvaluator.getParameter(context, 2));
            }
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
            numberOfNulls = 0;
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

            if (resultValue == null)
            {
                resultValue = (Value)value.getDataType().createValue(context.getLocalCollator());
            }

            ++count;
            // The first offset rows are skipped. With offset 1 and rows a, b, c the buffer holds b
            // and c, and the three results are b, c, then the default.
            if (count>offset)
            {
                container.add( (IValue)value.copy());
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
            //check if remaining values
            if (container.isEmpty() && numberOfNulls == 0)
            {
                // Both the buffer and any owed replays are used up, so this row has no following
                // value.
                value.copyFrom(defaultValue);
                return;
            }

            if (!ignoreNulls)
            {
                // Each call consumes one buffered value, so getResult must be called once per row,
                // in input order.
                value.copyFrom(container.remove(0));
                return;
            }
            else
            {
                // for the current, or next row, we are sending these values untill number
                // value equals 0.
                if (numberOfNulls>0)
                {
                    value.copyFrom(savedValue);
                    --numberOfNulls;
                    return;
                }

                // OK, if we got here, then numberOfNulls == 0
                // if next value is not null the return it.
                Value aValue = (Value) container.remove(0);
                if(!aValue.isNull())
                {
                    value.copyFrom(aValue);
                    return;
                }

                // else if we are in here, then the next value is null

                // remebers the number of nulls
                while (aValue.isNull() && !container.isEmpty())
                {
                    // Each further null stands for a later row that also needs the next non-null
                    // value. For a buffer of null, null, x the loop counts 2, this call returns x,
                    // and the next two calls replay x.
                    ++numberOfNulls;
                    aValue =  (Value) container.remove(0);;
                }

                // only nulls remained
                if (aValue.isNull())
                {
                    // For a buffer of null, null with nothing after it, this row and the one
                    // counted row both get the default.
                    value.copyFrom(defaultValue);
                    savedValue.copyFrom(defaultValue);
                    return;
                }

                // the last value is at this point not null
                value.copyFrom(aValue);
                // Saved for the counted rows that follow.
                savedValue.copyFrom(value);
            }
        }

        @Override
        public void terminate(XDataContext context)
        {
            // Releases the buffered values and clears the replay state.
            container = null;
            savedValue.setNull();
            numberOfNulls = 0;
        }
    }
}
