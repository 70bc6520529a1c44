package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.values.ArrayValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * Returns a string value of joining an array together with a separator
 * Usage Examples:
 * <code>
 *
 * join(',', array) => a single comma separated string
 * </code>
 *
 */
public class MFJoin extends MFAbstractFunction
{
	@Override
	IValue executeImpl(XDataContext theContext, MXFunction theFunctionNode)
	{
		// Make sure that there are two parameters
		int numArgs = theFunctionNode.getNumberChildren();
		if (numArgs != 2)
		{
			throwErrorNumberOfArguments(numArgs, 2);
		}

		// Get the separator string
		IValue sepVal = theFunctionNode.getParameter(theContext, 0);
		if (!(sepVal instanceof StringValue))
		{
			throwErrorInvalidArgumentType(1, sepVal, "string");
		}
		// The separator may be empty, which makes the joined string with no separator.
		String sepStr = ((StringValue) sepVal).getString();

		StringValue outputVal = null;

		// Get the array parameter
		IValue arrVal = theFunctionNode.getParameter(theContext, 1);

		// If it is just a string value then it has already been 'joined'
		// and we just need to return it
		if (arrVal instanceof StringValue)
		{
			outputVal = (StringValue) arrVal;
		}
		else if (arrVal instanceof ArrayValue)
		{
			// It is a array value, so we need to turn it into a string
			outputVal = DataValueFactory.createStringValue();
			outputVal.set("");

			ArrayValue arrayValue = (ArrayValue) arrVal;

			Value[] elements = arrayValue.getValues();

			int len = elements.length;
			for (int k = 0; k < len; k++)
			{
				// The separator goes between elements only, so ["a","b","c"] with "," gives
				// "a,b,c", and an empty array gives "".
				if (k > 0)
				{
					// On successive runs we need to append the separator first
					outputVal.append(sepStr);
				}
				// Elements are appended whatever their type; unlike csv, no element is skipped.
				outputVal.append(elements[k]);
			}
		}
		else
		{
			throwErrorInvalidArgumentType(2, arrVal, "string or array");
		}

		// return the string
		return outputVal;
	}

	@Override
	public String getFunctionName() {
		return "join";
	}

}
