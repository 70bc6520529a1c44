/*
 * Presents several ROLAP source cubes, named by sourceCubeRef elements in the schema's virtual
 * cube XML, as one cube. Construction and each start resolve those names through the cube manager
 * into a positional array, and each resolved source records this cube as a dependent. Dimensions
 * are merged by grouping the source dimensions under an output name, with one slot per source cube
 * position; each group becomes either a shared dimension or a ROLAPVirtualDimension. Starting
 * needs running source cubes, and reserves them while it checks their compatibility, builds the
 * configuration and rebuilds the member cache. Reserving this cube reserves every source first and
 * releases what it took if any step fails, and JMX tables report the direct and the stopped
 * transitive sources.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual;

import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.cache.ICacheableObject;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.query.engine.QueryEnvironmentHelper;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MemberProxy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MetadataCacheKey;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPAbstractHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPCalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPProvider;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPVirtualNamedSet;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ShareableROLAPDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPVirtualCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPAccessAccountManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPBaseCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeAction;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeNameWrapper;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeReservation;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeStateEnum;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPCacheBase;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPCacheEngine;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPCacheManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPCubeSoftReservation;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPDataCache;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPMemberCache;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPSharedDimensionCache;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPVirtualMemberCache;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaVirtualCube;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.util.AbstractSingleLocaleString;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.LocaleUtility;
import com.norbevia.xqe.util.LocalizedString;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;

import org.dom4j.Element;

/**
 * Every per-source structure here is positional: index i in mSourceCubes, mSourceCubeNames,
 * mMemberKeyNames and the per-dimension arrays all refer to the same source cube.
 */
public class ROLAPVirtualCube extends ROLAPCube implements IROLAPVirtualCube
{

	/**
	 * Attribute read from a virtual dimension model reference; when it is present and not "true"
	 * (case-insensitive, per Boolean.valueOf), the shared member cache is not used for that
	 * dimension.
	 */
	private static final String LEVERAGESHAREDMEMBERCACHE_ATTR = "leverageSharedMemberCache";
	/**
	 * One slot per entry of mSourceCubeNames, in the same order; a slot is null while the cube
	 * manager has no cube of that name, and addSourceCube can fill it later.
	 */
	private ROLAPCube[] mSourceCubes;
    /**
     * Source cube names in XML order; an exact duplicate makes initSourceCubes throw.
     */
    private ArrayList<String> mSourceCubeNames = new ArrayList<String>();
    /**
     * Unmodifiable copy of the direct source names, read by getSourceCubesMetricValues.
     */
    private List<String> mSourceCubeNamesMetricValue;
    /**
     * Unmodifiable list of all sources reached through nested virtual cubes, built by
     * updateAllSourceCubeMetric and read by getStoppedSourceCubesMetricValues.
     */
    private List<String> mAllSourceCubeNamesMetricValue;
    private ROLAPMetaVirtualCube metaCube;
    /**
     * Set by lock so that repeated lock calls lock the source cubes only once; unlock clears it.
     */
    private boolean locked = false;
    private Date dateCreated;
    /**
     * Member property keys per source position: index 0 gives MEMBER_A_KEY, index 1 MEMBER_B_KEY,
     * and so on.
     */
    private ArrayList<String> mMemberKeyNames = new ArrayList<String>();
    private IROLAPVirtualCubeDef rolapVirtualCubeDef;
    private static final String VIRTUAL_DIMENSION="Virtual Dimension ";
    private static final String BECAUSE_THE_SRC_DIM_FROM_CUBE="because the source dimension from cube ";
    private static final String COULD_NOT_LEVERAGE_SHARED_MEM_CACHE=" could not leverage the shared member cache ";
    /**
     * Takes three arguments in order: virtual dimension name, source cube (printed through its
     * toString), and the reason text.
     */
    private static final String COULD_NOT_LEVERAGE_ERORR_FORMATED_MESSAGE=VIRTUAL_DIMENSION+"%s"+COULD_NOT_LEVERAGE_SHARED_MEM_CACHE+BECAUSE_THE_SRC_DIM_FROM_CUBE+"'%s' %s";

	@Override
	public void lock()
	{
        // Later calls are no-ops until unlock runs; null source slots are skipped.
        if(!locked)
        {
            for (ROLAPCube cube : mSourceCubes)
            {
                if ( cube != null )
                {
                	cube.lock();
                }
            }
            locked = true;
        }
	}
    
    /**
     * Null level gives null; otherwise the cube's unique name joined with the level's unique name.
     */
    protected static String getFullyQualifiedLevelName(ICube cube, ILevel level)
    {
        return getFullyQualifiedUniqueName(cube, level);
    }
    
    
    /**
     * Null hierarchy gives null; otherwise the cube's unique name joined with the hierarchy's
     * unique name.
     */
    protected static String getFullyQualifiedHierarchyName(ICube cube, IHierarchy hierarchy)
    {
        return getFullyQualifiedUniqueName(cube, hierarchy);
    }
    @Override
	public void unlock()
	{
		// Unlocks every non-null source whatever the locked flag holds, then clears the flag.
		for (ROLAPCube cube : mSourceCubes)
        {
            if ( cube != null )
            {
            	cube.unlock();
            }
        }
        locked = false;
	}

	public void loadCalculatedMembers(List<IDimension> dimensions)
	{
	    // Does nothing on a cube that is not running; otherwise validates only the given
	    // dimensions, under a reservation and an internal query environment.
	    if (isRunning())
		{
	        validateCalculatedMembers(dimensions);
		}
	}
	
	/**
	 * Requires the schema set by the superclass constructor to hold a virtual cube with this name,
	 * because initSourceCubes reads its XML.
	 */
	public ROLAPVirtualCube(String n, ROLAPCube.ROLAPCubeInfo cubeInfo)
	{
		super(n, cubeInfo);
        // Creation time returned by getCreateDate.
        dateCreated = new Date();
        initSourceCubes();
        buildJMXCacheDiagnosticInfo();
	}        
	
    /**
     * Compares names ignoring case and returns the first match; null when there is no schema, no
     * virtual cube list or no match.
     */
    private ROLAPMetaVirtualCube getMetaVirtualCube(String cubeName)
    {
        if ( schema != null )
        {
            ROLAPMetaVirtualCube cubes[] = schema.getVirtualCubes();

            if ( cubes != null )
            {
                for (int i = 0; i < cubes.length; i++)
                {
                    ROLAPMetaVirtualCube cube = cubes[i];
                    if (cube.getName().equalsIgnoreCase(cubeName))
                    {
                        return cube;
                    }
                }
            }
        }
        return null;
    }
	/**
	 * Rebuilds every positional list from the XML; it runs again on each start, so cubes
	 * registered with the manager after construction are picked up then.
	 */
	private void initSourceCubes()
	{
		ROLAPMetaVirtualCube metaVirtualCube = getMetaVirtualCube(getName());
		List<Element> sourceCubeRefs = metaVirtualCube.getXmlElement().elements("sourceCubeRef");
        mSourceCubeNames.clear();
		for (Element sourceCubeRef: sourceCubeRefs)
		{
			String name = sourceCubeRef.attributeValue("name");
            // contains is case-sensitive: "Sales" twice throws, but "Sales" and "SALES" are both
            // kept.
            if( mSourceCubeNames.contains(name))
			{
				throw new XQERuntimeException(XQEMessageKeys.ROL_DuplicateSourceObjectRef, new ROLAPCubeNameWrapper(name));
			}
            mSourceCubeNames.add(name);
        }

        // The clone keeps the metric list fixed even when mSourceCubeNames is cleared and refilled
        // on a later call.
        mSourceCubeNamesMetricValue = Collections.unmodifiableList((ArrayList<String>)mSourceCubeNames.clone());

        mSourceCubes = new ROLAPCube[mSourceCubeNames.size()];
        int i = 0;
        for (String name: mSourceCubeNames)
        {
            // May be null when the named cube is not known yet; validateSourceCubeReferences turns
            // such gaps into an error when the cube starts.
            ROLAPCube cube = ROLAPCubeManager.getInstance().getCube(name);
            setSourceCube(i, cube);
            ++i;
        }
        updateAllSourceCubeMetric();
        mMemberKeyNames.clear();
        for(i=0;i<mSourceCubes.length;i++){
        	// Adds 65 to the index to form an uppercase letter: 0 gives 'A', 2 gives 'C'.
        	mMemberKeyNames.add("MEMBER_"+(char)(i+65)+"_KEY");
        }
	}
	
	/**
	 * Walks nested virtual sources depth-first, adding each source after its own sources: a cube
	 * with sources [A, W], where W has sources [B, C], gives [A, B, C, W].
	 */
	public void updateAllSourceCubeMetric()
	{
		ArrayList<String> allSources = new ArrayList<String>();
        this.getAllSources(this, allSources);		
		mAllSourceCubeNamesMetricValue = Collections.unmodifiableList(allSources);
	}
	
    /**
     * Compares ignoring case and replaces every slot whose name matches; a cube that is not listed
     * changes nothing.
     */
    public void addSourceCube(ROLAPCube sourceCube)
    {
        int i = 0;
        for (String name: mSourceCubeNames)
        {
            if ( name.equalsIgnoreCase( sourceCube.getName() ) )
            {
                setSourceCube(i,sourceCube);
            }
            ++i;
        }
    }
    
    /**
     * Also records this cube as a dependent of a non-null source; a null source just clears the
     * slot.
     */
    private void setSourceCube(int index, ROLAPCube sourceCube)
    {
	   mSourceCubes[index] = sourceCube;
	   if(sourceCube!=null)
		   sourceCube.addDependentCube(this);
    }
    
	@Override
	public void init(ROLAPProvider mProvider)
	{
		// The meta cube and the provider must be set first, because
		// initializeVirtualCubeConfiguration reads both.
		this.setMetaCube(getMetaVirtualCube(getName()));
		this.setProvider(mProvider);
	    initializeVirtualCubeConfiguration();
	    
	    // Set display name reference used as the cube caption
        if(getROLAPVirtualCubeDef()!=null)
        {
        	ILocalizedString name = getROLAPVirtualCubeDef().getName();
        	if (name != null)
    		{
        		// The definition's localized name is the one that becomes the namespace name.
        		this.namespace.setLocalizedName(getROLAPVirtualCubeDef().getName());
    		}        
        }
        	
        
	     
        // The description comes from the meta cube's comments, and the member resolver is created
        // last, after the definition exists.
        this.setDescription(this.metaCube.getComments());
        this.createMemberResolver(mProvider);
    }
	
	private void initializeVirtualCubeConfiguration()
	{
		// The definition is built from the virtual cube XML, the provider, the current source cube
		// array and the schema default locale, so mSourceCubes must already be resolved.
		this.rolapVirtualCubeDef = new ROLAPVirtualCubeDef(getMetaCube().getXmlElement(),
											 this.getProvider(),
											 this.mSourceCubes,
											 this.getSchema().getDefaultLocale()
											 );
	    // The superclass initialise runs only after rolapVirtualCubeDef is assigned.
	    super.initialise();
	}
	
	 /**
	  * Null metadata gives null; otherwise the cube's unique name is joined with the metadata's
	  * unique name.
	  */
	 protected static String getFullyQualifiedUniqueName(ICube cube, IMetadata meta)
	    {
		if(meta == null)
		{
		    return null;
		}
		return UniqueNameGenerator.join(cube.getUniqueName(), meta.getUniqueName());
	    }
	 
	 /**
	  * Same join as the overload above, but a unique name is first built from a plain cube name.
	  */
	 protected static String getFullyQualifiedUniqueName(final String cubeName, final IMetadata meta) {
		 //FIXME:  Cache unique cube name strings
		 if(meta == null)
		 {
			 return null;
		 }
		 String cubeUniqueName = UniqueNameGenerator.createUniqueName(cubeName);
		 return UniqueNameGenerator.join(cubeUniqueName, meta.getUniqueName());
	 }
	
 
    
    
    private void initializeConfig()
    {
    	// Needs init to have built the definition; startCubeImpl calls it while the source cubes
    	// are reserved.
    	this.getROLAPVirtualCubeDef().initializeConfig();
    }
	
	/**
	 * Groups source dimensions by output name. With cube 0 holding Time and Product and cube 1
	 * holding Time and Store, the groups are Time [d0, d1], Product [d0, null] and Store [null,
	 * d1], ordered by first appearance unless the merge style is EXPLICIT.
	 */
	public void initialiseDimensions()
	{
        // Source cubes stay reserved while their dimensions are read, and are released in the
        // finally below.
        ROLAPCubeReservation rslt[] = reserveSourceCubes(mSourceCubes);
        try
    	{
            	HashMap<String, IDimension[]> newDimensions = new HashMap<String, IDimension[]>();
            	ArrayList<String> orderedDimNameList = new ArrayList<String>();
            	
            	int cubeIndex = 0;
            	for (ROLAPCube cube: mSourceCubes)
		        {
		        	IDimension dims[] = null ;
		            
		            if(cube != null)
		            {	
		            	// toArray into Dimension[] requires every source dimension to be a
		            	// Dimension instance.
		            	dims = (Dimension[]) cube.getDimensions().toArray(new Dimension[0]);
			            for (IDimension dim: dims)
	                    {
                            String fqName = getFullyQualifiedUniqueName(cube, dim);
                            // Hidden dimensions are keyed by cube-qualified unique name, so the
                            // same dimension can be hidden in one source and kept in another.
                            if( getROLAPVirtualCubeDef().getHiddenDimensions().contains(fqName) )
	                    	{
	                    		continue;
	                    	}
	                    	
                            String outputDimName = dim.getName();
                            // A renaming entry lets differently named source dimensions land in
                            // the same group, or equally named ones stay apart.
                            if( getROLAPVirtualCubeDef().getFqToOutputDimensionName().containsKey(fqName) )
                            {
                            	outputDimName = getROLAPVirtualCubeDef().getFqToOutputDimensionName().get(fqName);
                            }
			               	                    	
	                    	IDimension[] dimArray = newDimensions.get(outputDimName);
	                        if( dimArray == null )
	                        {
	                            // Sized to the number of source cubes so a dimension's slot
	                            // matches its source cube's position; sources lacking it leave
	                            // null.
	                            dimArray = new IDimension[mSourceCubes.length];
	                            newDimensions.put(outputDimName, dimArray);
	                            orderedDimNameList.add(outputDimName);
	                        }
	                        dimArray[cubeIndex] = dim;
	                    }
		            }
	                // Advances for null cubes as well, keeping slots aligned with mSourceCubes.
	                cubeIndex++;
		        }


            	/*
            	 * If we have a pre-defined virtual cube dimension model, then order the dimensions according to the model
            	 */
            	String virtualCubeName = getName();
            	IROLAPVirtualCubeDef virtualCubeDef = getROLAPVirtualCubeDef();
            	// EXPLICIT replaces the first-appearance order with the definition's names;
            	// grouped dimensions the definition does not name are not created.
            	if(virtualCubeDef.getMergeStyle() == ROLAPVirtualCubeDef.MergeStyleEnum.EXPLICIT){
            		// create dimensions in the order of the the ones defined in the virtual cube defn.
            		orderedDimNameList = new ArrayList<String>();
            		List<String> virtualDimensionNames = virtualCubeDef.getVirtualDimensionNames();
            		for(String virtualDimensionName : virtualDimensionNames){
            			IDimension[] sourceDimensions = newDimensions.get(virtualDimensionName);
            			if(isMeasuresDimension(virtualDimensionName,sourceDimensions)){
            				// Inserting at index 0 puts a measures dimension first; with more than
            				// one, the last one listed ends up first.
            				orderedDimNameList.add(0,virtualDimensionName);
            			}else{
            				orderedDimNameList.add(virtualDimensionName);
            			}
            		}
            		// Add INTERNAL Dimensions --  reporting dataitem dims
            		for(String internalDimensionName : ROLAPMemberCache.INTERNAL_DIMENSION_NAMES){
            			// Internal dimension names always follow the defined dimensions.
            			orderedDimNameList.add(internalDimensionName);
            		}
            	}
            
        	for( String dimName : orderedDimNameList)
        	{
        	    IDimension[] dimArray = newDimensions.get(dimName);
        	    // Check if the virtual dimension's source cubes can share a UUID
        	    String inheritedSharedUUID = getInheritedSharedUUID(dimName, dimArray);
        	    // A UUID found while the global disable flag is false reuses a shared dimension;
        	    // any other case builds a ROLAPVirtualDimension from the per-source array.
        	    if(inheritedSharedUUID!=null && !ROLAPSharedDimensionCache.DISABLESHAREDDIMENSIONCACHE){
        	    	ShareableROLAPDimension shareableDim = 
        	    		ROLAPSharedDimensionCache.getInstance().getAndRegisterShareableDimension(this,inheritedSharedUUID);
        	    	this.addDimension(shareableDim);
        	    	// Add Virtual Cube source cube index mapping
        	    	int[] sourceDimensionCubeIndexes = getSourceDimCubeIndexArray(dimArray);
        	    	// The shared dimension can serve several virtual cubes, so the contributing
        	    	// source positions are stored under this cube's name.
        	    	shareableDim.addVirtualCubeSourceCubeIndexes(virtualCubeName, sourceDimensionCubeIndexes);
        	    	// createRelativeTimeMembers may be called here, so the current cube name
        	    	// in ROLAPContext is set to the virtual cube for the duration.
        	    	boolean needToRemoveCubeName = ROLAPContext.setCurrentCubeName(virtualCubeName);
        	    	try{ 	    		
        	    		// Calculated member definitions are looked up by hierarchy name; a
        	    		// hierarchy with no entry is passed null.
        	    		for(IHierarchy hierarchy : shareableDim.getHierarchies()){
        	    			((ROLAPAbstractHierarchy)hierarchy).initializeCalculatedMembers(
        	    					getROLAPVirtualCubeDef().getHierarchyNameToVirtualCalcMemberDefs().get(hierarchy.getName()));
        	    			((ROLAPAbstractHierarchy)hierarchy).createRelativeTimeMembers(this);
        	    		}        	    		
        	    	}finally{
        	    		// The flag returned by setCurrentCubeName is passed back, so a cube name
        	    		// set before this block is left in place.
        	    		ROLAPContext.removeCurrentCubeName(needToRemoveCubeName);
        	    	}
            	   
        	    }else{
        	    	// The per-source array is passed as grouped, nulls included, together with the
        	    	// output name and this cube.
        	    	new ROLAPVirtualDimension(dimArray, dimName, this);
        	    }
            }
    	}
    	finally
    	{
    		// Source reservations are released even if building a dimension throws.
    		unreserveSourceCubes(rslt);
    	}
	}
	

	/**
	 * True when every non-null entry is a measures dimension: [measures, null] gives true,
	 * [measures, Time] false, and an array of nulls true.
	 */
	private static boolean isMeasuresDimension(final String virtualDimensionName, final IDimension[] sourceDimensions) {
		for(IDimension sourceDimension : sourceDimensions){
			if(sourceDimension != null){
				if( !sourceDimension.isMeasuresDimension()){
					return false;
				}
			}
		}
		return true;
	}

	@Override
    public QueryStrategy getQueryStrategy()
    {
        // A new strategy object is created on each call.
        return new ROLAPVirtualQueryStrategy();
    }
            	
    public Date getCreateDate()
    {
        return dateCreated;
    }

    @Override
    protected void startCubeImpl(boolean staticOnly)
    {
        try 
        {   
        	super.startCubeImpl(staticOnly);
		    // Re-resolves the source cubes, then fails with all missing names at once before any
		    // source is started or checked.
		    initSourceCubes();
		    validateSourceCubeReferences();
		    ROLAPCubeManager.getInstance().initCube(this);
		    // In static-only mode each source is forced to start; a failure counts only if that
		    // source is still not running. Otherwise every source must already be running.
		    if( staticOnly )
	        {
	            for (ROLAPCube cube: mSourceCubes)
	            {
	            	try 
	                {
	            		cube.forceStart();
	                } 
	                catch (Exception e) 
	                {
	                    if (!cube.isRunning()) 
	                    {
	                        //the failure is only significant if the source cube did not start
	                        throw new XQERuntimeException(XQEMessageKeys.ROL_StartDependentCubes,e,new ROLAPCubeNameWrapper(getName()), new ROLAPCubeNameWrapper(cube.getName()));
	                    }
	                }
	            }
	        }
		    else
		    {
		    	checkSourceCubesRunning();
		    }
		    
	        // Waits for each source to finish starting; a failure names both this cube and the
	        // source.
	        for (ROLAPCube cube: mSourceCubes)
		    {
		        try
		        {
		        	cube.waitForStart(true);       
		        } 
		        catch (Exception e) 
		        {
		        	throw new XQERuntimeException(XQEMessageKeys.ROL_StartDependentCubes,e,new ROLAPCubeNameWrapper(getName()), new ROLAPCubeNameWrapper(cube.getName()));
		        }
		    }
	        // Derived from the first source's account manager, so at least one source cube is
	        // required.
	        this.mAccountManager = new ROLAPAccessAccountManager(mSourceCubes[0].getAccountManager());
	        mAccountManager.setUpBiBusEnvelope(true);
	        
            ArrayList<ROLAPCubeReservation> reservations = new ArrayList<ROLAPCubeReservation>(); 
            // The environment is torn down in the outer finally even when reservation or
            // validation fails.
            QueryEnvironmentHelper envHelper = setUpExecutionEnvironment(true, true);
            try
            {
                try
                {
                    // If reserving one source fails, the finally below releases those already
                    // added to the list.
                    for (ROLAPCube cube: mSourceCubes)
                    {
                        ROLAPCubeReservation reservation = cube.reserve();
                        reservations.add(reservation);
                    }
                 	// Order matters: the compatibility check runs before the configuration, the
                 	// member cache is built next, and the near-real-time check reads the resulting
                 	// cache settings.
                 	validateSourceCubeCSCompatibilityConfigs();
                 	initializeConfig();
    		        initializeCache(ROLAPCubeAction.START);
    		        validateNRTSourceCubes();
                }
                finally
                {
                	for (ROLAPCubeReservation res: reservations)
    		        {
    		            res.getCube().unreserve(res);
    		        }
                }
            }
            finally
            {
        	envHelper.tearDownEnvironment();
		    }
        } catch (Exception e){
            // Every failure, checked or not, reaches callers as an XQERuntimeException.
            throw XQERuntimeException.wrap(e);
        }
		
    }

    /**
     * Gathers the names of all sources not in RUNNING state into one exception; it relies on the
     * slots being non-null, which validateSourceCubeReferences checks at start.
     */
    private void checkSourceCubesRunning()
    {
        ROLAPCubeNameWrapper cubes = null;
        for (ROLAPCube cube: mSourceCubes)
        {
            if (cube.getState() != ROLAPCubeStateEnum.RUNNING) 
            {
                if (cubes == null) 
                {
                    cubes = new ROLAPCubeNameWrapper();
                }
                cubes.add(cube.getName());
            }
        }
        if (cubes != null) 
        {
            throw new XQERuntimeException(XQEMessageKeys.ROL_StartDependentCubes,new ROLAPCubeNameWrapper(getName()), cubes);
        }
    }
    
    @Override
    protected void unpauseImpl()
    {
    	//Check to be sure our source cubes are running.
    	checkSourceCubesRunning();
    }
    /**
     * With any near-real-time source, directly or through nested virtual cubes, a data cache size
     * above zero or an enabled result set cache throws unless
     * general.allowVirtualCubeCachingWithNRT is true. The message names the first such source.
     */
    private void validateNRTSourceCubes()
    {
        List<ROLAPCube> nrtSourceCubes = getNRTSourceCubes();
        if( nrtSourceCubes.size() > 0 )
        {
            XQEConfiguration xqeConfig = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
            boolean allowVCCachingWithNRT = xqeConfig.getBooleanProperty("general.allowVirtualCubeCachingWithNRT", false);
            if (!allowVCCachingWithNRT)
            {
                if (getConfigMaxDataCacheSize() > 0)
                {
                    throw new XQERuntimeException(XQEMessageKeys.ROL_VirtualCubeDataCacheWithNRTSourceCube, getName(), 
                                                  nrtSourceCubes.get(0).getName(), getConfigMaxDataCacheSize());
                }
                if (getConfigIsDisableResultSetCache() == false)
                {
                    throw new XQERuntimeException(XQEMessageKeys.ROL_VirtualCubeResultSetCacheWithNRTSourceCube, getName(), 
                                                  nrtSourceCubes.get(0).getName());
                }
            }
        }
    }
    
    /**
     * Recurses into virtual sources and casts every other source to ROLAPBaseCube; a source
     * reached by two paths appears twice.
     */
    private List<ROLAPCube> getNRTSourceCubes()
    {
        List<ROLAPCube> nrtSourceCubes = new ArrayList<ROLAPCube>();
        for (ROLAPCube sourceCube: mSourceCubes)
        {
            if (sourceCube.isVirtual())
            {
                nrtSourceCubes.addAll(((ROLAPVirtualCube)sourceCube).getNRTSourceCubes());
            }
            else
            {
                if (((ROLAPBaseCube)sourceCube).isNearRealTime())
                {
                    nrtSourceCubes.add(sourceCube);
                }
            }
        }
        return nrtSourceCubes;
    }
	
    /**
     * Each null slot is reported by the name at the same index, all in one exception.
     */
    private void validateSourceCubeReferences()
    {
        ROLAPCubeNameWrapper cubes = null;
        
        for (int i = 0; i < mSourceCubes.length; ++i) 
        {
            if (mSourceCubes[i] == null) 
            {
                if (cubes == null)
                {
                    cubes = new ROLAPCubeNameWrapper();
                }
                cubes.add(mSourceCubeNames.get(i));
            }
        }
        if (cubes != null) 
        { 
            throw new XQERuntimeException(XQEMessageKeys.ROL_DependentCubesMissing,new ROLAPCubeNameWrapper(getName()), cubes);
        }
    }
    
    /**
     * All sources or none must be compatible: of three sources, one compatible throws, while zero
     * or three pass.
     */
    private void validateSourceCubeCSCompatibilityConfigs()
    {
    	int numCsCompatible = 0;
    	for (ROLAPCube cube : mSourceCubes)
    	{
    		if(cube.isCubingServicesCompatible())
    		{
    			++numCsCompatible;
    		}
    	}
    	
    	if(numCsCompatible != 0 && 
    	   numCsCompatible != mSourceCubes.length )
    	{
    		throw new XQERuntimeException(XQEMessageKeys.ROL_MismatchedSourceCubeCompatibilityModes, 
    									  new ROLAPCubeNameWrapper(getName()));
    	}
    	return;
    }
    
    /**
     * Returns the field's array itself, so writes to it change this cube's sources.
     */
    @Override
    public ROLAPCube[] getSourceCubes()
    {
        return mSourceCubes;
    }
    
    /**
     * Each call replaces the member cache manager, deletes the cache folder stored under this
     * cube's name and rebuilds the member cache.
     */
    public void initializeCache(ROLAPCubeAction action) throws Exception
	{
		{
            mMemberCacheManager = new ROLAPCacheManager<ROLAPMemberCache>(new ROLAPCube.MemberCacheFactory(this));
			ROLAPMemberCache.deleteCacheFolder(getName());
			buildMemberCache();
		}
	}
	
	@Override
	public boolean isVirtual()
	{
		return true;
	}

    /**
     * Constant false, so useVirtualMemberProxy always returns false.
     */
    private final static boolean USEVIRTUALMEMBERPROXY = false;

    /**
     * Determines whether a MemberProxy should be substitued for Virtual Members
     * Differs from the general use of MemberPropxy in that Dimensions are a collection
     * of compatible Members which in themselves have members, children and parents which
     * needs to be resolved dynamically.  Used for dimension where referenced source cubes
     * do not provide compatible dimensions and members.
     *
     * @return the value of USEVIRTUALMEMBERPROXY.
     * 
     */
    public static boolean useVirtualMemberProxy()
    {
        return USEVIRTUALMEMBERPROXY;
    }

    /**
     * Stores one virtual member in the member cache of the current context and returns its key; a
     * failed put is rethrown through throwCachePutException with the cube and dimension names.
     */
    @Override
    public MetadataCacheKey cacheVirtualMemberData( IMember[] members, String memberName, ILevel level, ICacheKey cachedParentMemberKey, String caption )
    {        
        Map<String, Object> virtualMemberProperties = prepareVirtualMemberProperties( memberName, members, caption );

        MetadataCacheKey cachedMemberKey = createKey( level );

        ICacheableObject cachedMemberContent = createCacheObject( cachedMemberKey, virtualMemberProperties, cachedParentMemberKey );
        
        Dimension dimension = (Dimension) level.getDimension();
        // The level's dimension must belong to a ROLAPVirtualCube, or this cast fails.
        ROLAPVirtualCube virtualCube = (ROLAPVirtualCube) dimension.getCube();
        try
        {
            getMemberCacheInContext().getMetadataStorage().cacheMember( cachedMemberContent );
        } 
        catch( CacheException e )
        {
            ROLAPCacheBase.throwCachePutException( e, virtualCube.getName(), dimension.getName() );
        }
        return cachedMemberKey;
    }

    /**
     * Entries in members must line up with source positions, since index i selects the
     * MEMBER_x_KEY name; only MemberProxy entries add a key.
     */
    private Map<String, Object> prepareVirtualMemberProperties( String memberName, 
                                                                IMember[] members, 
                                                                String caption )
    {
        Map<String, Object> properties = new HashMap<String, Object>();
        
        if(memberName!=null && caption!=null)
        {
        	// When name and caption are equal strings held in different objects, the caption
        	// object becomes the name; the stored text is the same either way.
        	if(memberName!=caption)
        	{
        		if(caption.equals(memberName))
        		{
        			memberName = caption;
        		}
        	}	
        }
        
        if( memberName != null )
        {
            properties.put("NAME", memberName);
        }
        
        if( caption != null )
        {
            properties.put("CAPTION", caption);
        }
        for( int i=0; i<members.length; ++i )
        {
            IMember member = members[i];
            if( member != null && member instanceof MemberProxy )
            {
                properties.put(mMemberKeyNames.get(i), ((MemberProxy)member).getCacheKey());
            }
        }
        // Set this to null for now so that the property is always present.
        properties.put("MEMBER_UNIQUE_NAME", null);

        return properties;
    }

    /**
     * The key combines the dimension's position in its cube with the dimension's getmaxMemberId
     * value.
     */
    private MetadataCacheKey createKey( ILevel level )
    {
        Dimension dimension = (Dimension)level.getDimension();
        int dimensionIndexInCube = ((ROLAPVirtualCube)dimension.getCube()).getDimensionIndex(dimension);
        
        return new MetadataCacheKey(dimensionIndexInCube, dimension.getmaxMemberId());
    }

    private ICacheableObject createCacheObject( MetadataCacheKey cachedMemberKey, 
                                                Map<String, Object> virtualMemberProperties,
                                                ICacheKey cachedParentMemberKey )
    {
    	// The parent key is written into the given properties map, which is then stored as the
    	// cached object.
    	if ( cachedParentMemberKey != null)
    	{
    		virtualMemberProperties.put("PARENT_MEMBER_CACHE_KEY", cachedParentMemberKey);
    	}
        return (ROLAPCacheEngine.createCacheableObject(cachedMemberKey, virtualMemberProperties));
    }
    
    @Override
    protected void stopCubeImpl()
    {
		try
		{
			// Provider, description, member resolver and member cache are dropped before the
			// superclass stop; any failure is wrapped.
			setProvider(null);
			setDescription((String)null);
			clearMemberResolver();

		    if( mMemberCacheManager != null )
		    {
		    	mMemberCacheManager.release();
		    	mMemberCacheManager = null;
		    }
	
		    super.stopCubeImpl();
		} 
		catch (Exception e) 
		{
		    throw XQERuntimeException.wrap(e);
		}
    }
    
	public ROLAPMetaVirtualCube getMetaCube()
	{
		return metaCube;
	}

	public void setMetaCube(ROLAPMetaVirtualCube mCube)
	{
		this.metaCube = mCube;
	}
    
    /**
     * The sourceRes argument is not passed on; fresh reservations of this cube's sources go to the
     * superclass instead, and any failure there releases them before rethrowing.
     */
    @Override
    protected ROLAPCubeReservation reserveImpl(ROLAPCubeSoftReservation softRes, ROLAPCubeReservation sourceRes[])
    {
        ROLAPCubeReservation reservations[] = reserveSourceCubes( mSourceCubes );
        ROLAPCubeReservation res = null;
        try
        {
        	res = super.reserveImpl( softRes, reservations );
            return res;
        }
        catch(Throwable e)
        {
            unreserveSourceCubes( reservations );
            throw XQERuntimeException.wrap(e);
        }
    }
        
    @Override
    protected void unreserveImpl(ROLAPCubeReservation reservation, ROLAPContext ctx)
    {
        try
        {
        	// Source reservations are released in the finally, so they are freed even when the
        	// superclass unreserve throws.
        	super.unreserveImpl( reservation, ctx );
        }
        finally
        {
            unreserveSourceCubes( reservation.getSourceReservations(), ctx );
        }
    }

	public String getMergeOperator()
	{
		return getROLAPVirtualCubeDef().getMergeOperator();
	}

	@Override
	public ROLAPMetaCube getModelCube() {
		return null;
	}

	@Override
	public int getMemberIndex(IMember addedMember)
	{
		return ((IMemberCubics)addedMember).getIndex();
	}

	public static ROLAPCubeReservation[] reserveSourceCubes(ROLAPCube[] sourceCubes)
   	{
		// Same as the private overload with no context.
		return reserveSourceCubes(null, sourceCubes);
	}
    
	/**
	 * Returns one entry per source position, null for a null source. A null reservation counts as
	 * failure: with three sources whose second returns null, the first is released and an
	 * exception is thrown.
	 */
	private static ROLAPCubeReservation[] reserveSourceCubes(ROLAPContext ctx, ROLAPCube[] sourceCubes)
	{
		ROLAPCubeReservation res[] = new ROLAPCubeReservation[sourceCubes.length];

		try
		{
			for (int i = 0; i < res.length; i++)
			{
				if (sourceCubes[i] != null)
				{
					// TODO: reservation timeout
					res[i] = sourceCubes[i].reserve();
					if (res[i] == null)
					{
						throw new XQERuntimeException(XQEMessageKeys.ROL_UnableToReserveCube, 
														new ROLAPCubeNameWrapper(sourceCubes[i].getName()));
					}
				}
			}
		}
		catch (Throwable e)
		{
			unreserveSourceCubes(res, ctx);
			throw XQERuntimeException.wrap(e);
		}
		return res;
	}

	public static void unreserveSourceCubes(ROLAPCubeReservation[] res)
	{
		unreserveSourceCubes(res, null);
	}
	
	private static void unreserveSourceCubes(ROLAPCubeReservation[] res, ROLAPContext ctx)
	{
		// A null array is a no-op.
		if (res == null)
		{
			return;
		}

		Throwable savedException = null;

		// Every release is attempted and every failure logged; only the first failure is rethrown,
		// after the loop.
		for (int i = 0; i < res.length; i++)
		{
			if (res[i] != null)
			{
				try
				{
					res[i].getCube().unreserve(res[i], ctx);
				}
				catch (Throwable e)
				{
					if (savedException == null)
					{
						savedException = e;
					}
					ROLAPLog.logError("ROLAPCubes.Management", 
									  String.format("Error unreserving source cube %s.", res[i].getCube().getName()),
									  e);
				}
			}
		}

		if (savedException != null)
		{
			throw XQERuntimeException.wrap(savedException);
		}
	}
	
	@Override
	public boolean isCubingServicesCompatible()
	{
		// Taken from the definition, not from the sources;
		// validateSourceCubeCSCompatibilityConfigs checks the sources separately.
		return getROLAPVirtualCubeDef().isCubingServicesCompatible();
	}
	
	/**
	 * All source cubes have to support Remove Non Existent Tuples or we can't have it.
	 */
	@Override
	public boolean isRemoveNonExistentTuplesEnabled()
	{
		// Returns false at the first source without it; an empty source array gives true.
		boolean compatible = true;
		for(Cube cube : mSourceCubes)
		{
			if(!((ROLAPCube)cube).isRemoveNonExistentTuplesEnabled())
			{
				return false;
			}
		}
		return compatible;
	}

	@Override
	public ROLAPMemberCache createMemberCache() {
		// The member cache is always the virtual kind for this cube.
		return new ROLAPVirtualMemberCache(this);
	}
	
	@Override
	public ROLAPDataCache createDataCache(ROLAPCacheBase parent)
	{
		return new ROLAPDataCache(this, parent);
	}

	/**
	 * Validates all of this cube's dimensions; the private overload it calls sets up its own
	 * environment and reservation as well, so both are nested.
	 */
	@Override
	protected void validateCalculatedMembers()
	{
		QueryEnvironmentHelper envHelper = new QueryEnvironmentHelper();
		envHelper.setCMRequestExecutor(this.getAccountManager());
		envHelper.setInternalUse(true);
		envHelper.setUpEnvironment(true);
		try
		{
			ROLAPCubeReservation reservation = this.reserve();
			try
			{
				this.validateCalculatedMembers(getDimensions());
			}
			finally
			{
				this.unreserve(reservation);
			}
		}
		finally
		{
			envHelper.tearDownEnvironment();
		}
	}

	
	/**
	 * The current cube name is set to this cube while hierarchies resolve members; it and the
	 * reservation are released in the inner finally, and the environment in the outer one.
	 */
	private void validateCalculatedMembers(List<IDimension> dimensions)
	{
		QueryEnvironmentHelper envHelper = new QueryEnvironmentHelper();
		envHelper.setCMRequestExecutor(this.getAccountManager());
		envHelper.setInternalUse(true);
		envHelper.setUpEnvironment(true);
		try
		{
			ROLAPCubeReservation reservation = this.reserve();
			// get cube name to use for source cube context
            boolean needToRemoveCurrentCubeName = ROLAPContext.setCurrentCubeName(getName());
			try
	    	{
	    		for(IDimension dim : dimensions)
	    		{
	    			if(dim.isMeasuresDimension())
	    			{
	    				// Measures dimensions are validated through their first level, which must
	    				// be a ROLAPVirtualLevel.
	    				ROLAPVirtualLevel level = (ROLAPVirtualLevel)dim.getLevel(0);
	    				level.validateCalculatedMeasures(this);
	    				// Adds a message when validation removed invalid calculated members from
	    				// the hierarchy.
	    				addMessageInvalidCalculatedMembersWereRemoved(level.getHierarchy());
	    			}else{
		                List<IHierarchy> hierarchies = dim.getHierarchies();
		                for(IHierarchy hier : hierarchies)
		                {
		                	ROLAPAbstractHierarchy rolapHier = (ROLAPAbstractHierarchy)hier;
		                	rolapHier.validateCalculatedMembers((IROLAPVirtualCube)this);
		                	addMessageInvalidCalculatedMembersWereRemoved(rolapHier);
		                }	    				
	    			}
	    		}
	    		
				// The default member is checked only after all calculated members are validated.
				validateCalculatedDefaultMember();
	    	}
        	finally
        	{
        		this.unreserve(reservation);
        		ROLAPContext.removeCurrentCubeName(needToRemoveCurrentCubeName);
        	}
			
		}
		finally
		{
			envHelper.tearDownEnvironment();
		}		
	}

	public void loadNamedSets()
	{
		// Reads the definition directly, so init must have run first.
		List<ROLAPVirtualNamedSetDef> namedSetDefs = rolapVirtualCubeDef.getNamedSets();
		for(ROLAPVirtualNamedSetDef namedSetDef : namedSetDefs)
		{
			ROLAPVirtualNamedSet virtualNamedSet = new ROLAPVirtualNamedSet(this, namedSetDef);
	        // A duplicate named set is logged as an error and skipped, so the first definition
	        // with a unique name wins.
	        if(this.getMemberCacheInContext().containsNamedSet(virtualNamedSet)){
	        	String errorMessage = XQEMessages.getMessage(XQEMessageKeys.ROL_DuplicateNamedSetName, 
	        										XQEMessages.getCurrProductLocale(),
	        										virtualNamedSet.getUniqueName());
	        	ROLAPLog.getLogger("ROLAPCubes.Loader").log(LogLevel.ERROR, errorMessage);
	        }else{
	        	this.getMemberCacheInContext().addNamedSet(virtualNamedSet);
	        }
		}
	}
	  
	@Override
	public String getCaption()
	{  	
		
		/*note: the caption comes from the localized name of the virtual cube definition, falling back to the cube name*/
    	
		Locale runLocale = ExecutionEnvironmentContext.getExecutionEnvironment().getRequestEnvironment().getRunLocale();
		// Requires an execution environment with a request environment set for the current call.
		String locale = LocaleConverter.localeToStr(runLocale);
		ILocalizedString lcName = null;
		String lzCaption = null;
		if(getROLAPVirtualCubeDef() != null)
		{
			lcName = getROLAPVirtualCubeDef().getName();
			if(lcName != null)
			{			
				// The run locale is mapped to one the localized name supports; a null string then
				// falls back to the default locale, and lacking that, to the cube name.
				locale = LocaleUtility.getSupportedLocale(locale, lcName, this.getDefaultLocale());
				lzCaption = lcName.toString(locale);
                if( lzCaption == null )
				{
					lzCaption = lcName.toString(this.getDefaultLocale());
				}
			}
		}
		
		if(lzCaption == null)
		{
			lzCaption = super.getName();
		}
		
		return lzCaption;
	}

	
	// For a virtual cube, we want to return the same thing for its name and for its caption
	@Override
    public ILocalizedString getLocalizedCaption()
    {
        //should behave as a getter but this interface returns ILocalizedString
        return this.getLocalizedName();
    }
	
	/**
	 * The definition's name when present; otherwise the plain cube name as a single-locale string
	 * in the default locale.
	 */
	public ILocalizedString getLocalizedName()
    {
    	ILocalizedString lcName = null;
        if(getROLAPVirtualCubeDef() != null)
        {
        	lcName = getROLAPVirtualCubeDef().getName();
        }
        
        if(lcName == null)
        {
        	lcName = AbstractSingleLocaleString.getSingleLocaleString(this.getDefaultLocale(),getName());
        }
        return lcName;
    }
	
    public ILocalizedString getLocalizedDescription()
    {
        // Always an empty localized string, whatever the definition holds.
        return LocalizedString.emptyString();
    }
	
    @Override
    public TabularData getSourceCubesMetricValues()
    {
        TabularData tds = new TabularDataSupport(CUBE_LIST_TYPE);
        int i = 0;
    	// Rows are numbered only for non-null names, so indexes stay contiguous; an
    	// OpenDataException is wrapped.
    	for(String cube : this.mSourceCubeNamesMetricValue)
    	{
    	    if (cube == null)
    	    {
                continue;
    	    }
    	    CompositeDataSupport cds;
            try
            {
                cds = new CompositeDataSupport(CUBE_NAME_TYPE, 
                                               CUBE_NAME_FIELDS, 
                                               new Object[] { new Integer(i), 
                                                               cube });
            } 
            catch (OpenDataException oe)
            {
                throw new XQERuntimeException(oe);
            }
            tds.put(cds);
            ++i;
    	}
		return tds;
    }
    
    @Override
    public TabularData getStoppedSourceCubesMetricValues()
    {
        TabularData tds = new TabularDataSupport(CUBE_LIST_TYPE);
        ROLAPCubeManager cubeManager = ROLAPCubeManager.getInstance();
        HashSet<String> usedNames = new HashSet<String>(); // to avoid duplicates
        int i = 0;
        // A transitive source is listed when the manager lacks it or it is not running; the set
        // keeps one row per name, so [A, B, A] with only A stopped gives the single row (0, A).
        for(String cubeName: this.mAllSourceCubeNamesMetricValue)
        {
            ROLAPCube cube = cubeManager.getCube(cubeName);
            if (cube == null || !cube.isRunning())
            {
                if (!usedNames.contains(cubeName))
                {
                    usedNames.add(cubeName);
                    CompositeDataSupport cds;
                    try
                    {
                        cds = new CompositeDataSupport(CUBE_NAME_TYPE, 
                                                       CUBE_NAME_FIELDS, 
                                                       new Object[] { new Integer(i), 
                                                                       cubeName });
                    }
                    catch (OpenDataException oe)
                    {
                        throw new XQERuntimeException(oe);
                    }
                    tds.put(cds);
                    ++i;
                }
            }
        }
        return tds;
    }

	private void getAllSources(ROLAPCube cube, ArrayList<String> sources)
	{
        // A non-virtual cube adds nothing; only the sources of virtual cubes are named.
        if ( !cube.isVirtual() )
            return;
        for(ROLAPCube source : ((ROLAPVirtualCube)cube).getSourceCubes())
        {
            if(source != null)
            {
            	this.getAllSources(source, sources);
                sources.add(source.getName());
            }
        }
	}
	
	@Override
	public String getName(String locale)
	{
		String runLocaleName = null;
        if (getROLAPVirtualCubeDef()!=null)
        {
        	// The definition's name for the given locale when available, otherwise the plain cube
        	// name.
        	runLocaleName = getROLAPVirtualCubeDef().getCubeName(locale);
        }		
        if(runLocaleName == null)
		{
			runLocaleName = getName();
		}
		return runLocaleName;
	}
	
	@Override
	public IROLAPVirtualCubeDef getROLAPVirtualCubeDef()
	{
		return this.rolapVirtualCubeDef;
	}
	
	@Override
	public void addCalculatedMemberToMemberCacheInContent(ROLAPCalculatedMember calcMem)
	{
		this.getMemberCacheInContext().addCalculatedMember(calcMem);
	}

	@Override
	public void updateDependentMetric(){
		// Each non-null source is updated too; a virtual source runs this same override and so
		// reaches its own sources.
		super.updateDependentMetric();
		for(ROLAPCube source:this.mSourceCubes)
		{
			if(source!=null)
				source.updateDependentMetric();
		}
		
	}

	/**
	 * Lists the source positions that hold a dimension: [d0, null, d2] gives [0, 2]; with no
	 * nulls, the full-length array itself is returned.
	 */
	private static int[] getSourceDimCubeIndexArray(IDimension[] dimArray){
		int counter=0;
		int[] tmpArray = new int[dimArray.length];
		for(int index=0; index<dimArray.length; index++){
			if(dimArray[index]!=null){
				tmpArray[counter] = index;
				counter++;
			}
		}
		int[] finalArray;
		if(counter != dimArray.length){
			finalArray = new int[counter];
			System.arraycopy(tmpArray, 0, finalArray, 0, counter);
		}else{
			finalArray = tmpArray;
		}
		return finalArray;
	}
	
	/**
	 * Returns the common UUID only if every present source dimension is shareable and has a UUID,
	 * all UUIDs match, the dimension model exists and its attribute does not disable sharing; each
	 * failed check logs its reason at TRACE and returns null. An all-null array reaches the model
	 * checks with no UUID and returns null.
	 */
	private String getInheritedSharedUUID(final String name, final IDimension[] dimArray) {
		String currUUID = null;
		String prevUUID = null;
		
		for(int srcIdx=0; srcIdx<dimArray.length; srcIdx++){
			IDimension dim = dimArray[srcIdx];
			if(dim!=null){
				/*
				 * If for any of the source dimensions does not support sharing
				 * or it did not have a UUID
				 * or if the UUIDs of the source dimensions did not match
				 * then return null
				 */
				if(!dim.isShareable()){
					XQELog.getLogger(ServiceEnumeration.XQE, 
							"XQE", 
							"ROLAP.MemberCache", 
							LogLevel.TRACE
					).log(
							String.format(
									COULD_NOT_LEVERAGE_ERORR_FORMATED_MESSAGE,
									name,
									getSourceCubes()[srcIdx],
									"was not a shared dimension."
							)
					);
					return null;
				}else{
					// prevUUID starts at the first shareable dimension's UUID, so that first
					// comparison is with itself.
					if(prevUUID == null){
						prevUUID = ((ShareableROLAPDimension)dim).getUUID();
					}
					currUUID = ((ShareableROLAPDimension)dim).getUUID();
					if(currUUID == null){
						XQELog.getLogger(ServiceEnumeration.XQE, 
								"XQE", 
								"ROLAP.MemberCache", 
								LogLevel.TRACE
						).log(
								String.format(
										COULD_NOT_LEVERAGE_ERORR_FORMATED_MESSAGE,
										name,
										getSourceCubes()[srcIdx],
										"did not have UUID."
								)
						);
						return null;
					}else if(!currUUID.equals(prevUUID)){
						XQELog.getLogger(ServiceEnumeration.XQE, 
								"XQE", 
								"ROLAP.MemberCache", 
								LogLevel.TRACE
						).log(
								VIRTUAL_DIMENSION+name+COULD_NOT_LEVERAGE_SHARED_MEM_CACHE+
								"because the UUIDs of the source dimensions did not match:  "+
								prevUUID+" vs "+currUUID+"."
						);
						return null;
					}
					prevUUID = currUUID;
				}
			}
		}
		/*
		 * The shared member cache is only used if the virtual dimension model reference can be
		 * found for the given dimension and its attribute does not disable it.
		 */
		String dimUniqueName = UniqueNameGenerator.createUniqueName(name);
		// Looked up by the unique name of the output dimension name, not of any source dimension.
		ROLAPVirtualDimensionModelRef dimensionModelRef = this.getROLAPVirtualCubeDef().getVirtualDimensionModel(dimUniqueName);
		if(dimensionModelRef == null){
			XQELog.getLogger(ServiceEnumeration.XQE, 
					"XQE", 
					"ROLAP.MemberCache", 
					LogLevel.TRACE
			).log(
					VIRTUAL_DIMENSION+name+COULD_NOT_LEVERAGE_SHARED_MEM_CACHE+
					"because could not find expected virtual dimension '"+dimUniqueName+"' in the virtual cube model.");
			return null;
		}
		String attrValueStr = dimensionModelRef.getDimensionModelRef().attributeValue(LEVERAGESHAREDMEMBERCACHE_ATTR);
		// A missing attribute allows sharing; any value other than "true" in any case turns it
		// off.
		if(attrValueStr !=null && !Boolean.valueOf(attrValueStr)){
			XQELog.getLogger(ServiceEnumeration.XQE, 
					"XQE", 
					"ROLAP.MemberCache", 
					LogLevel.TRACE
			).log(
					VIRTUAL_DIMENSION+name+COULD_NOT_LEVERAGE_SHARED_MEM_CACHE+
					"because the value of the attribute "+LEVERAGESHAREDMEMBERCACHE_ATTR+" is false.");
			return null;
		}
	
		XQELog.getLogger(ServiceEnumeration.XQE, 
				"XQE", 
				"ROLAP.MemberCache", 
				LogLevel.TRACE
		).log("Virtual Dimension "+name+" is leveraging the shared member cache with UUID:  "+prevUUID);
		
		return  currUUID; 
	}

	/**
	 * Quick check if the cube needs validation.
	 * 
	 * @return true if the cube need validation, false otherwise
	 */
	@Override
	public boolean isValidateCube()
	{
		// Always false for a virtual cube.
		return false;
	}

	@Override
	public String getCubeCurrentPeriod() {
		// Always null for a virtual cube.
		return null;
	}
	
}
