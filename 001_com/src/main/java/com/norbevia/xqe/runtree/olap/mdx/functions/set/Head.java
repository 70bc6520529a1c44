/*
 * Implements the MDX Head function, returning for each cell combination the first count tuples of
 * a set; count defaults to 1. execute casts the arguments to blocks, walks their combinations with
 * a BlockIterator and calls doExecute on each set after removing null members. When the data
 * source is relational and the provider capability allows it, head/tail pushdown is configured
 * first. If PushdownManager then reports pushdown execution finished, sets are added unchanged and
 * the pushdown context is reset afterwards.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.set;

import com.norbevia.xqe.bibushandler.datasource.ProviderCapabilites;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.HeadTailPushdownUtility;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.PushdownManager;

public class Head implements Function
{
	public static final String HEAD_FUNCTION_NAME = "Head";
	private static final String STR_TRUE = "true";
	private static final String STR_FALSE = "false";

	public Head()
	{

	}

    public Class<?> getSubjectType()
	{
		return null;
	}

    public Class<?>[][] getArguments()
	{
		return new Class[][] { { Set.class, Double.class } };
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
		return HEAD_FUNCTION_NAME;
	}

	public Object execute( Object subject, ParameterFetcher parameterFetcher )
			throws InterpreterException
	{
		int paramCount = parameterFetcher.getParameterCount();
		// More than two arguments fails with X01517, which names the allowed counts 1 and 2.
		if ( paramCount > 2 )
		{
			throw new InterpreterException( "X01517", new String[]
			{ "1, 2", getName() } );
		}
		InterpreterContext interpreterContext = parameterFetcher
				.getInterpreterContext();
		
		boolean pushdown = isPushdown(interpreterContext);
		if (pushdown)
		{
			// configurePushdown is called only when the provider capability allows pushdown.
			pushdown = HeadTailPushdownUtility.configurePushdown(parameterFetcher, getName());
		}
		Block setParamB = (Block)parameterFetcher.getParameter(0);
		setParamB = Caster.cast(setParamB,Set.class,interpreterContext);
		Block countParamB = null;
		if ( paramCount == 2 )
		{
			countParamB = (Block)parameterFetcher.getParameter(1);
		}
		else
		{
			// A missing count argument means a constant count of 1.
			countParamB = new Block(interpreterContext,new Integer(1));
		}
		
		countParamB.getValues(interpreterContext);
		// The count is evaluated and cast to int before the iteration starts.
		countParamB = Caster.castToInt(countParamB,interpreterContext);
		
		Block[] childBlocks =
			{ setParamB, countParamB };
		Block retBlock =  new Block(interpreterContext,childBlocks);
		BlockIterator blockIter = new BlockIterator(childBlocks);
		// The branch follows whether pushdown execution has finished, read from the context after
		// configuration. When it has, sets are added as they arrive, with no null removal and no
		// head cut.
		pushdown = PushdownManager.isPushdownExecutionFinished(interpreterContext);
		if (pushdown)
		{
			while ( blockIter.hasNext() )
			{
				Object[] blockObj = (Object[])blockIter.next();	    	
				Set headSet = (Set)blockObj[0];
				retBlock.add(blockIter,headSet);				
			}
		}
		else
		{
			while ( blockIter.hasNext() )
			{
				Object[] blockObj = (Object[])blockIter.next();	    	
				Set aSet = (Set)blockObj[0];
				// Null members are dropped before counting, so they do not take places in the
				// head.
				aSet = aSet.removeNullMembers();
				Set headSet = doExecute(aSet,blockObj[1]);
				retBlock.add(blockIter, headSet);
			}
		}

		if (pushdown)
		{
			// Resets the pushdown state in the context once its result has been used.
			PushdownManager.resetPushdownContext(interpreterContext);
		}
		retBlock.removeInvalidTuples();
		return retBlock;
	}
	
	/**
	 * Maps the count argument to a long and calls set.head with it. A null count, or a Value that
	 * is null, an error or a division by zero, gives 0. Example: a count Value of 3 on a 5-tuple
	 * set calls head(3); a null set is returned as null.
	 */
	public Set doExecute(Set set, Object countParam)
	throws InterpreterException
	{
		if (set == null)
		{
			return set;
		}

		long count = 0;
		if ( countParam != null )
		{
			if ( countParam instanceof Value )
			{
				Value v = (Value) countParam;
				if (v.isNull() || v.isError() || v.isDivByZero())
				{
					count = 0;
				}
				else
				{
					count = v.getLong();
				}
			}
			else
			{
				// Any non-Value count is cast to Integer.
				count = ((Integer) countParam).intValue();
			}
		}
		
		return (Set)set.head(count);
	}

	/**
	 * Pushdown is considered only for a relational data source, and then only if the provider
	 * capabilities under "DMR" support pushdownHeadTailToRelational; getOrAddProviderCapabilities
	 * looks up or adds that entry.
	 */
	private boolean isPushdown(InterpreterContext interpreterContext)
	{
		IDataSource dataSource = interpreterContext.getXDataContext().getEnvironment().getDataSource();
		boolean pushdown = false;
		if (dataSource != null && dataSource.isRelational())
		{
			IDataSourceCapabilities providerCapabilities = ProviderCapabilites.getInstance().getOrAddProviderCapabilities("DMR");
			pushdown = providerCapabilities.isSupported("pushdownHeadTailToRelational");
		}
		return pushdown;
	}
}
