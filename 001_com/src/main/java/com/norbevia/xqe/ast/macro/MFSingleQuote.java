/*
 * Implements the sq macro for TM1 macro expressions. Non-string array elements are dropped from
 * the result. With any parameter count other than one, the result is a quoted empty string.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.types.ArrayType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.values.ArrayValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.runtree.XDataContext;

import java.util.ArrayList;

//=========================================================================
//  MFSingleQuote                 
//  
//  TM1 Macro function sq(x) wraps x in a pair of single quotes after replacing 
//  each single quote in x with two consecutive single quotes.
//  If the first parameter is an array, all string elements are quoted.
//
//=========================================================================
public class MFSingleQuote extends MFAbstractFunction
{

	@Override
	IValue executeImpl (XDataContext theContext, MXFunction theFunctionNode)
	{
		final String oneSingleQuote  = "\'";
		final String twoSingleQuotes = "\'\'";
		
		IValue rval = null;
		
    	// Zero arguments, or more than one, go to the else branch below.
    	if (theFunctionNode.getNumberChildren() == 1) {

    		rval = theFunctionNode.getParameter(theContext, 0);
    		if (rval instanceof ArrayValue) {

    			ArrayValue inputArray = (ArrayValue) rval;
    			Value[] inputValues = inputArray.getValues();
    			int len = inputValues.length;
    			
        		ArrayList <StringValue> outValues = new ArrayList <> () ;
    			for (int i = 0; i < len; i++) {

    				// Only string elements are kept, so the result can be shorter than the input:
    				// ["a", 5, "it's"] becomes ["'a'", "'it''s'"], two elements.
    				if (inputValues[i] instanceof StringValue) {
    					StringValue outVal = DataValueFactory.createStringValue();
    					String sval = inputValues[i].toString();
    					// replaceAll treats its pattern as a regex, but a single quote has no
    					// special meaning there, so this is a plain literal replacement.
    					sval = sval.replaceAll(oneSingleQuote, twoSingleQuotes);
    					sval = oneSingleQuote + sval + oneSingleQuote;
    					outVal.set(sval);
    					outValues.add(outVal);
    				}
    				
    			}
    			
    			// The array type's size comes from the kept count, not from the input length.
    			ArrayType dType = DataTypeFactory.getArrayType(DataTypeFactory.getStringType(), outValues.size());
    			ArrayValue outputArray = DataValueFactory.createArrayValue(dType);
    		    outputArray.set(new StringValue[len]);
    			// Passing an empty array to toArray makes it allocate a StringValue[] of the exact
    			// list size.
    			StringValue[] resultValues = new StringValue[0];
    		    outputArray.set(outValues.toArray(resultValues));
    			
    			return outputArray;
    		}
    		
    		else {
    			StringValue outputVal = DataValueFactory.createStringValue();
    			outputVal.set("");
    			// A non-array value is quoted using whatever text its toString gives.
    			String sval = rval.toString();
    	    	sval = sval.replaceAll(oneSingleQuote, twoSingleQuotes);
    	    	sval = oneSingleQuote + sval + oneSingleQuote;
    			outputVal.append(sval);
    			return outputVal;
    		}
    		
    	}
    	else {
    		
			StringValue outputVal = DataValueFactory.createStringValue();
			// Two single quotes are the quoted form of an empty string.
			outputVal.set(twoSingleQuotes);
			return outputVal;
			
    	}
    	
	}

	@Override
	public String getFunctionName ()
	{
		return "sq";
	}
	
}
