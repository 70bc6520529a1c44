/*
 * Implements the CoalesceEmpty function: the first argument block is evaluated, the tuples where
 * it holds no value are collected, and only for those tuples is the next argument evaluated,
 * recursively along the argument list. Each level pushes a partial context limited to its empty
 * tuples, maps the deeper result back to its own positions, pops the context, and then merges the
 * two blocks. In the merged block each position keeps the earlier argument's value and takes the
 * later one only where the earlier is null. Recursion stops at an argument with a non-null default
 * value, at one with no empty tuples, or at the end of the list.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.other;

import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IBlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.util.primitive.ArrayListLong;

import java.util.ArrayList;
import java.util.List;

public class CoalesceEmpty implements Function {

	/**
	 * Constant for the function name
	 */
	private static final String COALESCE_EMPTY_FUNCTION = "CoalesceEmpty";

	public CoalesceEmpty() {
	}

	public Class<?> getSubjectType() {
		return null;
	}

	public Class<?>[][] getArguments() {
		return new Class<?>[][] { { Set.class },{String.class},{Double.class}};
	}

	public int getMaxNumberOfArguments() {
		return Integer.MAX_VALUE;
	}

	public Class<?> getReturnType() {
		return Set.class;
	}

	public String getName() {
		return COALESCE_EMPTY_FUNCTION;
	}

	public Object execute(Object subject, ParameterFetcher parameterFetcher)
			throws InterpreterException {

		// With no arguments the result is a block built with a null value rather than an error.
		if (parameterFetcher.getParameterCount() == 0) {
			return new Block(parameterFetcher.getInterpreterContext(), (Object) null);
		}
		
		Block retBlock = evaluateParameter(0,parameterFetcher);
		return retBlock;
	}
	
	/**
	 * Returns null only when the index is past the last argument; the caller reads that as nothing
	 * further to fall back to.
	 */
	private Block evaluateParameter(int parameterIndex, ParameterFetcher parameterFetcher) 
		throws InterpreterException
	{
		if (parameterIndex >= parameterFetcher.getParameterCount()) {
			return null;
		}

		InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();

		Block bThis = (Block) parameterFetcher.getParameter(parameterIndex);
		bThis.getValues(interpreterContext);
		
		// A non-null default value ends the chain here, without looking for empty tuples or
		// evaluating later arguments.
		if (bThis.getDefaultValue() != null) {
			return bThis;
		} else {
			ArrayListLong emptyMap = new ArrayListLong();
			Set emptySet = getEmptySet(bThis, emptyMap, interpreterContext);
			if (emptySet.size() == 0) 
			{
				return bThis;
			} 
			else 
			{
				// Limits evaluation of the following arguments to the empty tuples; both branches
				// below pop this context exactly once.
				interpreterContext.pushPartialContext(bThis, emptySet);
				Block bRest = evaluateParameter(parameterIndex + 1,parameterFetcher);
				if (bRest == null) 
				{
					interpreterContext.popContext();
					return bThis;
				} 
				else 
				{
					// Done before the pop: emptyMap holds the iterator positions of bThis's empty
					// tuples, in the same order as emptySet, so bRest's values can be placed back
					// at those positions.
					bRest.changeToPreviousContext(bThis, emptyMap, false);
					interpreterContext.popContext();
					Block[] childBlocks = {bThis,bRest};
					Block retBlock = new Block(interpreterContext, childBlocks);

					for(IBlockIterator blockIter = Block.getBlockIterator(childBlocks); blockIter.hasNext();) 
					{
						Object[] blockObj = (Object[]) blockIter.next();
						Object o = null;
						// The earlier argument wins; with this block holding 5, null, 7 and the
						// fallback giving 2 at the second position, the result is 5, 2, 7.
						if (blockObj[0] != null) 
						{
							o = blockObj[0];
						} 
						else 
						{
							o = blockObj[1];
						}
						retBlock.add(blockIter, o);
					}
					return retBlock;
				}
			}
		}
	}

	/*
	 * Returns a set of Tuples where the parameter block contains an
	 * empty value.
	 */
	private Set getEmptySet(Block paramBlock, ArrayListLong emptyMap, InterpreterContext interpreterContext)
			throws InterpreterException 
	{
		List<Tuple> emptyTuples = new ArrayList<Tuple>();
		// Only blockObj[0] is tested below; the constant block's value is never read.
		Block constBlock = new Block(interpreterContext, Double.valueOf(1));
		Block[] childBlocks = {paramBlock,constBlock};
		Object[] blockObj;
		for(IBlockIterator blockIter = Block.getBlockIterator(childBlocks); blockIter.hasNext();)
		{
			blockObj = (Object[]) blockIter.next();
			Tuple currTuple = (Tuple) blockIter.getCurrentTuple();
			if (blockObj[0] == null) {
				emptyTuples.add(currTuple);
				emptyMap.add(blockIter.pos());
			}
		}
		Tuple tupleValues[] = emptyTuples.toArray(new Tuple[emptyTuples.size()]);
		Set emptySet = new Set(tupleValues);
		return emptySet;
	}

}
