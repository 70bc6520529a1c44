/*
 * Evaluates the MDX Contains function row by row. execute checks that there are exactly two
 * parameters, evaluates both parameter blocks, then walks every pair of values with a
 * BlockIterator and stores one BooleanValue per pair in a new result block. The per-pair helper
 * turns each operand into a String, with Doubles going through String.valueOf and Values through
 * getString, and treats missing or null operands as FALSE. It strips one pair of enclosing single
 * quotes and then runs an ICU StringSearch for the second string inside the first. An empty string
 * on either side gives FALSE rather than a match.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.string;

import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.ibm.icu.text.StringSearch;

/**
 * Contains(string1, string2)
 * 
 * Description 1) Returns a logical value: true if string1 includes string2, otherwise returns false.
 * Examples 1) SELECT FROM [sales] WHERE {Contains( [Quantity Sold], "125")}
 */
public class Contains implements Function {

    /**
     * Name returned by getName and passed into the parameter-count error message.
     */
    private static final String CONTAINS_FUNCTION = "Contains";

    /**
     * Delimiter stripped from both ends of an operand before searching, so a quoted literal such
     * as '125' is compared as 125.
     */
    private static final String SINGLE_QUOTE = "'";

    // ---------------------------------------------------
    // Function
    // ---------------------------------------------------

    /**
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getSubjectType()
     */
    @Override
    public Class<?> getSubjectType() {
        return String.class;
    }

    /**
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getArguments()
     */
    @Override
    public Class<?>[][] getArguments() {
        // A single signature: the string being searched, followed by the string to look for.
        Class<?>[][] args = new Class[][] { { String.class, String.class } };
        return args;
    }

    /**
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getMaxNumberOfArguments()
     */
    @Override
    public int getMaxNumberOfArguments() {
        return 2;
    }

    @Override
    public Class<?> getReturnType() {
        return String.class;
    }

    /**
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getName()
     */
    @Override
    public String getName() {
        return CONTAINS_FUNCTION;
    }

    // --------------------------------------------------------------------------
    // Function
    // --------------------------------------------------------------------------

    /**
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#execute(Object, ParameterFetcher)
     */
    @Override
    public Object execute(Object subject, ParameterFetcher parameterFetcher) throws InterpreterException {
        int paramCount = parameterFetcher.getParameterCount();
        // Exactly two parameters are required; the error carries the expected count and this
        // function's name as its message arguments.
        if (paramCount != 2) {
            throw new InterpreterException("X01517", new String[] { "2", this.getName()});
        }
        // Retrieving values
        InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();

        Block b1 = (Block) parameterFetcher.getParameter(0);
        // Each parameter block is evaluated in the shared interpreter context before the iterator
        // reads its values.
        b1.getValues(interpreterContext);

        Block b2 = (Block) parameterFetcher.getParameter(1);
        b2.getValues(interpreterContext);

        // Creating the result
        Block[] wrkBlocks = new Block[] { b1, b2};
        // The result block is built from the same two working blocks that the iterator walks.
        Block block = new Block(interpreterContext, wrkBlocks);

        BlockIterator blockIter = new BlockIterator(wrkBlocks);

        while (blockIter.hasNext()) {
            // Each step yields one value per working block, in the order they were listed: index 0
            // comes from the first parameter and index 1 from the second.
            Object[] blockObj = (Object[]) blockIter.next();

            Object contains = contains(blockObj[0], blockObj[1]);
            block.add(blockIter, contains);
        }// end while
        return block;
    }// end execute

    private Object contains(final Object str1Param, final Object str2Param) throws InterpreterException {
        Object str1Obj = str1Param;
        Object str2Obj = str2Param;
        Object result = null;
        String str1 = null;
        String str2 = null;

        // Numbers are compared through their Java text form, so 125 becomes "125.0"; Contains(125,
        // "125") is TRUE because "125.0" holds "125".
        if (str1Obj instanceof Double) {
            str1Obj = String.valueOf(((Double) str1Obj));
        }
        if (str2Obj instanceof Double) {
            str2Obj = String.valueOf(((Double) str2Obj));
        }
        // An operand that is neither a String nor a non-null Value leaves str1 null, which later
        // yields FALSE rather than an error.
        if (str1Obj instanceof String) {
            str1 = (String) str1Obj;
        } else if (str1Obj instanceof Value) {
            Value v = (Value) str1Obj;
            if (!v.isNull()) {
                str1 = v.getString();
            }
        }
        if (str2Obj instanceof String) {
            str2 = (String) str2Obj;
        } else if (str2Obj instanceof Value) {
            Value v = (Value) str2Obj;
            if (!v.isNull()) {
                str2 = v.getString();
            }
        }
        // if one of the args is null, return FALSE
        if (str1 == null || str2 == null) {
            result = BooleanValue.FALSE;
        } else {
            // remove necessary single quotes
            if (str1.length() > 2) {
                // Only strings longer than two characters are unquoted, so "'a'" becomes "a" while
                // "''" is kept as it is.
                if (str1.startsWith(SINGLE_QUOTE) && str1.endsWith(SINGLE_QUOTE)) {
                    str1 = str1.substring(1, str1.length() - 1);
                }
            }
            if (str2.length() > 2) {
                if (str2.startsWith(SINGLE_QUOTE) && str2.endsWith(SINGLE_QUOTE)) {
                    str2 = str2.substring(1, str2.length() - 1);
                }
            }
            // An empty searched string, or an empty string searched for, is always FALSE.
            if (str1.length() == 0 || str2.length() == 0) {
                result = BooleanValue.FALSE;
            } else {
                // ICU StringSearch takes the pattern first and the text second, so str2 is sought
                // within str1, and matching goes through a collator rather than plain char
                // comparison.
                StringSearch ss = new StringSearch(str2, str1);
                int resultInt = ss.next();

                // next returns the index of the first match, or DONE when there is none; only
                // whether a match exists matters here.
                if (resultInt != StringSearch.DONE) {
                    result = BooleanValue.TRUE;
                } else {
                    result = BooleanValue.FALSE;
                }
            }
        }
        return result;
    }// function contains
}// end class CONTAINS
