package com.norbevia.xqe.data.providers.olap.xmla;
import com.norbevia.xqe.data.olap.common.MSASCommonDimTypes;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MetadataOperation;
import com.norbevia.xqe.data.providers.olap.MetadataProviderEnvironmentHelper;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLARow;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLARowset;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLAValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.record.DimensionRecord;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.metadata.record.RankComparator;
import com.norbevia.xqe.metadata.record.RecordType;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class XMLAMetadataProvider extends MetadataProviderEnvironmentHelper<XMLAConnection> implements
        IOLAPMetadataProvider
{
    /**
     * Reads MDSCHEMA_DIMENSIONS and builds one DimensionRecord per row. Name, unique name,
     * caption, cube, type, cardinality and default hierarchy are required; a null in any of them
     * raises the missing-column exception. Description, schema and ordinal may be null.
     */
    private List<DimensionRecord> getDimensionsAsDimensions(ExecutionEnvironment executionEnvironment,
            XMLAConnection connection,
            IRestrictions restrictions)
    {
        // Initialize arguments
        KeyValueList xmlaProperties = new KeyValueList();
        KeyValueList xmlaRestrictions = new KeyValueList();
        
        // Pull restrictions from incoming restriction object
        String catalogName = (String) restrictions.getValueOf(RestrictionType.CATALOG);
        String schemaName = (String) restrictions.getValueOf(RestrictionType.SCHEMA);
        String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
        String dimensionUniqueName = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
        // Validation runs after the values are read but before any of them go into the request, so
        // an invalid restriction set fails before a discover request is sent.
        validateDimensionRestrictions(restrictions);
        
        // Convert restrictions to argument format
        xmlaRestrictions.add("CATALOG_NAME", catalogName);
        // SCHEMA_NAME and DIMENSION_UNIQUE_NAME are sent only when present; CATALOG_NAME and
        // CUBE_NAME are always added, even when null.
        if (null != schemaName)
        {
            xmlaRestrictions.add("SCHEMA_NAME", schemaName);
        }
        xmlaRestrictions.add("CUBE_NAME", cubeName);
        if (null != dimensionUniqueName)
        {
            xmlaRestrictions.add("DIMENSION_UNIQUE_NAME", dimensionUniqueName);
        }
        
        // Issue discover request for relevant metadata
        XMLARowset rowset =
                connection.performDiscoverRequest(executionEnvironment, "MDSCHEMA_DIMENSIONS",
                        xmlaRestrictions, xmlaProperties);
        
        int cubeNameOrd = rowset.getColumnOrdinal("CUBE_NAME");
        int dimensionNameOrd = rowset.getColumnOrdinal("DIMENSION_NAME");
        int dimensionUniqueNameOrd = rowset.getColumnOrdinal("DIMENSION_UNIQUE_NAME");
        int dimensionCaptionOrd = rowset.getColumnOrdinal("DIMENSION_CAPTION");
        int dimensionTypeOrd = rowset.getColumnOrdinal("DIMENSION_TYPE");
        int dimensionCardinalityOrd = rowset.getColumnOrdinal("DIMENSION_CARDINALITY");
        int defaultHierarchyOrd = rowset.getColumnOrdinal("DEFAULT_HIERARCHY");
        int descriptionOrd = rowset.getColumnOrdinal("DESCRIPTION");
        int schemaNameOrd = rowset.getColumnOrdinal("SCHEMA_NAME");
        int dimensionOrdinalOrd = rowset.getColumnOrdinal("DIMENSION_ORDINAL");
        
        // The list is sized to the row count because every row yields exactly one record or an
        // exception.
        List<DimensionRecord> result = new ArrayList<DimensionRecord>(rowset.numRows());
        XMLACapabilities capabilities = connection.getCapabilities();
        for (int i = 0; i < rowset.numRows(); i++)
        {
            XMLARow currentRow = rowset.getRow(i);
            DimensionRecord dimRec = new DimensionRecord();
            XMLAValue value = currentRow.getValue(dimensionNameOrd);
            if (!value.isNull())
            {
                dimRec.setName(value.getString());
            }
            else
            {
                throwMissingColumnException("DIMENSION_NAME");
            }
            
            value = currentRow.getValue(dimensionUniqueNameOrd);
            if (!value.isNull())
            {
                dimRec.setUniqueName(value.getString());
            }
            else
            {
                throwMissingColumnException("DIMENSION_UNIQUE_NAME");
            }
            
            value = currentRow.getValue(dimensionCaptionOrd);
            if (!value.isNull())
            {
                dimRec.setCaption(getLocalizedString(connection, value.getString()));
            }
            else
            {
                throwMissingColumnException("DIMENSION_CAPTION");
            }
            
            value = currentRow.getValue(descriptionOrd);
            if (!value.isNull())
            {
                dimRec.setDescription(value.getString());
            }
            
            // The catalog name comes from the connection, not from the CATALOG_NAME column of the
            // row.
            dimRec.setCatalogName(this.getCatalogNameFromConnection(connection));
            value = currentRow.getValue(schemaNameOrd);
            if (!value.isNull())
            {
                dimRec.setSchemaName(value.getString());
            }
            
            value = currentRow.getValue(cubeNameOrd);
            if (!value.isNull())
            {
                dimRec.setCubeName(value.getString());
            }
            else
            {
                throwMissingColumnException("CUBE_NAME");
            }
            
            value = currentRow.getValue(dimensionTypeOrd);
            if (!value.isNull())
            {
                // The OLE DB dimension type code from the rowset is mapped to the engine's enum;
                // the account and scenario check below depends on this being set first.
                dimRec.setType(MSASCommonDimTypes.convertOLEDBDimensionTypeToEnum(value.getInteger()));
            }
            else
            {
                throwMissingColumnException("DIMENSION_TYPE");
            }
            
            // Members of Account and Scenario dimensions do not roll up
            if (dimRec.getType() == DimensionTypeEnum.ACCOUNT || dimRec.getType() == DimensionTypeEnum.SCENARIO)
            {
                dimRec.setMembersRollup(false);
            }
            
            value = currentRow.getValue(dimensionCardinalityOrd);
            if (!value.isNull())
            {
                dimRec.setCardinality(value.getInteger());
            }
            else
            {
                throwMissingColumnException("DIMENSION_CARDINALITY");
            }
            
            // When DIMENSION_ORDINAL is null the rank is left at the record's default, even if the
            // provider cannot sort by ordinal; the row position i is only used when an ordinal is
            // present.
            value = currentRow.getValue(dimensionOrdinalOrd);
            if (!value.isNull())
            {
                // If the provider's ordinals cannot be trusted for sorting, the row position is
                // used instead, so with rows 0, 1, 2 the ranks are 0, 1, 2 in rowset order.
                if (capabilities.canSortHierarchiesByOrdinal())
                {
                    dimRec.setRank(value.getInteger());
                }
                else
                {
                    dimRec.setRank(i);
                }
            }
            
            value = currentRow.getValue(defaultHierarchyOrd);
            if (!value.isNull())
            {
                dimRec.setDefaultHierarchyUniqueName(value.getString());
            }
            else
            {
                throwMissingColumnException("DEFAULT_HIERARCHY");
            }
            
            dimRec.setDimensionGroupName("");
            dimRec.setDimensionGroupDescription("");
            // The unique id is keyed on the unique name, so two rows with the same
            // DIMENSION_UNIQUE_NAME produce records with the same id.
            dimRec.setUniqueId(RecordType.DIMENSION, dimRec.getUniqueName());
            // This runs after the ordinal-based rank is set, so the measures dimension always gets
            // rank Integer.MAX_VALUE and sorts after every other dimension, whatever
            // DIMENSION_ORDINAL says.
            if (dimRec.getType() == DimensionTypeEnum.MEASURE)
            {
                dimRec.setRank(Integer.MAX_VALUE);
            }
            
            result.add(dimRec);
        }
        return result;
    }
    
    /**
     * Presents each hierarchy as a dimension record. Type and base rank come from the owning
     * dimension, which is looked up once per row, and a second lookup counts that dimension's
     * hierarchies. Each row therefore can trigger extra discover requests.
     */
    @SuppressWarnings("unused")
    private List<DimensionRecord> getHierarchiesAsDimensions(ExecutionEnvironment executionEnvironment,
            XMLAConnection connection, IRestrictions restrictions)
    {
        // Initialize arguments
        KeyValueList xmlaProperties = new KeyValueList();
        KeyValueList xmlaRestrictions = new KeyValueList();
        
        // Pull restrictions from incoming restriction object
        String catalogName = (String) restrictions.getValueOf(RestrictionType.CATALOG);
        String schemaName = (String) restrictions.getValueOf(RestrictionType.SCHEMA);
        String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
        String dimensionUniqueName = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
        validateDimensionRestrictions(restrictions);
        
        // Convert restrictions to argument format
        xmlaRestrictions.add("CATALOG_NAME", catalogName);
        if (null != schemaName)
        {
            xmlaRestrictions.add("SCHEMA_NAME", schemaName);
        }
        xmlaRestrictions.add("CUBE_NAME", cubeName);
        if (null != dimensionUniqueName)
        {
            // The dimension unique name restriction is sent as a hierarchy unique name filter,
            // because each returned record stands for a hierarchy.
            xmlaRestrictions.add("HIERARCHY_UNIQUE_NAME", dimensionUniqueName);
        }
        
        // Issue discover request for relevant metadata
        XMLARowset rowset =
                connection.performDiscoverRequest(executionEnvironment, "MDSCHEMA_HIERARCHIES",
                        xmlaRestrictions, xmlaProperties);
        
        int cubeNameOrd = rowset.getColumnOrdinal("CUBE_NAME");
        int hierarchyCaptionOrd = rowset.getColumnOrdinal("HIERARCHY_CAPTION");
        int hierarchyUniqueNameOrd = rowset.getColumnOrdinal("HIERARCHY_UNIQUE_NAME");
        int dimensionUniqueNameOrd = rowset.getColumnOrdinal("DIMENSION_UNIQUE_NAME");
        int hierarchyCardinalityOrd = rowset.getColumnOrdinal("HIERARCHY_CARDINALITY");
        
        // Optional fields
        int hierarchyOrdinalOrd = rowset.getColumnOrdinal("HIERARCHY_ORDINAL");
        int descriptionOrd = rowset.getColumnOrdinal("DESCRIPTION");
        int schemaNameOrd = rowset.getColumnOrdinal("SCHEMA_NAME");
        int hierarchyNameOrd = rowset.getColumnOrdinal("HIERARCHY_NAME");
        
        List<DimensionRecord> result = new ArrayList<DimensionRecord>(rowset.numRows());
        for (int i = 0; i < rowset.numRows(); i++)
        {
            XMLARow currentRow = rowset.getRow(i);
            DimensionRecord dimRec = new DimensionRecord();
            
            String hierarchyCaption = null;
            String realDUN = null;
            
            // Load in default rank - this preserves the order of hierarchies as the rowset presents them
            dimRec.setRank(i);
            dimRec.setCatalogName(this.getCatalogNameFromConnection(connection));
            XMLAValue value = currentRow.getValue(schemaNameOrd);
            if (!value.isNull())
            {
                dimRec.setSchemaName(value.getString());
            }
            
            value = currentRow.getValue(cubeNameOrd);
            if (!value.isNull())
            {
                dimRec.setCubeName(value.getString());
            }
            else
            {
                throwMissingColumnException("CUBE_NAME");
            }
            
            value = currentRow.getValue(hierarchyCaptionOrd);
            if (!value.isNull())
            {
                hierarchyCaption = value.getString();
                dimRec.setCaption(getLocalizedString(connection, hierarchyCaption));
            }
            else
            {
                throwMissingColumnException("HIERARCHY_CAPTION");
            }
            
            value = currentRow.getValue(hierarchyNameOrd);
            // An empty HIERARCHY_NAME is treated like a null one, and the caption is used instead.
            // The caption is never null here because a null caption already threw.
            if (!value.isNull() && value.getString().length() > 0)
            {
                dimRec.setName(value.getString());
            }
            else
            {
                dimRec.setName(hierarchyCaption);
            }
            
            value = currentRow.getValue(hierarchyUniqueNameOrd);
            if (!value.isNull())
            {
                dimRec.setUniqueName(value.getString());
                // The hierarchy serves as the default hierarchy of the dimension it stands for
                dimRec.setDefaultHierarchyUniqueName(value.getString());
            }
            else
            {
                throwMissingColumnException("HIERARCHY_UNIQUE_NAME");
            }
            
            // We will use this to look up the type and ranking we report for the "dimension"
            value = currentRow.getValue(dimensionUniqueNameOrd);
            if (!value.isNull())
            {
                realDUN = value.getString();
            }
            else
            {
                throwMissingColumnException("DIMENSION_UNIQUE_NAME");
            }
            
            value = currentRow.getValue(descriptionOrd);
            if (!value.isNull())
            {
                dimRec.setDescription(value.getString());
            }
            
            value = currentRow.getValue(hierarchyCardinalityOrd);
            if (!value.isNull())
            {
                dimRec.setCardinality(value.getInteger());
            }
            else
            {
                throwMissingColumnException("HIERARCHY_CARDINALITY");
            }
            
            // Lookup dimension record based on unique name of known dimension.
            DimensionRecord realDimRecord =
                    getDimensionRecord(executionEnvironment, connection, restrictions, realDUN);
            // The owning dimension must exist; without it there is no type or rank to report for
            // this hierarchy.
            if (realDimRecord == null)
            {
                throw new XMLAException(XMLAMessageKeys.MET_CANNOT_FIND_DIMENSION, realDUN, cubeName, catalogName);
            }
            
            // Grab real type of dimension
            dimRec.setType(realDimRecord.getType());
            
            // Start from the rank of the dimension
            dimRec.setRank(realDimRecord.getRank());
            
            // Members of Account and Scenario dimensions do not roll up
            if (dimRec.getType() == DimensionTypeEnum.ACCOUNT || dimRec.getType() == DimensionTypeEnum.SCENARIO)
            {
                dimRec.setMembersRollup(false);
            }
            
            // Measures dimension corner case
            if (dimRec.getType() == DimensionTypeEnum.MEASURE)
            {
                dimRec.setRank(Integer.MAX_VALUE);
            }
            else
            {
                // Override ordinal if hierarchy ordinal would be considered more exact
                value = currentRow.getValue(hierarchyOrdinalOrd);
                if (!value.isNull())
                {
                    dimRec.setRank(value.getInteger());
                }
            }
            
            // Check to see how many hierarchies are assigned to this dimension
            long hierCount = getHierarchyCount(executionEnvironment, connection, restrictions, realDimRecord.getUniqueName());
            
            // A group name and description are set only when the dimension has more than one
            // hierarchy; a single-hierarchy dimension stands for itself and gets no group.
            if (hierCount > 1)
            {
                dimRec.setDimensionGroupName(realDimRecord.getName());
                dimRec.setDimensionGroupDescription(realDimRecord.getDescription());    
            }
            
            dimRec.setUniqueId(RecordType.DIMENSION, dimRec.getUniqueName());
            
            // Fall back to the last identifier of the unique name when the name is empty
            if (dimRec.getName() == null || dimRec.getName().length() == 0)
            {
                try 
                {
                    String name = UniqueNameParser.parseLastIdentifier(dimRec.getUniqueName());
                    dimRec.setName(name);
                }
                catch (UniqueNameParserException e) 
                {
                    throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
                }
            }
            
            result.add(dimRec);
        }
        return result;
    }

    /**
     * Returns the number of hierarchies of the given dimension. When hierarchies are returned as
     * dimensions, the hierarchy rowset is counted directly. Otherwise the count goes through
     * getHierarchies, restricted to catalog, schema and cube.
     */
    private long getHierarchyCount(ExecutionEnvironment executionEnvironment, XMLAConnection connection, IRestrictions restrictions, String dimensionUniqueName)
    {
        XMLACapabilities capabilities = connection.getCapabilities();
        
        // When hierarchies are returned as dimensions, count them with a discover request
        if (capabilities.canReturnHierarchiesAsDimensions())
        {
            // Initialize arguments
            KeyValueList xmlaProperties = new KeyValueList();
            KeyValueList xmlaRestrictions = new KeyValueList();

            // Pull restrictions from incoming restriction object
            String catalogName = (String) restrictions.getValueOf(RestrictionType.CATALOG);
            String schemaName = (String) restrictions.getValueOf(RestrictionType.SCHEMA);
            String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
            
            // Convert restrictions to argument format
            xmlaRestrictions.add("CATALOG_NAME", catalogName);
            if (null != schemaName)
            {
                xmlaRestrictions.add("SCHEMA_NAME", schemaName);
            }
            xmlaRestrictions.add("CUBE_NAME", cubeName);
            if (null != dimensionUniqueName)
            {
                xmlaRestrictions.add("DIMENSION_UNIQUE_NAME", dimensionUniqueName);
            }
            // Issue discover request for relevant metadata
            XMLARowset rowset =
                    connection.performDiscoverRequest(executionEnvironment, "MDSCHEMA_HIERARCHIES",
                            xmlaRestrictions, xmlaProperties);
            
            return rowset.numRows();
        } else 
        {
            // Only catalog, schema and cube are carried over, so restrictions unrelated to
            // hierarchies do not narrow the count.
            IRestrictions newRestrictions = restrictions.duplicate(new RestrictionType[]{RestrictionType.CATALOG, RestrictionType.SCHEMA, RestrictionType.CUBE});
            if (null != dimensionUniqueName)
                newRestrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, dimensionUniqueName);

            List<HierarchyRecord> records;
            
            records = getHierarchies(executionEnvironment, connection, newRestrictions);

            
            return records.size();
        }
    }

    /**
     * Returns the first dimension record matching the unique name, or null when none matches. Only
     * catalog and cube are carried over from the incoming restrictions; schema is dropped.
     */
    private DimensionRecord getDimensionRecord(ExecutionEnvironment executionEnvironment,
            XMLAConnection connection,
            IRestrictions restrictions,
            String dimensionUniqueName)
    {
        XMLACapabilities capabilities = connection.getCapabilities();
        // The cache is not used when hierarchies are returned as dimensions
        boolean useCache = canUseCache() && !capabilities.canReturnHierarchiesAsDimensions();

        IRestrictions newRestrictions = restrictions.duplicate(new RestrictionType[]{RestrictionType.CATALOG, RestrictionType.CUBE});
        newRestrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, dimensionUniqueName);

        boolean needToFilter = false;
        if (useCache)
        {
            List<DimensionRecord> records;
            
            records = getCachedMetadata(MetadataOperation.DIMENSIONS, newRestrictions);
            
            // A cache hit returns the first record without a new request. An empty cached list
            // counts as a miss.
            if (null != records && records.isEmpty() == false)
            {
                return records.get(0);
            }
            if (canPrefetchModelMetadata())
            {
                // Fetch all dimensions of the cube so the cached result can be reused, and filter afterwards
                newRestrictions.remove(RestrictionType.DIMENSION_UNIQUE_NAME);
                needToFilter = true;
            }
        }   

        // The log context must be exited in finally so it is not left active when the discover
        // request throws.
        XMLALogContext logCtx = XMLALogContext.enter();
        logCtx.setEnvironment(executionEnvironment);
        logCtx.setMetadataOp(MetadataOperation.PROPERTIES);
        List<DimensionRecord> records = null;
        try 
        {
            records = getDimensionsAsDimensions(executionEnvironment, connection, newRestrictions);
        }
        finally 
        {
            logCtx.exit();
        }
        
        DimensionRecord dimRec = null;
        if (useCache)
        {
            // Records are sorted by rank before caching, so later cache hits get them in rank
            // order, with measures last.
            Collections.sort(records, new RankComparator());
            // The cache key is the restriction set as changed above, so with prefetch it is the
            // whole-cube key and not the single-dimension one.
            putCachedMetadata(MetadataOperation.DIMENSIONS, newRestrictions, records);
            
            if (needToFilter)
            {
                // Filtering happens after caching, so the cache keeps the full cube list and only
                // the returned record is narrowed to the requested name.
                records = this.filterDimensionRecords(records, dimensionUniqueName);
                if (!records.isEmpty()) 
                {
                    dimRec = records.get(0);
                }
            }
            else if (!records.isEmpty())
            {
                dimRec = records.get(0);
            }
        }
        else if (!records.isEmpty()) 
        {
            dimRec = records.get(0);
        }
        
        // return first dimension from record list
        return dimRec;
    }

    /**
     * Looks up one hierarchy by unique name within catalog, schema and cube, and returns null when
     * nothing matches.
     */
    private HierarchyRecord getHierarchyRecord(ExecutionEnvironment executionEnvironment,
            XMLAConnection connection,
            IRestrictions restrictions,
            String sHUN)
    {
        IRestrictions newRestrictions = restrictions.duplicate(new RestrictionType[]{RestrictionType.CATALOG, RestrictionType.SCHEMA, RestrictionType.CUBE});
        newRestrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, sHUN);
        List<HierarchyRecord> hiers;

        hiers = getHierarchies(executionEnvironment, connection, newRestrictions);
 
        // With a filter on a hierarchy unique name - we should get back a single hierarchy - or nothing at all
        if (null != hiers && hiers.isEmpty() == false)
        {
            return hiers.get(0);
        }
        return null;
    }

 
}
