/*
 * Presents a model dimension as an IDimension by reading each property from the dimension's model
 * handles the first time it is asked for and keeping the value in a field. Hierarchies are
 * collected by walking the handle tree depth-first through hierarchy folders. The default
 * hierarchy is chosen by ID; for SAP BW sources it must also carry the dimension's unique name,
 * and otherwise it is fetched from the OLAP metadata provider. For time-dependent hierarchies that
 * share one unique name, the key-date lookup filters them by validity range and then picks the
 * range closest to the key date. Scope relationships between a measure dimension and a regular
 * dimension are searched first as given and then through shortcut targets.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.olap.IOLAPDataProvider;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.MetadataQueryArguments;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.types.DimensionType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.IAccessedViaShortcut;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IEmbeddedFilter;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.IScopeRelationship;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;
import com.norbevia.xqe.util.bean.BeanPropertySupport;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * This class represents the MFW implementation of a DMR dimension.
 * 
 */
class MFWDimension 
extends MFWAccessedViaShortcut implements IDimension{

	/**
	 * Removed from date strings so that yyyy-MM-dd values become yyyyMMdd digits before they are
	 * compared or parsed.
	 */
	private static final String STR_MINUS 	= "-";

	private static final String CLOSE_BRACKET = "']";

	private static final String EQUAL = "='";

	private static final String OPEN_BRACKET = "[";

	/**
	 * Number of leading digits compareSAPDates parses from a date once hyphens are gone, e.g.
	 * 20061101.
	 */
	public static final int SAP_DATE_LENGTH = 8;

	/**
	 * Length of the yyyy-MM-dd prefix cut from Valid_From and Valid_To properties, so
	 * 2005-10-01T00:00:00 becomes 2005-10-01.
	 */
	public static final int JAVA_DATE_LENGTH = 10;
	/**
	 * One shared property descriptor for the class, returned by getBeanPropertySupport for every
	 * instance.
	 */
	private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = new BeanPropertySupport(MFWDimension.class);

	/**
	 * Values of the model's definition type: isDMR accepts both, while convertedFromDBQuerySubject
	 * accepts only the dbQuery value.
	 */
	private static final String DEFINITION_TYPE_DB_QUERY = "dbQuery";
	private static final String DEFINITION_TYPE_MODEL_QUERY = "modelQuery";
	
	static final long serialVersionUID = 7647274105530911872L;
	
	/**
	 * These fields start null, or -1 for the numeric ones, and each getter fills its field on the
	 * first call, so later calls return the stored value without querying the model again.
	 */
	protected String name = null;
	protected String uniqueID = null;
	protected String uniqueName = null;
	private String v5UniqueName = null;
	protected ICube cube = null;

	/**
	 * -1 means the position has not yet been asked of the cube; getIndex fills it.
	 */
	protected int dimensionIndex = -1;
    /**
     * Built once by getHierarchies and stored as an unmodifiable list.
     */
    protected List<IHierarchy> hierarchies = null;
    protected IHierarchy defaultHierarchy = null;
	protected DimensionTypeEnum dimensionType = null;
	
	protected Integer cardinality = null;
	protected Boolean membersRollup = null;
	private String id = null;	
	protected Boolean keyFigureStructure = null;
	/**
	 * Set only as a side effect of getDefaultHierarchy; null means that method has not yet
	 * resolved the default.
	 */
	protected Boolean defaultHierarchyExistInModel = null;

	protected Boolean attributeDimension = null;
	
	protected Boolean sortMembersMetadata = null;
	protected Boolean sortMembersData = null;
	protected Boolean sortMembersAndEnableMrf = null;
	/**
	 * -1 means not yet read; a stored value of exactly -1 makes getOrderOfMagnitude read the model
	 * again on the next call.
	 */
	protected double orderOfMagnitude = -1;
	
	private List<IEmbeddedFilter> filters = null;
	private List<IEmbeddedFilter> previewFilters = null;
	private List<IEmbeddedFilter> securityFilters = null;
	
	/**
	 * Result of findMatchingDimensionUnderTargetNamespace; it is this object itself when no other
	 * dimension matched.
	 */
	private MFWDimension dimUnderTargetNamespace = null;

	/**
	 * Array obtained from the connection for this dimension's ID, fetched once by
	 * getScopeRelationships.
	 */
	private IScopeRelationship[] scopeRelationships = null;
	
	
    /**
     * Paths handed to queryValue, read relative to this dimension's handle.
     */
    private static final String QUERY_PPDSCODE = "/property[name='PPDS_CODE']";
    private static final String QUERY_ATTRIBUTEDIMENSION = "/property[name='isAttributeDimension']/__Value";
    private static final String QUERY_SORTMEMBERSMETADATA = "/sortMembersMetadata";
    private static final String QUERY_SORTMEMBERSDATA = "/sortMembersData";
    private static final String QUERY_SORTMEMBERSANDENABLEMRF = "/sortMembersAndEnableMrf";

    public static final String PROJECT = "project";
    /**
     * DATE_FORMAT parses key dates after hyphens are removed; DATE_TIME_FORMAT parses the
     * Valid_From and Valid_To properties and the two bounds below.
     */
    private static final String DATE_FORMAT = "yyyyMMdd";
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Stand in for a missing Valid_To or Valid_From when ranges are ranked; the day span between
     * them is the starting best distance.
     */
    private static final String MAX_KEY_DATE = "9999-12-31T00:00:00";
    private static final String MIN_KEY_DATE = "1000-01-01T00:00:00";
    /**
     * 24 * 60 * 60 * 1000; dividing a millisecond difference by it gives whole days, truncated
     * toward zero.
     */
    private static final int MILLSECS_PER_DAY = 86400000;
	

	/**
	 * This protected constructor is called with MFWHandle pointing to the
	 * Dimension.
	 * 
	 * @param mfwConnectionObj
	 * @param mfwHandle
	 */
    protected MFWDimension(MFWMetadataConnection mfwConnectionObj, MFWMultiRequestHandle[] mfwHandle) {
    	// Only stores the handles; no model query runs until a getter is called.
    	super(mfwConnectionObj, mfwHandle);
    }    

    /**
     * Runs a depth-first walk from this dimension's handle: hierarchy folders are expanded, and
     * each hierarchy handle becomes an MFWHierarchy created from the full handle path that leads
     * to it.
     */
    public java.util.List<IHierarchy> getHierarchies() {
		if (hierarchies == null)
        {
            List<IHierarchy> hierarchyList = new ArrayList<IHierarchy>();
            
            short ridHierarchyFolder = MFWModelRes.getInstance().RID_hierarchyFolder;
            short ridHierarchy = MFWModelRes.getInstance().RID_hierarchy;
            
            MFWMultiRequestHandle[] handles = getHandles();
            // Need enough space for the dimension's handles plus the hierarchy handle
            List<MFWMultiRequestHandle> handleList = null;
            // handleList holds this dimension's handle chain plus one trailing slot, so handles
            // [a, b] give [a, b, slot], and the slot is later overwritten by each hierarchy handle
            // that is found.
            if (handles != null && handles.length > 0) {
                handleList = new ArrayList<MFWMultiRequestHandle>(handles.length+1);
                for (int i = 0; i < handles.length; i++) {
                    handleList.add(handles[i]);
                }
                
                // Placeholder for the hierarchy handle; it is replaced before each hierarchy is
                // created.
                handleList.add(null);
            }
            
            Stack<MFWMultiRequestHandle> stack = new Stack<MFWMultiRequestHandle>();
            
            // The walk starts at the dimension's own handle, which is expanded like a folder.
            stack.push( getHandle() );
            
            while ( stack.size() > 0 ) {
            	MFWMultiRequestHandle handle = stack.pop();
                // The resource ID decides whether the popped handle is a hierarchy, which is
                // turned into an object, or a container, whose children are expanded.
                if (handle.getInfo().getRID() == ridHierarchy )
                {
                    // The same list is reused and only its last slot changes; toArray creates a
                    // new array for each hierarchy, so earlier hierarchies keep their own paths.
                    handleList.set(handleList.size()-1, handle );
                	MFWHierarchy hierarchy = (MFWHierarchy) getConnection().mfwObjectToMetadataObject(handleList.toArray(new MFWMultiRequestHandle [handleList.size()]));
                    hierarchyList.add(hierarchy);
                }
                else {
                    MFWMultiRequestHandle[] hHierarchies = queryHandles(handle, ridHierarchy,new short[0]);
                    // Children are pushed in reverse so they pop in model order; folders are
                    // pushed last, so a node's folder subtrees are visited before its direct
                    // hierarchies.
                    for (int i = hHierarchies.length - 1; i >= 0; i--) {
                        stack.push(hHierarchies[i]);
                    }
                    MFWMultiRequestHandle[] hHierarchyFolders = queryHandles(handle, ridHierarchyFolder,new short[0]);
                    for (int i = hHierarchyFolders.length - 1; i >= 0; i--) {
                        stack.push(hHierarchyFolders[i]);
                    }
                }
            }
            // Wrapped so callers cannot change the list that is stored in the field.
            hierarchyList = java.util.Collections.unmodifiableList(hierarchyList);
            hierarchies = hierarchyList;
        }
        
        return hierarchies;
	}

    /**
     * The method returns the default hierarchy
     */
    public IHierarchy getDefaultHierarchy() {

        // A null result is not kept, so a dimension whose default cannot be resolved is searched
        // again on every call.
        if (defaultHierarchy == null)
        {
            IHierarchy hier = null;
            // Assumed true; only the SAP BW branch below clears it.
            defaultHierarchyExistInModel = true;
            
            // The model's reference to the default hierarchy, compared with each hierarchy's ID
            // below.
            String hierarchyRef = queryValue(MFWModelRes.getInstance().RID_defaultHierarchy,new short[0]);

            // find the default hierarchy by ID
            for(IHierarchy hierarchy : getHierarchies()) {
            	MFWHierarchy mfwHierarchy = (MFWHierarchy)hierarchy;

                // When no ID matches, hier stays null; for sources that are not SAP BW the method
                // then returns null.
                if (mfwHierarchy.getID().equals( hierarchyRef )) {
                    hier = mfwHierarchy;
                    break;
                }
            }
            
            // SAP BW: the default hierarchy must carry the dimension's unique name; otherwise look for one or query it.
            if( DataSourceTypeEnum.isSAPBW(getCube().getModelDataSource().getInterface()) ) {
            	// For SAP BW, a default whose unique name differs from the dimension's is replaced
            	// by the first hierarchy whose unique name equals the dimension's unique name, if
            	// there is one.
            	if( hier != null && hier.getUniqueName().equals(getUniqueName()) == false ) {
                	defaultHierarchyExistInModel = false;
                	
                	List<IHierarchy> hiers = this.getHierarchies();
                	Iterator iterator = hiers.iterator();
                    while (iterator.hasNext()) {
                    	IHierarchy hier1 = (IHierarchy) iterator.next();
    					if (hier1.getUniqueName().equals(getUniqueName())) {
    						hier = hier1;
    						defaultHierarchyExistInModel = true;
    						break;
    					}
    				}
                }
                
            	// When neither the ID nor the name check found a hierarchy, one is built from the
            	// provider's metadata and flagged as not present in the model.
            	if(hier == null || defaultHierarchyExistInModel == false ) {
                    hier = queryDefaultHierarchy();
                    defaultHierarchyExistInModel = false;
            	}
           }
                
            defaultHierarchy = hier;
        }

        return defaultHierarchy;
    }
    
    /**
     * Indicates whether the default hierarchy really exists in the model (relevant for SAP BW).
     */
    public boolean isDefaultHierarchyExistInModel() {
    	// Resolving the default hierarchy is what sets the flag.
    	if( defaultHierarchyExistInModel == null )
    		getDefaultHierarchy();

    	return defaultHierarchyExistInModel;
    }
    
    /**
     * Asks the OLAP metadata provider for the hierarchy whose dimension and hierarchy unique names
     * both equal this dimension's unique name, within the cube and the catalog when there is one,
     * and wraps the record in MFWVirtualDefaultHierarchy.
     */
    private IHierarchy queryDefaultHierarchy() {
    	IModelDataSource modelDS = getCube().getModelDataSource();
    	IOLAPDataProvider dataProvider = ProviderManager.getInstance().getOLAPProvider( modelDS.getInterface() );
        ExecutionEnvironment executionEnvironment = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
        // Registers the model data source with the current execution environment, or returns the
        // one already registered, so the provider can query it.
        IDataSource ds = executionEnvironment.getOrAddDataSource(modelDS);
        
        MetadataQueryArguments mdQueryArgs = MetadataQueryArguments.buildArguments(ds, executionEnvironment, modelDS.getConnection().getExpressionLocale());
        IOLAPMetadataProvider metadataProvider = dataProvider.getMetadataProvider(mdQueryArgs);
        
        MetadataRestriction restrictions = new MetadataRestriction();
        
        // The catalog restriction is added only when the model data source has a catalog.
        if (getCube().getModelDataSource().getCatalog() != null) {
            restrictions.add(RestrictionType.CATALOG, modelDS.getCatalog().getUniqueName());
        }
        restrictions.add(RestrictionType.CUBE, getCube().getUniqueName());
        restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, getUniqueName());
        // The hierarchy name equals the dimension name, which matches the SAP BW rule applied in
        // getDefaultHierarchy.
        restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, getUniqueName());
        

        List<HierarchyRecord> records = null;
        try {
            records = metadataProvider.getHierarchies(restrictions);
            
            // Exactly one record is expected; a null, empty or multi-record result is reported
            // through throwInternalError.
            if( records == null || records.size() != 1 ) {
            	getConnection().throwInternalError("Querying DefaultHierarchy of dimension " +getUniqueName()+" returned empty result.");            	
            }

            return new MFWVirtualDefaultHierarchy(this, records.get(0));
		}
		finally {
			// The provider is released in finally, whether the query succeeds or throws.
			metadataProvider.release();
		}
    }
    
    public IMember[] getMembers() {
        // Members come only from the default hierarchy.
        return getDefaultHierarchy().getMembers();
	}
    
    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.IDimension#getCube()
     */
    public ICube getCube() {
        // A non-empty data-source reference must match some data source's ID, or
        // XQERuntimeException MD_UnableToFindCube is thrown; with no reference, the first
        // relational data source's cube is used, and cube stays null when there is none.
        if (cube == null)
        {
            ICube dimCube = null;
            String datasourceRef = queryValue(MFWModelRes.getInstance().RID_dataSourceRef ,new short[0]);

            List<IModelDataSource> datasourceList = getConnection().getModelDataSources();
            
            // A null or empty reference both lead to the relational fallback.
            if ( datasourceRef != null && datasourceRef.length() > 0 )
            {
            	for(IModelDataSource ds : datasourceList) {
            		MFWDataSource mfwDatasource = (MFWDataSource)ds;

            		if ( mfwDatasource.getID().equals(datasourceRef)) {
            			dimCube = mfwDatasource.getCube();
            			break;
            		}
            	}
            	
            	if ( dimCube == null )
            		throw new XQERuntimeException(XQEMessageKeys.MD_UnableToFindCube, datasourceRef);
            }
            // No datasourceRef: use the cube of the first relational data source
            else
            {
            	for(IModelDataSource ds : datasourceList) {
            		MFWDataSource mfwDatasource = (MFWDataSource)ds;
            		
            	if( mfwDatasource.isRelational() ) {
                    dimCube = mfwDatasource.getCube() ;
                    break;
                }
            	}
            }
            cube = dimCube ;
        }

        return cube;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.IDimension#getCardinality()
     */
    public int getCardinality() {
        // Taken from the default hierarchy and 0 when there is none; the result is stored either
        // way.
        if (cardinality == null)
        {
            int defaultCardinality = 0;
            if (getDefaultHierarchy() != null)
            {
                defaultCardinality = getDefaultHierarchy().getCardinality();
            }
            cardinality = defaultCardinality;
        }

        return cardinality;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.IDimension#getHierarchyCount()
     */
    public int getHierarchyCount() {
        int hierarchyCount = 0;
        if (getHierarchies() != null) {
            hierarchyCount = getHierarchies().size();
        }
        return hierarchyCount;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.IDimension#isDBMeasureDimension()
     */
    public boolean isDBMeasureDimension() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.IDimension#isMeasuresDimension()
     */
    public boolean isMeasuresDimension() {
        // Goes through getType, which maps an unknown type to REGULAR, so such a dimension counts
        // as regular and not as measures.
        return (getType() == DimensionTypeEnum.MEASURE);
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.IDimension#isRegularDimension()
     */
    public boolean isRegularDimension() {
        return (getType() == DimensionTypeEnum.REGULAR);
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.IDimension#isTimeDimension()
     */
    public boolean isTimeDimension() {
        return (getType() == DimensionTypeEnum.TIME);
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.types.IType#getDataType()
     */
    public IDataType getDataType() {
        return DimensionType.DIMENSIONTYPE;
    }

    /**
     * Linear search that returns the first hierarchy with an equal unique name, or null; among
     * time-dependent hierarchies sharing a name this is the first in list order.
     */
    public IHierarchy getHierarchy(String hierarchyUniqueName) {
    	IHierarchy hierarchy = null;
        if (getHierarchies() != null)
        {
        	Iterator iterator = getHierarchies().iterator();
            while (iterator.hasNext()) {
            	IHierarchy hier = (IHierarchy) iterator.next();
				if (hierarchyUniqueName.equals(hier.getUniqueName()))
				{
					hierarchy = hier;
					break;
				}
			}
        }
        return hierarchy;
    }
    
    /* 
     * Usage:
	 * TD dimension, Time Dependent Hierarchy. For the same dimension, there may have more than one hierarchies exist, 
     * and each hierarchy has a Validity Period, like [Valid_From] and [Valid_To].
     * This method is try to return a correct hierarchy with given hierarchy unique name and key date.
     * In some cases, we should make sure the key date is within the range of Valid_From, and Valid_To.
     *
     * udm:hierarchy has _PROPERTIES property, it has Valid_From and Valid_To, for example,
     * <udm:hierarchy ...
     *  _PROPERTIES="{Valid_From:&quot;2005-10-01T00\:00\:00&quot;,Valid_To:&quot;9999-12-31T00\:00\:00&quot;}"
     *  ... />
     *  
     *  Note: hiers is a list which members name is the same.
     */
    private List<IHierarchy> getHierarchiesInRangeOfKeyDate(String hierarchyUniqueName, 
												     			String keyDate,
												     			DateValue validFrom,
												     			DateValue validTo) {
    	// The bounds start as empty strings so a missing property shows as length 0, and both are
    	// reset after every hierarchy so one hierarchy's dates never carry into the next.
    	String curDate;
    	String fromDate = "";	// note: not initialized to null
    	String toDate = "";	// note: not initialized to null
    	List<IHierarchy> tempHierarchies = new ArrayList<IHierarchy>();
        List<IHierarchy> hiers = getHierarchies();
        
        for(IHierarchy hier : hiers) {
			// Only hierarchies with the requested unique name are tested; the others are skipped.
			if (hierarchyUniqueName.equals(hier.getUniqueName())) {
				curDate = (String) hier.getProperty("Valid_From");
				if (curDate != null) {
					// Keeps only the yyyy-MM-dd part of the timestamp property.
					fromDate = curDate.substring(0, JAVA_DATE_LENGTH);
				}
				
				curDate = (String) hier.getProperty("Valid_To");
				if (curDate != null) {
					toDate = curDate.substring(0, JAVA_DATE_LENGTH);
				}
				
				//get null fromDate and null toDate
				if (fromDate.length() == 0 && toDate.length() == 0) {
					return null;
				}
				// get null fromDate
				else if (fromDate.length() == 0 && toDate.length() == JAVA_DATE_LENGTH) {
					if(compareSAPDates(keyDate, toDate) <= 0) {	//keydate <= validTo
						tempHierarchies.add(hier);
					}
				}
				// get null toDate
				else if (toDate.length() == 0 && fromDate.length() == JAVA_DATE_LENGTH) {
					if (compareSAPDates(keyDate, fromDate) >= 0) {	//keydate >= validFrom
						tempHierarchies.add(hier);
					}
				}
				// validFrom and validTo are both not null
				else if (validFrom != null && validTo != null) {		
					if (compareSAPDates(validTo.getString(), toDate) <= 0 && 
						compareSAPDates(validFrom.getString(), fromDate) >= 0) {
						tempHierarchies.add(hier);
					}
				}
				else if (compareSAPDates(keyDate, toDate) <= 0 && compareSAPDates(keyDate, fromDate) >= 0) {
					tempHierarchies.add(hier);
				}
			}
			fromDate = "";
			toDate = "";
		}
        // May be empty when no same-named hierarchy covers the key date.
        return tempHierarchies;
    }
    
    /* Function description:
     * Check if the two TD hierarchies on the same dimension are equal.
     * 
     * We only compare the validFrom and validTo datetime to determine if two TD hierarchies are the same.
     */
    public boolean compareTDHierarchies (IHierarchy hier1, IHierarchy hier2) {
    	// A missing property stays an empty string, so two hierarchies that both lack a bound
    	// count as equal on that bound.
    	String toDate1 = "", fromDate1 = "";
    	String toDate2 = "", fromDate2 = "";
    	
    	// we only compare TD hierarchy of the same dimension
    	if (hier1.getUniqueName().equals(hier2.getUniqueName()) == false)
    		return false;	
    	
    	// Only the yyyy-MM-dd parts are compared, so times of day are ignored.
    	String curDate = (String) hier1.getProperty("Valid_From");
		if (curDate != null) {
			fromDate1 = curDate.substring(0, JAVA_DATE_LENGTH);
		}

		curDate = (String) hier1.getProperty("Valid_To");
		if (curDate != null) {
			toDate1 = curDate.substring(0, JAVA_DATE_LENGTH);
		}
		
		curDate = (String) hier2.getProperty("Valid_From");
		if (curDate != null) {
			fromDate2 = curDate.substring(0, JAVA_DATE_LENGTH);
		}

		curDate = (String) hier2.getProperty("Valid_To");
		if (curDate != null) {
			toDate2 = curDate.substring(0, JAVA_DATE_LENGTH);
		}
		
		return toDate1.equals(toDate2) && fromDate1.equals(fromDate2);
    }
    
    /**
     * Chooses among several candidates the one whose range ends soonest after the key date and
     * starts latest before it; a candidate replaces the current choice only if neither distance
     * grows, and on ties the later one in the list wins.
     */
    private IHierarchy getHierarchy(String keyDate, List<IHierarchy> hiers) {
    	IHierarchy hierarchy = null;
    	String toDate = "";
    	String fromDate = "";
    	
		try {
			SimpleDateFormat df = new SimpleDateFormat(DATE_TIME_FORMAT);
			Date maxDate = df.parse(MAX_KEY_DATE);
			Date minDate = df.parse(MIN_KEY_DATE);
			// Starting best distance: the day count from MIN_KEY_DATE to MAX_KEY_DATE, larger than
			// any distance within those bounds.
			long toDateDelta = (maxDate.getTime() - minDate.getTime())/ MILLSECS_PER_DAY;
			long fromDateDelta = toDateDelta;

			SimpleDateFormat df1 = new SimpleDateFormat(DATE_FORMAT);
			Date tempDate;
			// The key date may come as yyyy-MM-dd or yyyyMMdd; after hyphens are removed both
			// parse with DATE_FORMAT.
			Date keyDate1 = df1.parse(StringUtils.remove(keyDate, STR_MINUS));

			for(IHierarchy hier : hiers) {
				toDate = (String) hier.getProperty("Valid_To");
				// A missing Valid_To counts as MAX_KEY_DATE, so an open-ended range is ranked as
				// ending last.
				if (toDate == null || toDate.length() == 0) {
					toDate = MAX_KEY_DATE;
				}

				tempDate = df.parse(toDate);
				// Example, key 2006-11-01: A 2005-10-01..9999-12-31 gives a to-distance near 2.9
				// million days and a from-distance of 396, so A is taken; B 2006-01-01..2007-12-31
				// then gives 425 and 304, neither larger, so B replaces A.
				long tempToDateDelta = (tempDate.getTime() - keyDate1.getTime())/MILLSECS_PER_DAY;
				if ( tempToDateDelta <= toDateDelta) {
					fromDate = (String) hier.getProperty("Valid_From");
					if (fromDate == null || fromDate.length() == 0) {
						fromDate = MIN_KEY_DATE;
					}

					tempDate = df.parse(fromDate);
					long tempFromDateDelta = (keyDate1.getTime() - tempDate.getTime())/MILLSECS_PER_DAY;
					if (tempFromDateDelta <= fromDateDelta) {
						hierarchy = hier;
						toDateDelta = tempToDateDelta;
						fromDateDelta = tempFromDateDelta;
					}
				}
			}
		} catch (ParseException ex) {
			// A property that does not fit the date pattern surfaces as XQERuntimeException
			// carrying the ParseException.
			throw new XQERuntimeException(ex);
		}
    	return hierarchy;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.IDimension#getHierarchy(java.lang.String, java.lang.String, com.norbevia.xqe.data.values.DateValue, com.norbevia.xqe.data.values.DateValue)
     */
    public IHierarchy getHierarchy(String hierarchyUniqueName, String keyDate, DateValue validFrom, DateValue validTo) {
    	// Without a key date the lookup is by name only.
    	if (keyDate == null || keyDate.length() == 0){
    		return getHierarchy(hierarchyUniqueName);
    	}
    	
    	List<IHierarchy> hieres;
    	IHierarchy hierarchy = null;
    	
    	//TD dimension, there may have more than one hierarchies exist whose name is the same as hierarchyUniqueName.
    	hieres = getHierarchies();
        if (hieres != null)
        {
        	// Filters same-named hierarchies by validity; several matches are ranked, a single
        	// match is used as is, and null or none falls back to the first hierarchy with that
        	// name.
        	List<IHierarchy> matchedHierarchies = getHierarchiesInRangeOfKeyDate(
												        				hierarchyUniqueName, 
												        				keyDate, 
												        				validFrom, 
												        				validTo);
        
        	if( matchedHierarchies != null ) {
				if (matchedHierarchies.size() > 1) {
					hierarchy = getHierarchy(keyDate, matchedHierarchies);
				} else if (matchedHierarchies.size() == 1) {
					hierarchy = matchedHierarchies.get(0);
				}
			}
        	
        	if(hierarchy == null) {
       			return getHierarchy(hierarchyUniqueName);
        	}
        }
        
        return hierarchy;
    }

    /*
     * note: SAP date is SAP_DATE_LENGTH(8) digits, like 20061101
     *           Java date is JAVA_DATE_LENGTH(10) digits, like 2006-11-01
     * 
     * Function description:
     * Compare two SAP or JAVA date strings
     * 
     * Return:
     * if firstDate > secondDate, return 1;
     * else if firstDate < secondDate, return -1;
     * else return 0 - firstDate == secondDate
     */
    private int compareSAPDates(String firstDate, String secondDate) {
    	// remove "-" to make SAP type for java string
    	firstDate = StringUtils.remove(firstDate, STR_MINUS);
    	// yyyyMMdd read as an integer keeps date order, e.g. 20061101 < 20071231; a string with
    	// fewer than 8 characters left throws StringIndexOutOfBoundsException, and non-digits
    	// throw NumberFormatException.
    	secondDate = StringUtils.remove(secondDate, STR_MINUS);
		
    	int date1 = Integer.parseInt(firstDate.substring(0, SAP_DATE_LENGTH));
    	int date2 = Integer.parseInt(secondDate.substring(0, SAP_DATE_LENGTH));
		if (date1 > date2)
			return 1;
		else if (date1 < date2)
			return -1;
		return 0;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.IDimension#getType()
     */
    public DimensionTypeEnum getType() {
        if (dimensionType == null)
        {
            DimensionTypeEnum dimType;

            //try to query dimension type
            String type = queryValue(MFWModelRes.getInstance().RID_type,new short[0]);

            // The raw model string is mapped to the enum here; isKeyFigureStructure reads the same
            // string again because the result stored here never holds UNKNOWN.
            dimType = DimensionTypeEnum.fromFMDimensionTypeString(type);
            
            //might be in unknown state, fall back to REGULAR
            if(dimType.equals(DimensionTypeEnum.UNKNOWN))
            {
                dimType = DimensionTypeEnum.REGULAR;
            }
            dimensionType = dimType;
        }
        return dimensionType;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.IDimension#getMembersRollup()
     */
    public boolean getMembersRollup() {
        if (membersRollup == null)
        {
            String membersRollupModel = queryValue(MFWModelRes.getInstance().RID_membersRollup,new short[0]);
            // Only the exact string "true" gives true; null or any other value gives false.
            membersRollup = ("true".equals(membersRollupModel));
        }

        return membersRollup;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.IDimension#getIndex()
     */
    public int getIndex() {
        if (dimensionIndex == -1)
        {
            // The cube decides the position; the answer is stored once a value other than -1 comes
            // back.
            dimensionIndex = getCube().getDimensionIndex( this );
        }

        return dimensionIndex;
    }
        
    public int getIndex(String cubeName) {
        // The cube name is ignored; the index comes from the dimension's own cube.
        return getIndex();
    }

    /**
     * Level, member and hierarchy-index lookups by argument are not supported here and all go
     * through throwNotImplemented.
     */
    public int getLevelIndex(ILevel d) {
        throwNotImplemented();
        return -1;
    }

    public ILevel getLevel(int index) {
        throwNotImplemented();
        return null;
    }

    public int getHierarchyIndex(IHierarchy h) {
        throwNotImplemented();
        return -1;
    }

    public int getLevelCount() {
        // Level count is that of the default hierarchy.
        return getDefaultHierarchy().getLevelCount();
    }

    public IMember getMember(String memberName) {
        throwNotImplemented();
        return null;
    }

    public ILevel getLevel(String levName) {
        throwNotImplemented();
        return null;
    }

    public MetadataType getObjectType() {
        return MetadataType.DIMENSION;
    }

	public IHierarchy getHierarchy(int index) {
        // Indexes the list stored by getHierarchies; an index out of range throws
        // IndexOutOfBoundsException.
        return getHierarchies().get(index);
	}
	
	public boolean isShell(){
		return false;
	}

	public boolean isDMR() {
		// Not stored, so the model is queried on every call.
		String definitionType = queryValue(MFWModelRes.getInstance().RID_definitionType,
				new short[0]);
		
		return DEFINITION_TYPE_MODEL_QUERY.equals(definitionType) ||
			DEFINITION_TYPE_DB_QUERY.equals(definitionType);
	}

	public boolean isShareable(){
		return false ;
	}
	
	public boolean convertedFromDBQuerySubject() {
		String definitionType = queryValue(MFWModelRes.getInstance().RID_definitionType,
				new short[0]);
		
		return DEFINITION_TYPE_DB_QUERY.equals(definitionType);
	}
	
	
    public BeanPropertySupport getBeanPropertySupport() {
        return BEAN_PROPERTY_SUPPORT;
    }

	public String getName() {
		if (name == null) {
			String dimensionName;
			// always give the precedence to the shortcut name (if any)
			if (getShortcut() != null) {
				dimensionName = getShortcut().getName();
			} else
				dimensionName = queryName();
			name = dimensionName;
		}
		return name;
	}
	
	public String getDescription()
    {
		// Through a shortcut the description is read from the shortcut on each call; otherwise it
		// is queried once and stored in the inherited field.
		if ( isAccessedViaShortcut() )
			return getShortcut().getDescription();
		if (description == null)
        {
            String dimensionDescription = queryDescription();
            description = dimensionDescription ;
        }

        return description;
    }
    public String getScreenTip()
    {
		// Same rule as getDescription: the shortcut's value is not stored, the dimension's own
		// value is.
		if ( isAccessedViaShortcut() )
			return getShortcut().getScreenTip();
		if (screenTip == null)
        {
            String dimensionScreenTip = queryScreenTip();
            screenTip = dimensionScreenTip ;
        }

        return screenTip;

	}
	
    public String getUniqueID() {
    	if (uniqueID == null) 
    	{
			// Read from the PPDS_CODE property under this dimension's handle.
			String dimensionUniqueID = queryValue(QUERY_PPDSCODE);
			uniqueID = dimensionUniqueID;
		}

		return uniqueID;
    }
	
	public String getUniqueName()
    {
		if (uniqueName == null)
        {
            // Only null triggers the generated name; an empty external name is kept as it is.
            String dimensionUniqueName = queryValue(MFWModelRes.getInstance().RID_externalName,new short[0]);
    		
            // no external name: fall back to a generated unique name
            if(dimensionUniqueName == null ){
                dimensionUniqueName = buildDefaultUniqueName();
            }
            uniqueName = dimensionUniqueName ;
        }

        return uniqueName;
    }
    
    public String getV5UniqueName() {
        if( v5UniqueName == null ) {
        	// Folders are skipped, so the name is built under the nearest non-folder parent.
        	IMetadata parentObj = getParentObjectSkipFolders();
        	String parentName = ((MFWMetadata)parentObj).getV5UniqueName();
        	String dimensionV5UniqueName = null;
        	// If the parent is a shortcut that does not target a namespace, 
        	// the shortcut's unique name is used for this dimension.
            if( parentObj instanceof MFWShortcut && !(((MFWShortcut)parentObj).getTarget() instanceof INamespace) ) {
            	dimensionV5UniqueName = parentName;
            }
            else {
            	dimensionV5UniqueName = UniqueNameGenerator.appendUniqueName(parentName, getName());
            }
	          
            v5UniqueName = dimensionV5UniqueName;
        }

        return v5UniqueName;    	
    }
    
    public String getID() {
        if (id == null) {
            // Built once by the base class's buildID and then stored.
            String dimID = buildID();
			id = dimID;
		}
		return id;
	}
    
    public boolean isKeyFigureStructure() {
        if ( keyFigureStructure == null ) {
        	// True only for SAP BW sources whose raw model type maps to UNKNOWN; getType cannot be
        	// used because it turns UNKNOWN into REGULAR.
        	keyFigureStructure = DataSourceTypeEnum.isSAPBW(getCube().getModelDataSource().getInterface()) && 
        		DimensionTypeEnum.UNKNOWN.equals( DimensionTypeEnum.fromFMDimensionTypeString(queryValue(MFWModelRes.getInstance().RID_type,new short[0])));
        }
        
        return keyFigureStructure;    	
    }

    public boolean isAttributeDimension() {
        if (attributeDimension == null ) {
        	// Only the exact string "true" marks an attribute dimension.
        	attributeDimension = "true".equals(queryValue(QUERY_ATTRIBUTEDIMENSION));
        }
        
        return attributeDimension;    	
    }
    
    /**
     * Same query as queryDefaultHierarchy without the hierarchy-name restriction, so it returns
     * all hierarchy records of this dimension; the provider is chosen by the data source type, and
     * the list is returned as the provider gives it, null included.
     */
    List<HierarchyRecord> queryHierarchyRecords() {
    	IModelDataSource modelDS = getCube().getModelDataSource();

        ExecutionEnvironment executionEnvironment = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
        IDataSource ds = executionEnvironment.getOrAddDataSource(modelDS);
        IOLAPDataProvider dataProvider = ProviderManager.getInstance().getOLAPProvider(ds.getType());

        MetadataQueryArguments mdQueryArgs = MetadataQueryArguments.buildArguments(ds, executionEnvironment, modelDS.getConnection().getExpressionLocale());
        IOLAPMetadataProvider metadataProvider = dataProvider.getMetadataProvider(mdQueryArgs);
        
        MetadataRestriction restrictions = new MetadataRestriction();
        
        if (modelDS.getCatalog() != null) {
            restrictions.add(RestrictionType.CATALOG, modelDS.getCatalog().getUniqueName());
        }
        restrictions.add(RestrictionType.CUBE, getCube().getUniqueName());
        restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, getUniqueName());
        List<HierarchyRecord> records = null;
        try {
            records = metadataProvider.getHierarchies(restrictions);
        }finally {
        	metadataProvider.release();
        }
        
        return records;
    }
    
    public String[] getParentNamespaces() {
		// Walks up the parent handles, collecting namespace identifiers from the innermost outward
		// and stopping below the handle named project.
		MFWMultiRequestHandle handle = getHandle().getParent();
    	
    	List<String> namespaces = new ArrayList<String>();
		if ( isAccessedViaShortcut() ) {
			// Through a shortcut the namespace part of this dimension's ID comes first in the
			// list.
			try {
				namespaces.add(UniqueNameParser.parserFirstIdentifier(this.getID()));
			}
			catch(UniqueNameParserException e) {
				// if shortcut ref is correct ID, this error will never happen 
				throw new XQERuntimeException();
			}
			// if shortcut located at root folder, parent of dimension is project
			if( getHandles()[1].getParent().getName().equals(PROJECT) )
				return namespaces.toArray(new String[0]);

			// Otherwise the walk continues two levels above the second handle in the chain.
			handle = getHandles()[1].getParent().getParent();
		}

		// A missing parent gives an empty array, even if an identifier was already collected.
		if( handle == null )
			return new String[0];
		
		if( handle.getName().equals(PROJECT) )
			return namespaces.toArray(new String[namespaces.size()]);
		return getParentNamespaces(handle, namespaces);
    }
    
    /**
     * Recursive step: stops when the handle's parent is named project, so the outermost handle's
     * own ID is never added; otherwise the identifiers parsed from the handle's ID are appended
     * before moving up.
     */
    private String[] getParentNamespaces(MFWMultiRequestHandle handle, List<String> namespaces) {
		String parentType = handle.getParent().getName();
		if (parentType.equals(PROJECT))
			return namespaces.toArray(new String[namespaces.size()]);
		String[] pNames = null;
		try {
			pNames = UniqueNameParser.parse(queryValue(handle, MFWModelRes.getInstance().RID_ID, new short[0]));
		} catch (UniqueNameParserException e) {
			// A handle ID that cannot be parsed surfaces as XQERuntimeException carrying the
			// parser's exception.
			throw new XQERuntimeException(e);
		}
		for (String pName : pNames)
			namespaces.add(pName);
		return getParentNamespaces(handle.getParent(), namespaces);
    }

    public MFWNamespace getParentNamespace() {
		// Climbs parent objects until one is a namespace; null when none is found.
		IMetadata parent = getParentObject();
		while( parent != null && !(parent instanceof INamespace) )
			parent = parent.getParentObject();

		if( parent != null ) 
			return (MFWNamespace)parent;
		
		return null;
	}

    public List<IEmbeddedFilter> getFilters() {
    	if( filters == null ) {
    		// Child metadata under the filter-definition resource, downcast to IEmbeddedFilter and
    		// stored; preview and security filters below follow the same pattern.
    		List<IEmbeddedFilter> dimensionFilters = CollectionCast.downcast( 
    			getConnection().queryMetadata(getHandle(), MFWModelRes.getInstance().RID_filterDefinition, new short[0]), IMetadata.class, IEmbeddedFilter.class );
    			filters = dimensionFilters;
    	}
    	
    	return filters;
	}
    
    public List<IEmbeddedFilter> getPreviewFilters() {
    	if( previewFilters == null ) {
    		List<IEmbeddedFilter> dimensionFilters = CollectionCast.downcast( 
    			getConnection().queryMetadata(getHandle(), MFWModelRes.getInstance().RID_previewFilter, new short[0]), IMetadata.class, IEmbeddedFilter.class );
    			previewFilters = dimensionFilters;
    	}
    	
    	return previewFilters;
	}
    
    public List<IEmbeddedFilter> getSecurityFilters() {
    	if( securityFilters == null ) {
    		List<IEmbeddedFilter> dimensionFilters = CollectionCast.downcast( 
    			getConnection().queryMetadata(getHandle(), MFWModelRes.getInstance().RID_securityFilterDefinition, new short[0]), IMetadata.class, IEmbeddedFilter.class );
    		securityFilters = dimensionFilters;
    	}
    	
    	return securityFilters;
	}
    
    public boolean getSortMembersMetadata() {
		if (sortMembersMetadata == null) {
			// This and the two sort flags below are true only for the exact string "true" at their
			// path.
			sortMembersMetadata = "true".equals(queryValue(QUERY_SORTMEMBERSMETADATA));
		}

		return sortMembersMetadata;
    }

    public boolean getSortMembersData() {
		if (sortMembersData == null) {
			sortMembersData = "true".equals(queryValue(QUERY_SORTMEMBERSDATA));
		}

		return sortMembersData;
    }
    
    public boolean getSortMembersAndEnableMrf() {
		if (sortMembersAndEnableMrf == null) {
			sortMembersAndEnableMrf = "true".equals(queryValue(QUERY_SORTMEMBERSANDENABLEMRF));
		}

		return sortMembersAndEnableMrf;
    }
    
    public IScopeRelationship[] getScopeRelationships() {
    	if( scopeRelationships == null )
    		scopeRelationships = getConnection().getScopeRelationships(getID());
    	
    	return scopeRelationships;
    }
    
    /**
     * If dimension is accessed via shortcut, get dimension target; otherwise, return the dimension itself.
     */
    @Override
    public IDimension getShortcutTarget(IDimension dimension) {
		// Works on the argument, not on this: a dimension without a shortcut is returned
		// unchanged, otherwise the shortcut's target is cast to MFWDimension.
		if (!(dimension instanceof MFWAccessedViaShortcut)
				|| dimension.getShortcut() == null)
			return dimension;
		else
			return (MFWDimension) (dimension.getShortcut()
					.getTarget());
	}

    /**
     * This method check if dimension is the left object or the right object of the scope relationship.
     */
    private boolean isLeftOrRightObject(IScopeRelationship scopeRelationship,
			MFWDimension dimension) {
		IMetadata leftObject = scopeRelationship.getLeftRefObject();
		IMetadata rightObject = scopeRelationship.getRightRefObject();
		// A dimension reached through a shortcut is compared only with the shortcut object, not
		// with the dimension itself.
		if (dimension.isAccessedViaShortcut()) {
			IShortcut shortcut = dimension.getShortcut();
			if (leftObject.equals(shortcut) || rightObject.equals(shortcut)) {
				return true;
			}
		} else if (leftObject.equals(dimension)
				|| rightObject.equals(dimension)) {
			return true;
		}
		return false;
	}
    
    public IScopeRelationship getScopeRelationship(IMetadata otherMetadata) {
		if (!(this instanceof MFWDimension)
				|| !(otherMetadata instanceof MFWDimension))
			return null;

		MFWDimension dimension1 = this;
		MFWDimension dimension2 = (MFWDimension) otherMetadata;
		
		MFWDimension measureDimension = null;
		MFWDimension regularDimension = null;
		
		// A relationship is searched only when exactly one of the two dimensions is a measures
		// dimension; two measures or two non-measures dimensions give null.
		if( dimension1.isMeasuresDimension() && !dimension2.isMeasuresDimension() ) {
			measureDimension = dimension1;
			regularDimension = dimension2;
		}
		else if( !dimension1.isMeasuresDimension() && dimension2.isMeasuresDimension() ) {
			measureDimension = dimension2;
			regularDimension = dimension1;
		}
		
		if( measureDimension == null )
			return null;
		
		// try to find out target of the measure dimension, if this measure dimension is accessed via shortcut  
		for (int i = 0; i < 2; i++) {
			// Relationships are fetched for the measure dimension's ID, which differs between the
			// shortcut and its target.
			IScopeRelationship[] allScopeRels = measureDimension.getScopeRelationships();
			
			// scopeRelationship could be defined between any concrete dimension
			for (IScopeRelationship scopeRel : allScopeRels) {
				if( isLeftOrRightObject(scopeRel, measureDimension) &&
					isLeftOrRightObject(scopeRel, regularDimension) )
						return scopeRel;
			}
			
			// For a dimension with no shortcut the target is the dimension itself, so the second
			// pass repeats the same comparison for it.
			measureDimension = (MFWDimension)getShortcutTarget(measureDimension);
			regularDimension = (MFWDimension)getShortcutTarget(regularDimension);
		}
		return null;
	}

    public boolean isAutoGenerated() {
    	return false;
    }
    
    public double getOrderOfMagnitude() {
    	if (orderOfMagnitude == -1) {
    		String orderOfMagnitudeString = queryValue("orderOfMagnitude");
    		try {
    			// A missing value counts as 0 and a comma decimal separator is accepted, so "1,5"
    			// becomes 1.5; anything unparsable is stored as 0.
    			String d = orderOfMagnitudeString == null ? "0" : orderOfMagnitudeString.replaceAll(",", ".");
    			orderOfMagnitude = Double.parseDouble(d);    			
    		} catch (NumberFormatException e1) {
    			orderOfMagnitude = 0;
    		}
    	}	
    	return orderOfMagnitude;
    }
	
	/*
	 * This method returns a dimension with respect to the parent namespace in which this dimension 
	 * directly or indirectly resides. If the dimension is itself in the parent namespace, it returns 
	 * this dimension; otherwise, it searches the namespace referenced by the shortcut in which this 
	 * dimension resides and returns the matching dimension found. If this dimension is not under a 
	 * shortcut or no matching dimension is found under the target namespace, it simply returns this 
	 * dimension.
	 * 
	 * @return MFWDimension
	 */
	public MFWDimension getDimUnderTargetNamespace() {
		if (dimUnderTargetNamespace == null){
			// A result is never null, so once computed it is never looked up again.
			dimUnderTargetNamespace = findMatchingDimensionUnderTargetNamespace();
		}
		
		return dimUnderTargetNamespace;
	}	
	
	public boolean isUnderNamespaceShortcut() {
		// Identity test: true only when a different dimension was found under the target
		// namespace.
		return this != getDimUnderTargetNamespace();
	}

	/*
	 * This method finds a dimension under the target namespace that has the same name as this dimension.
	 * If such a dimension is found, it returns that dimension; otherwise, it returns this dimension.
	 * 
	 * @return a dimension
	 */
	public MFWDimension findMatchingDimensionUnderTargetNamespace(){
		MFWDimension dimUnderTargetNS = this;
		
		// Only a parent namespace reached through a shortcut can lead to a different dimension;
		// otherwise this dimension is returned.
		MFWNamespace parentNS = getParentNamespace();
		if (parentNS != null){
			IShortcut scNS = parentNS.getShortcut();
			IMetadata targetNS = null;
			// Follows a chain of shortcuts to its final target, where a shortcut's target is
			// itself reached through another shortcut.
			while( scNS != null ) {
				targetNS = scNS.getTarget();
				scNS = ((IAccessedViaShortcut)targetNS).getShortcut();
			}
			
			if (targetNS != null){ 
	         	// Construct the reference using namespace Id and this dimension's name and try to bind it
				String targetDimRef = UniqueNameGenerator.appendUniqueName(targetNS.getID(), getName());
				IMetadata target = getConnection().bindMetadataReference(targetDimRef);
				// A binding that is null or not an MFWDimension leaves this dimension as the
				// result.
				if (target != null && target instanceof MFWDimension){
					dimUnderTargetNS = (MFWDimension)target;
				}
			}
		}
		return dimUnderTargetNS;
	}
}
