package com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5;

import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.AdaptiveCubeletStorageManager;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.V5ProviderQuery;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.V5ProviderQueryGroup;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.V5ProviderQueryResult;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 *
 * This class is needed to hold the list of v5queriesoverTabularStream
 *
 */
public class V5QueryGroup extends V5ProviderQueryGroup {


	/**
	 * Upper bound on the worker threads used by executeConcurrent. Queries beyond this number wait
	 * for a free thread.
	 */
	private static final int MAX_CONCURRENT_SUBQUERIES = 4;

	/**
	 * List of Map elements. Each element of this list contains a map in which
	 * key is a member and value is the list of levels.
	 */
	private List<Map<IMember, List<ILevel>>> listofMeasures;

	/**
	 * Arrays of unknown members in the slicer for every hierarchy
	 */
	private IMember[][] unknownMemberSet;

	private AdaptiveCubeletStorageManager.ParamDefinition param;

	public V5QueryGroup() {
		super();
		listofMeasures = new ArrayList<Map<IMember, List<ILevel>>>();
	}
	/**
	 * Get the query at the specified position
	 *
	 */
	@Override
	public V5QueryOverTabularStream getQuery( int position )
	{
		// Every query in the group must be a V5QueryOverTabularStream, or this cast fails.
		return (V5QueryOverTabularStream)this.getQueries().get( position );
	}

	/**
	 * Returns the results of the named query as value arrays.
	 *
	 * @param queryName
	 * @return
	 */
	public List<Value[]> getResultAsValueArray( String queryName)
	{
		V5QueryResult queryResult = getV5QueryResult( queryName ).getRSAPIQueryResult();
		return queryResult.toList( Value[].class );
	}

	public List<Value[]> getResultAsValueArray( String queryName, int numberOfCachedBlocks)
	{
		// A count of 0 falls back to the plain conversion, with no block caching.
		if ( numberOfCachedBlocks == 0 )
			return getResultAsValueArray( queryName);

		V5QueryResult queryResult = getV5QueryResult( queryName).getRSAPIQueryResult();
		return queryResult.toList( Value[].class, numberOfCachedBlocks );
	}



	public V5ProviderQueryResult getV5QueryResult( String queryName )
	{
		// Returns null for a name that has not been executed yet.
		return getQueryNameToResult().get( queryName );
	}

	/**
	 *
	 * This method will execute all queries. The order of the execution is same as the order
	 * of the query in the list. These queries are executed one by one in a loop. This is done before
	 * call next on any of the queries.
	 *
	 * @return
	 */
	public V5QueryResult execute()
	{
		int queryCount = getQueries().size();
		List<V5ProviderQueryResult> results = new ArrayList<V5ProviderQueryResult>( queryCount );
		V5ProviderQueryResult result;
		for(int i = 0; i < queryCount; i++ )
		{
			V5QueryOverTabularStream q = (V5QueryOverTabularStream)getQueries().get( i );
			// A null environment means the query keeps its existing connection pool instead of
			// creating a new one.
			result = q.execute(null);   // No need to create a new connection pool, as we are not using multiple threads
			setQueryNameToResult( q.getName(), result );
			results.add( result );
		}
		return new MultiV5QueryResult(results);
	}

	/**
	 * 
	 * Executes all queries one by one in the given execution environment,
	 * creating a new connection pool for each query.
	 */
	public V5QueryResult execute( ExecutionEnvironment executionEnvironment )
	{
		int queryCount = getQueries().size();
		List<V5ProviderQueryResult> results = new ArrayList<V5ProviderQueryResult>( queryCount );
		V5ProviderQueryResult result;
		for(int i = 0; i < queryCount; i++ )
		{
			V5QueryOverTabularStream q = (V5QueryOverTabularStream)getQueries().get( i );
			// Only this path asks each query for a new connection pool, before the query is
			// executed.
			q.setCreateNewConnectionPoolToTrue(); // create new pool of connection only in this case.
			result = q.execute(executionEnvironment);  // one V5Query - one iterator
			setQueryNameToResult( q.getName(), result );
			results.add( result );
		}
		return new MultiV5QueryResult(results);
	}


	/**
	 * Executes the queries from position begin to end, inclusive.
	 * @param begin
	 * @param end
	 * @return
	 */
	public V5QueryResult execute ( int begin, int end )
	{
		int queryCount = getQueries().size();
		List<V5ProviderQueryResult> results = new ArrayList<V5ProviderQueryResult>( queryCount );
		V5ProviderQueryResult result;
		// Ranges that run past the end are clipped to the last query. An empty range yields a
		// result with no queries.
		for(int i = begin; (i<=end) && (i < queryCount); i++ )
		{
			V5QueryOverTabularStream q = (V5QueryOverTabularStream)getQueries().get(i);
			result = q.execute(null); // No need to create a new connection pool, as we are not using multiple threads
			setQueryNameToResult( q.getName(), result );
			results.add( result );
		}
		return new MultiV5QueryResult(results);
	}

	/**
	 * By using task executor framework to run each queries concurrently
	 * @return
	 */
	public V5QueryResult executeConcurrent(){

		int queryCount = this.getQueries().size();
		List<V5ProviderQueryResult> results = new ArrayList<V5ProviderQueryResult>( queryCount );

		// get the ExecutionEnvironment to pass to individual sub query threads
	    ExecutionEnvironment execEnv = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();

	    ExecutorService executor = Executors.newFixedThreadPool( MAX_CONCURRENT_SUBQUERIES );
	    List< Callable<V5ProviderQueryResult> > runners = new ArrayList<Callable<V5ProviderQueryResult>>(queryCount);
	    for(int i = 0; i < queryCount; i++ )
	    {
	    	V5QueryOverTabularStream q = (V5QueryOverTabularStream)this.getQueries().get(i);
	    	SubQueryRunner runner = new SubQueryRunner(q, execEnv);
	    	runners.add(runner);
	    }

	    try
	    {
	    	// invokeAll waits for every query and returns futures in submission order. The
	    	// position counter therefore maps each result back to its query name.
	    	List<Future<V5ProviderQueryResult>> futureResults = executor.invokeAll(runners);
	    	int i=0;
	    	for ( Future<V5ProviderQueryResult> futureResult : futureResults )
	    	{
	    		// If any query failed, get throws; the exception is wrapped and rethrown, and the
	    		// results that follow are not recorded.
	    		V5ProviderQueryResult result = futureResult.get();
	    		setQueryNameToResult( getQueries().get(i++).getName(), result );
	    		results.add( result );
	    	}
	    }
	    catch ( Exception ex )
	    {
	    	throw XQERuntimeException.wrap( ex );
	    }
	    finally
	    {
	    	// The pool is created per call, so it is shut down even on failure to avoid leaking
	    	// threads.
	    	executor.shutdown();
	    }
	    return new MultiV5QueryResult(results);
	}

	// helper class for executeConcurrent
	private class SubQueryRunner implements Callable<V5ProviderQueryResult>
	{
		private V5QueryOverTabularStream query;
		ExecutionEnvironment env;

		SubQueryRunner(V5QueryOverTabularStream subQuery, ExecutionEnvironment execEnv)
		{
			query = subQuery;
			this.env = execEnv;
		}

		@Override
		public V5ProviderQueryResult call()
		{
			return query.execute(env);
		}
	}

    /**
     * setter for the listOfMeasures
     * @param measures
     */
    public void setListOfMeasures(List<Map<IMember, List<ILevel>>> measures) {
        listofMeasures = measures;
    }

    /**
     * getter for listOfMeasures
     * @return
     */
    public List<Map<IMember, List<ILevel>>> getListOfMeasures(){
        return listofMeasures;
    }


    public void setUnknownMemberSet(IMember[][] unknown)
    {
    	unknownMemberSet = unknown;
    }

    public IMember[][] getUnknownMemberSet()
    {
    	return unknownMemberSet;
    }


    public void setParam(AdaptiveCubeletStorageManager.ParamDefinition parameter)
    {
    	param = parameter;
    }

    public AdaptiveCubeletStorageManager.ParamDefinition getParam ()
    {
    	return param;
    }
}
