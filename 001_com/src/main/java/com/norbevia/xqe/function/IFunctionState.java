/*
 * Reports whether a function state is valid and which errors it collected.
 */
package com.norbevia.xqe.function;

public interface IFunctionState 
{
	public boolean isValid();
	
	public ErrorList getErrors();
}
