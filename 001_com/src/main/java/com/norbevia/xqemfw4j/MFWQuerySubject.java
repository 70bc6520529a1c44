/*
 * Wraps a query subject node of the model, reading its properties through queryValue, queryValues
 * and queryMetadata on its handle and caching most results in fields the first time they are asked
 * for. Filters, determinants, column dependencies and stored procedure parameters are fetched as
 * metadata objects and downcast to their interfaces. Data sources and referenced query subjects
 * are instead found by matching reference strings against objects from the connection.
 * getQuerySubjectType combines the definition type with the filter, group-by and calculation
 * checks to classify the subject. The unique name is always null, while the v5 unique name is the
 * ID property.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.IColumnDependency;
import com.norbevia.xqe.metadata.IDeterminant;
import com.norbevia.xqe.metadata.IEmbeddedFilter;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IProcParameter;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.util.CollectionCast;

import java.util.ArrayList;
import java.util.List;

class MFWQuerySubject extends MFWAccessedViaShortcut implements IQuerySubject {
    /**
     * Cached ID property; it also serves as the v5 unique name.
     */
    private String id = null;
    private String name = null;

    /**
     * Enum caches stay null until their getter first reads and maps the raw property value.
     */
    private IQuerySubject.QuerySubjectTypeEnum querySubjectType = null;
    private IQuerySubject.QuerySubjectUsageEnum querySubjectUsage = null;
    private IQuerySubject.QuerySubjectUseLocalCacheEnum querySubjectUseLocalCache = null;

    private String genSQLOption = null;
    private String definitionType = null;
    private java.util.List<IDeterminant> determinants = null;
    private java.util.List<IColumnDependency> columnDependencies = null;
    /**
     * Boolean wrappers use null for not yet queried, so a cached false is told apart from an
     * unread value.
     */
    private Boolean hasCalculations = null;
    private Boolean hasAtLeastOneGroupByDeterminant = null;
    private Boolean hasEmbeddedFilters = null;
    private Boolean hasUniqueIndex = null;

    List<IMetadata> queryItems = null;
    IQuerySubject[] querySubjectRefs = null;
    java.util.List<IModelDataSource> datasources = null;
    java.util.List<IEmbeddedFilter> filters;
    java.util.List<IEmbeddedFilter> previewFilters;
    java.util.List<IEmbeddedFilter> securityFilters;
    java.util.List<IProcParameter> procParameters;

    String sql;

    /**
     * -1.0 marks the value as not yet loaded; getOrderOfMagnitude replaces it with the parsed
     * value or 0.0.
     */
    protected double orderOfMagnitude = -1.0;

    static final long serialVersionUID = 7647274105530911872L;

    /**
     * Constructor
     *
     * @param mfwConnection
     *            : the connection from which this object comes from
     * @param mfwHandle
     *            : the handle that describes this object
     */
    MFWQuerySubject(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle) {
        super(mfwConnection, mfwHandle);
    }

    @Override
    public MetadataType getObjectType() {
        return MetadataType.QUERY_SUBJECT;

    }

    public String getDefinitionType() {
        if (this.definitionType == null) {
            // Raw definition type string; getQuerySubjectType reads the same property on its own
            // rather than through this cache.
            definitionType = queryValue(MFWModelRes.getInstance().RID_definitionType);
        }
        return definitionType;
    }

    public String getGeneratedSQLOption() {
        if (genSQLOption == null) {
            genSQLOption = queryValue(MFWModelRes.getInstance().RID_generateSQL);
        }
        return genSQLOption;
    }

    public java.util.List<IModelDataSource> getDataSources() {
        if (datasources == null) {
            java.util.List<IModelDataSource> modelDatasources = new ArrayList<IModelDataSource>();
            // For each connection data source, its v5 unique name is compared with every
            // dataSourceRef value, and the reference values are queried again for each data
            // source. The result follows the connection's order, not the reference order, and a
            // data source matched by two equal refs is added twice.
            for (IModelDataSource ds : getConnection().getModelDataSources()) {
                for (String dsRef : queryValues(MFWModelRes.getInstance().RID_dataSourceRef)) {
                    if (ds.getV5UniqueName().equals(dsRef)) {
                        modelDatasources.add(ds);
                    }
                }
            }
            datasources = modelDatasources;
        }
        return datasources;
    }

    public java.util.List<IEmbeddedFilter> getFilters() {
        if (filters == null) {
            // Regular, preview and security filters are fetched the same way, each under its own
            // resource ID, and cached separately.
            java.util.List<IEmbeddedFilter> modelFilters = CollectionCast.downcast(getConnection().queryMetadata(this.getHandle(), MFWModelRes.getInstance().RID_filterDefinition), IMetadata.class, IEmbeddedFilter.class);
            filters = modelFilters;
        }
        return filters;
    }

    public java.util.List<IEmbeddedFilter> getPreviewFilters() {
        if (previewFilters == null) {
            java.util.List<IEmbeddedFilter> modelFilters = CollectionCast.downcast(getConnection().queryMetadata(this.getHandle(), MFWModelRes.getInstance().RID_previewFilter), IMetadata.class, IEmbeddedFilter.class);
            previewFilters = modelFilters;
        }
        return previewFilters;
    }

    public java.util.List<IEmbeddedFilter> getSecurityFilters() {
        if (securityFilters == null) {
            java.util.List<IEmbeddedFilter> modelFilters = CollectionCast.downcast(getConnection().queryMetadata(this.getHandle(), MFWModelRes.getInstance().RID_securityFilterDefinition), IMetadata.class, IEmbeddedFilter.class);
            securityFilters = modelFilters;
        }
        return securityFilters;
    }

    public java.util.List<IDeterminant> getDeterminants() {
        if (determinants == null) {
            // The downcast assumes every child found under the determinant resource ID is an
            // IDeterminant; the same pattern is used for dependencies and procedure parameters.
            java.util.List<IDeterminant> dets = CollectionCast.downcast(getConnection().queryMetadata(this.getHandle(), MFWModelRes.getInstance().RID_determinant), IMetadata.class, IDeterminant.class);
            determinants = dets;
        }
        return determinants;
    }

    public java.util.List<IColumnDependency> getColumnDependencies() {
        if (columnDependencies == null) {
            java.util.List<IColumnDependency> deps = CollectionCast.downcast(getConnection().queryMetadata(this.getHandle(), MFWModelRes.getInstance().RID_columnDependency), IMetadata.class, IColumnDependency.class);
            columnDependencies = deps;
        }
        return columnDependencies;
    }

    public java.util.List<IProcParameter> getStoredProcArgs() {
        if (procParameters == null) {
            java.util.List<IProcParameter> args = CollectionCast.downcast(getConnection().queryMetadata(this.getHandle(), MFWModelRes.getInstance().RID_procParameter), IMetadata.class, IProcParameter.class);
            procParameters = args;
        }
        return procParameters;
    }

    @Override
    public String getUniqueName() {
        // Query subjects report no unique name here; callers that need an identifier use
        // getV5UniqueName, which returns the ID.
        return null;
    }

    @Override
    public String getName() {
        if (this.name == null) {
            name = queryName();
        }

        return name;
    }

    @Override
    public String getDescription() {
        // The description and screen tip caches are fields inherited from the superclass and are
        // filled the same lazy way.
        if (description == null) {
            description = queryDescription();
        }
        return description;
    }

    @Override
    public String getScreenTip() {
        if (screenTip == null) {
            screenTip = queryScreenTip();
        }

        return screenTip;
    }


    @Override
    public String getV5UniqueName() {
        return getID();
    }


    public String getID() {
        
        if (this.id == null) {
            this.id = queryValue(MFWModelRes.getInstance().RID_ID);
        }

        return this.id;
    }

    public String getSql() {

        if (this.sql == null) {
            this.sql = queryValue(MFWModelRes.getInstance().RID_sql);
        }

        return this.sql;
    }

    public IQuerySubject[] getQuerySubjectRefs() {
        if (querySubjectRefs == null) {
            // Each reference string is bound through the connection; a shortcut is replaced by its
            // target, and the cast assumes either result is a query subject.
            List<String> qsRefs = this.queryValues(MFWModelRes.getInstance().RID_querySubjectRefs, MFWModelRes.getInstance().RID_refobj);
            IQuerySubject[] modelQuerySubjectRefs = new IQuerySubject[qsRefs.size()];
            for (int i = 0; i < qsRefs.size(); i++) {
                IMetadata metadata = getConnection().bindMetadataReference(qsRefs.get(i));
                if (metadata instanceof IShortcut) {
                    modelQuerySubjectRefs[i] = (IQuerySubject) ((IShortcut) metadata).getTarget();
                } else {
                    modelQuerySubjectRefs[i] = (IQuerySubject) metadata;
                }
            }
            querySubjectRefs = modelQuerySubjectRefs;
        }
        return querySubjectRefs;
    }

    public QuerySubjectTypeEnum getQuerySubjectType() {
        if (querySubjectType == null) {
            // The definition type maps "storedProcedure", "queryOperation" and "modelQuery" to
            // their enum values; a null or any other value is classified by content instead.
            QuerySubjectTypeEnum tempQuerySubjectType = QuerySubjectTypeEnum.UNKNOWN;
            String defType = queryValue(MFWModelRes.getInstance().RID_definitionType);
            if (defType != null) {
                if (defType.equals("storedProcedure")) {
                    tempQuerySubjectType = QuerySubjectTypeEnum.STOREDPROCEDURE;
                } else if (defType.equals("queryOperation")) {
                    tempQuerySubjectType = QuerySubjectTypeEnum.QUERYOPERATION;
                } else if (defType.equals("modelQuery")) {
                    tempQuerySubjectType = QuerySubjectTypeEnum.MODELQUERYSUBJECT;
                }
            }
            if (tempQuerySubjectType == QuerySubjectTypeEnum.UNKNOWN) {
                // For example, a subject with no definition type and one security filter becomes
                // DBQSWITHCALCULATIONFILTER, while one with no filters, no group-by determinant
                // and no item expressions becomes DBQSASVIEW.
                if (this.hasEmbeddedFilters() || this.hasAtLeastOneGroupByDeterminant() || this.hasCalculations()) {
                    tempQuerySubjectType = QuerySubjectTypeEnum.DBQSWITHCALCULATIONFILTER;
                } else {
                    tempQuerySubjectType = QuerySubjectTypeEnum.DBQSASVIEW;
                }
            }
            querySubjectType = tempQuerySubjectType;
        }
        return querySubjectType;
    }

    public QuerySubjectUsageEnum getQuerySubjectUsage() {
        if (querySubjectUsage == null) {
            // Defaults to AUTOMATIC; only "bridge" and "summaryQuery" change it, so an unknown
            // value stays AUTOMATIC.
            querySubjectUsage = QuerySubjectUsageEnum.AUTOMATIC;
            String defUsage = queryValue(MFWModelRes.getInstance().RID_querySubjectUsage);
            if (defUsage != null) {
                if (defUsage.equals("bridge")) {
                    querySubjectUsage = QuerySubjectUsageEnum.BRIDGE;
                } else if (defUsage.equals("summaryQuery")) {
                    querySubjectUsage = QuerySubjectUsageEnum.SUMMARY_QUERY;
                }
            }
        }
        return querySubjectUsage;
    }

    public QuerySubjectUseLocalCacheEnum getQuerySubjectUseLocalCache() {
        if (querySubjectUseLocalCache == null) {
            // Defaults to FALSE; only the exact string "true" gives TRUE.
            querySubjectUseLocalCache = QuerySubjectUseLocalCacheEnum.FALSE;
            String defUseLocalCache = queryValue(MFWModelRes.getInstance().RID_useLocalCache);
            if (defUseLocalCache != null) {
                if (defUseLocalCache.equals("true")) {
                    querySubjectUseLocalCache = QuerySubjectUseLocalCacheEnum.TRUE;
                }
            }
        }
        return querySubjectUseLocalCache;
    }

    public String getQuerySubjectDataCacheExpiry() {
        // always automatic
        return "automatic";
    }


    private boolean hasAtLeastOneGroupByDeterminant() {
        if (hasAtLeastOneGroupByDeterminant == null) {
            // True when any determinant's canGroup value is the string "true".
            Boolean hasGroupBy = this.queryValues(MFWModelRes.getInstance().RID_determinant, MFWModelRes.getInstance().RID_canGroup).contains("true");
            hasAtLeastOneGroupByDeterminant = hasGroupBy;
        }
        return hasAtLeastOneGroupByDeterminant;
    }

    private boolean hasCalculations() {
        if (hasCalculations == null) {
            // Any queryItem expression anywhere below counts as a calculation; this uses a literal
            // path rather than a resource ID.
            List<String> expressions = this.queryValues("//queryItem/expression");
            Boolean hasCalcs = expressions != null && expressions.size() > 0;
            hasCalculations = hasCalcs;
        }
        return hasCalculations;
    }

    public boolean hasEmbeddedFilters() {
        if (hasEmbeddedFilters == null) {
            // The checks short-circuit in the order definition, preview, security, so later
            // queries run only when the earlier ones find nothing.
            Boolean hasFilters =
                    (this.queryValues(MFWModelRes.getInstance().RID_filterDefinition).size() > 0) ||
                            (this.queryValues(MFWModelRes.getInstance().RID_previewFilter).size() > 0) ||
                            (this.queryValues(MFWModelRes.getInstance().RID_securityFilterDefinition).size() > 0);
            hasEmbeddedFilters = hasFilters;
        }
        return hasEmbeddedFilters;
    }

    public boolean hasUniqueIndex() {
        if (hasUniqueIndex == null) {
            // True when any index's "unique" value is the string "true".
            Boolean uniqueIndex = this.queryValues(MFWModelRes.getInstance().RID_index, MFWModelRes.getInstance().getResourceID("unique")).contains("true");
            hasUniqueIndex = uniqueIndex;
        }
        return hasUniqueIndex;
    }

    public List<IMetadata> getQueryItemsAndMeasures() {
        if (queryItems == null) {
            // Every queryItem node below is returned without filtering by kind, so items and
            // measures share one list.
            List<IMetadata> queryitems = CollectionCast.downcast(queryMetadata("//queryItem"), IMetadata.class, IMetadata.class);
            queryItems = queryitems;
        }
        return queryItems;
    }

    public boolean getUseInJoinPath() {
        // Not cached: each call queries the property again, and anything other than "true",
        // including null, gives false.
        return "true".equals(this.queryValue(MFWModelRes.getInstance().getResourceID("useInJoinPath")));
    }

    @Override
    public double getOrderOfMagnitude() {
        if (orderOfMagnitude == -1) {
            String orderOfMagnitudeString = queryValue("orderOfMagnitude");
            if (orderOfMagnitudeString == null) {
                orderOfMagnitude = 0.0;
            } else {
                try {
                    // Commas become dots before parsing, so "1,5" gives 1.5, while "1,000.5"
                    // becomes "1.000.5", fails to parse and falls back to 0.0.
                    String d = orderOfMagnitudeString.replaceAll(",", ".");
                    orderOfMagnitude = Double.parseDouble(d);
                } catch (NumberFormatException e1) {
                    orderOfMagnitude = 0.0;
                }
            }
        }
        return orderOfMagnitude;
    }

    @Override
    public SelectListControl getSelectListControl() {
        // Always AUTOMATIC, whatever the model holds.
        return SelectListControl.AUTOMATIC;
    }
}
