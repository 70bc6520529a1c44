/*
 * Iterates TupleValue items, with a peek method that returns a plain Object.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import java.util.Iterator;

public interface ITupleValueIterator  extends Iterator<TupleValue>
{

	public Object peek();
}
