/*
 * Maps property names from metadata requests to method names on metadata records, and converts
 * returned property values into the form a request expects. getMappedProperty looks a name up
 * first in a table kept per record type, then in a common table used by every record type. Both
 * tables are static, filled once by the static initializers and only read afterwards.
 * translatePropertyValue is independent of the lookup: it picks a conversion from the property
 * name first and from the value's runtime type second.
 */
package com.norbevia.xqe.metadata.mdquery.parser;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.mdquery.MDQueryAdapter;
import com.norbevia.xqe.metadata.record.RecordType;
import com.norbevia.xqe.trace.LogLevel;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is the library for all the properties from MDDS which are mapped
 * to XQE properties.
 */
public class PropertiesLibrary {
    /** Keywords for properties(hierarchy). */
    private static final String HAS_CHILDREN = "Has_Children";
    private static final String GET_NAME = "getName";
    private static final String GET_UNIQUE_NAME = "getUniqueName";

    /** Keyword for hidden property. */
    private static final String M_IS_HIDDEN = "isHidden";
    private static final String IS_HIDDEN = "Is_Hidden";

    /** Keywords for macro properties. */
    private static final String SCALE = "Scale";
    private static final String PRECISION = "Precision";
    /**
     * Same method name that the common table gives for Data_Type, Precision and Scale, so all
     * three properties resolve to one getter.
     */
    private static final String GET_DATA_TYPE = "getDataType";

    /** Keywords for member properties. */
    // this is propertie member of members record, not same as return member
    private static final String MEMBER_NAME = "Member_Name";
    private static final String MEMBER_UNIQUE_NAME = "Member_Unique_Name";

    /** Keywords for level properties. */
    // this is propertie level of levels record, not same as return level
    private static final String LEVEL_UNIQUE_NAME = "Level_Unique_Name";

    /** Keywords for various public MetadataOperation records properties. */
    private static final String GET_HIERARCHY_UNIQUE_NAME = "getHierarchyUniqueName";
    private static final String HIERARCHY_UNIQUE_NAME = "Hierarchy_Unique_Name";

    /** Keywords for various public MetadataOperation records properties. */
    private static final String GET_DIMENSION_UNIQUE_NAME = "getDimensionUniqueName";
    private static final String DIMENSION_UNIQUE_NAME = "Dimension_Unique_Name";

    /** Keywords for various public MetadataOperation records properties. */
    private static final String CUBE_NAME = "Cube_Name";
    private static final String CATALOG_NAME = "Catalog_Name";

    /**
     * translatePropertyValue checks this name before any type test, so a caption value comes back
     * exactly as given, even when it is null or an enum.
     */
    private static final String CAPTION = "Caption";
    // caption is a common property and need to be handled specially

    public static final String EMPTY_STRING = "";

    /** Property Library for common properties */
    private static Map<String, String> commonLib = new HashMap<String, String>();

    /** Property Library for each record type */
    private static Map<RecordType, Map<String, String>> recordsLib = new HashMap<RecordType, Map<String, String>>();

    // populate the common property library
    static {
        // Fallback entries for all record types; a record-type table overrides an entry here only
        // when it maps the same key to a non-null method name.
        commonLib.put("Caption", "getCaption");
        commonLib.put("Description", "getDescription");
        commonLib.put("Catalog_Name", "getCatalogName");
        commonLib.put("Schema_Name", "getSchemaName");
        commonLib.put("Cube_Name", "getCubeName");
        commonLib.put("Dimension_Unique_Name", "getDimensionUniqueName");
        commonLib.put("Hierarchy_Unique_Name", "getHierarchyUniqueName");
        commonLib.put("Level_Unique_Name", "getLevelUniqueName");
        commonLib.put("Level_Number", "getLevelNumber");
        commonLib.put("Member_Unique_Name", "getMemberUniqueName");
        commonLib.put("Member_Name", "getMemberName");
        commonLib.put("Cardinality", "getCardinality");
        commonLib.put("Data_Type", "getDataType");
        // Precision and Scale both resolve to getDataType here, so callers get the same method
        // name for Data_Type, Precision and Scale and must tell them apart by the property name.
        commonLib.put("Precision", "getDataType"); // special handling
        commonLib.put("Scale", "getDataType"); // special handling
        commonLib.put("PPDS_CODE", "getUniqueId");
        commonLib.put("Is_Hidden", "isHidden");
        commonLib.put("Display_Path", "getDisplayPath");
        commonLib.put("Type", "getType");

    }

    // populate the RecordsType-Property Library for various operation records
    static {
        Map<String, String> action = new HashMap<String, String>();
        // For actions the Name property resolves to getUniqueName, not getName.
        action.put("Name", "getUniqueName");
        action.put("CommandType", "getCommandType");
        action.put("Command", "getCommand");
        action.put("CoordinateType", "getCoordinateType");
        action.put("CoordinateValue", "getCoordinateValue");
        recordsLib.put(RecordType.ACTION, action);

        Map<String, String> alias = new HashMap<String, String>();
        alias.put("Alias_Table_Name", "getName");
        recordsLib.put(RecordType.ALIAS, alias);

        Map<String, String> attr = new HashMap<String, String>();
        attr.put("Attribute_Name", "getName");
        attr.put("Attribute_Unique_Name", "getUniqueName");
        attr.put("Role", "getRoleType");
        recordsLib.put(RecordType.PROPERTY, attr);

        Map<String, String> catalog = new HashMap<String, String>();
        // Overrides the common entry for catalogs: Catalog_Name on a CATALOG record resolves to
        // getUniqueName, while on a CUBE record it falls through to the common getCatalogName.
        catalog.put("Catalog_Name", "getUniqueName");
        recordsLib.put(RecordType.CATALOG, catalog);

        Map<String, String> cube = new HashMap<String, String>();
        cube.put("Cube_Name", "getUniqueName");
        cube.put("Created_On", "getCreatedDate");
        cube.put("Last_Schema_Update", "getSchemaUpdateDate");
        cube.put("Last_Data_Update", "getDataUpdateDate");
        cube.put("Current_Period", "getCurrentPeriod");
        // Stored and returned verbatim by getMappedProperty; the leading "@" keeps it apart from
        // the getter names used elsewhere in these tables.
        cube.put("Default_Measure", "@DefaultMeasure"); // special handling
        cube.put("Suppression", "getSuppressionType");
        cube.put("Is_Optimized", "getIsOptimized");
        recordsLib.put(RecordType.CUBE, cube);

        Map<String, String> dim = new HashMap<String, String>();
        dim.put("Dimension_Unique_Name", "getUniqueName");
        dim.put("Dimension_Name", "getName");
        dim.put("Default_Hierarchy", "getDefaultHierarchyUniqueName");

        dim.put("Measure_Dimension", "getIsMeasureDimension");
        // A null value acts like a missing key: getMappedProperty then consults the common table,
        // which has no Regular_Dimension or Time_Dimension entry, so the result is null.
        dim.put("Regular_Dimension", null); // special handling
        dim.put("Time_Dimension", null); // special handling
        dim.put("Dimension_Group_Name", "getDimensionGroupName");
        dim.put("Dimension_Group_Description",
                "getDimensionGroupDescription");
        dim.put("Is_Hidden", "isHidden");
        recordsLib.put(RecordType.DIMENSION, dim);

        Map<String, String> hier = new HashMap<String, String>();
        hier.put("Hierarchy_Unique_Name", "getUniqueName");
        hier.put("Hierarchy_Name", "getName");
        hier.put("Balanced_Hierarchy", "isBalanced");
        hier.put("Ragged_Hierarchy", "isRagged");
        hier.put("Parent_Child_Hierarchy", "isParentChild");
        hier.put("Default_Member", "getDefaultMemberUniqueName");
        hier.put("Highest_Level_Rollup",
                "getHighestRollupMemberUniqueName");
        // Null and absent from the common table, so getMappedProperty returns null for
        // Level_Semantics on hierarchies.
        hier.put("Level_Semantics", null); // special handling
        hier.put("SSAS_Attribute_Hierarchy", "getAttributeHierarchy");
        hier.put("Valid_From", "getValidFrom");
        hier.put("Valid_To", "getValidTo");
        hier.put("Is_Hidden", "isHidden");
        recordsLib.put(RecordType.HIERARCHY, hier);

        Map<String, String> lvl = new HashMap<String, String>();
        lvl.put("Level_Unique_Name", "getUniqueName");
        lvl.put("Level_Name", "getName");
        lvl.put("Is_Unique", "hasUniqueMemberNames");
        lvl.put("Base_Attribute_Hierarchy", "getAttributeHierarchyName");
        lvl.put("Is_Hidden", "isHidden");
        recordsLib.put(RecordType.LEVEL, lvl);

        Map<String, String> macro = new HashMap<String, String>();
        macro.put("Macro_Name", "getName");
        // Macro_Type shares getDataType with the common Data_Type entry.
        macro.put("Macro_Type", "getDataType"); 
        recordsLib.put(RecordType.MACRO, macro);

        Map<String, String> meas = new HashMap<String, String>();
        meas.put("Measure_Unique_Name", "getUniqueName");
        meas.put("Measure_Name", "getName");
        meas.put("Aggregator", "getRegularAggregate");
        meas.put("Units", "getUnits");
        meas.put("Timestate_Aggregator", "getSemiAggregate");
        meas.put("Timestate_Aggregator_Dimension",
                "getTimestateAggregatorDimension");
        // Through the null fallback, Precision and Scale on a MEASURE record resolve to the common
        // table's getDataType.
        meas.put("Precision", null); // special handling
        meas.put("Scale", null); // special handling
        meas.put("Measure_Folder", "getMeasureFolder");
        // Format has no common entry either, so it resolves to null.
        meas.put("Format", null); // special handling
        recordsLib.put(RecordType.MEASURE, meas);

        Map<String, String> member = new HashMap<String, String>();
        member.put("Member_Unique_Name", "getUniqueName");
        member.put("Member_Name", "getName");
        member.put("Parent_Unique_Name", "getParentUniqueName");
        // The getter returns a child count; translatePropertyValue turns it into a "true" or
        // "false" string under the Has_Children name.
        member.put("Has_Children", "getChildCardinality");
        member.put("Number_Of_Parents", "getParentCount");
        member.put("Parent_Level", "getParentLevelNumber");
        member.put("_rollupType", "getRollupType");
        // Neither suppression property appears in the common table, so both resolve to null for
        // members.
        member.put("Is_Suppressed", null); // special handling
        member.put("Suppressed_Parent_Count", null); // special handling
        recordsLib.put(RecordType.MEMBER, member);

        Map<String, String> set = new HashMap<String, String>();
        set.put("Named_Set_Name", "getName");
        set.put("Expression", "getExpression");
        recordsLib.put(RecordType.NAMEDSET, set);

        Map<String, String> var = new HashMap<String, String>();
        var.put("Variable_Unique_Name", "getUniqueName");
        var.put("Reference_Dimension_Unique_Name",
                "getDimensionUniqueName");
        var.put("Reference_Hierarchy_Unique_Name",
                "getHierarchyUniqueName");
        var.put("Selection_Type", "getSelectionType");
        var.put("Entry_Type", "getEntryType");
        var.put("Default_Low", "getDefaultLow");
        var.put("Default_High", "getDefaultHigh");
        var.put("Default_Low_Caption", "getLowCaption");
        var.put("Default_High_Caption", "getHighCaption");
        recordsLib.put(RecordType.VARIABLE, var);
    }

    /**
     * Returns the method name mapped to a property of the given record type,
     * falling back to the common properties.
     * 
     * @param  recordType is the record type
     * @param  propertyName is the property name record holds
     * 
     * @return  the mapped xqe property method name
     */
    public static String getMappedProperty(RecordType recordType,
            String propertyName) {
        // A record type with no table is only logged as an error; the lookup continues against the
        // common table alone.
        Map<String, String> propertiesMap = recordsLib.get(recordType);
        if (propertiesMap == null) {
            MDQueryAdapter.getLogger().log(LogLevel.ERROR,
                    "Properties Library for " + recordType.name()
                            + " doesn't exist.");
        }

        // Reads the specific entry only when a table exists for this record type.
        String methodName = propertiesMap != null ? propertiesMap.get(propertyName) : null;

        // This one test covers both an absent key and a key stored with a null value.
        if (methodName == null) {
            methodName = commonLib.get(propertyName);
        }

        // Null when neither table maps the name, e.g. Format on a MEASURE record.
        return methodName;
    }

    /**
     * Translate property value to meet request requirement.
     * 
     * @param  propertyName is the property name
     * @param  obj is the property value
     * 
     * @return  the new property value
     */
    public static Object translatePropertyValue(
            String propertyName,
            Object obj) {
        // Empty-string default, which is what a null value yields for any name except Caption.
        Object value = EMPTY_STRING;

        if (propertyName.equals(CAPTION)) {
            value = obj;
        } else if (propertyName.equals(HAS_CHILDREN)) {
            // The value must be an Integer; any other type throws ClassCastException here. For
            // example, 3 gives "true" and 0 gives "false".
            Integer num = (Integer) obj;
            // String.valueOf of a boolean, so the result is always "true" or "false" and never a
            // Boolean object.
            value = String.valueOf(num > 0);
        } else if (obj instanceof Enum) {
            // Empty parameter and argument arrays select and invoke the no-argument overload.
            Class<?>[] args = {};
            Object[] params = {};
            Method method;

            try {
                // getMethod finds only public methods, including inherited ones.
                method = obj.getClass().getMethod("toMDDSType", args);
                // The cast to String runs inside the try, so a result of another type also ends up
                // in the catch.
                value = (String) method.invoke(obj, params);
            } catch (Exception e) {
                // Covers a missing method, a failing call or a non-String result; for an enum,
                // toString gives the constant name unless it is overridden.
                value = obj.toString();
            }
        } else if (obj instanceof IDataType) {
            // obj is a complex type, don't need change value
            value = obj;
        } else if (obj != null) {
            // Any other non-null value becomes its toString form, so numbers and booleans come
            // back as strings.
            value = obj.toString();
        }

        // The result is the value itself for Caption and data types, otherwise a String, which is
        // empty when the value was null.
        return value;
    }
}
