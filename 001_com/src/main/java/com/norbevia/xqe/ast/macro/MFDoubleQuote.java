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

/**
 * Implements "dq", which wraps a value, or each string in an array, in double quotes, doubling any
 * quotes already inside it.
 */
public class MFDoubleQuote extends MFAbstractFunction
{
    /**
     * Perform this function using the supplied information
     * 
     * @param theContext
     *            the data context from which to get data for the functionality
     * @param theFunctionNode
     *            the function node that needs to be processed
     */
    @Override
    IValue executeImpl(XDataContext theContext, MXFunction theFunctionNode)
    {
        String oneDoubleQuote = "\""; //$NON-NLS-1$
        String twoDoubleQuotes = oneDoubleQuote + oneDoubleQuote;

        // Any argument count other than exactly one, including zero, returns an empty quoted
        // string.
        if (theFunctionNode.getNumberChildren() == 1)
        {
            // Get the first argument value
            IValue rval = theFunctionNode.getParameter(theContext, 0);

            // Check this value is an array
            if (rval instanceof ArrayValue)
            {
                ArrayValue inputArray = (ArrayValue) rval;
                Value[] inputValues = inputArray.getValues();
                int len = inputValues.length;

                ArrayList<StringValue> outValues = new ArrayList<StringValue>();
                // Only string elements are kept, so the result array can be shorter than the input
                // and indexes may shift.
                for (int i = 0; i < len; i++)
                {
                    // Check this is a string
                    if (inputValues[i] instanceof StringValue)
                    {
                        // Prepare string for wrapping with double quotes
                        StringValue outVal = DataValueFactory.createStringValue();
                        String sval = inputValues[i].toString();
                        // The pattern is a regex, but a double quote has no special meaning there,
                        // so this is a literal replace: a"b becomes a""b.
                        sval = sval.replaceAll(oneDoubleQuote, twoDoubleQuotes);
                        // The example becomes "a""b" in full.
                        sval = oneDoubleQuote + sval + oneDoubleQuote;
                        outVal.set(sval);
                        outValues.add(outVal);
                    }
                }

                ArrayType dType = DataTypeFactory.getArrayType(DataTypeFactory.getStringType(),
                                    outValues.size());
                ArrayValue outputArray = DataValueFactory.createArrayValue(dType);
                outputArray.set(new StringValue[len]);
                // A zero-length array makes toArray allocate a new array sized to the list.
                StringValue x[] = new StringValue[0];
                outputArray.set(outValues.toArray(x));
                return outputArray;
            }
            else
            {
                // No array was passed which is fine, just surround the result
            	// with double quotes
                StringValue outputVal = DataValueFactory.createStringValue();
                outputVal.set(""); //$NON-NLS-1$
                // Non-array values, such as numbers, are quoted through their string form.
                String sval = rval.toString();
                sval = sval.replaceAll(oneDoubleQuote, twoDoubleQuotes);
                sval = oneDoubleQuote + sval + oneDoubleQuote;
                outputVal.append(sval);
                return outputVal;
            }

        }
        else
        {
            // No value, this generates two double quotes
            StringValue outputVal = DataValueFactory.createStringValue();
            outputVal.set(twoDoubleQuotes);
            return outputVal;
        }
    }

    /**
     * Get the full name of this function
     * 
     * @return the fully qualified name of the function (including any library, category, etc.)
     */
    @Override
    public String getFunctionName()
    {
        return "dq"; //$NON-NLS-1$
    }
}
