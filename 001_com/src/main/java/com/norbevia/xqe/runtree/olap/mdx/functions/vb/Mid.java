/*
 * Implements the Mid string function over blocks of cell values. execute evaluates the string
 * block, the start block and the optional length block, walks them together with a BlockIterator,
 * and calls mid once per tuple, adding each result to a new output Block. The one-based start is
 * turned into a zero-based index. When a length is given, it limits the end index, which never
 * runs past the end of the string. Null inputs come back unchanged, while a start below one, a
 * negative length or an unsupported string type raises an InterpreterException.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.vb;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.StringValue;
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
 * MDX Visual Basic Mid(string, start, [length]) function.
 * 
 * Returns a Substring calculated by using a specified length and starting position from a string
 * <p>
 * Covers the following signatures:
 * 
 * <pre>
 * Mid(string, start)
 * Mid(string, start, [length])
 * </pre>
 * 
 * <p>
 * Behavior:<br/>
 * Proper error (#ERR) and empty (null) handling
 */
public class Mid implements Function {

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getSubjectType()
     */
    public Class<?> getSubjectType() {
        return null;
    }

    private static final String MID_FUNCTION_NAME = "Mid";
    private static final int PARAMETER_INDEX_3 = 3;

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getArguments()
     */
    public Class<?>[][] getArguments() {
        // Two signatures are accepted: a string with a numeric start, or a string with a numeric
        // start and a numeric length.
        return new Class[][] {
            {String.class, Double.class}, {String.class, Double.class, Double.class},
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
        return MID_FUNCTION_NAME;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#execute(java.lang.Object, com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher)
     */
    public Object execute(Object subject, ParameterFetcher parameterFetcher) 
            throws InterpreterException {
        
        int paramCount = parameterFetcher.getParameterCount();
        // getMaxNumberOfArguments sets no bound, so calls with more than three parameters are
        // rejected here with X01517, whose message lists 2 or 3 as the allowed counts.
        if (paramCount > PARAMETER_INDEX_3) {
            throw new InterpreterException("X01517", new String[] {"2, 3", getName()});
        }

        InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();
        
        Block b1 = (Block) parameterFetcher.getParameter(0);
        // Each parameter block has its values evaluated in the interpreter context before the
        // iterator reads them.
        b1.getValues(interpreterContext);

        Block b2 = (Block) parameterFetcher.getParameter(1);
        b2.getValues(interpreterContext);
        
        Block b3 = null;
        if (paramCount == PARAMETER_INDEX_3) {
            b3 = (Block) parameterFetcher.getParameter(2);
            b3.getValues(interpreterContext);
        }

        // Only the blocks actually supplied are iterated, so each tuple has two or three entries,
        // and blockObj[2] is read only when a length was given.
        Block[] wrkBlocks = null;
        if (paramCount == PARAMETER_INDEX_3) {
            wrkBlocks = new Block[] {b1, b2, b3};
        } else {
            wrkBlocks = new Block[] {b1, b2};
        }
        
     
        // Stays null for two-argument calls, which mid treats as running to the end of the string.
        Object param3 = null;

        Block block = new Block(interpreterContext, wrkBlocks);
        BlockIterator blockIter = new BlockIterator(wrkBlocks);
        while (blockIter.hasNext()) {
            // Each tuple holds one entry per working block, in the order of wrkBlocks: string,
            // start, then length.
            Object[] blockObj = (Object[]) blockIter.next();

            if (paramCount == PARAMETER_INDEX_3) {
                param3 = blockObj[2];
            }
            
            Object midStr = mid(parameterFetcher, blockObj[0], blockObj[1], param3);
            block.add(blockIter, midStr);
        }
        
        return block;
    }

    private Object mid(ParameterFetcher parameterFetcher, Object strParam, Object startIxParam, Object lenParam) 
            throws InterpreterException {

        // Start is coerced before the string is inspected, so a non-numeric start raises X01490
        // even when the string is null or empty.
        int startIndex = -1;
        try {
            startIndex = Caster.coerceParameterToInteger(parameterFetcher.getInterpreterContext(), startIxParam);
        } catch (Exception e) {
            String paramString = ParameterFetcher.getParameterName(startIxParam);
            throw new InterpreterException("X01490", new String[] {paramString,
                                                                   this.getName(),
                                                                   "CMP_TYPENUMERIC"}, e);
        } 
        // because it is VB, MUST convert to 0-based indexing here
        if (--startIndex < 0) {
            // The decrement maps a start of 1 to index 0, so a start of 0 or less becomes negative
            // and is rejected here.
            throw new InterpreterException("X01490", new String[] {startIxParam.toString(),
                    this.getName(), ">= 1"}, 4);
        }
        
        String midStr = null;
        String str = null;
        // Only plain strings and Value objects are read. A null Value or the NullObject is
        // returned as is, so empty cells stay empty.
        if (strParam instanceof String) {
            str = (String) strParam;
        } else if (strParam instanceof Value) {
            Value v = (Value) strParam;
            if (v.isNull()) {
                return strParam;
            }
            str = v.getString();
        } else if (strParam == NullObject.instance()) {
            return strParam;
        } else if (strParam != null) {
            throw new InterpreterException("X01490", new String[] {strParam.getClass().toString(),
                    this.getName(), "String, String[], ResultSet"});
        }

        // A missing string, whether strParam was null or a Value gave no text, is passed back
        // unchanged rather than wrapped.
        if (str == null) {
            return strParam;
        }
        
        // Without a length the substring runs to the end. A length only shortens it when start
        // plus length falls inside the string. Example: "Hello" with start 2 and length 3 gives
        // index 1 and end 4, so "ell". With length 10, 1 + 10 = 11 is not below 5, so the end
        // stays 5 and the result is "ello".
        int endIndex = str.length();
        if (lenParam != null) {
            int lenParamValue = 0;
            
            lenParamValue = Caster.coerceParameterToInteger(parameterFetcher.getInterpreterContext(), lenParam);
            
            // A length of 0 is allowed and yields an empty string when the start is inside the
            // string; only negative lengths throw.
            if (lenParamValue < 0) {
                throw new InterpreterException("X01490", new String[] {lenParam.toString(),
                        this.getName(), ">= 0"}, 4);
            }
            
            if (((startIndex + lenParamValue) < str.length())) {
                endIndex = startIndex + lenParamValue;
            }
        }
        
        // A start past the last character yields an empty string instead of an exception:
        // Mid("Hello", 7) has index 6, which is not below 5.
        if (startIndex < str.length()) {
            midStr = str.substring(startIndex, endIndex);
        } else {
            midStr = new String("");
        }

        // Each result is wrapped in a new StringValue, so the output block holds values rather
        // than raw strings.
        StringValue strValue = DataValueFactory.createStringValue();
        strValue.set(midStr);
        
        return strValue;
    }
}
