package com.norbevia.xqe.function.set;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.function.SetFunction;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * Returns the most recent input value of its single argument, and the result has that argument's
 * type. Each State overwrites one held value on every iterate, null inputs included, and getResult
 * copies it out.
 */
public class LastValue extends SetFunction
{

    /**
     * the set of accepted types for this function.
     */
    public static final byte[][] ACCEPTED_TYPES =
    {
        DataTypeCode.ALL_TYPES
    };

    public LastValue()
    {
        super("LastValue", "last_value", ACCEPTED_TYPES, false);
    }

    @Override
    public ISetFunctionState initialize(XDataContext context, IParameterEvaluator pEvaluator, IDataType type)
    {
        return new State(context, type);
    }

    @Override
    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
    {
        return getOutputType(oDataTypes);
    }

    /**
     * get the output type.
     * 
     * @param oDataTypes
     *           the input types.
     * @return the output types.
     */
    public static IDataType getOutputType(IDataType[] oDataTypes)
    {
        // The result type is the first argument's type.
        return oDataTypes[0];
    }

    private static class State implements ISetFunctionState
    {
        private IValue lastValue;
        private int count = 0;

        State(XDataContext context, IDataType dType)
        {
            // The holder is created from the type passed to initialize, which matches the type
            // that getOutputType reports.
            lastValue = dType.createValue(context.getLocalCollator());
        }

        @Override
        public long getCount()
        {
            return count;
        }

        @Override
        public void iterate(XDataContext context, IParameterEvaluator pEvaluator)
        {
            Value input = (Value)pEvaluator.getParameter(context, 0);

            // Nulls are copied too, so a null as the latest input makes the result null.
            lastValue.copyFrom(input);

            ++count;
        }

        @Override
        public void remove(XDataContext context, IParameterEvaluator pEvaluator)
        {
            // don't know which value it is...
            --count;
        }

        @Override
        public void getResult(XDataContext context, IValue value)
        {
            value.copyFrom(lastValue);
        }

        @Override
        public void terminate(XDataContext context)
        {
        }
    }
}
