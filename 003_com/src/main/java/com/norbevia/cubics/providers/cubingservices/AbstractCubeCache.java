/*
 * Holds the per-cube cache state: dimensions in order, calculated members and named sets keyed by
 * name, three tuple storages, a result-set cache, an optional security manager and a metadata
 * cache engine. Disk locations are built from a root directory chosen by cache type, then the
 * escaped catalog, server and cube names, then a "primary" or "alternate" folder picked by the
 * parity of the refresh counter. The temporary and null tuple storages are created lazily under
 * the data-cache path, and their files are named with the cache timestamp. flushTupleStorage and
 * freeElements release these resources, and subclasses supply the null tuple storage and the
 * provider-based security manager lookup.
 */
package com.norbevia.cubics.providers.cubingservices;

import com.zalnenex.mdx.CubeException;
import com.norbevia.cubics.providers.cubingservices.util.IResultSetCacheEntry;
import com.norbevia.cubics.providers.cubingservices.util.IResultSetCacheKey;
import com.norbevia.cubics.providers.cubingservices.util.ResultSetCache;
import com.norbevia.cubics.providers.cubingservices.util.ResultSetCacheUtility;
import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.CacheMetricsTracker;
import com.norbevia.xqe.cache.ICacheEngine;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NamedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.runtree.olap.mdx.storage.BTreeTupleStorage;
import com.norbevia.xqe.util.OrderedMap;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.logger.LogCommon;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections.SequencedHashMap;

/**
 * Base class for cube caches. It holds the dimensions, calculated members,
 * named sets, tuple storages and the result set cache of a cube.
 *
 */
public abstract class AbstractCubeCache {

    /*
     * The following characters cannot be part of a string that is used
     * for a file or directory name on any of these environments:
     *  1. Windows
     *  2. Unix / Linux.
     */
	private static final String CHARACTER_FORWARDSLASH = "/";
	private static final String CHARACTER_COLON = ":";
	private static final String CHARACTER_ASTERISK = "*";
	private static final String CHARACTER_QUESTION_MARK = "?";
	private static final String CHARACTER_BACKSLASH = "\\";
	private static final String CHARACTER_LESS_THAN = "<";
	private static final String CHARACTER_GREATER_THAN = ">";
	private static final String CHARACTER_PIPE = "|";
	private static final String CHARACTER_LEFT_SQUARE_BRACKET = "[";
	private static final String CHARACTER_RIGHT_SQUARE_BRACKET = "]";
	private static final String CHARACTER_APOSTROPHE = "'";
	private static final String CHARACTER_AMPERSAND = "&";
	private static final String CHARACTER_DOLLAR_SIGN = "$";


	private static final String ASCII_SEQUENCE_FORWARDSLASH = "_0x2F";
	private static final String ASCII_SEQUENCE_COLON = "_0x3A";
	private static final String ASCII_SEQUENCE_ASTERISK = "_0x2A";
	private static final String ASCII_SEQUENCE_QUESTION_MARK = "_0x3F";
	private static final String ASCII_SEQUENCE_BACKSLASH = "_0x5C";
	private static final String ASCII_SEQUENCE_LESS_THAN = "_0x3C";
	private static final String ASCII_SEQUENCE_GREATER_THAN = "_0x3E";
	private static final String ASCII_SEQUENCE_PIPE = "_0x7C";
	private static final String ASCII_SEQUENCE_LEFT_SQUARE_BRACKET = "_0x5B";
	private static final String ASCII_SEQUENCE_RIGHT_SQUARE_BRACKET = "_0x5D";
	private static final String ASCII_SEQUENCE_APOSTROPHE = "_0x27";
	private static final String ASCII_SEQUENCE_AMPERSAND = "_0x26";
	private static final String ASCII_SEQUENCE_DOLLAR_SIGN = "_0x24";
	
	/**
	 * Row 0 lists the characters and row 1 their replacements at the same index, applied column by
	 * column; for example "a/b" becomes "a_0x2Fb".
	 */
	private static final String[][] replacementTable = 
	{{CHARACTER_FORWARDSLASH, CHARACTER_COLON, CHARACTER_ASTERISK, CHARACTER_QUESTION_MARK,
	CHARACTER_BACKSLASH, CHARACTER_LESS_THAN, CHARACTER_GREATER_THAN, CHARACTER_PIPE,
	CHARACTER_LEFT_SQUARE_BRACKET, CHARACTER_RIGHT_SQUARE_BRACKET,
	CHARACTER_APOSTROPHE, CHARACTER_AMPERSAND, CHARACTER_DOLLAR_SIGN},
	{ASCII_SEQUENCE_FORWARDSLASH, ASCII_SEQUENCE_COLON, ASCII_SEQUENCE_ASTERISK, ASCII_SEQUENCE_QUESTION_MARK,
	ASCII_SEQUENCE_BACKSLASH, ASCII_SEQUENCE_LESS_THAN, ASCII_SEQUENCE_GREATER_THAN, ASCII_SEQUENCE_PIPE,
	ASCII_SEQUENCE_LEFT_SQUARE_BRACKET, ASCII_SEQUENCE_RIGHT_SQUARE_BRACKET,
	ASCII_SEQUENCE_APOSTROPHE, ASCII_SEQUENCE_AMPERSAND, ASCII_SEQUENCE_DOLLAR_SIGN}};
	
	
	/**
	 * Chooses the root directory: MEMBER_CACHE uses the member-cache root, and every other value
	 * uses the data-cache root.
	 */
	public static enum CacheTypeEnum
	{
		DATA_CACHE, MEMBER_CACHE
    }
	
	private static final Common common = Common.getInstance();    
    protected CSCube cube;
    protected OrderedMap dimensions;
    /**
     * Keyed by each member's unique name as given, so a second member with an equal name replaces
     * the first; lookups by name ignore case separately.
     */
    private SequencedHashMap uniqueNameToCalculatedMember;
    /**
     * Its parity selects the "primary" or "alternate" folder in every cache path, so changing it
     * moves all later file work to the other folder.
     */
    private int refreshCounter;
    /**
     * Prefixes the temporary tuple storage file names; flushTupleStorage replaces it so storages
     * created afterwards use new files.
     */
    private long cacheTimestamp = System.currentTimeMillis();
    private TupleStorage tupleStorage;//Used to store dimension values (and measures for data caches) that already exist in tupleStorage
    private TupleStorage temporaryTupleStorage;//Used to store dimension members (and measures for data caches) that do not yet exist in the tuple storage
    private TupleStorage nullTupleStorage;
    private CacheMetricsTracker tupleStorageMetrics;
    private SecurityManagerInterface securityManager;
    /**
     * Counts down from -1 and is handed out by getNextSessionCalculatedMemberID.
     */
    private long nextSessionCalculatedMemberID = -1;
    private SequencedHashMap uniqueNameToNamedSet;
    private boolean successfullyInitialized = false;
    private static final int MESSAGE_ID_CLEAR_RESULTSET_CACHE = 3023;
    private ResultSetCache resultSetCache;
    
    /**
     * No directories or storages are created here; the tuple storages stay null until first
     * requested or set.
     */
    public AbstractCubeCache(CSCube c, int version) {
        cube = c;
        refreshCounter = version;
        dimensions = new OrderedMap();      
        uniqueNameToCalculatedMember = new SequencedHashMap();
        uniqueNameToNamedSet = new SequencedHashMap();
        resultSetCache = new ResultSetCache();
	}
    
	public IResultSetCacheEntry getResultSetEntryFromQueryCache(IResultSetCacheKey key)
	{
		return resultSetCache.getResultSetEntryFromQueryCache(key);
	}
	
	public void putResultSetIntoQueryCache(IResultSetCacheKey key, IResultSetCacheEntry entry)
	{
		resultSetCache.putResultSetIntoQueryCache(key, entry);
	}
	
    public void removePendingQueryKey(IResultSetCacheKey key)
    {
    	resultSetCache.removePendingQueryKey(key);
    }
        
    public void clearResultSetCache()
    {
		// clearMaps returns the cached files, which are then deleted under the data-cache path for
		// the current refresh index.
		File [] cachedFiles = resultSetCache.clearMaps();
		String path = null;
        
		try {
			path = getCubeCachePathByType(CacheTypeEnum.DATA_CACHE);
			if(path != null)
			{
				ResultSetCacheUtility.deleteResultSetCacheDirectory(path, cachedFiles);
			}
			LogCommon.print(MESSAGE_ID_CLEAR_RESULTSET_CACHE, getName());			
		} catch (Exception e) {
			LogCommon.logStackTrace(e);
		}
    }

	protected boolean initialized() {
		return successfullyInitialized;
	}

	protected void setInitialized(boolean initialized) {
		this.successfullyInitialized = initialized;
	}

	/**
	 * Returns the ProviderException instead of throwing it, with null meaning success; other
	 * exception types still propagate. The directory is created before it is cleaned.
	 */
	protected Exception initializeCache() {
		Exception ex = null;
		try {
			createCubeDirectory(CacheTypeEnum.DATA_CACHE);
			CSProvider.cleanCacheDirectory(getCubeCachePathByType(CacheTypeEnum.DATA_CACHE));
		} catch (ProviderException e) {
			ex = e;
		}
		return ex;
	}

	protected IDimension getDimension(String dimName) {
        // The stored value is cast to Dimension, so other IDimension implementations fail here;
        // after freeElements the map is null and every dimension accessor throws
        // NullPointerException.
        return (Dimension) dimensions.get(dimName);
    }

    protected IDimension getDimension(int index) {
        return (Dimension) dimensions.get(index);
    }
    
    protected List<IDimension> getDimensions() {
    	return dimensions.toArrayList();
    }
    
    protected Object[] getDimensionsToArray(Object[] o)
    {
    	return dimensions.toArray(o);
    }
        
    protected int getDimensionIndex(IDimension d) {
        return dimensions.indexOf(d);
    }

    protected int getDimensionCount() {
        return dimensions.size();
    }

    protected void addDimension(IDimension dim) {
        dimensions.put(dim);
    }
     
    /**
     * The base version returns null; subclasses that build a main tuple storage override it.
     */
    protected TupleStorage createTupleStorage()throws ProviderException {
    	return null;
    }
        
    /*
     * Lazily creates the temporary tuple storage that holds dimension members and
     * (for data caches) measures that do not yet exist in the tuple storage.
     */
    protected TupleStorage getTemporaryTupleStorage() {
        // Checked again inside the lock so two threads cannot both create storage files; the
        // directory is created first so the file paths exist.
        if (temporaryTupleStorage == null) {
        	synchronized(this){
        		if (temporaryTupleStorage == null) {
        			createCubeDirectory(CacheTypeEnum.DATA_CACHE);
        			temporaryTupleStorage = createTemporaryTupleStorage();
        			// The metrics tracker is created with the temporary storage, so
        			// getTupleStorageMetrics returns null until this runs.
        			tupleStorageMetrics = new CacheMetricsTracker(false);
        		}//if not set
        	}//end sync
        }
        return temporaryTupleStorage;
    }//end getTemporaryTupleStorage()
    
    protected TupleStorage createTemporaryTupleStorage() {
    	// With timestamp 12345 this is "<data cache path>12345aggsTemp.dat", and the index file is
    	// "<data cache path>12345memsTemp.idx".
    	String dataFile = getCubeCachePathByType(CacheTypeEnum.DATA_CACHE) + getCacheTimestamp() + "aggsTemp.dat";
    	String indexFile = getCubeCachePathByType(CacheTypeEnum.DATA_CACHE) + getCacheTimestamp() + "memsTemp.idx";
    	boolean create = true;
    	String tsCreate = "CREATE_DATA_CACHE";
    	// An existing data file is opened instead of created, and the log line then reports REUSE
    	// rather than CREATE.
    	if (new File(dataFile).exists()) {
    		create = false;
    		tsCreate = "REUSE_DATA_CACHE";
    	}
    	TupleStorage ts = null;
		try {
			ts = new BTreeTupleStorage(cube, dataFile, indexFile, create, true);
		} catch (final Throwable e) {

			getCommon().getLog().printASCII(101, cube.getName(), tsCreate + "_FAILURE", dataFile, indexFile); //$NON-NLS-1$
			getCommon().getLog().logStackTrace(e, "101_FAILURE");
			throw new ProviderException(e.getMessage(), e);
		}
		getCommon().getLog().printASCII(101, cube.getName(), tsCreate + "_SUCCESS", dataFile, indexFile); //$NON-NLS-1$
    	return ts;
    }
    
    protected CacheMetricsTracker getTupleStorageMetrics() {
    	return tupleStorageMetrics;
    }
    
    protected TupleStorage getNullTupleStorage() {
    	// Same lazy creation under the lock as the temporary storage, but no metrics tracker is
    	// made here.
    	if (nullTupleStorage == null) {
    		synchronized (this) {
    			if (nullTupleStorage == null) {
        			createCubeDirectory(CacheTypeEnum.DATA_CACHE);
    				nullTupleStorage = createTemporaryNullTupleStorage();
    			}//end if
    		}//end sync
    	}//end if
    	return nullTupleStorage;
    }

    protected abstract TupleStorage createTemporaryNullTupleStorage() throws ProviderException;

    protected void setNullTupleStorage(TupleStorage nullTupleStorage) {
    	this.nullTupleStorage = nullTupleStorage;
    }
    
    protected TupleStorage getTupleStorage() {
        return tupleStorage;
    }   

    protected void setTupleStorage(TupleStorage tupleStorage) {
        this.tupleStorage = tupleStorage;
    } 
    
	protected long getCacheTimestamp() {
		return cacheTimestamp;
	}

	protected void setCacheTimestamp(long cacheTimestamp) {
		this.cacheTimestamp = cacheTimestamp;
	}

	protected int getRefreshIndex() {
		return refreshCounter;
	}

	protected void setRefreshIndex(int refreshCounter) {
		this.refreshCounter = refreshCounter;
	}

	protected Common getCommon() {
		return common;
	}
	
	protected void flushTupleStorage(long newCacheTimestamp) {
		setCacheTimestamp(newCacheTimestamp);
		// Fields are cleared before closing, so a later getter builds new storages under the new
		// timestamp instead of returning a closed one; the main storage is not rebuilt lazily and
		// must be set again through setTupleStorage.
		TupleStorage nullTS = nullTupleStorage;
		TupleStorage tempTS = temporaryTupleStorage;
		TupleStorage normTS = tupleStorage;
		CacheMetricsTracker tsm = tupleStorageMetrics;
		nullTupleStorage = null;
		temporaryTupleStorage = null;
		tupleStorage = null;
		if (nullTS != null) nullTS.close();
		if (tempTS != null) tempTS.close();
		if (normTS != null) normTS.close();
		if (tsm != null) tsm.clear();
	}
	
	/**
	 * Asks setWritable(true, true) through reflection, so a missing method or a failure is
	 * ignored and only a failed mkdirs is reported.
	 */
	protected void createCubeDirectory(CacheTypeEnum cacheType) throws ProviderException
	{
		String cacheDirectory = getCacheDirectoryByType(cacheType);
		File cacheDirectoryFile = new File(cacheDirectory);
		Method setWritableMethod = null;
		Object[] setWritableMethodArguments = new Object[]{Boolean.TRUE, Boolean.TRUE};
		try{
			// If the method lookup throws, setWritableMethod stays null and the later write-access
			// block is skipped; if only the call fails, the later block still runs.
			setWritableMethod = cacheDirectoryFile.getClass().getMethod("setWritable", new Class[]{boolean.class, boolean.class});
			if(setWritableMethod != null)
			{
				// Applied to the cache root directory before the cube path is created below it.
				setWritableMethod.invoke(cacheDirectoryFile, setWritableMethodArguments);
			}
		}catch(Exception ignore){
			//Intentionally blank
		}
		
		String path = getCubeCachePathByType(cacheType);
		File f = new File(path);
		if (!f.exists()) {
			// Only a failed mkdirs is reported, as error X01500 with the path and cube name; an
			// existing path is left as is.
			if (!f.mkdirs()) {
				String ercode = "X01500"; //$NON-NLS-1$
				getCommon().getLog().logStackTrace(ercode);
				String[] msgparms = { path + ", " + cube.getName() }; //$NON-NLS-1$
				throw new ProviderException(ercode, msgparms);
			}
		}
		// Opens the owner's write access on the cache directory and up to three parent levels
		// above it. Failures there are ignored.
		if (setWritableMethod != null) {
			try {
				setWritableMethod.invoke(f, setWritableMethodArguments);
				// The parents walked are the cube, server and catalog directories from
				// getFileSystemCacheDirectoryByType.
				File cubeDir = f.getParentFile();
				if (cubeDir != null) {
					setWritableMethod.invoke(cubeDir, setWritableMethodArguments);
					File serverDir = cubeDir.getParentFile();
					if (serverDir != null) {
						setWritableMethod.invoke(serverDir, setWritableMethodArguments);
						File csDir = serverDir.getParentFile();
						if (csDir != null) {
							setWritableMethod.invoke(csDir, setWritableMethodArguments);
						}
					}
				}
			} catch (Exception ignore) {
				// Intentionally blank.
			}
		}
	}



	/**
	 * Return the simple cache path by type (without any suffix)
	 */
	private String getCacheDirectoryByType(CacheTypeEnum cacheType) {
		String cacheDirectoryPath;
        
        if (cacheType == CacheTypeEnum.MEMBER_CACHE) {
        	cacheDirectoryPath = common.getCubics().getMemberCacheRootDirectory();
        } else {
        	cacheDirectoryPath = common.getCubics().getDataCacheRootDirectory();
        }
        return cacheDirectoryPath;
	}
	
	
	private String getCubePathSfx() {
		String suffix;
        // A negative odd counter gives remainder -1, so it also maps to "alternate"; for example 4
        // gives "primary", 7 and -3 give "alternate".
        if (refreshCounter%2 == 0) {
        	suffix = "primary"; //$NON-NLS-1$
        } else {
        	suffix = "alternate"; //$NON-NLS-1$
        }
        return suffix;
	}
	
	protected String getCubeCachePathByType(CacheTypeEnum cacheType)
	{
		String suffix = getCubePathSfx();		
		String path = getFileSystemCacheDirectoryByType(cacheType);
		// For example root "/cache", catalog "c", server "s", cube "q" and an even counter give
		// "/cache/c/s/q/primary/" on Unix.
		path = path + suffix + File.separator;
		return path;
	}
	
	protected String getFileSystemCacheDirectoryByType(CacheTypeEnum cacheType){
		String path = getCacheDirectoryByType(cacheType);				
		// A separator is added only when the root lacks one, so a root with or without a trailing
		// separator yields the same path.
		if(!path.endsWith(File.separator))
		{
			path = path + File.separator;
		}

		// Each name is escaped separately; a null name stays null and is appended as the text
		// "null".
		path = path + replaceInvalidFilenameCharacters(cube.getCatalogName()) + File.separator;
		path = path + replaceInvalidFilenameCharacters(common.getServerName()) + File.separator;
		path = path + replaceInvalidFilenameCharacters(cube.getName()) + File.separator;
		return path;
	}

	private String replaceInvalidFilenameCharacters(String original){
		if(original != null){
			// We need to escape the "_" characters first.
			original = original.replace("_", "__");
			
			for(int i=0; i<replacementTable[0].length; i++)
			{
				original = original.replace(replacementTable[0][i], replacementTable[1][i]);
			} 
		}
		return original;
	}
	
	protected void addCalculatedMember(CalculatedMember cm){
		uniqueNameToCalculatedMember.put(cm.getUniqueName(), cm);
	}
	
	/**
	 * Returns the associated calculated member. This method does a case insensitive match on the 
	 * string value of the member's uniqueName.
	 * 
	 * @param memberUniqueName the unique name of the calculated member
	 */
	protected CalculatedMember getCalculatedMember(String memberUniqueName){
		// Every entry is checked, so if several names differ only by case the last one in map
		// order is returned; a null argument never matches and gives null.
		CalculatedMember result = null;
		Iterator it = uniqueNameToCalculatedMember.keySet().iterator();
		while(it.hasNext()){
			CalculatedMember cm = (CalculatedMember)uniqueNameToCalculatedMember.get(it.next());
			if(cm.getUniqueName().equalsIgnoreCase(memberUniqueName)){
				result = cm;
			}
		}
		return result;
	}
	
	protected SequencedHashMap getCalculatedMembers(){
		// Returns a new map, so adding to or removing from the result leaves the cache's own map
		// unchanged.
		return new SequencedHashMap(uniqueNameToCalculatedMember);
	}
	
	protected ArrayList getCalculations(IDimension d){
		ArrayList result = new ArrayList();
		Iterator it = uniqueNameToCalculatedMember.keySet().iterator();
		while(it.hasNext()){
			CalculatedMember cm = (CalculatedMember)uniqueNameToCalculatedMember.get(it.next());
			// Compared by identity, so only members holding this exact dimension instance are
			// returned; the level and parent overloads below do the same.
			if(cm.getDimension() == d){
				result.add(cm);
			}
		}		
		return result;		
	}
	
	protected ArrayList getCalculations(ILevel l){
		ArrayList result = new ArrayList();
		Iterator it = uniqueNameToCalculatedMember.keySet().iterator();
		while(it.hasNext()){
			CalculatedMember cm = (CalculatedMember)uniqueNameToCalculatedMember.get(it.next());
			if(cm.getLevel() == l){
				result.add(cm);
			}
		}		
		return result;		
	}
	
	protected ArrayList getCalculations(IMember parentMember){
		ArrayList result = new ArrayList();
		Iterator it = uniqueNameToCalculatedMember.keySet().iterator();
		while(it.hasNext()){
			CalculatedMember cm = (CalculatedMember)uniqueNameToCalculatedMember.get(it.next());
			if(cm.getParent() == parentMember){
				result.add(cm);
			}
		}		
		return result;		
	}

	/**
	 * Indicates whether a security manager has been set for the cube.
	 * The security manager could be null.
	 */
	protected boolean isSecurityManagerLoaded(){
		return securityManager != null;
	}
	protected void setSecurityManager(SecurityManagerInterface s){
		securityManager = s;
	}
	protected SecurityManagerInterface getSecurityManager(){
		return securityManager;
	}	
    protected abstract SecurityManagerInterface getSecurityManager(Provider p);
	

    public String getName() {
        return cube.getName();
    }


    
    protected long getNextSessionCalculatedMemberID() {
		// IDs run -1, -2, ... -999: the 999th call returns -999 and leaves the counter at -1000,
		// so the next call throws X01502 with the limit "999".
		if(nextSessionCalculatedMemberID <= -1000){
			throw new MetadataException("X01502", new String[]{getName(), "999"});	//$NON-NLS-1$//$NON-NLS-2$
		}
		return nextSessionCalculatedMemberID--;		
	}
    
    protected Map getNamedSets(){
    	// A copy, so callers cannot change the stored named sets through it.
    	return new SequencedHashMap(uniqueNameToNamedSet);
    }
    
    protected void addNamedSet(NamedSet ns){
    	// Keyed by the set's name, so adding a set with an existing name replaces the earlier one.
    	uniqueNameToNamedSet.put(ns.getName(), ns);
    }

    /** Clear out the resources used by dimensions, tuple storages etc. */
	public void freeElements() {
        OrderedMap dims = dimensions;
        // The field is cleared before the map is emptied, so dimension lookups fail rather than
        // see a partly cleared map.
        dimensions = null;
        if (dims != null) {
        	dims.clear();
        }
        // The current time becomes the new cache timestamp, so any storage created after this uses
        // new file names.
        flushTupleStorage(System.currentTimeMillis());
        
        clearResultSetCache();
	}
		
	public CSCube getCube() {
		return cube;
	}
	
    /**
     * The same AtomicInteger is returned to every caller, so increments made anywhere are shared.
     */
    private AtomicInteger cachedMemberCount = new AtomicInteger(0);
    public AtomicInteger getACachedMemberCount() {
        return cachedMemberCount;
    }

    private  ICacheEngine metadataStorage = null;
	protected ICacheEngine getMetadataStorage() {
		return metadataStorage;
	}
	protected void setMetadataStorage(ICacheEngine cacheEngine) {
		metadataStorage = cacheEngine;
		
	}
	
	
	/**
	 * Never returns normally: each branch wraps the CubeException message and the original
	 * CacheException in a RuntimeException.
	 */
	public static void throwCachePutException(CacheException e, String cube, String dim){
		// File removal failures report only the file name; IO errors add the dimension, and any
		// other kind is reported as an internal member-cache error.
		if(e instanceof CacheException.FileRemovalFailure){
			CubeException cubeEx = new CubeException.DimFileDeleteException(cube,  e.getFilename());
			throw new RuntimeException(cubeEx.getMessage(), e);
		}else if(e instanceof CacheException.FileIOError){
			CubeException cubeEx = new CubeException.DimensionFlushIOException(cube, dim, 
					e.getFilename());
			throw new RuntimeException(cubeEx.getMessage(), e);
		}else{
			CubeException cubeEx = new CubeException.MemberCacheInternalError(cube, dim, e.getFilename(), e.toString());
			throw new RuntimeException(cubeEx.getMessage(), e);
		}
	}
	
	public static void throwCacheGetException(CacheException e, String cube, String dim){
		// Read IO errors become a dimension read exception, and every other kind becomes an
		// internal member-cache error; both are thrown as RuntimeException.
		if(e instanceof CacheException.FileIOError){			
			CubeException cubeEx = new CubeException.DimensionReadIOException(cube, dim,
					e.getFilename(), e.toString());
			throw new RuntimeException(cubeEx.getMessage(), e);
		}else{
			CubeException cubeEx = new CubeException.MemberCacheInternalError(cube, dim, e.getFilename(), e.toString());
			throw new RuntimeException(cubeEx.getMessage(), e);
		}
	}
}
