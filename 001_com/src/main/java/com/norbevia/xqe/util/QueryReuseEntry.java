package com.norbevia.xqe.util;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.parameters.ParameterValues;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

import java.util.HashMap;

/**
 * Class representing a query that is cached for reuse.  An entry in the reuse cache
 * is a query just before the cache for a particular query is opened.
 * 
 *
 */


public class QueryReuseEntry{
	
	// Key for fetching the reusable SQL AST in the cache
	private String name;
		//Represents the reusable SQL AST
	private  IXQEQueryNode reusableSQLAST;
		//Represents the information we need to create a query plan once reusableSQL
		// is at the cache-open stage of processing.
	private IQueryReuseManager.CursorInfo cursorInfo;
		//This is represents time used and expiry information for the key 'name'
	private long timeLastUsed;	// in milliseconds
	/**
	 * Expiry is measured from this time, not from the last use, so reuse does not extend an
	 * entry's life.
	 */
	private long timeCreated; 	// in milliseconds
	// In seconds, 0 represents no expiry time constraint.) 
	private long dataCacheExpiry;
	private HashMap<String, ParameterValues> cachedParameterValues;  //key is a parameter name
	
		/**
		 * constructor for QueryReuseEntry
		 * 
		 * @param theName
		 * @param theDataCacheExpiry
		 */
	public QueryReuseEntry(String theName, long theDataCacheExpiry){
		// These defaults are overwritten below; cachedParameterValues ends as an empty map, never
		// null, after construction.
		this.dataCacheExpiry = 0;
		this.cachedParameterValues = null;
		
   		this.name = theName;
   		this.setTimeCreated(System.currentTimeMillis());
		this.setTimeLastUsed(this.getTimeCreated());
		this.setDataCacheExpiry(theDataCacheExpiry);
		this.cachedParameterValues = new HashMap<String, ParameterValues>();
	}
	
	
		/**
		 * return the key for the query stored in the cache
		 * 
		 * @return
		 */
	public String getName()
	{
		return this.name;
	}
	
	/**
	 * Sets the SQL in the cache
	 * 
	 * @param theReusableSQLAST  the query to store in the cache
	 */
	public void setReusableSQLAST(IXQEQueryNode theReusableSQLAST){
		this.reusableSQLAST = theReusableSQLAST;
	}
	
	/**
	 *return the query in the cache
	 *  
	 */
	public IXQEQueryNode getReusableSQLAST(){
		return this.reusableSQLAST;
	}

	/**
	 * Set the time this entry was last used
	 * 
	 * @param theTimeLastUsed  the last time used
	 */
	public void setTimeLastUsed(long theTimeLastUsed){
		this.timeLastUsed = theTimeLastUsed;
	}
	
	/**
	 *  returns the last time used time
	 * 
	 * @return  the last time used
	 */
	public long getTimeLastUsed(){
		return this.timeLastUsed;
	}
	
	
	/**
	 * Set the time this entry was created
	 * 
	 * @param theTimeCreated
	 */	
	public void setTimeCreated(long theTimeCreated){
		this.timeCreated = theTimeCreated;
	}
	
	
	/**
	 * return the expiry time.  A value of 0 means no expiry
	 *
	 */
	public long getDataCacheExpiry(){
		return this.dataCacheExpiry;
	}
	
	
	/**
	 * Set the expiry time for the query in the cache . A value of 0 means no expiry
	 * @param theDataCacheExpiry
	 */
	public void setDataCacheExpiry(long theDataCacheExpiry){
		this.dataCacheExpiry = theDataCacheExpiry;
	}
	

	/**
	 * check if the information in this QueryReuseEntry has expired by determining
	 * if the current time is greater than the time this query was created plus the
	 * dataCacheExpiry time. An entry with no expiry (0) never expires.
	 * 
	 * @return  true if the object has expired otherwise false
	 */	 
	public boolean dataCacheHasExpired(long currentTime){
		// Seconds are converted to milliseconds, e.g. created at 1000 with expiry 1, currentTime
		// 2001 gives true.
		return this.dataCacheExpiry > 0 && currentTime > (this.timeCreated + (this.dataCacheExpiry * 1000)); 
	}

	/**
	 * Check if the dataCache retrieved in a previous query is older than the
	 * expiry time (in seconds) requested by a new query.
	 * 
	 * @param requestStartTime   time of the new request
	 * @param newDataCacheExpiry expiry time of the new request, in seconds
	 * 
	 * @return  true if the time between creation of this entry and the request
	 * 			exceeds newDataCacheExpiry, otherwise false
	 */
	public boolean dataCacheIsTooOld(long requestStartTime, long newDataCacheExpiry){
		// Example: created at 10000 ms, request at 75000 ms, newDataCacheExpiry 60 gives 65000 >
		// 60000, so true.
		return (requestStartTime - this.timeCreated) > (newDataCacheExpiry * 1000); 
	}
	
	/**
	 * return the remaining cache expiry time of this reuse entry IN SECONDS.  When no
	 * expiry is set, one hour from creation is used.  A value of 0 or less means the
	 * entry is due to expire.
	 * 
	 * @return  the expiry time
	 */
	public long getCurrentExpiry(long currentTime){
		
		// Integer division truncates toward zero, so 999 ms left gives 0 and counts as due to
		// expire; expiry 0 falls back to 3600 s from creation.
		return this.dataCacheExpiry != 0 ?
				(((this.timeCreated + (this.dataCacheExpiry * 1000)) - currentTime) / 1000):
				(((this.timeCreated + 3600000L/*1 hour*/) - currentTime) / 1000);
	}
	

	/**
	 * return the time this entry has been cached NOT the time this key exists in the manager
	 * 
	 * @return  the time created
	 */
	public long getTimeCreated(){
		return this.timeCreated;
	}


	public void setCachedParameterValues(HashMap<String, ParameterValues> pvMap)
	{
		this.cachedParameterValues = pvMap;
		return;
	}
	
	/**
	 * Adds the query plan to the cache entry
	 * 
	 * @param qBlock top of the query plan.  There is only one query plan; hence, a top
	 * 				is sufficient for the whole plan.
	 * @param ep entry point into the xnode query tree namely userData element.
	 * @return  the cursor info of this entry; a new one if there was no existing plan,
	 * 			otherwise the existing one
	 * 
	 */
	public IQueryReuseManager.CursorInfo addCursorInfo(SQLQueryBlock qBlock, XNode ep){
		// Unused.
		String ret = null;
		
		if (qBlock == null)
		{
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
					"The SQL Block is null while it shouldn't be.");
		}
		SQLQueryItemList qil = qBlock.getQueryItemList();
		IDataSource aDataSource = qBlock.getDataSource();
		
        // Locking on the entry makes concurrent callers share one CursorInfo: only the first
        // creates it, the rest get that same one back.
        synchronized (this)
		{
		    String key = getName();
			
			
			if (this.cursorInfo == null)
			{
				this.cursorInfo = new IQueryReuseManager.CursorInfo(key, qil, ep, aDataSource);	
			}
		}
		// Read outside the lock, but once set by this method the field is never reset here, only
		// by setCursorInfo.
		return this.cursorInfo;
	}	

	/**
	 * Adds the query plan to the cache entry
	 * 
	 * @param key the cache entry key
	 * @param qil the query items
	 * @param ep entry point into the xnode query tree namely userData element.
	 * @param aDataSource the data source
	 * @return  the cursor info of this entry; a new one if there was no existing plan,
	 * 			otherwise the existing one
	 * 
	 */
	public IQueryReuseManager.CursorInfo addCursorInfo(String key, SQLQueryItemList qil, XNode ep, IDataSource aDataSource)
	{
        // Same first-creator-wins rule as the other overload; the key given here may differ from
        // getName.
        synchronized (this)
		{
			if (this.cursorInfo == null)
			{
				this.cursorInfo = new IQueryReuseManager.CursorInfo(key, qil, ep, aDataSource);	
			}
		}
		return this.cursorInfo;
	}


	/** 
	 * return the cursor information
	 *  
	 * @return
	 */
	public IQueryReuseManager.CursorInfo getCursorInfo(){
		return this.cursorInfo;
	}

	/** 
	 * set the cursor information
	 *  
	 * @param theCursorInfo
	 */
	public void setCursorInfo(IQueryReuseManager.CursorInfo theCursorInfo){
		// Unsynchronized and may replace a CursorInfo another thread already got from
		// addCursorInfo.
		this.cursorInfo = theCursorInfo;
	}


	public String toString()
	{
		return this.getName();
	}


	/**
	 * @return the cachedParameterValues
	 */
	public HashMap<String, ParameterValues> getCachedParameterValues() {
		return cachedParameterValues;
	}

}
