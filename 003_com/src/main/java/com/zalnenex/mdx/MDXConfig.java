/*
 * Holds process-wide MDX engine settings as static fields and accessors, so no instance is ever
 * created. The static block fixes the boolean flags when the class loads. Most int tuning fields
 * keep Java's default of 0 until other code assigns them, and callers read them through the
 * getters or the public fields directly. printTime uses the shared EVALCOUNT nesting depth to
 * indent timing lines on standard output.
 */
package com.zalnenex.mdx;

import java.io.PrintStream;

public class MDXConfig
{

    /**
     * Current evaluation nesting depth; printTime writes five spaces per level, so zero or a
     * negative value gives no indent.
     */
    public static int EVALCOUNT;

    /**
     * Prints the message and then the time divided by 1000 as seconds. With EVALCOUNT 2 and time
     * 1500, the line is ten spaces, the message, a comma, a tab-separated took, then 1.5secs. It
     * writes to System.out, not to the out field.
     */
    public static void printTime(String message, long time)
    {
    	for (int i = 0; i < EVALCOUNT; i++) 
    	{
    		System.out.print("     ");
    	}

        System.out.print(message + ",\ttook:\t" + ((double)time)/1000 + "secs \n");
    }

    public static boolean debug;
    public static PrintStream out;
    public static PrintStream sqlOut = null;
    public static boolean DebugMemberCache;
    public static boolean DebugMemberCacheIndex;
    public static boolean ReuseMemberCacheFiles;
    public static int MemberCacheIndexBlockSize;
    
    public static int IndexNumBucketEntries;
    public static int IndexCacheMaxBlocks;
    public static int IndexCacheShrinkSize;
    public static boolean IndexCacheShrink;
    public static int IndexCacheSizeScaleFactor;
    
    public static boolean mFetchCubeletSiblingsForWhereClauseDims;
    

    // For cell evaluation
    public static boolean calcCellEvalMultipleGroups;
    public static boolean calcCellEvalGroupsSupersetMatch;
    public static boolean calcCellEvalGroupCellsIndependently;

	private static final long DYNAMIC_CELLS_THRESHOLD = 100000;
	/**
	 * Starts at 100000 and can be replaced at runtime through setDynamicCellsThreshold, which
	 * accepts any long with no range check.
	 */
	private static long DynamicCellsThreshold = DYNAMIC_CELLS_THRESHOLD;		
	public static boolean DynamicCellsEnabled;

    public static DebugOutput debugOut = null;
    
    public final static String PROP_MEMBER_CACHE_ROOT_DIR = "MemberCacheRootDir";
    public final static String PROP_DATA_CACHE_ROOT_DIR = "DataCacheRootDir";
    
    /* default values */
    private static int SQLGEN_BATCH_SIZE = 200;
    private static int JDBC_FETCH_SIZE = -1;
    private static boolean USE_EXPRESSION_CACHE = false;
    private static int MEMBERCACHE_IDX_BLOCKSIZE = 8192;
    private static int MEMBERCACHE_IDX_INITSIZE = 16;
    private static int MEMBERCACHE_IDX_EXTSIZE = 16;
    private static int IDX_NUMBUCKET_ENTRIES = 350;
    private static int IDX_CACHESIZE_SCALE_FACTOR = 10;
    
    public final static int VALUE_UNINITIALIZED = -1;

    /**
     * Runs once when the class loads; any field set neither here nor in its declaration starts at
     * 0, false or null.
     */
    static 
    {
        debug = false;
        EVALCOUNT = 0;
        DebugMemberCache = false;
        DebugMemberCacheIndex = false;
        ReuseMemberCacheFiles = false;
        mFetchCubeletSiblingsForWhereClauseDims = false;
        calcCellEvalMultipleGroups = false;
        calcCellEvalGroupsSupersetMatch = false;
        calcCellEvalGroupCellsIndependently = false;
        DynamicCellsEnabled = true;
    }
    
    public static int getSqlGenBatchSize()
    {
    	return SQLGEN_BATCH_SIZE;
    }

    public static int getJdbcFetchSize()
    {
    	return JDBC_FETCH_SIZE;
    }
    
  	/**
  	 * Returns the public MemberCacheIndexBlockSize field rather than the private 8192 default, so
  	 * it reads whatever value was last assigned to that field.
  	 */
  	public static int getIndexBlockSize() 
  	{
  		return MemberCacheIndexBlockSize;
  	}
  	
  	public static int getIndexInitSize() 
  	{
		return MEMBERCACHE_IDX_INITSIZE;
  	}
  	
  	public static int getIndexExtSize() 
  	{
		return MEMBERCACHE_IDX_EXTSIZE;
  	}
  	
  	public static int getIndexNumBucketEntries() 
  	{
		return IndexNumBucketEntries;
  	}
  	
  	public static int getIndexCacheMaxBlocks() 
  	{
		return IndexCacheMaxBlocks;
  	}
  	
  	public static int getIndexCacheShrinkSize() 
  	{
		return IndexCacheShrinkSize;
  	}
  	
  	public static boolean indexCacheShrink()
  	{
  		return IndexCacheShrink;
  	}
  	
  	public static int getIdxCacheSizeScaleFactor()
  	{
  		return IndexCacheSizeScaleFactor;
  	}
  	
  	public static boolean fetchCubeletSiblingsForWhereClauseDims()
  	{
  		return mFetchCubeletSiblingsForWhereClauseDims;
  	}
  	
  	public static boolean isDynamicCellsEnabled()
  	{
  		return DynamicCellsEnabled;
  	}
  	
  	public static long getDynamicCellsThreshold()
  	{
  		return DynamicCellsThreshold;
  	}
  	
  	public static void setDynamicCellsThreshold(long newThreshold)
  	{
  		DynamicCellsThreshold = newThreshold;
  	}
  	
  	public static boolean useExpressionCache()
  	{
  		return USE_EXPRESSION_CACHE;
  	}


}
