/*
 * Declares one operation that evaluates against an XDataContext and returns an IValue.
 */
package com.norbevia.xqe.resultset.interfaces;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.XDataContext;

public interface IExecutable
{
	public IValue execute(XDataContext context);
}
