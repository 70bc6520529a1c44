/*
 * Value expression node that reports its IDataType and an int type code.
 */
package com.norbevia.xqe.ast;

import com.norbevia.xqe.data.types.IDataType;

public interface IValueExpression extends IXQEQueryNode {

	public IDataType getDataType();
	
	public int getType();
}
