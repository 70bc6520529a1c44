package com.ibm.norbevia.aurora.api.query.queryspec.expression;

import com.ibm.norbevia.aurora.api.query.queryspec.actions.IContext;

/**
 * 	An interface for all the set functions.
 * 
 *
 */
public interface ISetFunction extends IFunction, IContext{
	
	/**
	 * Returns the funtion type that is associated with the set function.
	 * @return Function Type.
	 */
	public ESetFunction getFunctionType();
}
