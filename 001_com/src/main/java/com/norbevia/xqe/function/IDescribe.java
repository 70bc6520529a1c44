package com.norbevia.xqe.function;

import com.norbevia.xqe.data.types.IDataType;

/**
 * Implemented by extension functions whose result shape depends on the argument values.
 */
public interface IDescribe {
	/**
	 * Return the cell metadata of an extension function's result, based on the arguments received.
	 *
	 * @param arguments  Array of arguments that will be received by the function.
	 *
	 * @return data types of all columns in the result.
	 */
	IDataType describe(Object[] arguments);
}
