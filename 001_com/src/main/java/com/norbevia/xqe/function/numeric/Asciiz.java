package com.norbevia.xqe.function.numeric;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.IntegerValue;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.NumericFunction;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * Implements the CCL numeric ASCIIZ function. Returns a number as a zero-filled string value
 * that is a specified number of digits long.
 *
 */
public class Asciiz extends NumericFunction 
{
    /**
     * Argument one is the number, argument two the requested length and argument three the
     * optional scale, both as type code 6.
     */
    public static final byte[][] ACCEPTED_TYPES =
    { 
    	{ 4, 6, 8, 10, 11, 12 },
		{ 6 },
		{ 6 }
	};
    
	/**
	 * Instantiates the class based upon the name and valid parameter types
	 */
	public Asciiz()
	{
		super("Asciiz", ACCEPTED_TYPES);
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
    	return DataTypeFactory.getStringType();
    }
    
    /**
     * Retrieves the parameter type code
     * @param argNo the virtual argument number.
     * @return the data type code
     */
    public static IDataType getParameterType(int argNo)
    {
    	// Each argument's type is the first code listed for that position.
    	return DataTypeFactory.getDataType(ACCEPTED_TYPES[argNo][0]);
    }

    
	/**
	 * return a zero-filled string value that is specified number digits long
	 */
	@Override
	public void execute(XDataContext dataContext, IParameterEvaluator oParameterEvaluator, IValue output) throws XQERuntimeException
	{
		int nArgs = oParameterEvaluator.getParameterCount();
		Value input = (Value) oParameterEvaluator.getParameter(dataContext, 0);
		StringValue outValue = (StringValue) output;

		// a null input gives a null result
		if (input.isNull())
		{
		    outValue.setNull();
		    return;
		}
		boolean negNumber = false; // boolean to track if number is negative
		// The length argument is read after the null check, so a null number never needs it.
		int reqLength = ((IntegerValue)oParameterEvaluator.getParameter(dataContext, 1)).getInteger(); // requested length
    	int reqScale; //  specify the number of decimal places to include in the string representation of type double numeric value
    	
		// make room for the sign if the number is negative
		if(((NumericValue) input).sign() == -1)
		{
		    reqLength--; // subtract 1 to allow for a negative value
			((NumericValue) input).negate();  // need to make temp positive for conversion, will add back sign later
			negNumber = true;
		}

			// assign input integer value to string output
		    outValue.set(input.getString()); 
		    
			// Length and scale are measured on the unsigned text of the number.
			int actLength = outValue.getString().length(); 
		    int dotIndex = outValue.getString().indexOf('.'); // determine if there's a dot index
		    int actScale; // actual scale of the input
		    if (dotIndex != -1) // the input value has a decimal point
		    {
		        // Scale counts digits after the point; for "12.345" the dot is at 2, so 6 - 1 - 2
		        // gives 3.
		        actScale = (outValue.getString().length() - 1 - dotIndex) ; // subtract 1 for dot itself
		    }
		    else // input is an integer, there is no dot and no digits after the dot
		    {
		        actScale = 0; // int value doesn't have any scale, need to initialize to a valid scale
		    }
		    int integerPlace = (outValue.getString().length() - actScale);

		    // Without a third argument the input's own scale is kept.
		    if (nArgs > 2)
		    {
		        reqScale = ((IntegerValue)oParameterEvaluator.getParameter(dataContext, 2)).getInteger(); // requested scale
		    }
		    // default to the scale of the input
		    else 
		    {
		        reqScale = actScale;
		    }

		    // A scale larger than the whole length cannot fit, so the input's own scale is used
		    // instead.
		    if (reqLength < reqScale)
		    {
		        reqScale = actScale; // set the scale equal to the actual scale of the temp value
		    }
		    /*---------------------------------------------------------------------------------
		     * logic addressing sufficient input length to accomodate requested length/scale
		     *-----------------------------------------------------------------------------------*/
		    if (actLength >= reqLength) // actual length is >= requested length
		    {
                // Long input is cut to the requested length from the left, so leading digits are
                // kept and trailing ones dropped.
                outValue.set(outValue.getString().substring(0, reqLength)); // set the output value to 1st x characters of temp (where x = length)

			    // Truncation may have removed the point or some decimals, so scale is measured
			    // again.
			    dotIndex = outValue.getString().indexOf('.'); // check to see if there is now a dot in temp - need to re-evaluate
		        if (dotIndex != -1)
		        {
		            actScale =(outValue.getString().length() - 1 - dotIndex) ;
		        }
		        else
		        {
		            actScale = 0;
		        }
		        integerPlace = (outValue.getString().length() - actScale);

               // we have a good requested length, but potential scale issues
               // requested scale is a smaller number of digits than the actual scale, simply pad with leading digits
		        if (actScale > reqScale)
		        {
		            // Extra decimals are dropped and the same number of zeros added at the front,
		            // keeping the total length unchanged.
		            outValue.set(outValue.getString().substring(0, (integerPlace + reqScale))); // reduce the value to its requested number of deciaml places
		            outValue.set(leftPad(outValue.getString(), '0', (actScale - reqScale))); // pad with leading zeroes to make up for not having decimal places
		        }
		    }
		    /*---------------------------------------
		     *  short input case
		     *-----------------------------------------*/
		    else // actual length is < requested length
		    {
		        // scale needs to be adjusted (either up or down) with padding or truncation
		        if (actScale < reqScale)
		        {
		            // An integer needs a point before zeros can be added as decimals, for example
		            // 7 with scale 2 becomes "7.00".
		            if (actScale == 0) // add the decimal point if there wasn't one in shorter input value
		            {
			            outValue.set(rightPad(outValue.getString(), '.', 1)); // this needs to be added before padding with zeroes
		            }
		            outValue.set(rightPad(outValue.getString(), '0', (reqScale - actScale))); // pad right with zeroes

		        }
		        else if (actScale > reqScale)
		        {
		            // The untruncated input text is used again so the cut is taken from the full
		            // decimals.
		            outValue.set(input.getString()); // go back to the input value to redo the truncation - we may have already truncated
		                dotIndex = outValue.getString().indexOf('.'); // check to see if there is now a dot in temp - need to re-evaluate
		            outValue.set(outValue.getString().substring(0, dotIndex + reqScale +1)); // reduce the temp value to its requested number of decimal places
		        }

		        // After scale changes, any shortfall up to the requested length is filled with
		        // leading zeros.
		        actLength = outValue.getCurrentLength(); // get the current length
				// add zero padding
			    if (actLength < reqLength) // still too short
			    {
			    	outValue.set(leftPad(outValue.getString(), '0', (reqLength - actLength))); //  pad with leading zeroes to get to requested length
			    }
			    else if (actLength > reqLength) // scale padding went past the requested length
			    {
			    	outValue.set(outValue.getString().substring(0, reqLength)); // keep the 1st x characters, as for long input
			    }
		    }

		    // The sign removed earlier is restored in front of the zero-filled digits.
		    if (negNumber)  // put a sign back in
		    {
		    	outValue.set("-".concat(outValue.getString()));
		    }
	}
	
		// manually pad to the left
	    private String leftPad(String aString, char padCharacter, int length) {
	    	// Builds a run of length copies of the pad character and puts it before the string;
	    	// length must not be negative.
	    	char[] tmp = new char[length]; // length tells how many chars to fill
		    for (int i = 0; i < length; i++)
			    tmp[i] = padCharacter;
	        String result = (String.copyValueOf(tmp)).concat(aString);
		    return result;
	    }
		    
		// manually pad to the right
	    private String rightPad(String aString, char padCharacter, int length) {
	    	// Builds a run of length copies of the pad character and puts it after the string;
	    	// length must not be negative.
	    	char[] tmp = new char[length]; // length tells how many chars to fill
		    for (int i = 0; i < length; i++)
			    tmp[i] = padCharacter;
	        String result = aString.concat((String.copyValueOf(tmp)));
		    return result;
	    }


}
