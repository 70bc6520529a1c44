/*
 * Returns the largest value of its single argument, and the result has that argument's type. Its
 * State reuses Min.State, taking sortedValueMap and getMaxValue from it, and overrides only how
 * the result is produced.
 */
package com.norbevia.xqe.function.set;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.function.SetFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class Max extends SetFunction
{

    /**
     * the set of accepted types for this function.
     */
    public static final byte[][] ACCEPTED_TYPES =
    {
        DataTypeCode.ALL_TYPES
    };

    public Max()
    {
        super("Max", ACCEPTED_TYPES, false);
    }

    @Override
    public ISetFunctionState initialize(XDataContext context, IParameterEvaluator pEvaluator, IDataType type)
    {
        return new State(type);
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
     *            the input types.
     * @return the output types.
     */
    public static IDataType getOutputType(IDataType[] oDataTypes)
    {
        return oDataTypes[0];
    }

    protected static class State extends Min.State
    {
        /**
         * The type argument is not used.
         */
        public State(IDataType type)
        {
        }

        @Override
        public void getResult(XDataContext context, IValue value)
        {
            // An empty sortedValueMap means no value was kept, so the result is null.
            if( sortedValueMap.size() > 0 )
            {
                IValue v = getMaxValue();

                // A largest value in the division-by-zero state is not copied; the output value is
                // given that state instead.
                if( ((Value)v).isDivByZero() )
                {
                    ((Value)value).setState(ValueState.DIV_BY_ZERO);
                }
                else
                {
                    value.copyFrom(v);
                }
            }
            else
            {
                value.setNull();
            }
        }
    }
}
