package com.norbevia.xqe.function.numeric;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.NumericFunction;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * Returns the largest integer less than or equal to its numeric argument.
 */
public class Floor extends NumericFunction
{ 
	public Floor()
	{
	      super("Floor", ACCEPTED_TYPES);
	}
	
    @Override
    public IDataType getResultDataTypeImpl(IDataType [] oDataTypes)
    {
    	return getOutputType(oDataTypes);
    }
    
    /**
     * Retrieves the output type given an input type code
     * @param oDataTypes the input data type
     * @return the output type
     */
    public static IDataType getOutputType(IDataType [] oDataTypes)
    {
    	// return null in case of unknown scalar
    	if(oDataTypes[0] == null)
    	    return null;
    	
    	// Decimal types get one more digit of precision, matching Ceiling; a precision of 0 means
    	// defaulted and is left alone.
    	IDataType oDataType = oDataTypes[0];
        byte cclType = oDataType.getCCLTypeCode();        

        // bump up the precision for (U)DECIMAL by one, except when the precision is defaulted.
        if (cclType == DataTypeCode.CCLDTYPEDECIMAL || cclType == DataTypeCode.CCLDTYPENUMERIC) 
        {
            if (oDataType.getPrecision() != 0)
            {
                // Precision is capped at 256.
                int precision = Math.min(oDataType.getPrecision()+1,256);
                int scale = oDataType.getScale();
                oDataType = DataTypeFactory.getDataType(cclType, precision, scale);
            }
        }

        return oDataType;    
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
    
    @Override
    public void execute(XDataContext dataContext, IParameterEvaluator oParameterEvaluator, IValue output) throws XQERuntimeException 
    {
    	final Value input = (Value)oParameterEvaluator.getParameter(dataContext, 0);

 		NumericValue numericOutput = (NumericValue)output;
		// A null input gives a null result without touching the format.
		if (input.isNull())
		{
			numericOutput.setNull();
			return;
		}
		numericOutput.set((NumericValue)input);
		if (!numericOutput.isNull())
		{
		    // The format is set before floor so the result is shown as a whole number.
		    setFormatID("RoundToInteger", input, numericOutput);
			numericOutput.floor();
    	}
    }
    
	public static final byte[][] ACCEPTED_TYPES =
	{
		DataTypeCode.ALL_NUMERIC_TYPES
	}; 
}
