/*
 * Implements the MDX Hierarchize function: for each combination of the cast set block, it returns
 * the set reordered by Set.hierarchize. Any second argument, whatever its value, switches on the
 * post flag passed to hierarchize. Invalid tuples are removed from the result block before it is
 * returned.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.set;

import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;

public class Hierarchize implements Function
{
	private static final String HIERARCHIZE_FUNCTION_NAME = "Hierarchize";

	public Hierarchize()
	{

	}

    public Class<?> getSubjectType()
	{
		return null;
	}

    public Class<?>[][] getArguments()
	{
		return new Class[][] { { Set.class }, { Set.class, String.class } };
	}

    public int getMaxNumberOfArguments()
	{
		return Integer.MAX_VALUE;
	}

    public Class<?> getReturnType()
	{
		return Set.class;
	}

    public String getName()
	{
		return HIERARCHIZE_FUNCTION_NAME;
	}

	public Object execute( Object subject, ParameterFetcher parameterFetcher )
			throws InterpreterException
	{

		InterpreterContext interpreterContext = parameterFetcher
				.getInterpreterContext();
		
		//create the param block
		Block setParamB = (Block)parameterFetcher.getParameter(0);
		setParamB = Caster.cast(setParamB,Set.class,interpreterContext,getName());
		boolean post = false;

		if ( parameterFetcher.getParameterCount() > 1 )
		{
			post = true;
		}
		
		Block[] wrkBlocks =
			{ setParamB };
		// The result block takes its shape from the single work block and receives one
		// hierarchized set per combination.
		Block block = new Block(interpreterContext,wrkBlocks);
		BlockIterator blockIter = new BlockIterator(wrkBlocks);
		while ( blockIter.hasNext() )
		{
			Object[] blockObj = (Object[])blockIter.next();
			Set hierarchizeSet = ((Set)blockObj[0]).hierarchize(post);
			block.add(blockIter,hierarchizeSet);
		}
		block.removeInvalidTuples();
		return block;
		
	}
	
}
