package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.values.ArrayValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.runtree.XDataContext;

public class MFCommaSeparatedValues extends MFAbstractFunction {

	@Override
	IValue executeImpl(XDataContext theContext, MXFunction theFunctionNode) {
		IValue theValue;
		final String DEFAULT_SEPARATOR = ",";
		final String DEFAULT_QUOTE = "'";
		final String DEFAULT_TWO_QUOTES = "''";
		final int MIN_NUM_ARGS = 1;
		final int MAX_NUM_ARGS = 3;
		
		String sval;
		StringValue outVal;
		
		int numArgs = theFunctionNode.getNumberChildren();
		String separator = DEFAULT_SEPARATOR;
		String quote = DEFAULT_QUOTE;
		String twoQuotes = DEFAULT_TWO_QUOTES;

		//- Make sure the correct number of arguments were given.
		if (!(numArgs >= MIN_NUM_ARGS && numArgs <= MAX_NUM_ARGS)) {
			throwErrorNumberOfArguments(numArgs, MIN_NUM_ARGS, MAX_NUM_ARGS);
		}

		//  Get the (optional) quote marker, and create the double quote, for string to be quoted.
		if (numArgs >= MAX_NUM_ARGS) {
			theValue = theFunctionNode.getParameter(theContext, 2);
			if (theValue instanceof StringValue) {
				quote = theValue.toString();
				// The doubled quote escapes the quote inside each element; with quote "\"" the
				// value a"b becomes "a""b".
				twoQuotes = quote + quote;
			} else {
				throwErrorInvalidArgumentType(3, theValue, "string");
			}
		}

		
		// Get the (optional) separator to be used between each quoted string. It defaults to a comma.
		if (numArgs >= 2) {
			theValue = theFunctionNode.getParameter(theContext, 1);
			if (theValue instanceof StringValue) {
				separator = theValue.toString();
			} else {
				throwErrorInvalidArgumentType(2, theValue, "string");
			}
		}

		//  Now process the array:  Subsequent values in the array beyond the first are placed with a 
		// separator between them, and we have to process every element in the array.
		if (numArgs >= 1) {
			theValue = theFunctionNode.getParameter(theContext, 0);
			if (theValue instanceof ArrayValue) {
				ArrayValue arrayValue = (ArrayValue) theValue;
				Value[] valueArray = arrayValue.getValues();
				int len = valueArray.length;
				outVal = DataValueFactory.createStringValue();
				outVal.set("");
				
				for (int i = 0; i < len; i++) {
					if (valueArray[i] instanceof StringValue) {
						// The test uses the array index, not the count of values written; a
						// non-string first element is skipped but the second still gets a leading
						// separator.
						if (i > 0) {
							outVal.append(separator);    // Separate all values with the separator
						}
						sval = valueArray[i].toString();
						// The quote is used as a regex, so a quote that holds regex characters
						// such as "|" or "." matches more than the literal text.
						sval = sval.replaceAll(quote, twoQuotes);	// Double any quotes
						sval = quote + sval + quote;
						outVal.append(sval);
					}
				}

				return outVal;

			} else {
				throwErrorInvalidArgumentType(1, theValue, "array");
			}
		}

		// This is reached only when the argument checks above throw.
		return null;
	}

	@Override
	public String getFunctionName() {
		return "csv";
	}

}
