/*
 * Decides whether a cell holds an error: a Value flagged as error, or the text #ERR.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.data.values.Value;

public class ErrorCell {
	public static boolean isErrorCell(Object obj)
	{
		if(obj instanceof Value)
			return ((Value)obj).isError();
		// Case is ignored; null and other types are never errors.
		return obj instanceof String && ((String)obj).equalsIgnoreCase("#ERR");
	}
}
