package com.norbevia.xqe.bibushandler;

/**
 * This class captures SQL query metrics taken at the time of ROLAP execution
 * against the relational source.
 * <UL>
 * <LI> type of query executed: fact table, aggregate table, etc.
 * <LI> number of rows fetched from the query
 * <LI> number of fetched rows discarded
 * <LI> number of projected measures
 * <LI> time in ms spent to fetch from the SQL source
 * <LI> time in ms spent to execute the SQL against the SQL source
 * </UL>
 * 
 */
public class SQLQueryMetrics {

	public static enum QueryType {
		Fact,
		AggregateTable,
		ExternalAggregateStrategy,
		Unknown
	}
    
	private static final String BASE_FORMAT_STRING = "SQL query of type '%s' took %,dms to execute, %,dms to fetch %,d rows, %,d rows discarded, %,d measures resulting in %,d values."; //$NON-NLS-1$
	
	private QueryType			queryType = QueryType.Unknown; // fact table, aggregate table, etc.
	
    private long				numberOfRowsFetched = 0; // number of rows fetched from the db
    
    /**
     * Rows counted here are subtracted before computing the value count.
     */
    private long                numberOfRowsDiscarded = 0; // number of rows fetched but which will not be used since one or more columns are null. 
    
    private int					numberOfProjectedMeasures = 0; // number of projected measures  
    
    private long				sqlExecuteTime = 0;    // time spent to execute the SQL
    private long				sqlFetchTime = 0;      // time spent to fetch from the SQL source
	
    public SQLQueryMetrics()
    {
    	
    }
    
    /**
     * Rows, discarded rows and measures stay at zero until setRowFetchData is called.
     */
    public SQLQueryMetrics(long theSqlFetchTime, QueryType theType){
		this.sqlFetchTime = theSqlFetchTime;
		this.queryType = theType;
    }
    
    public QueryType getQueryType(){
		return queryType;
	}
	
    public long getNumberOfRowsFetched() {
		return numberOfRowsFetched;
	}
    
    public long getNumberOfRowsDiscarded() {
		return numberOfRowsDiscarded;
	}

	public int getNumberOfProjectedMeasures() {
		return numberOfProjectedMeasures;
	}

	public long getNumberOfValues(){
    	// For example, 100 rows fetched, 10 discarded and 3 measures give (100 - 10) * 3 = 270
    	// values.
    	return (numberOfRowsFetched - numberOfRowsDiscarded) * numberOfProjectedMeasures;
    }

	public long getSqlExectuteTime() {
		return sqlExecuteTime;
	}

	public long getSqlFetchTime() {
		return sqlFetchTime;
	}

    public void setQueryType(QueryType type){
		this.queryType = type;
	}

	/**
	 * Replaces the fetch time passed to the constructor.
	 */
	public void setRowFetchData(long fetchTime, long rowsFetched, long rowsDiscarded, int measuresProjected){
		
		this.sqlFetchTime = fetchTime;
		this.numberOfProjectedMeasures = measuresProjected;
		this.numberOfRowsFetched = rowsFetched;
		this.numberOfRowsDiscarded = rowsDiscarded;
	}

	public void setSqlExectuteTime(long exectuteTime) {
		this.sqlExecuteTime = exectuteTime;
	}

	@Override
    public String toString()
    {
	    return String.format(BASE_FORMAT_STRING, queryType, 
	                                             sqlExecuteTime, 
	                                             sqlFetchTime,
	    										 numberOfRowsFetched,
	    										 numberOfRowsDiscarded,
	    										 numberOfProjectedMeasures,
	    										 getNumberOfValues());
    }
}
