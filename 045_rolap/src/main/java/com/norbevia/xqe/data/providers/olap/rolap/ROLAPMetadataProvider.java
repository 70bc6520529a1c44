/*
 * Answers metadata requests for the single ROLAP catalog by turning the cubes, dimensions,
 * hierarchies, levels, members, measures, properties and named sets held by ROLAPCubeManager into
 * record objects. Each public getter first checks its required restrictions and reads the
 * remaining restriction values. It then walks a chain of private lookups (cubes, then dimensions,
 * then hierarchies, then levels or members) that narrow the result by unique name, and converts
 * what it finds with a create...Record helper. Most getters wrap their work in
 * ROLAPContext.queryEnter/queryExit for the cube chosen at construction, and many also set the
 * current cube name and clear it in a finally block. Property requests also rewrite the caller's
 * restrictions while splitting a property unique name into hierarchy, level and property parts,
 * and they add synthetic MEMBER_KEY, _rollupType and PPDS_CODE properties.
 */
package com.norbevia.xqe.data.providers.olap.rolap;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MetadataProviderBase;
import com.norbevia.xqe.data.providers.olap.MetadataQueryArguments;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.cache.CacheParameters;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MeasureType;
import com.norbevia.xqe.data.types.StringType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.metadata.AggregateRule;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.INamedSet;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.metadata.TreeOperatorEnum;
import com.norbevia.xqe.metadata.record.ActionRecord;
import com.norbevia.xqe.metadata.record.AliasRecord;
import com.norbevia.xqe.metadata.record.CatalogRecord;
import com.norbevia.xqe.metadata.record.CubeRecord;
import com.norbevia.xqe.metadata.record.DimensionRecord;
import com.norbevia.xqe.metadata.record.HierarchyNamedSetRecord;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.metadata.record.LevelRecord;
import com.norbevia.xqe.metadata.record.MacroRecord;
import com.norbevia.xqe.metadata.record.MeasureRecord;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.metadata.record.NamedSetRecord;
import com.norbevia.xqe.metadata.record.PropertyRecord;
import com.norbevia.xqe.metadata.record.RecordType;
import com.norbevia.xqe.metadata.record.VariableRecord;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Property;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPFolder;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPMeasure;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPNamedSet;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPProperty;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPCalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPMeasure;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPMemberOperations;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPMemberProxy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPProperty;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ShareableROLAPDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAttribute;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCalculatedMeasure;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaMeasure;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.ROLAPVirtualCalculatedMeasure;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.ROLAPVirtualCalculatedMemberDef;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.ROLAPVirtualCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.ROLAPVirtualCubeDef;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.ROLAPVirtualLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.ROLAPVirtualProperty;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.LocalizedString;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ROLAPMetadataProvider extends MetadataProviderBase implements IOLAPMetadataProvider
{
	// Static Constants used by this class
	private static final String MEASURES_STRING            = "[Measures]";
	/**
	 * The two bracket constants build bracketed names such as "[Measures].[Sales]" and split
	 * property unique names at their last "[", so they must stay single characters for the
	 * substring arithmetic in the property parsing methods to hold.
	 */
	private static final String OPEN_BRACE                = "[";
	private static final String CLOSE_BRACE               = "]";
	/**
	 * Appended to a level or hierarchy caption to form the MEMBER_KEY caption, so a level
	 * captioned "Year" yields "Year - Key".
	 */
	private static final String KEY_SUFFIX                = " - Key";
	/**
	 * Message prefixes: the restriction prefix is logged before the set of missing restriction
	 * types, and the "not found" prefixes are followed by the unique name that failed to resolve,
	 * for example "Hierarchy not found [Product]".
	 */
	private static final String ERR_MSG_MISSING_REQUIRED_RESTRICTION    = "Required RestrictionType ";             
	private static final String ERR_MSG_HIER_NOT_FOUND  = "Hierarchy not found ";                  
	private static final String ERR_MSG_LVL_NOT_FOUND   = "Level not found ";                      
	private static final String ERR_MSG_PROP_NOT_FOUND  = "Property not found ";        
	
	/**
	 * Used only by checkForMissingRestrictions, which writes to it at ERROR level just before
	 * throwing.
	 */
	private final XQELogger logger = XQELog.getLogger (ServiceEnumeration.XQEODP, "ROLAP", "Metadata", LogLevel.INFO); 
    
    
    /**
     * Resolved once in the constructor from the data source's "cube" metadata property. Every
     * query context entry, the current cube name, the default locale for synthetic captions and
     * the named-set security check use this cube, whatever CUBE restriction a single request
     * carries.
     */
    private ROLAPCube mCube;
    
    // we only support one catalog, with a fixed name
    public static final String ROLAP_CATALOG_NAME = "ROLAP Catalog";
	/**
	 * Names of dynamic string fields written onto MeasureRecord and MemberRecord objects for
	 * calculated measures and calculated members. They carry the calculation text, the solve order
	 * as a decimal string and, for members, whether the member is an extended calculated member.
	 */
	private static final String CALCULATED_MEASURE_EXPRESSION_DYNAMIC_FIELD_NAME = "calculatedMeasureExpression";
	private static final String CALCULATED_MEASURE_SOLVE_ORDER_DYNAMIC_FIELD_NAME = "calculatedMeasureSolveOrder";    
	private static final String CALCULATED_MEMBER_EXPRESSION_DYNAMIC_FIELD_NAME = "calculatedMemberExpression";
	private static final String CALCULATED_MEMBER_SOLVE_ORDER_DYNAMIC_FIELD_NAME = "calculatedMemberSolveOrder";
	private static final String EXTENDED_CALCULATED_MEMBER_DYNAMIC_FIELD_NAME = "extendedCalculatedMember";
    
    /**
     * The one catalog record this provider reports. getCatalogs places this same static instance
     * in every list it returns, and the static block fills it with the fixed catalog name before
     * first use.
     */
    private static final CatalogRecord CATALOG_RECORD = new CatalogRecord();
    
    static {
        CATALOG_RECORD.setName(ROLAP_CATALOG_NAME);
        CATALOG_RECORD.setUniqueName(ROLAP_CATALOG_NAME); // note: no braces on unique name for catalog
        CATALOG_RECORD.setUniqueId(RecordType.CATALOG, ROLAP_CATALOG_NAME);
        CATALOG_RECORD.setCaption(ROLAP_CATALOG_NAME);
        CATALOG_RECORD.setDescription(ROLAP_CATALOG_NAME);
    }
    
	/**
     * Constructor
     * @param provider
     * @param theQueryArguments
     */
    public ROLAPMetadataProvider(ROLAPDataProvider provider, MetadataQueryArguments theQueryArguments)
    {
        super(provider);
        // The cube name comes from the data source's metadata properties, not from the request
        // restrictions, so one provider instance is bound to one cube for its whole life.
        String cubeName =
            (String) theQueryArguments.getDataSource().getMetadataProperties().get("cube");
        mCube = ROLAPCubeManager.getInstance().getCube(cubeName);
    }

	/**
	 * Nothing is held that needs releasing; the provider keeps only its reference to the cube.
	 */
	@Override
	public void releaseImpl()
	{
	}
	
    /* (non-Javadoc)
     * @see com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider#getCacheParameters(com.norbevia.xqe.data.providers.olap.IRestrictions)
     */
    public CacheParameters getCacheParameters(IRestrictions restrictions)
    {
        // No cache parameters are supplied for any restrictions.
        return null;
    }
    
	public List<CatalogRecord> getCatalogs(IRestrictions restrictions) {
		// The cube restriction set is the one checked here. The catalog name is compared
		// case-insensitively, so "rolap catalog" also matches. A non-matching name gives null
		// rather than an empty list, so callers must handle a null result.
		checkForMissingRestrictions(restrictions, CUBES_RESTRICTIONS);
		String catalogName = (String) restrictions.getValueOf(RestrictionType.CATALOG);
		if (!catalogName.equalsIgnoreCase(ROLAP_CATALOG_NAME))
            return null;
		ArrayList<CatalogRecord> list = new ArrayList<CatalogRecord>();
		list.add(CATALOG_RECORD);
		return list;
	}

	public List<CubeRecord> getCubes(IRestrictions restrictions) {
        // queryEnter runs before the try, and the matching queryExit sits in finally, so the
        // context is left even when the restriction check or the cube lookup throws.
        ROLAPContext.queryEnter(ExecutionEnvironmentContext.getExecutionEnvironment(), mCube);
        try
        {
	        // make sure that the required restrictions are there
	        checkForMissingRestrictions(restrictions, CUBES_RESTRICTIONS);
	        // extract all relevant restrictions values
	        String catalogName  = (String) restrictions.getValueOf(RestrictionType.CATALOG);
	        String cubeName     = (String) restrictions.getValueOf(RestrictionType.CUBE);
	        // now retrieve the appropriate ROLAPCubes
	        List<ROLAPCube> cubesFound = new ArrayList<ROLAPCube>(1);
	        // getROLAPCubes throws when the catalog is not the ROLAP catalog or a named cube
	        // matches nothing; with no cube name it adds every cube, so an empty result only
	        // arises when the manager holds no cubes.
	        getROLAPCubes(catalogName, cubeName, cubesFound);
	
	        int countCubesFound = cubesFound.size(); // may be zero
	        List<CubeRecord> result = new ArrayList<CubeRecord>(countCubesFound);
	        for (int i=0 ; i<countCubesFound ; i++) {
	            ROLAPCube cube = cubesFound.get(i);
	            CubeRecord cubeRecord = createCubeRecord(cube);
	            result.add(cubeRecord);
	        }
	        return result;
        } finally {
            ROLAPContext.queryExit(ExecutionEnvironmentContext.getExecutionEnvironment());
        }
	  
	}

	/**
	 * Gets default measure of the cube
	 * Return value includes the dimension and level name enclosed in []
	 * @param restrictions  but only Catalog and CubeName are relevant.
	 * @return String containing default measure of the cube
	 */
	public String getCubeDefaultMeasure(IRestrictions restrictions) {
		// Returns null in every case where the answer is not unique or not available: no single
		// matching cube, no measure dimension, no default hierarchy or no default member visible
		// under the cube's security.
		ROLAPContext.queryEnter(ExecutionEnvironmentContext.getExecutionEnvironment(), mCube);
		try
        {
			checkForMissingRestrictions(restrictions,  MEASURES_RESTRICTIONS);
			String catalogName  = (String) restrictions.getValueOf(RestrictionType.CATALOG);
			String cubeName     = (String) restrictions.getValueOf(RestrictionType.CUBE);
			List<ROLAPCube> cubesFound = new ArrayList<ROLAPCube>(1);
			getROLAPCubes(catalogName, cubeName, cubesFound);
			if (cubesFound.size() != 1)
				return null;
			ROLAPCube cube = cubesFound.get(0);
			IDimension measureDim = cube.getMeasureDimension();
			if (measureDim == null)
				return null;
			Hierarchy measureHierarchy = (Hierarchy) measureDim.getDefaultHierarchy();
			if (measureHierarchy == null)
				return null;
			// The default member is taken with security applied for this cube, so a measure hidden
			// from the current user is not reported as the default.
			IMember defaultMeasure = measureHierarchy.getDefaultMemberWithSecurity(cube);
			if (defaultMeasure == null)
				return null;
			
			// The result has the form "[dimension].[member]"; a measure dimension named "Measures"
			// with default member "Sales" gives "[Measures].[Sales]".
			StringBuilder buf = new StringBuilder();
			buf.append(OPEN_BRACE).append(measureDim.getName()).append(CLOSE_BRACE).append(".[");
			buf.append(defaultMeasure.getName()).append(CLOSE_BRACE);
	
			return buf.toString();
        } finally {
            ROLAPContext.queryExit(ExecutionEnvironmentContext.getExecutionEnvironment());
        }
	}

	public List<DimensionRecord> getDimensions(IRestrictions restrictions) {
		ROLAPContext.queryEnter(ExecutionEnvironmentContext.getExecutionEnvironment(), mCube);
		// The flag returned when setting the current cube name is handed to removeCurrentCubeName
		// in finally, so the cleanup matches what this call set up even when it throws.
		boolean needToRemoveCubeName = ROLAPContext.setCurrentCubeName(mCube.getName());
		try
        {
	        // make sure that the required restrictions are there
	        checkForMissingRestrictions(restrictions, DIMENSIONS_RESTRICTIONS);
	        // extract all relevant restrictions values
	        String catalogName  = (String) restrictions.getValueOf(RestrictionType.CATALOG);
	        String cubeName     = (String) restrictions.getValueOf(RestrictionType.CUBE);
	        String dimensionUniqueName = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
	
	        // now retrieve the appropriate IDimension
	        List<DimensionRecord> result = new ArrayList<DimensionRecord>();
	        List<IDimension> dimensionsFound = new ArrayList<IDimension>();
	        getROLAPDimensions(catalogName, cubeName, dimensionUniqueName, dimensionsFound);
	        int countDimsFound = dimensionsFound.size();
	        // Proactively move measureDim to the end of the list
	        IDimension measuresDimension = null;
	        // Non-measure dimensions keep their found order and the measures dimension is appended
	        // last: found order [Measures], [Time], [Product] gives Time, Product, Measures. If
	        // more than one dimension reports itself as a measures dimension, only the last one
	        // found is kept.
	        for (int i=0; i<countDimsFound; i++) {
	            IDimension dim = dimensionsFound.get(i);
	            if (dim.isMeasuresDimension())
	                measuresDimension = dim;
	            else
	                result.add(createDimensionRecord(dim, cubeName));
	        }
	        if (measuresDimension != null)
	            result.add(createDimensionRecord(measuresDimension, cubeName));
	
	        return result;
        } finally {
            ROLAPContext.queryExit(ExecutionEnvironmentContext.getExecutionEnvironment());
            ROLAPContext.removeCurrentCubeName(needToRemoveCubeName);
        }
	}

	
	/**
	 * if found, returns a DimensionRecord with the given dimUniqueName as the
	 * dimension restriction. Does not cross-verify the restriction with DUN in original 
	 * restrictions.
	 * @param restrictions
	 * @param dimensionUniqueName
	 * @return DimensionRecord
	 */
	private DimensionRecord getDimensionRecord(IRestrictions restrictions, String dimensionUniqueName) {		
		// Builds a copy of the restrictions for the CATALOG and CUBE types, adds the dimension
		// unique name and runs the public getDimensions, which enters the query context again. The
		// first record found is returned, or null when the list is empty.
		IRestrictions newRestrictions = restrictions.duplicate(new RestrictionType[] {RestrictionType.CATALOG,
				RestrictionType.CUBE});
        newRestrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, dimensionUniqueName);
        List<DimensionRecord> records = getDimensions(newRestrictions);
        DimensionRecord dimRec = null;
        if (!records.isEmpty())
        	dimRec = records.get(0);
		return dimRec;
	}
	

	
	public List<HierarchyRecord> getHierarchies(IRestrictions restrictions) {
		ROLAPContext.queryEnter(ExecutionEnvironmentContext.getExecutionEnvironment(), mCube);
		boolean needToRemoveCubeName = ROLAPContext.setCurrentCubeName(mCube.getName());
		try
        {
	        // make sure that the required restrictions are there
	        checkForMissingRestrictions(restrictions, HIERARCHIES_RESTRICTIONS);
	        // extract all relevant restrictions values
	        String catalogName  = (String) restrictions.getValueOf(RestrictionType.CATALOG);
	        String cubeName     = (String) restrictions.getValueOf(RestrictionType.CUBE);
	        String dimensionUniqueName = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
	        String hierarchyUniqueName = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
	
	        // now retrieve the appropriate IHierarchy
	        List<HierarchyRecord> result = new ArrayList<HierarchyRecord>();
	        List<IHierarchy> hierarchiesFound = new ArrayList<IHierarchy>();
	        getROLAPHierarchies(catalogName, cubeName, dimensionUniqueName, hierarchyUniqueName, hierarchiesFound);
	
	        int countHierFound = hierarchiesFound.size();
	        for (int i=0 ; i<countHierFound ; i++) {
	            IHierarchy hier = hierarchiesFound.get(i);
	            result.add(createHierarchyRecord(hier, cubeName));
	        }
	        return result;
        } finally {
            ROLAPContext.queryExit(ExecutionEnvironmentContext.getExecutionEnvironment());
            ROLAPContext.removeCurrentCubeName(needToRemoveCubeName);
        }

	}
	
	
	/**
	 * Returns HierarchyRecord specified by sHUN, or if not found, null
	 * is returned.  Does not cross-verify HierarchyUniqueName in restrictions
	 * with sHUN.
	 * @param restrictions
	 * @param sHUN
	 * @return
	 */
	private HierarchyRecord getHierarchyRecord(IRestrictions restrictions, String sHUN) {
        // Works like getDimensionRecord but also copies the SCHEMA restriction and filters on
        // hierarchy unique name; with no dimension restriction the hierarchy is searched across
        // all dimensions of the cube.
        IRestrictions newRestrictions = restrictions.duplicate(new RestrictionType[] {RestrictionType.CATALOG,
        		RestrictionType.SCHEMA, RestrictionType.CUBE});
        newRestrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, sHUN);
        List<HierarchyRecord> hiers = getHierarchies(newRestrictions);
        HierarchyRecord hierRec = null;
        if (null != hiers && hiers.size() > 0)
        	hierRec = hiers.get(0);
		return hierRec;
	}
	
	
	/**
	 * Derives a HierarchyRecord from the PropertyRestrictions, cross-verifying
	 * against the original restrictions, if supplied.
	 * @param restrictions
	 * @return
	 */
	private HierarchyRecord getHierarchyRecordFromPropRestrictions(IRestrictions restrictions) {
        // Resolves the hierarchy in two steps. A HIERARCHY_UNIQUE_NAME restriction must resolve or
        // the method throws. Then a qualified PROPERTY restriction is split at its last "[" and
        // the part before it is looked up as a hierarchy; that lookup's result replaces any record
        // found in the first step, including with null when it does not resolve.
        HierarchyRecord hierRec = null;
        String originalHUN = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
        String sHUNRes = originalHUN;
        if (null != sHUNRes) {
            hierRec = getHierarchyRecord(restrictions, sHUNRes);
            if (null == hierRec)
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, ERR_MSG_HIER_NOT_FOUND + sHUNRes);
        }
        String propertyRestriction = (String) restrictions.getValueOf(RestrictionType.PROPERTY);
        if (null != propertyRestriction) {
            // Worked example: "[Product].[Color]" has its last "[" at index 10, so the property
            // becomes substring(11, 16) = "Color" and the hierarchy part substring(0, 9) =
            // "[Product]", dropping the "." separator. A bare "Color" (index -1) or "[Color]"
            // (index 0) fails the > 0 test and leaves the restrictions untouched.
            int lastLeftBracket = propertyRestriction.lastIndexOf(OPEN_BRACE);
            if (lastLeftBracket > 0) {
                String tempRes = propertyRestriction; 
                propertyRestriction = tempRes.substring(lastLeftBracket + 1, tempRes.length() - 1);
                sHUNRes = tempRes.substring(0, lastLeftBracket - 1);
                hierRec = getHierarchyRecord(restrictions, sHUNRes);
                if (null != hierRec) {
                    // The caller's restrictions are changed here: PROPERTY becomes the bare
                    // property name and the hierarchy unique name is added when absent, so later
                    // readers of PROPERTY in getProperties see "Color" rather than
                    // "[Product].[Color]".
                    restrictions.replace(RestrictionType.PROPERTY, propertyRestriction);
                    if (null != originalHUN) {
                        if (!originalHUN.equals(hierRec.getUniqueName()))
                            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                    String.format("Original HUN (%s) does not match HUN found in record (%s).", originalHUN, hierRec.getUniqueName()));                   
                    }
                    else
                        restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, hierRec.getUniqueName());
                }
            }
        }
        return hierRec;
	}

	public List<MemberRecord> getHierarchyRootMembers(IRestrictions restrictions) {
		ROLAPContext.queryEnter(ExecutionEnvironmentContext.getExecutionEnvironment(), mCube);
		boolean needToRemoveCubeName = ROLAPContext.setCurrentCubeName(mCube.getName());
		try
        {
	        // make sure that the required restrictions are there
	        checkForMissingRestrictions(restrictions, HIERARCHY_ROOT_MEMBERS_RESTRICTIONS);
	        // extract all relevant restrictions values
	        String catalogName  = (String) restrictions.getValueOf(RestrictionType.CATALOG);
	        String cubeName     = (String) restrictions.getValueOf(RestrictionType.CUBE);
	        String dimensionUniqueName = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
	        String hierarchyUniqueName = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
	
	        // now retrieve the appropriate IMembers
	        List<MemberRecord> result = new ArrayList<MemberRecord>();
	        List<IHierarchy> hierarchiesFound = new ArrayList<IHierarchy>();
	        getROLAPHierarchies(catalogName, cubeName, dimensionUniqueName, hierarchyUniqueName, hierarchiesFound);
	        
	        for (Iterator<IHierarchy> hierIter = hierarchiesFound.iterator() ; hierIter.hasNext() ;) {
	        	Hierarchy hier = (Hierarchy) hierIter.next();
	        	IDimension dimension = hier.getDimension();
	        	ROLAPCube cube;
	            // A shareable dimension belongs to several cubes, so its cube is picked by the
	            // requested cube name; otherwise the dimension's own cube is used. The security
	            // manager of that cube filters both the stored and the calculated root members.
	            if(dimension.isShareable()) {
	            	cube = ((ShareableROLAPDimension)dimension).getCube(cubeName);
	            }
	            else {
	            	cube = (ROLAPCube)dimension.getCube();
	            }
	        	SecurityManagerInterface sec = cube.getSecurityManager(cube.getProvider());
	            
	        	// add root members
	            List<IMember> rootMembersList = hier.getLevel(0).getMembers();
	            IMember[] rootMembers = rootMembersList.toArray(new IMember[0]);
	            if (sec != null) rootMembers = sec.applySecurity(rootMembers, hier);    	
	            for (IMember rootMember : rootMembers) {
	                result.add(createMemberRecord(rootMember, cubeName));
	            }
	            
	            // add calculated members, as well
	            List<ROLAPCalculatedMember> rootCalculatedMembers = new ArrayList<ROLAPCalculatedMember>();
	        	List<ROLAPCalculatedMember> calculatedMembers = ((IROLAPHierarchy) hier).getROLAPCalculatedMembers(cubeName);
	        	for (Iterator<ROLAPCalculatedMember> calcMemIter = calculatedMembers.iterator() ; calcMemIter.hasNext() ;) {
	        		ROLAPCalculatedMember calculatedMember = calcMemIter.next();
	        		// Only calculated members without a parent count as roots; a calculated member
	        		// defined under another member is left out here.
	        		if (calculatedMember.getParent() != null)
	                    continue;
	        		rootCalculatedMembers.add(calculatedMember);
	        	}
	        	IMember[] rootCalculatedMembersArray = rootCalculatedMembers.toArray(new IMember[rootCalculatedMembers.size()]);
	            if (sec != null)
	                rootCalculatedMembersArray = sec.applySecurity(rootCalculatedMembersArray, hier);	        	
	     
	        	for (IMember mem : rootCalculatedMembersArray)
	        		result.add(createMemberRecord(mem, cubeName));
	        }
	        
			return result;
        } finally {
            ROLAPContext.queryExit(ExecutionEnvironmentContext.getExecutionEnvironment());
            ROLAPContext.removeCurrentCubeName(needToRemoveCubeName);
        }
	}

	/**
	 * LEVEL_NUMBER defaults to -1, which getROLAPLevels treats as "no level number filter".
	 */
	public List<LevelRecord> getLevels(IRestrictions restrictions) {
		ROLAPContext.queryEnter(ExecutionEnvironmentContext.getExecutionEnvironment(), mCube);
		boolean needToRemoveCubeName = ROLAPContext.setCurrentCubeName(mCube.getName());
		try
        {
	        // make sure that the required restrictions are there
	        checkForMissingRestrictions(restrictions, LEVELS_RESTRICTIONS);
	        // extract all relevant restrictions values
	        String catalogName  = (String) restrictions.getValueOf(RestrictionType.CATALOG);
	        String cubeName     = (String) restrictions.getValueOf(RestrictionType.CUBE);
	        String dimensionUniqueName = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
	        String hierarchyUniqueName = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
	        String levelUniqueName = (String) restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME);
	        int levelNumber = restrictions.getValueOf(RestrictionType.LEVEL_NUMBER, -1);
	
	        // now retrieve the appropriate ILevels
	        List<LevelRecord> result = new ArrayList<LevelRecord>();
	        List<ILevel> levelsFound = new ArrayList<ILevel>();
	        getROLAPLevels(catalogName, cubeName, dimensionUniqueName, hierarchyUniqueName, levelUniqueName, levelNumber, levelsFound);
	        
	        for (Iterator<ILevel> levelIter = levelsFound.iterator() ; levelIter.hasNext() ;) {
	        	ILevel level = levelIter.next();
	           result.add(createLevelRecord(level, cubeName));
	        }
	        return result;
        } finally {
            ROLAPContext.queryExit(ExecutionEnvironmentContext.getExecutionEnvironment());
            ROLAPContext.removeCurrentCubeName(needToRemoveCubeName);
        }
	}
	
	
	/**
	 * Returns the LevelRecord matching sLUN or null if it cannot be found.
	 * Does not cross-verify Level Unique Name in the original restrictions
	 * with sLUN.
	 * @param restrictions
	 * @param sLUN
	 * @return
	 */
	private LevelRecord getLevelRecord(IRestrictions restrictions, String sLUN) {	
        // Copies CATALOG and CUBE, adds the level unique name and calls the public getLevels;
        // since no hierarchy restriction is copied, every hierarchy of the cube is searched.
        // Returns the first match or null.
        IRestrictions newRestrictions = restrictions.duplicate(new RestrictionType[] {RestrictionType.CATALOG,
        		RestrictionType.CUBE});
        newRestrictions.add(RestrictionType.LEVEL_UNIQUE_NAME, sLUN);

        List<LevelRecord> levels = getLevels(newRestrictions);
		if (!levels.isEmpty())
			return levels.get(0);
		return null;
	}
	
	
	/**
	 * This methods parses the property unique name for the LUN and finds
	 * and returns the appropriate LevelRecord.  If the LevelUniqueName
	 * restriction is absent, it is added from the record found.  Any
	 * inconsistency with the LevelUniqueName or HierarchyUniqueName
	 * restrictions results in an XQERuntimeException.
	 * @param restrictions
	 * @param hierRec any HierarchyRecord returned from an earlier
	 * lookup.
	 * @param originalPUN the original property unique name restriction.
	 * @return
	 */
	private LevelRecord getLevelRecordFromPropRestrictions(IRestrictions restrictions, HierarchyRecord hierRec, String originalPUN) {
		// Mirrors the hierarchy parsing one step deeper. A LEVEL_UNIQUE_NAME restriction must
		// resolve or the method throws. The qualified property name passed in (captured before any
		// rewrite) is split at its last "[" and the left part is looked up as a level.
		LevelRecord levelRec = null;
		
        
		String originalLUN = (String) restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME);
        String sLUNRes = originalLUN;
        if (null != sLUNRes) {
            levelRec = getLevelRecord(restrictions, sLUNRes);
            if (null == levelRec)
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, ERR_MSG_LVL_NOT_FOUND + sLUNRes);
        }
        String propertyRestriction = (String) restrictions.getValueOf(RestrictionType.PROPERTY);
        if (null != propertyRestriction) {
            // Parsing uses originalPUN because getHierarchyRecordFromPropRestrictions may already
            // have replaced PROPERTY with a bare name. For "[Product].[Item].[Color]" the level
            // part is "[Product].[Item]" and the property part "Color"; PROPERTY is only tested
            // for null here.
            int lastLeftBracket = originalPUN.lastIndexOf(OPEN_BRACE);
            if (lastLeftBracket > 0) {
                String tempRes = originalPUN; 
                originalPUN = tempRes.substring(lastLeftBracket + 1, tempRes.length() - 1);
                sLUNRes = tempRes.substring(0, lastLeftBracket - 1);
                levelRec = getLevelRecord(restrictions, sLUNRes);
                // On success PROPERTY becomes the bare property name and the level unique name is
                // added or must equal the one the caller gave. On failure, a caller-supplied level
                // in a hierarchy that is not parent-child throws, and so does a caller-supplied
                // hierarchy when no hierarchy record was found; otherwise null is returned
                // quietly.
                if (null != levelRec) {
                    restrictions.replace(RestrictionType.PROPERTY, originalPUN);
                    if (null != originalLUN) {
                        if (!originalLUN.equals(levelRec.getUniqueName()))
                            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                    String.format("Original LUN (%s) does not match LUN found in record (%s).", originalLUN, levelRec.getUniqueName()));                   
                    }
                    else
                        restrictions.add(RestrictionType.LEVEL_UNIQUE_NAME, levelRec.getUniqueName());
                } else if (null != originalLUN && null != hierRec && !hierRec.isParentChild()) {
                    // if the original LUN cannot be found and is not consistent with the original PUN
                    // then throw an exception
                    throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, 
                            String.format("Original LUN (%s) is not consistent with LUN portion of PUN (%s).", originalLUN, sLUNRes));                   
                } else if (null == hierRec) {
                	String originalHUN = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
                    String val = (String) restrictions.getValueOf(RestrictionType.PROPERTY);
                	if (null != originalHUN)
                		throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, String.format("Original HUN (%s) is not consistent with PUN (%s).", originalHUN, val));
                }
            }
        }

		return levelRec;
	}

	/**
	 * Filters the levels of every matching hierarchy. A level unique name takes precedence over a
	 * level number, and the number is compared with the level's index, so LEVEL_NUMBER 0 selects
	 * each hierarchy's top level. With neither filter all levels are returned.
	 */
	private void getROLAPLevels(String catalogName, String cubeName, String dimensionUniqueName,
								String hierarchyUniqueName, String levelUniqueName, int levelNumber, List<ILevel> levelsFound)
	{
		// now retrieve all IHierarchies matching the filters
		List<IHierarchy> hierarchiesFound = new ArrayList<IHierarchy>();
		getROLAPHierarchies(catalogName, cubeName, dimensionUniqueName, hierarchyUniqueName, hierarchiesFound);
		
		// In case there is no Level restriction, return all levels within
		// the hierarchies
		for (Iterator<IHierarchy> hierIter = hierarchiesFound.iterator() ; hierIter.hasNext() ;) {
			IHierarchy hierarchy = hierIter.next();
		
			// now get all Levels If Level Unique Name is specified, return only that one
			List<ILevel> levels = hierarchy.getLevels();
			for (Iterator<ILevel> levelIter = levels.iterator() ; levelIter.hasNext() ;) {
				ILevel level = levelIter.next();
				if (null != levelUniqueName)
				{
	                if (level.getUniqueName().equals(levelUniqueName))
	                    levelsFound.add(level);
				}
                else if (levelNumber >= 0)
                {
                    if (level.getIndex() == levelNumber)
                    {
                        levelsFound.add(level);
                    }
                }
                else
                    levelsFound.add(level);
			}
		}
	}

	
	public List<MemberRecord> getMembers(IRestrictions restrictions) {
		ROLAPContext.queryEnter(ExecutionEnvironmentContext.getExecutionEnvironment(), mCube);
		boolean needToRemoveCubeName = ROLAPContext.setCurrentCubeName(mCube.getName());
		try
        {
	        // extract all relevant restrictions values
	        checkForMissingRestrictions(restrictions, MEMBERS_RESTRICTIONS);
	        // A tree operator is relative to a member, so a TREEOP restriction without
	        // MEMBER_UNIQUE_NAME is rejected before any lookup.
	        if (restrictions.contains(RestrictionType.TREEOP) &&
	        		!restrictions.contains(RestrictionType.MEMBER_UNIQUE_NAME)) {
	        	throw new XQERuntimeException(XQEMessageKeys.MD_RestrictionMissing, RestrictionType.MEMBER_UNIQUE_NAME.toString());
	        }
	        String catalogName  = (String) restrictions.getValueOf(RestrictionType.CATALOG);
	        String cubeName     = (String) restrictions.getValueOf(RestrictionType.CUBE);
	        String dimensionUniqueName = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
	        String hierarchyUniqueName = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
	        String levelUniqueName = (String) restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME);
	        int levelNumber = restrictions.getValueOf(RestrictionType.LEVEL_NUMBER, -1);
	        String memberUniqueName = (String) restrictions.getValueOf(RestrictionType.MEMBER_UNIQUE_NAME);
	        @SuppressWarnings("unchecked") EnumSet<TreeOperatorEnum> treeOps = (EnumSet) restrictions.getValueOf(RestrictionType.TREEOP);
	        // FROM defaults to 0 and SIZE to Integer.MAX_VALUE, so without them every member found
	        // is returned.
	        int restrFrom = restrictions.getValueOf(RestrictionType.FROM, 0);
	        int restrSize = restrictions.getValueOf(RestrictionType.SIZE, Integer.MAX_VALUE);
	        
	        // now retrieve the appropriate IMembers
	        List<IMember> membersFound = new ArrayList<IMember>();
	        List<IHierarchy> hierarchiesFound = new ArrayList<IHierarchy>();
	        getROLAPHierarchies(catalogName, cubeName, dimensionUniqueName, hierarchyUniqueName, hierarchiesFound);
	        
	        // Three mutually exclusive paths: a level unique name restricts members to that level,
	        // otherwise a level number selects the level at that index in each hierarchy,
	        // otherwise members come from the whole hierarchy, either one named member (optionally
	        // expanded by tree operators) or all members plus calculated members.
	        if (levelUniqueName != null) {
	        	for (Iterator<IHierarchy> hierIter = hierarchiesFound.iterator() ; hierIter.hasNext() ;) {
	        		IHierarchy hierarchy = hierIter.next();
					List<ILevel> levels = hierarchy.getLevels();
					for (Iterator<ILevel> levelIter = levels.iterator() ; levelIter.hasNext() ;) {
						ILevel level = levelIter.next();
						if (level.getUniqueName().equals(levelUniqueName)) {
							getROLAPMembersFromLevel(cubeName, level, memberUniqueName, membersFound);
						}
					}
	        	}
	        }
	        else if (levelNumber >= 0) {
	        	for (Iterator<IHierarchy> hierIter = hierarchiesFound.iterator() ; hierIter.hasNext() ;) {
	        		IHierarchy hierarchy = hierIter.next();
	        		// A level number past a hierarchy's depth is skipped for that hierarchy rather
	        		// than failing, so LEVEL_NUMBER 3 against hierarchies of 2 and 5 levels reads
	        		// only the second.
	        		if (levelNumber < hierarchy.getLevelCount()) {
	        			ILevel level = hierarchy.getLevel(levelNumber);
	        			getROLAPMembersFromLevel(cubeName, level, memberUniqueName, membersFound);
	        		}
	        	}
	        }
	        else {
	        	for (Iterator<IHierarchy> hierIter = hierarchiesFound.iterator() ; hierIter.hasNext() ;) {
	        		Hierarchy hierarchy = (Hierarchy) hierIter.next();
	        		if (memberUniqueName != null) {
	        			// Stored members are searched first and calculated members only when no
	        			// stored member matches the unique name.
	        			IMember member = findMember(cubeName, hierarchy, memberUniqueName);
	        			if (member != null) {
	        				if (treeOps != null)
	        					getROLAPMembersFromRelation(member, treeOps, membersFound);
	        				else
	        					membersFound.add(member);
	        			}
	        		}
	        		else {
	        			IMember[] members = hierarchy.getMembers();
	        			for(int i=0; i<members.length; i++) {
	        				membersFound.add(members[i]);
	        			}
	        			
	        			if (hierarchy instanceof IROLAPHierarchy) {
	    	        		IROLAPHierarchy rolapHierarchy = (IROLAPHierarchy) hierarchy;
	    	            	List<ROLAPCalculatedMember> calcMembers = rolapHierarchy.getROLAPCalculatedMembers(cubeName);
	    					for (ROLAPCalculatedMember calcMember : calcMembers)
	    						membersFound.add(calcMember);
	        			}
	        		}
	        	}
	        }
	        
	        List<MemberRecord> result = new ArrayList<MemberRecord>();
	        int i=0;
	        // to workaround the too-early convertion to MemberRecords,
	        // extra care should be taken for 'from' and size parameters
	        for(int index=restrFrom; i<restrSize && membersFound.size()>index; index++,i++) {
	        	IMember member = membersFound.get(index);
	        	result.add(createMemberRecord(member, cubeName));
	        }
	
	        return result;
        } finally {
            ROLAPContext.queryExit(ExecutionEnvironmentContext.getExecutionEnvironment());
            ROLAPContext.removeCurrentCubeName(needToRemoveCubeName);
        }

	}	
	
	/**
	 * Looks the unique name up among the hierarchy's stored members and falls back to the cube's
	 * calculated members on that hierarchy.
	 */
	private IMember findMember(String cubeName, Hierarchy hierarchy, String memberUniqueName) {
		IMember member = hierarchy.findMember(memberUniqueName);
		if (member == null) {
			member = findCalculatedMember(cubeName, hierarchy, memberUniqueName);
		}
		return member;
	}
	
	/**
	 * Linear scan of the calculated members defined for the cube; only IROLAPHierarchy instances
	 * have them, so any other hierarchy yields null.
	 */
	private IMember findCalculatedMember(String cubeName, Hierarchy hierarchy, String memberUniqueName) {
		if (hierarchy instanceof IROLAPHierarchy) {
    		IROLAPHierarchy rolapHierarchy = (IROLAPHierarchy) hierarchy;
    		List<ROLAPCalculatedMember> calcMembers = rolapHierarchy.getROLAPCalculatedMembers(cubeName);
    		for(ROLAPCalculatedMember calcMember : calcMembers) {
    			if(memberUniqueName.equals(calcMember.getUniqueName())) {
    				return calcMember;
    			}
    		}
		}
		return null;
	}

	private void getROLAPMembersFromRelation(IMember member, EnumSet<TreeOperatorEnum> treeOps,
			List<IMember> membersFound) {
		// translate the tree operators into the relation flags of ROLAPMemberOperations
		int csTtreeOps = 0;
		if (treeOps.contains(TreeOperatorEnum.PARENT))
			csTtreeOps |= 4;
		if (treeOps.contains(TreeOperatorEnum.CHILDREN))
			csTtreeOps |= 1;
		if (treeOps.contains(TreeOperatorEnum.SIBLINGS))
			csTtreeOps |= 2;
		if (treeOps.contains(TreeOperatorEnum.ANCESTORS))
			csTtreeOps |= 0x20;
		if (treeOps.contains(TreeOperatorEnum.DESCENDANTS))
			csTtreeOps |= 0x10;
		if (treeOps.contains(TreeOperatorEnum.SELF))
			csTtreeOps |= 8;
		ArrayList<IMember> relationMembers = new ArrayList<IMember>();
		try {
			// Any exception from the relation lookup is replaced by a ROLAPRuntimeException naming
			// the member's unique name; the original exception is not passed on.
			ROLAPMemberOperations.getRelationsOf(member, csTtreeOps, true, relationMembers);
		} catch (Exception e) {
			throw new ROLAPRuntimeException(ROLAPMessageKeys.ERR_RELATED_MEMBERS_ERROR, member.getUniqueName());
		}
				
        Iterator<IMember> memberIter = relationMembers.iterator();        
		while(memberIter.hasNext()) {
			IMember aMember = memberIter.next();
			// Null entries in the relation result are dropped, so only real members reach the
			// caller's list.
			if(aMember != null) {
				membersFound.add(aMember);
			}

		}
	}	
	
	/**
	 * With a member name, the level is asked for the member first; if it has none, the first
	 * calculated member with that unique name on this same level is used. Without a name, all
	 * non-null level members are added, followed by every calculated member whose level equals
	 * this level.
	 */
	private void getROLAPMembersFromLevel(String cubeName, ILevel level, String memberUniqueName, List<IMember> membersFound) {
		IHierarchy hierarchy = level.getHierarchy();
		
		// now get all Members
		if (memberUniqueName != null) {
			IMember member = level.getMember(memberUniqueName);
			if(member != null)
				membersFound.add(member);
			else if (hierarchy instanceof IROLAPHierarchy) {
    			IROLAPHierarchy rolapHierarchy = (IROLAPHierarchy) hierarchy;
        		List<ROLAPCalculatedMember> calcMembers = rolapHierarchy.getROLAPCalculatedMembers(cubeName);
        		for(ROLAPCalculatedMember calcMember : calcMembers) {
        			if(memberUniqueName.equals(calcMember.getUniqueName()) &&
        					level.equals(calcMember.getLevel())) {
        				membersFound.add(calcMember);
        				break;
        			}
        		}				
			}
		}
		else {
			List<IMember> members = level.getMembers();
			for (Iterator<IMember> memberIter = members.iterator() ; memberIter.hasNext() ;) {
				IMember member = memberIter.next();
				if (member != null)
					membersFound.add(member);
			}
			
			if (hierarchy instanceof IROLAPHierarchy) {
        		IROLAPHierarchy rolapHierarchy = (IROLAPHierarchy) hierarchy;
            	List<ROLAPCalculatedMember> calcMembers = rolapHierarchy.getROLAPCalculatedMembers(cubeName);
				for (ROLAPCalculatedMember calcMember : calcMembers) {
                    if (level.equals(calcMember.getLevel())) {
                        membersFound.add(calcMember);
                    }
				}
			}
		}
	}
	
	public List<MeasureRecord> getMeasures(IRestrictions restrictions) {
		ROLAPContext.queryEnter(ExecutionEnvironmentContext.getExecutionEnvironment(), mCube);
		try
        {
	        // make sure that the required restrictions are there
	        checkForMissingRestrictions(restrictions, MEASURES_RESTRICTIONS);
	        // extract all relevant restrictions values
	        String catalogName  = (String) restrictions.getValueOf(RestrictionType.CATALOG);
	        String cubeName     = (String) restrictions.getValueOf(RestrictionType.CUBE);
	        String measureUniqueName = (String) restrictions.getValueOf(RestrictionType.MEASURE_UNIQUE_NAME);
	        // The raw EnumSet is cast unchecked; a TREEOP value of any other type would fail here
	        // with a ClassCastException.
	        @SuppressWarnings("unchecked") EnumSet<TreeOperatorEnum> treeOps = (EnumSet) restrictions.getValueOf(RestrictionType.TREEOP);
	        int restrFrom = restrictions.getValueOf(RestrictionType.FROM, 0);
	        int restrSize = restrictions.getValueOf(RestrictionType.SIZE, Integer.MAX_VALUE);
	        
	        // now retrieve the appropriate IMembers
	        List<MeasureRecord> result = new ArrayList<MeasureRecord>();
	        List<IMetadata> measureItemsFound = new ArrayList<IMetadata>();
	        getROLAPMeasureItems(catalogName, cubeName, measureUniqueName, treeOps, measureItemsFound);
	        
	        // Look up the ROLAPMetaCube once, from the first measure item
	        ROLAPMetaCube metaCube = null;
	        if (measureItemsFound.size() > 0) {
	        	IMetadata aMeasure = measureItemsFound.get(0);
	        	if (aMeasure instanceof ROLAPMeasure) {
	        		ROLAPMetaCube[] metaCubes = ((ROLAPMeasure)aMeasure).getROLAPMetaMeasure().getMdSchema().getCubes();
	        	    if (metaCubes.length == 1) {
	        	    	metaCube = metaCubes[0];
	        	    }
	        	    else {
	        	    	for (ROLAPMetaCube c : metaCubes) {
	        	    		if (cubeName.equals(c.getName()))
	        	    			metaCube = c;
	        	    	}
	        	    }
	        	}
	        }
	        
	        int i=0;
	        // to workaround the too-early convertion to MeasureRecords,
	        // extra care should be taken for 'from' and size parameters
	        for(int index=restrFrom; i<restrSize && measureItemsFound.size()>index; index++,i++) {
	        	IMetadata measure = measureItemsFound.get(index);
	        	MeasureRecord record = null;
        		// Every item that is not an IROLAPFolder is cast to IROLAPMeasure, so
        		// getROLAPMeasureItems must only ever return folders or measures.
        		if (measure instanceof IROLAPFolder)
        			record = createMeasureFolderRecord(metaCube, (IROLAPFolder)measure);
        		else
        			record = createMeasureRecord(metaCube, (IROLAPMeasure)measure);
	        	if (null != record)
	        		result.add(record);
	        }
	
	        return result;
        } finally {
            ROLAPContext.queryExit(ExecutionEnvironmentContext.getExecutionEnvironment());
        }

	}
	
	public List<PropertyRecord> getProperties(IRestrictions restrictions) {
		ROLAPContext.queryEnter(ExecutionEnvironmentContext.getExecutionEnvironment(), mCube);
		boolean needToRemoveCubeName = ROLAPContext.setCurrentCubeName(mCube.getName());
		try
        {
			List<PropertyRecord> propertyRecords = null;
	        // make sure that the required restrictions are there
	        checkForMissingRestrictions(restrictions, PROPERTIES_RESTRICTIONS);

	        String sHUNRes = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
	        String sDUNRes = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
            // The measures dimension or hierarchy has no member properties, so such a request
            // returns an empty list before any parsing or lookups.
            if (null != sHUNRes && sHUNRes.equals(MEASURES_STRING))
            	return Collections.emptyList();
            if (null != sDUNRes && sDUNRes.equals(MEASURES_STRING))
            	return Collections.emptyList();
            
	        // Both values are captured before the helper calls below rewrite PROPERTY and add
	        // hierarchy and level restrictions; propertyRestriction therefore keeps the qualified
	        // form that the level parsing needs.
	        String propertyRestriction = (String) restrictions.getValueOf(RestrictionType.PROPERTY);
	        String sLUNRes = (String) restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME);
            propertyRecords = new ArrayList<PropertyRecord>();
	        
	        
	        // When the property name qualifies a hierarchy, the helper may have added
	        // HIERARCHY_UNIQUE_NAME, so the local copy is refreshed from the restrictions.
	        HierarchyRecord hierRec = getHierarchyRecordFromPropRestrictions(restrictions);
	        if (null != hierRec)
	        	sHUNRes = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);

	        
	        // A resolved level supplies the level unique name and, when no hierarchy was given,
	        // its hierarchy unique name, which is also written into the restrictions for the later
	        // helpers.
	        LevelRecord levelRec = getLevelRecordFromPropRestrictions(restrictions, hierRec, propertyRestriction);
	        if (null != levelRec) {
	        	// A level of the measures hierarchy returns the empty list at once, so no fake
	        	// properties are added for measures.
	        	if (levelRec.getHierarchyUniqueName().equals(MEASURES_STRING))
	        		return propertyRecords;
	        	String levelHUN = levelRec.getHierarchyUniqueName();
	        	sLUNRes = levelRec.getUniqueName();
	        	if (null == sHUNRes || sHUNRes.length() == 0) {
	                restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, levelHUN);
	                sHUNRes = levelHUN;
	        	}
	        }
	        
	        
	        // Any of a hierarchy name, property name or level name makes a hierarchy mandatory, so
	        // the branches below can dereference hierRec without further checks.
	        if (null == hierRec && null != sHUNRes)
	        	hierRec = getHierarchyRecord(restrictions, sHUNRes);
	        if (null == hierRec && (null != sHUNRes || null != propertyRestriction || null != sLUNRes))
	        	throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, ERR_MSG_HIER_NOT_FOUND + sHUNRes);

	        // Dispatch by the most specific restriction: property name, then level, then
	        // hierarchy, then dimension, else all properties of the cube. Parent-child hierarchies
	        // are read without a level, since their properties belong to the hierarchy; with only
	        // a level restriction they get just the synthetic properties.
	        if (null != propertyRestriction) {
	        	if (hierRec.isParentChild())
	        		getPropertiesInternal(restrictions, propertyRecords, hierRec, null);
	        	else
	        		getPropertiesInternal(restrictions, propertyRecords, hierRec, levelRec);
	        	
	        	addFakePropertyForOneProperty(restrictions, propertyRecords, hierRec, levelRec);
	        }
	        else if (null != sLUNRes) {
	        	if (!hierRec.isParentChild())
	        		getPropertiesInternal(restrictions, propertyRecords, hierRec, levelRec);
	        	
	        	addFakeIntrinsicHierProperties(propertyRecords, restrictions, hierRec);
	        }
	        else if (null != sHUNRes) {
				if (!hierRec.getUniqueName().equals(MEASURES_STRING)) {
					getPropertiesInternal(restrictions, propertyRecords, hierRec, null);
					addFakeIntrinsicHierProperties(propertyRecords, restrictions, hierRec);
				}
	        }
	        else if (null != sDUNRes) {
	            propertyRecords = getAllProperties(restrictions);
	            propertyRecords = filterPropertyRecords(propertyRecords, sDUNRes, sHUNRes, sLUNRes);
	        }
	        else {
	        	propertyRecords = getAllProperties(restrictions);
	        }
	        
	        
	        // Paging over the full list: size is clamped to the list length before adding from, so
	        // SIZE Integer.MAX_VALUE cannot overflow. With 12 records, FROM 5 and SIZE 10 give
	        // toIndex min(15, 12) = 12 and records 5 to 11; FROM 20 gives an empty list. SIZE 0
	        // means no limit. The lists returned are subList views of propertyRecords.
	        int from = restrictions.getValueOf(RestrictionType.FROM, 0);
	        int size = restrictions.getValueOf(RestrictionType.SIZE, Integer.MAX_VALUE);
	
	        if (null != propertyRecords) {
	        	if (from != 0) {
	        		int toIndex = propertyRecords.size();
	        		if (size != 0) {
	        			size = Math.min(size, propertyRecords.size());
	        			toIndex = Math.min(from + size, propertyRecords.size());
	        		}
	        		if (from >= toIndex)
	        			return Collections.emptyList();
	        		return propertyRecords.subList(from, toIndex);
	        	} else if (0 != size) {
	        		int toIndex = propertyRecords.size();
	        		toIndex = Math.min(size, propertyRecords.size());
	        		return propertyRecords.subList(from, toIndex);
	        	}
	        	else
	        		return propertyRecords;
	        }
	        
	        return Collections.emptyList();
        } finally {
            ROLAPContext.queryExit(ExecutionEnvironmentContext.getExecutionEnvironment());
            ROLAPContext.removeCurrentCubeName(needToRemoveCubeName);
        }

	}
	
	
	/**
	 * Used to filter out properties that do not match any of the 
	 * FilterRestrictions if one or more are present.  This is needed
	 * because getAllProperties returns all properties for the cube
	 * with Dimension Unique Name as an attribute of each property.  When
	 * a Dimension Unique Name IS specified, this list must be filtered
	 * to return properties belonging to all levels in that dimension.
	 * @param list
	 * @param dunRes
	 * @param hunRes
	 * @param lunRes
	 * @return a list containing all records in list that match the filter restrictions;
	 * if no restriction is given, the list itself, or Collections.emptyList() if the
	 * list is null.
	 */
	private List<PropertyRecord> filterPropertyRecords(List<PropertyRecord> list, String dunRes, 
			String hunRes, String lunRes) {
		// When no filter is given the list is returned as it is, or an empty list for null.
		// Otherwise a record survives only if it equals every given filter; note that the level
		// filter is compared with the record's unique name.
		if (null == dunRes && null == hunRes && null == lunRes) {
			if (null == list)
				return Collections.emptyList();

			return list;
		}
			
		List<PropertyRecord> answer= new ArrayList<PropertyRecord>();
	
		for (PropertyRecord propRec: list) {
			if ((null != dunRes && !dunRes.equals(propRec.getDimensionUniqueName())) ||
				(null != hunRes && !hunRes.equals(propRec.getHierarchyUniqueName())) ||
				(null != lunRes && !lunRes.equals(propRec.getUniqueName())))
				continue;
			answer.add(propRec);
		}
		
		return answer;
	}

	/**
	 * This method is used to add the fake intrinsic property for a level or parent-child
	 * hierarchy.  It will only add one property.  
	 * @param restrictions
	 * @param propertyRecords
	 * @param hierRec
	 * @param levelRec
	 */
	private void addFakePropertyForOneProperty(IRestrictions restrictions,
			List<PropertyRecord> propertyRecords, HierarchyRecord hierRec,
			LevelRecord levelRec) {
        // Reads PROPERTY after getProperties has reduced it to a bare name. Only "_rollupType" and
        // "PPDS_CODE" produce a record: at hierarchy level for parent-child hierarchies, otherwise
        // at the level from levelRec. Any other name adds nothing.
        String propertyRes = restrictions.getTypedValueOf(RestrictionType.PROPERTY, String.class);
        if (hierRec == null) {
       		String sHUNRes = restrictions.getTypedValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME, String.class);
       		if (null != sHUNRes && sHUNRes.length() > 0)
       			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, ERR_MSG_HIER_NOT_FOUND  + sHUNRes);
       		throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, ERR_MSG_PROP_NOT_FOUND  + propertyRes);
        }
        if (propertyRes.equals("_rollupType")) {
        	if (hierRec.isParentChild())
        		addFakeIntrinsicPropertyForHierarchy(restrictions, propertyRecords, hierRec, RoleTypeEnum.MEMBER_ROLLUP);
        	else
        		addFakeIntrinsicPropertyForLevel(restrictions, propertyRecords, levelRec, RoleTypeEnum.MEMBER_ROLLUP);
        }
        else if (propertyRes.equals("PPDS_CODE")) {
        	if (hierRec.isParentChild())
        		addFakeIntrinsicPropertyForHierarchy(restrictions, propertyRecords, hierRec, RoleTypeEnum.PPDS_CODE);
        	else
        		addFakeIntrinsicPropertyForLevel(restrictions, propertyRecords, levelRec, RoleTypeEnum.PPDS_CODE);
        }
	}

	
	/**
	 * Builds a property record whose name, unique name and unique id are all the property name
	 * itself, so the same synthetic property on two levels carries the same unique name and id.
	 * Null dimension, hierarchy or level names are simply left unset.
	 */
	private PropertyRecord createFakeProperty(String propertyName, String sDUN, String sHUN, 
			String sLUN, RoleTypeEnum roleType, IDataType dataType, LocalizedString caption) {
		PropertyRecord property = new PropertyRecord();
		property.setUniqueName(propertyName);
		if (null != sDUN)
			property.setDimensionUniqueName(sDUN);
        if (null != sHUN)
        	property.setHierarchyUniqueName(sHUN);
        if (null != sLUN)
        	property.setLevelUniqueName(sLUN);
    	property.setName(propertyName);
		property.setRoleType(roleType);
      	property.setUniqueId(RecordType.PROPERTY, propertyName);
	    property.setDataType(dataType);
		property.setCaption(caption);
		return property;
	}
	/**
	 * Adds the member properties of the hierarchy's levels, including MEMBER_KEY.
	 * @param restrictions
	 * @param propertyRecords
	 * @param hierRec
	 * @param levelRec
	 */
	private void getPropertiesInternal(IRestrictions restrictions, List<PropertyRecord> propertyRecords, HierarchyRecord hierRec,
			LevelRecord levelRec)
	{
		// The caller's restrictions gain the hierarchy unique name here, so it is visible both to
		// the level lookup below and to later helpers that reuse the same restrictions.
		restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, hierRec.getUniqueName());
		String propertyNameRes = (String) restrictions.getValueOf(RestrictionType.PROPERTY);
		String hierarchyUniqueName = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
		String dimensionUniqueName = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
		String catalogName = (String) restrictions.getValueOf(RestrictionType.CATALOG);
		String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
		String levelUniqueName = (String) restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME);
		String memberUniqueName = (String) restrictions.getValueOf(RestrictionType.MEMBER_UNIQUE_NAME);

		// handle the case when the member is specified, so the property
		// tree has only one path 
        if (null != memberUniqueName) {
            // A member of the measures dimension has no member properties, so nothing is added for
            // it.
            if (memberUniqueName.contains(MEASURES_STRING))
            	return;
            List<IHierarchy> hierarchiesFound = new ArrayList<IHierarchy>();
            getROLAPHierarchies(catalogName, cubeName, null, null, hierarchiesFound);
            IMember member = null;
            for (Iterator<IHierarchy> hierarchyIter = hierarchiesFound.iterator(); hierarchyIter.hasNext();) {
            	IHierarchy hierarchy = hierarchyIter.next();
            	// The first hierarchy of the cube that knows the member decides its level; if no
            	// hierarchy knows it, no records are added at all.
            	member = hierarchy.getMember(memberUniqueName);
            	if (null != member)
            		break;
            }
            if (null == member)
            	return ;
            levelUniqueName = member.getLevel().getUniqueName();
        }

		// now retrieve all ILevels matching the filters
		List<ILevel> levelsFound = new ArrayList<ILevel>();
		// With a member given, the member's level replaces any level restriction; with neither,
		// every level of the hierarchy is read.
		getROLAPLevels(catalogName, cubeName, dimensionUniqueName, hierarchyUniqueName, levelUniqueName, -1, levelsFound);
		
		// And retrieve all IProperty within the levels
		List<IProperty> propsFound = new ArrayList<IProperty>();
		for (Iterator<ILevel> levelIter = levelsFound.iterator() ; levelIter.hasNext() ;) {
			ILevel level = levelIter.next();
			getROLAPProperties(cubeName, level, propertyNameRes, propsFound);
		}
		
		
		
		// For parent-child hierarchies the same property can appear on several levels; the set of
		// unique names already emitted keeps the first occurrence only. The key is hierRec's
		// unique name, which does not change in this loop, so the map holds at most one set here.
		Map<String, Set<String>> punsAddedByHier = new HashMap<String, Set<String>>();
        for (Iterator<IProperty> propIter = propsFound.iterator() ; propIter.hasNext() ;)
        {
            IProperty prop = propIter.next();
            String propName = prop.getName();
            if (skipProperty(propName))
            	continue;
            String propLUN = prop.getLevel().getUniqueName();
            String propHUN = prop.getHierarchy().getUniqueName();
            String propDUN = prop.getDimension().getUniqueName();
            String propUniqueName = prop.getUniqueName();
            if (hierRec.isParentChild())
            {
                Set<String> punsAdded = punsAddedByHier.get(hierRec.getUniqueName());
                if (null != punsAdded) {
                	if (punsAdded.contains(propUniqueName))
                		continue;
                	
                	punsAdded.add(propUniqueName);
                }
                else {
                	punsAdded = new HashSet<String>();
                	punsAdded.add(propUniqueName);
                	punsAddedByHier.put(hierRec.getUniqueName(), punsAdded);
                }
            }
            PropertyRecord propRec = new PropertyRecord();
            propRec.setCatalogName(catalogName);
            propRec.setCubeName(cubeName);
            propRec.setName(propName);
            propRec.setUniqueName(propUniqueName);
            propRec.setUniqueId(RecordType.PROPERTY, propUniqueName);
            propRec.setDimensionUniqueName(propDUN);
            propRec.setHierarchyUniqueName(propHUN);
            // Parent-child property records carry no level unique name, since their properties
            // belong to the hierarchy as a whole.
            if (!hierRec.isParentChild())
            	propRec.setLevelUniqueName(propLUN);
            // Every property found is cast to IROLAPProperty. Its localized caption is preferred;
            // without one the plain caption is wrapped in the cube's default locale.
            ILocalizedString caption = ((IROLAPProperty)prop).getLocalizedCaption(); 
            if (caption != null) {
            	propRec.setCaption(caption);
            }
            else {
            	propRec.setCaption(new LocalizedString(mCube.getDefaultLocale(), prop.getCaption()));
            }
            propRec.setDescription(prop.getDescription());
            propRec.setDataType(prop.getDataType());
            // MEMBER_KEY, which getROLAPProperties appends for every level, is marked as the
            // business key role.
            if (propName.equals("MEMBER_KEY")) {
                propRec.setRoleType(RoleTypeEnum.BUSINESS_KEY);
            }
            propertyRecords.add(propRec);
        }
	}

		
	
	/**
	 * This method is used to retrieve and return the list
	 * of PropertyRecords of all levels in the cube, skipping
	 * the measures dimension.
	 * @param restrictions
	 * @return
	 */
	private List<PropertyRecord> getAllProperties(IRestrictions restrictions) {
		// A full copy without FROM and SIZE is used for the nested record lookups, while the
		// original restrictions still supply catalog and cube names and the paging values for
		// getProperties.
		IRestrictions newRestrictions = restrictions.duplicate();
		newRestrictions.remove(RestrictionType.FROM);
        newRestrictions.remove(RestrictionType.SIZE);
        
		String catalogName = (String) restrictions.getValueOf(RestrictionType.CATALOG);
        String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
     
		// now retrieve all ILevels matching the filters
		List<ILevel> levelsFound = new ArrayList<ILevel>();
		// Levels are collected from every hierarchy of the cube and their properties appended
		// level by level, each level ending with its MEMBER_KEY, so consecutive properties usually
		// share the same dimension, hierarchy and level.
		getROLAPLevels(catalogName, cubeName, null, null, null, -1, levelsFound);
        
        
		// And retrieve all IProperty within the levels
		List<IProperty> propsFound = new ArrayList<IProperty>();
		for (Iterator<ILevel> levelIter = levelsFound.iterator() ; levelIter.hasNext() ;) {
			ILevel level = levelIter.next();
			getROLAPProperties(cubeName, level, null, propsFound);
		}
        
        
		Map<String, Set<String>> punsAddedByHier = new HashMap<String, Set<String>>();
        LevelRecord levelRec = null;
        DimensionRecord dimRec = null;
        HierarchyRecord hierRec = null;
        
        
        
		List<PropertyRecord> propertyRecords = new ArrayList<PropertyRecord>(propsFound.size());
        for (Iterator<IProperty> propIter = propsFound.iterator() ; propIter.hasNext() ;)
        {
        	IProperty prop = propIter.next();
        	String propName = prop.getName();
            if (skipProperty(propName))
            	continue;
            String propLUN = prop.getLevel().getUniqueName();
            String propHUN = prop.getHierarchy().getUniqueName();
            String propDUN = prop.getDimension().getUniqueName();
            if (MEASURES_STRING.equals(propDUN))
            	continue;
            // The dimension, hierarchy and level records are refreshed only when the property's
            // unique names differ from the previous property's, and a new dimension clears the two
            // lower records. Three properties on one level then two on a sibling level in the same
            // hierarchy cause one dimension lookup, one hierarchy lookup and two level lookups.
            if (null == dimRec || !(propDUN.equals(dimRec.getUniqueName()))) {
            	dimRec = getDimensionRecord(newRestrictions, propDUN);
            	hierRec = null;
            	levelRec = null;
            }
            if (null == hierRec || !(propHUN.equals(hierRec.getUniqueName()))) {
            	hierRec = getHierarchyRecord(newRestrictions, propHUN);
            	levelRec = null;
            }
            if (null == levelRec || !(propLUN.equals(levelRec.getUniqueName())))
            	levelRec = getLevelRecord(newRestrictions, propLUN);
            
            String propUniqueName = prop.getUniqueName();
            if (hierRec.isParentChild()) {
                Set<String> punsAdded = punsAddedByHier.get(hierRec.getUniqueName());
                if (null != punsAdded) {
                	if (punsAdded.contains(propUniqueName))
                		continue;
                	
                	punsAdded.add(propUniqueName);
                }
                else {
                	punsAdded = new HashSet<String>();
                	punsAdded.add(propUniqueName);
                	punsAddedByHier.put(hierRec.getUniqueName(), punsAdded);
                }
            }
            
            String propCaption;
        	// MEMBER_KEY gets a derived caption such as "Year - Key"; every other property uses
        	// its name as caption in the cube's default locale.
        	if (propName.equals("MEMBER_KEY"))
        		propCaption = constructMemberKeyCaption(restrictions, hierRec, propLUN, levelRec);
        	else
        		propCaption = propName;
            PropertyRecord propRec = new PropertyRecord();
            propRec.setCatalogName(catalogName);
            propRec.setCubeName(cubeName);
            propRec.setName(propName);
            propRec.setUniqueName(propUniqueName);
            propRec.setUniqueId(RecordType.PROPERTY, propUniqueName);
            propRec.setDimensionUniqueName(propDUN);
            propRec.setHierarchyUniqueName(propHUN);
            if (!hierRec.isParentChild())
            	propRec.setLevelUniqueName(propLUN);
            propRec.setCaption(new LocalizedString(mCube.getDefaultLocale(), propCaption));
            propRec.setDescription(prop.getDescription());
            propRec.setDataType(prop.getDataType());
            if (propName.equals("MEMBER_KEY"))
            	propRec.setRoleType(RoleTypeEnum.BUSINESS_KEY);
            
            propertyRecords.add(propRec);
        }
		
		return propertyRecords;
	}
	
	
	/**
	 * This returns the new caption for a MEMBER_KEY property.
	 * @param restrictions
	 * @param hierRec
	 * @param lunRestriction
	 * @param level
	 * @return
	 */
	private String constructMemberKeyCaption(IRestrictions restrictions,
			HierarchyRecord hierRec, String lunRestriction, LevelRecord level) {
		
    	// Level branch: a level caption "Year" gives "Year - Key", but a parent-child hierarchy
    	// uses its own caption instead, for example "Employees - Key". A level that cannot be
    	// found gives "". Without a level name only the hierarchy caption is used, and with no
    	// hierarchy either the caption is "".
    	StringBuilder newCaption = new StringBuilder();
		if (null != lunRestriction && lunRestriction.length() > 0) {
    		if (null == level)
    			level = getLevelRecord(restrictions, lunRestriction);
    		if (null != level) {
    			if (null != hierRec && hierRec.isParentChild()) {
    		    	newCaption.append(hierRec.getCaption().toString());
    		    	newCaption.append(KEY_SUFFIX);
    			}
    			else {
    	    		newCaption.append(level.getCaption().toString());
    	    		newCaption.append(KEY_SUFFIX);
    			}
    		}
    	}
    	else if (null != hierRec) {
    		newCaption.append(hierRec.getCaption().toString());
    		newCaption.append(KEY_SUFFIX);
    	}
		return newCaption.toString();
	}

	
	/**
	 * These five property names are dropped by both getPropertiesInternal and getAllProperties;
	 * every other name passes.
	 */
	private boolean skipProperty(String propertyName) {
        boolean skipThisProperty = false;

        if (propertyName.equals("MEMBER_VALUE"))
          skipThisProperty = true;
      	else if (propertyName.equals("SKIPPED_LEVELS"))
          skipThisProperty = true;
      	else if (propertyName.equals("CUSTOM_ROLLUP"))
      		skipThisProperty = true;
      	else if (propertyName.equals("NAME"))
      		skipThisProperty = true;
      	else if (propertyName.equals("UNARY_OPERATOR"))
      		skipThisProperty = true;
        
        return skipThisProperty;
	}

	
	/**
	 * This method adds the intrinsic properties _rollupType and PPDS_CODE.
	 * For P/C hierarchies they are associated with the hierarchy; otherwise
	 * we iterate over the levels in the hierarchy and use
	 * addFakeIntrinsicPropertyForLevel to add them for each level.
	 * @param propertyRecords A reference to the list of PropertyRecords to be
	 * currently returned by the calling method, getProperties.
	 * @param restrictions
	 * @param hierRec
	 */
	private void addFakeIntrinsicHierProperties(List<PropertyRecord> propertyRecords,
			IRestrictions restrictions, HierarchyRecord hierRec) {
        // Parent-child hierarchies get the two synthetic properties once at hierarchy level.
        // Otherwise each level returned by getLevels for a copy of the restrictions without FROM
        // and SIZE gets both; when the restrictions carry a level unique name only that level
        // qualifies.
        if (hierRec.isParentChild()) {
        	addFakeIntrinsicPropertyForHierarchy(restrictions, propertyRecords, hierRec, RoleTypeEnum.MEMBER_ROLLUP);
        	addFakeIntrinsicPropertyForHierarchy(restrictions, propertyRecords, hierRec, RoleTypeEnum.PPDS_CODE);
        }
        else {
        	IRestrictions newRestrictions = restrictions.duplicate();
            newRestrictions.remove(RestrictionType.FROM);
            newRestrictions.remove(RestrictionType.SIZE);
            List<LevelRecord> levelRecords = getLevels(newRestrictions);
            for (LevelRecord levelRec : levelRecords) {
            	addFakeIntrinsicPropertyForLevel(newRestrictions, propertyRecords, levelRec, RoleTypeEnum.MEMBER_ROLLUP);
            	addFakeIntrinsicPropertyForLevel(newRestrictions, propertyRecords, levelRec, RoleTypeEnum.PPDS_CODE);
            }
        }
	}

	
	/**
	 * Maps the role to a name and caption: BUSINESS_KEY gives MEMBER_KEY captioned with the
	 * hierarchy caption plus " - Key", MEMBER_ROLLUP gives "_rollupType" and PPDS_CODE gives
	 * "PPDS_CODE". Any other role leaves name and caption empty. The record has no level name and
	 * is typed as the default string type.
	 */
	private void addFakeIntrinsicPropertyForHierarchy(IRestrictions restrictions,
			List<PropertyRecord> propertyRecords, HierarchyRecord hierRec, RoleTypeEnum roleType) {
		String propertyName = "";
		String caption = "";
    	if (roleType == RoleTypeEnum.BUSINESS_KEY)     	{	
    		propertyName = "MEMBER_KEY";
        	StringBuilder newCaption = new StringBuilder();
        	newCaption.append(hierRec.getCaption().toString());
        	newCaption.append(KEY_SUFFIX);
    		caption = newCaption.toString();
    	}
    	else if (roleType == RoleTypeEnum.MEMBER_ROLLUP) {
    		propertyName = "_rollupType";
    		caption = propertyName;
    	}
    	else if (roleType == RoleTypeEnum.PPDS_CODE) {
    		propertyName = "PPDS_CODE";
    		caption = propertyName;
    	}
    	LocalizedString propCaption = new LocalizedString(mCube.getDefaultLocale(), caption);
        PropertyRecord property =
            createFakeProperty(propertyName, hierRec.getDimensionUniqueName(), hierRec.getUniqueName(), null,
            		roleType, StringType.DEFAULTSTRINGTYPE, propCaption);
        property.setCatalogName(restrictions.getTypedValueOf(RestrictionType.CATALOG, String.class));
        property.setCubeName(restrictions.getTypedValueOf(RestrictionType.CUBE, String.class));
        propertyRecords.add(property);
	}

	/**
	 * Same mapping as the hierarchy variant, but the MEMBER_KEY caption uses the level caption and
	 * the record carries the level's dimension, hierarchy and level unique names.
	 */
	private void addFakeIntrinsicPropertyForLevel(IRestrictions restrictions,
			List<PropertyRecord> propertyRecords, LevelRecord levelRec, RoleTypeEnum roleType) {
		String propertyName = "";
		String caption = "";
    	if (roleType == RoleTypeEnum.BUSINESS_KEY)     	{	
    		propertyName = "MEMBER_KEY";
        	StringBuilder newCaption = new StringBuilder();
        	newCaption.append(levelRec.getCaption().toString());
        	newCaption.append(KEY_SUFFIX);
    		caption = newCaption.toString();
    	}
    	else if (roleType == RoleTypeEnum.MEMBER_ROLLUP) {
    		propertyName = "_rollupType";
    		caption = propertyName;
    	}
    	else if (roleType == RoleTypeEnum.PPDS_CODE) {
    		propertyName = "PPDS_CODE";
    		caption = propertyName;
    	}
    	LocalizedString propCaption = new LocalizedString(mCube.getDefaultLocale(), caption);
        PropertyRecord property =
            createFakeProperty(propertyName, levelRec.getDimensionUniqueName(), levelRec.getHierarchyUniqueName(),
            		levelRec.getUniqueName(), roleType, StringType.DEFAULTSTRINGTYPE, propCaption);
        property.setCatalogName(restrictions.getTypedValueOf(RestrictionType.CATALOG, String.class));
        property.setCubeName(restrictions.getTypedValueOf(RestrictionType.CUBE, String.class));
        propertyRecords.add(property);
	}



	private void getROLAPProperties(String cubeName, ILevel level, String propertyName,
			List<IProperty> propsFound)
	{
		// The level must be an IROLAPLevel, since member properties are read per cube from it.
		IROLAPLevel rolapLevel = (IROLAPLevel)level;
        List<IProperty> propertyList = rolapLevel.getMemberProperties(cubeName);
        for (Iterator<IProperty> propertyIter = propertyList.iterator() ; propertyIter.hasNext() ;) {
            IProperty property = propertyIter.next();
            // With propertyName given, only the first property of the level whose name equals it
            // is added; otherwise every property of the level is added.
            if (propertyName != null && propertyName.equals(property.getName()))
            {
            	propsFound.add(property);
            	break;
            }
            if (propertyName == null)
            	propsFound.add(property);
        }
        // Add mandatory MEMBER_KEY property
        Property p;
        if(rolapLevel instanceof ROLAPVirtualLevel) {
        	p = new ROLAPVirtualProperty("MEMBER_KEY", rolapLevel);
        }
        else {
        	// The key attribute is chosen in order: the meta level's business key, else its
        	// caption attribute, else its last level key; a level without a meta level gets a null
        	// attribute. Virtual levels use a virtual property built from the level instead.
        	ROLAPMetaLevel metaLevel = rolapLevel.getMetaLevel();        	
        	ROLAPMetaAttribute businessKeyAttribute = null;        	
        	if (null != metaLevel) {
        		if (null != metaLevel.getBusinessKey()) {
        			businessKeyAttribute = metaLevel.getBusinessKey();
        		}
        		else if (null != metaLevel.getCaption()) {
        			businessKeyAttribute = metaLevel.getCaption();
        		}
        		else {
        			businessKeyAttribute = metaLevel.getLastLevelKey();
        		}
        	}
            p = new ROLAPProperty ("MEMBER_KEY", businessKeyAttribute );
        }
        p.setUniqueName("MEMBER_KEY");
        p.setCaption("MEMBER_KEY");
        p.setDimension(rolapLevel.getHierarchy().getDimension());
        p.setHierarchy(rolapLevel.getHierarchy());
        p.setLevel(rolapLevel);
        p.setInitialised();
        propsFound.add(p);
	}

	/**
	 * Actions, aliases, datasource locales and macros are not supported; each returns an empty
	 * list for any restrictions.
	 */
	public List<ActionRecord> getActions(IRestrictions restrictions) {
		return java.util.Collections.emptyList();
	}

	public List<AliasRecord> getAliases(IRestrictions restrictions) {
		return java.util.Collections.emptyList();
	}

	public List<String> getDatasourceLocales(IRestrictions restrictions) {
		return java.util.Collections.emptyList();
	}

	public List<MacroRecord> getMacros(IRestrictions restrictions) {
		return java.util.Collections.emptyList();
	}

	public List<NamedSetRecord> getNamedSets(IRestrictions restrictions) {
		ROLAPContext.queryEnter(ExecutionEnvironmentContext.getExecutionEnvironment(), mCube);
		try
        {
	        // make sure that the required restrictions are there
	        checkForMissingRestrictions(restrictions, NAMEDSETS_RESTRICTIONS);
	        String catalogName  = (String) restrictions.getValueOf(RestrictionType.CATALOG);
	        String cubeName     = (String) restrictions.getValueOf(RestrictionType.CUBE);
	        String setName = (String) restrictions.getValueOf(RestrictionType.SET);
	        
	        // now retrieve the appropriate INamedSet
	        List<INamedSet> namedSetsFound = new ArrayList<INamedSet>();
	        // The SET restriction is used as the map key exactly as given; getNamedSetMembers, in
	        // contrast, wraps its set name in brackets first.
	        getROLAPNamedSets(catalogName, cubeName, setName, namedSetsFound);

			// Create NamedSetRecord list from INamedSet list	        
	        List<NamedSetRecord> result = new ArrayList<NamedSetRecord>();
	        for (INamedSet namedSet : namedSetsFound) {
	        	IMember firstMember = ((IROLAPNamedSet)namedSet).getFirstMember();
	            // Security uses the provider's own cube. With a security manager and a first
	            // member, the set is listed only when that member's dimension exists and is not
	            // secured; without either, the set is always listed.
	            SecurityManagerInterface securityManager = mCube.getSecurityManager();
	            if (securityManager != null && firstMember != null) {
	            	// check if first dimension of the named set is secured
	            	IDimension dim = firstMember.getDimension();
	        		if(dim != null && !securityManager.isDimensionSecured(dim))
	        			result.add(createNamedSetRecord(namedSet));        			
	            }
	            else {
	    			result.add(createNamedSetRecord(namedSet));
	            }
			}
	
	        return result;
        } finally {
            ROLAPContext.queryExit(ExecutionEnvironmentContext.getExecutionEnvironment());
        }
	}

	/**
	 * Hierarchy named sets, named-set level names and variables are not supported and always yield
	 * empty lists.
	 */
	public List<HierarchyNamedSetRecord> getHierarchyNamedSets(IRestrictions restrictions) {
		return java.util.Collections.emptyList();
	}

	public List<MemberRecord> getNamedSetMembers(IRestrictions restrictions) {
		ROLAPContext.queryEnter(ExecutionEnvironmentContext.getExecutionEnvironment(), mCube);
		boolean needToRemoveCurrentCubeName = ROLAPContext.setCurrentCubeName( mCube.getName() );
		try
        {
	        // make sure that the required restrictions are there
	        checkForMissingRestrictions(restrictions, NAMEDSETS_RESTRICTIONS);
	        String catalogName  = (String) restrictions.getValueOf(RestrictionType.CATALOG);
	        String cubeName     = (String) restrictions.getValueOf(RestrictionType.CUBE);
	        String setName = (String) restrictions.getValueOf(RestrictionType.SET);
	
	        // now retrieve the appropriate INamedSet
	        List<INamedSet> namedSetsFound = new ArrayList<INamedSet>();
	        // The set name is wrapped in brackets for the lookup, so SET "Top10" is looked up as
	        // "[Top10]".
	        getROLAPNamedSets(catalogName, cubeName, new StringBuilder(OPEN_BRACE).append(setName).
	        		append(CLOSE_BRACE).toString(), namedSetsFound);
	        if (namedSetsFound.size() != 1)
	        	return Collections.emptyList();
			
	        List<ROLAPCube> cubesFound = new ArrayList<ROLAPCube>(1);
	        getROLAPCubes(catalogName, cubeName, cubesFound);
	        if (cubesFound.size() != 1)
	        	return Collections.emptyList();
	        
			List<MemberRecord> result = new ArrayList<MemberRecord>();
	        IROLAPNamedSet namedSet = (IROLAPNamedSet) namedSetsFound.get(0);
	        // Return the first member in the set; it supplies the
	        // Level Unique Name and Member Type.
	        IMember nsMember = namedSet.getFirstMember();
	        // Exactly one record is always returned: the set's first member, or, when it has none,
	        // the null member of the cube's first non-measure dimension as a placeholder. A cube
	        // with only a measures dimension throws.
	        if (null == nsMember)
			{
		        // Without a first member, use the first non-measure dimension of the cube
		        List<IDimension> dimensions = cubesFound.get(0).getDimensions();
		        IDimension dimWithHierarchy = null;
		        for (Iterator iterator = dimensions.iterator(); iterator.hasNext();) {
					IDimension dim = (IDimension) iterator.next();
					if (!dim.isMeasuresDimension()) {
						dimWithHierarchy = dim;
						break;
					}
				}
		        if (null == dimWithHierarchy)
		        	throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Unable to find non-measure dimension in cube");

		        // Return the null member of that dimension as a placeholder member
		        nsMember = ((Dimension) dimWithHierarchy).getNullMember();

		        result.add(createMemberRecord(nsMember, cubeName));
			}
	        else {
		        result.add(createMemberRecord(nsMember, cubeName));
	        }
	         return result;
        } finally {
        	ROLAPContext.removeCurrentCubeName( needToRemoveCurrentCubeName );
            ROLAPContext.queryExit(ExecutionEnvironmentContext.getExecutionEnvironment());
        }
	}

	public List<String> getNamedSetLevelUniqueNames(IRestrictions restrictions) {
		return java.util.Collections.emptyList();
	}

	public List<VariableRecord> getVariables(IRestrictions restrictions) {
		return java.util.Collections.emptyList();
	}

	public List<MemberRecord> getHierarchyCalculatedMembers(IRestrictions restrictions) {
		ROLAPContext.queryEnter(ExecutionEnvironmentContext.getExecutionEnvironment(), mCube);
		boolean needToRemoveCubeName = ROLAPContext.setCurrentCubeName( mCube.getName() );
		try
        {
	        // make sure that the required restrictions are there
	        checkForMissingRestrictions(restrictions, HIERARCHY_ROOT_MEMBERS_RESTRICTIONS);
	        // extract all relevant restrictions values
	        String catalogName  = (String) restrictions.getValueOf(RestrictionType.CATALOG);
	        String cubeName     = (String) restrictions.getValueOf(RestrictionType.CUBE);
	        String dimensionUniqueName = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
	        String hierarchyUniqueName = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
	
	        // now retrieve the appropriate IMembers
	        List<MemberRecord> result = new ArrayList<MemberRecord>();
	        List<IHierarchy> hierarchiesFound = new ArrayList<IHierarchy>();
	        getROLAPHierarchies(catalogName, cubeName, dimensionUniqueName, hierarchyUniqueName, hierarchiesFound);
	        
	        for (Iterator<IHierarchy> hierIter = hierarchiesFound.iterator() ; hierIter.hasNext() ;) {
	        	IROLAPHierarchy hier = (IROLAPHierarchy) hierIter.next();
	
	            // Every calculated member of each matching hierarchy is returned. The solve order
	            // and extended flag are written as strings, so solve order 10 becomes "10" and the
	            // flag "true" or "false". Each hierarchy is cast to IROLAPHierarchy.
	            List<ROLAPCalculatedMember> calculatedMembers = hier.getROLAPCalculatedMembers(cubeName);
	
	            for (ROLAPCalculatedMember calcMember : calculatedMembers) {
	            	MemberRecord record = createMemberRecord(calcMember, cubeName);
	            	record.setDynamicFieldAsString(CALCULATED_MEMBER_EXPRESSION_DYNAMIC_FIELD_NAME,
	            			calcMember.getCalculationString());
	            	record.setDynamicFieldAsString(CALCULATED_MEMBER_SOLVE_ORDER_DYNAMIC_FIELD_NAME,
	            			String.valueOf(calcMember.getSolveOrder()));	
	            	record.setDynamicFieldAsString(EXTENDED_CALCULATED_MEMBER_DYNAMIC_FIELD_NAME,
	            			String.valueOf(calcMember.isExtendedCalculatedMember()));
	
	            	result.add(record);
	            }                    
	        }            
	        return result;
        } finally {
            ROLAPContext.queryExit(ExecutionEnvironmentContext.getExecutionEnvironment());
            ROLAPContext.removeCurrentCubeName( needToRemoveCubeName );
        }
	}
	
	private void getROLAPMeasureItems(String catalogName, String cubeName, String measureUniqueName,
			EnumSet<TreeOperatorEnum> treeOps, List<IMetadata> measuresItemsFound) {
		// now retrieve all Cubes matching the given criteria
		List<ROLAPCube> cubesFound = new ArrayList<ROLAPCube>();
		getROLAPCubes(catalogName, cubeName, cubesFound);

		// we only ask for one cube (using the cube restriction)
		if (cubesFound.size() == 1) {
			ROLAPCube cube = cubesFound.get(0);
            SecurityManagerInterface securityManager = cube.getSecurityManager(cube.getProvider());
            
            // get the root measure folder
            IROLAPFolder measureFolder = cube.getRootMeasureFolder();
            // The root folder is filtered by the cube's security manager and may come back null,
            // in which case no measure items are added.
            measureFolder = measureFolder.applySecurity(securityManager);
            if (measureFolder != null) {	            
            	// Without both tree operators and a measure name, only direct children of the root
            	// folder are considered. With a name, only the first match is added.
            	if (treeOps == null || measureUniqueName == null) {
            		List<IMetadata> measureItems = measureFolder.getChildren();
            		for (Iterator iterator = measureItems.iterator(); iterator.hasNext();) {
            			IMetadata measureItem = (IMetadata)iterator.next();
            			if (measureUniqueName != null && measureUniqueName.equals(measureItem.getUniqueName())) {
            				measuresItemsFound.add(measureItem);
            				break;
            			}
            			if (measureUniqueName == null)
            				measuresItemsFound.add(measureItem);
            		}
            	}
            	else {
            		// With both a name and tree operators, the named item is found anywhere below
            		// the root. A folder is expanded through getROLAPMeasureItemsFromRelation,
            		// which demands CHILDREN; a measure is expanded through the member relation
            		// operations.
            		IMetadata measureItem = measureFolder.findChild(measureUniqueName);            	   	 
            		if (measureItem != null) {
            			if (measureItem instanceof IROLAPFolder) {
                    		getROLAPMeasureItemsFromRelation(cube, measureItem, treeOps, measuresItemsFound);
            			}
            			else {
            				List<IMember> membersFound = new ArrayList<IMember>();
            				getROLAPMembersFromRelation((IMember)measureItem, treeOps, membersFound);
            				measuresItemsFound.addAll(membersFound);
            			}
            		}
            	}
            }            
			
			// Only cubes whose schema version string is exactly "1.0.0" have their measures
			// sorted, by name with case-sensitive String.compareTo, so "Cost" sorts before
			// "Revenue" and both before "cost".
			if(cube.getSchema().getVersion().equals("1.0.0")) {
				// We need to sort the measures
				Comparator<IMetadata> measureComparator = new Comparator<IMetadata>() {
					
					public int compare(IMetadata m1, IMetadata m2) {
						return m1.getName().compareTo(m2.getName());
					}
					
				};
				Collections.sort(measuresItemsFound,measureComparator);
			}
		}
	}
	
	private MeasureRecord createMeasureFolderRecord(ROLAPMetaCube metaCube, IROLAPFolder measureFolder) {
		MeasureRecord measureRecord = new MeasureRecord();
		measureRecord.setName(measureFolder.getName());
		measureRecord.setUniqueName(measureFolder.getUniqueName());
		measureRecord.setUniqueId(RecordType.MEASURE, measureFolder.getUniqueName());
		measureRecord.setCaption(measureFolder.getLocalizedCaption());
		measureRecord.setDescription(measureFolder.getDescription());
		measureRecord.setCatalogName(ROLAP_CATALOG_NAME);
		// MeasureRecord specific info
		measureRecord.setMeasureFolder(true);
		// The folder's cube must be a ROLAPCube; the cube name and dimension and hierarchy names
		// come from that cube's measure dimension, and the folder is hidden when it is not
		// visible.
		ROLAPCube rolapCube = (ROLAPCube)measureFolder.getCube();		
		IDimension dimension = rolapCube.getMeasureDimension();
		measureRecord.setCubeName(dimension.getCube().getName());
		measureRecord.setDimensionUniqueName(dimension.getUniqueName());
		measureRecord.setHierarchyUniqueName(dimension.getDefaultHierarchy().getUniqueName());
		// level unique name is left blank for folders
		// measure record interface specific info
		measureRecord.setHidden(!measureFolder.isVisible());
		IDataType dataType = measureFolder.getDataType();
		if(dataType != null) {
			measureRecord.setDataType(dataType);
		}
		else {
			measureRecord.setDataType(MeasureType.MEASURETYPE);
		}
		// default data type to double
		measureRecord.setDataType(DataTypeFactory.getDoubleType());
		return measureRecord;
	}
	
	private MeasureRecord createMeasureRecord(ROLAPMetaCube metaCube, IROLAPMeasure measure) {
		MeasureRecord measureRecord = new MeasureRecord();
		measureRecord.setName(measure.getName());
		measureRecord.setUniqueName(measure.getUniqueName());
		measureRecord.setUniqueId(RecordType.MEASURE, measure.getUniqueName());
		measureRecord.setCaption(measure.getLocalizedCaption());
		measureRecord.setDescription(measure.getDescription());
		measureRecord.setCatalogName(ROLAP_CATALOG_NAME);
		// MeasureRecord specific info
		IDimension dimension = measure.getDimension();
		measureRecord.setCubeName(dimension.getCube().getName());
		measureRecord.setDimensionUniqueName(dimension.getUniqueName());
		measureRecord.setHierarchyUniqueName(measure.getHierarchy().getUniqueName());
		measureRecord.setLevelUniqueName(measure.getLevel().getUniqueName());
		// When a format id exists, its format string from FormatService is stored in the dynamic
		// field "format".
		FormatId formatId = measure.getFormatId();
		if (formatId != null) {
			measureRecord.setDynamicFieldAsString("format", 
					FormatService.getInstance().retrieveFormatString(formatId, true));
		}
		// measure record interface specific info
		measureRecord.setHidden(!measure.isVisible());
		IDataType dataType = measure.getDataType();
		if(dataType != null) {
			measureRecord.setDataType(dataType);
		}
		else {
			measureRecord.setDataType(MeasureType.MEASURETYPE);
		}
		// default data type to double
		measureRecord.setDataType(DataTypeFactory.getDoubleType());
		
		// calculated measureRecord
		if (measure instanceof ROLAPMeasure) {
			ROLAPMetaMeasure metaMeasure = ((ROLAPMeasure)measure).getROLAPMetaMeasure();
			if (metaMeasure instanceof ROLAPMetaCalculatedMeasure) {
				ROLAPMetaCalculatedMeasure calcMeasure = (ROLAPMetaCalculatedMeasure)metaMeasure;
				String v5Expression = calcMeasure.getV5Expression();
                measureRecord.setDynamicFieldAsString(CALCULATED_MEASURE_EXPRESSION_DYNAMIC_FIELD_NAME, v5Expression);
				if (metaCube != null && metaCube.isCubingServicesCompatible()) {
					int solveOrder = calcMeasure.getSolveOrder();
					if (solveOrder >= 0) {
						measureRecord.setDynamicFieldAsString(CALCULATED_MEASURE_SOLVE_ORDER_DYNAMIC_FIELD_NAME,
								String.valueOf(solveOrder));
					}
				}
			}
		}
		else if (measure instanceof ROLAPVirtualCalculatedMeasure) {
			ROLAPVirtualCalculatedMemberDef def = 
				((ROLAPVirtualCalculatedMeasure)measure).getROLAPVirtualCalculatedMemberDef();
			String v5Expression = def.getV5Expression();
            measureRecord.setDynamicFieldAsString(CALCULATED_MEASURE_EXPRESSION_DYNAMIC_FIELD_NAME, v5Expression);
			int solveOrder = def.getSolveOrder();
			if (solveOrder >= 0) {
				measureRecord.setDynamicFieldAsString(CALCULATED_MEASURE_SOLVE_ORDER_DYNAMIC_FIELD_NAME,
						String.valueOf(solveOrder));
			}
		}
		
		// aggregation attributes
		measureRecord.setRegularAggregate(measure.getRegularAggregate());
		measureRecord.setSemiAggregate(measure.getSemiAggregate());
		measureRecord.setAggregateRules(convertAggregationRulesForConsumptionByMFW(measure.getAggregateRules()));
		return measureRecord;
	}	
	
	/**
	 * Copies each rule into an AggregateRule of the same position, wrapping the dimension
	 * reference in brackets: "Time" becomes "[Time]", while a null reference stays null. A null
	 * array gives null.
	 */
	private static IAggregateRule[] convertAggregationRulesForConsumptionByMFW(IAggregateRule[] rolapAggrRules)
    {
        AggregateRule[] aggrRules = null;
        if (rolapAggrRules != null) {
            aggrRules = new AggregateRule[rolapAggrRules.length];
            int i = 0;
            for (IAggregateRule rolapRule : rolapAggrRules) {
            	String dimName = rolapRule.getDimensionRef();
            	String dimExternalName = null;
            	if(dimName != null) {
                    dimExternalName = "[" + dimName + "]";            		
            	}
                aggrRules[i++] = new AggregateRule(rolapRule.getAggregate(), dimExternalName);
            }
        }
        return aggrRules;
    }
    
	private LevelRecord createLevelRecord(ILevel level, String cubeName) {
		LevelRecord levelRecord = new LevelRecord();
		levelRecord.setName(level.getName());
		levelRecord.setUniqueName(level.getUniqueName());
		levelRecord.setUniqueId(RecordType.LEVEL, level.getUniqueName());
		levelRecord.setCaption(((IROLAPLevel)level).getLocalizedCaption());
		levelRecord.setDescription(level.getDescription());
		levelRecord.setCatalogName(ROLAP_CATALOG_NAME);
		// LevelRecord specific info
		IHierarchy hierarchy = level.getHierarchy();
		IDimension dimension = hierarchy.getDimension();
		levelRecord.setCubeName(cubeName);
		levelRecord.setDimensionUniqueName(dimension.getUniqueName());
		levelRecord.setHierarchyUniqueName(hierarchy.getUniqueName());
		levelRecord.setLevelNumber(level.getIndex());
		levelRecord.setCardinality(level.getCardinality());
		levelRecord.setUniqueMemberNames(level.isUnique());
		// The level's cube is chosen as in the other record builders: by cube name for shareable
		// dimensions, else the dimension's own cube. A secured dimension makes the level both
		// hidden and not accessible.
		ROLAPCube cb;
	    if(dimension.isShareable()) {				    	
	    	cb = ((ShareableROLAPDimension)dimension).getCube(cubeName);
	    }
	    else {
	    	cb = (ROLAPCube)dimension.getCube();
	    }

		SecurityManagerInterface securityManager = cb.getSecurityManager();
		if (securityManager != null && securityManager.isDimensionSecured(dimension)) {			
			levelRecord.setHidden(true);
			levelRecord.setNotAccessible(true);
		}
		return levelRecord;
	}

	private MemberRecord createMemberRecord(IMember member, String cubeName) {
		IDimension dimension = member.getDimension();
		MemberRecord memberRecord = new MemberRecord();
		memberRecord.setName(member.getName());
		memberRecord.setUniqueName(member.getUniqueName());
		memberRecord.setUniqueId(RecordType.MEMBER, member.getUniqueName());
		// Caption source depends on the member type: a proxy writes its own caption into the
		// record, other ROLAP members supply a localized caption, and any other member its plain
		// caption.
		if (member instanceof IROLAPMember) {
			if (member instanceof ROLAPMemberProxy)
				((ROLAPMemberProxy)member).setCaption(memberRecord);
			else
				memberRecord.setCaption(((IROLAPMember)member).getLocalizedCaption());
		} else {
			memberRecord.setCaption(member.getCaption());
		}
		memberRecord.setDescription(member.getDescription());
		memberRecord.setCatalogName(ROLAP_CATALOG_NAME);
		// MemberRecord specific info
		memberRecord.setCubeName(cubeName);
		memberRecord.setDimensionUniqueName(dimension.getUniqueName());
		memberRecord.setHierarchyUniqueName(member.getHierarchy().getUniqueName());
		ILevel level = member.getLevel();
		memberRecord.setLevelUniqueName(level.getUniqueName());
		// A member without a data member gets an explicit null data member unique name.
		IMember dataMember = member.getDataMember();
		if(dataMember != null) {
			memberRecord.setDataMemberUniqueName(dataMember.getUniqueName());
		}
		else {
			memberRecord.setDataMemberUniqueName(null);
		}
		memberRecord.setLevelNumber(level.getIndex());
		memberRecord.setType(member.getType());
		memberRecord.setRollupType(member.getRollupType());
		memberRecord.setChildCardinality(member.getChildrenCardinality());
		memberRecord.setParentCount(member.getNumberOfParents());
		memberRecord.setParentLevelNumber(member.getParentLevelNumber());
		memberRecord.setParentUniqueName(member.getParentUniqueName());
		return memberRecord;
	}

	private HierarchyRecord createHierarchyRecord(IHierarchy hierarchy, String cubeName) {
		IDimension dimension = hierarchy.getDimension();
		ROLAPCube cb;
	    if(dimension.isShareable()) {				    	
	    	cb = ((ShareableROLAPDimension)dimension).getCube(cubeName);
	    }
	    else {
	    	cb = (ROLAPCube)dimension.getCube();
	    }

		HierarchyRecord hierarchyRecord = new HierarchyRecord();
		hierarchyRecord.setCaption(((IROLAPHierarchy)hierarchy).getLocalizedCaption());
		hierarchyRecord.setDescription(hierarchy.getDescription());
		hierarchyRecord.setName(hierarchy.getName());
		hierarchyRecord.setUniqueId(RecordType.HIERARCHY, hierarchy.getUniqueName());
		hierarchyRecord.setUniqueName(hierarchy.getUniqueName());
		hierarchyRecord.setCatalogName(ROLAP_CATALOG_NAME);
		hierarchyRecord.setDimensionUniqueName(hierarchy.getDimension().getUniqueName());
		// The default member is taken with security for the resolved cube, so hierarchies whose
		// default is hidden report no default member.
		IMember defaultMember = getHierarchyDefaultMember(hierarchy, cb);

		if (defaultMember != null)
			hierarchyRecord.setDefaultMemberUniqueName(defaultMember.getUniqueName());
		
		IMember highestRollupMember = hierarchy.getHighestLevelRollup();

		if (highestRollupMember != null)
			hierarchyRecord.setHighestRollupMemberUniqueName(highestRollupMember.getUniqueName());
		else
			hierarchyRecord.setHighestRollupMemberUniqueName(null);
		
		// The hierarchy's cardinality is reported as its number of levels, not its number of
		// members.
		hierarchyRecord.setCardinality(hierarchy.getLevelCount());
		// structure: 1 for parent-child, 4 for fixed hierarchies
		if (hierarchy.isParentChild())
			hierarchyRecord.setStructure((byte) 1);
		else
			hierarchyRecord.setStructure((byte) 4);
		SecurityManagerInterface securityManager = cb.getSecurityManager();
		if (securityManager != null && securityManager.isDimensionSecured(dimension)) {			
			hierarchyRecord.setHidden(true);
			hierarchyRecord.setNotAccessible(true);
		}
		return hierarchyRecord;
	}
	
	private IMember getHierarchyDefaultMember(IHierarchy hierarchy, ICube cube) {
		Hierarchy hier = (Hierarchy)hierarchy;
		return hier.getDefaultMemberWithSecurity(cube);
	}

	private DimensionRecord createDimensionRecord(IDimension dimension, String cubeName) {
		String dimensionName = dimension.getName();
		DimensionRecord dimensionRecord = new DimensionRecord();
		// The dimension must be an IROLAPDimension for its localized caption. For shareable
		// dimensions the cube is found by name and the members rollup is asked for that cube;
		// otherwise both come from the dimension itself.
		dimensionRecord.setCaption(((IROLAPDimension)dimension).getLocalizedCaption());
		dimensionRecord.setDescription(dimension.getDescription());
		dimensionRecord.setName(dimensionName);
		dimensionRecord.setUniqueId(RecordType.DIMENSION, dimension.getUniqueName());
		dimensionRecord.setUniqueName(dimension.getUniqueName());
		dimensionRecord.setCatalogName(ROLAP_CATALOG_NAME);
		dimensionRecord.setCubeName(cubeName);
		ROLAPCube cb;
	    if(dimension.isShareable()) {
	    	cb = ((ShareableROLAPDimension)dimension).getCube(cubeName);
			dimensionRecord.setMembersRollup(((ShareableROLAPDimension)dimension).getMembersRollup(cb));
	    }
	    else {
	    	cb = (ROLAPCube)dimension.getCube();
			dimensionRecord.setMembersRollup(dimension.getMembersRollup());
	    }

		dimensionRecord.setType(dimension.getType());
		dimensionRecord.setCardinality(dimension.getCardinality());
		dimensionRecord.setDefaultHierarchyUniqueName(dimension.getDefaultHierarchy().getUniqueName());
		SecurityManagerInterface securityManager = cb.getSecurityManager();
		if (securityManager != null && securityManager.isDimensionSecured(dimension)) {			
			dimensionRecord.setHidden(true);
			dimensionRecord.setNotAccessible(true);
		}
		return dimensionRecord;
	}

	/**
	 * The cube name serves as name, unique name and unique id without brackets. Suppression type,
	 * optimization flag and the absent current period are fixed values for every cube.
	 */
	private CubeRecord createCubeRecord(ROLAPCube cube) {
		CubeRecord cubeRecord = new CubeRecord();
		cubeRecord.setCaption(cube.getLocalizedCaption());
		cubeRecord.setDescription(cube.getDescription());
		cubeRecord.setName(cube.getName());
		cubeRecord.setUniqueId(RecordType.CUBE, cube.getName());
		cubeRecord.setUniqueName(cube.getName());
		cubeRecord.setCatalogName(ROLAP_CATALOG_NAME);
		cubeRecord.setSuppressionType(ICube.CubeSuppressionTypeEnum.NULL);
		cubeRecord.setCreatedDate(cube.getCreatedDate());
		cubeRecord.setDataUpdateDate(cube.getUpdatedDate());
		cubeRecord.setSchemaUpdateDate(cube.getSchemaUpdatedDate());
		cubeRecord.setCurrentPeriod(null);
		cubeRecord.setIsOptimized(true);
		return cubeRecord;
	}

	private NamedSetRecord createNamedSetRecord(INamedSet namedSet) {
		NamedSetRecord namedSetRec = new NamedSetRecord();
		namedSetRec.setName(namedSet.getName());
		namedSetRec.setUniqueName(namedSet.getUniqueName());
		namedSetRec.setCaption(((IROLAPNamedSet)namedSet).getLocalizedCaption());
		namedSetRec.setCatalogName(ROLAP_CATALOG_NAME);
		// The cube name comes from the named set's own cube rather than from the request.
		namedSetRec.setCubeName(((IROLAPNamedSet)namedSet).getCube().getName());
		namedSetRec.setExpression(namedSet.getExpression());
		namedSetRec.setUniqueId(RecordType.NAMEDSET, namedSetRec.getUniqueName());
		ILocalizedString displayPath = ((IROLAPNamedSet)namedSet).getLocalizedDisplayPath();
		if(displayPath != null) {
			namedSetRec.setLocalizedDisplayPath(displayPath);
		}
		return namedSetRec;
	}

	private void getROLAPHierarchies(String catalogName, String cubeName,
			String dimensionUniqueName, String hierarchyUniqueName,
			List<IHierarchy> hierarchiesFound) {
		// now retrieve all IDimensions matching the filters
		List<IDimension> dimensionsFound = new ArrayList<IDimension>();
		getROLAPDimensions(catalogName, cubeName, dimensionUniqueName, dimensionsFound);

		if (!dimensionsFound.isEmpty()) {
			for (Iterator<IDimension> dimIter = dimensionsFound.iterator() ; dimIter.hasNext() ;) {
				IDimension dim = dimIter.next();
				ROLAPCube cube = (ROLAPCube)dim.getCube();
				List<IHierarchy> hiersList = dim.getHierarchies();
				for (Iterator<IHierarchy> hierIter = hiersList.iterator() ; hierIter.hasNext() ;) {
					IHierarchy hier = hierIter.next();
					// if this dimension is shared, we need to check if hierarchies are hidden from parent
					if(dim.isShareable()) {
						ShareableROLAPDimension sharedDimension = (ShareableROLAPDimension)dim;
						if(cube.isVirtual()) {
							ROLAPVirtualCubeDef cubeDef = (ROLAPVirtualCubeDef) ((ROLAPVirtualCube)cube).getROLAPVirtualCubeDef();
							if(cubeDef != null && cubeDef.isSourceHierarchyHidden(sharedDimension.getCubeLoadingHierarchies(), hier)) {
								continue;
							}
						}
					}
					// The return ends the search over all dimensions, not just the current one, so
					// the first hierarchy with the requested unique name is the only result.
					if (hierarchyUniqueName != null) {
						if (hier.getUniqueName().equals(hierarchyUniqueName)) {
							hierarchiesFound.add(hier);
							return ;// only one hierarchy per uniqueName
						}
					} else {
						hierarchiesFound.add(hier);
					}
				}
			}//end for dimension
		}
	}

	private void getROLAPDimensions(String catalogName, String cubeName,
			String dimensionUniqueName, List<IDimension> dimensionsFound) {
		// now retrieve the appropriate IDimension
		List<ROLAPCube> cubesFound = new ArrayList<ROLAPCube>(1);
		getROLAPCubes(catalogName, cubeName, cubesFound);

		// Dimensions are read only when exactly one cube matches. A named dimension is returned
		// even if it is INTERNAL, while a request without a dimension name excludes INTERNAL
		// dimensions.
		if (cubesFound.size() == 1) {
			List<IDimension> dimsList = cubesFound.get(0).getDimensions();
			
			if (dimensionUniqueName != null) {
				for (Iterator<IDimension> dimIter = dimsList.iterator() ; dimIter.hasNext() ;) {
					IDimension dim = dimIter.next();
					if (dim.getUniqueName().equals(dimensionUniqueName)) {
						dimensionsFound.add(dim);
						return ;// only one dimension per uniqueName
					}
				}
			} else { // get all dimensions if no DimensionUniqueName is given
				for (Iterator<IDimension> dimIter = dimsList.iterator() ; dimIter.hasNext() ;) {
					IDimension dim = dimIter.next();
					if (dim.getType() != DimensionTypeEnum.INTERNAL)
						dimensionsFound.add(dim);
				}				
			}
		}
	}

	private void getROLAPCubes(String catalogName, String cubeName, List<ROLAPCube> cubesFound) {
		List<ROLAPCube> cubesList = getCubesFromDataSource(catalogName);
        if (cubesList == null)
        	throw new ROLAPRuntimeException(ROLAPMessageKeys.ERR_INVALID_CATALOG_NAME, catalogName);

        // Cube names are matched case-insensitively and every match is added; a named cube that
        // matches nothing throws, so callers never see an empty list for a non-null cube name.
        if(cubeName != null) {
        	for (Iterator<ROLAPCube> iter = cubesList.iterator() ; iter.hasNext() ;)
        	{
        		ROLAPCube cube = iter.next();
			
        		if (cube.getName().equalsIgnoreCase(cubeName))
        			cubesFound.add(cube);
        	}
        	if(cubesFound.size() == 0) {
        		throw new ROLAPRuntimeException(ROLAPMessageKeys.ERR_INVALID_CUBE_NAME, cubeName);
        	}
        	
        } else {
        	cubesFound.addAll(cubesList);
        }
	}

	private void getROLAPNamedSets(String catalogName, String cubeName, String setName,
			List<INamedSet> namedSetsFound) {	
		List<ROLAPCube> cubesFound = new ArrayList<ROLAPCube>(1);
		getROLAPCubes(catalogName, cubeName, cubesFound);

		if (cubesFound.size() != 1) {
			return ;
		}

		// The set name is an exact map key; an unknown name leaves the list unchanged.
		Map<String, INamedSet> namedSetMap = cubesFound.get(0).getNamedSets();
		if (setName == null) {
			namedSetsFound.addAll(namedSetMap.values());
		}
		else {
			// If the set name is unknown, the map returns null and nothing is added to the list.
			INamedSet namedSet = namedSetMap.get(setName);
			if (namedSet != null)
				namedSetsFound.add(namedSet);
		}
	}
	
	/**
	 * Only the ROLAP catalog name, compared case-insensitively, returns cubes; anything else,
	 * including null, gives null, which getROLAPCubes turns into an invalid-catalog error. The
	 * cubes are copied into a new list so the caller can extend it freely.
	 */
	private List<ROLAPCube> getCubesFromDataSource(String catalogName) {
		if(!ROLAP_CATALOG_NAME.equalsIgnoreCase(catalogName))
				return null;
		return new ArrayList<ROLAPCube>(ROLAPCubeManager.getInstance().getCubes());
	}

	/**
	 * contains returns the set of required types that are absent, or null when all are present.
	 * The missing set's string form, for example "[CUBE]", is logged when ERROR logging is on and
	 * then carried by the exception.
	 */
	private void checkForMissingRestrictions(IRestrictions restrictions, EnumSet<RestrictionType> type) {
		EnumSet<RestrictionType> missingTypes = restrictions.contains(type);
		if (missingTypes != null) {
	        String missedRestrictions = missingTypes.toString();
            if (logger.isOn(LogLevel.ERROR))
            {
                StringBuilder buf = new StringBuilder();
                buf.append(ERR_MSG_MISSING_REQUIRED_RESTRICTION);
                buf.append(missedRestrictions);
                buf.append(" are missing for metadata request.");
                logger.log(LogLevel.ERROR, buf.toString());
            }
            throw new XQERuntimeException(XQEMessageKeys.MD_RestrictionMissing, missedRestrictions);
	    }
	}

	/**
	 * A folder may only be expanded with CHILDREN, which adds its direct children; any other
	 * operators in the set are then ignored. A non-folder item is cast to IMeasure and expanded
	 * through the member relation operations.
	 */
	public void getROLAPMeasureItemsFromRelation(ROLAPCube cube, IMetadata measureItem,
			EnumSet<TreeOperatorEnum> treeOps, List<IMetadata> measureItemsFound) {
		if (measureItem instanceof IROLAPFolder) {
			// Error is thrown if folder is not passed with 'children' request
			if (!treeOps.contains(TreeOperatorEnum.CHILDREN)) {
				throw new ROLAPRuntimeException(ROLAPMessageKeys.ERR_RELATED_MEMBERS_ERROR, measureItem.getUniqueName());
			}
			else {
				measureItemsFound.addAll(((IROLAPFolder)measureItem).getChildren());
			}
		}
		else {
			List<IMember> membersFound = new ArrayList<IMember>();
			getROLAPMembersFromRelation((IMeasure)measureItem, treeOps, membersFound);
			measureItemsFound.addAll(membersFound);
		}
	}

}
