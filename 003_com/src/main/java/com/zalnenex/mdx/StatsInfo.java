/*
 * Tracks which statistics a query run collects, as a bit mask, and accumulates its timings and
 * cache counters. Callers pick a level made of STATS_* bits, call initStats to stamp the start
 * time, add database and JDBC time as work runs, and then call markEndQueryExecution to derive
 * total and MDX-only elapsed time. The static is*Enabled(int) forms test a raw mask without an
 * instance. The on/off setters flip a single bit and leave the others alone.
 */
package com.zalnenex.mdx;

public class StatsInfo 
{
	/**
	 * Each level is a distinct bit so levels combine with |; STATS_FULL sets all six bits, which
	 * is 63.
	 */
	public final static int STATS_NONE = 0;
	public final static int STATS_DB = 1;
	public final static int STATS_JDBC = 2;
	public final static int STATS_MDX = 4;
	public final static int STATS_MEMBER_CACHE_LOCAL = 8;
	public final static int STATS_MEMBER_CACHE_GLOBAL = 16;
	public final static int STATS_SYSTEM = 32;
	public final static int STATS_FULL = STATS_DB | STATS_JDBC | STATS_MDX | STATS_MEMBER_CACHE_LOCAL | STATS_MEMBER_CACHE_GLOBAL | STATS_SYSTEM;

	private int statsLevel = STATS_NONE;

 	private long dbElapsedTime;
 	private long jdbcElapsedTime;
    private long queryTotalElapsedTime;
	private long mdxOnlyElapsedTime;

	private long queryStartTime;
	private long queryStopTime;
	private int mNumSQLQueries;
	private long mCacheMissServiceTime = 0;
	private long mCacheRequests = 0;
	private long mCacheHits = 0;
	private long mCacheMisses = 0;
		
	
    public StatsInfo(int level)
    {
    	statsLevel = level;
    }

    /**
     * Builds a snapshot from three times directly; statsLevel stays STATS_NONE, and the JDBC time
     * and the start and stop times stay 0.
     */
    public StatsInfo(long dbtime, long querytime, long mdxtime)
    {
        dbElapsedTime = dbtime;
        queryTotalElapsedTime = querytime;
        mdxOnlyElapsedTime = mdxtime;
    }

    /**
     * Sets start and stop to the same instant and zeroes the time sums and the SQL count, but
     * leaves the cache counters untouched. It must run before markEndQueryExecution, or the total
     * is measured from time 0.
     */
    public void initStats() 
    {
		queryStartTime = queryStopTime = System.currentTimeMillis();
		mdxOnlyElapsedTime = 0;
		queryTotalElapsedTime = 0;
		jdbcElapsedTime = 0;
		dbElapsedTime = 0;
		mNumSQLQueries =0;
	}
	
	public void setCacheMissServiceTime(long time) 
	{
		mCacheMissServiceTime = time;
	}
	
	public long getCacheMissServiceTime() 
	{
		return mCacheMissServiceTime;
	}
	
	public void setCacheRequests(long requests) 
	{
		mCacheRequests = requests;
	}
	
	public long getCacheRequests() 
	{
		return mCacheRequests;
	}
	
	public void setCacheHits(long hits) 
	{
		mCacheHits = hits;
	}
	
	public long getCacheHits() 
	{
		return mCacheHits;
	}
	
	public void setCacheMisses(long misses) 
	{
		mCacheMisses = misses;
	}
	
	public long getCacheMisses() 
	{
		return mCacheMisses;
	}
	
    public void setStatsLevel(int level)
    {
    	statsLevel = level;
    }
    
    /**
     * Is any stat query enabled?
     */
    public boolean isStatsEnabled()
    {
    	return (statsLevel != STATS_NONE);
    }
    
    public static boolean isStatsEnabled(int stats)
    {
    	return (stats != STATS_NONE);
    }
    
    /**
     * Is DB query detail enabled?
     */
    public boolean isDBStatsEnabled()
    {
    	return ((statsLevel & STATS_DB) != 0);
    }
    
    public static boolean isDBStatsEnabled(int stats)
    {
    	return ((stats & STATS_DB) != 0);
    }
    
    public boolean isJDBCStatsEnabled()
    {
    	return ((statsLevel & STATS_JDBC) != 0);
    }
    
    public static boolean isJDBCStatsEnabled(int stats)
    {
    	return ((stats & STATS_JDBC) != 0);
    }
    
    public boolean isMDXStatsEnabled()
    {
    	return ((statsLevel & STATS_MDX) != 0);
    }
    
    public static boolean isMDXStatsEnabled(int stats)
    {
    	return ((stats & STATS_MDX) != 0);
    }
    
    public boolean isAnyQueryElapsedStatsEnabled()
    {
    	// True if at least one of the DB, JDBC or MDX bits is set; for example, 4 or 5 qualifies
    	// but 8 does not.
    	return ((statsLevel & (STATS_DB | STATS_JDBC | STATS_MDX)) != 0);
    }
    
    public void setLocalMemberCacheStatsOn()
    {
    	statsLevel |= STATS_MEMBER_CACHE_LOCAL;
    }
    
    public void setLocalMemberCacheStatsOff()
    {
    	statsLevel &= ~STATS_MEMBER_CACHE_LOCAL;
    }
    
    public void setGlobalMemberCacheStatsOn()
    {
    	statsLevel |= STATS_MEMBER_CACHE_GLOBAL;
    }
    
    public void setGlobalMemberCacheStatsOff()
    {
    	statsLevel &= ~STATS_MEMBER_CACHE_GLOBAL;
    }
    
    public boolean localMemberCacheStatsEnabled()
    {
    	return ((statsLevel & STATS_MEMBER_CACHE_LOCAL) != 0);
    }
    
    public static boolean localMemberCacheStatsEnabled(int stats)
    {
    	return ((stats & STATS_MEMBER_CACHE_LOCAL) != 0);
    }
    
    public boolean globalMemberCacheStatsEnabled()
    {
    	return ((statsLevel & STATS_MEMBER_CACHE_GLOBAL) != 0);
    }
    
    public static boolean globalMemberCacheStatsEnabled(int stats)
    {
    	return ((stats & STATS_MEMBER_CACHE_GLOBAL) != 0);
    }
    
    public boolean isSystemStatsEnabled()
    {
    	return ((statsLevel & STATS_SYSTEM) != 0);
    }

    public static boolean isSystemStatsEnabled(int stats)
    {
    	return ((stats & STATS_SYSTEM) != 0);
    }
    
    public void setSystemStatsOn()
    {
    	statsLevel |= STATS_SYSTEM;
    }
    
    public void setSystemStatsOff()
    {
    	statsLevel &= ~STATS_SYSTEM;
    }
    
	public long getDBElapsedTime()
	{
		return dbElapsedTime;
	}
	
	public int getNumSQLQueries() 
	{
		return mNumSQLQueries;
	}

	/**
	 * Counts one SQL query; initStats resets the count to 0.
	 */
	public void incrNumSQLQueries() 
	{
		++mNumSQLQueries;
	}
	
	public long getQueryTotalElapsedTime()
	{
		return queryTotalElapsedTime;
	}

	public long getMDXOnlyElapsedTime()
	{
		return mdxOnlyElapsedTime;
	}

	public void addDBElapsedTime(long time)
	{
		dbElapsedTime += time;
	}

	public void addJDBCElapsedTime(long time)
	{
		jdbcElapsedTime += time;
	}
	
	/**
	 * Total time is stop minus the start stamped by initStats. MDX-only time is derived only when
	 * both the DB and JDBC bits are set: start 1000, stop 4000, DB 1200 and JDBC 300 give total
	 * 3000 and MDX-only 1500. Otherwise the previous MDX-only value stays.
	 */
	public void markEndQueryExecution(long time)
	{
		queryStopTime = time;
		queryTotalElapsedTime = queryStopTime - queryStartTime;
		if (this.isDBStatsEnabled() && this.isJDBCStatsEnabled())
		{
			mdxOnlyElapsedTime = queryTotalElapsedTime - (dbElapsedTime + jdbcElapsedTime);
		}
	}
}
