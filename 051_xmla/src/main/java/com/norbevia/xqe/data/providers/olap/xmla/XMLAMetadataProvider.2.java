package com.norbevia.xqe.data.providers.olap.xmla;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MetadataOperation;
import com.norbevia.xqe.data.providers.olap.MetadataProviderEnvironmentHelper;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLARow;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLARowset;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLAValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.metadata.ActionCoordinateTypeEnum;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.record.ActionRecord;
import com.norbevia.xqe.metadata.record.AliasRecord;
import com.norbevia.xqe.metadata.record.CatalogRecord;
import com.norbevia.xqe.metadata.record.CubeRecord;
import com.norbevia.xqe.metadata.record.DimensionRecord;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.metadata.record.MeasureRecord;
import com.norbevia.xqe.metadata.record.RankComparator;
import com.norbevia.xqe.metadata.record.RecordType;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

final class XMLAMetadataProvider extends MetadataProviderEnvironmentHelper<XMLAConnection> implements
    IOLAPMetadataProvider {

    /**
     * Created once when the class loads and used as the fallback update date for cubes whose
     * provider does not report one.
     */
    private static final DateTimeValue TIMESTAMP = DataValueFactory.createTimestampValue();

    /**
     * schedules the retrieval of the Action Records based on the restrictions
     * passed to this method.
     * 
     * @param com.norbevia.xqe.query.engine.ExecutionEnvironment
     *            executionEnvironment
     * @param connection
     * @param restrictions
     */

    @Override
    protected List<ActionRecord> getActions(ExecutionEnvironment executionEnvironment,
        XMLAConnection connection, IRestrictions restrictions) {

        @SuppressWarnings("unchecked")
        EnumSet<ActionCoordinateTypeEnum> resCoordinateType = (EnumSet<ActionCoordinateTypeEnum>) restrictions
            .getValueOf(RestrictionType.COORDINATE_TYPE);
        ArrayList<ActionRecord> actionRecords = new ArrayList<ActionRecord>();

        // Every public operation enters a log context and leaves it in finally, so the context is
        // removed even when a discover request or a missing-column check throws.
        XMLALogContext logCtx = XMLALogContext.enter();

        logCtx.setEnvironment(executionEnvironment);
        logCtx.setMetadataOp(MetadataOperation.ACTIONS);

        try {
            // Each coordinate type in the restriction adds its records to the same list, in the
            // order cube, dimension, level, member, cell. The COORDINATE_TYPE restriction must be
            // present, because a null set fails on the first contains call.
            if (resCoordinateType.contains(ActionCoordinateTypeEnum.CUBE)) {
                getActionsForCubes(executionEnvironment, connection, restrictions, actionRecords);
            }

            @SuppressWarnings("unchecked")
            Collection<String> resCoordinates = (Collection<String>) restrictions
                .getValueOf(RestrictionType.COORDINATE);

            if (resCoordinateType.contains(ActionCoordinateTypeEnum.DIMENSION)) {
                getActionsForDimensions(executionEnvironment, connection, restrictions, actionRecords, resCoordinates);
            }

            if (resCoordinateType.contains(ActionCoordinateTypeEnum.LEVEL)) {
                getActionsForLevels(executionEnvironment, connection, restrictions, actionRecords, resCoordinates);
            }

            if (resCoordinateType.contains(ActionCoordinateTypeEnum.MEMBER)) {
                getActionsForMembers(executionEnvironment, connection, restrictions, actionRecords, resCoordinates);
            }

            if (resCoordinateType.contains(ActionCoordinateTypeEnum.CELL)) {
                getActionsForCells(executionEnvironment, connection, restrictions, actionRecords, resCoordinates);
            }
        } finally {
            logCtx.exit();
        }

        return actionRecords;
    }

    /**
     * schedules the retrieval of the Alias Records based on the restrictions
     * passed to this method.
     * 
     * Aliases are not supported for XMLA, so this method returns an empty
     * list.
     * 
     * @param com.norbevia.xqe.query.engine.ExecutionEnvironment
     *            executionEnvironment
     * @param connection
     * @param restrictions
     */
    @Override
    protected List<AliasRecord> getAliases(ExecutionEnvironment executionEnvironment, XMLAConnection connection,
        IRestrictions restrictions) {

        XMLALogContext logCtx = XMLALogContext.enter();

        logCtx.setEnvironment(executionEnvironment);
        logCtx.setMetadataOp(MetadataOperation.ALIASES);

        try {
            // XMLA does not return aliases, so an empty list is returned.
            if (XMLALog.isOn("Metadata", LogLevel.WARN)) {
                XMLALog.getLogger("Metadata").log(LogLevel.WARN, "Aliases are not supported in XMLA.");
            }

            return Collections.emptyList();
        } finally {
            logCtx.exit();
        }
    }

    /**
     * schedules the retrieval of the Default Measures Members rowset based on
     * the restrictions passed to this method.
     * 
     * @param com.norbevia.xqe.query.engine.ExecutionEnvironment
     *            executionEnvironment
     * @param connection
     * @param restrictions
     */
    @Override
    protected String getCubeDefaultMeasure(ExecutionEnvironment executionEnvironment, XMLAConnection connection,
        IRestrictions restrictions) {

        // Validation runs before the catalog case fix, so it sees the caller's original values.
        // The fix here changes the caller's restrictions in place, because no duplicate is made.
        validateCubeDefaultMeasureRestrictions(restrictions);

        fixCatalogNameCase(restrictions);
        String catalogName = (String) restrictions.getValueOf(RestrictionType.CATALOG);
        String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);

        XMLALogContext logCtx = XMLALogContext.enter();
        logCtx.setEnvironment(executionEnvironment);
        logCtx.setMetadataOp(MetadataOperation.CUBEDEFAULTMEASURE);

        try {
            return getCubeDefaultMeasureInternal(executionEnvironment, connection, catalogName, cubeName);
        } finally {
            logCtx.exit();
        }
    }

    /**
     * Get the DataSource Locale.
     * 
     * Datasource locales are not supported for XMLA, so this method returns
     * an empty list.
     * 
     * @param com.norbevia.xqe.query.engine.ExecutionEnvironment
     *            executionEnvironment
     * @param connection
     * @param restrictions
     * @return List<String> empty list
     */
    @Override
    protected List<String> getDatasourceLocales(ExecutionEnvironment executionEnvironment,
        XMLAConnection connection, IRestrictions restrictions) {

        validateDatasourceLocalesRestrictions(restrictions);

        XMLALogContext logCtx = XMLALogContext.enter();

        logCtx.setEnvironment(executionEnvironment);
        logCtx.setMetadataOp(MetadataOperation.DATASOURCELOCALES);

        try {
            if (XMLALog.isOn("Metadata", LogLevel.WARN)) {
                XMLALog.getLogger("Metadata").log(LogLevel.WARN, "Datasource Locales are not supported in XMLA.");
            }

            return Collections.emptyList();
        } finally {
            logCtx.exit();
        }
    }

    /**
     * Get the Catalog records.
     * 
     * @param executionEnvironment
     * @param connection
     * @param restrictions
     * 
     * @return List<CatalogRecord> A list of Catalog records.
     */
    @Override
    protected List<CatalogRecord> getCatalogs(ExecutionEnvironment executionEnvironment,
        XMLAConnection connection, IRestrictions restrictions) {
        KeyValueList xmlaProperties = new KeyValueList();
        KeyValueList xmlaRestrictions = new KeyValueList();

        // The catalog case is fixed in the caller's restrictions, not in a copy. With no catalog
        // restriction, all catalogs are requested.
        fixCatalogNameCase(restrictions);

        String catalogName = (String) restrictions.getValueOf(RestrictionType.CATALOG);
        int from = (Integer) restrictions.getValueOf(RestrictionType.FROM, Integer.valueOf(0));
        int size = (Integer) restrictions.getValueOf(RestrictionType.SIZE, Integer.valueOf(Integer.MAX_VALUE));

        if (null != catalogName) {
            xmlaRestrictions.add("CATALOG_NAME", catalogName);
        }

        XMLALogContext logCtx = XMLALogContext.enter();

        logCtx.setEnvironment(executionEnvironment);
        logCtx.setMetadataOp(MetadataOperation.CATALOGS);

        try {
            XMLARowset rowset = connection.performDiscoverRequest(executionEnvironment, "DBSCHEMA_CATALOGS",
                xmlaRestrictions, xmlaProperties);

            int catalogNameOrd = rowset.getColumnOrdinal("CATALOG_NAME");
        int descriptionOrd = rowset.getColumnOrdinal("DESCRIPTION");

            // The requested window is clipped to the rows actually returned. With 5 rows, FROM 3
            // and SIZE 10 gives size 2 (rows 3 and 4). A FROM at or past the row count makes size
            // negative, and the next line clamps it to 0, giving an empty list.
            size = Math.min(size, rowset.numRows() - from);
            // A negative size would make the ArrayList constructor throw IllegalArgumentException,
            // so this clamp must stay before the allocation.
            size = Math.max(size, 0);

            List<CatalogRecord> result = new ArrayList<CatalogRecord>(size);

            for (int i = from; i < from + size; i++) {
                XMLARow currentRow = rowset.getRow(i);

                CatalogRecord catalogRec = new CatalogRecord();

                XMLAValue value = null;
                value = currentRow.getValue(catalogNameOrd);
                // A null CATALOG_NAME is treated as a missing column and raises an exception, so
                // one bad row stops the whole listing. The catalog name is also used as its unique
                // name and as the key for its caption.
                if (!value.isNull()) {
                    catalogRec.setName(value.getString());
                } else {
                    throwMissingColumnException("CATALOG_NAME");
                }

                catalogRec.setUniqueName(catalogRec.getName());
                catalogRec.setCaption(getLocalizedString(connection, catalogRec.getName()));

                value = currentRow.getValue(descriptionOrd);
                if (!value.isNull()) {
                    catalogRec.setDescription(value.getString());
                }

                catalogRec.setUniqueId(RecordType.CATALOG, catalogRec.getUniqueName());

                result.add(catalogRec);
            }
            return result;
        } finally {
            logCtx.exit();
        }
    }

    /**
     * Get the Cube records.
     * 
     * @param executionEnvironment
     * @param connection
     * @param restrictions
     * 
     * @return List<CubeRecord> A list of Cube records.
     */
    @Override
    protected List<CubeRecord> getCubes(ExecutionEnvironment executionEnvironment, XMLAConnection connection,
        IRestrictions restrictions) {

        KeyValueList xmlaProperties = new KeyValueList();
        KeyValueList xmlaRestrictions = new KeyValueList();

        XMLACapabilities capabilities = connection.getCapabilities();

        // The restrictions are duplicated so that the catalog case fix does not change the
        // caller's object.
        IRestrictions newRestrictions = restrictions.duplicate();
        fixCatalogNameCase(newRestrictions);
        String catalogName = (String) newRestrictions.getTypedValueOf(RestrictionType.CATALOG, String.class);
        String schemaName = (String) newRestrictions.getValueOf(RestrictionType.SCHEMA);
        String cubeName = (String) newRestrictions.getValueOf(RestrictionType.CUBE);
        int from = (Integer) newRestrictions.getValueOf(RestrictionType.FROM, Integer.valueOf(0));
        int size = (Integer) newRestrictions.getValueOf(RestrictionType.SIZE, Integer.valueOf(Integer.MAX_VALUE));

        // Validation runs on the case-fixed copy after the values are read. CATALOG_NAME is then
        // added without a null check, so it relies on this validation to require a catalog.
        validateCubeRestrictions(newRestrictions);

        xmlaRestrictions.add("CATALOG_NAME", catalogName);

        if (null != schemaName) {
            xmlaRestrictions.add("SCHEMA_NAME", schemaName);
        }

        if (null != cubeName) {
            xmlaRestrictions.add("CUBE_NAME", cubeName);
        }

        XMLALogContext logCtx = XMLALogContext.enter();

        logCtx.setEnvironment(executionEnvironment);
        logCtx.setMetadataOp(MetadataOperation.CUBES);

        try {
            XMLARowset rowset = connection.performDiscoverRequest(executionEnvironment, "MDSCHEMA_CUBES",
                xmlaRestrictions, xmlaProperties);

            int cubeNameOrd = rowset.getColumnOrdinal("CUBE_NAME");

        int lastDataUpdateOrd = rowset.getColumnOrdinal("LAST_DATA_UPDATE");
            int lastSchemaUpdateOrd = rowset.getColumnOrdinal("LAST_SCHEMA_UPDATE");
            int cubeCaptionOrd = rowset.getColumnOrdinal("CUBE_CAPTION");
            int descriptionOrd = rowset.getColumnOrdinal("DESCRIPTION");
            int schemaNameOrd = rowset.getColumnOrdinal("SCHEMA_NAME");
            int createdOnOrd = rowset.getColumnOrdinal("CREATED_ON");

            // Same clipping as for catalogs. With 5 rows, FROM 3 and SIZE 10 gives 2 cubes, and a
            // FROM of 7 gives 0 cubes rather than an exception.
            size = Math.min(size, rowset.numRows() - from);
            size = Math.max(size, 0);

            List<CubeRecord> result = new ArrayList<CubeRecord>(size);

            for (int i = from; i < from + size; i++) {
                XMLARow currentRow = rowset.getRow(i);

                CubeRecord cubeRec = new CubeRecord();

                XMLAValue value = null;
                value = currentRow.getValue(cubeNameOrd);
                // A null CUBE_NAME raises an exception. The name is also used as the unique name
                // and the unique id key.
                if (!value.isNull()) {
                    cubeRec.setName(value.getString());
                } else {
                    throwMissingColumnException("CUBE_NAME");
                }

                cubeRec.setUniqueName(cubeRec.getName());

                value = currentRow.getValue(cubeCaptionOrd);
                if (!value.isNull()) {
                    // A caption from the provider is localized; if it is null, the cube name is
                    // localized instead.
                    cubeRec.setCaption(getLocalizedString(connection, value.getString()));
                } else {
                    cubeRec.setCaption(getLocalizedString(connection, cubeRec.getName()));
                }

                value = currentRow.getValue(descriptionOrd);
                if (!value.isNull()) {
                    cubeRec.setDescription(value.getString());
                }
                // The catalog name comes from the connection, not from the rowset or the
                // restriction, so every cube in one call gets the same catalog.
                cubeRec.setCatalogName(getCatalogNameFromConnection(connection));
                value = currentRow.getValue(schemaNameOrd);

                if (!value.isNull()) {
                    cubeRec.setSchemaName(value.getString());
                }

                // Cube created date and last schema/data update.
                value = currentRow.getValue(createdOnOrd);
                if (!value.isNull()) {
                    if (XMLALog.isOn("Metadata", LogLevel.INFO)) {
                        XMLALog.getLogger("Metadata").log(LogLevel.INFO, "CreatedDate:" + value);
                    }

                    cubeRec.setCreatedDate(value.getDateTime());
                }

                value = currentRow.getValue(lastDataUpdateOrd);
                if (!value.isNull()) {
                    if (XMLALog.isOn("Metadata", LogLevel.INFO)) {
                        XMLALog.getLogger("Metadata").log(LogLevel.INFO, "LastDataUpdate:" + value);
                    }

                    cubeRec.setDataUpdateDate(value.getDateTime());
                } else if (capabilities.canSupportLastSchemaUpdate()) {
                    // The provider supports the last update dates, so a
                    // missing value is an error.
                    throwMissingColumnException("LAST_DATA_UPDATE");
                } else {
                    if (XMLALog.isOn("Metadata", LogLevel.WARN)) {
                        XMLALog.getLogger("Metadata").log(LogLevel.WARN, "LAST_DATA_UPDATE is null. ");

                    }
                    // If the provider does not report update dates, the shared timestamp created
                    // once at class load is used. Every such cube therefore shows the same data
                    // and schema update time for the life of the class.
                    cubeRec.setDataUpdateDate(TIMESTAMP);
                }

                value = currentRow.getValue(lastSchemaUpdateOrd);

                if (!value.isNull()) {
                    if (XMLALog.isOn("Metadata", LogLevel.INFO)) {
                        XMLALog.getLogger("Metadata").log(LogLevel.INFO, "LastSchemaUpdate:" + value);
                    }

                    cubeRec.setSchemaUpdateDate(value.getDateTime());
                } else if (capabilities.canSupportLastSchemaUpdate()) {
                    // The provider supports the last update dates, so a
                    // missing value is an error.
                    throwMissingColumnException("LAST_SCHEMA_UPDATE");
                } else {
                    if (XMLALog.isOn("Metadata", LogLevel.WARN)) {
                        XMLALog.getLogger("Metadata").log(LogLevel.WARN, "LAST_SCHEMA_UPDATE is null.");
                    }
                    cubeRec.setSchemaUpdateDate(TIMESTAMP);
                }

                cubeRec.setUniqueId(RecordType.CUBE, cubeRec.getUniqueName());
                // Every cube record from this provider is marked with NULL suppression, whatever
                // the rowset holds.
                cubeRec.setSuppressionType(ICube.CubeSuppressionTypeEnum.NULL);
                result.add(cubeRec);
            }
            return result;
        } finally {
            logCtx.exit();
        }
    }

    private String getCubeDefaultMeasureInternal(ExecutionEnvironment executionEnvironment,
        XMLAConnection connection, String catalogName, String cubeName) {

        // Create the restriction collection.
        MetadataRestriction newRestrictions = new MetadataRestriction();
        newRestrictions.add(RestrictionType.CATALOG, catalogName);
        newRestrictions.add(RestrictionType.CUBE, cubeName);

        // The hierarchy is looked up first under "[Measures]". Only if that fails is the dimension
        // list scanned for the measure dimension and its default hierarchy used.
        HierarchyRecord measureHier = getHierarchyRecord(executionEnvironment, connection, newRestrictions,
            "[Measures]");

        if (null == measureHier) {
            DimensionRecord measureDim = getMeasureDimension(executionEnvironment, connection, catalogName, cubeName);
            if (measureDim != null) {
                measureHier = getHierarchyRecord(executionEnvironment, connection, newRestrictions, measureDim
                    .getDefaultHierarchyUniqueName());
            }
        }

        if (measureHier != null) {
            String defMUN = measureHier.getDefaultMemberUniqueName();
            // An empty or missing default member means no default measure.
            if (defMUN != null && defMUN.length() > 0) {
                MeasureRecord measureRec = getMeasureRecord(executionEnvironment, connection, newRestrictions, measureHier
                    .getDefaultMemberUniqueName());
                if (measureRec != null) {
                    return measureRec.getUniqueName();
                }
            }
        }
        // An empty string, not null, signals that no default measure was found at any step.
        return "";
    }

    private MeasureRecord getMeasureRecord(ExecutionEnvironment executionEnvironment, XMLAConnection connection,
        IRestrictions restrictions, String sMUN) {
        MeasureRecord measureRec = null;

        MetadataRestriction newRestrictions = new MetadataRestriction();

        newRestrictions.add(RestrictionType.CATALOG, restrictions.getValueOf(RestrictionType.CATALOG));
        newRestrictions.add(RestrictionType.CUBE, restrictions.getValueOf(RestrictionType.CUBE));
        newRestrictions.add(RestrictionType.MEASURE_UNIQUE_NAME, sMUN);

        List<MeasureRecord> measures = getMeasures(executionEnvironment, connection, newRestrictions);
        // Only the first matching measure is used. If nothing matches, null is returned.
        if (!measures.isEmpty()) {
            measureRec = measures.get(0);
        }

        return measureRec;
    }

    private DimensionRecord getMeasureDimension(ExecutionEnvironment executionEnvironment,
        XMLAConnection connection, String catalogName, String cubeName) {
        // Create the restriction collection.
        IRestrictions restrictions = new MetadataRestriction();
        restrictions.add(RestrictionType.CATALOG, catalogName);
        restrictions.add(RestrictionType.CUBE, cubeName);

        DimensionRecord dimRec;
        List<DimensionRecord> dimRecords = getDimensions(executionEnvironment, connection, restrictions);
        for (Iterator<DimensionRecord> itDimRec = dimRecords.iterator(); itDimRec.hasNext();) {
            dimRec = itDimRec.next();
            // Returns the first dimension of MEASURE type in rank order, or null if the cube has
            // none.
            if (DimensionTypeEnum.MEASURE == dimRec.getType()) {
                return dimRec;
            }
        }
        return null;
    }

    /**
     * Get the Dimension records.
     * 
     * @param executionEnvironment
     * @param connection
     * @param restrictions
     * 
     * @return List<DimensionRecord> A list of Dimension records.
     */

    @Override
    protected List<DimensionRecord> getDimensions(ExecutionEnvironment executionEnvironment,
        XMLAConnection connection, IRestrictions restrictions) {
        List<DimensionRecord> answer = null;

        // When the cache is used, a hit returns the stored list directly, even if FROM is set, so
        // paging applies only on a miss.
        boolean useCache = canUseCache();

        XMLACapabilities capabilities = connection.getCapabilities();

        // The caller's restrictions are duplicated so that removing the hierarchy restriction and
        // fixing the catalog name case do not change the caller's object.
        IRestrictions newRestrictions = restrictions.duplicate();

        /*
         * The records are cached as a list of dimensions, so a restriction on
         * RestrictionType.HIERARCHY_UNIQUE_NAME is removed here and has to be
         * satisfied outside this method.
         */
        newRestrictions.remove(RestrictionType.HIERARCHY_UNIQUE_NAME);
        // The catalog case is fixed before the cache lookup, so names that differ only in case map
        // to the same cache key.
        fixCatalogNameCase(newRestrictions);
        
        if (useCache) {
            answer = getCachedMetadata(MetadataOperation.DIMENSIONS, newRestrictions);

            if (null != answer) {
                return answer;
            }
        }

        XMLALogContext logCtx = XMLALogContext.enter();

        logCtx.setEnvironment(executionEnvironment);
        logCtx.setMetadataOp(MetadataOperation.DIMENSIONS);
        try {
            // If the provider can return hierarchies as dimensions, get the
            // hierarchies and convert them to dimensions.
            if (capabilities.canReturnHierarchiesAsDimensions()) {
                answer = getHierarchiesAsDimensions(executionEnvironment, connection, newRestrictions);
            } else {
                answer = getDimensionsAsDimensions(executionEnvironment, connection, newRestrictions);
            }

            // sort the list by rank
            Collections.sort(answer, new RankComparator());

            // FROM and SIZE are read from the caller's restrictions, not the duplicate. The
            // duplicate is the cache key, so paging values in it would split the cache per page.
            int from = (Integer) restrictions.getValueOf(RestrictionType.FROM, Integer.valueOf(0));
            int size = (Integer) restrictions.getValueOf(RestrictionType.SIZE, Integer.valueOf(Integer.MAX_VALUE));

            if (useCache) {
                putCachedMetadata(MetadataOperation.DIMENSIONS, newRestrictions, answer);
            }

            // Paging is applied only after the unpaged, rank-sorted list is cached, so every
            // FROM/SIZE window shares one cache entry. When FROM is 0 the whole list is returned
            // and SIZE is ignored.
            if (from == 0) {
                return answer;
            }

            int toIndex = answer.size();
            // A SIZE of 0 means no limit here, so the window runs to the end of the list. With 10
            // dimensions, FROM 3 and SIZE 4 gives indexes 3 to 6, and FROM 3 with SIZE 0 gives 3
            // to 9.
            if (size != 0) {
                toIndex = Math.min(from + size, answer.size());
            }

            // The sublist is a view of the cached list, not a copy. A FROM beyond the list size
            // makes subList throw IndexOutOfBoundsException.
            return answer.subList(from, toIndex);
        } finally {
            logCtx.exit();
        }
    }
}
