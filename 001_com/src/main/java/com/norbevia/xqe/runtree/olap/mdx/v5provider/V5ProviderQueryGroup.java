/*
 * Collects provider queries in list order, indexes them by name and stores each query's result by
 * name. Callers add queries with addQuery and store results with setQueryNameToResult. Results are
 * read back by name, or by position through the indexed query's name. release frees every stored
 * result and then forgets them.
 */
package com.norbevia.xqe.runtree.olap.mdx.v5provider;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext;
import com.norbevia.xqe.trace.XQEDebugLog;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class V5ProviderQueryGroup
{

	private ArrayList<V5ProviderQuery> queries = new ArrayList<V5ProviderQuery>();
	
	private HashMap<String, V5ProviderQuery> queryNameToQuery = new HashMap<String, V5ProviderQuery>();
	
	private HashMap<String, V5ProviderQueryResult> queryNameToResult = new HashMap<String, V5ProviderQueryResult>();
	
	private QueryContext mUserInfo = null;

	
	public ArrayList<V5ProviderQuery> getQueries()
	{
		return queries;
	}
	
	public HashMap<String, V5ProviderQuery> getQueryNameToQuery()
	{
		return queryNameToQuery;
	}
	
	public HashMap<String, V5ProviderQueryResult> getQueryNameToResult()
	{
		return queryNameToResult;
	}
	

	public boolean containsQuery(String name)
	{
		return queryNameToQuery.containsKey(name);
	}
	
	/**
	 * Appends to the list only, unlike addQuery. A query added here is not found by containsQuery
	 * or by name lookup.
	 */
	public void setQueries(V5ProviderQuery query)
	{
	    queries.add(query);
	}

	public void setQueryNameToQuery(String name, V5ProviderQuery query)
	{
		queryNameToQuery.put(name,query);
	}
	
	public void setQueryNameToResult(String name, V5ProviderQueryResult result)
	{
		queryNameToResult.put(name,result);
	}
	
	public int queryCount()
	{
		if (queries !=  null)
				return queries.size();
		return 0;
	}
	
	public V5ProviderQuery getQuery(int i)
	{
		return queries.get(i);
	}
	
	public void addQuery(V5ProviderQuery query)
	{
        // A duplicate name is only logged. The query is still appended and the name now maps to
        // the newer query, so the earlier one is reachable only by index.
        if(queryNameToQuery.containsKey(query.getName()))
        {
            XQEDebugLog.err.println(
                "V5Query group already contains a query called " + query.getName() + ". Queries in a group must have distinct names.");
        }
		queries.add(query);
        queryNameToQuery.put(query.getName(), query);
	}
	
	public V5ProviderQueryResult getResult(String queryName)
	{
		return queryNameToResult.get(queryName);
	}

    /**
     * Returns null when no result was stored under the indexed query's name; an index outside the
     * list throws.
     */
    public V5ProviderQueryResult getResult(int queryIndex)
    {
        V5ProviderQuery q = queries.get(queryIndex);
        return getResult(q.getName());
    }
    
	
	/**
	 * Drops stored results without releasing them; the queries themselves are kept.
	 */
	public void resetV5QueryResult(){
	    getQueryNameToResult().clear();
	}
	
	public QueryContext getUserInfo()
	{
		return mUserInfo;
	}

		
	public void release()
	{
		// Walks queries in list order as many times as there are stored results. Each of the first
		// n queries, n being the number of results, must therefore have a result under its name.
		for(int i=0; i<getQueryNameToResult().size(); i++)
		{
			queryNameToResult.get(getQueries().get(i).getName()).release();
		}
		queryNameToResult.clear();
	}
}
