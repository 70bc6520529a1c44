/*
 * Declares one strategy method that computes an array of values from a context, hierarchies and
 * filter sets.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.IHierarchy;

public interface IExternalAggregateStrategy
{

	Value[] execute(InterpreterContext interpreterContext, IHierarchy[] hierarchies, Set[] filters) throws InterpreterException;

}
