/*
 * Implements StartsWith, and through performXWith also a suffix test that is used when getName
 * reports the EndsWith name. execute requires exactly two parameters, evaluates both blocks,
 * iterates over every value pair and adds one BooleanValue per pair to a new result block. Each
 * operand is turned into a String, with Doubles going through String.valueOf and Values through
 * getString, and enclosing single quotes are stripped before the test. Unlike Contains, a null
 * Value or an operand of another type raises an error, while a Java null gives FALSE.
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

/**
 * StartsWith(string1, string2)
 * 
 * Description
 * 1) Returns a logical value: true if string1 starts with string2, otherwise returns false.
 * Examples
 * 1) SELECT FROM [sales] WHERE {StartsWith( [Quantity Sold], "125")}
 *
 */
public class StartsWith implements Function {
    /**
     * Delimiter removed from both ends of an operand longer than two characters before the prefix
     * or suffix test.
     */
    private static final String SINGLE_QUOTE = "'";
    private static final String STARTS_WITH_FUNCTION_NAME = "StartsWith";
    /**
     * Name that makes performXWith test suffixes instead of prefixes; it is protected rather than
     * private.
     */
    protected  static final String ENDS_WITH_FUNCTION_NAME = "EndsWith";

    /**
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#execute(Object,ParameterFetcher)
     */
    @Override
    public Object execute(Object subject,ParameterFetcher parameterFetcher) throws InterpreterException{
        int paramCount = parameterFetcher.getParameterCount();
        // Exactly two parameters are required; the error carries the expected count and the
        // function name.
        if(paramCount != 2){
            throw new InterpreterException("X01517",new String[]{"2", this.getName()});
        } 
        // Retrieving values
        InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();
                    
        Block b1 = (Block)parameterFetcher.getParameter(0);
        // Each parameter block is evaluated in the interpreter context before the iterator reads
        // its values.
        b1.getValues(interpreterContext);                                    

        Block b2 = (Block)parameterFetcher.getParameter(1);
        b2.getValues(interpreterContext);
        
        // Creating the result
        Block[] wrkBlocks = new Block[] {b1,b2};                                        
        Block block = new Block(interpreterContext, wrkBlocks);

        BlockIterator blockIter = new BlockIterator(wrkBlocks);  
        
        while(blockIter.hasNext()){
            Object[] blockObj = (Object[])blockIter.next();
                                            
            // Slot 0 is the text being tested and slot 1 the prefix it must start with.
            Object contains = startsWith(blockObj[0],blockObj[1]);
            block.add(blockIter,contains);
        }// end while
        return block;
    }// end execute
    
    private Object startsWith(final Object str1Param, final Object str2Param) throws InterpreterException{
        Object result = null;
        String str1 = null;
        String str2 = null;
        
        // A Java null on either side short-circuits to FALSE before any type check.
        if (str1Param == null){
            return BooleanValue.FALSE;
        }
        
        // Doubles are compared through their text, so 125 becomes "125.0" and StartsWith(125,
        // "125") is TRUE.
        if(str1Param instanceof Double) {
            str1 = String.valueOf(((Double)str1Param));                    
        } else if (str1Param instanceof String){
            str1 = (String)str1Param;
        }else if(str1Param instanceof Value) {
            Value v = (Value)str1Param;
            if (!v.isNull()){
                str1 = v.getString();
            }
        } 

        if (str2Param == null){
            return BooleanValue.FALSE;
        }
        
        if(str2Param instanceof Double) {
            str2 = String.valueOf(((Double)str2Param));                                       
        }else if (str2Param instanceof String){
            str2 = (String)str2Param;
        }else if(str2Param instanceof Value) {
            Value v = (Value)str2Param;
            if (!v.isNull()){
                str2 = v.getString();
            }
        } 
        // a null or non-string value is an error
        if (str1 == null || str2 == null) {
            throw new InterpreterException("X01490", new String []{"", getName(), "CMP_TYPESTRING"}); 
        } else {
            //remove necessary single quotes
            if (str1.length() > 2){
                // Same unquoting as Contains: only strings longer than two characters lose their
                // enclosing quotes, so "'125'" is tested as "125".
                if (str1.startsWith(SINGLE_QUOTE) && str1.endsWith(SINGLE_QUOTE)){
                    str1 = str1.substring(1, str1.length()-1);
                }
            }
            if (str2.length() > 2){
                if (str2.startsWith(SINGLE_QUOTE) && str2.endsWith(SINGLE_QUOTE)){
                    str2 = str2.substring(1, str2.length()-1);
                }
            }          
            // There is no empty-string check here, so an empty second operand gives TRUE, because
            // every string starts with "".
            result = performXWith(str1, str2);
        }
        return result;
    } //function startsWith
    
    private BooleanValue performXWith(String str1, String str2) {
        boolean result = false;
        
        // The test is chosen by comparing getName against the two known names; any other name
        // leaves result false, so the function returns FALSE.
        if (this.getName().equals(STARTS_WITH_FUNCTION_NAME)) {
            result = str1.startsWith(str2);
        } else if (this.getName().equals(ENDS_WITH_FUNCTION_NAME)) {
            result = str1.endsWith(str2);
        }
        
        if (result){
            return BooleanValue.TRUE;
        } else {
            return BooleanValue.FALSE;
        }
    }

    /**
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getArguments()
     */
    @Override
    public Class<?>[][] getArguments() {
        return new Class[][] {{String.class,String.class}};       
    }

    /**
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getMaxNumberOfArguments()
     */
    @Override
    public int getMaxNumberOfArguments() {
        // Matches the single two-string signature declared by getArguments.
        return 2;
    }

    /**
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getName()
     */
    @Override
    public String getName() {
        return STARTS_WITH_FUNCTION_NAME;
    }
    
    @Override
    public Class<?> getReturnType(){
        return String.class;
    }
    
    @Override
    public Class<?> getSubjectType(){
        return String.class;
    } 
}// end class STARTSWITH
