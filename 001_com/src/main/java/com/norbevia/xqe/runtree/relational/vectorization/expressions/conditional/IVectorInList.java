package com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional;

import com.norbevia.xqe.ast.IXQEQueryNode;

/**
 * A vectorized IN test on one column against a list of values (a filter or a boolean column);
 * NOT IN is the same test with the result turned around.
 */
public interface IVectorInList extends IXQEQueryNode
{
	/**
	 * @param not true for NOT IN
	 */
	void setNotIn(boolean not);
}
