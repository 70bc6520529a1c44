/*
 * Evaluates PatternMatches row by row. execute evaluates both parameter blocks, casts them to
 * strings, iterates over each pair of values and adds one result per pair to a new block. The
 * first operand is compiled as a java.util.regex pattern, and the second is tested against it with
 * a whole-string match. The compiled pattern is cached in an instance field and reused across rows
 * and calls until the pattern text changes. Null operands produce a null result instead of TRUE or
 * FALSE.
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
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Implements the PatternMatches MDX function.
 */
public class PatternMatches implements Function {

    /**
     * Function name.
     */
    private static final String PATTERNMATCHES_FUNCTION_NAME = "PatternMatches";
    
    /**
     * Last compiled pattern, shared by every call on this instance; patternMatches replaces it
     * whenever the incoming pattern text differs from the cached one.
     */
    Pattern curPattern = null;

    // ---------------------------------------------------
    // Function
    // ---------------------------------------------------

    /**
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getSubjectType()
     */
    @Override
    public Class<?> getSubjectType() {
        return null;
    }

    /**
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getArguments()
     */
    @Override
    public Class<?>[][] getArguments() {
        Class<?>[][] args = new Class[][] { { String.class, String.class }, { Double.class, String.class, String.class } };

        return args;
    }

    /**
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getMaxNumberOfArguments()
     */
    @Override
    public int getMaxNumberOfArguments() {
        return Integer.MAX_VALUE;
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
        return PATTERNMATCHES_FUNCTION_NAME;
    }

    // --------------------------------------------------------------------------
    // Function
    // --------------------------------------------------------------------------

    /**
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#execute(Object, ParameterFetcher)
     */
    @Override
    public Object execute(Object subject, ParameterFetcher parameterFetcher) throws InterpreterException {

        // Counts above two are rejected with the same error code and arguments that the other
        // two-argument string functions use.
        if (parameterFetcher.getParameterCount() > 2) {
            throw new InterpreterException("X01517", new String[] { "2", this.getName()});
        }
        // Retrieving values
        InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();

        Block b1 = (Block) parameterFetcher.getParameter(0);
        b1.getValues(interpreterContext);
        // Both blocks are cast to String after evaluation; patternMatches still accepts Doubles
        // and Values as well.
        b1.cast(String.class);

        Block b2 = (Block) parameterFetcher.getParameter(1);
        b2.getValues(interpreterContext);
        b2.cast(String.class);

        // Creating the result
        Block[] wrkBlocks = new Block[] { b1, b2};
        Block block = new Block(interpreterContext, wrkBlocks);

        BlockIterator blockIter = new BlockIterator(wrkBlocks);

        while (blockIter.hasNext()) {
            Object[] blockObj = (Object[]) blockIter.next();

            // Argument 0 is the regular expression and argument 1 is the text it must match.
            Object patterMatch = patternMatches(blockObj[0], blockObj[1]);
            block.add(blockIter, patterMatch, "0.0");
        }// end while
        return block;
    }// end execute

    private Object patternMatches(final Object param1, final Object param2) throws InterpreterException {
        Object str1Obj = param1;
        Object str2Obj = param2;
        String str1 = null;
        String str2 = null;
        
        // A Java null or the interpreter's NullObject on either side gives a null result, not
        // FALSE.
        if ((str1Obj == null) || (str1Obj == NullObject.instance()) || (str2Obj == null) ||
                (str2Obj == NullObject.instance())) {
            return null;
        }
                
        // A Double is matched through its text form, so 125 is tested as "125.0".
        if (str1Obj instanceof Double) {
            str1Obj = String.valueOf(((Double) str1Obj));
        }
        if (str2Obj instanceof Double) {
            str2Obj = String.valueOf(((Double) str2Obj));            
        }

        if (str1Obj instanceof String) {
            str1 = (String) str1Obj;
        } else if (str1Obj instanceof Value) {
            Value v = (Value) str1Obj;
            // A null Value also makes the whole result null.
            if (v.isNull()) {
                return null;
            }
            str1 = v.getString();
        }
        if (str2Obj instanceof String) {
            str2 = (String) str2Obj;
        } else if (str2Obj instanceof Value) {
            Value v = (Value) str2Obj;
            if (v.isNull()) {
                return null;
            }
            str2 = v.getString();
        }
        // A null string here means the operand was of some other type, which is reported as a type
        // error naming this function and the expected string type.
        if ((str1 == null) || (str2 == null)) {
            throw new InterpreterException("X01434", new String[] { getName(), "CMP_TYPESTRING" });
        }
        
        // recompile only when the pattern text changes
        if (curPattern == null || curPattern.pattern().compareTo(str1) != 0) {
            // An invalid expression becomes an InterpreterException carrying the regex error's
            // text, which stops evaluation instead of yielding FALSE.
            try {
                curPattern = Pattern.compile(str1);

            } catch (PatternSyntaxException e) {
                throw new InterpreterException(e.toString(), e);
            }            
        }
        Matcher matcher = curPattern.matcher(str2);
        // matches requires the entire text to match: pattern "12.*" on "125.0" is TRUE, but
        // pattern "12" on "125" is FALSE.
        if (matcher.matches()) {
            return BooleanValue.TRUE;
        } else {
            return BooleanValue.FALSE;
        }
    }// function patternMatches

}// end class PATTERNMATCHES
