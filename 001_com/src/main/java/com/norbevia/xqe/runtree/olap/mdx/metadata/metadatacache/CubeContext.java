/*
 * Keeps the state shared by every DMR cube built for one context key: reusable dimensions in a map
 * guarded by a read-write lock, member storage, a cubelet storage manager and an optional
 * result-set cache. buildDMRCube makes a DMRCubeWithCaching and sends each dimension of the
 * wrapper through getDimension, which hands out one shared dimension per unique name. makeCacheKey
 * gives a result-set key only when caching is on and the parameter values match the first values
 * recorded for that MDX text and parameter names. getExistingGate lets runs of the same key share
 * one CountDownLatch.
 */
package com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.IMDXParameterValue;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.data.providers.olap.securecache.DMRMemberStorage;
import com.norbevia.xqe.data.providers.olap.securecache.MemberStorage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.olap.mdx.data.cache.AbstractCubeResultSetCache;
import com.norbevia.xqe.runtree.olap.mdx.data.cache.IResultSetCacheKeyMaker;
import com.norbevia.xqe.runtree.olap.mdx.data.cache.SimpleCubeResultSetCache;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRCube;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRCubeWithCaching;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRDimension;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.ReusableDMRDimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Catalog;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.AdaptiveCubeletStorageManager;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.eviction.ConcurrentSimpleDLinkLRUMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Holds the reusable dimensions, member storage and result set cache of a cube
 *
 */

public class CubeContext
{
    /**
     * Service class: hash code prime number
     */
    private static final int HASH_PRIME = 31;
    /**
     * resultSetCacheSize is given in megabytes; for example 64 becomes 64 * 1048576 = 67108864
     * bytes at setMaxCacheSize.
     */
    private static final int BYTES_PER_MB = 1048576;

    protected CubeContextKey key;
	
    /**
     * Map contains all reusable dimensions
     */
    private Map<String, ReusableDMRDimension> dimensions;
	/**
	 * Both locks come from one ReentrantReadWriteLock and guard the dimensions map in getDimension
	 * and getHierarchies.
	 */
	private Lock dimensionsReadLock;
	private Lock dimensionsWriteLock;
	

    private final DMRMemberStorage memberStorage;
    private MemberStorage.MemberStorageIdentifier memberProviderMRCKey = null;
    private AdaptiveCubeletStorageManager cubeletStorageManager;
    private AbstractCubeResultSetCache resultSetCache = null;
    protected int keyId = 0;
    private DMRResultSetCacheKeyMaker keyMaker = null;
	
	public CubeContext(CubeContextKey contextKey, DMRMemberStorage memberStore, int resultSetCacheSize, int id)
	{
		key = contextKey;
		cubeletStorageManager = new AdaptiveCubeletStorageManager(this);
		dimensions = new LinkedHashMap<String, ReusableDMRDimension>();

        memberStorage = memberStore;

		ReentrantReadWriteLock dimensionsLock = new ReentrantReadWriteLock();
		dimensionsReadLock = dimensionsLock.readLock();
		dimensionsWriteLock = dimensionsLock.writeLock();
		
		// A size of zero or less leaves keyMaker and resultSetCache null, so getResultSetCache
		// returns null and checkParametersForResultCache returns false.
		if(resultSetCacheSize > 0)
		{
			keyMaker = new DMRResultSetCacheKeyMaker();
			resultSetCache = new SimpleCubeResultSetCache(key.getModelPath(), keyMaker);
			resultSetCache.setMaxCacheSize(BYTES_PER_MB * resultSetCacheSize);
		}
		
		keyId = id;
	}
	
	public CubeContextKey getKey()
	{
		return key;
	}
	
	protected DMRDimension getDimension(DMRCube cube, IDimension wrappedDimension, ExecutionEnvironment execEnvironment)
	{
		// Measures dimensions and names starting with "TBdimension_" get a new DMRDimension on
		// each call and are never put in the map, so getHierarchies never lists them.
		if (wrappedDimension.isMeasuresDimension() || 
				wrappedDimension.getName().startsWith("TBdimension_"))
		{
		    DMRDimension dim = new DMRDimension(wrappedDimension.getName(),cube, wrappedDimension);
		    dim.setCube(cube);
		    return dim;
		} 
		else
		{
			ReusableDMRDimension dim = null;
			// Fast path: many threads may look up an existing dimension at once under the read
			// lock.
			dimensionsReadLock.lock(); 
			try
			{
				dim = dimensions.get(wrappedDimension.getUniqueName());
			}
			finally 
			{
				dimensionsReadLock.unlock();
			}
			if (dim != null )
			{
				// The shared instance is pointed at this cube and wrapper, so it holds whichever
				// cube asked for it last.
				cube.addDimension(dim);
				dim.setWrappedDimension(wrappedDimension);
				dim.setCube(cube);
				return dim;
			} else
			{
				dimensionsWriteLock.lock();
				try 
				{
					// Checked again under the write lock because another thread may have created
					// the dimension between releasing the read lock and taking the write lock;
					// without it two instances could exist for one name.
					dim = dimensions.get(wrappedDimension.getUniqueName());
					if (dim != null)
					{
						cube.addDimension(dim);
						dim.setWrappedDimension(wrappedDimension);
						dim.setCube(cube);
						return dim;
					}
					dim = new ReusableDMRDimension(wrappedDimension.getName(),cube, wrappedDimension, execEnvironment);            
					dimensions.put(dim.getUniqueName(), dim);		

					// cache a default member so this get's cached with the dimension
					dim.getDefaultHierarchy().getDefaultMember();
				} finally 
				{
					dimensionsWriteLock.unlock();
				}
	            dim.setCube(cube);
				return dim;
			}
		}
	}

    /**
     * Joins the three parts with no separator; for example ("/c/", "f.bin", 42) gives
     * "/c/42f.bin".
     */
    public static String buildStorageFilePath(String cubePath, String fileName, long cacheTimestamp)
    {
        StringBuilder strBuf = new StringBuilder(cubePath);
        strBuf.append(cacheTimestamp);            
        strBuf.append(fileName);

        return strBuf.toString();
    }

    /**
     * Build a DMRCube and add the Dimensions and Hierarchies of the wrapped cube to it
     * @param cubeWrapper cube whose dimensions are added
     * @return the new DMRCube
     */
    DMRCubeWithCaching buildDMRCube(CubeWrapper cubeWrapper, ExecutionEnvironment execEnvironment)
    {
        // A new Catalog is made from the model path on each call, while the dimensions come from
        // this context's shared map.
        Catalog catalog = new Catalog(key.getModelPath());
        DMRCubeWithCaching cube = new DMRCubeWithCaching(catalog,cubeWrapper,this); 
        // Add Dimensions And Hierarchies with members from cache
        for (IDimension dim : cubeWrapper.getDimensions())
        {
            DMRDimension dmrDimension = getDimension(cube, dim, execEnvironment);
            if (dmrDimension == null)
            {                
                // this dimension will not be added to cube - invalid case
                throw new XQERuntimeException();
            }
        }

        return cube;
    }

    /**
     * Close Cube Context
     */
    public void close()
    {
    }
    
    public ExecutionEnvironment getExecutionEnvironment()
    {
    	// retrieve the execution environment of the current run

        ExecutionEnvironment env = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
        // When no environment is set this throws XQERuntimeException, so callers never get null.
        if (null == env)
            throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
        return env;
    }
    
    public MemberStorage getMemberStorage()
    {
    	return memberStorage;
    }
    
    public long getModelModificationTime()
    {
    	return key.getModelModificationTime();
    }

    
    /*
     * Retrieve all hierarchies for a cube or just the first hierarchy of
     * a dimension for all the dimensions
     */
	public List<IHierarchy> getHierarchies(boolean bAll) 
	{
		// With bAll true every hierarchy of each stored dimension is added; with false only its
		// default hierarchy, one per dimension. Order follows the LinkedHashMap, that is the order
		// in which the dimensions were created.
		ArrayList<IHierarchy> r = new ArrayList<IHierarchy>();
		dimensionsReadLock.lock();
		try 
		{
			Collection<ReusableDMRDimension> dims = dimensions.values();
			for (ReusableDMRDimension dim : dims) 
			{
				if (bAll) 
				{
					r.addAll(dim.getHierarchies());
				}
				else
				{
					r.add(dim.getDefaultHierarchy());
				}
			}
		} 
		finally
		{
			dimensionsReadLock.unlock();
		}

		return r;
	}


    /** returns an instance of the cubelet storage.
     * @return the AdaptiveCubeletStorageManager allocated for this cube context.
     */
	public AdaptiveCubeletStorageManager getCubeletStorageManager() 
	{
		return cubeletStorageManager;
	}

	/**
	 * update cube context key
	 */
	public void updateCubeContextKey(CubeContextKey cubeContextKey) {
		// Merges the other key's entries into this key's keyMap, overwriting equal keys; the key
		// object itself is kept, so holders of getKey see the change.
		key.keyMap.putAll(cubeContextKey.keyMap);
	}
	
	public AbstractCubeResultSetCache getResultSetCache() 
	{
		return resultSetCache;
	}
	
	/**
	 * Key for the result set cache
	 *
	 */
	protected final class DMRResultSetCacheKey
	{
		/**
		 * Fields are filled in three patterns: MDX alone when there are no parameters, MDX with
		 * names and values as the full key, and the split pair (MDX, names) and (values) used in
		 * keyForParams.
		 */
		private String mdxString = null;
		private TreeSet<String> paramNames = null;
		private ArrayList<String> paramValues = null;
		@Override
		public String toString()
		{
			StringBuilder buffer = new StringBuilder();
			buffer.append("mdx=");
			if (mdxString != null)
				buffer.append(mdxString);
			buffer.append(", mdxParameterNames=");
			if (paramNames != null)
				buffer.append(paramNames.toString());
			buffer.append(", mdxParameterValues=");
			if (paramValues != null)
				buffer.append(paramValues.toString());
			return buffer.toString();
		}
		@Override
		public boolean equals(Object o)
		{
			if (this == o)
				return true;
			if (!(o instanceof DMRResultSetCacheKey))
				return false;
			DMRResultSetCacheKey other = (DMRResultSetCacheKey) o;
			
			// Each field counts as equal only when both sides are null or both are non-null and
			// equal.
			boolean b = false;
			if (mdxString == null && other.mdxString == null)
				b = true;
			else if (mdxString != null && other.mdxString != null)
				b = mdxString.equals(other.mdxString);
			else
				b = false;
			if (!b)
				return false;
			
			if (paramNames == null && other.paramNames == null)
				b = true;
			else if (paramNames != null && other.paramNames != null)
				b = paramNames.equals(other.paramNames);
			else
				b = false;
			if (!b)
				return false;
			
			if (paramValues == null && other.paramValues == null)
				return true;
			if (paramValues != null && other.paramValues != null)
				return paramValues.equals(other.paramValues);
			
			return false;
		}
		
		@Override
		public int hashCode() {
			// Null fields are skipped rather than mixed in; for example a key with only MDX text
			// hashes to 31 + mdx.hashCode(). Equal keys share the same null pattern, so this
			// agrees with equals.
			int hc = 1;
			if (mdxString != null)
				hc = hc * HASH_PRIME + mdxString.hashCode();
			if (paramNames != null)
				hc = hc * HASH_PRIME + paramNames.hashCode();
			if (paramValues != null)
				hc = hc * HASH_PRIME + paramValues.hashCode();
			return hc;
		}
		
	}
	
	/**
	 * Make cache keys for the result set cache
	 *
	 */
	protected final class DMRResultSetCacheKeyMaker implements IResultSetCacheKeyMaker
	{
		/**
		 * Maps (MDX text, sorted parameter names) to the parameter values seen first for them; the
		 * shown code only adds to this map.
		 */
		private final ConcurrentMap<DMRResultSetCacheKey, DMRResultSetCacheKey> keyForParams =
						new ConcurrentHashMap<DMRResultSetCacheKey, DMRResultSetCacheKey>();
		
		private boolean checkParametersForResultCache(MDXQuery mdxQuery, XDataContext dataContext)
		{
			List<IXQEQueryNode> params = mdxQuery.getMDXParameters();
			// A query without parameters can always use the cache.
			if (params.isEmpty())
				return true;
			
			TreeSet<String> names = new TreeSet<String>();
			ArrayList<String> values = new ArrayList<String>();
			getParametersValues(dataContext, params, names, values);
			DMRResultSetCacheKey k1 = makeCacheKey(mdxQuery.getMDX(), names, null);
			DMRResultSetCacheKey k2 = makeCacheKey(null, null, values);
			// putIfAbsent records the values on first sight; later calls pass only if their values
			// equal that first set, so a run with other values gets no cache key.
			DMRResultSetCacheKey k = keyForParams.putIfAbsent(k1, k2);
			return (k == null || k.equals(k2));
		}
		
	    @Override
	    public Object makeKey(ICube cube, MDXQuery mdxQuery, XDataContext dataContext)
	    {
	    	List<IXQEQueryNode> params = mdxQuery.getMDXParameters();
	    	// Without parameters the key is the MDX text alone.
	    	if (params.isEmpty())
	    		return makeCacheKey(mdxQuery.getMDX(), null, null);
			TreeSet<String> names = new TreeSet<String>();
			ArrayList<String> values = new ArrayList<String>();
			getParametersValues(dataContext, params, names, values);
	    	return makeCacheKey(mdxQuery.getMDX(), names, values);
	    }
	    
		private void getParametersValues(XDataContext dataContext, final List<IXQEQueryNode> params,
				TreeSet<String> pnames, ArrayList<String> values)
		{
			// A TreeMap sorts by parameter name so names and values line up whatever their order
			// in the query; a repeated name keeps its last value. For example b=2 then a=1 gives
			// names [a, b] and values ["1", "2"].
			TreeMap<String, String> keyValues = new TreeMap<String, String>();
			for(IXQEQueryNode node : params)
			{
				if(node instanceof IMDXParameterValue)
				{
					IMDXParameterValue param = (IMDXParameterValue)node;
					// The value used is the toString of getExternalValues.
					keyValues.put(param.getName(), param.getExternalValues().toString());
				}
				else
				{
					// Any parameter node that is not an IMDXParameterValue stops key building with
					// an internal error.
					throw new XQERuntimeException(
							XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, 
							"Unexpected type for MDX parameter: "+node.getClass().toString());
				}
			}
			
			pnames.addAll(keyValues.keySet());
			values.addAll(keyValues.values());
		}
		
		private DMRResultSetCacheKey makeCacheKey(String mdx, TreeSet<String> names, ArrayList<String> values)
		{
			DMRResultSetCacheKey k = new DMRResultSetCacheKey();
			k.mdxString = mdx;
			k.paramNames = names;
			k.paramValues = values;
			return k;
		}

	}

    private static final int MDXEXEC_CACHE_SIZE = 100;
    /**
     * Up to 100 latches keyed by result-set key, evicted least recently used.
     */
    protected final ConcurrentSimpleDLinkLRUMap <DMRResultSetCacheKey, CountDownLatch> mdxExecCache =
		new ConcurrentSimpleDLinkLRUMap <DMRResultSetCacheKey, CountDownLatch> (MDXEXEC_CACHE_SIZE);
	
	public int getUniqueId() {
		return keyId;
	}
	
	public boolean checkParametersForResultCache(MDXQuery mdxQuery, XDataContext dataContext)
	{
		// keyMaker is null when the result-set cache was turned off in the constructor.
		if (keyMaker == null)
			return false;
		return keyMaker.checkParametersForResultCache(mdxQuery, dataContext);
	}
	
	public Object makeCacheKey(ICube cube, MDXQuery mdxQuery, XDataContext dataContext)
	{
		// Returns null when caching is off or the parameter values differ from the recorded ones;
		// otherwise keyMaker is known to be non-null.
		if (!checkParametersForResultCache(mdxQuery, dataContext))
			return null;
		return keyMaker.makeKey(cube, mdxQuery, dataContext);
	}
	
	public CountDownLatch getExistingGate(Object cacheKey, CountDownLatch newGate)
	{
		// Returns the latch already registered for this key, or null when newGate was stored. The
		// key must come from makeCacheKey; any other type throws ClassCastException.
		return mdxExecCache.putIfAbsent((DMRResultSetCacheKey)cacheKey, newGate);
	}

}
