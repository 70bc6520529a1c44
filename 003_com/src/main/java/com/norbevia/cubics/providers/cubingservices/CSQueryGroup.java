/*
 * Holds an ordered list of queries with name lookups for queries and results, and hands the whole
 * group to a CSQueryResult when executed. Access by index goes through the list and access by name
 * through the maps; getResult(int) joins the two by looking up the indexed query's name.
 */
package com.norbevia.cubics.providers.cubingservices;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext;

import java.util.ArrayList;
import java.util.HashMap;

public class CSQueryGroup {
	
    private ArrayList queries = new ArrayList();
    private HashMap queryNameToQuery = new HashMap();
    private HashMap queryNameToResult = new HashMap();
    private QueryContext mUserInfo = null;
    
    public QueryContext getUserInfo() {
    	return mUserInfo;
    }
    
    public int queryCount() {
        if (queries != null)
            return queries.size();
        else
            return 0;
    }

    public CSQuery getQuery(int i) {
        return (CSQuery)queries.get(i);
    }

    public ArrayList getResult(int i) {
        CSQuery q = (CSQuery)queries.get(i);
        
        return getResult(q.getName());
        
    }

    public void addQuery(CSQuery query) {

        // A duplicate name is only traced, so the list keeps both queries while the name map keeps
        // the later one.
        if (queryNameToQuery.containsKey(query.getName())) {
            Debug.println("V5Query group already contains a query called "
                    + query.getName()
                    + ". Queries in a group must have distinct names.");
        }

        queryNameToQuery.put(query.getName(), query);
        queries.add(query);

    }

    public ArrayList getResult(String queryName) {
        return (ArrayList)queryNameToResult.get(queryName);
    }

    public CSQuery getQuery(String queryName) {
        return (CSQuery)queryNameToQuery.get(queryName);
    }

    public CSQueryResult execute(QueryContext userInfo) {

        // The context stays on the group so later callers can read it through getUserInfo.
        mUserInfo = userInfo;
        
        return new CSQueryResult(this);
    }

}
