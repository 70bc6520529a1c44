/*
 * Evaluates a JSON path against JSON content and returns the match as a varchar value. Parameter
 * one is the content and parameter two the path, both read through toString. An optional third
 * parameter picks error handling: read failures give SQL null unless it says ERROR ON ERROR,
 * compared case-insensitively, in which case the exception propagates.
 */
package com.norbevia.xqe.function.json;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.json.JsonPathUtils;

public class JSONValue extends JSONFunction
{
	private static final byte[][] ACCEPTED_TYPES = {{45}, {45, 114}, {1, 107}};
	/**
	 * Variable arguments begin at the last accepted type group, which is index 2 with three
	 * groups.
	 */
	private static final int VAR_START = ACCEPTED_TYPES.length-1;
	
	public JSONValue()
	{
		super("JSONValue", ACCEPTED_TYPES, true, VAR_START);
	}
	
	@Override
    public IDataType getResultDataTypeImpl(IDataType[] argumentTypes) 
    {
		return DataTypeFactory.getVarcharType();
    }
	
	@Override
    public void execute(XDataContext context, IParameterEvaluator evaluator, IValue outputArg)
    {
        Value output = (Value)outputArg;
        IValue[] values = evaluator.getParameters(context);
        
        IValue content = values[0];
        IValue path = values[1];
        IValue errorOption = values.length > 2 ? values[2] : null;
        
        Object jsonObj;
        try
        {
            jsonObj = JsonPathUtils.read(content.toString(), path.toString());
        }
        catch ( RuntimeException e )
        {
            if (errorOption == null || errorOption.isNull() ||  !"ERROR ON ERROR".equalsIgnoreCase(errorOption.toString()) )
                jsonObj = null;
            else
                throw e;
        }
        
        // A path matching nothing also yields null, so the caller cannot tell it from a swallowed
        // error.
        if (jsonObj == null)
        {
            output.setNull();
        }
        else
        {
            output.set(jsonObj);
        }
    }
}
