/*
 * A metadata macro that reports its data type.
 */
package com.norbevia.xqe.metadata;

import com.norbevia.xqe.data.types.IDataType;

public interface IMacro extends IMetadata{

	public IDataType getType();
	
}
