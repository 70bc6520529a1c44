/*
 * Represents one OLAP hierarchy whose facts are read lazily from model metadata handles through
 * the inherited queryValue, queryHandle and queryMetadata helpers, each getter storing its first
 * non-null result in a field. Some facts go straight to the OLAP metadata provider instead. Those
 * are the hierarchy record behind cardinality and default member, member records, root member
 * records and level records. Each provider query builds restrictions from catalog, cube, dimension
 * and hierarchy unique names, project locales and, for isSAPBW sources, a key date, then releases
 * the provider in a finally block. Nearly every path starts from getDimension(), so the parent
 * dimension, its cube and the model data source must resolve first. Branches are chosen by the
 * data source interface string (isSAPBW, isTMR, isYukon, isMultidimensional).
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.olap.IOLAPDataProvider;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.MetadataQueryArguments;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.types.HierarchyType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.metadata.record.LevelRecord;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.bean.BeanPropertySupport;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every cached field here uses null to mean "not fetched yet". A lookup that yields null is
 * therefore repeated on the next call instead of being remembered.
 */
class MFWHierarchy extends MFWMetadata implements IHierarchy {

    // Bean property support shared by all MFWHierarchy objects.
    private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT =
        new BeanPropertySupport(MFWHierarchy.class);
    /**
     * Message handed to throwInternalError when the provider does not return exactly one hierarchy
     * record.
     */
    private static final String UNEXPECTED_MEMBER_RESPONSE = "Unexpected metadata response";
    private static final String CLOSE_BRACKET = "']"; 
    private static final String EQUAL = "='"; 
    private static final String OPEN_BRACKET = "["; 
    /**
     * Relative property path that getUniqueID queries on this hierarchy's handles.
     */
    private static final String QUERY_PPDSCODE = "/property[name='PPDS_CODE']"; 
    /**
     * Property path for the validity start. setKeyDate combines it with the end value into a key
     * date for isSAPBW sources.
     */
    protected static final String QUERY_VALID_FROM = "/property[name='Valid_From']/__Value"; 
    protected static final String QUERY_VALID_TO = "/property[name='Valid_To']/__Value"; 
    /**
     * Together with DOT_OPEN_SQUARE_BRACKET, this wraps a calculated-member suffix as ".[suffix]"
     * after the hierarchy unique name.
     */
    private static final String CLOSE_SQUARE_BRACKET = "]"; 
    private static final String DOT_OPEN_SQUARE_BRACKET = ".["; 


    /**
     * Fixed serial version so serialized hierarchies stay compatible across builds of this class.
     */
    static final long serialVersionUID = 7647274105530911872L;

    /**
     * Lazily filled from the model external name, or from buildDefaultUniqueName when the model
     * has none.
     */
    protected String uniqueName = null;
    protected String name = null;
    protected String uniqueID = null;
    private String v5UniqueName = null;
    protected IDimension dimension = null;
    /**
     * Unmodifiable list cached by getLevels. Level indexes used by getLevel(int), getLevelIndex
     * and getRelatedHierarchyNames are positions in this list.
     */
    protected List<ILevel> levels = null;
    protected IMember defaultMember = null;
    protected IMember highestLevelRollup = null;
    /**
     * Wrapper types below let null mean "unknown", which keeps it apart from a real zero or false.
     */
    protected Integer cardinality = null;
    /**
     * Holds the balanced flag; isUnbalanced returns its negation.
     */
    protected Boolean balanced = null;
    protected Boolean ragged = null;
    protected Boolean multiRoot = null;
    protected Boolean parentChild = null;
    /**
     * Cached result of getRelatedHierarchyNames. It is valid only for the level index stored in
     * relatedHierarchyLevelIndex.
     */
    protected List<String> relatedHierarchyNames = null;
    /**
     * Transient, so after deserialization this is null and the next getRelatedHierarchyNames call
     * rebuilds the list even if one was serialized.
     */
    private transient Integer relatedHierarchyLevelIndex = null;
    /**
     * For isTMR sources getRootMember replaces this on every call; for other sources it is set
     * once.
     */
    protected IMember rootMember = null;
    private String id = null;
    /**
     * Filled once by getCalculatedMembers from RID_calculatedMember metadata.
     */
    List<IMember> calculatedMembers;

    /**
     * The handles identify this hierarchy in the model. The superclass keeps them and the
     * connection for all later queryValue and queryHandle calls.
     */
    protected MFWHierarchy(
        MFWMetadataConnection mfwConnection,
        MFWMultiRequestHandle [] mfwHandle)
    {
        super(mfwConnection, mfwHandle);
    }

    /**
     * Returns the levels of the hierarchy.
     */
    @Override
    public List<ILevel> getLevels() 
    {
        // Levels are fetched once with RID_level on this hierarchy's handles and downcast to
        // ILevel. The result is wrapped unmodifiable so callers cannot alter the cached list that
        // index-based lookups rely on.
        if (levels == null)
        {
            List<ILevel> hierarchyLevels = 
                Collections.unmodifiableList(
                    CollectionCast.downcast(
                        getConnection().queryMetadata(
                            getHandles(),
                            MFWModelRes.getInstance().RID_level),
                        IMetadata.class,
                        ILevel.class));

            levels = hierarchyLevels;
        }
        return levels;
    }

    /**
     * Gets a level from this hierarchy given the level's unique name.
     */
    @Override
    public ILevel getLevel(String levelUniqueName)
    {
        ILevel level = null;
        // Linear scan returning the first level whose unique name equals the argument. A null or
        // unknown name returns null.
        if (getLevels() != null)
        {
            for (ILevel lev : getLevels())
            {
                if (lev.getUniqueName().equals(levelUniqueName))
                {
                    level = lev;
                    break;
                }
            }
        }
        return level;
    }

    /**
     *  Gets the dimension this Hierarchy belongs to. 
     * 
     * @return the dimension
     */
    @Override
    public IDimension getDimension()
    {
        // Built from the parent metadata object of type RID_dimension. The cube, data source type
        // and many name lookups in this class are reached through it.
        if (dimension == null)
        {
            IDimension hierarchyDimension = (IDimension)
                buildParentMetadataObject(
                    MFWModelRes.getInstance().RID_dimension);
            dimension = hierarchyDimension;
        }
        return dimension;
    }


    /**
     * Gets the hierarchy's default member.
     */
    @Override
    public IMember getDefaultMember()
    {
        // Computed once and cached. Note that getDefaultMemberFromProvider can also overwrite this
        // field.
        if (defaultMember == null)
        {
            IModelDataSource modelDataSource = 
                getDimension().getCube().getModelDataSource();
            
            // The interface string picks the data-source-specific branches below.
            String dataSourceType = modelDataSource.getInterface();
            IMember defaultMemberOfHierarchy = null;
            
            if (modelDataSource.isMultidimensional())
            {
                // Call queryHandle() and see if we get a result.  If so
                // create the default member based off of the handle.

                MFWMultiRequestHandle defaultMemberHandle = queryHandle(
                    MFWModelRes.getInstance().getResourceID("defaultMemberExternalName")); //$NON-NLS-1$

                // True for an isSAPBW source whose dimension is of a time type when this hierarchy
                // is not the dimension's own hierarchy. For example, dimension "[Time]" with
                // hierarchy "[Time].[Fiscal]" gives true, while hierarchy "[Time]" gives false.
                boolean invalidSAPDefaultMember = DataSourceTypeEnum.isSAPBW(dataSourceType) && 
                        (getDimension().getType() == DimensionTypeEnum.TIME
                        || getDimension().getType() == DimensionTypeEnum.SAPTIME)
                        && !getUniqueName().equals(getDimension().getUniqueName());
                
                if(invalidSAPDefaultMember)
                {
                	//create a default member, which is invalid
                	String memberUniqueName = UniqueNameGenerator.createMemberExternalName(this, queryValue(defaultMemberHandle));

                	// A placeholder member named from the model's default member value, placed on
                	// level 0.
                	defaultMemberOfHierarchy = createDummyDefaultMember(memberUniqueName);
                }
                else if (defaultMemberHandle == null)
                {
                    // No model handle, so the provider's hierarchy record supplies the default
                    // member name.
                    HierarchyRecord hierarchyRecord = queryHierarchyRecord();
                    String defaultMemberUniqueName = hierarchyRecord.getDefaultMemberUniqueName();
                    if(defaultMemberUniqueName == null || defaultMemberUniqueName.isEmpty())
                    {
                    	// An empty or missing name gives a placeholder for SAP BW; for other
                    	// sources, which have no member record for an empty name, the root
                    	// member is used.
                    	if(DataSourceTypeEnum.isSAPBW(dataSourceType))
                    	{
                    		defaultMemberOfHierarchy = createDummyDefaultMember(defaultMemberUniqueName);
                    	}
                    	else
                    	{
                    		defaultMemberOfHierarchy = getRootMember();
                    	}
                    } 
                    else
                    {
	                    // The member record gives the level number, which getLevel(int) turns into
	                    // this hierarchy's level for the new member.
	                    MemberRecord memberRecord = queryMemberRecord(defaultMemberUniqueName);
	                    MFWLevel level = (MFWLevel) getLevel(memberRecord.getLevelNumber());
	                    defaultMemberOfHierarchy = new MFWMember(defaultMemberUniqueName, level);
                    }
                }
                else
                {
                    // The model handle already describes the member, so the member is built
                    // directly from it.
                    defaultMemberOfHierarchy = new MFWMember(
                            getConnection(), new MFWMultiRequestHandle [] {defaultMemberHandle});
                }
            }
            else
            {
                // Non-multidimensional sources use the root member, which may be null for
                // multi-root isTMR hierarchies.
                defaultMemberOfHierarchy = getRootMember();
            }
            defaultMember = defaultMemberOfHierarchy;
        }
        return defaultMember;
    }

    /**
     * Creates a placeholder default member on the first level; a missing
     * unique name is replaced by a fixed dummy name.
     */
    private IMember createDummyDefaultMember(String memberUniqueName) {
		// Null or empty names are replaced by a fixed dummy name. The member is always put on
		// level 0, which is null if the hierarchy has no levels.
		if(memberUniqueName == null || memberUniqueName.isEmpty())
		{
			memberUniqueName = "[dummy_default_member_unique_name]"; 
		}
		return new MFWMember(memberUniqueName, (MFWLevel) getLevel(0));
	}

	/**
     * Returns the cardinality of this hierarchy, taken from the model or,
     * if the model has none, from the provider's hierarchy record.
     */
    @Override
    public int getCardinality()
    {
        if (cardinality == null)
        {
            // The model value is parsed with Integer.valueOf, so "1200" gives 1200 and a
            // non-numeric string throws NumberFormatException. Only a missing model value falls
            // back to the provider record.
            String modelCardinality = queryValue(
                MFWModelRes.getInstance().RID_cardinality);
            Integer hierarchyCardinality;
            if (modelCardinality == null)
            {
                HierarchyRecord hierarchyRecord = queryHierarchyRecord();
                hierarchyCardinality = hierarchyRecord.getCardinality();
            }
            else
            {
                hierarchyCardinality = Integer.valueOf(modelCardinality);

            }
            cardinality = hierarchyCardinality;
        }
        return cardinality;
    }

    /**
     *  Gets the number of levels of this Hierarchy.
     * 
     * @return the level count
     */
    @Override
    public int getLevelCount()
    {
        // Null levels count as zero. A parent-child hierarchy with zero known levels throws rather
        // than report 0, because its depth is not known from the levels.
        int levelCount = 0;
        if (getLevels() != null)
        {
            levelCount = getLevels().size();
        }
        if(this.isParentChild() && levelCount==0)
        {
        	throw new RuntimeException("Level count requested on ParentChild hierarchy with none known levels. Operation not supported.");
        }
        return levelCount;
    }

    /**
     * 
     * @return True if the hierarchy is ragged.
     */
    @Override
    public boolean isRagged()
    {
        if (ragged == null)
        {
            // For isSAPBW sources raggedness is inferred: more than two levels or multiple roots.
            // So three levels gives true, and two levels with one root gives false. Other sources
            // use the model flag, and only the exact string "true" counts.
            String dataSourceType = getDimension().getCube()
                .getModelDataSource().getInterface();

            Boolean isRagged;
            if (DataSourceTypeEnum.isSAPBW(dataSourceType))
            {
                // getLevelCount can throw here for a parent-child hierarchy with no known levels.
                isRagged = (getLevelCount() > 2) || isMultiRoot();
            }
            else
            {
                String modelRagged = queryValue(
                    MFWModelRes.getInstance().RID_ragged);
                isRagged = "true".equals(modelRagged); //$NON-NLS-1$
            }

            ragged = isRagged;
        }
        return ragged;
    }

    /**
     * @return true if the hierachy is unbalanced.
     */
    @Override
    public boolean isUnbalanced()
    {
        // The balanced flag is cached and isUnbalanced returns its negation. Calling isRagged here
        // may also fill the ragged cache.
        if (balanced == null)
        {
            String modelBalanced = queryValue(
                MFWModelRes.getInstance().RID_balanced);

            // Any value other than "true" is treated as false.
            Boolean isBalanced = "true".equals(modelBalanced); //$NON-NLS-1$

            // Ragged SAP BW and Yukon hierarchies are always treated as
            // unbalanced, whatever the model says.
            if (isRagged())
            {
                String dataSourceType = getDimension()
                    .getCube().getModelDataSource().getInterface();
                if (DataSourceTypeEnum.isYukon(dataSourceType) ||
                    DataSourceTypeEnum.isSAPBW(dataSourceType))
                {
                    isBalanced = Boolean.FALSE;
                }
            }

            balanced = isBalanced;
        }
        return !balanced;
    }

    /**
     * @return true if the hierachy is parent child.
     */
    @Override
    public boolean isParentChild()
    {
        if (parentChild == null)
        {
            // Exact, case-sensitive comparison: a missing value, "TRUE" or "yes" all give false.
            String booleanString = queryValue(
                MFWModelRes.getInstance().RID_parentChild);
            parentChild = "true".equals(booleanString); //$NON-NLS-1$
        }
        return parentChild;
    }

    /**
     * @return true if the hierarchy contains multiple roots.
     * False if the hierarchy contains a single root.
     */
    @Override
    public boolean isMultiRoot()
    {
        if (multiRoot == null)
        {
            // Same exact "true" test as isParentChild; getRootMember and isRagged consult this
            // flag.
            String booleanString = queryValue(
                MFWModelRes.getInstance().RID_multiRoot);
            multiRoot = "true".equals(booleanString); //$NON-NLS-1$
        }
        return multiRoot;
    }

    @Override
    public String createCalculatedMemberUniqueName(String suffix)
    {
        // Example: unique name "[Product].[Brand]" with suffix "Total" gives
        // "[Product].[Brand].[Total]". The suffix is inserted as is, without escaping brackets.
        StringBuilder strBuf = new StringBuilder(getUniqueName());
        strBuf.append(DOT_OPEN_SQUARE_BRACKET).append(suffix).append(CLOSE_SQUARE_BRACKET);
        return strBuf.toString();
    }

    @Override
    public IDataType getDataType()
    {
        return HierarchyType.HIERARCHYTYPE;
    }

    @Override
    public ILevel getLevel(int index)
    {
        // Negative or too large indexes give null instead of throwing. With three levels, index 3
        // returns null.
        ILevel level = null;
        if (getLevels() != null &&
            (index >= 0 && index < getLevels().size()) )
        {
            level = getLevels().get(index);
        }
        return level;
    }

    @Override
    public int getLevelIndex(ILevel level)
    {
        // Uses List.indexOf, so the match is by equals; -1 when the level is absent or levels are
        // null.
        int levelIndex = -1;
        if (getLevels() != null)
        {
            levelIndex = getLevels().indexOf(level);
        }
        return levelIndex;
    }
    
    @Override
    public MetadataType getObjectType()
    {
        return MetadataType.HIERARCHY;
    }

    @Override
    public IMember[] getMembers()
    {
        throwNotImplemented();
        return null;
    }

    @Override
    public IMember getMember(String memberUniqueName)
    {
        throwNotImplemented();
        return null;
    }

    /**
     * The result is cached per lowest level index; a call with a different lowestLevel recomputes
     * the list.
     */
    @Override
    public List<String> getRelatedHierarchyNames(
            ILevel lowestLevel)
    {
        // Rebuilt when nothing is cached or the level index differs. A list cached for index 2 is
        // recomputed when asked for index 1.
        if (relatedHierarchyNames == null
                || !Integer.valueOf(lowestLevel.getIndex()).equals(relatedHierarchyLevelIndex))
        {
            ArrayList<String> relatedHierarchyNamesArray = new ArrayList<String>();

            // Build a list of the base attribute hierarchies of the levels
            // down to the lowest level. The order of this list matters.

            List<ILevel> levelList = getLevels();
            // Walks levels 0 through lowestLevel's index inclusive. That index must be valid in
            // getLevels(), otherwise get throws IndexOutOfBoundsException. Levels without a
            // baseAttributeHierarchyRef property add nothing.
            for (int i = 0; i <= lowestLevel.getIndex(); i++)
            {
                ILevel level = levelList.get(i);
                String baseAttrHierarchy = (String) level
                        .getProperty(
                                "baseAttributeHierarchyRef");//$NON-NLS-1$
                if (baseAttrHierarchy != null)
                {
                    relatedHierarchyNamesArray.add(baseAttrHierarchy);
                }
            }

            // Search the other hierarchies of the dimension for these
            // related hierarchies to collect all related hierarchy names.
            IDimension thisDimension = getDimension();
            List<IHierarchy> hierarchies = thisDimension
                    .getHierarchies();
            // The bound is re-read each pass, so names appended during the search are searched in
            // turn too. This collects related names transitively, not only direct matches.
            for (int i = 0; i < relatedHierarchyNamesArray.size(); i++)
            {

                String relatedHierarchyName = relatedHierarchyNamesArray.get(i);
                // Every hierarchy of the same dimension is visited for each name; this hierarchy
                // is skipped by reference identity.
                for (int k = 0; k < hierarchies.size();k++)
                {
                    IHierarchy hierarchy = hierarchies.get(k);
                    // Skip this hierarchy itself.
                    if (hierarchy != this)
                    {
                        // Search for the related hierarchy name in the levels
                        // of the other hierarchy, from the lowest level up.
                        levelList = hierarchy.getLevels();
                        boolean baseAttrHierFoundInHierarchy = false;
                        // Scans from the bottom level up. Once the sought name is found, every
                        // higher level's base hierarchy is collected as well. For example, refs A,
                        // B, C from top to bottom while seeking B: C is skipped, then B and A are
                        // added.
                        for (int j = levelList.size()-1; j >= 0; j--)
                        {
                            ILevel level = levelList.get(j);
                            String baseAttrHierarchy = (String) level
                                    .getProperty(
                                            "baseAttributeHierarchyRef");//$NON-NLS-1$
                            if (baseAttrHierarchy != null)
                            {
                                if (baseAttrHierFoundInHierarchy ||
                                        relatedHierarchyName
                                        .equals(baseAttrHierarchy))
                                {
                                    // Search our list for this baseAttrHierarchy.
                                    // If we don't find it add it, keeping the order.
                                    int listIndex = 0;
                                    // Linear duplicate check, so each name appears once and the
                                    // first-seen order is kept.
                                    for (;listIndex < relatedHierarchyNamesArray.size();
                                        listIndex++)
                                    {
                                        if (relatedHierarchyNamesArray.get(listIndex)
                                                .equals(baseAttrHierarchy))
                                        {
                                            break;
                                        }
                                    }

                                    if (listIndex == relatedHierarchyNamesArray.size())
                                    {
                                        relatedHierarchyNamesArray.add(baseAttrHierarchy);
                                    }
                                    baseAttrHierFoundInHierarchy = true;
                                    // Keep searching the higher levels of
                                    // the related hierarchy as well.
                                }
                            }
                        }
                    }
                }
            }

            // The list is stored unmodifiable with the level index it was built for; both together
            // form the cache key checked above.
            relatedHierarchyNames = Collections.unmodifiableList(relatedHierarchyNamesArray);
            relatedHierarchyLevelIndex = Integer.valueOf(lowestLevel.getIndex());
        }
        return relatedHierarchyNames;
    }

    /**
     * Obtains the root member of the hierarchy.
     * In case of the multi-root hierarchy, a null is returned.
     *
     * @return root member of the hierarchy.
     */
    @Override
    public IMember getRootMember()
    {
        // isTMR sources ask the provider on every call and are not served from the cache. When the
        // provider returns nothing, control falls through to the handle-based lookup below.
        String dataSourceType = getDimension().getCube().getModelDataSource().getInterface();
        if ( DataSourceTypeEnum.isTMR(dataSourceType))
        {
            List<MemberRecord> memberRecords = queryRootMemberRecordsFromProvider();
            //for TM1 multi root managed hierarchy there will be more than one root member,
            //without any default member. For this case we must return null instead of returning
            //the first root member.
            if (memberRecords != null && memberRecords.size()>1 && isMultiRoot())
            {
                return null;
            }
            if (memberRecords !=null && !memberRecords.isEmpty())
            {
                MemberRecord rootMemberRecord = memberRecords.get(0);
                MFWLevel level = (MFWLevel) getLevel(rootMemberRecord.getLevelNumber());
                rootMember = new MFWMember(rootMemberRecord.getUniqueName(), level);
                return rootMember;
            }

        }
        // Handle-based path, cached once it produces a member. If neither root handle exists,
        // rootMember stays null and the lookup repeats on the next call.
        if (rootMember == null)
        {
            IMember hierarchyRootMember = null;
            // RID_rootMUN is tried first, and RID_rootMember is used only when it is absent.
            MFWMultiRequestHandle rootMUN = queryHandle(
                    MFWModelRes.getInstance().RID_rootMUN);
            if (rootMUN == null)
            {
                rootMUN = queryHandle(
                        MFWModelRes.getInstance().RID_rootMember);
            }

            if (rootMUN != null)
            {
                MFWMultiRequestHandle [] handles = getHandles();
                MFWMultiRequestHandle [] rootCaptions = queryHandles(
                        MFWModelRes.getInstance().RID_rootCaption);

                // Capacity is the exact number of handles added. The member receives them in a
                // fixed order: hierarchy handles, then the root handle, then all root caption
                // handles.
                List<MFWMultiRequestHandle> handleList =
                    new ArrayList<MFWMultiRequestHandle>(handles.length + 1 + rootCaptions.length);
                // First add the handles from the hierarchy.
                if (handles.length > 0)
                {
                    for (int i = 0; i < handles.length; i++)
                    {
                        handleList.add(handles[i]);
                    }
                }

                // Then add the rootMUN.
                handleList.add(rootMUN);

                // Now add the rootCaptions.
                handleList.addAll(Arrays.asList(rootCaptions));

                // For SAP BW, set the member's level explicitly to the first level.
                if (DataSourceTypeEnum.isSAPBW(dataSourceType))
                {
                    // isSAPBW root members are pinned to level 0 instead of the level the member
                    // would otherwise get.
                    hierarchyRootMember = new MFWMember(
                            getConnection(), handleList.toArray(new MFWMultiRequestHandle[handleList.size()]),
                            getLevel(0));
                }
                
                if ( hierarchyRootMember == null )
                {
                    // All other sources let the member work out its own level from the handles.
                    hierarchyRootMember = new MFWMember(
                            getConnection(), handleList.toArray(new MFWMultiRequestHandle[handleList.size()]));
                }
            }
            rootMember = hierarchyRootMember;
        }
        return rootMember;
    }

    @Override
    public boolean isShell()
    {
        return false;
    }

    @Override
    public IMember getHighestLevelRollup()
    {
        return this.highestLevelRollup;
    }

    @Override
    public boolean isAutoGenerated()
    {
        return false;
    }
    
    @Override
    public BeanPropertySupport getBeanPropertySupport()
    {
        return BEAN_PROPERTY_SUPPORT;
    }
    
    @Override
    public String getUniqueID() {
        // Read from the PPDS_CODE property path; a null result is queried again on the next call.
        if (uniqueID == null) {
            uniqueID = queryValue(QUERY_PPDSCODE);
        }

        return uniqueID;
    }
    
    @Override
    public String getUniqueName()
    {
        if (uniqueName == null)
        {
            // The model external name wins; only when it is missing is a name built from the
            // dimension and hierarchy names.
            String hierarchyUniqueName = queryValue(
                MFWModelRes.getInstance().RID_externalName);
            if (hierarchyUniqueName == null)
            {
                hierarchyUniqueName = buildDefaultUniqueName();
            }
            uniqueName = hierarchyUniqueName;
        }
        
        return uniqueName;
    }

    @Override
    protected String buildDefaultUniqueName()
    {
        // Each name goes through UniqueNameGenerator.createUniqueName, and the two results are
        // joined by a single dot with the dimension part first.
        StringBuilder sb = new StringBuilder();
        sb.append(UniqueNameGenerator.createUniqueName(getDimension().getName()));
        sb.append("."); //$NON-NLS-1$
        sb.append(UniqueNameGenerator.createUniqueName(getName()));
        return sb.toString();
    }

    @Override
    public String getName()
    {
        if (name == null)
        {
            // getName caches queryName's result; buildDefaultUniqueName and the v5 name both
            // depend on it.
            name = queryName();
        }
        return name;
    }
    
    @Override
    public String getDescription()
    {
        if (description == null)
        {
            description = queryDescription();
        }
        return description;
    }
    
    @Override
    public String getScreenTip()
    {
        if (screenTip == null)
        {
            screenTip = queryScreenTip();
        }
        return screenTip;
    }
    
    @Override
    public String getV5UniqueName()
    {
        // Built from the nearest non-folder parent. With no parent it uses the dimension's v5 name
        // plus this name, so the dimension must be an MFWDimension for the cast.
        if (v5UniqueName == null)
        {
            IMetadata parentObj = getParentObjectSkipFolders();
            String hierarchyV5UniqueName = null;

            if (parentObj == null)
            {
                hierarchyV5UniqueName = UniqueNameGenerator
                        .appendUniqueName(((MFWDimension)getDimension())
                                .getV5UniqueName(),
                                getName());
            }
            else
            {
                String parentName = ((MFWMetadata)parentObj).getV5UniqueName();
                // A parent that is a shortcut to a namespace gets the dimension name inserted
                // between the parent's name and this hierarchy's name. Any other parent is simply
                // followed by this name.
                if (parentObj instanceof MFWShortcut &&
                    ((MFWShortcut) parentObj).getTarget() instanceof INamespace)
                {
                    // For a shortcut to a namespace, the dimension name is
                    // included in the name as well.
                    hierarchyV5UniqueName = UniqueNameGenerator.appendUniqueName(
                            parentName, getDimension().getName(), getName());
                }
                else
                {
                    hierarchyV5UniqueName = UniqueNameGenerator
                            .appendUniqueName(parentName, getName());
                }
            }
            v5UniqueName = hierarchyV5UniqueName;
        }
        return v5UniqueName;
    }
    
    @Override
    public String getID()
    {
        // The ID is built once by buildID and then reused.
        if (id == null)
        {
            id = buildID();
        }
        return id;
    }

    /**
     * Restricts the provider query down to this hierarchy. The provider is released in finally
     * even when getHierarchies throws. Any result other than exactly one record goes to
     * throwInternalError.
     */
    protected HierarchyRecord queryHierarchyRecord()
    {
        ICube cube = getDimension().getCube();
        IModelDataSource modelDS = cube.getModelDataSource();
        ExecutionEnvironment executionEnvironment = (ExecutionEnvironment)
                                ExecutionEnvironmentContext.getExecutionEnvironment();
        IDataSource ds = executionEnvironment.getOrAddDataSource(modelDS);
        IOLAPDataProvider dataProvider = ProviderManager.getInstance().getOLAPProvider(ds.getType());
        MetadataQueryArguments mdQueryArgs = MetadataQueryArguments.buildArguments(
            ds, executionEnvironment, modelDS.getConnection().getExpressionLocale());
        IOLAPMetadataProvider metadataProvider = dataProvider.getMetadataProvider(mdQueryArgs);
        MetadataRestriction restrictions = new MetadataRestriction();
        // The catalog restriction is added only when the model data source has a catalog.
        if (modelDS.getCatalog() != null)
        {
            restrictions.add(RestrictionType.CATALOG, modelDS.getCatalog().getUniqueName());
        }
        restrictions.add(RestrictionType.CUBE, cube.getUniqueName());
        restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, getDimension().getUniqueName());
        restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, getUniqueName());
        // Add project locales if exist
        addProjectLocales( modelDS, restrictions);
        // Adds a key date only for isSAPBW sources and only when validity values exist.
        setKeyDate(ds, restrictions);
        List<HierarchyRecord> records = null;
        try
        {
            records = metadataProvider.getHierarchies(restrictions);
        }
        finally
        {
            metadataProvider.release();
        }
        if (records == null || records.size() != 1)
        {
            getConnection().throwInternalError(UNEXPECTED_MEMBER_RESPONSE);
        }
        return records.get(0);
    }

    /**
     * Queries the provider for the record of the given member of this hierarchy.
     *
     * @param memberUniqueName the member's unique name
     * @return the member record, or null if there is no single match
     */
    public MemberRecord queryMemberRecord(String memberUniqueName)
    {
        // Null or empty names return null without touching the provider. Callers such as
        // getDefaultMemberFromProvider rely on null for "no member".
        if (memberUniqueName == null || memberUniqueName.isEmpty())
        {
            return null;
        }

        ICube cube = getDimension().getCube();
        IModelDataSource modelDS = cube.getModelDataSource();
        ExecutionEnvironment executionEnvironment = (ExecutionEnvironment)
            ExecutionEnvironmentContext.getExecutionEnvironment();
        IDataSource ds = executionEnvironment.getOrAddDataSource(modelDS);
        IOLAPDataProvider dataProvider = ProviderManager.getInstance().getOLAPProvider(ds.getType());
        // A missing OLAP provider for this data source type also yields null instead of failing.
        if ( dataProvider == null)
        {
           return null;
        }
        MetadataQueryArguments mdQueryArgs = MetadataQueryArguments.buildArguments(
            ds, executionEnvironment, modelDS.getConnection().getExpressionLocale());
        IOLAPMetadataProvider metadataProvider = dataProvider.getMetadataProvider(mdQueryArgs);

        MetadataRestriction restrictions = new MetadataRestriction();
        if (modelDS.getCatalog() != null)
        {
            restrictions.add(RestrictionType.CATALOG, modelDS.getCatalog().getUniqueName());
        }
        restrictions.add(RestrictionType.CUBE, cube.getUniqueName());
        restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, getDimension().getUniqueName());
        restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, getUniqueName());
        // Beyond the hierarchy restrictions used elsewhere, the member unique name narrows the
        // result to one member.
        restrictions.add(RestrictionType.MEMBER_UNIQUE_NAME, memberUniqueName);
        addProjectLocales( modelDS, restrictions);
        setKeyDate(ds, restrictions);
        List<MemberRecord> records = null;
        try
        {
            records = metadataProvider.getMembers(restrictions);
        }
        finally
        {
            metadataProvider.release();
        }
        // Zero or several matching records both give null, unlike queryHierarchyRecord, which
        // raises an internal error.
        if (records == null || records.size() != 1)
        {
            return null;
        }
        return records.get(0);
    }

    /**
     * 
     * @return the root members of the hierarchy
     */
    public List<MemberRecord> queryRootMemberRecordsFromProvider()
    {
        // Returns the provider's list unchanged, which may be null or empty; getRootMember checks
        // both cases.
        ICube cube = getDimension().getCube();
        IModelDataSource modelDS = cube.getModelDataSource();
        ExecutionEnvironment executionEnvironment = (ExecutionEnvironment)
            ExecutionEnvironmentContext.getExecutionEnvironment();
        IDataSource ds = executionEnvironment.getOrAddDataSource(modelDS);
        IOLAPDataProvider dataProvider = ProviderManager.getInstance().getOLAPProvider(ds.getType());
        MetadataQueryArguments mdQueryArgs = MetadataQueryArguments.buildArguments(
            ds, executionEnvironment, modelDS.getConnection().getExpressionLocale());
        IOLAPMetadataProvider metadataProvider = dataProvider.getMetadataProvider(mdQueryArgs);

        MetadataRestriction restrictions = new MetadataRestriction();
        if (modelDS.getCatalog() != null)
        {
            restrictions.add(RestrictionType.CATALOG, modelDS.getCatalog().getUniqueName());
        }
        restrictions.add(RestrictionType.CUBE, cube.getUniqueName());
        restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, getDimension().getUniqueName());
        restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, getUniqueName());
        // Add project locales if exist
        addProjectLocales( modelDS, restrictions);
        setKeyDate(ds, restrictions);
        List<MemberRecord> records = null;
        try
        {
            records = metadataProvider.getHierarchyRootMembers(restrictions);
        }
        finally
        {
            metadataProvider.release();
        }
        return records;
    }
    /**
     * If the data source is SAP BW, builds a key date from the hierarchy's
     * Valid From and Valid To properties and adds it to the restrictions.
     * @param ds
     * @param restrictions
     */
    private void setKeyDate(IDataSource ds, MetadataRestriction restrictions) 
    {
    	// Keys off ds.getType() rather than the model interface string used elsewhere.
    	if(DataSourceTypeEnum.isSAPBW(ds.getType()))
    	{
    		String from = getValidFrom();
    		String to = getValidTo();
    		// With neither validity bound set, no key date restriction is added.
    		if (null == to && null == from)
    		{
    			return;
    		}
    		IDataSourceCapabilities capabilities = ds.getCapabilities();
    		
    		// The data source capability "use.valid.from" is passed to MetadataUtil, which builds
    		// the key date from the two bounds. A null result adds nothing.
    		String keyDate = MetadataUtil.getKeydateWithConfig(from, to,
    				capabilities.isSupported("use.valid.from"));
    		if (keyDate != null)
    		{
    			restrictions.add(RestrictionType.KEY_DATE, keyDate);
    		}
    		
    		
    	}	
	}

	/**
     * Queries the level records directly from the provider.
     * It does not go through the MFW proxy.
     */
    protected List<LevelRecord> queryLevelRecords()
    {
        // Same restriction set as queryHierarchyRecord without a member name. The provider's list
        // is returned unchanged and may be null.
        ICube cube = getDimension().getCube();
        IModelDataSource modelDS = cube.getModelDataSource();
		ExecutionEnvironment executionEnvironment = (ExecutionEnvironment)
                                ExecutionEnvironmentContext.getExecutionEnvironment();
        IDataSource ds = executionEnvironment.getOrAddDataSource(modelDS);
        IOLAPDataProvider dataProvider = ProviderManager.getInstance().getOLAPProvider(ds.getType());
        MetadataQueryArguments mdQueryArgs = MetadataQueryArguments.buildArguments(
            ds, executionEnvironment, modelDS.getConnection().getExpressionLocale());
        IOLAPMetadataProvider metadataProvider = dataProvider.getMetadataProvider(mdQueryArgs);

        MetadataRestriction restrictions = new MetadataRestriction();
        if (cube.getModelDataSource().getCatalog() != null)
        {
            restrictions.add(RestrictionType.CATALOG, modelDS.getCatalog().getUniqueName());
        }
        restrictions.add(RestrictionType.CUBE, cube.getUniqueName());
        restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, getDimension().getUniqueName());
        restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, getUniqueName());

        addProjectLocales( modelDS, restrictions);
        setKeyDate(ds, restrictions);

        List<LevelRecord> records = null;
        try
        {
            // Released in finally so the provider is freed even if getLevels throws.
            records = metadataProvider.getLevels(restrictions);
        }
        finally
        {
            metadataProvider.release();
        }

        return records;
    }

    @Override
    public boolean isDMR()
    {
        // DMR status is taken entirely from the parent dimension.
        return getDimension().isDMR();
    }
    /**
     * @return the valid from property of the Hierarchy
     */
    @Override
    public String getValidFrom() 
    {
    	// Not cached: each call, including every setKeyDate during provider queries, reads the
    	// property again.
    	return queryValue(QUERY_VALID_FROM);
	}
    
    /**
     * @return the valid to property of the Hierarchy
     */
    @Override
    public String getValidTo() 
    {
    	return queryValue(QUERY_VALID_TO);
	}

	/**
	 * Returns the calculated members of this hierarchy.
	 * @return List<IMember>
	 */
	@Override
	public List<IMember> getCalculatedMembers() {
		
		if (calculatedMembers == null)
        {
            // Fetched once with RID_calculatedMember; unlike levels, the cached list is not
            // wrapped unmodifiable.
            List<IMember> calcMembers = 	CollectionCast.downcast( getConnection().queryMetadata(getHandles(), MFWModelRes.getInstance().RID_calculatedMember), IMetadata.class, IMember.class);
            		

            calculatedMembers = calcMembers;
        }
        return calculatedMembers;
	}

	@Override
	public IMember[] getMembers(InterpreterContext ic) {
		
		return null;
	}

	/**
	 * Looks up the default member through the provider; only for TM1 data sources.
	 */
	@Override
	public IMember getDefaultMemberFromProvider() {
		IModelDataSource modelDataSource = getDimension().getCube().getModelDataSource();
		
		String dataSourceType = modelDataSource.getInterface();
		
		// Only isTMR sources are looked up; every other type returns null without a provider call.
		if(!DataSourceTypeEnum.isTMR(dataSourceType))
		{
			return null;
		}
		
		HierarchyRecord hierarchyRecord = queryHierarchyRecord();
		String defaultMemberUniqueName = hierarchyRecord.getDefaultMemberUniqueName();
		// A null or empty default member name from the record makes queryMemberRecord return null,
		// so no member is built.
		MemberRecord memberRecord = queryMemberRecord(defaultMemberUniqueName);
		if(memberRecord != null)
		{
			MFWLevel level = (MFWLevel) getLevel(memberRecord.getLevelNumber());
			// This writes the shared defaultMember cache, so a later getDefaultMember call returns
			// this member. When no record is found, the previously cached value (possibly null) is
			// returned.
			defaultMember = new MFWMember(defaultMemberUniqueName, level);
		}
		return defaultMember;
	}

	@Override
	public String getCaption() {
		// Cached after the first locale-specific lookup; a null caption is looked up again next
		// time.
		if (this.caption == null) {
			this.caption = queryCaption();
		}
		return this.caption;
	}

	/**
	 * override the query my locale behavior
	 */
	@Override
	protected String queryCaption() {
		// The content locale must be non-null, since equals is called on it.
		String contentLocale = getConnection().getContentLocaleString();
		String caption = null;
		// Scans every name handle and keeps the value of the last one whose locale matches. Names
		// tagged en, fr, en give the second en value; no match gives null.
		for (MFWMultiRequestHandle handleName : queryHandles(MFWModelRes.getInstance().RID_name)) {
		    if (contentLocale.equals(getConnection().queryValue(handleName, MFWModelRes.getInstance().RID_locale))) {
		        caption = getConnection().queryValue(handleName, MFWModelRes.getInstance().RID__Value);
		    }
		}
		return caption;
	}

	private void addProjectLocales(IModelDataSource modelDS, MetadataRestriction restrictions) {
	    // The project_locales metadata property must be a Set of strings, otherwise the cast
	    // throws ClassCastException. It is copied into a list for the restriction, and a missing
	    // or empty set adds nothing.
	    Map<String, Object> metadataProperties = modelDS.getMetadataProperties();
        Set<String> projectLocales = (Set<String>)metadataProperties.get("project_locales");
        if (projectLocales != null && !projectLocales.isEmpty()) {
            List<String> locales = new ArrayList<String>(projectLocales);
            restrictions.add(RestrictionType.PROJECT_LOCALES, locales);
        }		
	}
}
