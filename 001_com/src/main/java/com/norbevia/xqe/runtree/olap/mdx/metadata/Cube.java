package com.norbevia.xqe.runtree.olap.mdx.metadata;

import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.CacheMetricsTracker;
import com.norbevia.xqe.cache.ICacheEngine;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.ICatalog;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.INamedSet;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.IVariable;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.Metadata;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.LevelCombinationsManager;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.MemberResolver;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.platform.Environment;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.CombinationsQueriedTupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorage;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.FileUtil;
import com.norbevia.xqe.util.OrderedMap;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.SequencedHashMap;

/**
 * Cube is the abstract base class of all provider specific cube classes.
 */
public abstract class Cube extends Metadata implements ICube {

	private static final String MEMBER_SEARCH_RESULT    = "Member search result = ";
    private static final BeanPropertySupport   BEAN_PROPERTY_SUPPORT = new BeanPropertySupport(Cube.class);
    private static final String TRUE = "true";

    /**
     * -1 means the cache is never flushed. It is also the default cache update interval.
     */
    public static final int CUBE_CACHEUPDATE_NEVERFLUSH = -1;
    /**
     * 0 means results are never cached.
     */
    public static final int CUBE_CACHEUPDATE_NEVERCACHE = 0;

	private static final int MEMBER_ID_NEGATIVE_1000000 = -1000000 ;
	private static final int NUMBER_999999 = 999999 ;

    /**
     * Locks the engine. Does nothing by default.
     */
    public void lock(){
    }
   
    /**
     * Unlocks the engine. Does nothing by default.
     */
    public void unlock(){
    }	

	/**
	 * @return boolean tells if the client cube propagates nulls; false by default
	 */
	public boolean getPropagateNulls(){
		return false;
	}
    
    /**
     * Use this method to flush cube immediately
     */
    public synchronized void flushCube(long newCacheTimestamp) {
    }

    protected OrderedMap<IDimension> dimensions ;

    /**
      Used by query engine to determine if results should use cache for a particular
      Tuple List.
     */
    private HashMap<String, Hashtable<String, Object>> measureQueryCache;
    private int queryCount;

    /**
     * Used to identify this cube against the metadata catalog.
     */
    private String catalogName;

    /* Tuple storage metrics */
    private CacheMetricsTracker tupleStorageMetrics;

	private AtomicBoolean temporaryTupleStorageInitialized = new AtomicBoolean(false); 
	private AtomicBoolean nullTupleStorageInitialized = new AtomicBoolean(false); 
	private TupleStorage temporaryTupleStorage;
	private TupleStorage nullTupleStorage;

    /**
     * The cache engine used to persist the Metadata information for the Cube
     */
    private ICacheEngine metadataStorage  =  null;


	
	private AtomicInteger nextSessionCalculatedMemberID  = new AtomicInteger();

    /**
     * Manages the level combinations for the cube.
     */
    private LevelCombinationsManager levelCombinationsManager;

    /*
      The interval at which the cache should be flushed.
     */
    private long cacheUpdateInterval = CUBE_CACHEUPDATE_NEVERFLUSH;

    /**
     * The time stamp of the last cache reset.
     */
    private long cacheTimestamp = System.currentTimeMillis();
    
    /**
     * The time stamp of the cube.
     */
    private long timestamp;

    
    private AtomicLong initializeTimeStamp = new AtomicLong(0);
    
    private SecurityManagerInterface securityManager;   

    /**  A map of all the named sets known to this cube. Uniqueness is preserved. */
    private SequencedHashMap uniqueNameToNamedSet;
    
    private MemberResolver memberResolver;

    /** Used to mark that we have already tried and failed to load a security manager for this cube. */
    private boolean checkedForSecurityManager=false;
    
    /**
     * Sets how the single axis queries are treated (ex: true). 
     * Always returns true if the ignore single axis query is set (ex: 'true').
     */
    private Boolean ignoreSingleAxisQueries;
    
    private static HashMap<String, Provider> cubeClassToProvider = new HashMap<String, Provider>();

    protected DateTimeValue schemaUpdatedDate = null;
    protected DateTimeValue dataUpdatedDate = null;
    protected DateTimeValue createdDate = null;
    /**
     * The Schema Name of the cube
     */
    protected String schemaName = null;
    protected IMeasure defaultMeasure = null;

    /** Logger to use to report internal errors */
	private static XQELogger  mErrorLogger   = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

    /**
     * Returns the cube name enclosed in [] as is standard in MDX.
     *
     * @return the unique name of the cube
     */
    public String getUniqueName() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("[");
        String name = getName();
        buffer.append(name);
        buffer.append("]");
        return buffer.toString();
    }

    public Object getParent() {    		 
        return null;
    } 

    public DateTimeValue getCreatedDate() {
		return createdDate;
	}

    public void setCreatedDate(DateTimeValue theDate) {
    	createdDate = theDate;
    }
    
	public DateTimeValue getUpdatedDate() {
		return dataUpdatedDate;
	}
	
    public final MetadataType getObjectType() {
        return MetadataType.CUBE;
    }

	public void setUpdatedDate(DateTimeValue theDate) {
		dataUpdatedDate = theDate;
	}
	
	public boolean ignoreSingleAxisQueries() {	
		// Lazily determine if single axis runs result in error or not, cache it for this cube
		if (ignoreSingleAxisQueries == null) {
			// Check both environment variables
			String ignoreSingleAxisQuery = Environment.getEnvironmentVariable("ignoreSingleAxisQuery");
			String ignoreSingleAxisQuery2 = Environment.getEnvironmentVariable("DigitalAspects/IgnoreSingleAxisQuery");

			ignoreSingleAxisQueries = (ignoreSingleAxisQuery != null && ignoreSingleAxisQuery.equals(TRUE)) ||
									  (ignoreSingleAxisQuery2 != null && ignoreSingleAxisQuery2.equals(TRUE));
		}
		return ignoreSingleAxisQueries;
	}

	public void setTimestamp(long timeStamp) {
		timestamp = timeStamp;
	}

    /**
     * Returns true if this cube has a SecurityManager installed.
     * @return
     */
    public boolean isSecurityManagerLoaded() {
    	return (securityManager != null);
    }

    /**
     *
     * @return A Map of NamedSet key is the Name, value is the NamedSet
     */
    public Map<String, INamedSet> getNamedSets() {
            // Returns a copy, so callers can change the returned map without touching this cube's
            // named sets, and insertion order is kept.
            return new SequencedHashMap(uniqueNameToNamedSet);
    }
    public Map getCalculatedMembers() {
            // Always a new empty map, so nothing put into it is kept.
            return new SequencedHashMap();
    }

    public void addNamedSet(INamedSet ns) {
        // Named sets are keyed by name; adding a set with an existing name replaces the earlier
        // one while keeping its position.
        uniqueNameToNamedSet.put(ns.getName(),ns);
    }

    public void createMemberResolver(Provider provider){
    	memberResolver = new MemberResolver(provider, this);
    }
    
    public MemberResolver getMemberResolver(){
    	return memberResolver;
    }

    public void clearMemberResolver(){
    	memberResolver = null;
    }
    
    public SecurityManagerInterface getSecurityManager() {
    	return securityManager;
    }
    
    /**
     * Returns the SecurityManager for this cube. No security manager is loaded here;
     * the first call only marks that the check has been made.
	 * @param provider
	 * @return The SecurityManager implementation or null
	 */
    public SecurityManagerInterface getSecurityManager(Provider provider) {
    	// No manager is loaded here. The first call only sets the checked flag, and the method
    	// returns whatever was installed through setSecurityManager, possibly null.
    	if (!checkedForSecurityManager() && !isSecurityManagerLoaded()) {
    		setCheckedForSecurityManager(true);
    	}
		return securityManager;
    }

    public void setSecurityManager(SecurityManagerInterface securityMgr) {
    	securityManager = securityMgr;
    }

     /**
     * Return the Cube cacheTimestamp.
     * Actually, this is a timestamp.
     *
     * @return
     */
    public long getCacheTimestamp() {
		return cacheTimestamp;
	}

    /**
     * The cacheTimestamp of this cube
     * @param cacheTimeStamp the cacheTimestamp to set
     */
	public void setCacheTimestamp(long cacheTimeStamp) {
		this.cacheTimestamp = cacheTimeStamp;
	}

	/**
	 * Returns the cacheUpdateInterval of this cube.
	 * @return the CacheUpdateInterval of the cube
	 */
    public long getCacheUpdateInterval() {
		return cacheUpdateInterval;
	}

    /**
     * Sets the cache update interval for this cube
     * @param cacheUpdateInterv the CacheUpdateInterval of the cube
     */
	public void setCacheUpdateInterval(long cacheUpdateInterv) {
		this.cacheUpdateInterval = cacheUpdateInterv;
	}

    public int getQueryCount() {
        return queryCount;
    }

    public void incrementQueryCount() {
        // This increment is not atomic; concurrent callers can lose counts.
        queryCount++;
    }

    public HashMap<String, Hashtable<String, Object>> getMeasureQueryCache() {
        return measureQueryCache;
    }

    public String getCatalogName() {
        return catalogName;
    }

    /**
     * Return the timestamp on the cube
     * @return timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }

	/**
	 * Initialization method. Records the initialization time stamp if the cube
	 * has not been initialized yet.
	 */
	public void initialize() throws ProviderException {
		// Only the first call stamps the time; the field stays 0 until then, and isInitialized
		// tests for that value. setInitializedTimeStamp can overwrite it, and setting 0 makes the
		// cube read as not initialized again.
		if (!isInitialized()) {
			this.initializeTimeStamp.set(System.currentTimeMillis());
		}
	}

	/**
	 * Returns true if an initialization time stamp has been set.
	 *
	 * @return
	 */
	public boolean isInitialized() {
		return (this.initializeTimeStamp.get() != 0);
	}

	public  long getinitializeTimestamp() {
		return this.initializeTimeStamp.get();
	}

    /**
     * Print the contents of an MDX query cache.
     * 
     */
    public void printMeasureQueryCache() {
        // Fails with NullPointerException once the cube was created, as the map is built in the
        // constructor and is never null afterwards.
        Set<String> set = measureQueryCache.keySet();
        Iterator<String> it = set.iterator();

        XQEDebugLog.out.println("Measure cache :");
        while (it.hasNext()) {
            String s = it.next();
            XQEDebugLog.out.println("\tTuple :" + s + ", value :" + measureQueryCache.get(s));
        }
    }

    public void setMeasureQueryCache(String measureName, Hashtable<String, Object> h) {
        measureQueryCache.put(measureName, h);
    }

    /**
     * The named-set map and the measure cache must be created here, because the accessors use them
     * without null checks.
     */
    protected Cube(String n, String catName, long timeStamp) throws ProviderException {
        super(n);

        timestamp = timeStamp;
        catalogName = catName;
        measureQueryCache = new HashMap<String, Hashtable<String, Object>>();

        dimensions = new OrderedMap<IDimension>();

        // This overwrites the timestamp set in the field initializer, so the cache timestamp
        // reflects when the constructor ran.
        cacheTimestamp = System.currentTimeMillis();
        tupleStorageMetrics = null;

        uniqueNameToNamedSet = new SequencedHashMap();
        
        resetSessionCalculatedMemberIDCounter();
    }
    
    protected void createCubeDirectory() throws ProviderException {
    	File f = new File(getCubePath());
    	boolean valid = true;
    	if (!f.exists()) {
    		// The second exists check covers another thread or process creating the directory
    		// between the first check and mkdirs.
    		if (!f.mkdirs() && !f.exists()) {
    			valid = false;
    		}
    	}
    	
    	if(valid==false){
    		// Error X01500 is given the path and the cube name as one joined argument.
    		throw new ProviderException("X01500", new String[]{getCubePath()+", "+getName()});
    	}
    }
    
    public String getCubePath() {
    	// Layout is <xqe temp dir>/tupleStorage/<cube name made a Java identifier>/; the path
    	// always ends with a separator so names can be appended.
    	StringBuilder sb = new StringBuilder(getStoragePath());
    	sb.append(FileUtil.makeJavaIdentifier(name));
    	sb.append(File.separator);
    	return sb.toString();
    }
    
    public static String getStoragePath() {
		XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		String tempDirectory = configuration.getXqeTempDirectory();
		StringBuilder strBuf = new StringBuilder(tempDirectory);
        strBuf.append(File.separator);
        strBuf.append("tupleStorage");
        strBuf.append(File.separator);
        return strBuf.toString();
    }

    public String getAggregationPath() {
    	// Aggregations are kept in a subdirectory named after the cube timestamp, so each
    	// timestamp gets its own directory.
    	return getCubePath()+timestamp+File.separator;
    }
    
    /**
     * Return the tuple storage metrics.
     * 
     * @return
     */
    public CacheMetricsTracker getTupleStorageMetrics() {
        return tupleStorageMetrics;
    }

    /**
     * Return the block tuple storage for the Cube Object.
     * The getter should not do any processing; null by default.
     * 
     * @return
     */
    public IBlockTupleStorage getBlockTupleStorage(){
    	return null;
    }
    
    /**
     * Return the metadata storage element.
     * @return
     */
    public ICacheEngine getMetadataStorage() {
        return metadataStorage;
    }

    /**
     * Set the metadataStorage
     * 
     * @param cacheEngine
     */
    public void setMetadataStorage(ICacheEngine cacheEngine) {
        metadataStorage = cacheEngine;
    }
  
	protected abstract IBlockTupleStorage createBlockTupleStorage() throws ProviderException;

    protected void setDefaultProperties() {
        setProperty("description", "");
    }

    /**
     * Gets the level combinations manager for the cube.
     */
    public LevelCombinationsManager getLevelCombinationsManager() {
        // Created lazily on first use; there is no lock, so concurrent first calls can each build
        // a manager.
        if (levelCombinationsManager == null) {
            levelCombinationsManager = new LevelCombinationsManager(this);
        }
        return levelCombinationsManager;
    }
    
    /**
     * Add a measures dimension to the cube.
     **/
    public abstract void addMeasuresDimension() throws ProviderException;

    /**
     * Returns an array of measures for the cube.
     * @throws MetadataException 
     **/
    public IMember[] getMeasures() throws MetadataException {
        // Throws X01501 when there is no dimension named "Measures". The measures are read from
        // level 0 of that dimension.
        IMember[] result = new IMember[]{};
        IDimension dim = getMeasuresDimension();
        if (dim == null) 
            throw new MetadataException("X01501", new String[]{getName()});

        // The measures are the members of the first level of the dimensions
        // hierarchy.
        ILevel measuresLevel = dim.getLevel(0);
        result = measuresLevel.getMembers().toArray(new IMember[]{});
        return result;
    }

    /**
     *  retrieve the measures dimension.
     **/

    protected IDimension getMeasuresDimension() {
        // The lookup uses the literal name "Measures", unlike getMeasureDimension, which checks
        // each dimension's isMeasuresDimension flag.
        IDimension dim = getDimension("Measures");
        return dim;
    }

    /**
     * Get a measure of the cube by name.
     * @throws MetadataException
     */
    public abstract IMember getMeasure(String measureName) throws MetadataException ;

    /**
     * Get a particular dimension of the cube by name.
     * @param dimName
     * @return IDimension
     */
    public IDimension getDimension(String dimName) {
        return dimensions.get(dimName);
    }

    /**
     * Gets a lit of all the hierarchies belonging to the Cube. 
     * Depending on the provider it might return the first hierarchy of the dimensions or all 
     * the hierarchies belonging to the dimensions.
     * 
     */
    public List<IHierarchy> getHierarchies()
    {
    	return getHierarchies(multipleHierarchySupport());
    }
    
	/**
	* Create a list of the drivers for this query.  This is done by specifying
	* a set of default hierarchies (those that apply for the dimensions in the query).
	* If a non-default hierarchy is in use, it MUST be of the same dimension as one
	* of the Default hierarchies.
	* A search is done for this list of default hierarchies, and the list of drivers
	* is constructed.
	*
	* @param defaultHierarchy
	* @return Array of hierarchy objects from Tuple, based on list of default hierarchies from query.
	**/
	public List<IHierarchy>  getHierarchies(List<IHierarchy> defaultHierarchy) {
		boolean mhSupport = multipleHierarchySupport();
		List<IHierarchy> hierarchies = getHierarchies(mhSupport);
		
		if (mhSupport)
		{
			return hierarchies;
		}
		
		// Without multiple hierarchy support there is one default hierarchy per dimension, in
		// dimension order. Each one is swapped for the query hierarchy of the same dimension,
		// matched by identity, so the result keeps one entry per dimension in cube order.
		IHierarchy[] cubeHierachies = hierarchies.toArray(new IHierarchy[]{});
		// We now need to remove all the hierarchies and add hierarchies from the query.
		hierarchies.clear();
		
		int hierIdx = 0;
		for (IHierarchy cubeHierarchy:cubeHierachies)
		{
			// If several query hierarchies share a dimension, only the first one listed is used.
			for (IHierarchy queryHierarchy:defaultHierarchy)
			{
				if ( cubeHierarchy.getDimension() == queryHierarchy.getDimension())
				{
					cubeHierachies[hierIdx] = queryHierarchy;
					break;
				}
			}
			hierarchies.add(cubeHierachies[hierIdx]);
			hierIdx++;
		}	
		return hierarchies;
	}


	/**
	 * Gets a list of all the hiearachies belonging to the cube.
	 */
	public List<IHierarchy> getHierarchies(boolean allHierarchies) { 
		OrderedMap<IHierarchy> dimHierarchies = new OrderedMap<IHierarchy>();

		List<IDimension> dims = getDimensions();
		for (int dimIdx = 0; dimIdx < dims.size(); dimIdx++) {
			IDimension dim = dims.get(dimIdx);
			// With all hierarchies, each dimension adds every hierarchy in index order; otherwise
			// it adds only its default hierarchy.
			if (allHierarchies){
				for (int hierIdx = 0; hierIdx < dim.getHierarchyCount(); hierIdx++) {
					dimHierarchies.add(dim.getHierarchy(hierIdx));
				}
			}else{
				dimHierarchies.add(dim.getDefaultHierarchy());
			}
		}
		return dimHierarchies.toArrayList();
	}

    /**
     * Get a particular hierarchy within the cube by name.
     */
    public IHierarchy getHierarchy(String hierName) {
        IHierarchy result = null;
        List<IDimension> dims = getDimensions();
        int i = 0;
        // Dimensions are scanned in order until one returns a non-null hierarchy for the name, so
        // the first dimension owning that name wins.
        while (i < dims.size() && result == null) {
            IDimension dim = dims.get(i);
            result = dim.getHierarchy(hierName);
            i++;
        }
        return result;
    }

    /**
     * Method to get the default hierarchy of the measures dimension.
     */

    public IHierarchy getMeasuresHierarchy() {
        List<IDimension> cubeDimensions = getDimensions();
        for(int i=0;i<cubeDimensions.size();i++ ){
            // Every dimension is cast to Dimension, so an IDimension of any other class here
            // throws ClassCastException.
            if(((Dimension)cubeDimensions.get(i)).isMeasuresDimension())
                return ((Dimension)cubeDimensions.get(i)).getDefaultHierarchy();
        }

        return null;
    }


    /**
     * Get a particular dimension of the cube by position.
     */
    public IDimension getDimension(int index) {
        return dimensions.get(index);
    }

    /**
     * Get a particular dimension of the cube by type.
     */
    public IDimension getDimension(DimensionTypeEnum dimType) {
        IDimension dim;
        IDimension dimension = null;
        // Returns the first dimension of the requested type, or null if none match.
        for (int i = 0; i < dimensions.size(); i++) {
            dim = dimensions.get(i);
            if (dim.getType() == dimType) {
                dimension = dim;
                break;
            }
        }
        return dimension;
    }

    /**
     * @return A list of all the dimensions in a cube.
     */
    public List<IDimension> getDimensions() {
        return dimensions.toArrayList();
    }

    public Object[] getDimensionsToArray(Object[] o) {
        return dimensions.toArray(o);

    }

    /**
     * Get the index of a particular dimension
     */
    public int getDimensionIndex(IDimension d) {
        return dimensions.indexOf(d);
    }

    /**
     * Get the number of dimensions in the cube
     */
    public int getDimensionCount() {
        return dimensions.size();
    }

    /**
     * Add a dimension to the cube.
     * @param dim  A <code>Dimension</code> value
     */
    public void addDimension(IDimension dim) {
        dimensions.put(dim);
    }

    public void flushDimensions() {
        // Replaces the map rather than clearing it, so lists already taken from getDimensions keep
        // the old dimensions.
        dimensions = new OrderedMap<IDimension>();
    }

    /**
    * Return the time dimension.
    *
    */

    public IDimension getTimeDimension() {
        IDimension result = null;
        int i = 0;
        // The do-while reads dimension 0 before checking the count, so a cube with no dimensions
        // fails here instead of returning null.
        do {
            IDimension dim = getDimension(i);
            if (dim.isTimeDimension()) result = dim;
            i++;
        } while (i < getDimensionCount() && result == null);

        return result;
    }

    /**
     * Return true if the cube has a Time Dimension.
     *
     * @return A <code>boolean</code> value
     */
    public boolean hasTimeDimension() {
        return (getTimeDimension() != null);
    }

    /**
     * Resolves a provider specific root member; null by default.
     */
    
    public IMember resolveProviderSpecificRootMember(Dimension dim, String memberNamePart) throws MetadataException {
    	return null;
    }

    public IMember findMember(String memberNamePart) throws MetadataException {
        IMember result = null;

        if ((memberNamePart == null) || memberNamePart.isEmpty()) {
        	return null;
        }

        List<IDimension> dimsList = getDimensions();
        Dimension[] dims = dimsList.toArray(new Dimension[]{});
        // Remove excessive spaces when looking for a member/dimension.
        if (memberNamePart.length() <= 0 || memberNamePart.trim().length() != 0) {
            memberNamePart = memberNamePart.trim();
        }

        int i = 0;
        // Dimensions are searched in cube order and the first match wins, so the same member name
        // in a later dimension is never found.
        while (result == null && i < dims.length) {
            result = dims[i].findMember(memberNamePart);
            i++;
        }
        XQEDebugLog.out.println(MEMBER_SEARCH_RESULT + result);
        return result;
    }
    
    public IMember findMemberOfHierarchy(String memberNamePart,IHierarchy hierarchy) throws MetadataException {
        IMember result = null;

        if ((memberNamePart == null) || memberNamePart.isEmpty()) {
        	return null;
        }

        List<IDimension> dimsList = getDimensions();
        Dimension[] dims = dimsList.toArray(new Dimension[]{});
        // Remove excessive spaces when looking for a member/dimension.
        if (memberNamePart.length() <= 0 || memberNamePart.trim().length() != 0) {
            memberNamePart = memberNamePart.trim();
        }

        // Only dimensions whose hierarchy list holds the given hierarchy are searched, but the
        // match is made at the dimension level, so the member can come from any hierarchy of that
        // dimension.
        for (int i=0; result == null && i < dims.length; i++) {
        	if ((dims[i].getHierarchies() != null) && (dims[i].getHierarchies().contains(hierarchy))) {
	            result = dims[i].findMember(memberNamePart);
        	}
        }
        XQEDebugLog.out.println(MEMBER_SEARCH_RESULT + result);
        return result;
    }

    /**
     * Query whether we have tried and failed to load a SecurityManager for this cube.
     */
    public boolean checkedForSecurityManager() {
    	return this.checkedForSecurityManager;
    }

    /**
     * Mark whether we have tried and failed to load a SecurityManager for this cube.
     */
    public void setCheckedForSecurityManager(boolean checkedForSecurityMgr) {
    	this.checkedForSecurityManager=checkedForSecurityMgr;
    }
    
    /**
     * Setup the default properties for the cube.
     */
    public synchronized void initialise() {
        setDefaultProperties();
    }

    public ICatalog getCatalog() {
        return null;
    }

	public String getSchemaName() {
		return schemaName;
	}

	public void setSchemaName(String theSchemaName) {
		 schemaName = theSchemaName;		
	}	
	
	public DateTimeValue getSchemaUpdatedDate() {
		return schemaUpdatedDate;
	}

	public void setSchemaUpdatedDate(DateTimeValue theSchemaUpdatedDate) {
		schemaUpdatedDate = theSchemaUpdatedDate;		
	}

	/*
	 * The default measure of the cube.
	 */
	public IMeasure getDefaultMeasure() {
		return defaultMeasure;
	}

	public void setDefaultMeasure(IMeasure theDefaultMeasure) {
		this.defaultMeasure = theDefaultMeasure;
	}

	public CubeSuppressionTypeEnum getSuppressionType() {
		return CubeSuppressionTypeEnum.NULL;
	}
	
	public com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryStrategy getQueryStrategy() {
		QueryStrategy qs = null;	
		
		// The lookup, reflective creation and caching of a provider all happen under one lock on
		// the static map, so two cubes of the same class never create two providers at once.
		synchronized(cubeClassToProvider){
			// Create Provider classname based on a naming convention
			String cubeClassName = this.getClass().getName();
			String className = cubeClassName;		
			Provider p = cubeClassToProvider.get(cubeClassName);					
			
			// A cached provider is reused for every cube of the same concrete class, keyed by the
			// full cube class name.
			if(p!=null){
				return p.getQueryStrategy();
			}			
			
			// The provider class name is the cube's full class name up to its last "Cube", plus
			// "Provider"; for example "a.b.EssCubeImpl" gives "a.b.EssProvider". A name holding
			// no "Cube" is kept whole before "Provider" is appended.
			int cubeIdx = className.lastIndexOf("Cube");
			if (cubeIdx >= 0) {
				className = className.substring(0, cubeIdx);
			}
			className += "Provider";
			
			try {
				Class cl = Class.forName(className);		
				try {
					Object inst = cl.newInstance();		
					// Only an instance that is a Provider is cached; otherwise the method returns
					// null and a later call tries the reflective creation again.
					if (inst instanceof Provider) {
						p = (Provider) inst;	
						cubeClassToProvider.put(cubeClassName, p);
						qs = p.getQueryStrategy();			
					}
					
				} catch (Exception e) {
					mErrorLogger.log(e);
				}
			} catch (ClassNotFoundException e1) {
				mErrorLogger.log(e1);			
			}
			
			return qs;
		}		
	}

	public BeanPropertySupport getBeanPropertySupport() {
		return BEAN_PROPERTY_SUPPORT;
	}

	public INamespace getNamespace() {
		return null;
	}

	public IModelDataSource getModelDataSource() {
		return null;
	}

	public long getNextSessionCalculatedMemberID() {
		// Ids run downward from -1, so at most 999999 session calculated members can be handed out
		// before the count is reset; the one that would reach -1000000 is refused. The check and
		// the decrement are separate steps, so two threads racing at the limit can both pass it.
		if (nextSessionCalculatedMemberID.get() <= MEMBER_ID_NEGATIVE_1000000) {
			throw new MetadataException("X01502", new String[]{getName(), "999999"});
		}
		
		// The first call returns -2, because the counter starts at -1 and is decremented before it
		// is returned.
		return (long) nextSessionCalculatedMemberID.decrementAndGet();
	}

	private AtomicInteger queryId = new AtomicInteger(0);
	
	/**
	 * Returns the next query id, to be used for temporary indexing.
	 * @return
	 */
	public int getNextQueryId() {		
		// An int never exceeds Integer.MAX_VALUE, so this resets only once the counter equals it.
		// The id MAX_VALUE itself is never returned; after MAX_VALUE - 1 is handed out the counter
		// is replaced and numbering starts again at 0.
		if (queryId.get() >= Integer.MAX_VALUE) {
			queryId = new AtomicInteger(0);
		}
		return queryId.getAndIncrement();
	}
	
	/**
	 * When storage is closed, the metadata cache is cleared before the cube directory is deleted.
	 * File.delete removes only an empty directory and its result is ignored. All in-memory
	 * metadata is then dropped and the member-id counter is reset.
	 */
	protected void close(boolean closeStorage) throws CacheException {
		if (closeStorage) {
			ICacheEngine cacheEngine = getMetadataStorage();
			
			if (cacheEngine != null) {
				cacheEngine.clear();
			}
            // Delete the cube directory
            File f = new File(getCubePath());
            f.delete();   
		}		
		
        defaultMeasure = null;
		dimensions.clear();
		levelCombinationsManager = null;
		measureQueryCache.clear();
		securityManager = null;
		uniqueNameToNamedSet.clear();
		metadataStorage = null;
		// childMetadataObjects and implementationObject are fields inherited from Metadata.
		childMetadataObjects = null;
        implementationObject = null;

        resetSessionCalculatedMemberIDCounter();
	}
	
	/**
	* This is used to reset the counter while flush cache on unloading cube.
	*/
	public void resetSessionCalculatedMemberIDCounter() {
		// Setting -1 restarts the id sequence; the next id handed out is -2.
		nextSessionCalculatedMemberID.set(-1);
	}
	
	public void close() throws CacheException {
        close(true);
	}
	
	public boolean isProviderSpecificProperty(String propertyName) {
		return false;
	}
	
	private boolean removeNonExistentTuples = false;
	
	/**
	 * Enables removal of non existent tuples.
	 */
	public void setRemoveNonExistentTuples() {
		removeNonExistentTuples = true;
	}
	
	/**
	 * Returns if RemoveNonExistentTuples option is enabled or not.
	 */
	public boolean isRemoveNonExistentTuplesEnabled() {
		return removeNonExistentTuples;
	}

	public void setInitializedTimeStamp(long timeStamp) {
		initializeTimeStamp.set(timeStamp);
	}

	public boolean isMemberAnAttribute(String memberName, ILevel level) {
		return false;
	}

	public String getAttributeUniqueName(String propertyName, ILevel level) {
		return null;
	}

	public HashMap<String, Object> getAttributeValuesForMembers(String propertyName,
			IMember[] mArray) {
		return null;
	}

	public boolean isMemberNameSupported(String propertyName) {
		return false;
	}

	public boolean supportAttributeDimensionProperties() {
		return false;
	}

	public boolean isAttributeDimensionMember(IDimension dim) throws MetadataException {
		return false;
	}

	public IMember getDummyMember(IHierarchy hierarchy) {
		return null;
	}

	public boolean isOfTypeAggregateUnknown(AggregateTypeEnum memberAggrType) {
		return false;
	}

	public boolean isProviderEssbase() {
		return false;
	}

	public boolean isDummyMember(IMember mem) {
		return false;
	}

	public int getMemberIndex(IMember member) {
		return -1;
	}

	public IDimension getMeasureDimension() {
		List<IDimension> dimension = this.getDimensions();
		if (dimension == null) {
			return null;
		}
		int dimCnt = dimension.size();
		for (int i = 0; i < dimCnt; i++) {
			IDimension dim = dimension.get(i);
			if (dim.isMeasuresDimension()) {
				return dim;
			}
		}
		return null;
	}
	
	/**
	 * Creates the storage of the values fetched for this cube; a provider without one returns
	 * null.
	 */
	protected TupleStorage createTupleStorage() throws ProviderException {
		return null;
	}

	/**
	 * The storage of the values fetched for this cube, created on first use and again after
	 * forceRecreateTupleStorage.
	 */
	public TupleStorage getTemporaryTupleStorage() {
		synchronized (temporaryTupleStorageInitialized) {
			if (!temporaryTupleStorageInitialized.get()) {
				try {
					temporaryTupleStorage = createTupleStorage();
				} catch (ProviderException e) {
					throw new XQERuntimeException(e);
				}
				temporaryTupleStorageInitialized.set(true);
			}
			return temporaryTupleStorage;
		}
	}

	/**
	 * The storage recording which tuple combinations were queried and found empty, created on
	 * first use and again after forceRecreateTupleStorage.
	 */
	public TupleStorage getNullTupleStorage() {
		synchronized (nullTupleStorageInitialized) {
			if (!nullTupleStorageInitialized.get()) {
				nullTupleStorage = new CombinationsQueriedTupleStorage();
				nullTupleStorageInitialized.set(true);
			}
			return nullTupleStorage;
		}
	}

	/**
	 * Marks the temporary and null tuple storages as not initialized so that
	 * they get recreated.
	 */
	public void forceRecreateTupleStorage() {
		// Only the flags are reset; storages already created are not closed here.
		temporaryTupleStorageInitialized.set(false); 
		nullTupleStorageInitialized.set(false);
	}

	public IMember getExistingMemberFromId(IDimension dimension, int memberId) {
		return null;
	}
	
	public boolean multipleHierarchySupport() {
		return false;
	}
	
	/**
	 * Returns the replacement variables; null by default.
	 * @return list of IVariables
	 * @see IVariable
	 */
	public List<IVariable> getVariables() {
		return null;
	}

	public IDimension queryDimension(String dimensionUName) {
		return null;
	}

	public boolean hasSAPReplacementVariable()
	{
		return false;
	}
	
	public boolean isReplacementVariableUsed(IDimension dimension)
	{
		return false;
	}
}
