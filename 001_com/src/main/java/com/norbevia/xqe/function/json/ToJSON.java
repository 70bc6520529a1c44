/*
 * Converts one argument of any type to a JSON value at query run time. execute reads parameter 0
 * through the parameter evaluator, turns a null input into a null result, and otherwise stores
 * input.toJSON() in the output. The declared result type is always the JSON type whatever the
 * argument types, since getResultDataTypeImpl defers to the static getOutputType.
 */
package com.norbevia.xqe.function.json;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class ToJSON extends ScalarFunction
{
    
    public ToJSON()
    {
        super("ToJSON", ACCEPTED_TYPES, true);
    }

    @Override
    public void execute(XDataContext dataContext, IParameterEvaluator oParameterEvaluator, IValue output) throws XQERuntimeException
    {
        IValue input = oParameterEvaluator.getParameter(dataContext, 0);
        // The cast assumes the caller supplies an output of Value or a subtype, since set(Object)
        // is needed.
        Value outputValue = (Value) output;
        if (input.isNull())
        {
            outputValue.setNull();
        }
        else
        {
        	Object json = input.toJSON();
            outputValue.set(json);
        }
    }
    
    @Override
    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
    {
    	return getOutputType(oDataTypes);
    }
    
    public static IDataType getOutputType(IDataType[] oDataTypes)
    {
        return DataTypeFactory.getJSONType();
    }

    /**
     * A single row declares one parameter, and that parameter accepts every type code.
     */
    public static final byte[][] ACCEPTED_TYPES = { DataTypeCode.ALL_TYPES };
}
