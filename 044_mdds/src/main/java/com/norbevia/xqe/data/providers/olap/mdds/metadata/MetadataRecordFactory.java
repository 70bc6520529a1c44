/*
 * Converts metadata entities from an MDDS response into typed metadata records of one kind, chosen
 * when the factory is built. createRecord dispatches on that kind to a builder. Each builder
 * starts from a fresh record and copies attribute values from the entity. Most reads pass the
 * record's current value as the fallback argument, and most builders finish by stamping the
 * factory's catalog and cube names. Static helpers turn MDDS timestamp strings and MDDS type names
 * into engine values and data types. The factory keeps only final settings from construction, so
 * builders share no mutable state.
 */
package com.norbevia.xqe.data.providers.olap.mdds.metadata;

import com.norbevia.xqe.data.providers.olap.mdds.MDDSMessageKeys;
import com.norbevia.xqe.data.providers.olap.mdds.util.MDDSConstants;
import com.norbevia.xqe.data.providers.olap.mdds.util.MDDSException;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.data.values.TimestampValue;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.metadata.RollupTypeEnum;
import com.norbevia.xqe.metadata.record.AliasRecord;
import com.norbevia.xqe.metadata.record.CatalogRecord;
import com.norbevia.xqe.metadata.record.CubeRecord;
import com.norbevia.xqe.metadata.record.DimensionRecord;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.metadata.record.LevelRecord;
import com.norbevia.xqe.metadata.record.MeasureRecord;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.metadata.record.MetadataRecord;
import com.norbevia.xqe.metadata.record.PropertyRecord;
import com.norbevia.xqe.metadata.record.RecordType;
import com.norbevia.xqe.util.LocalizedString;

@SuppressWarnings("nls")
public class MetadataRecordFactory {

    /**
     * Record kind this factory builds; fixed for the instance's lifetime and read only by
     * createRecord to pick a builder.
     */
    private final RecordType type;
    /**
     * Catalog name applied by every builder except the catalog builder, and only when non-null;
     * for cubes it replaces the Catalog_Name read from the entity.
     */
    private final String catalogName;
    /**
     * Cube name written by the alias, dimension, hierarchy, level, measure, member and property
     * builders; unlike catalogName it is assigned even when null.
     */
    private final String cubeName;

    /**
     * @param theType - Cube, Dimension, etc.
     * @param theCatalogName - used to override any catalog name returned by MDDS if needed
     * @param theCubeName    - used to override any cube name returned by MDDS if needed
     */
    public MetadataRecordFactory(RecordType theType, String theCatalogName, String theCubeName) {
        type = theType;
        catalogName = theCatalogName;
        cubeName = theCubeName;
    }

    public RecordType getRecordType() {
        return type;
    }

    /**
     * Builds a new record on each call. Any kind without a case here returns null, which
     * MetadataResponse.getRecords turns into an MDDSException.
     */
    public MetadataRecord createRecord(MetadataResponseEntity entity) {
        switch (type) {
        case CUBE:
            return createCubeRecord(entity);
        case DIMENSION:
            return createDimensionRecord(entity);
        case HIERARCHY:
            return createHierarchyRecord(entity);
        case LEVEL:
            return createLevelRecord(entity);
        case MEMBER:
            return createMemberRecord(entity);
        case MEASURE:
            return createMeasureRecord(entity);
        case PROPERTY:
            return createPropertyRecord(entity);
        case ALIAS:
            return createAliasRecord(entity);
        case CATALOG:
            return createCatalogRecord(entity);
        default:
            break;
        }
        return null;
    }

    public AliasRecord createAliasRecord(MetadataResponseEntity entity) {
        AliasRecord record = new AliasRecord();

        // Caption is the same as the Alias Table Name
        String aliasTableName = entity.getString(MetadataAttributes.Alias_Table_Name, record.getUniqueName());
        record.setUniqueName(aliasTableName);
        record.setName(aliasTableName);
        // The caption is tagged with the entity's default locale.
        LocalizedString caption = new LocalizedString(entity.getDefaultLocale(), aliasTableName);
        record.setCaption(caption);
        // Unlike most builders, this read passes null as the fallback, so the dimension unique
        // name is set only when the result is non-null.
        String dun = entity.getString(MetadataAttributes.Dimension_Unique_Name, null);
        if (dun != null) {
            record.setDimensionUniqueName(dun);
        }

        if (catalogName != null) {
            record.setCatalogName(catalogName);
        }
        record.setCubeName(cubeName);
        return record;
    }

    /**
     * Builds a catalog record whose name, unique name and caption text all come from Catalog_Name;
     * the factory's catalog and cube names are not applied here.
     */
    public CatalogRecord createCatalogRecord(MetadataResponseEntity entity) {
        CatalogRecord record = new CatalogRecord();

        // The name is set before the caption is built, so the caption's fallback,
        // record.getName(), already holds this value.
        record.setName(entity.getString(MetadataAttributes.Catalog_Name, record.getName()));
        record.setUniqueName(entity.getString(MetadataAttributes.Catalog_Name, record.getUniqueName()));
        record.setDescription(entity.getString(MetadataAttributes.Description, record.getDescription()));
        LocalizedString caption = new LocalizedString(entity.getDefaultLocale(),
                entity.getString(MetadataAttributes.Catalog_Name, record.getName()));
        record.setCaption(caption);

        return record;
    }

    /**
     * Builds a cube record: names, caption, description, catalog and schema, optimisation flag,
     * three timestamps, current period, suppression type and default measure, then the catalog
     * override.
     */
    public CubeRecord createCubeRecord(MetadataResponseEntity entity) {
        CubeRecord record = new CubeRecord();

        record.setName(entity.getString(MetadataAttributes.Cube_Name, record.getName()));
        record.setUniqueName(entity.getString(MetadataAttributes.Cube_Name, record.getUniqueName()));
        // A null caption from the entity sends control to the else branch, which builds one from
        // Cube_Name in the entity's default locale.
        LocalizedString caption = entity.getCaption();
        if (caption != null) {
            record.setCaption(caption);
        } else {
            // Caption falls back to the name
            LocalizedString cap = new LocalizedString(entity.getDefaultLocale(),
                    entity.getString(MetadataAttributes.Cube_Name, record.getName()));
            record.setCaption(cap);
        }
        record.setDescription(entity.getString(MetadataAttributes.Description, record.getDescription()));

        // Catalog and schema are set only when non-null; the catalog read here is replaced
        // afterwards if the factory's catalogName is non-null.
        String catalog = entity.getString(MetadataAttributes.Catalog_Name, record.getCatalogName());
        if (catalog != null) {
            record.setCatalogName(catalog);
        }
        String schemaName = entity.getString(MetadataAttributes.Schema_Name, record.getSchemaName());
        if (schemaName != null) {
            record.setSchemaName(schemaName);
        }
        // The Boolean wrapper allows null, and a null result leaves the record's optimisation flag
        // unchanged.
        Boolean isOptimized = entity.getBoolean(MetadataAttributes.Is_Optimized);
        if (isOptimized != null) {
            record.setIsOptimized(isOptimized);
        }
        // Created_On passes null as its fallback, so the created date is set only for a non-null
        // string; convertTimestamp also returns null for an empty one.
        String timestamp = entity.getString(MetadataAttributes.Created_On, null);
        if (timestamp != null) {
            record.setCreatedDate(convertTimestamp(timestamp));
        }
        // Here the fallback is the empty string. If that comes back, the null check still passes
        // and convertTimestamp("") returns null, so the data update date is set to null.
        timestamp = entity.getString(MetadataAttributes.Last_Data_Update, "");
        if (timestamp != null) {
            record.setDataUpdateDate(convertTimestamp(timestamp));
        }
        // The schema update date follows the same path, so an empty string likewise ends as a null
        // date.
        timestamp = entity.getString(MetadataAttributes.Last_Schema_Update, "");
        if (timestamp != null) {
            record.setSchemaUpdateDate(convertTimestamp(timestamp));
        }
        // The current period is stored as the raw string, an empty one included.
        String currentPeriod = entity.getString(MetadataAttributes.Current_Period, "");
        if (currentPeriod != null) {
            record.setCurrentPeriod(currentPeriod);
        }
        String suppressionType = entity.getString(MetadataAttributes.Suppression, "");
        if (suppressionType != null) {
            // Even an empty suppression string reaches fromMDDSTypeString, so that mapping decides
            // the result for empty input.
            record.setSuppressionType(ICube.CubeSuppressionTypeEnum.fromMDDSTypeString(suppressionType));
        }

        String cubeDefaultMeasure = entity.getString(MetadataAttributes.Default_Measure, "");
        if (cubeDefaultMeasure != null) {
            // Set the value of the internal field which will be exported as
            // Field name: "Default_Measure", "value"
            record.setDynamicField(MetadataAttributes.Default_Measure.name(), cubeDefaultMeasure);
        }

        // override with the requested catalog name
        if (catalogName != null) {
            record.setCatalogName(catalogName);
        }

        return record;

    }

    /**
     * Builds a dimension record. The type is resolved before the rollup rule at the end, because
     * that rule reads record.getType().
     */
    public DimensionRecord createDimensionRecord(MetadataResponseEntity entity) {
        DimensionRecord record = new DimensionRecord();

        // A null name leaves the record's default name in place; that name is also the uniqueId
        // fallback further down.
        String dimensionName = entity.getString(MetadataAttributes.Dimension_Name, record.getName());
        if (dimensionName != null) {
            record.setName(dimensionName);
        }
        record.setUniqueName(entity.getString(MetadataAttributes.Dimension_Unique_Name, record.getUniqueName()));
        record.setCaption(entity.getCaption());
        record.setDescription(entity.getString(MetadataAttributes.Description, record.getDescription()));
        record.setCardinality(entity.getInteger(MetadataAttributes.Cardinality, record.getCardinality()));
        record.setDefaultHierarchyUniqueName(
                entity.getString(MetadataAttributes.Default_Hierarchy, record.getDefaultHierarchyUniqueName()));
        record.setHidden(entity.getBoolean(MetadataAttributes.Is_Hidden, record.isHidden()));
        // The fallback is the record's current type in its MDDS string form, which
        // fromMDDSTypeString then converts back to an enum.
        String aType = entity.getString(MetadataAttributes.Type, record.getType().toMDDSType());
        record.setType(DimensionTypeEnum.fromMDDSTypeString(aType));
        
        // PPDS_CODE becomes the unique id, falling back to the name set above rather than the
        // unique name.
        record.setUniqueId(entity.getString(MetadataAttributes.PPDS_CODE, record.getName()));

        // With an empty-string fallback, the null check only skips a null result; an empty key is
        // still stored as a string dynamic field named after PPDS_KEY.
        String ppdsKey = entity.getString(MetadataAttributes.PPDS_KEY, "");
        if (ppdsKey != null) {
            record.setDynamicFieldAsString(MetadataAttributes.PPDS_KEY.toString(), ppdsKey);
        }

        // override with the requested catalog and cube names
        if (catalogName != null) {
            record.setCatalogName(catalogName);
        }
        // The cube name is assigned even when null, while the catalog override just above is
        // skipped for null.
        record.setCubeName(cubeName);

        // account and scenario dimensions do not roll up their members
        if (record.getType() == DimensionTypeEnum.ACCOUNT || record.getType() == DimensionTypeEnum.SCENARIO) {
            // This runs after setType. Dimension types other than these two keep the record's
            // default rollup setting.
            record.setMembersRollup(false);
        }
        return record;
    }

    /**
     * Builds a hierarchy record. The caption is taken from the entity as is, without the name
     * fallback the cube builder has.
     */
    public HierarchyRecord createHierarchyRecord(MetadataResponseEntity entity) {
        HierarchyRecord record = new HierarchyRecord();

        String hierarchyName = entity.getString(MetadataAttributes.Hierarchy_Name, record.getName());
        if (hierarchyName != null) {
            record.setName(hierarchyName);
        }
        record.setUniqueName(entity.getString(MetadataAttributes.Hierarchy_Unique_Name, record.getUniqueName()));

        String dun = entity.getString(MetadataAttributes.Dimension_Unique_Name, record.getDimensionUniqueName());
        if (dun != null) {
            record.setDimensionUniqueName(dun);
        }
        record.setCaption(entity.getCaption());
        // Each boolean flag here, and the parent-child and ragged flags below, passes the record's
        // current value as its fallback.
        record.setBalanced(entity.getBoolean(MetadataAttributes.Balanced_Hierarchy, record.isBalanced()));
        record.setHidden(entity.getBoolean(MetadataAttributes.Is_Hidden, record.isHidden()));

        // The default member is set only when the result is non-null; otherwise the record keeps
        // its existing default member unique name.
        String defualtMember = entity.getString(MetadataAttributes.Default_Member, record.getDefaultMemberUniqueName());
        if (defualtMember != null) {
            record.setDefaultMemberUniqueName(defualtMember);
        }
        record.setParentChild(entity.getBoolean(MetadataAttributes.Parent_Child_Hierarchy, record.isParentChild()));
        record.setRagged(entity.getBoolean(MetadataAttributes.Ragged_Hierarchy, record.isRagged()));
        record.setDescription(entity.getString(MetadataAttributes.Description, record.getDescription()));
        record.setCardinality(entity.getInteger(MetadataAttributes.Cardinality, record.getCardinality()));

        // The unique id falls back to the hierarchy name set above.
        record.setUniqueId(entity.getString(MetadataAttributes.PPDS_CODE, record.getName()));

        record.setHighestRollupMemberUniqueName(
                entity.getString(MetadataAttributes.Highest_Level_Rollup, record.getHighestRollupMemberUniqueName()));
        // Stored as a string dynamic field, an empty string included, as in the dimension and
        // level builders.
        String ppdsKey = entity.getString(MetadataAttributes.PPDS_KEY, "");
        if (ppdsKey != null) {
            record.setDynamicFieldAsString(MetadataAttributes.PPDS_KEY.toString(), ppdsKey);

        }
        record.setDisplayPath(entity.getString(MetadataAttributes.Display_Path, record.getDisplayPath()));
        // Always false for records from this builder, whatever the entity holds.
        record.setAttributeHierarchy(false);

        // override with the requested catalog and cube names
        if (catalogName != null) {
            record.setCatalogName(catalogName);
        }
        record.setCubeName(cubeName);

        return record;
    }

    /**
     * Builds a level record: parent dimension and hierarchy unique names first, then the level's
     * own identity, number, flags and ids.
     */
    public LevelRecord createLevelRecord(MetadataResponseEntity entity) {
        LevelRecord record = new LevelRecord();

        String dun = entity.getString(MetadataAttributes.Dimension_Unique_Name, record.getDimensionUniqueName());
        if (dun != null) {
            record.setDimensionUniqueName(dun);
        }
        String hun = entity.getString(MetadataAttributes.Hierarchy_Unique_Name, record.getHierarchyUniqueName());
        if (hun != null) {
            record.setHierarchyUniqueName(hun);
        }
        record.setUniqueName(entity.getString(MetadataAttributes.Level_Unique_Name, record.getUniqueName()));
        String levelName = entity.getString(MetadataAttributes.Level_Name, record.getName());
        if (levelName != null) {
            record.setName(levelName);
        }
        record.setLevelNumber(entity.getInteger(MetadataAttributes.Level_Number, record.getLevelNumber()));
        record.setCaption(entity.getCaption());

        record.setUniqueMemberNames(entity.getBoolean(MetadataAttributes.Is_Unique, record.hasUniqueMemberNames()));

        record.setDescription(entity.getString(MetadataAttributes.Description, record.getDescription()));
        record.setCardinality(entity.getInteger(MetadataAttributes.Cardinality, record.getCardinality()));

        // The unique id falls back to the level name just set, or to the record's default name
        // when that read gave null.
        record.setUniqueId(entity.getString(MetadataAttributes.PPDS_CODE, record.getName()));

        String ppdsKey = entity.getString(MetadataAttributes.PPDS_KEY, "");
        if (ppdsKey != null) {
            record.setDynamicFieldAsString(MetadataAttributes.PPDS_KEY.toString(), ppdsKey);
        }
        record.setHidden(entity.getBoolean(MetadataAttributes.Is_Hidden, record.isHidden()));

        // override with the requested catalog and cube names
        if (catalogName != null) {
            record.setCatalogName(catalogName);
        }
        record.setCubeName(cubeName);
        return record;
    }

    /**
     * Builds a measure record, including a regular and a time-state aggregate and a data type
     * taken from Data_Type, Precision and Scale.
     */
    public MeasureRecord createMeasureRecord(MetadataResponseEntity entity) {
        MeasureRecord record = new MeasureRecord();

        record.setUniqueName(entity.getString(MetadataAttributes.Measure_Unique_Name, record.getUniqueName()));
        record.setName(entity.getString(MetadataAttributes.Measure_Name, record.getName()));
        record.setCaption(entity.getCaption());
        record.setDescription(entity.getString(MetadataAttributes.Description, record.getDescription()));
        record.setDisplayPath(entity.getString(MetadataAttributes.Display_Path, record.getDisplayPath()));
        record.setUnits(entity.getString(MetadataAttributes.Units, record.getUnits()));
        record.setMeasureFolder(entity.getBoolean(MetadataAttributes.Measure_Folder, record.getMeasureFolder()));

        String mddsType = entity.getString(MetadataAttributes.Aggregator, record.getRegularAggregate().toMDDSType());
        record.setRegularAggregate(AggregateTypeEnum.valueOfMDDSString(mddsType));

        // The time-state fallback is the regular aggregate assigned just above, so whenever the
        // fallback is used the semi aggregate equals the regular one; placing this before the
        // regular assignment would change that fallback.
        mddsType = entity.getString(MetadataAttributes.Timestate_Aggregator, record.getRegularAggregate().toMDDSType());
        record.setSemiAggregate(AggregateTypeEnum.valueOfMDDSString(mddsType));

        // The fallback is the type name of the record's current data type, which convertDataType
        // must find as an MDDSTypes constant or the lookup throws.
        String dataType = entity.getString(MetadataAttributes.Data_Type, record.getDataType().getTypeName());
        // Precision and scale fall back to 0 here, whereas property records go through the
        // one-argument convertDataType, which passes -1.
        int precision = entity.getInteger(MetadataAttributes.Precision, 0);
        int scale = entity.getInteger(MetadataAttributes.Scale, 0);
        record.setDataType(convertDataType(dataType, precision, scale));
        
        // The unique id falls back to the measure name.
        record.setUniqueId(entity.getString(MetadataAttributes.PPDS_CODE, record.getName()));

        // override with the requested catalog and cube names
        if (catalogName != null) {
            record.setCatalogName(catalogName);
        }
        record.setCubeName(cubeName);

        return record;
    }

    /**
     * Builds a member record with its place in the dimension, hierarchy and level, its parent
     * links, member type and rollup type.
     */
    public MemberRecord createMemberRecord(MetadataResponseEntity entity) {
        MemberRecord record = new MemberRecord();

        String dun = entity.getString(MetadataAttributes.Dimension_Unique_Name, record.getDimensionUniqueName());
        if (dun != null) {
            record.setDimensionUniqueName(dun);
        }
        String hun = entity.getString(MetadataAttributes.Hierarchy_Unique_Name, record.getHierarchyUniqueName());
        if (hun != null) {
            record.setHierarchyUniqueName(hun);
        }
        String lun = entity.getString(MetadataAttributes.Level_Unique_Name, record.getLevelUniqueName());
        if (lun != null) {
            record.setLevelUniqueName(lun);
        }
        record.setUniqueName(entity.getString(MetadataAttributes.Member_Unique_Name, record.getUniqueName()));
        String memberName = entity.getString(MetadataAttributes.Member_Name, record.getName());
        if (memberName != null) {
            record.setName(memberName);
        }
        record.setCaption(entity.getCaption());
        record.setLevelNumber(entity.getInteger(MetadataAttributes.Level_Number, record.getLevelNumber()));
        // Parent level number, parent unique name and parent count each pass the record's current
        // value as the fallback.
        record.setParentLevelNumber(entity.getInteger(MetadataAttributes.Parent_Level, record.getParentLevelNumber()));
        record.setParentUniqueName(entity.getString(MetadataAttributes.Parent_Unique_Name, record.getParentUniqueName()));
        record.setParentCount(entity.getInteger(MetadataAttributes.Number_Of_Parents, record.getParentCount()));
        // The type takes the same MDDS string round trip as dimension types, starting from the
        // record's current type.
        record.setType(MemberTypeEnum.fromMDDSTypeString(entity.getString(MetadataAttributes.Type, record.getType().toMDDSType())));
        record.setDescription(entity.getString(MetadataAttributes.Description, record.getDescription()));

        // The unique id falls back to the member name set above.
        record.setUniqueId(entity.getString(MetadataAttributes.PPDS_CODE, record.getName()));

        String ppdsKey = entity.getString(MetadataAttributes.PPDS_KEY, "");
        if (ppdsKey != null) {
            record.setDynamicFieldAsString(MetadataAttributes.PPDS_KEY.toString(), ppdsKey);
        }

        // The rollup attribute is _rollupType. Its fallback is the record's current rollup type in
        // MDDS form, which RollupTypeEnum.fromMDDSTypeString converts back.
        String rollup = entity.getString(MetadataAttributes._rollupType, record.getRollupType().toMDDSType());
        RollupTypeEnum rollupType = RollupTypeEnum.fromMDDSTypeString(rollup);
        record.setRollupType(rollupType);

        // override with the requested catalog and cube names
        if (catalogName != null) {
            record.setCatalogName(catalogName);
        }
        record.setCubeName(cubeName);
        return record;
    }

    /**
     * Builds a property record from the Attribute_* values; unlike measures, its data type carries
     * no precision or scale.
     */
    public PropertyRecord createPropertyRecord(MetadataResponseEntity entity) {
        PropertyRecord record = new PropertyRecord();

        String dun = entity.getString(MetadataAttributes.Dimension_Unique_Name, record.getDimensionUniqueName());
        if (dun != null) {
            record.setDimensionUniqueName(dun);
        }
        String hun = entity.getString(MetadataAttributes.Hierarchy_Unique_Name, record.getHierarchyUniqueName());
        if (hun != null) {
            record.setHierarchyUniqueName(hun);
        }
        // The level unique name is assigned without a null guard, unlike the dimension and
        // hierarchy unique names above.
        record.setLevelUniqueName(entity.getString(MetadataAttributes.Level_Unique_Name, record.getLevelUniqueName()));
        record.setUniqueName(entity.getString(MetadataAttributes.Attribute_Unique_Name, record.getUniqueName()));
        String attributeName = entity.getString(MetadataAttributes.Attribute_Name, record.getName());
        if (attributeName != null) {
            record.setName(attributeName);
        }
        record.setCaption(entity.getCaption());

        String dataType = entity.getString(MetadataAttributes.Data_Type, record.getDataType().getTypeName());
        // The one-argument overload passes -1 for both precision and scale.
        record.setDataType(convertDataType(dataType));

        record.setDescription(entity.getString(MetadataAttributes.Description, record.getDescription()));
        // The role uses the V5 keyword form both ways: toV5Keyword of the current role is the
        // fallback, and RoleTypeEnum.fromV5 parses the result.
        String role = entity.getString(MetadataAttributes.Role, record.getRoleType().toV5Keyword());
        record.setRoleType(RoleTypeEnum.fromV5(role));

        // override with the requested catalog and cube names
        if (catalogName != null) {
            record.setCatalogName(catalogName);
        }
        record.setCubeName(cubeName);

        return record;
    }

    /**
     * Turns an MDDS timestamp string into a TimestampValue, returning null for null or empty
     * input.
     */
    static DateTimeValue convertTimestamp(String timestamp) {
        // YYYY-MM-DDTHH:MM:SS.MMMMMMM+HH:MM
        // 2011-01-01T23:59:59.0000000+00:00
        if (timestamp != null && !timestamp.equals("")) {
            // remove the T
            String isoTimestamp = timestamp.replace("T", " ");
            // Every T is replaced, not only the first; for example
            // 2011-01-01T23:59:59.0000000+00:00 becomes 2011-01-01 23:59:59.0000000+00:00 before
            // TimestampValue.set parses it.
            TimestampValue value = DataValueFactory.createTimestampValue();
            value.set(isoTimestamp);
            return value;
        }
        return null;
    }

    /**
     * For callers without size information; both precision and scale become -1.
     */
    static IDataType convertDataType(String mddsTypeString) {
        return convertDataType(mddsTypeString, -1, -1);
    }

    /**
     * Maps an MDDS type name to an engine data type. MDDSTypes.valueOf throws
     * IllegalArgumentException for a name that is not a constant and NullPointerException for
     * null, before the switch. The default branch raises MET_INVALID_DATATYPE for constants with
     * no case.
     */
    static IDataType convertDataType(String mddsTypeString, int precision, int scale) {
        IDataType xqeDataType = null;
        switch (MDDSConstants.MDDSTypes.valueOf(mddsTypeString)) {
            case Bigint:
                // Bigint maps to the long type and Long to the integer type, both sized by
                // precision and scale; Datetime and Time use only precision.
                xqeDataType = DataTypeFactory.getLongType(precision, scale);
                break;
            case Date:
                xqeDataType = DataTypeFactory.getDateType();
                break;
            case Datetime:
                xqeDataType = DataTypeFactory.getTimestampType(precision);
                break;
            case Float:
                xqeDataType = DataTypeFactory.getDoubleType();
                break;
            case Long:
                xqeDataType = DataTypeFactory.getIntegerType(precision, scale);
                break;
            case String:
                xqeDataType = DataTypeFactory.getStringType();
                break;
            case Time:
                xqeDataType = DataTypeFactory.getTimeType(precision);
                break;
            default:
                throw new MDDSException(MDDSMessageKeys.MET_INVALID_DATATYPE, mddsTypeString);
        }
        return xqeDataType;
    }

}
