/*
 * Implements the Right string function. execute evaluates the string block and the length block,
 * iterates them in step, and calls right per tuple to fill a new output Block. Each string is cut
 * to its last length characters. Numbers are first turned into text: a Double loses an all-zero
 * fraction, and a numeric Value loses any fraction. A negative length gives the error value, null
 * and error inputs pass through, and unsupported types raise an InterpreterException.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.vb;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullObject;

/**
 * MDX Visual Basic Right(string, length) function.
 * Returns a Substring from a string.
 * <p>
 * Covers the following signatures:
 * <pre>
 *   Right(string, length)
 * </pre>
 * <p>
 * Behavior:<br/> 
 * Proper error (#ERR) and empty (null) handling
 */
public class Right implements Function {

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getSubjectType()
     */
    public Class<?> getSubjectType() {
        return null;
    }

    private static final String RIGHT_FUNCTION_NAME = "Right";

    public Class<?>[][] getArguments() {
        // Only one signature: a string with a numeric length.
        return new Class[][] {
            {String.class, Double.class}
          };
    }

    public int getMaxNumberOfArguments() {
        return Integer.MAX_VALUE;
    }

    public Class<?> getReturnType() {
        return String.class;
    }

    public String getName() {
        return RIGHT_FUNCTION_NAME;
    }
    
    public Object execute(Object subject, ParameterFetcher parameterFetcher) throws InterpreterException {
        // getMaxNumberOfArguments sets no bound, so calls with more than two parameters are
        // rejected here.
        if (parameterFetcher.getParameterCount() > 2) {
            throw new InterpreterException("X01517", new String[] {"2", getName()});
        }

        InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();
        
        Block b1 = (Block) parameterFetcher.getParameter(0);
        b1.getValues(interpreterContext);

        Block b2 = (Block) parameterFetcher.getParameter(1);
        b2.getValues(interpreterContext);
        
        // The iterator yields one two-element tuple per position, with the string first and the
        // length second.
        Block[] wrkBlocks = new Block[] {b1, b2};
        
        Block block = new Block(interpreterContext, wrkBlocks);
        BlockIterator blockIter = new BlockIterator(wrkBlocks);
        while (blockIter.hasNext()) {
            Object[] blockObj = (Object[]) blockIter.next();
            Object rightStr = right(parameterFetcher, blockObj[0], blockObj[1]);
            block.add(blockIter, rightStr);
        }
        
        return block;
    }

    private Object right(ParameterFetcher parameterFetcher, Object strParam, Object lengthParam) 
            throws InterpreterException {

        int lengthOut;
        
        try {
            // Length is coerced before the string is looked at, so a non-numeric length fails even
            // when the string is null.
            lengthOut = Caster.coerceParameterToInteger(parameterFetcher.getInterpreterContext(), lengthParam);
        } catch (Exception e) {
            String paramString = ParameterFetcher.getParameterName(lengthParam);
            throw new InterpreterException("X01490", new String[] {paramString,
                                                                   this.getName(),
                                                                   "CMP_TYPENUMERIC"}, e);
        } 
        
        // A negative length does not throw; it yields the shared text error value for this cell
        // only.
        if (lengthOut < 0) {
            return TextValue.ERROR_VALUE;
        }

        String str = null;
        if (strParam instanceof String) {
            str = (String) strParam;
        } 
        else if (strParam instanceof Double) {
            // drop a zero fractional part
            str = String.valueOf((Double) strParam);
            // The split is on a literal dot. 12.0 gives "12" and "0", so the text becomes "12",
            // while 12.5 stays "12.5". Exponent output such as 1.0E10 keeps its form, because
            // "0E10" is not all zeros.
            String[] doubleParts = str.split("\\.");
            if (doubleParts.length == 2 && doubleParts[1].matches("0+")) {
                str = doubleParts[0];
            }
        }
        else if (strParam instanceof Value) {
            // Null and error Values are returned unchanged, so the cell keeps its state.
            Value v = (Value) strParam;
            if (v.isNull() || v.isError()) {
                return strParam;
            }
            str = v.getString();
            if (v.isNumeric()) {    // keep only the integer part of numbers
                // Text is cut at the first dot, so "123.45" becomes "123", and Right of it with
                // length 2 gives "23".
                int decimalPos = str.indexOf('.');
                if (decimalPos != -1) {
                    str = str.substring(0, decimalPos);
                }
            }
        } else if (strParam == NullObject.instance()) {
            return strParam;
        } else if (strParam != null) {
            throw new InterpreterException("X01490", new String[] {strParam.getClass().toString(),
                    this.getName(), "String"});
        }

        // The start index is clamped at zero, so a length beyond the string returns the whole
        // string. "Hello" with 10 gives 5 - 10 = -5, clamped to 0. A length of 0 gives start 5 and
        // an empty string.
        if (str != null) {
            int startIndex = str.length() - lengthOut;
            if (startIndex < 0) {
                startIndex = 0;
            }
            str = str.substring(startIndex, str.length());
        }
        
        // When strParam was null, str is still null here and the StringValue is set to null.
        StringValue strValue = DataValueFactory.createStringValue();
        strValue.set(str);
        
        return strValue;
    }
}
