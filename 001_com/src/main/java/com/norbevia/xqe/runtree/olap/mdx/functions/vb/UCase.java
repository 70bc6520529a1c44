/*
 * Implements the UCase string function. execute evaluates the single parameter block, iterates it,
 * and calls uCase per value to fill a new output Block of upper-cased StringValues. Strings and
 * the text of Values are converted, and Doubles are first printed without a trailing ".0". Null
 * and error inputs pass through unchanged, and any other type raises an InterpreterException.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.vb;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullObject;

/**
 * MDX Visual Basic Ucase(string) function.   
 * Returns an String in which all letters are converted to uppercase
 * <p>
 * Covers the following signatures:
 * <pre>
 * UCASE(string)
 * </pre>
 * <p>  
 * Behavior:<br/>
 * Proper error (#ERR) and empty (null) handling
 */
public class UCase implements Function {

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getSubjectType()
     */
    public Class<?> getSubjectType() {
        return null;
    }

    private static final String UCASE_FUNCTION_NAME = "UCase";

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getArguments()
     */
    public Class<?>[][] getArguments() {
        // A single string argument.
        return new Class[][] {
            {String.class}
          };
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getMaxNumberOfArguments()
     */
    public int getMaxNumberOfArguments() {
        return Integer.MAX_VALUE;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getReturnType()
     */
    public Class<?> getReturnType() {
        return String.class;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getName()
     */
    public String getName() {
        return UCASE_FUNCTION_NAME;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#execute(java.lang.Object, com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher)
     */
    public Object execute(Object subject, ParameterFetcher parameterFetcher) 
            throws InterpreterException {
        // With getMaxNumberOfArguments unbounded, calls with more than one parameter are rejected
        // here.
        if (parameterFetcher.getParameterCount() > 1) {
            throw new InterpreterException("X01517", new String[] {"1", getName()});
        }

        InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();
        
        Block b1 = (Block) parameterFetcher.getParameter(0);
        // The block's values are evaluated in the interpreter context before the iterator reads
        // them.
        b1.getValues(interpreterContext);
        Block[] wrkBlocks = new Block[] {b1};
        
        Block block = new Block(interpreterContext, wrkBlocks);
        
        BlockIterator blockIter = new BlockIterator(wrkBlocks);
        while (blockIter.hasNext()) {
            // Each tuple holds one element, the input cell value.
            Object[] blockObj = (Object[]) blockIter.next();

            Object uCaseStr = uCase(blockObj[0]);

            block.add(blockIter, uCaseStr);
        }
        
        return block;
    }

    private Object uCase(Object strParam) 
            throws InterpreterException {
        
        String str = null;
        if (strParam instanceof String) {
            str = (String) strParam;
        } 
        else if (strParam instanceof Double) {
            // drop a zero fractional part
            str = String.valueOf((Double) strParam);
            // Removing a trailing ".0" from String.valueOf output turns 5.0 into "5" while 5.25 stays
            // "5.25" before upper-casing.
            if (str.endsWith(".0")) {
                str = str.substring(0, str.length() - 2);
            }
        }
        else if (strParam instanceof Value) {
            Value v = (Value) strParam;
            // Null and error Values are returned as is, so the cell keeps its state. Unlike in
            // Right, numeric Values keep their fractional text here.
            if (v.isNull() || v.isError()) {
                return strParam;
            }
            str = v.getString();
        } else if (strParam == NullObject.instance()) {
            // The NullObject marker is passed back so an empty input stays empty.
            return strParam;
        } else if (strParam != null) {
            throw new InterpreterException("X01490", new String[] {strParam.getClass().toString(),
                    this.getName(), "String"});
        }
        
        // str is still null when strParam was null or a Value gave no text, and the StringValue
        // below is then set to null. toUpperCase without a locale uses the JVM default locale, so
        // the result for letters such as i can vary with that setting.
        if (str != null) {
            str = str.toUpperCase();
        }
        
        StringValue strValue = DataValueFactory.createStringValue();
        strValue.set(str);
        
        return strValue;
    }
}
