/*
 * Builds and runs cube queries for TM1 and TMR sources on top of the generic LOLAP cube. The
 * constructor fixes the per-cube state in this order: the default dimension-property clause and
 * alias locales, an optional narrowed measure list, the null-suppression and under-fed flags, and
 * the project locale list. The MDX clause builders read that state when queries are assembled.
 * Metadata lookups pass through the restriction builders, which append the project locales. The
 * model cube record and server version are fetched on first use and cached in fields.
 */
package com.norbevia.xqe.runtree.olap.mdx.lolapprovider.tm1;

import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.olap.IOLAPDataProvider;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MetadataQueryArguments;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.securecache.MemberStorage;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IAlias;
import com.norbevia.xqe.metadata.IAliasEntry;
import com.norbevia.xqe.metadata.ICatalog;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.record.CubeRecord;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPDimension;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPLevel;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPMDXQuery;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPMemberProxy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.OrderedMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

/**
 * Currently this class is used by LOLAP for TM1 Cubes and
 * TMR Data sources.
 * 
 */
public class LOLAPTM1Cube extends LOLAPCube
{
	/**
	 * Element and attribute names read from the connection element in getAliasTableEntries to find
	 * the run locale.
	 */
	private static final String RUN_LOCALE = "runLocale";

	private static final String VALUE = "value";
	
	private static final String COMMA_OPEN_BRACKET_STR = ", [";
	
	private static final String DOT_OPEN_BRACKET_STR = ".[";

	protected static final String NEWLINE_STR = "\n";

	public static final String PROPERTY_TM1RULEDERIVED = "TM1RULEDERIVED";
	
	/**
	 * Configuration key read with a default of true in resolveNullSuppressionAllowed.
	 */
	private static final String CONFIG_FLAG_USE_NULL_SUPPRESSION = "queryExecution.useSuppressionInTM1LOLAPDataQueries[@value]";
	
	/**
	 * Dynamic field name on a CubeRecord; the cube counts as under-fed only when the field is
	 * present and reads as true.
	 */
	private static final String IS_UNDERFED_PROPERTY = "IsUnderFed";
	
	private static final String TM1_SERVER_VERSION = "TM1ServerVersion";
	
	/**
	 * Built once in setDimensionPropList as "[ANCESTOR_NAMES], [LEVEL_NUMBER], [GEN_NUMBER],
	 * [MEMBER_ALIAS]" and appended to every axis by getMDXAxisAttributes.
	 */
	private String mdxDefaultDimensionPropsClause;
	
	/**
	 * Keys are upper-cased property names and values the names as given; the four defaults map to
	 * themselves.
	 */
	private Map<String, String> mDimensionProperties;

	/**
	 * Fixed once by the constructor through resolveNullSuppressionAllowed.
	 */
	private boolean nullSuppressionAllowed;
	
	/**
	 * Set to true only inside resolveNullSuppressionAllowed, and only when suppression is still
	 * allowed after the config and hint checks.
	 */
	private boolean cubeIsUnderFed = false;
	
	private static final String PROP_STRING_NONE = "none";
	
	/**
	 * Null means not loaded or no locales defined; addProjectLocalesRestriction tries to load it
	 * again while it stays null.
	 */
	private List<String> mProjectLocales = null;
	
	/**
	 * Filled lazily by getModelCubeRecord; a missing record is not cached, so each later call
	 * queries again.
	 */
	private CubeRecord mModelCubeRecord;
	
	/**
	 * Cached once found; stays null and is looked up again while the cube record lacks the version
	 * field.
	 */
	private String mTM1ServerVersion = null;

	/**
	 * constructor
	 * 
	 * @param catalog
	 * @param modelCube
	 * @param dataSource
	 * @param keyDate
	 * @param memberStore
	 * @param mdxQueryReferencedMeasures
	 * @param suppressQueryhint
	 * @throws ProviderException
	 */
	public LOLAPTM1Cube(ICatalog catalog,
			ICube modelCube,
			IDataSource dataSource,
			String keyDate,
			MemberStorage memberStore,
			List<IMeasure> mdxQueryReferencedMeasures,
			String suppressQueryhint) throws ProviderException {
		// The superclass must be built first, because setDimensionPropList reads modelCube,
		// getSAL() and runtreeDataSource.
		super(catalog, modelCube, dataSource, keyDate, memberStore);
		setDimensionPropList();
		
		// if the mdx query referenced measures exist (from the list determined
		// in LOLAPTM1QueryStrategy) then set the measure info to just those measures
		if (!mdxQueryReferencedMeasures.isEmpty()) { 
			// An empty list leaves the measure info as the superclass set it; a null list would
			// throw on isEmpty.
			setMeasureInfo(mdxQueryReferencedMeasures);
		}
		// Can trigger a metadata cube lookup, and it throws InternalError when the cube record
		// cannot be found.
		resolveNullSuppressionAllowed(suppressQueryhint);

		// Replaces any locale list already loaded from runtreeDataSource by metadata lookups
		// during the earlier steps.
		mProjectLocales = getProjectLocales(dataSource);
	}

	/**
	 * @param suppressQueryhint 
	 * 
	 */
	private void resolveNullSuppressionAllowed(String suppressQueryhint) {
	    // Default value, if not found, is true
	    nullSuppressionAllowed = XQEConfigurationManager.getInstance()
	        .getConfiguration(ServiceEnumeration.XQE)
	        .getBooleanProperty(CONFIG_FLAG_USE_NULL_SUPPRESSION, true);
	 
	    // When configuration disables suppression, no cube lookup happens and cubeIsUnderFed stays
	    // false.
	    if (!nullSuppressionAllowed)    { return; } // short-circuit return if config disallows
	 
	    // A hint of "none", compared case-insensitively, turns suppression off only when the
	    // strategy's TMR hint check is enabled; the under-fed check is then skipped.
	    Boolean checkSuppressQueryHint =  LOLAPTM1QueryStrategy.checkSuppressQueryHintForTMR();
	    if ((checkSuppressQueryHint) && PROP_STRING_NONE.equalsIgnoreCase(suppressQueryhint)) 
	    { 
	    	nullSuppressionAllowed = false;
	    	return;
	    }    
	    
	    // Set the flag if cube is marked "UnderFed" in model
	    if (DataSourceTypeEnum.isTMR(getDatasourceType())) {
	        // TMR uses the cached secured lookup, which is restricted by catalog, cube name,
	        // project locales and key date.
	        CubeRecord cubeRecord = getModelCubeRecord();
	        if (cubeRecord != null) {
	            if(cubeRecord.getDynamicField(IS_UNDERFED_PROPERTY) != null  && cubeRecord.getDynamicFieldAsBoolean(IS_UNDERFED_PROPERTY)){
	                cubeIsUnderFed = true;
	            }
	            // Returns whether or not the cube is under-fed; only a missing record falls
	            // through to the error below.
	            return;
	        }
	    } else {
	        // For a source that is not TMR, the cubes are listed from the data provider,
	        // restricted by this cube's catalog name. The record whose name exactly matches
	        // the model cube's name is then used.
	        IOLAPDataProvider dataProvider = ProviderManager.getInstance().getOLAPProvider(runtreeDataSource.getType());
	        // Metadata is queried through the provider for the runtime data source type, using the
	        // current execution environment.
	        MetadataQueryArguments metadataArgs =  new MetadataQueryArguments(runtreeDataSource, getExecutionEnvironment(), null);
	        IOLAPMetadataProvider metadataProvider = dataProvider.getMetadataProvider(metadataArgs);
	        List<CubeRecord> cubeRecords;
	        IRestrictions restrictions = new MetadataRestriction();
	        restrictions.add(RestrictionType.CATALOG, getCatalogName());
	        cubeRecords = metadataProvider.getCubes(restrictions);
	        for (CubeRecord cubeRecord : cubeRecords) {
	            // The name match is exact and case-sensitive; the first matching record decides.
	            if (cubeRecord.getName().equals(modelCube.getName())) {
	                if(cubeRecord.getDynamicField(IS_UNDERFED_PROPERTY) != null  && cubeRecord.getDynamicFieldAsBoolean(IS_UNDERFED_PROPERTY))
                    {
                        cubeIsUnderFed = true;
                    }
	                return;
	            }
	        }
	    }
	    // Reached when the TMR cube record is null, or when no listed cube name equals the model
	    // cube's name.
	    throw new InternalError("Cube \""+this.modelCube.getName()+"\" not found when checking for "+IS_UNDERFED_PROPERTY+" cube attribute.");
	}


	@Override
	public QueryStrategy getQueryStrategy() {
		// A fresh strategy is created on each call, wrapping this cube.
		return new LOLAPTM1QueryStrategy(this);
	}

	/*
	 * Have TM1 specific dimension otherwise get parent implementation
	 *
	 */
	@Override
	public void initialiseDimensions() 
	{	
		// The flag makes repeated calls do nothing after the first full pass.
		if(!dimsInitialised) 
		{
			// get the list of dimensions defined in metadata model
			List otherDims = modelCube.getDimensions();
			
			// loop through the list of dimensions and instantiate set of 
			// LOLAPDimensions
			for(int i=0; i<otherDims.size(); i++) 
			{
				// A unique name "[Region]" becomes "Region"; a name that does not start with a
				// bracket is used unchanged.
				IDimension dim = (IDimension) otherDims.get(i);

				// get the name of dimension
				String name = dim.getUniqueName();
		
				// check removing enclosing brackets by comparing first and
				// last characters of dimension name. Note that this
				// comparison can go awry for dimension name that contain delimiters
				// in the name.
				if(name.charAt(0) == '[')
					name = name.substring(1, name.length()-1);
				
				// create corresponding LOLAPDimension
				LOLAPTM1Dimension newDim = new LOLAPTM1Dimension(name, this, dim ); 
			
				// Hierarchies are initialised right after each dimension is constructed, before
				// the next dimension is handled.
				newDim.initialiseHierarchies();
			}
			
			// Set only after every model dimension has been processed; an exception part-way
			// leaves it false.
			dimsInitialised = true;
		}
	}

	/**
	 * Returns whether Null Suppression can be set in TM1
	 * queries ON | OFF.
	 */
	public boolean isNullSuppressionAllowed() {
		return nullSuppressionAllowed;
	}
	
	@Override
	public String getMDXMemberUniqueName(IMember member) {
		// TM1 member unique names go into MDX unchanged, with no translation.
		return member.getUniqueName();
	}
	
	public String getCubicsMUN(String providerMUN, Map<String, String> essMemberNameToUName) {
		// For TM1, merely return the argument provider unique name, i.e. do 
		// no translations.
		return providerMUN;
	}
	
    @Override
    public String getMDXAxisAttributes(int axisNum) {
        // For axis 1 this yields " DIMENSION PROPERTIES [ANCESTOR_NAMES], [LEVEL_NUMBER],
        // [GEN_NUMBER], [MEMBER_ALIAS] ON Axis(1)"; alias names added to mDimensionProperties are
        // not part of the clause.
        StringBuilder axisName = new StringBuilder();
        
        axisName.append(" DIMENSION PROPERTIES ");

        axisName.append(mdxDefaultDimensionPropsClause);
		
        axisName.append(" ON Axis(");
        axisName.append(axisNum);
        axisName.append(")");
        return axisName.toString();
    }

    @Override
    public String getMDXFromClause() {
        // The cube name is wrapped in brackets as is; for cube "Sales" this gives " FROM [Sales]".
        return " FROM [" + getName() + "]";
    }

    /**
     * Include return of VALUE (common), FORMAT_STRING (in case different from
     * base), CELL_ORDINAL (ordinal value, all other 3 are actually properties)
     * 
     * @return the clause
     */
    @Override
    public String getMDXQueryAttributes() {
        return " CELL PROPERTIES CELL_ORDINAL, VALUE, FORMAT_STRING";
    }

	@Override
	public void updateMeasuresLevelInfo(LOLAPLevel level) {
		// Does Nothing.
	}
	
	@Override
	public int getCorrespondingLOLAPLevelIndex (IHierarchy hierarchy, int providerLevelIndex)
	{
		// Provider level indices are used directly as LOLAP level indices.
		return providerLevelIndex;
	}
	
	@Override
	public void loadMemberProperties(LOLAPLevel level) {		
		// Does Nothing.
	}
	
	@Override
	public IRestrictions getCubeRestrictions(){
		// The superclass restrictions are extended with the project locales when any are defined.
		IRestrictions restrictions = super.getCubeRestrictions();
		addProjectLocalesRestriction(restrictions);
		return restrictions;
	}

	@Override
	public void addProviderSpecificRestrictions(IRestrictions restrictions){

		// Just a cube modelObject
		restrictions.add(RestrictionType.CUBE_OBJECT, modelCube);	
		// A null value leaves the metadata-call restriction out entirely.
		Boolean useMetadataCall = getUseMetadataCallOnly();
		if (useMetadataCall != null){
			restrictions.add(RestrictionType.USE_METADATA_CALL_ONLY, useMetadataCall);
		}

		if (getKeyDate()!= null)
		{
			restrictions.add(RestrictionType.KEY_DATE, getKeyDate());
		}
		// Null suppression is always added; project locales follow, and only when present.
		restrictions.add(RestrictionType.SUPRESS_NULLS, getSupressNulls()); 
		addProjectLocalesRestriction(restrictions);
	}
	
	/**
	 * 
	 * @param memberKey
	 * @return the member name
	 */
	@Override
	public String getMemberName(ICacheKey memberKey)
	{
		String name = null;

		try
		{
			// Any failure is logged with member storage timestamp details when those are
			// available, then rethrown wrapped as an XQERuntimeException.
			name = getSAL().getMemberNameFromCache(memberKey, getCubeRestrictionsReference());
		}
		catch (Exception e)
		{
			// Log the member storage status, if available, to help diagnose the SAL exception.
			String msTsInfo = LOLAPMemberProxy.gatherMemberStorageTimestampInfo(this);
			if (null != msTsInfo)
			{
				StringBuilder strBldr = new StringBuilder("SAL exception encountered during member name retrieval");
				strBldr.append(msTsInfo);
				mMSErrorLogger.log(strBldr.toString());
			}

			throw XQERuntimeException.wrap(e);
		}
		return name;
	}	

	@Override
	public ICacheKey getSingleMemberFromCache(LOLAPDimension dim,
			LOLAPHierarchy hier,
			String mun) {

		// With no dimension given, the dimension name runs up to the first "]"; for
		// "[Product].[Product].[Shoes]" it is "[Product]".
		IRestrictions restrictions = getCubeRestrictions();
		String dun = null;
		String hun = null;

		if (dim == null)
		{
			int dimNameEndNdx = mun.indexOf("]");
			// An index of -1 (no "]") or 0 leaves no usable dimension name, so the lookup is
			// abandoned.
			if (dimNameEndNdx <= 0)
			{
				return null;
			}
			dun = mun.substring(0, dimNameEndNdx+1);
		}
		else
		{
			dun = dim.getExternalName();
		}

		if (hier == null)
		{
			// The hierarchy is everything before the last ".["; for "[Product].[Product].[Shoes]"
			// it is "[Product].[Product]". An index of at most 2 means no usable prefix and
			// returns null.
			int memberNameStartNdx = mun.lastIndexOf(DOT_OPEN_BRACKET_STR);
			if (memberNameStartNdx <= 2)
			{
				return null;
			}
			hun = mun.substring(0, memberNameStartNdx);
			/**
			 * To handle queries involving ATTRIBUTE uniqueName format
			 * Ex:[Product].[Product].[ProductAttribute1].[@MEMBER].[OtherProductAttribute1]
			 */
			int atMemberIdx = hun.indexOf(".[@MEMBER]");
			// For "[Product].[Product].[Attr1].[@MEMBER].[Other]", the cut first gives
			// "[Product].[Product].[Attr1].[@MEMBER]", and this trims it to
			// "[Product].[Product].[Attr1]".
			if(atMemberIdx != -1){
				hun = hun.substring(0, atMemberIdx);
			}
		}
		else
		{
			hun = hier.getExternalName();
		}

		restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, dun);
		restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, hun);
		restrictions.add(RestrictionType.MEMBER_UNIQUE_NAME, mun);		
		addProjectLocalesRestriction(restrictions);		
		// The TREEOP restriction asks for the member together with its ancestors in one secured
		// cache lookup.
		restrictions.add(RestrictionType.TREEOP, MetadataUtil.TREEOPENUMSELFANCESTORS);
		return getSecuredMetadataProvider().collectSingleMemberInCache(restrictions);
	}

	/**
	 * Translates in an MDX context a member caption into a corresponding MDX member
	 * name within the given hierarchy. For TM1 data sources an @MEMBER qualifier
	 * is inserted. Returns null for a blank caption.
	 */
	@Override
	public String prepareMDXMemberName(LOLAPHierarchy hier, String memberName) { 
		// The trim check alone covers the empty case; a caption made only of whitespace gives
		// null.
		if (memberName.length() == 0 || memberName.trim().length() == 0) {
			return null;
		}
		// For hierarchy "[Product].[Product]" and caption "Shoes", TM1 gives
		// "[Product].[Product].[@MEMBER].[Shoes]" and TMR gives "[Product].[Product].[Shoes]".
		String datasourceType = getDatasourceType();
        StringBuilder mdxMemberName = new StringBuilder();
		mdxMemberName.append(hier.getExternalName());

		// Different syntax for u-length set in query tree TM1 vs TMR.
		if (DataSourceTypeEnum.isTM1(datasourceType)) {
			mdxMemberName.append(".[@MEMBER]");
		}
		mdxMemberName.append(".[");
		mdxMemberName.append(memberName);
		mdxMemberName.append("]");
		return mdxMemberName.toString();
	}
	
	@Override
	protected boolean hasInconsistentMeasureValues() {
		return true;
	}

	@Override
	protected boolean supportsPartialLoadingOfPropertiesForCachedMembers()
	{
		return true;
	}
	
	
	/**
	 * Adds to Where Condition
	 */
	@Override
	public boolean addToWhereCondition(IDimension dim, IMember member){
		// Returns false only when the member is the default hierarchy's default member and that
		// default member is also the hierarchy's root. Members of multi-root or non-default
		// hierarchies always return true.
		if(member.getHierarchy().isMultiRoot()){
			return true;
		}
		IHierarchy defaultHierarchy = dim.getDefaultHierarchy();
		IHierarchy hier = member.getHierarchy();
		if(!defaultHierarchy.equals(hier)){
			return true;
		}		
		String uniqueName=member.getUniqueName();
		String defaultMemberUniqueName = defaultHierarchy.getDefaultMember().getUniqueName();
		if(uniqueName.equals(defaultMemberUniqueName)){
			if(defaultHierarchy.getRootMember() != null){
				String rootName= defaultHierarchy.getRootMember().getUniqueName();
				if(rootName.equals(defaultMemberUniqueName)){
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Checks whether cube exist on datasource
	 */
	@Override
	public boolean isCubeExistOnDataSource(){
		// The record lookup is cached, so once a record is found later checks reuse it.
		CubeRecord cubeRecord = getModelCubeRecord();
		if(cubeRecord == null){
			return false;
		}
		return true;
	}

	/**
	 * get the default hierarchy for the dimension
	 */
	@Override
	protected IHierarchy getDefaultHierarchy(IDimension dimension){
		// The model's default hierarchy is preferred if it is single-rooted with at most two
		// levels. Next comes the hierarchy named like the dimension, under the same test, and then
		// the first hierarchy. The measures dimension goes straight to the first, and an empty
		// list gives null.
		IDimension modelDimension = ((LOLAPDimension)dimension).getModelDimension();

		List<IHierarchy> hierarchies = dimension.getHierarchies();
		if(!modelDimension.isMeasuresDimension()){
			IHierarchy hierarchy = modelDimension.getDefaultHierarchy();			
			for (int i = 0; i < hierarchies.size(); i++) {
				Hierarchy h = (Hierarchy)hierarchies.get(i);  
				if (h.getUniqueName().equals(hierarchy.getUniqueName())){
					if(!h.isMultiRoot() && h.getLevels().size() <= 2){
						return h;
					}				
					// The search stops at the first name match even when it fails the test, so no
					// later hierarchy with the same name is tried.
					break;
				}
			}			
			for (int i = 0; i < hierarchies.size(); i++) {
				Hierarchy h = (Hierarchy)hierarchies.get(i);    
				if (h.getUniqueName().equals(dimension.getUniqueName())){
					if(!h.isMultiRoot() && h.getLevels().size() <= 2){
						return h;
					}				
					break;
				}
			}
		}
		if(hierarchies.size() > 0){
			return hierarchies.get(0);
		}
		return null;
	}

	@Override
	public boolean isMemberAnAttribute(String propertyName, ILevel level){
		LOLAPLevel levelLOLAP = (LOLAPLevel)level;
		String propName = propertyName;

		if(propertyName.contains("[")){
			// Keeps the text after the last "[" minus its final character; "[Product].[Colour]"
			// becomes "Colour", which is then checked on the level.
			propName = propName.substring(propName.lastIndexOf("[")+1,propName.length()-1);
		}
		if(levelLOLAP.isValidPropertyName(propName)){

			return true;
		}
		return false;
	}

	@Override
	public String getAttributeUniqueName(String propertyName, ILevel level){
		if(!propertyName.startsWith("[")){
			// A bare name is qualified by the level's dimension; "Colour" under "[Product]"
			// becomes "[Product].[Colour]". Bracketed names pass through unchanged.
			return level.getDimension().getUniqueName()+".["+propertyName+"]";
		}
		return propertyName;
	}    

	@Override
	public boolean supportAttributeDimensionProperties(){
		return true;
	}

	@Override
	public HashMap<String, Object> getAttributeValuesForMembers(String propertyName, IMember[] mArray){		
		// The array must be non-empty; the first member's level is taken for every member.
		LOLAPLevel level=(LOLAPLevel)mArray[0].getLevel(); 
		HashMap<String, Object> resultMap = new HashMap<String, Object>();
		HashMap<String, IMember> memberMap = new HashMap<String, IMember>();
		// Get the Unique Name 
		String propUniqueName = getAttributeUniqueName(propertyName, level);
		// Chooses between an XML query specification and native TM1 query text, depending on the
		// data source type.
		Boolean useNativeEngine=LOLAPTM1QueryStrategy.useNativeTM1Engine(getDatasourceType());
		StringBuilder mdx = new StringBuilder();		

		if(!useNativeEngine){
			mdx.append("<md:MDQuerySpec xmlns:md=\"http://developer.norbevia.com/schemas/mds/1/\" xmlns:xsi=\"http://www. w3.org/2001/XMLSchema-instance\"> \t \n");
			int len = mArray.length;		 
			mdx.append(" <edge edgeID=\"1\" name=\"axis(0)\"> ");
			mdx.append("<apply>\t<set/>");
			for (int i = 0; i < len; i++) {
				// Positions are stored as string keys so that result tuples can be matched back to
				// input members by order.
				memberMap.put(Integer.toString(i),mArray[i]);
				mdx.append("<ci type=\"qs:member\">");
				String uniqueName = getMDXMemberUniqueName(mArray[i]);
				mdx.append(uniqueName);
				mdx.append("</ci>");
			}
			mdx.append("</apply> ");

			mdx.append("\t<dimensionProperties>"
					+"\t<ci type=\"qs:property\">"+propUniqueName+"</ci>"
					+"\t</dimensionProperties>"
					+"\t</edge>");

			mdx.append("<ci type=\"qs:catalog\">"+getCatalogName()+"</ci>  ");		
			mdx.append("<ci type=\"qs:cube\">"+getName()+"</ci></md:MDQuerySpec>");

		}else{
			// For two members this gives "NativeTM1Query:\nSELECT\n{ m1,  m2 } DIMENSION
			// PROPERTIES PARENT_UNIQUE_NAME, PARENT_LEVEL ON AXIS(0)\nFROM [Cube]".
			mdx.append("NativeTM1Query:");
			mdx.append(NEWLINE_STR);
			mdx.append("SELECT");
			mdx.append(NEWLINE_STR);
			mdx.append("{");
			mdx.append(" ");
			int len = mArray.length;
			for (int i = 0; i < len; i++) {
				memberMap.put(Integer.toString(i),mArray[i]);
				String uniqueName = getMDXMemberUniqueName(mArray[i]);
				mdx.append(uniqueName);
				if(i < len-1){
					mdx.append(", ");
					mdx.append(" ");
				}
			}
			mdx.append(" ");
			mdx.append("}");
			mdx.append(" ");
			mdx.append("DIMENSION PROPERTIES");
			mdx.append(" ");
			mdx.append("PARENT_UNIQUE_NAME");
			mdx.append(", ");
			mdx.append("PARENT_LEVEL");
			mdx.append(" ");
			mdx.append("ON AXIS");
			mdx.append("(");
			mdx.append(0);
			mdx.append(")");
			mdx.append(NEWLINE_STR);
			mdx.append("FROM");
			mdx.append(" ");
			mdx.append("[");
			mdx.append(getName());
			mdx.append("]");            
		}
		// Requests a multidimensional result with tuple-formatted axes and data content.
		OrderedMap<String> properties = new OrderedMap<String>();
		properties.put("Format","Multidimensional");
		properties.put("AxisFormat", "TupleFormat");
		properties.put("Content","Data");

		XQEDebugLog.out.println("MDX: " + mdx.toString());

		// An empty hierarchy list is handed to the query wrapper.
		ArrayList<IHierarchy> hierarchySet = new ArrayList<IHierarchy>();
		MDXQuery mdxQuery = new LOLAPMDXQuery(mdx.toString(), this, hierarchySet);
		ICubeResultSet cubeResult = performExecuteRequest(mdxQuery, properties, this);

		// Loop over all members in result and get the properties from cubeResult
		int tupCnt = 0;
		// If parameter propUniqueName has square brackets then remove the square brackets
		if(propUniqueName.contains("[")){         
			// Reduced to the bare property name, as with "[Product].[Colour]" becoming "Colour",
			// because member.getProperty is looked up by that name.
			propUniqueName = propUniqueName.substring(propUniqueName.lastIndexOf("[")+1,propUniqueName.length()-1);
		}
		XIterator it = cubeResult.getAxisIterator(0);
		try
		{
			ITuple tuple	= null;
			// Iterates until next() returns null; tupCnt counts tuples in axis order.
			while((tuple = (ITuple)it.next())!= null){ 
				IMember member = tuple.getMember(0);
				Object val = member.getProperty(propUniqueName); 
				String memberUniqueName = null;
				// A member whose unique name equals its dimension's unique name keys the result
				// under its own name. Any other member is keyed by the input member at the same
				// position, so the result order must match the input order.
				if(tuple.getMember(0).getUniqueName().equalsIgnoreCase(tuple.getMember(0).getDimension().getUniqueName())){
					memberUniqueName = tuple.getMember(0).getUniqueName();
				}else{
					memberUniqueName = memberMap.get(Integer.toString(tupCnt)).getUniqueName();
				}
				resultMap.put(memberUniqueName, val);
				tupCnt++;
			}
		}
		finally
		{
			// Both the iterator and the result set are released even when reading a tuple throws.
			if (it != null)
			{
				it.release();   
			}
			if (cubeResult != null)
			{
				cubeResult.release();
			}
		}
		return resultMap;
	}

	/**
	 * Retrieves Alias Table Entries for the given cube
	 */
	public List<IAliasEntry> getAliasTableEntries(){
		// Keeps the alias entries whose key matches the run-locale language, ignoring case, in
		// their original order.
		IAlias alias = modelCube.getModelDataSource().getAlias();
		List<IAliasEntry> aliasentries = alias.getAliasEntries();
		Iterator<IAliasEntry> it = aliasentries.iterator();
		String runLocaleString = null;
		String runLocaleLanguage = null;

		{
			ExecutionEnvironment environment = getExecutionEnvironment();
			Element connectionElement = environment.getConnectionElement();
			if(connectionElement != null)
			{
				Element runLocaleElement = null;
				runLocaleElement = connectionElement.element(RUN_LOCALE);
				if (runLocaleElement != null) {

					// The language is the part before the first hyphen; a run locale of "fr-ca"
					// gives "fr", and one without a hyphen is used whole.
					runLocaleString = runLocaleElement.attributeValue(VALUE);
					int i= runLocaleString.indexOf('-');
					if(i >= 0)
					{
						runLocaleLanguage = runLocaleString.substring(0, i );
					}
					else
					{
						runLocaleLanguage = runLocaleString ;
					}
				}
			} 
			if (runLocaleString == null)
			{
				// Without a runLocale element, the request environment's run locale is converted
				// to its language and used for both values.
				runLocaleString =  LocaleConverter.getLanguage(environment.getRequestEnvironment().getRunLocale());
				runLocaleLanguage = runLocaleString;
			}
		}
		
		List<IAliasEntry> aliasTable = new ArrayList<IAliasEntry>();
		IAliasEntry entry = null;
		
		while(it.hasNext()){
			entry = it.next();
			if(entry.getKey().equalsIgnoreCase(runLocaleLanguage)){
				aliasTable.add(entry);
			}
		}
		return aliasTable;
	}
	
	/**
	 * sets the dimension properties
	 */
	private void setDimensionPropList(){
		IAlias alias = modelCube.getModelDataSource().getAlias();
		IAliasEntry entry = null;
		mDimensionProperties = new HashMap<String,String>();
			
		// Add initial default set
		String[] propsToAdd = new String[]{"ANCESTOR_NAMES",
											"LEVEL_NUMBER",
											"GEN_NUMBER",
											"MEMBER_ALIAS"};
		// Built with the first name alone, so only later names take the ", [" separator; this
		// avoids a leading comma.
		mdxDefaultDimensionPropsClause = "["+propsToAdd[0]+"]";
		for (int i = 0; i < propsToAdd.length; i++){
			mDimensionProperties.put(propsToAdd[i], propsToAdd[i]);
			if (i > 0) {
				mdxDefaultDimensionPropsClause += COMMA_OPEN_BRACKET_STR+propsToAdd[i]+"]";
			}
		}
		if(alias!=null){			
			List<IAliasEntry> aliasentries = alias.getAliasEntries();
			Iterator<IAliasEntry> it = aliasentries.iterator();
			Map<String, String> aliasTableMap = new LinkedHashMap<String, String>();
			// TM1 aliases are grouped by key, joining duplicates with ";". For example, key "en"
			// with values "Name" and "Label" gives "Name;Label". Each value is also registered
			// once under its upper-cased name.
			if (ICube.CubeTypeEnum.TM1 == getType())
			{
				while(it.hasNext()){
					entry = it.next();
					if(!aliasTableMap.containsKey(entry.getKey())){
						aliasTableMap.put(entry.getKey(), entry.getValue());
					}else{
						aliasTableMap.put(entry.getKey(), aliasTableMap.get(entry.getKey())+";"+entry.getValue()); 
					}
					if(!mDimensionProperties.containsKey(entry.getValue().toUpperCase())){
						mDimensionProperties.put(entry.getValue().toUpperCase(), entry.getValue());
					}
				}
			}
			else if (ICube.CubeTypeEnum.TMR == getType())
			{

				// For TMR, every project locale maps to an empty alias; with no locales defined,
				// nothing is added.
				List<String> locales = getProjectLocales(runtreeDataSource);
				if (locales != null)
				for(String locale : locales)
				{
					// For TMR, every project locale is mapped to an empty alias. When no project
					// locales are defined, getProjectLocales returns null and none are added.
					aliasTableMap.put(locale, "");
				}
			}
			// Supported locales are set only when the member storage has none yet, so an existing
			// set is kept. With a null alias the storage is left untouched.
			if(getSAL().getMemberStorage().getSupportedLocales() == null){
				getSAL().getMemberStorage().initSupportedLocales(aliasTableMap);
			}
		}
	}
	
	@Override
	public boolean trustProviderCaption (){
		return true;
	}
		
	@Override
	public ICube.CubeTypeEnum getType(){
		// Only TMR sources report TMR; every other data source type is treated as TM1.
		if (DataSourceTypeEnum.isTMR(getDatasourceType()))
		{
			return ICube.CubeTypeEnum.TMR;
		}
		return ICube.CubeTypeEnum.TM1;
	}

	@Override
	public IDimension queryDimension(String dimensionUName){
		// Dimension lookup by unique name is not supported and always gives null.
		return null;
	}

	@Override
	public boolean hasSAPReplacementVariable()
	{
		return false;
	}
	
	@Override
	public boolean isReplacementVariableUsed(IDimension dimension)
	{
		return false;
	}

	@Override
	public boolean multipleHierarchySupport(){
		// Multiple hierarchies are reported only for TMR sources.
		if (DataSourceTypeEnum.isTMR(getDatasourceType()))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * The current time period member is not provided for TM1 cubes.
	 * 
	 * @return null
	 */
	@Override
	public String getCubeCurrentPeriod(){
		return null;
	}
	
	/**
	 * Returns flag that indicates if cube has a property "IsUnderFed" and its value is true
	 */
	public boolean isCubeUnderFed(){
		return this.cubeIsUnderFed;
	}
	
	public String getTM1ServerVersion() {
		// Returns the cached value once a version has been read.
		if (mTM1ServerVersion != null) {
			return mTM1ServerVersion;
		}
		CubeRecord cubeRecord = getModelCubeRecord();
		if(cubeRecord != null){
			if(cubeRecord.getDynamicField(TM1_SERVER_VERSION) != null){
				mTM1ServerVersion = cubeRecord.getDynamicFieldAsString(TM1_SERVER_VERSION);
			}
		}
		return mTM1ServerVersion;
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private List<String> getProjectLocales(IDataSource dataSource) {
		// Reads the "project_locales" metadata property as a Set and copies it into a new list. A
		// missing or empty set gives null, as does a null data source.
		if (null == dataSource) {
			return null;
		}
		Map metadataProperties = dataSource.getMetadataProperties();
        Set<String> projectLocales =
		    (Set<String>) metadataProperties.get("project_locales");
        
        if (null == projectLocales || projectLocales.isEmpty()) {
        	return null;
        }
        
        List<String> locales = new ArrayList<String>(projectLocales);
        return locales;
	}
	
	private void addProjectLocalesRestriction(IRestrictions restrictions) {
		// Loads lazily; a missing or empty list adds nothing to the restrictions.
		if (null == mProjectLocales) {
			mProjectLocales = getProjectLocales(runtreeDataSource);
		}
		if (null == mProjectLocales || mProjectLocales.isEmpty()) {
			return;
		}
		restrictions.add(RestrictionType.PROJECT_LOCALES, mProjectLocales);
	}
	
	private CubeRecord getModelCubeRecord() {
		// Restricted by catalog, cube name, project locales and, when set, the key date; the first
		// returned record is cached.
		if (mModelCubeRecord != null) {
			return mModelCubeRecord;
		}
		
		IRestrictions restrictions = new MetadataRestriction();
		restrictions.add(RestrictionType.CATALOG, getCatalogName());
		restrictions.add(RestrictionType.CUBE, modelCube.getName());
		addProjectLocalesRestriction(restrictions);

		if (getKeyDate() != null) {
			restrictions.add(RestrictionType.KEY_DATE, getKeyDate());
		}
		List<CubeRecord> cubes = getSecuredMetadataProvider().getCubes(restrictions);
		// An empty result returns null without caching, so a later call asks the provider again.
		if (cubes.isEmpty()) {
			return null;
		}
		mModelCubeRecord = cubes.get(0);
		return mModelCubeRecord;
	}
}
