package com.norbevia.xqe.runtree.olap.mdx.functions.set;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;

/**
 * The Class NonEmpty.
 *
 * NonEmpty: Returns those tuples that are not empty in the
 * context of a CubeContext provided by the Interpreter.
 * This function removes all tuples that return an empty cell in
 * the context of the current point in a cube
 */
public class NonEmpty extends NonEmptyCrossjoin {

  /** The Constant NONEMPTY_FUNCTION_NAME. */
  private static final String NONEMPTY_FUNCTION_NAME = "NonEmpty";

  //
  // PUBLIC METHODS
  //

    /**
     * Gets the subject type.
     *
     * @return the subject type
     */
    public Class<?> getSubjectType() {
        return(null);
    }
    
    /**
     * Gets the arguments.
     *
     * @return the arguments
     */
    public Class<?>[][] getArguments() {
        return(new Class[][]{{ Set.class }, { Set.class }});
    }
    
    /**
     * Gets the max number of arguments.
     *
     * @return the max number of arguments
     */
    public int getMaxNumberOfArguments() {
        // The maximum follows the argument table, so it stays at two as long as getArguments lists
        // two sets.
        Class<?>[][] maxArgs = getArguments();
        return(maxArgs.length);
    }
    
    /**
     * Gets the return type.
     *
     * @return the return type
     */
    public Class<?> getReturnType() {
        return(Set.class);
    }
    
    /**
     * Gets the name.
     *
     * @return the name
     */
    public String getName() {
        return(NONEMPTY_FUNCTION_NAME);
    }
    
    /**
     * Gets the sets count for calculating how elaboration is fit to the function parameters.
     *
     * @param paramB the param B
     * @return the sets count
     */
    public int[] getSetCounts(Block[] paramB) {
    	// With one argument, that set alone is tested for emptiness. With two, the first set is
    	// kept and the second only adds columns for the check; for example {1, 1} means one
    	// filtered set and one column set.
    	int paramCount = paramB.length;
    	if (paramCount == 1) {
    		return(new int [] {1, 0});
    	}
    	else {
    		return(new int [] {1, 1});
    	}
    }
    
}
