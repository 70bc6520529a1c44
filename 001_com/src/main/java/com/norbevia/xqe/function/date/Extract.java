/*
 * Implements Extract, which takes a field selector and a date, time, timestamp or interval-like
 * value. execute evaluates both parameters, gives null if either is null, and otherwise asks the
 * second value, through IExtract, for the field selected by the first value's integer. The result
 * type is long.
 */
package com.norbevia.xqe.function.date;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IExtract;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class Extract extends ScalarFunction
{
	/**
	 * The first row lists the code accepted for the field selector and the second the codes
	 * accepted for the source value; getParameterType returns the first code of a row.
	 */
	static final public byte[][] ACCEPTED_TYPES = new byte[][] {
		new byte[] {6},
		new byte[] {57, 58, 59, 52, 53, 17, 60}};
	
	public Extract()
	{
		super("Extract", ACCEPTED_TYPES, true);
	}

    public static IDataType getParameterType(int argNo)
    {
        return DataTypeFactory.getDataType(ACCEPTED_TYPES[argNo][0]);
    }

    @Override
    public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue output) throws XQERuntimeException
    {
        Value input1 = (Value)pEvaluator.getParameter(context, 0);
        Value input2 = (Value)pEvaluator.getParameter(context, 1);

        if(input1.isNull() || input2.isNull())
        {
            output.setNull();
        }
        else
        {
        	((Value) output).set(((IExtract) input2).extract(input1.getInteger()));
        }
    }
    

    @Override
    public IDataType getResultDataTypeImpl(IDataType[] ins)
    {
        return DataTypeFactory.getLongType();
    }
}
