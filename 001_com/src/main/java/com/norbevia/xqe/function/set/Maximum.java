/*
 * Returns the largest non-null value of its single argument, and the result has that argument's
 * type. Its State keeps a reference to the largest input seen so far and compares each new
 * non-null input against it. getResult copies that value out, or yields null when no input arrived
 * or every input was null.
 */
package com.norbevia.xqe.function.set;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.function.SetFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class Maximum extends SetFunction
{

    /**
     * the set of accepted types for this function.
     */
    public static final byte[][] ACCEPTED_TYPES =
    {
        DataTypeCode.ALL_TYPES
    };

    public Maximum()
    {
        super("Maximum", ACCEPTED_TYPES, false);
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

    public static class State implements ISetFunctionState
    {
        /**
         * Null until the first non-null input arrives.
         */
        protected IValue maxValue = null;

        public State()
        {}

        public State(IDataType type)
        {
        }

 
        @Override
        public long getCount()
        {
            // Always reports zero, whatever has been iterated.
            return 0;
        }

        @Override
        public void iterate(XDataContext context, IParameterEvaluator pEvaluator)
        {
            IValue input = pEvaluator.getParameter(context, 0);

            if (! input.isNull())
            {
                if (maxValue == null)
                {
                    this.maxValue = input;
                }
                else if (maxValue.compareTo(input) <0)
                {
                    // The held value is replaced only when it compares strictly smaller, so among
                    // equal inputs the first one seen is kept.
                    this.maxValue = input;
                }
            }
        }

        /**
         * Removal leaves maxValue unchanged.
         */
        @Override
        public void remove(XDataContext context, IParameterEvaluator pEvaluator)
        {
        }

        @Override
        public void getResult(XDataContext context, IValue value)
        {
            if(maxValue != null)
            {
                value.copyFrom(maxValue);
            }
            else
            {
                value.setNull();
            }
        }

        @Override
        public void terminate(XDataContext context)
        {
        }
    }
}
