package com.norbevia.xqe.function.numeric;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.IntervalValue;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.NumericFunction;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * Implements the ccl numeric ABS function. The data returned is the absolute value of its numeric argument.
 *
 */
public class Abs extends NumericFunction
{ 
    
   
    /**
     * Instantiates the class based upon the name and valid parameter types
     */
	public Abs()
	{
		super("Abs", ACCEPTED_TYPES);
		     
	}

    @Override
    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
    {
        return getOutputType(oDataTypes);
    }
    
    /**
     * Retrieves the output type given an input type code
     * @param oDataTypes the input data type
     * @return the output type
     */
    public static IDataType getOutputType(IDataType[] oDataTypes)
    {
        // The result keeps the argument's own type, since an absolute value fits in the same type.
        return oDataTypes[0];
    }
    
    /**
     * Retrieves the parameter type code
     * @param argNo the virtual argument number.
     * @return the data type code
     */
    public static IDataType getParameterType(int argNo)
    {
    	return DataTypeFactory.getSmallintType();
    }
    
    
	/**
	 * Evaluate the Abs function
	 * input 
	 * output The absolute value of input
	 */
	@Override
	public void execute(XDataContext dataContext, IParameterEvaluator oParameterEvaluator, IValue output) throws XQERuntimeException 
      {     	
    	IValue input = oParameterEvaluator.getParameter(dataContext, 0);

        // Interval inputs need an IntervalValue output; all other accepted types take the numeric
        // path, so the output cast must match the input kind.
        if (input.getDataType().isInterval())
        {
            IntervalValue ouputValue = (IntervalValue) output;
            ouputValue.set(input);
            // Setting from a null input leaves the output null, and abs is skipped so it is only
            // applied to a real value.
            if (!ouputValue.isNull())
                ouputValue.abs();
        }
        else
        {
            NumericValue ouputValue = (NumericValue) output;
            ouputValue.set(input);
            if (!ouputValue.isNull())
                ouputValue.abs();
        }
   } 
	
 
	/**
	 * Only the first argument is listed, so Abs takes exactly one argument drawn from these type
	 * codes.
	 */
	public static final byte[][] ACCEPTED_TYPES =
	 {
	     { 2, 4, 6, 8, 10, 11, 12, 17, 60, 107 }
	};
	
}
