/*
 * Implements the MDX Intersect function over two set arguments, evaluated for each combination of
 * the two cast set blocks. An optional third argument is read once from its first value. It sets
 * retainDuplicates when it equals ALL in any letter case; any other value leaves it false. Rows
 * whose first set is null add nothing to the result block, which is cleaned of invalid tuples and
 * returned.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.set;

import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.tabstream.DMRProviderForPreciseLoading;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;

import java.util.ArrayList;
import java.util.List;

public class Intersect implements Function
{
	private static final String INTERSECT_FUNCTION_NAME = "Intersect";
	private static final String ALL_STR = "ALL";

    public Class<?> getSubjectType()
	{
		return null;
	}

    public Class<?>[][] getArguments()
	{
		return new Class[][] { { Set.class, Set.class } };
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
		return INTERSECT_FUNCTION_NAME;
	}

	public Object execute( Object subject, ParameterFetcher parameterFetcher )
			throws InterpreterException
	{
		InterpreterContext interpreterContext = parameterFetcher
				.getInterpreterContext();
		
		List<Block> blockList = new ArrayList<Block>();
		
		Block set1ParamB = (Block)parameterFetcher.getParameter(0);
		set1ParamB = Caster.cast(set1ParamB,Set.class,interpreterContext);
		blockList.add(set1ParamB);
		
		Block set2ParamB = (Block)parameterFetcher.getParameter(1);
		set2ParamB = Caster.cast(set2ParamB,Set.class,interpreterContext);
		blockList.add(set2ParamB);
		
		boolean retainDuplicates = false;
		// An unknown keyword is not rejected here; it only leaves retainDuplicates false.
		if ( parameterFetcher.getParameterCount() > 2 )
		{
			//the ALL keyword is read from the first object of the third parameter
			Block retainDupsParamB = (Block)parameterFetcher.getParameter( 2 );
			Object retainDupsObj = retainDupsParamB.first();

			if ( retainDupsObj instanceof Value )
			{
				String retainDupsStr = ((Value)retainDupsObj).getString();

				if ( retainDupsStr.equalsIgnoreCase( ALL_STR ) )
				{
					retainDuplicates = true;
				}
			}
			else
			{
				// A third argument that is not a Value is taken as a String.
				String retainDupsStr = (String)retainDupsObj;
				if ( retainDupsStr.equalsIgnoreCase( ALL_STR ) )
				{
					retainDuplicates = true;
				}
			}
		}
		
		Block[] wrkBlocks = blockList.toArray(new Block[0]);
		Block block = new Block(interpreterContext,wrkBlocks);
		BlockIterator blockIter = new BlockIterator(wrkBlocks);
		while ( blockIter.hasNext() )
		{
			Object[] blockObj = (Object[])blockIter.next();
			// A row with a null first set adds nothing to the result block.
			if( blockObj[0] != null )
			{
                Set intersectSet = null;
                // How the two sets are combined depends on the provider type of the interpreter
                // context.
                Provider provider = interpreterContext.getProvider();
                if ( provider instanceof DMRProviderForPreciseLoading)
                {
                    intersectSet = Set.union(new Set[] {(Set)blockObj[0], (Set)blockObj[1]}, false);
                }
				else
                {
                    intersectSet = ((Set)blockObj[0]).intersect((Set)blockObj[1],retainDuplicates);
                }
				block.add(blockIter,intersectSet);
			}
		}
		block.removeInvalidTuples();
		return block;
	}

}
