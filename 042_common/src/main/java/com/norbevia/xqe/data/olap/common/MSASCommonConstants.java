package com.norbevia.xqe.data.olap.common;

/**
 * Manages constants used by MSAS data sources.
 */
public final class MSASCommonConstants
{
    // ------------------------------------------------------------------------
    // Construction
    // ------------------------------------------------------------------------
    
    /**
     * Prevents construction of this class.
     */
    private MSASCommonConstants()
    {
    }
    
    // ------------------------------------------------------------------------
    // Class Constants
    // ------------------------------------------------------------------------
    
    /** Catalog name. */
    public static final String CATALOG = "CATALOG";
    
    /** Server name. */
    public static final String SERVER = "SERVER";
    
    // OLE DB Schema Types
    
    /** OLE-DB MSAS schema action type. */
    public static final String SCHEMA_ACTIONS = "MDSCHEMA_ACTIONS";
    
    /** OLE-DB MSAS schema catalog type. */
    public static final String SCHEMA_CATALOGS = "DBSCHEMA_CATALOGS";

    /** OLE-DB MSAS schema cubes type. */
    public static final String SCHEMA_CUBES = "MDSCHEMA_CUBES";

    /** OLE-DB MSAS schema dimension type. */
    public static final String SCHEMA_DIMENSIONS = "MDSCHEMA_DIMENSIONS";

    /** OLE-DB MSAS schema hierarchies type. */
    public static final String SCHEMA_HIERARCHIES = "MDSCHEMA_HIERARCHIES";

    /** OLE-DB MSAS schema levels type. */
    public static final String SCHEMA_LEVELS = "MDSCHEMA_LEVELS";

    /** OLE-DB MSAS schema measures type. */
    public static final String SCHEMA_MEASURES = "MDSCHEMA_MEASURES";
    
    /** OLE-DB MSAS schema Members  type. */
    public static final String SCHEMA_MEMBERS = "MDSCHEMA_MEMBERS";
    
    /** OLE-DB MSAS schema named sets  type. */
    public static final String SCHEMA_NAMEDSETS = "MDSCHEMA_SETS";

    /** OLE-DB MSAS schema properties  type. */
    public static final String SCHEMA_PROPERTIES = "MDSCHEMA_PROPERTIES";

    // Common Column Names
    
    /** Name of a catalog. */
    public static final String CATALOG_NAME = "CATALOG_NAME";
    
    /** Name of a schema. */
    public static final String SCHEMA_NAME = "SCHEMA_NAME";
    
    /** Name of a cube. */
    public static final String CUBE_NAME = "CUBE_NAME";

    /** Caption of a cube. */
    public static final String CUBE_CAPTION = "CUBE_CAPTION";
    
    /**Name of the action. */
    public static final String ACTION_NAME  = "ACTION_NAME";
   
    /** Action type.  */
    public static final String ACTION_TYPE  = "ACTION_TYPE";
    
    /** Action coordinate. */
    public static final String COORDINATE  = "COORDINATE";
    
    /** Action coordinate type. */
    public static final String COORDINATE_TYPE  = "COORDINATE_TYPE";
    
    /** Action caption. */
    public static final String ACTION_CAPTION  = "ACTION_CAPTION";
    
    /** Action description. */
    public static final String DESCRIPTION  = "DESCRIPTION";
    
    /** Creation date. */
    public static final String CREATED_ON  = "CREATED_ON";
    
    /** Schema last update. */
    public static final String LAST_SCHEMA_UPDATE  = "LAST_SCHEMA_UPDATE";
    
    /** Data last update. */
    public static final String LAST_DATA_UPDATE  = "LAST_DATA_UPDATE";
    
    /** Name of a dimension. */
    public static final String DIMENSION_NAME = "DIMENSION_NAME";
    
    /**
     * Full name of a dimension (for the whole cube to which it belongs). For
     * example, the unique name for the Color dimension of the Sample Cube
     * would be [Sample Cube].[Color].
     */
    public static final String DIMENSION_UNIQUE_NAME = "DIMENSION_UNIQUE_NAME";

    /** User-friendly name of a dimension. */
    public static final String DIMENSION_CAPTION = "DIMENSION_CAPTION";

    /**
     * Sequence number of a dimension (for the whole cube to which it belongs).
     * The number starts at 1. A sequence number is applied in a top-down and
     * left-to-right manner. That is, all dimensions that map to axis zero are
     * given a sequence number, starting from left to right, then dimensions that
     * map to axis one are given a sequence number, for example.
     */
    public static final String DIMENSION_ORDINAL = "DIMENSION_ORDINAL";

    /**
     * Enumeration value that describes the type of a dimension. <br>
     * MD_DIMTYPE_UNKNOWN = 0x0000 <br>
     * OLAP databases use this value by convention to indicate that a given
     * dimension is to be treated as the time dimension. If a dimension is
     * tagged with this type but has a different name, OLAP databases expect
     * that dimension to be named "Time". MD_DIMTYPE_TIME = 0x0001 <br>
     * MD_DIMTYPE_MEASURE = 0x0002 <br>
     * MD_DIMTYPE_OTHER = 0x0003 <br>
     * MD_DIMTYPE_QUANTITATIVE = 0x0005 <br>
     * Dimension is quantitative. Quantitive dimensions measure ordered values.
     * Qualitative dimensions measure non-ordered values.
     * MD_DIMTYPE_ACCOUNTS = 0x0007 <br>
     * Dimension has attribute hierarchies for standard account
     * intelligence attributes. Examples are: Account Type, Time Balance, and
     * Skipped Time Balance. MD_DIMTYPE_CUSTOMERS = 0x0008 <br>
     * Dimension contains customer data. MD_DIMTYPE_PRODUCTS = 0x0009 <br>
     * Dimension contains product data. MD_DIMTYPE_SCENARIO = 0x000a <br>
     * Dimension contains budgeting data. MD_DIMTYPE_UTILITY = 0x0006 <br>
     * Dimensions that have this type are invisible to client applications.
     * They contain special members used to implement write-back operations
     * without having to embed them in the measures dimension or in a regular
     * (visible) dimension. Note that a client application should not
     * explicitly cast to this enumeration but should instead code against the
     * general value -2, which is the constant value behind the enumeration
     * value. Casting will cause compatibility issues.
     */
    public static final String DIMENSION_TYPE = "DIMENSION_TYPE";

    /**
     * Total number of members in this dimension (for the whole cube to which
     * this dimension belongs).
     */
    public static final String DIMENSION_CARDINALITY = "DIMENSION_CARDINALITY";

    /**
     * Unique name of the default hierarchy of this dimension (as defined in
     * MDSCHEMA_HIERARCHIES).
     */
    public static final String DEFAULT_HIERARCHY = "DEFAULT_HIERARCHY";

    /** Name of a hierarchy. */
    public static final String HIERARCHY_NAME = "HIERARCHY_NAME";

    /**
     * Full name of a dimension. This name can be passed to a Multidimensional
     * Expressions function that takes a dimension name argument and correctly
     * resolves to the dimension. The dimension name is constructed by enclosing
     * each part of the name in square brackets. For example, the unique name
     * for the Color dimension of the Sample Cube would be [Color]., or
     * [Sample Cube].[Color].
     */
    public static final String HIERARCHY_UNIQUE_NAME = "HIERARCHY_UNIQUE_NAME";

    /** User-friendly name of a hierarchy. */
    public static final String HIERARCHY_CAPTION = "HIERARCHY_CAPTION";

    /** Total number of members in this hierarchy. */
    public static final String HIERARCHY_CARDINALITY = "HIERARCHY_CARDINALITY";

    /** Unique name of the default member of this hierarchy. */
    public static final String DEFAULT_MEMBER = "DEFAULT_MEMBER";

    /**
     * Current ordering number of this hierarchy. This number is applied in a
     * left-to-right, top-to-bottom natural reading order within the cube to
     * which this hierarchy belongs. The number starts at 1.
     */
    public static final String HIERARCHY_ORDINAL = "HIERARCHY_ORDINAL";

    /**
     * Origin of the hierarchy in a dimension. This value is one of the
     * following: <br>
     * MD_USER_DEFINED = 1 <br>
     * Hierarchy is defined by the user as a considered hierarchical
     * organization of the level. MD_SYSTEM_ENABLED = 2 <br>
     * User has selected attributes from which the hierarchy is automatically
     * created. The hierarchy structure itself originates from system functions.
     */
    public static final String HIERARCHY_ORIGIN = "HIERARCHY_ORIGIN";

    /** Defines the values contained within the HIERARCHY_ORIGIN column of the OLE-DB MSAS HIERARCHIES rowset. */
    public static final int HIERARCHY_ORIGIN_USER_DEFINED    = 1;

    /** Defines the values contained within the HIERARCHY_ORIGIN column of the OLE-DB MSAS HIERARCHIES rowset. */
    public static final int HIERARCHY_ORIGIN_SYSTEM_ENABLED  = 2;

    /**
     * Description of a display folder that hierarchies should be placed in when
     * browsing a cube.
     */
    public static final String HIERARCHY_DISPLAY_FOLDER = "HIERARCHY_DISPLAY_FOLDER";

    /**
     * A nonblank string if this level is part of a specific hierarchy. A blank
     * string if the hierarchy underlying the level does not exist, for example,
     * if the hierarchy has been optimized away.
     */
    public static final String STRUCTURE = "STRUCTURE";
    
    /**
     * Name of the all member column.
     */
    public static final String ALL_MEMBER = "ALL_MEMBER";
    
    /**
     * The name of the attribute hierarchy associated with this level. If this
     * attribute hierarchy does not exist, this string will be blank.
     */
    public static final String LEVEL_ATTRIBUTE_HIERARCHY_NAME = "LEVEL_ATTRIBUTE_HIERARCHY_NAME";

    /** User-friendly name of a level. */
    public static final String LEVEL_CAPTION = "LEVEL_CAPTION";

    /** Total number of members in this level. */
    public static final String LEVEL_CARDINALITY = "LEVEL_CARDINALITY";

    /** Name of the level. */
    public static final String LEVEL_NAME = "LEVEL_NAME";

    /**
     * Unique identifier of the level number of a member. The root level number
     * is zero and is always the All level. A level number is applied in a
     * top-down and left-right manner.
     */
    public static final String LEVEL_NUMBER = "LEVEL_NUMBER";

    /**
     * Full name of a level. This name can be passed to a Multidimensional
     * Expressions function that takes a level name argument and correctly
     * resolves to the level. The level name is constructed by enclosing each
     * part of the name in square brackets. For example, the unique name for the
     * Color level of the Sample Cube would be [Sample Cube].[Color].[Color].
     */
    public static final String LEVEL_UNIQUE_NAME = "LEVEL_UNIQUE_NAME";

    /**
     * Set of flags that specifies how the level name is constructed. Can be a
     * combination of the following values: <br>
     * MD_LEVEL_UNOPTIMIZED = 0 <br>
     * Indicates that the MD_LEVEL_KEY flag was specified when the level was
     * defined. This flag can be combined with the MD_LEVEL_LEVELNAME flag. The
     * unique name for the level is constructed as follows:
     * LEVEL_UNIQUE_NAME = "[All].[<level name>].[<member key>]" MD_LEVEL_LEVELNAME = 0x0001 <br>
     * Indicates that the LEVEL_NAME should match [<level name>] in the
     * LEVEL_UNIQUE_NAME when the level name is not unique across the cube and
     * the MD_LEVEL_UNOPTIMIZED flag is specified. MD_LEVEL_CALCULATED = 0x0002 <br>
     * Indicates that the level is a calculated member.
     */
    public static final String LEVEL_UNIQUE_SETTINGS = "LEVEL_UNIQUE_SETTINGS";
    
    /**
     * Name of measure.
     */
    public static final String MEASURE_NAME = "MEASURE_NAME";

    /**
     * Full name of a measure. For example, the unique name for the Unit Sales
     * measure of the Sales cube would be [Measures].[Unit Sales].
     */
    public static final String MEASURE_UNIQUE_NAME = "MEASURE_UNIQUE_NAME";

    /**
     * Unit of measure. This can be any character string describing the units of
     * measure. MEASURE_UNITS can be empty.
     */
    public static final String MEASURE_UNITS = "MEASURE_UNITS";

    /** The XML data type of the measure. */
    public static final String DATA_TYPE = "DATA_TYPE";

    /**
     * Aggregation type used for the measure. MEASURE_AGGREGATOR can be one of
     * the following: <br>
     * MDMEASURE_AGGR_UNKNOWN = 0 <br>
     * The measure has no aggregator defined for it. MDMEASURE_AGGR_SUM = 1 <br>
     * The measure is aggregated through summation. MDMEASURE_AGGR_COUNT = 2 <br>
     * The measure is aggregated through counting. MDMEASURE_AGGR_MIN = 3 <br>
     * The measure is aggregated by minimum. MDMEASURE_AGGR_MAX = 4 <br>
     * The measure is aggregated by maximum. MDMEASURE_AGGR_AVG = 5 <br>
     * The measure is aggregated by average. MDMEASURE_AGGR_VAR = 6 <br>
     * The measure is aggregated by variance. MDMEASURE_AGGR_STD = 7 <br>
     * The measure is aggregated by standard deviation. MDMEASURE_AGGR_CALCULATED = 0x7F <br>
     * The measure is calculated based on the calculations defined on it.
     */
    public static final String MEASURE_AGGREGATOR = "MEASURE_AGGREGATOR";

    /** User-friendly name of a measure. */
    public static final String MEASURE_CAPTION = "MEASURE_CAPTION";

    /** Number of digits in a measure's value. */
    public static final String NUMERIC_PRECISION = "NUMERIC_PRECISION";

    /** Number of digits to the right of the decimal point in a measure's value. */
    public static final String NUMERIC_SCALE = "NUMERIC_SCALE";

    /**
     * Description of a display folder that measures should be placed in when
     * browsing a cube.
     */
    public static final String MEASURE_DISPLAY_FOLDER = "MEASURE_DISPLAY_FOLDER";
    
    /** The name of the group to which the measure belongs. */
    public static final String MEASURE_GROUP_NAME = "MEASUREGROUP_NAME";
    
    /** The name of the member. */
    public static final String MEMBER_NAME = "MEMBER_NAME";
    
    /** The unique name of the member. */
    public static final String MEMBER_UNIQUE_NAME = "MEMBER_UNIQUE_NAME";
    
    /** The caption of the member. */
    public static final String MEMBER_CAPTION = "MEMBER_CAPTION";
    
    /** The type of the member. */
    public static final String MEMBER_TYPE = "MEMBER_TYPE";
    
    /** The count of the children for this member. */
    public static final String CHILDREN_CARDINALITY = "CHILDREN_CARDINALITY";
    
    /** The parent level of the member. */
    public static final String PARENT_LEVEL = "PARENT_LEVEL";
    
    /** The unique name of the parent member. */
    public static final String PARENT_UNIQUE_NAME = "PARENT_UNIQUE_NAME";
    
    /** The count of the parents of this member. */
    public static final String PARENT_COUNT = "PARENT_COUNT";

    /** The name of the named set. */
    public static final String SET_NAME = "SET_NAME";

    /** The expression which defines the named set. */
    public static final String EXPRESSION = "EXPRESSION";

    /** The dimensions that make up the named set. */
    public static final String DIMENSIONS = "DIMENSIONS";

    /** Separator preceding a bracketed part of a unique name. */
    public static final String DOT_BRACKET = ".[";

    /** The display folder for the named set. */
    public static final String SET_DISPLAY_FOLDER = "SET_DISPLAY_FOLDER";

    /** The descriptive caption for the named set. */
    public static final String SET_CAPTION = "SET_CAPTION";

    /** The name of the property. */
    public static final String PROPERTY_NAME = "PROPERTY_NAME";

    /** The descriptive caption for the property. */
    public static final String PROPERTY_CAPTION = "PROPERTY_CAPTION";

    /**
     * The name of the MSAS supported property corresponding to the property
     * name retrieved from the data source metadata.
     */
    public static final String PROPERTY_NAME_MEMBER_VALUE   = "MEMBER_VALUE";

    /**
     * The name of the MSAS supported property corresponding to the property
     * name retrieved from the data source metadata.
     */
    public static final String PROPERTY_NAME_SKIPPED_LEVELS = "SKIPPED_LEVELS";

    /**
     * The name of the MSAS supported property corresponding to the property
     * name retrieved from the data source metadata.
     */
    public static final String PROPERTY_NAME_CUSTOM_ROLLUP  = "CUSTOM_ROLLUP";

    /**
     * The name of the MSAS supported property corresponding to the property
     * name retrieved from the data source metadata.
     */
    public static final String PROPERTY_NAME_NAME           = "NAME";

    /**
     * The name of the MSAS supported property corresponding to the property
     * name retrieved from the data source metadata.
     */
    public static final String PROPERTY_NAME_UNARY_OPERATOR = "UNARY_OPERATOR";

    /**
     * A prefix of a property name which identifies this property as a key for the
     * object. If this property contains a value, it contains a component of the
     * object's key.
     */
    public static final String PREFIX_KEY_PROPERTY = "KEY";
    
    /**
     * A prefix of a property name which identifies this property as a key for the
     * object. If this property contains a value, it contains a component of the
     * object's key. OLEDB can have have multiple KEY properties (Key0, Key1, etc)
     */
    public static final String PREFIX_KEY0_PROPERTY = "KEY0";

    /**
     * A prefix of a property name which identifies this property as a key for the
     * object. If this property contains a value, it contains a component of the
     * object's key. OLEDB can have have multiple KEY properties (Key0, Key1, etc)
     */
    public static final String PREFIX_KEY1_PROPERTY = "KEY1";
    
    /**
     * The name of the Member Key property. This value is returned as part of the OLEDB
     * Member Properties rowset.
     */
    public static final String MEMBER_KEY_PROPERTY_NAME = "MEMBER_KEY";

    /**
     * Prefix used to identify properties which are non-display properties.
     */
    public static final String PREFIX_TRAN_PROPERTY = "TRAN";
    
    /**
     * Property which Essbase uses to determine if its a plus or minus or a no-op.
     */
    public static final String ROLLUP_TYPE_PROPERTY_NAME = "_rollupType";
    
    /** The name of the property with the member's PPDS code. */
    public static final String PPDS_CODE_PROPERTY_NAME= "PPDS_CODE";
}
