/*
 * Builds and loads the members of one hierarchy level in a DMR cube by pairing the runtime level
 * with its model level object, fmLevel. getMembers loads members lazily. Relational levels go
 * through dmrLoadLevelMembers, which runs a level member loader under the level's write lock.
 * Manual levels get at most one member, taken from the model. createMemberFromV5Result turns rows
 * from a members query into members, linking each row's groups of columns down the parent-child
 * chain. dmrLoadLevelMembersProperty queries one property for this level and its parent levels and
 * walks each row down by business key to set the value. The sort and comparator helpers give
 * member order when the cube uses tree-merge incremental loading.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.rqp.RQPPrePlan;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.providers.olap.securecache.DMRMemberStorage;
import com.norbevia.xqe.data.providers.olap.securecache.DMRMemberStoragePerLevel;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IFolder;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.ISortItem;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.metadata.wrapper.AbstractDimensionWrapper;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.metadata.wrapper.DynamicDimensionWrapper;
import com.norbevia.xqe.metadata.wrapper.LevelWrapper;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToLevelWrapper;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.DMRLevelMemberLoader;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.DMRSecondaryLevelMemberLoader;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.V5QueryOverTabularStream;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.V5QueryResult;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.tabstream.LoadDMRCubeSingleV5Query;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Member;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MemberProxy;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.V5ProviderQueryResult;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.PushdownManager;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.prePlan.PrePlanUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.prePlan.SetOfTables;
import com.norbevia.xqe.transformation.v5tocogsql.util.metadataContext.MetadataContext;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.IOrderedMap;
import com.norbevia.xqe.util.OrderedMap;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DMR Level wrapper class.
 *
 */
public class DMRLevel extends Level {
    /** Constant used to denote ascending sort order. */
    public static final String ASCENDING = "ascending"; // property
                                                        // value

    public static final String ISMANUAL = "isManual";
    public static final String ID = "ID";

    /**
     * Separator between the fixed prefix and the metadata name when subquery names are built, for
     * example "LoadChildrenMember" + "_" + name.
     */
    private static final String UNDERSCORE = "_";

    /**
     * Role keywords that getQueryItemWithRole matches against a property's role list to find the
     * business key and caption query items.
     */
    public static final String BUSINESS_KEY = RoleTypeEnum.BUSINESS_KEY.toV5Keyword();
    public static final String MEMBER_CAPTION = RoleTypeEnum.MEMBER_CAPTION.toV5Keyword();

    /**
     * Key of the model property that holds a format string; when it is present, the string is
     * registered with FormatService and set on loaded property values.
     */
    private static final String FORMAT = "format";

    // the metadata of the level
    protected ILevel fmLevel;

    /**
     * Logs exceptions raised while dmrLoadLevelMembersProperty resolves the single root member;
     * the load then goes on without a root parent.
     */
    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception",
            LogLevel.ERROR);

    // cached expression of the business key
    private String businessKeyModelExpression = null;

    /**
     * Set in the constructor only when the cube is a DMRCubeWithCaching, and otherwise null; it
     * counts member requests and cache misses and gives access to the per-level storage.
     */
    private final DMRMemberStorage memberStorageForCacheMetrics;

    // Member restrictions
    private List<BaseMember> restrictionMembers = new ArrayList<BaseMember>(2);

    /**
     * Name of the first member property whose roles include the member-description keyword; it
     * stays null when no property has that role.
     */
    private String descriptionPropertyName = null;

    /**
     * Per-level storage looked up by this level's unique name; it stays null unless the caching
     * cube has member storage.
     */
    private DMRMemberStoragePerLevel levelStorage = null;
    /**
     * Lets getMemberProperty accept a property's unique name as well as its plain name; for
     * dynamic dimensions it also maps the unique name rebuilt with the wrapped dimension's name.
     */
    private final HashMap<String, String> propertyUNameToNameMap = new HashMap<String, String>();

    /**
     * Guards loadDynamicProperty so the secondary-level loader runs at most once per level.
     */
    private boolean bDynamicPropertyLoaded = false;
    /**
     * Cached result of getDummyMember, created on first request.
     */
    private IMember dummyMemberForDynamicProp = null;

    public DMRMemberStoragePerLevel getLevelStorage() {
        return levelStorage;
    }

    /**
     * Constructor.
     *
     * @param name
     *            the name of the level
     * @param hierarchy
     *            the hierarchy that owns this level
     */
    public DMRLevel(String name, Hierarchy hierarchy) {
        this(name, hierarchy, null);
    }

    /**
     * Constructor.
     *
     * @param name
     *            the name of the level
     * @param hierarchy
     *            the hierarchy that owns this level
     * @param level
     *            the metadata object of this level
     */
    public DMRLevel(String name, Hierarchy hierarchy, ILevel level) {
        // fmLevel is assigned before loadMFWMemberProperties and createOrderedMap run, because
        // both read it; the member map takes its null ordering from the model level's sort items.
        super(name, hierarchy);
        fmLevel = level;
        setConnection(hierarchy.getConnection());
        loadMFWMemberProperties();
        this.setMembers(this.createOrderedMap());
        // The cube type decides whether metrics are recorded; any other cube leaves both storage
        // fields null, so every recording call below is skipped.
        ICube cube = this.getDimension().getCube();
        if (cube instanceof DMRCubeWithCaching) {
            this.memberStorageForCacheMetrics = (DMRMemberStorage) ((DMRCubeWithCaching) cube).getMemberStorage();
            if (this.memberStorageForCacheMetrics != null) {
                levelStorage = this.memberStorageForCacheMetrics.getLevelStorage(getUniqueName());
            }
        } else {
            this.memberStorageForCacheMetrics = null;
        }
    }

    @Override
    public OrderedMap<IMember> createOrderedMap() {
        // Only the null placement of the first sort item is used. NULL_LAST maps to LAST and
        // NULL_FIRST maps to FIRST. No sort items, or a null or other placement, keeps DEFAULT.
        OrderedMap.NullOrder nullOrder = OrderedMap.NullOrder.DEFAULT;
        ISortItem[] sortItems = getSortItems();
        if (sortItems.length > 0) {
            ISortItem.NullPlacementType nullPlacement = sortItems[0].getNullPlacement();
            if (nullPlacement != null) {
                if (nullPlacement == ISortItem.NullPlacementType.NULL_LAST) {
                    nullOrder = OrderedMap.NullOrder.LAST;
                } else if (nullPlacement == ISortItem.NullPlacementType.NULL_FIRST) {
                    nullOrder = OrderedMap.NullOrder.FIRST;
                }
            }
        }
        return new OrderedMap<>(true, nullOrder);
    }

    /**
     * @return members of this level, loading as necessary
     */
    @Override
    public List<IMember> getMembers() throws MetadataException {

        // Every call counts as a new request, even when all members are already loaded.
        if (this.memberStorageForCacheMetrics != null) {
            this.memberStorageForCacheMetrics.recordNewMemberRequest();
        }

        // Nothing is loaded once all members are present, or when there is no model level, so
        // repeated calls only read the current map.
        if (!hasGotAllMembers() && (fmLevel != null)) {
            // Relational levels load through dmrLoadLevelMembers, which may load a lower projected
            // level of the same cube instead of this one.
            if (isMappedToRelationalColumn()) {
                dmrLoadLevelMembers(this);
            } else {
                // Manual levels: measures and the top level (index 0) are left as they are, and
                // the rest are filled from the model's member list under the write lock.
                if (!fmLevel.getDimension().isMeasuresDimension() && (getIndex() > 0)) {
                    writeLock().lock();
                    try {
                        // Only a model level with exactly one member gets a member here; its name
                        // is used as both caption and business key, and the key is a copy so the
                        // two values are separate objects.
                        if (fmLevel.getMembers().size() == 1) {
                            String munName = fmLevel.getMembers().get(0).getName();
                            StringValue cap = DataValueFactory.createStringValue();
                            cap.set(munName);
                            DMRMember dummyMember = new DMRMember(cap, (Value) cap.copy(), this);
                            addMember(dummyMember);
                        }
                        // The level is marked complete even when no member was added, so later
                        // calls skip this branch. The base class version is called so that this
                        // class's override, which adds placeholder children to parent members,
                        // does not run.
                        super.setGotAllMembers();
                    } finally {
                        writeLock().unlock();
                    }
                }
            }
        }

        // With no members and no restriction members, the base class result is returned; otherwise
        // a copy of the member map is returned.
        if (getMemberCount() == 0 && getRestrictionMembers().isEmpty()) {
            return super.getMembers();
        } else {
            return super.copyMemberMap(false, false);
        }
    }

    /**
     * Get the member of the given name.
     *
     * @param memberName
     *            name of the member to get
     * @return the member object
     * @throws MetadataException
     *             Thrown if unable to load metadata.
     */
    @Override
    public IMember getMember(String memberName) throws MetadataException {
        // Looks in the already-loaded member map first, which triggers no load; only a name that
        // is not found there is passed on to the base class.
        IMember member = null;
        member = getMembersOrderedMap().get(memberName);
        if (member != null) {
            return member;
        }
        return super.getMember(memberName);
    }

    /**
     * Creates DMRMember properties for each property of the level.
     */
    private void loadMFWMemberProperties() {
        // Without a model level there are no properties to register, and descriptionPropertyName
        // stays null.
        if (this.fmLevel == null) {
            return;
        }
        DynamicDimensionWrapper dynamicDim = null;
        if (this.fmLevel.getDimension() instanceof DynamicDimensionWrapper) {
            dynamicDim = (DynamicDimensionWrapper) this.fmLevel.getDimension();
        }
        List<IProperty> propertyList = fmLevel.getMemberProperties();
        for (IProperty property : propertyList) {
            IProperty dmrProperty = new DMRProperty(property.getName(), this, property);
            // Each property is registered under its own unique name. A second key is added only
            // when the level belongs to a DynamicDimensionWrapper.
            this.propertyUNameToNameMap.put(property.getUniqueName(), property.getName());
            if (dynamicDim != null) {
                String uName = property.getUniqueName();
                // parseNoThrow gives null for a name that cannot be parsed; then only the original
                // unique name is mapped.
                String[] parts = UniqueNameParser.parseNoThrow(uName);
                if (parts != null && parts.length > 0) {
                    // The first part, the dimension name, is replaced by the wrapped dimension's
                    // name, so a property addressed through the underlying dimension resolves to
                    // the same plain name.
                    parts[0] = dynamicDim.getWrappedDimension().getName();
                    uName = UniqueNameGenerator.createUniqueName(parts);
                    this.propertyUNameToNameMap.put(uName, property.getName());
                }
            }

            this.addMemberProperty(dmrProperty);
            // the description attribute is looked up here
            if (descriptionPropertyName == null) {
                List<String> roles = property.getRoles();
                if (roles != null && roles.contains(RoleTypeEnum.MEMBER_DESCRIPTION.toV5Keyword())) {
                    descriptionPropertyName = property.getName();
                }
            }
        }
    }

    /**
     * Returns true when the model level has no isManual property, and false only for the exact
     * string "true"; any other value counts as relational. fmLevel must be non-null.
     */
    public boolean isMappedToRelationalColumn() {
        String manual = (String) fmLevel.getProperty(ISMANUAL);
        if (manual == null) // V5 level wrapper
        {
            return true;
        }
        return !manual.equals("true");
    }

    @Override
    public boolean isUnique() {
        return fmLevel.isUnique();
    }

    @Override
    public double getOrderOfMagnitude() {
        return fmLevel.getOrderOfMagnitude();
    }

    /**
     * Searches the children depth first for an IProperty whose roles contain the role, and stops
     * at the first match. Folders are searched recursively with the fallback turned off, so
     * firstQI only comes from this level's direct children. Example: children [A (no roles),
     * Folder{B (businessKey)}] with the businessKey role gives B; asking for the caption role with
     * the fallback on gives A. No children at all gives null.
     */
    public static IQueryItem getQueryItemWithRole(IMetadata metadata, String role, boolean returnFirstIfNull) {
        IQueryItem result = null;

        List<IMetadata> items = metadata.getChildMetadataObjects();

        IQueryItem firstQI = null;

        if ((items != null) && (items.size() > 0)) {
            Iterator<IMetadata> it = items.iterator();
            // The loop ends as soon as a match is found, so later children and folders are not
            // visited.
            while ((result == null) && it.hasNext()) {
                IMetadata item = it.next();

                if (item instanceof IQueryItem) {

                    if (firstQI == null) {
                        firstQI = (IQueryItem) item;
                    }

                    // Only properties carry roles; other query items can only become the fallback
                    // firstQI.
                    if (item instanceof IProperty) {
                        IProperty qItem = (IProperty) item;
                        List<String> roles = qItem.getRoles();

                        if (roles != null) {
                            if (roles.contains(role)) {
                                result = (IQueryItem) item;
                            }
                        }
                    }
                } else if (item instanceof IFolder) {
                    IQueryItem folderRes = getQueryItemWithRole(((IFolder) item), role, false);
                    if (folderRes != null) {
                        result = folderRes;
                    }
                }
            }

            // The fallback applies only after every child at this level has been checked without a
            // match.
            if (returnFirstIfNull && (result == null)) {
                // no item with the role, return the first query item
                result = firstQI;
            }
            return result;
        }

        return null;
    }

    /**
     * Falls back to the first query item when no item has the business key role, so it is null
     * only when the level has no query item at all.
     */
    public IQueryItem getBusinessKeyQueryItem() {
        return getQueryItemWithRole(fmLevel, BUSINESS_KEY, true);
    }

    /**
     * No fallback here, so callers must handle null when no item has the caption role.
     */
    public IQueryItem getMemberCaptionQueryItem() {
        return getQueryItemWithRole(fmLevel, MEMBER_CAPTION, false);
    }

    /**
     * Issues a query to load in the children members of the member.
     *
     * @param parent
     *            the member whose children are retrieved
     *
     * @return the rows of the query result for the children of the member
     */
    public List<Value[]> runV5QueryForChildren(IMember parent, Pair loadCaptionAndProperties) {
        // Builds a children query named "LoadChildrenMember_" plus the parent's name, with this
        // level as its column and the parent's key chain as filters. The pair is an out parameter:
        // its first value says whether a caption column was included and its second lists the
        // property columns. createMemberFromV5Result reads both to lay out each row. Returns null
        // when the level has no model level or is not relational.
        List<Value[]> listResult = null;

        if ((fmLevel != null) && isMappedToRelationalColumn()) {
            DMRCube dmrCube = (DMRCube) getDimension().getCube();

            StringBuilder sb = new StringBuilder(64);
            sb.append("LoadChildrenMember").append(UNDERSCORE);
            String pName = DMRUtilities.getMetadataNameForLog(parent);
            sb.append(pName);

            V5QueryOverTabularStream query = new V5QueryOverTabularStream(dmrCube,
                    DMRUtilities.SubqueryType.LOAD_MEMBER_CHILDREN, pName, sb.toString());
            query.addColumn(this);

            if (parent != null) {
                // A null parent leaves the query without filters, so it returns all members of the
                // level.
                addRestrictionsForMember(query, parent);
            }

            V5ProviderQueryResult v5Result = query.execute(null);
            V5QueryResult result = v5Result.getRSAPIQueryResult();

            // Asks the query whether it added a caption column for this level; this decides
            // whether each row holds a caption after the key.
            if (query.needLevelCaption(this)) {
                loadCaptionAndProperties.setFirst(Boolean.TRUE);
            } else {
                loadCaptionAndProperties.setFirst(Boolean.FALSE);
            }

            loadCaptionAndProperties.setSecond(query.getLevelProperties(this));

            // The result is released in the finally block, even if converting it to rows throws.
            try {
                listResult = result.toList(Value[].class);
            } finally {
                result.release();
                result = null;
                v5Result = null;
            }
        } else {
            XQEDebugLog.out.println("Error: no members query possible for level " + getName());
        }

        return listResult;
    }

    /*
     * Load members for DMR Measures cube
     */
    private void dmrLoadMeasureLevelMembers() {
        // Under the write lock the completion flag is checked again with the NoLock variant, so
        // two threads that both saw the level as incomplete do not add the measures twice.
        writeLock().lock();

        try {
            if (!(hasGotAllMembersNoLock())) {
                IOrderedMap<IMember> membersMap = this.getMembersOrderedMap();
                List<IMember> members = fmLevel.getMembers();

                // Each model measure becomes one member, named by the model name, with a null
                // business key.
                for (IMember member : members) {
                    Value v = DataValueFactory.createStringValue();
                    v.set(member.getName());
                    DMRMember dmrMember = new DMRMember(v, null, this);
                    membersMap.put(dmrMember);
                }
                super.setGotAllMembers();
            }

        } finally {
            writeLock().unlock();
        }
    }

    /**
     * Loads the members of a relational level. When the cube has a positive level-count threshold
     * and reports a lowest projected level for this one, that level is loaded instead.
     */
    protected static void dmrLoadLevelMembers(DMRLevel level) {
        DMRCube dmrCube = (DMRCube) level.getDimension().getCube();

        int levelThreshold = dmrCube.getLevelCountThreshold();

        if (levelThreshold > 0) {
            DMRLevel lowestLevel = dmrCube.getLowestProjectedLevel(level);
            if (lowestLevel != null) {
                level = lowestLevel;
            }
        }

        // The check is repeated for the possibly replaced level, since it may already be loaded or
        // may not be relational.
        if (!level.hasGotAllMembers() && (level.fmLevel != null) && level.isMappedToRelationalColumn()) {
            if (level.fmLevel.getDimension().isMeasuresDimension()) {
                level.dmrLoadMeasureLevelMembers();
            } else {
                level.writeLock().lock();
                try {
                    // This is checked again after the lock is taken, because another thread may
                    // have finished the load while this one waited.
                    if (!level.hasGotAllMembersNoLock()) {
                        boolean bLoadingLevelRequired = true;

                        Map.Entry<ILevel, List<BaseMember>> restriction = dmrCube
                                .getRestrictionMembersForHierarchy(level.getHierarchy());

                        // with incremental loading, the level only needs loading
                        // if a restriction member is not among the known ones
                        if ((dmrCube.getIncrementalMemberLoading() != DMRCube.IncrementalMemberLoading.NONE)
                                && (restriction != null && !restriction.getValue().isEmpty())) {
                            bLoadingLevelRequired = false;
                            Comparator<BaseMember> baseMemberComparator = new Comparator<BaseMember>() {
                                @Override
                                public int compare(BaseMember o1, BaseMember o2) {
                                    return o1.getExternalName().compareTo(o2.getExternalName());
                                }
                            };

                            List<BaseMember> existingRestrictionMembers = new ArrayList<BaseMember>(
                                    level.restrictionMembers);
                            Collections.sort(existingRestrictionMembers, baseMemberComparator);

                            for (BaseMember newRestrictionMember : restriction.getValue()) {
                                if (Collections.binarySearch(existingRestrictionMembers, newRestrictionMember,
                                        baseMemberComparator) < 0) {
                                    bLoadingLevelRequired = true;
                                    break;
                                }
                            }
                        }

                        if (bLoadingLevelRequired) {
                            // A cache miss is recorded only when a query is actually issued, not
                            // when the incremental check skips the load.
                            if (level.memberStorageForCacheMetrics != null) {
                                // we are issuing a brand new subquery
                                level.memberStorageForCacheMetrics.recordMemberCacheMiss();
                            }

                            DMRLevelMemberLoader loader = null;

                            // A level with a pushdown manager gets a loader built with it;
                            // otherwise the plain loader is used.
                            PushdownManager pushDownManager = level.getPushdownManager();
                            if (pushDownManager != null) {
                                loader = new DMRLevelMemberLoader(level, pushDownManager);
                            } else {
                                loader = new DMRLevelMemberLoader(level);

                            }
                            loader.load();
                        }
                    }
                } finally {
                    level.writeLock().unlock();
                }
            }
        }
    }

    /**
     * Turns query rows into members. Each row holds countLevels groups, one per level starting at
     * levelToStartAdding. A group is the key, then the caption if the pair's first value is TRUE,
     * then one column per property named in the pair's second value. Example: two levels with a
     * caption and properties [P] give rows [k1, c1, p1, k2, c2, p2]. Row 0 is skipped.
     */
    protected static void createMemberFromV5Result(int countLevels, List<Value[]> listResult,
            DMRLevel levelToStartAdding, IMemberCubics rootParentMember, Pair loadCaptionAndProperties) {
        DMRCube cube = (DMRCube) levelToStartAdding.getDimension().getCube();
        boolean membersCachedInMemberStorage = cube.memberStorageEnabled();

        DMRLevel currentLevel = null;

        int startRow = 1; // the first row of the result set is skipped
        for (int i = startRow; i < listResult.size(); i++) {
            Value[] row = listResult.get(i);
            currentLevel = levelToStartAdding;
            IMemberCubics currentParent = rootParentMember;
            int rowOffset = 0;
            for (int j = 0; j < countLevels; j++) {
                Value businessKey = row[rowOffset++];
                // A null key cell is replaced by DMRMember.DEFAULT_BUSINESSKEY, so every member
                // has a key value.
                if (businessKey == null) {
                    businessKey = DMRMember.DEFAULT_BUSINESSKEY;
                }

                // the business key is the member name
                Value memberName = null;
                if (loadCaptionAndProperties.getFirst() == Boolean.TRUE) {
                    memberName = row[rowOffset++];
                } else {
                    // Without a caption column the caption is a copy of the key, so later changes
                    // to one do not affect the other.
                    memberName = (Value) businessKey.copy();
                }

                // A missing caption becomes an empty string value, not null.
                if (memberName == null) {
                    memberName = DataValueFactory.createStringValue();
                    memberName.set("");
                }

                Map<String, Value> propertyValues = null;
                if (loadCaptionAndProperties.getSecond() != null) {
                    List<String> props = (List<String>) loadCaptionAndProperties.getSecond();
                    if (!props.isEmpty()) {
                        propertyValues = new HashMap<String, Value>();
                        for (String prop : props) {
                            Value propValue = row[rowOffset++];
                            propertyValues.put(currentLevel.getMemberProperty(prop).getUniqueName(), propValue);
                        }
                    }
                }

                IDMRMember currentMember = null;

                // The parent is marked as having all its children each time it appears in a row.
                if (currentParent != null) {
                    currentParent.setGotAllChildren();

                    String businessKeyText = businessKey.getV5formattedString();
                    // A null key is searched under the empty string, since its formatted text
                    // cannot be used as a child map key.
                    if (businessKey.isNull()) {
                        businessKeyText = "";
                    }
                    currentMember = (IDMRMember) currentParent.searchChildrenOrderedMap(businessKeyText);

                    // A known child is removed and added again so that the children map follows
                    // the order of the query rows, and its cached index is reset.
                    if (currentMember != null) {
                        // move the map entry to the recently created order
                        currentParent.removeMember(currentMember);
                        currentParent.addMemberToChildrenOrderedMap(currentMember);
                        currentMember.resetIndexInParentsChildren();
                    }
                }

                // Either no parent, or member not found as a child to a parent
                // so add member as a child
                if (currentMember == null) {
                    DMRMember dmrMember = new DMRMember(memberName, businessKey, currentLevel);
                    if (propertyValues != null) {
                        for (Map.Entry<String, Value> e : propertyValues.entrySet()) {
                            dmrMember.setProperty(e.getKey(), e.getValue().copy());
                        }
                    }

                    // With member storage on, the cube may return a proxy for a member it has
                    // already cached, so the same member is shared.
                    if (membersCachedInMemberStorage) {
                        // we need to detect reuse of this member within this
                        // cube, and return a proxy if so
                        currentMember = DMRMemberProxy.cacheMember(dmrMember, currentParent);
                    } else {
                        currentMember = dmrMember;
                    }

                    // Root-level members with no parent are only added to the level; members with
                    // a parent are also put in its children map, and in its business key map when
                    // the parent is a DMR member.
                    if (currentParent != null) {
                        currentParent.addMemberToChildrenOrderedMap(currentMember);
                        currentMember.setParentMember(currentParent);

                        if (currentParent instanceof IDMRMember) {
                            // TODO: Need to make sure that currentParent is a
                            // level member (and not something else)
                            ((IDMRMember) currentParent).addChildToBusinessKeyMap(currentMember);
                        }
                    }
                    currentLevel.addMember(currentMember);
                } else if (!currentLevel.hasGotAllMembers()) {
                    // to enforce ordering based on query result so we need to
                    // remove the member and add again
                    // so first ascending/descending sorting criteria works
                    currentLevel.removeMember(currentMember);
                    currentLevel.addMember(currentMember);
                }

                // The member found or created becomes the parent of the next group in the row, and
                // the level moves down one step.
                currentParent = currentMember;
                currentLevel = (DMRLevel) currentLevel.getNextLevel();
            }
        }
    }

    /**
     * Adds one set for this level and, while levels are not unique, one for each parent level in
     * turn. It stops after the first unique level or at a level that is not relational. Example: a
     * non-unique child under a unique parent gives two sets: [child, parent].
     */
    private void createSetsForRestrictMembers(DMRLevel aLevel, List<Set<IMember>> restrictMembers) {
        if (aLevel.isMappedToRelationalColumn()) {
            Set<IMember> set = new HashSet<IMember>();
            restrictMembers.add(set);

            if (!aLevel.isUnique()) {
                createSetsForRestrictMembers((DMRLevel) aLevel.getPreviousLevel(), restrictMembers);
            }
        }
    }

    /**
     * Puts the member in the set at pos and, for a non-unique level, its parent in pos + 1 and so
     * on, matching the layout built by createSetsForRestrictMembers. A member with a null business
     * key is skipped together with its ancestors.
     */
    private void addRestrictMember(IMember member, List<Set<IMember>> restrictMembers, int pos) {
        DMRLevel subjectLevel = (DMRLevel) member.getLevel();
        if (subjectLevel.isMappedToRelationalColumn()) {
            if (member.getBusinessKeyValue() != null) {
                restrictMembers.get(pos).add(member);

                if (!subjectLevel.isUnique()) {
                    IMember parent = member.getParent();
                    if (parent != null) {
                        pos++;
                        addRestrictMember(parent, restrictMembers, pos);
                    }
                }
            }
        }
    }

    /**
     * Loads one property's values for every member of this level with a single query keyed on this
     * level and its relational parent levels. Each row is then walked down by business key to find
     * the member that receives the value.
     */
    public void dmrLoadLevelMembersProperty(String propertyName) {
        if (this.memberStorageForCacheMetrics != null) {
            this.memberStorageForCacheMetrics.recordNewMemberRequest();
        }

        // Measures have no parent level to key the query on, so they are skipped before any cache
        // miss is recorded.
        if (fmLevel.getDimension().isMeasuresDimension()) // don't have parent
                                                          // level for Measure
                                                          // dimension
        {
            return;
        }

        DMRProperty property = (DMRProperty) this.getMemberProperty(propertyName);
        if (property == null) {
            return;
        }

        // Unlike dmrLoadLevelMembers, the miss is recorded before the query for every property
        // load that gets this far.
        if (this.memberStorageForCacheMetrics != null) {
            this.memberStorageForCacheMetrics.recordMemberCacheMiss();
        }

        // The list holds this level first, then its ancestors; the loop runs backwards so the key
        // columns go from the topmost queried level down to this level.
        List<DMRLevel> levelsToQuery = getParentLevelToQueryWith();
        DMRCube dmrCube = (DMRCube) this.getDimension().getCube();

        StringBuilder sb = new StringBuilder(64);
        sb.append("LoadLevelMembersProperty").append(UNDERSCORE);
        String pName = DMRUtilities.getMetadataNameForLog(property);
        sb.append(pName);

        V5QueryOverTabularStream query = new V5QueryOverTabularStream(dmrCube,
                DMRUtilities.SubqueryType.LOAD_MEMBERS_PROPERTY, pName, sb.toString());
        query.setV5QueryToLoadmembers(false);
        query.setV5QueryToLoadMemberProperties(true);
        query.setUseTabularStream(false);

        int countLevels = levelsToQuery.size();
        List<DMRProperty> extraLoadProperties = new ArrayList<DMRProperty>();

        for (int i = (countLevels - 1); i >= 0; i--) {
            DMRLevel level = levelsToQuery.get(i);
            query.addColumn(level);
            // Properties the cube marks to load with members, and that the first member still
            // lacks, are added to this query, except the requested property itself. The cube is
            // then told they are handled so it does not load them again.
            List<DMRProperty> list = level.getPropertiesLoadWithKey(dmrCube);
            if (list != null) {
                for (DMRProperty prop : list) {
                    if (((i == (countLevels - 1)) && (prop.equals(property)))) {
                        continue;
                    }
                    if (prop.equals(property)) {
                        continue;
                    }

                    extraLoadProperties.add(prop);
                }
                dmrCube.removeLevelPropertiesLoadedWithMembers(level);
            }
        }
        // The requested property goes right after the key columns; its position equals
        // countLevels, which is where the row walk below reads it.
        query.addColumn(property);

        // offset is where the extra property columns start. Example: with two key columns and the
        // target property, offset is 3 if each addColumn adds one column, so extra property i is
        // read from row[3 + i].
        int offset = query.getColumnCount();

        for (DMRProperty prop : extraLoadProperties) {
            query.addColumn(prop);
        }

        // For an incomplete level, the query is limited to the members already known, grouped into
        // one filter set per key level. If there are more members than the cube's subquery filter
        // limit, only a log line is written and the query runs without filters.
        if (!hasGotAllMembers()) {
            List<IMember> existMembers = super.getMembers();

            int maxMmembersAllowed = dmrCube.getMaxMembersInSubQueryDetailFilter();

            if (existMembers.size() <= maxMmembersAllowed) {
                List<Set<IMember>> restrictMembers = new ArrayList<Set<IMember>>();
                createSetsForRestrictMembers(this, restrictMembers);

                for (IMember mb : existMembers) {
                    addRestrictMember(mb, restrictMembers, 0);
                }

                // An empty set means no known member reached that level, so no filter is added for
                // it.
                for (Set<IMember> restrictMb : restrictMembers) {
                    if (!restrictMb.isEmpty()) {
                        query.addFilteringMembers(restrictMb);
                    }
                }
            } else {
                LoadDMRCubeSingleV5Query.logSingleLoading(this.getName(), " 's member restrictions are not added"
                        + " because the size exceeds ", Integer.toString(maxMmembersAllowed));
            }
        }

        V5ProviderQueryResult v5Result = query.execute(null);
        V5QueryResult result = v5Result.getRSAPIQueryResult();

        List<Value[]> listResult = null;

        try {
            listResult = result.toList(Value[].class);
        } finally {
            result.release();
            result = null;
            v5Result = null;
        }

        // The last entry of the list is the topmost queried level, where each row's walk begins.
        DMRLevel levelToStartAdding = levelsToQuery.get(levelsToQuery.size() - 1);

        IMember rootParentMember = null;
        try {
            // A single member of a fully loaded top level, other than this level, is used as the
            // common parent for every row. Any failure is logged and the parent stays null.
            Level rootLevel = (Level) this.getHierarchy().getLevel(0);
            if (rootLevel.hasGotAllMembers() && (rootLevel != this) && rootLevel.getMembers().size() == 1) {
                rootParentMember = rootLevel.getMembers().get(0);
            }
        } catch (Exception e) {
            mErrorLogger.log(e);
        }

        // This level's key format is set on every non-null key cell before lookup, and the format
        // is registered once per call.
        FormatId businessKeyFormatId = this.getBusinessKeyFormatId();
        String propertyFormat = (String) property.getProperty(FORMAT);
        FormatId propertyFormatId = null;
        if (propertyFormat != null) {
            propertyFormatId = FormatService.getInstance().registerV5Format(propertyFormat, null);
        }

        int startRow = 1; // the first row of the result set is skipped

        DMRLevel currentLevel = null;
        for (int i = startRow; i < listResult.size(); i++) {
            Value[] row = listResult.get(i);
            // now go one by one starting from level down valuating everything
            // else
            currentLevel = levelToStartAdding;
            IMember currentParent = rootParentMember;
            IMember currentMember = null;
            int rowOffset = 0;
            for (int j = 0; j < countLevels; j++) {
                Value value = row[rowOffset++];
                if ((value != null) && !value.isNull() && businessKeyFormatId != null) {
                    value.setFormatId(businessKeyFormatId);
                }
                // The member is found through its parent's business key map. A missing child stops
                // the walk, leaving currentMember null, so no value from that row is stored.
                currentMember = ((IDMRMember) currentParent).getChildMemberAsPerBusinessKeyValue(value);
                if (currentMember == null) {
                    break;
                }

                // Extra properties are set on every member matched along the path, not only on
                // members of this level.
                this.setExtraMemberPropertyValue(currentMember, extraLoadProperties, offset, row);
                currentParent = currentMember;
                currentLevel = (DMRLevel) currentLevel.getNextLevel();
            }

            if (currentMember != null) {
                // After the walk rowOffset equals countLevels, which is the column of the
                // requested property.
                Value propertyValue = row[rowOffset];
                // A null cell becomes an empty string marked NULL, so the member still records the
                // property as loaded.
                if (propertyValue == null) {
                    propertyValue = DataValueFactory.createStringValue();
                    propertyValue.set("");
                    propertyValue.setState(ValueState.NULL);
                }
                if (propertyFormatId != null) {
                    propertyValue.setFormatId(propertyFormatId);
                }
                ((IDMRMember) currentMember).setProperty(propertyName, propertyValue);
            }
        }
    }

    /**
     * Returns null unless the level is complete and the cube lists properties to load with
     * members. The first member is used as a sample: properties it already has are left out. An
     * empty result also gives null.
     */
    protected List<DMRProperty> getPropertiesLoadWithKey(DMRCube dmrCube) {
        if (!hasGotAllMembers()) {
            return null;
        }

        List<String> props = dmrCube.getLevelPropertiesLoadedWithMembers(this);
        if (props == null) {
            return null;
        }

        IDMRMember firstMember = (IDMRMember) this.getMember(0);

        ArrayList<DMRProperty> rt = new ArrayList<DMRProperty>();
        for (String propName : props) {
            if (!firstMember.hasProperty(propName)) {
                rt.add((DMRProperty) getMemberProperty(propName));
            }
        }

        if (rt.isEmpty()) {
            return null;
        }
        return rt;
    }

    /**
     * Only properties that belong to the member's own level and that the member does not have yet
     * are set; property i is read from row[offset + i]. Each property's format is registered on
     * every call.
     */
    protected void setExtraMemberPropertyValue(IMember currentMember, List<DMRProperty> extraLoadProperties, int offset,
            Value[] row) {
        if (extraLoadProperties.isEmpty()) {
            return;
        }

        ILevel currentLevel = currentMember.getLevel();
        for (int i = 0; i < extraLoadProperties.size(); i++) {
            DMRProperty property = extraLoadProperties.get(i);
            String propertyName = property.getName();

            if (property.getLevel().equals(currentLevel) && !((IDMRMember) currentMember).hasProperty(propertyName)) {
                Value propertyValue = row[offset + i];
                if (propertyValue == null) {
                    propertyValue = DataValueFactory.createStringValue();
                    propertyValue.set("");
                    propertyValue.setState(ValueState.NULL);
                }
                String propertyFormat = (String) property.getProperty(FORMAT);
                FormatId propertyFormatId = null;
                if (propertyFormat != null) {
                    propertyFormatId = FormatService.getInstance().registerV5Format(propertyFormat, null);
                }
                if (propertyFormatId != null) {
                    propertyValue.setFormatId(propertyFormatId);
                }
                ((IDMRMember) currentMember).setProperty(propertyName, propertyValue);
            }
        }
    }

    /**
     * Registers the business key item's format and returns its id; returns null when there is no
     * key item or it has no format.
     */
    public FormatId getBusinessKeyFormatId() {
        String businessKeyFormat = null;
        IQueryItem businessKeyQueryItem = getBusinessKeyQueryItem();
        if (businessKeyQueryItem != null) {
            businessKeyFormat = businessKeyQueryItem.getFormat();
        }
        FormatId businessKeyFormatId = null;
        if (businessKeyFormat != null) {
            businessKeyFormatId = FormatService.getInstance().registerV5Format(businessKeyFormat, null);
        }
        return businessKeyFormatId;
    }

    /**
     * Same as the key format, but for the caption item, which may be missing since it has no
     * fallback.
     */
    public FormatId getCaptionFormatId() {
        String captionFormat = null;
        IQueryItem captionQueryItem = getMemberCaptionQueryItem();
        if (captionQueryItem != null) {
            captionFormat = captionQueryItem.getFormat();
        }
        FormatId captionFormatId = null;
        if (captionFormat != null) {
            captionFormatId = FormatService.getInstance().registerV5Format(captionFormat, null);
        }
        return captionFormatId;
    }

    /**
     * Walks up from this level while each level exists, has a model level and is relational.
     * Example: Year > Month > Day, all relational; called on Day this gives [Day, Month, Year],
     * and a manual Year would give [Day, Month].
     */
    public List<DMRLevel> getParentLevelToQueryWith() {
        ArrayList<DMRLevel> levelsToQuery = new ArrayList<DMRLevel>();
        ILevel currentFMLevel = this.fmLevel;
        DMRLevel currentLevel = this;
        while ((currentLevel != null) && (currentFMLevel != null) && currentLevel.isMappedToRelationalColumn()) {
            levelsToQuery.add(currentLevel);
            currentLevel = (DMRLevel) currentLevel.getPreviousLevel();
            currentFMLevel = (currentLevel != null) ? currentLevel.fmLevel : null;
        }
        return levelsToQuery;
    }

    /**
     * The result is cached after the first call and never cleared. The level's own "expression"
     * property wins; otherwise the key item's expression is used, or its ID when it has no
     * expression.
     */
    public String getQueryItemExpressionForKey() {
        // gets the expression for the item that has the role 'businessKey' the
        // fmObjects expression would be [PRODUCT].[Product number] for example
        if (businessKeyModelExpression != null) {
            return businessKeyModelExpression;
        }
        String expr = (String) fmLevel.getProperty("expression");
        if (expr == null) {
            IQueryItem key = this.getBusinessKeyQueryItem();
            expr = key.getExpression();
            if (expr == null) {
                expr = key.getID();
            }
        }
        businessKeyModelExpression = MetadataUtil.extractExpressionFromModelString(expr);
        return businessKeyModelExpression;
    }

    /**
     * Not cached. It uses the caption item, or the business key item when there is none, so for a
     * level with no caption it gives the same text as the key expression.
     */
    public String getQueryItemExpressionForCaption() {
        // gets the expression for the item that has the role 'memberCaption',
        // falling back to the business key item
        String expr = (String) fmLevel.getProperty("expression");
        if (expr == null) {
            IQueryItem caption = getMemberCaptionQueryItem();
            if (caption == null) {
                caption = getBusinessKeyQueryItem();
            }
            expr = caption.getExpression();
            if (expr == null) {
                expr = caption.getID();
            }
        }
        return MetadataUtil.extractExpressionFromModelString(expr);
    }

    /**
     *
     * @see com.norbevia.xqe.runtree.olap.mdx.metadata.Level#getSortItems()
     */
    @Override
    public ISortItem[] getSortItems() {
        // A level without a model object uses the base class sort items; otherwise the model's are
        // used, which also decides the null ordering in createOrderedMap.
        if (fmLevel == null) {
            return super.getSortItems();
        }

        return fmLevel.getSortItems();
    }

    /**
     * Adds the member as a filter and, when its level's keys are not unique on their own, its
     * ancestors too, so the parent is identified by its full key path. It stops at a
     * non-relational level or a null business key.
     */
    private void addRestrictionsForMember(V5QueryOverTabularStream query, IMember member) {
        DMRLevel subjectLevel = (DMRLevel) member.getLevel();
        if (subjectLevel.isMappedToRelationalColumn()) {
            if (member.getBusinessKeyValue() != null) {
                query.addFilteringMember(member);
                if (!subjectLevel.isUnique()) {
                    IMember parent = member.getParent();
                    if (parent != null) {
                        addRestrictionsForMember(query, parent);
                    }
                }
            }
        }
    }

    @Override
    public String getV5UniqueName() {
        // Taken from the model level on first use and kept in the inherited field; it stays null
        // without a model level.
        if (v5UniqueName == null && fmLevel != null) {
            v5UniqueName = fmLevel.getV5UniqueName();
        }
        return v5UniqueName;
    }

    /**
     * Only LevelWrapper model levels have a separate name; anything else falls back to this
     * level's name.
     */
    public String getV5Name() {
        if (this.fmLevel instanceof LevelWrapper) {
            return ((LevelWrapper) fmLevel).getV5Name();
        }

        return this.getName();
    }

    /**
     *
     * @see com.norbevia.xqe.runtree.olap.mdx.metadata.Level#setGotAllMembers()
     */
    @Override
    public void setGotAllMembers() {
        // After marking the level complete, every member of a relational parent level that has no
        // children gets one placeholder child. The placeholder has an empty caption and the
        // default key, or is a proxy when member storage is on. It is linked to the parent only
        // and is not added to this level's member map.
        super.setGotAllMembers();

        ILevel parentLevel = this.getPreviousLevel();

        if ((parentLevel != null) && ((DMRLevel) parentLevel).isMappedToRelationalColumn()) {
            DMRCube cube = (DMRCube) parentLevel.getDimension().getCube();
            boolean membersCachedInMemberStorage = cube.memberStorageEnabled();

            // Parent members that do not have any children get an empty
            // placeholder child member
            for (IMember member : parentLevel.getMembers()) {
                boolean hasChilden = false;
                // Parent members are expected to be either proxies or plain members; each type
                // reports its own children map size.
                if (member instanceof MemberProxy) {
                    hasChilden = ((MemberProxy) member).getChildrenOrderedMapSize() > 0;
                } else {
                    hasChilden = ((Member) member).getChildrenOrderedMapSize() > 0;
                }

                if (!hasChilden) {
                    Value theBusinessKey = DMRMember.DEFAULT_BUSINESSKEY;
                    Value theMemberName = DataValueFactory.createStringValue();
                    theMemberName.set("");
                    IMemberCubics currentMember;
                    if (membersCachedInMemberStorage) {
                        currentMember = new DMRMemberProxy(null, "", this);
                    } else {
                        currentMember = new DMRMember(theMemberName, theBusinessKey, this);
                    }

                    ((IMemberCubics) member).addMemberToChildrenOrderedMap(currentMember);
                    currentMember.setParentMember(member);
                }
            }
        }
    }

    @Override
    public String toString() {
        // The unique name is used as the text form, so logs and string concatenation show the
        // level's unique name.
        return getUniqueName();
    }

    protected void addToCubeMetadataObject(DMRCube cube) {
        // Registers the model level to this wrapper in the cube, so the cube can find the runtime
        // level from the model object.
        cube.addDMRMetadataObject(this.fmLevel, this);
    }

    /**
     *
     * @return if this level is wrapping an V5 independent level
     */
    public boolean isV5LevelWrapper() {
        return (fmLevel != null && fmLevel instanceof V5DataItemToLevelWrapper);
    }

    /**
     *
     * @return The involved tables for this level
     */
    public SetOfTables getInvolvedTables() {
        // A level wrapping a data item reports a single fixed placeholder table name. Other levels
        // take tables from the cube's pre-plan, using the business key item and the caption if
        // there is one; without a pre-plan the set is empty.
        if (isV5LevelWrapper()) {
            SetOfTables rt = new SetOfTables();
            rt.add("relationalDummy");
            return rt;
        }
        DMRCube dmrCube = (DMRCube) this.getDimension().getCube();
        CubeWrapper cubeWrapper = dmrCube.getModelCube();

        RQPPrePlan prePlan = cubeWrapper.getRQPPrePlanQuery();

        if (prePlan == null) {
            return new SetOfTables();
        }

        List<IMetadata> queryItems = new ArrayList<IMetadata>();

        queryItems.add(this.getBusinessKeyQueryItem());
        IQueryItem caption = this.getMemberCaptionQueryItem();
        if (caption != null) {
            queryItems.add(caption);
        }

        return PrePlanUtilities.getInvolvedTables(prePlan, queryItems, true);
    }

    /**
     * A caption column is not needed for data-item levels or when the caption expression equals
     * the key expression. Otherwise it is needed while the level is incomplete, and afterwards
     * only when the level has no sort items. Example: a loaded level sorted on one item gives
     * false.
     */
    public boolean needCaptionWhenLoadMembers() {
        if (isV5LevelWrapper()) {
            return false;
        }

        if (getQueryItemExpressionForKey().equals(getQueryItemExpressionForCaption())) {
            return false;
        }

        if (!this.hasGotAllMembers()) {
            return true;
        }

        ISortItem[] levelSortItems = this.getSortItems();
        return levelSortItems.length == 0;
    }

    @Override
    public Object getProperty(String propertyName) {
        // The runtime level's own properties take precedence; the model level is consulted only
        // when the own value is null.
        Object property = super.getProperty(propertyName);
        if ((property == null) && (fmLevel != null)) {
            property = fmLevel.getProperty(propertyName);
        }
        return property;
    }

    /**
     * Looks tables up by the item's original identifier in the cube's pre-plan; without a pre-plan
     * the result is an empty set.
     */
    public SetOfTables getInvolvedTablesForItem(String itemName) {
        DMRCube dmrCube = (DMRCube) this.getDimension().getCube();
        CubeWrapper cubeWrapper = dmrCube.getModelCube();

        RQPPrePlan prePlan = cubeWrapper.getRQPPrePlanQuery();

        if (prePlan == null) {
            return new SetOfTables();
        }

        List<String> queryItems = new ArrayList<String>();
        cubeWrapper.getWrapped(this.fmLevel);
        queryItems.add(itemName);

        return PrePlanUtilities.getInvolvedTablesFromOriginalIdentifiers(prePlan, queryItems, true);
    }

    public IXQEQueryNode getBinaryExpression() {
        // Only data-item levels carry a binary expression; every other level gives null.
        if (fmLevel instanceof V5DataItemToLevelWrapper) {
            V5DataItemToLevelWrapper levelWrapper = (V5DataItemToLevelWrapper) fmLevel;

            return levelWrapper.getBinaryExpression();
        }

        return null;
    }

    public boolean needReturnRawData() {
        if (!this.isV5LevelWrapper()) {
            return false;
        }
        // True only when the wrapper's "ReturnRaw" property is Boolean.TRUE; a missing property
        // gives false.
        Boolean b = (Boolean) ((V5DataItemToLevelWrapper) fmLevel).getProperty("ReturnRaw");

        return Boolean.TRUE == b;
    }

    public List<BaseMember> getRestrictionMembers() {
        // Returns the field itself, so changes made through addRestrictionMembers and
        // clearRestrictionMembers are visible to callers.
        return restrictionMembers;
    }

    public void addRestrictionMembers(List<BaseMember> members) {
        // Under the write lock, each new member is compared by isSameExpression with every member
        // already in the list, including members added earlier in this call, and is added only
        // when no similar one is found.
        writeLock().lock();
        try {
            // Add only if a similar member is not already present
            for (BaseMember member : members) {
                boolean bSimilarPresent = false;
                for (BaseMember aMember : restrictionMembers) {
                    if (aMember != member) {
                        if (member.isSameExpression(aMember, false)) {
                            // a similar ParsedMemberCube or ParsedMember is
                            // present
                            bSimilarPresent = true;
                            break;
                        }
                    }
                }
                if (!bSimilarPresent) {
                    restrictionMembers.add(member);
                }
            }
        } finally {
            writeLock().unlock();
        }
    }

    public void clearRestrictionMembers() {
        // Takes the same write lock as the loaders, so clearing never overlaps a load that reads
        // the list.
        writeLock().lock();
        try {
            restrictionMembers.clear();
        } finally {
            writeLock().unlock();
        }
    }

    public String getMemberDescriptionProperty() {
        return descriptionPropertyName;
    }

    public List<Pair> getSortPropertyNamesWhenLoadMembers() {
        // Returns null when tree-merge sorting does not apply, and an empty list when the level
        // has no sort items. Otherwise it gives one pair per resolvable sort item: the query item
        // name and the sort type's text. Items that do not resolve are left out.
        if (!hasSortItemsForTreeMerge()) {
            return null;
        }

        ISortItem[] levelSortItems = this.getSortItems();
        if ((levelSortItems == null) || (levelSortItems.length == 0)) {
            return new ArrayList<Pair>();
        }

        List<Pair> ret = new ArrayList<Pair>();
        for (ISortItem sortItem : levelSortItems) {
            IQueryItem sortQueryItem = V5QueryOverTabularStream.getSortQueryItem(getConnection(), sortItem);
            if (sortQueryItem != null) {
                ret.add(new Pair(sortQueryItem.getName(), sortItem.getSort().toString()));
            }
        }

        return ret;
    }

    protected boolean hasSortItemsForTreeMerge() {
        // True only for levels that do not wrap a data item and whose cube uses TREE_MERGE
        // incremental loading.
        if (this.isV5LevelWrapper()) {
            return false;
        }

        DMRCube dmrCube = (DMRCube) this.getDimension().getCube();

        if (dmrCube.getIncrementalMemberLoading() != DMRCube.IncrementalMemberLoading.TREE_MERGE) {
            return false;
        }

        return true;
    }

    public DMRMemberComparator getMemberComparatorForTreeMerge() {
        // Without sort items, members compare by caption and then business key, both ascending
        // with nulls last. Otherwise each resolvable sort item adds a key in order, with direction
        // 1 for ascending and -1 otherwise. Caption and business key are added at the end as
        // ascending tie-breakers unless already used. Example: a descending sort on property P
        // gives P(-1), caption(1), key(1).
        if (!hasSortItemsForTreeMerge()) {
            return null;
        }

        ISortItem[] levelSortItems = this.getSortItems();
        if ((levelSortItems == null) || (levelSortItems.length == 0)) {
            DMRMemberComparator r = new DMRMemberComparator();
            r.addCaption(1, ISortItem.NullPlacementType.NULL_LAST);
            r.addBusinessKey(1, ISortItem.NullPlacementType.NULL_LAST);
            return r;
        }

        boolean bSortedOnKey = false;
        boolean bSortedOnCaption = false;
        DMRMemberComparator r = new DMRMemberComparator();

        for (ISortItem sortItem : levelSortItems) {
            IQueryItem sortQueryItem = V5QueryOverTabularStream.getSortQueryItem(getConnection(), sortItem);
            if (sortQueryItem != null) {
                int d = 1;
                ISortItem.SortType s = sortItem.getSort();
                if (s == ISortItem.SortType.ASCENDING) {
                    d = 1;
                } else {
                    d = -1;
                }

                // Assumes every sort query item name resolves to a member property of this level.
                DMRProperty propMeta = (DMRProperty) this.getMemberProperty(sortQueryItem.getName());
                if (propMeta.isBusinessKey()) {
                    bSortedOnKey = true;
                    r.addBusinessKey(d, sortItem.getNullPlacement());
                } else if (propMeta.isMemberCaption()) {
                    bSortedOnCaption = true;
                    r.addCaption(d, sortItem.getNullPlacement());
                } else {
                    r.addProperty(propMeta.getUniqueName(), d, sortItem.getNullPlacement());
                }
            }
        }

        if (!bSortedOnCaption) {
            r.addCaption(1, ISortItem.NullPlacementType.NULL_LAST);
        }
        if (!bSortedOnKey) {
            r.addBusinessKey(1, ISortItem.NullPlacementType.NULL_LAST);
        }

        return r;
    }

    /**
     * Member can be either a Member or MemberProxy object
     *
     * @return the members map of this level, without locking
     */
    public IOrderedMap<IMember> getMembersNoBlock() {
        // Reads the inherited map directly without taking the level lock, so callers must allow
        // for a concurrent load.
        return this.members;
    }

    @Override
    public IProperty getMemberProperty(String name) {
        // A unique name is first translated to the plain name; a plain name passes through
        // unchanged.
        if (this.propertyUNameToNameMap.containsKey(name)) {
            name = this.propertyUNameToNameMap.get(name);
        }
        return super.getMemberProperty(name);
    }

    public ILevel getFMLevel() {
        return this.fmLevel;
    }

    /**
     * @return the metadata context for the annotations
     */
    public MetadataContext getMetadataContext() {
        // Only dimensions wrapped by AbstractDimensionWrapper provide a context; any other case
        // gives null.
        if (this.fmLevel == null) {
            return null;
        }
        IDimension dim = fmLevel.getDimension();
        if (dim instanceof AbstractDimensionWrapper) {
            return ((AbstractDimensionWrapper) dim).getMetadataContext();
        }
        return null;
    }

    public void loadDynamicProperty() {
        if (bDynamicPropertyLoaded) {
            return;
        }

        // The flag is set before the load, so the secondary loader is not run again even if this
        // load fails.
        bDynamicPropertyLoaded = true;

        if (this.fmLevel instanceof LevelWrapper && ((LevelWrapper) fmLevel).hasDynamicProperty()) {
            DMRSecondaryLevelMemberLoader loader = new DMRSecondaryLevelMemberLoader(this);
            loader.load();
        }
    }

    public IMember returnNullMemberFromSecondaryLevel(String dynamicProperty) {
        // fmLevel must be a LevelWrapper. A dynamic property with no secondary level gives null;
        // otherwise the cube's runtime wrapper for that secondary level supplies its cached dummy
        // member.
        LevelWrapper secondaryLevel = (LevelWrapper) ((LevelWrapper) fmLevel)
                .getSecondaryLevelByDynamicPropertyName(dynamicProperty);
        if (secondaryLevel == null) {
            return null;
        }

        DMRCube cube = (DMRCube) this.getDimension().getCube();
        DMRLevel dmrSecondaryLevel = (DMRLevel) cube.getWrapper(secondaryLevel);

        return dmrSecondaryLevel.getDummyMember();
    }

    public IMember getDummyMember() {
        // Created by the secondary-level loader on first request and reused afterwards.
        if (this.dummyMemberForDynamicProp == null) {
            DMRSecondaryLevelMemberLoader loader = new DMRSecondaryLevelMemberLoader(this);
            this.dummyMemberForDynamicProp = loader.generateDummyMember();
        }

        return this.dummyMemberForDynamicProp;
    }

    /**
     * We will return true if the empty string needs converting to NULL.
     */
    public boolean needToConvertEmptyKeyToNull(Governors gv) {

        // Conversion applies only when the governor says empty keys are to be treated as
        // empty-or-null, the level does not wrap a data item, and its business key item has a text
        // data type; any missing piece gives false.
        if (gv == null || gv.getTreatEmptyDMRMUN() != Governors.DMREmptyMUNTreatment.EMPTY_OR_NULL) {
            return false;
        }

        if (isV5LevelWrapper()) {
            return false;
        }

        // get businessKeyQI
        IQueryItem keyQI = this.getBusinessKeyQueryItem();
        if (keyQI == null) {
            return false;
        }

        IDataType dt = keyQI.getDataType();
        if (dt == null) {
            return false;
        }

        return dt.isTextType();

    }

    public String convertEmptyToNull(String expr) {
        // Uses a semicolon as the argument separator. Example: expr "k" gives "nullif(k; '')".
        return "nullif(" + expr + "; '')";
    }
}
