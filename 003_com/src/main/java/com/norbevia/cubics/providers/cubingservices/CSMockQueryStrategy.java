package com.norbevia.cubics.providers.cubingservices;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;

/**
 * Dummy QueryStrategy class that executes nothing and returns no tuples.
 */
public class CSMockQueryStrategy extends QueryStrategy
{

	/** Runs the older form and adds the values it gathered to the result set. */
	@Override
	public void execute(CrossJoinedSet cjs, IResultSet resultSet) throws InterpreterException
	{
		execute(cjs);
		CSQueryStrategyDelegator.addTupleValues(getTupleValues(), resultSet);
	}
	/**
	 * Intentionally empty, so execution has no effect.
	 */
	@Override
	public void execute(CrossJoinedSet cjs) throws InterpreterException
	{
		// Do absolutely nothing.
	}
	@Override
	public TupleValue[] getTupleValues()
	{
		// A new empty array on each call, never null.
		return new TupleValue[0];
	}
}
