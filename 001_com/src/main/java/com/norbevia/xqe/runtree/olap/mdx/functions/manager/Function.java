package com.norbevia.xqe.runtree.olap.mdx.functions.manager;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;

/**
 * The root interface for all the functions
 */
public interface Function {
    /**
     * Capability name which forces operations on ragged time hierarchies.
     */
	final String CAPABILITIES_FORCE_OPERATIONS_RAGGED_TIME_HIERARCHIES = "engine.forceOperationsOnRaggedTimeHierarchies";						

	/** 
	 * The type of the subject of an OO call. 
	 * 
	 * @return the type of the 'object' subject in an object oriented call. 
	 *  "null" is returned if the function is not Object Oriented.
	 */
	Class<?> getSubjectType();
	
    /**
     * Get a list of all the arguments of the function.  Each argument can be 
     * of more than one type, although usually one type would be enough.  Each 
     * type is represented by an object of a class.
     * 
     * The number of lists should be equal to 
     * <code>getMaxNumberOfArguments</code>
     * 
	 * @return non empty-array - array[number of arguments][type alternatives], 
	 * the outer-array order is assumed to correspond to the order in which 
     * arguments will be provided when calling the execute method
     */
    Class<?>[][] getArguments();
    
    /**
     * Get the maximum number of arguments of the function.
     * 
     * The value is expected to correspond the number of list of arguments 
     * supplied by <code>getArguments</code>.
     * 
     * @return maximum number of arguments
     */
    int getMaxNumberOfArguments();
    
    /**
     * The return value type.  Should return one of the following object types:
     * <ol>
     * <li>Integer</li>
     * <li>Double</li>
     * <li>Set</li> 
     * <li>String</li>
     * <li>Member</li>
     * <li>Tuple</li>
     * <li>Value</li>
     * <li>ResultSet</li>
     * <li>Range</li>
     * </ol>
     * @return class representing the return type. 
     */
    Class<?> getReturnType();
    
    /**
     * Name of the function.  
     * 
     * No underscore will be used in the function name.
     * @return function name
     */
    String getName();
        
    /**
     * Run the function with all the arguments on the stack.  
     * 
     * The return value can be null, or a valid value.
     * 
     * @param subject object oriented subject - "null" if function is not O.O.
     * @param pfetch object to access the parameters for the function.  
     *        The object is guaranteed to contain enough arguments specified 
     *        in the function.
     * @return the result of the function execution
     * @throws InterpreterException if there is an error invoking the function
     */
    Object execute(Object subject, ParameterFetcher pfetch) throws InterpreterException;
}
