package com.norbevia.xqemoser;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.parser.ParseException;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IColumnDependency;
import com.norbevia.xqe.metadata.IDeterminant;
import com.norbevia.xqe.metadata.IEmbeddedFilter;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.metadata.IProcParameter;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Wrapper for a query subject on which additional item normalization groupings are introduced.
 * It keeps track of:
 * 1. Generated query items that are added to the wrapper
 * 2. Operators used on each generated query item
 * 3. Scope for each generated query item
 * <p/>
 * Most of the metadata calls are delegated to the wrapped query subject.
 */
public class MoserQuerySubjectWrapper extends MoserBaseMetadata implements IQuerySubject {
    /**
     * Suffix for generated item normalization names.
     */
    public static final String ITEM_NORMALIZATION = "_itemNormalGenerated";

    /**
     * Closing square bracket since this appears at the end of the unique name
     */
    public static final String CLOSE_SQUARE_BRACKET = "]";

    /**
     * The query subject that is being wrapped
     */
    protected final MoserQuerySubject srcQuerySubject;

    /**
     * Computed once in the constructor from the wrappee's v5 name; it is not delegated, unlike
     * most other properties.
     */
    protected String v5UniqueName;
    protected String uniqueId;

    /**
     * Set of query item objects generated for the wrapped query subject
     */
    protected Set<IMetadata>     wrappedQueryItems  = new HashSet<IMetadata>();

    /**
     * Set of item normalization groups created for the query subject
     */
    protected Set<MoserItemNormalizationGroup>    uniqueGroups       = new HashSet<MoserItemNormalizationGroup>();

    /**
     * Covered groups, used to look up the SQL operator of a query item
     */
    protected Set<MoserItemNormalizationGroup>    coveredGroups      = new HashSet<MoserItemNormalizationGroup>();

    /**
     * Creates a new wrapper for a query subject.
     *
     * @param moserQuerySubject The query subject to wrap
     * @param uniqueObjectID    The unique ID for the wrapped query subject
     * @param uniqueName        The unique name for the wrapped query subject
     */
    public MoserQuerySubjectWrapper(MoserQuerySubject moserQuerySubject, long uniqueObjectID, String uniqueName) {
        // The third argument is -1 here, as in the relationship classes; objectType is set right
        // after because the base constructor is not given it.
        super(uniqueObjectID, uniqueName, -1);
        this.srcQuerySubject = moserQuerySubject;
        objectType = MetadataType.QUERY_SUBJECT;

        // the v5 unique name is that of the wrappee with its last part replaced by the new name
        String[] uniqueNameParts = UniqueNameParser.parseNoThrow (moserQuerySubject.getV5UniqueName());
        // Replaces only the final segment of the wrappee's parsed v5 unique name, so the wrapper
        // sits beside the wrapped subject under the same parents. Parsing does not throw, so an
        // empty result array would fail on the index here.
        uniqueNameParts[uniqueNameParts.length - 1] = name;
        this.v5UniqueName = UniqueNameGenerator.createEscapedUniqueName(uniqueNameParts);
        // The ID is the parent module's unique name, a dot, then this wrapper's name, so two
        // wrappers with different names in one module get different IDs.
        this.uniqueId = moserQuerySubject.getParentModule().getUniqueName() + "." + name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUniqueName() {
        // the wrapper shares the unique name of the wrapped query subject
        return srcQuerySubject.getUniqueName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IMetadata> getQueryItemsAndMeasures() {
        // Returns a fresh list on each call, so callers may change it without touching the
        // wrapper's set; items come out in hash order, with no stable ordering.
        return new ArrayList<IMetadata>(wrappedQueryItems);
    }

    /**
     * Add the query item metadata objects to the wrapper metadata.
     *
     * @param queryItems The query items to include in the wrapper query subject metadata
     */
    public void setWrappedQueryItems(Set<IMetadata> queryItems) {
        // Adds to the existing set and never clears it, so repeated calls accumulate items;
        // duplicates collapse because the target is a set.
        this.wrappedQueryItems.addAll(queryItems);
    }

    /**
     * Both the ID and the unique ID come from the module-qualified name built in the constructor,
     * whereas getUniqueName delegates to the wrapped subject.
     */
    @Override
    public String getID() {
        return this.uniqueId;
    }
    @Override
    public String getUniqueID() {
        return this.uniqueId;
    }

    @Override
    public int compareTo(Object obj) {
        return doCompareTo(obj);
    }

    @Override
    public Set<String> getAvailableProperties() {
        return srcQuerySubject.getAvailableProperties();
    }

    @Override
    public Object getProperty(String propertyName) {
        return srcQuerySubject.getProperty(propertyName);
    }

    @Override
    public IDataType getDataType() {
        return srcQuerySubject.getDataType();
    }

    @Override
    public MetadataConnection getConnection() {
        return srcQuerySubject.getConnection();
    }

    @Override
    public IMetadata getParentObject() {
        return srcQuerySubject.getParentObject();
    }

    @Override
    public List<IMetadata> getDescendantMetadataObjectsSkipFolders() {
        return srcQuerySubject.getDescendantMetadataObjectsSkipFolders();
    }

    @Override
    public List<IMetadata> getChildMetadataObjects() {
        return srcQuerySubject.getChildMetadataObjects();
    }

    @Override
    public String getV5UniqueName() {
        return this.v5UniqueName;
    }

    @Override
    public boolean hasChildMetadataObjects() {
        return srcQuerySubject.hasChildMetadataObjects();
    }

    @Override
    public String getDescription() {
        return srcQuerySubject.getDescription();
    }

    @Override
    public BeanPropertySupport getBeanPropertySupport() {
        return srcQuerySubject.getBeanPropertySupport();
    }

    @Override
    public boolean isDMR() {
        return srcQuerySubject.isDMR();
    }

    @Override
    public boolean isMFW() {
        return srcQuerySubject.isMFW();
    }

    @Override
    public IMetadata getParentObjectSkipFolders() {
        return srcQuerySubject.getParentObjectSkipFolders();
    }

    @Override
    public boolean isAccessible() {
        return srcQuerySubject.isAccessible();
    }

    /**
     * Ignored so the parent always comes from the wrapped query subject, through getParentObject.
     */
    @Override
    public void setParentMetadataObject(IMetadata parent) {
        // No action.
    }
    @Override
    public IMultiRequestHandle[] getHandles() {
        return srcQuerySubject.getHandles();
    }

    @Override
    public String getDefinitionType() {
        return srcQuerySubject.getDefinitionType();
    }

    @Override
    public String getGeneratedSQLOption() {
        return srcQuerySubject.getGeneratedSQLOption();
    }

    @Override
    public List<IModelDataSource> getDataSources() {
        return srcQuerySubject.getDataSources();
    }

    @Override
    public List<IEmbeddedFilter> getFilters() {
        return srcQuerySubject.getFilters();
    }

    @Override
    public List<IEmbeddedFilter> getPreviewFilters() {
        return srcQuerySubject.getPreviewFilters();
    }

    @Override
    public List<IEmbeddedFilter> getSecurityFilters() {
        return srcQuerySubject.getSecurityFilters();
    }

    @Override
    public List<IDeterminant> getDeterminants() {
        return srcQuerySubject.getDeterminants();
    }

    @Override
    public List<IColumnDependency> getColumnDependencies() {
        return srcQuerySubject.getColumnDependencies();
    }

    @Override
    public boolean hasUniqueIndex() {
        return srcQuerySubject.hasUniqueIndex();
    }

    @Override
    public String getSql() {
        return srcQuerySubject.getSql();
    }

    @Override
    public IQuerySubject[] getQuerySubjectRefs() {
        return srcQuerySubject.getQuerySubjectRefs();
    }

    @Override
    public IXQEQueryNode generateSQLAST(PlanningEnvironment xqePlanningEnvironment, IXQEQueryNode contextNode, IQuerySubject querySubject) throws ParseException {
        return srcQuerySubject.generateSQLAST(xqePlanningEnvironment, contextNode, querySubject);
    }

    @Override
    public IQuerySubject.QuerySubjectTypeEnum getQuerySubjectType() {
        return srcQuerySubject.getQuerySubjectType();
    }

    @Override
    public IQuerySubject.QuerySubjectUsageEnum getQuerySubjectUsage() {
        return srcQuerySubject.getQuerySubjectUsage();
    }

    @Override
    public IQuerySubject.QuerySubjectUseLocalCacheEnum getQuerySubjectUseLocalCache() {
        return srcQuerySubject.getQuerySubjectUseLocalCache();
    }

    @Override
    public String getQuerySubjectDataCacheExpiry() {
        return srcQuerySubject.getQuerySubjectDataCacheExpiry();
    }

    @Override
    public Boolean getInvolvedInJoins() {
        return srcQuerySubject.getInvolvedInJoins();
    }

    /**
     * Ignored; getInvolvedInJoins always reports the wrapped subject's value, so setting it on the
     * wrapper has no visible effect.
     */
    @Override
    public void setInvolvedInJoins(boolean inInvolvedInJoins) {
        // No action
    }

    @Override
    public List<IProcParameter> getStoredProcArgs() {
        return srcQuerySubject.getStoredProcArgs();
    }

    @Override
    public boolean getUseInJoinPath() {
        return srcQuerySubject.getUseInJoinPath();
    }

    @Override
    public double getOrderOfMagnitude() {
        return srcQuerySubject.getOrderOfMagnitude();
    }


    /**
     * Returns the source query subject.
     *
     * @return the srcQuerySubject
     */
    public IQuerySubject getSourceQS() {
        return srcQuerySubject;
    }

    /**
     * Tests whether the given IMetadata item is a key of a grouping that has been generated for
     * the query subject.
     *
     * @param queryItem The query item to test whether it is a key in a grouping
     * @return <code>true</code> if the given queryItem is a key in a grouping and <code>false</code>
     *         otherwise.
     */
    public boolean isGroupKey (IMetadata queryItem) {
        if (queryItem == null) {
            return false;
        }

        // Compares with equals against each unique group's key item; only unique groups count,
        // never covered groups.
        for (MoserItemNormalizationGroup currentGroup : uniqueGroups) {
            if (queryItem.equals(currentGroup.getKeyItem())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests whether the given IMetadata item is one of the generated query items of the wrapper.
     *
     * @param queryItem The metadata object to test whether it is a generated query item
     * @return <code>true</code> if the given queryItem is a generated query item and <code>false</code>
     *         otherwise.
     */
    public boolean isWrappedQueryItem (IMetadata queryItem) {
        if (queryItem == null) {
            return false;
        }
        return this.wrappedQueryItems.contains(queryItem);
    }
    /**
     * Get the sql operator that was computed for a given query item.
     *
     * @param queryItem the generated query item on the wrapped grouping
     * @return the sql operator for the query item, or <code>null</code> if no covered group contains it
     */
    public String getSQLOperator(IMetadata queryItem) {
        // first we find the covered grouping that contains the queryItem
        MoserItemNormalizationGroup group    = null;
        // Casts to MoserQueryItem unchecked, so any other IMetadata type passed in throws
        // ClassCastException. The first covered group that matches wins when several contain the
        // item.
        for (MoserItemNormalizationGroup grp : coveredGroups) {
            if (grp.containsQueryItem((MoserQueryItem) queryItem)) {
                group = grp;
                break;
            }
        }

        // No covered group holds the item, so there is no operator to look up.
        if (group == null) {
            return null;
        }
        // and use that to get the SQL operator
        return group.sqlOperator.get(queryItem);
    }

    /**
     * Get the scope of the given query item as the key items of the groups of the wrapped
     * query subject that lie on the paths of its group.
     *
     * @param queryItem the query item on the wrapped grouping
     * @param scope     to populate with the scope of the query subjects group key items
     * @return <code>true</code> if a scope was added, or <code>false</code> if the query item is not
     *         part of a group or all groups share its paths.
     */
    public boolean getSQLOperatorScope(IMetadata queryItem, Set<IMetadata> scope) {
        // first we find the grouping that contains the query item
        MoserItemNormalizationGroup group           = null;
        // Searches the unique groups rather than the covered groups used by getSQLOperator; the
        // same unchecked cast applies.
        for (MoserItemNormalizationGroup grp : uniqueGroups) {
            if (grp.containsQueryItem((MoserQueryItem) queryItem)) {
                group = grp;
                break;
            }
        }

        if (group == null) {
            return false;
        }

        // the scope is determined by all paths that this group shares so we generate the paths
        // and union the groups on them
        HashSet<MoserItemNormalizationGroup> sharedGroups  = new HashSet<MoserItemNormalizationGroup>();

        ArrayList<List<MoserItemNormalizationGroup>> allPaths = new ArrayList<List<MoserItemNormalizationGroup>>();
        LinkedList<MoserItemNormalizationGroup>  currentPath = new LinkedList<MoserItemNormalizationGroup>();

        // Fills allPaths with every path from the group; the nodes on those paths are merged below
        // into one set.
        MoserItemNormalization.generatePaths(group, currentPath, allPaths, true);

        for (List<MoserItemNormalizationGroup> path : allPaths) {
            sharedGroups.addAll(path);
        }

        // Ensure that we operate on those groups of the wrapped query subject only
        sharedGroups.retainAll(uniqueGroups);

        // if all groups share the above path then no dominant - so we return that no result
        if (sharedGroups.size() == uniqueGroups.size()) {
            return false;
        }
        // Adds to the caller's set without clearing it, so scope keeps any entries it already had.
        for (MoserItemNormalizationGroup g : sharedGroups) {
            scope.add(g.getKeyItem());
        }
        return true;
    }

    @Override
    public SelectListControl getSelectListControl() {
        return srcQuerySubject.getSelectListControl();
    }

    /**
     * Return the wrapped MoserQuerySubject.
     *
     * @return MoserQuerySubject wrapped
     */
    public MoserQuerySubject getWrapped() {
        return this.srcQuerySubject;
    }
}
