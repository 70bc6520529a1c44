/*
 * A metadata filter whose condition is given as an expression string.
 */
package com.norbevia.xqe.metadata;

public interface IFilter extends IMetadata {
	public String getExpression(); 
}
