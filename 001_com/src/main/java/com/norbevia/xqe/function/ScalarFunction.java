/*
 * Base class for functions that yield one value per evaluation. Each constructor variant is passed
 * straight to a Function constructor, and the class reports itself as scalar. It also gives
 * subclasses two helpers: result nullability derived from the arguments' nullability, and a
 * character count that counts Unicode code points rather than UTF-16 units, which CharLength
 * relies on.
 */
package com.norbevia.xqe.function;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;

/**
 * A ScalarFunction is a function which returns a single value. Something like
 * sin or cos would typically be ScalarFunctions.
 * 
 */
public abstract class ScalarFunction extends Function implements IScalarFunction
{

    /**
     * Constructors that take only one name pass it twice, so the function's internal name and its
     * syntactic name are the same string.
     */
    public ScalarFunction(String fName) {
        super(fName, fName);
    }

    public ScalarFunction(String fName, String fSyntacticName) {
        super(fName, fSyntacticName);
    }

    public ScalarFunction(String fName, byte[][] fArgumentTypes) {
        super(fName, fName, fArgumentTypes);
    }

    public ScalarFunction(String fName,
                          String fSyntacticName,
                          byte[][] fArgumentTypes) {
        super(fName, fSyntacticName, fArgumentTypes);
    }

    public ScalarFunction(String fName,
                          byte[][] fArgumentTypes,
                          boolean fIsSharedFunction) {
        super(fName, fName, fArgumentTypes, fIsSharedFunction);
    }

    public ScalarFunction(String fName,
                          byte[][] fArgumentTypes,
                          boolean fIsSharedFunction,
                          int minParms,
                          int maxParms) {

        super(fName, fName, fArgumentTypes, fIsSharedFunction, minParms, maxParms);
    }

    public ScalarFunction(String fName,
                          String fSyntacticName,
                          byte[][] fArgumentTypes,
                          boolean fIsSharedFunction) {
        super(fName, fSyntacticName, fArgumentTypes, fIsSharedFunction);
    }

    public ScalarFunction(String fName,
                          byte[][] fArgumentTypes,
                          boolean fIsSharedFunction,
                          int fVariableStartIdx) {
        super(fName, fName, fArgumentTypes, 
              fIsSharedFunction, fVariableStartIdx);
    }

    public ScalarFunction(String fName,
                          String fSyntacticName,
                          byte[][] fArgumentTypes,
                          boolean fIsSharedFunction,
                          int fVariableStartIdx) {
        super(fName, fSyntacticName, fArgumentTypes, fIsSharedFunction, fVariableStartIdx);
    }

    public ScalarFunction(String fName,
                          byte[][] fArgumentTypes,
                          int fVariableStartIdx) {
        super(fName, fName, fArgumentTypes, fVariableStartIdx);
    }

    /**
     * This variant always passes false for the shared-function flag; a caller that needs the flag
     * set must use one of the byte[][] constructors.
     */
    public ScalarFunction(String fName,
                          IDataType[] fArgumentTypes,
                          int fVariableStartIdx){
        super(fName, fName, fArgumentTypes, false, fVariableStartIdx);
    }
    
    /* (non-Javadoc)
     * @see com.norbevia.xqe.function.IFunction#isScalarFunction()
     */
    public boolean isScalarFunction() {
        return true;
    }
    
    /* (non-Javadoc)
     * @see com.norbevia.xqe.function.IScalarFunction#isNullable(boolean[])
     */
    public boolean isNullable(boolean[] argNullable){
        // The result is nullable as soon as any one argument is nullable. For example {false,
        // true} gives true, while an empty array leaves the initial false.
        boolean nullable = false;
        
        for (int i = 0; i < argNullable.length; i++)
        {
            if (argNullable[i]){
                nullable = true;
            }
        }
        return nullable;
    }



    @Override
    public void execute(XDataContext context, IParameterEvaluator pEvaluator,
                        XVectorRowBatch batch) throws XQERuntimeException {
        
    }
    
    /**
     * A null input returns 0 instead of throwing. Any other input is counted in code points, so a
     * surrogate pair counts as one character.
     */
    public int charLength(String inputStr) {
    	if (inputStr == null)
    	{
    		return 0;
    	}
    	int inputStrLenInCodeunits = inputStr.length(); 	// length of input in UTF-16 
    	// Example: "a" followed by one supplementary character has length() 3 but a code point
    	// count of 2, so 2 is returned.
    	int inputStrLenInChars = Character.codePointCount(inputStr, 0, inputStrLenInCodeunits); // number of code points in input is the number of characters
    	return inputStrLenInChars;
    }
}
