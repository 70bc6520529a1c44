/*
 * Maps database and JDBC-style type names to broader kinds so that a type can be matched by
 * meaning rather than by its exact name. A static initializer fills two lookup tables keyed by
 * upper-case type names. One table gives the broad category, such as string, number or interval.
 * The other gives a finer high-level type that splits numbers into integer or decimal and
 * date-times into date or time. The two static methods strip any bracketed length or precision
 * from the input and normalize its case and spaces before looking it up in one of these tables.
 */
package com.norbevia.xqe.transformation.moser;

import java.util.HashMap;
import java.util.HashSet;

/**
 * This class is capable for finding the data type category, e.g array, number,
 * object, etc. for a known database type. It may help to implement similar
 * function for mapping between a known database to another.
 * 
 * The intent is when doing mapping, the foundation rule is semantic holding.
 * For example, if VARCHAR(20) in a database is to be mapped to another
 * database, we may be tempted to take VARCHAR(20) in the second database.
 * However, a more accurate approach is to find its datatype category, i.e "
 * string", and find the corresponding "string" in the second database.
 * 
 */
public class ReferenceResolver
{
    /**
     * Data types of the same category.
     */
    public static final String DT_CATEGORY_BOOLEAN = "boolean";
    /**
     * Category values are what generateDatatypeCategory returns; they also serve as high-level
     * values for kinds that the high-level table does not subdivide.
     */
    public static final String DT_CATEGORY_STRING = "string";
    public static final String DT_CATEGORY_NUMBER = "number";
    /**
     * The HIGH_LEVEL_ values are used only in the high-level table: integer and decimal refine the
     * number category, and date and time refine datetime.
     */
    public static final String HIGH_LEVEL_DT_INTEGER = "integer";
    public static final String HIGH_LEVEL_DT_DECIMAL = "decimal";
    public static final String DT_CATEGORY_DATETIME = "datetime";
    public static final String HIGH_LEVEL_DT_DATE = "date";
    public static final String HIGH_LEVEL_DT_TIME = "time";
    public static final String DT_CATEGORY_INTERVAL = "interval";
    public static final String DT_CATEGORY_ARRAY = "array";
    public static final String DT_CATEGORY_OBJECT = "object";
    public static final String DT_CATEGORY_PERIOD = "period";

    public static final String AUTOMATIC = "automatic";
    public static final String ATTRIBUTE = "attribute";
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    public static final String ASC = "ascending";
    public static final String LAST = "last";

    /**
     * Data type names, all in upper case. Most of them follow the names in
     * java.sql.Types.
     */
    public static final String DT_BIT = "BIT";
    /**
     * These names are the exact keys of the lookup tables, and inputs are matched against them
     * only after upper-casing and turning spaces into underscores, so any new name must be upper
     * case with underscores or no input can reach it.
     */
    public static final String DT_BOOLEAN = "BOOLEAN";
    public static final String DT_CHAR = "CHAR";
    public static final String DT_LONGNVARCHAR = "LONGNVARCHAR";
    public static final String DT_LONGVARCHAR = "LONGVARCHAR";
    public static final String DT_NCHAR = "NCHAR";
    public static final String DT_NVARCHAR = "NVARCHAR";
    public static final String DT_VARCHAR = "VARCHAR";
    public static final String DT_DATALINK = "DATALINK";
    public static final String DT_JSON = "JSON";
    public static final String DT_SQLXML = "SQLXML";
    public static final String DT_CLOB = "CLOB";
    public static final String DT_NCLOB = "NCLOB";
    public static final String DT_BIGINT = "BIGINT";
    public static final String DT_DOUBLE = "DOUBLE";
    public static final String DT_FLOAT = "FLOAT";
    public static final String DT_INTEGER = "INTEGER";
    public static final String DT_REAL = "REAL";
    public static final String DT_SMALLINT = "SMALLINT";
    public static final String DT_TINYINT = "TINYINT";
    public static final String DT_DECIMAL = "DECIMAL";
    public static final String DT_NUMERIC = "NUMERIC";
    public static final String DT_LONG = "LONG";
    public static final String DT_DATE = "DATE";
    public static final String DT_TIME = "TIME";
    public static final String DT_TIMESTAMP = "TIMESTAMP";
    /**
     * An input of "timestamp tz" normalizes to this key, because each space in the trimmed name
     * becomes an underscore.
     */
    public static final String DT_TIMESTAMP_TZ = "TIMESTAMP_TZ";
    public static final String DT_TIME_TZ = "TIME_TZ";

    /*
     * Interval data types.
     */
    public static final String DT_INTERVAL_YEAR = "INTERVAL_YEAR";
    /**
     * Multi-word interval names match the same way, e.g. "interval year to month" becomes
     * "INTERVAL_YEAR_TO_MONTH".
     */
    public static final String DT_INTERVAL_YEAR_TO_MONTH = "INTERVAL_YEAR_TO_MONTH";
    public static final String DT_INTERVAL_MONTH = "INTERVAL_MONTH";
    public static final String DT_INTERVAL_DAY = "INTERVAL_DAY";
    public static final String DT_INTERVAL_DAY_TO_HOUR = "INTERVAL_DAY_TO_HOUR";
    public static final String DT_INTERVAL_DAY_TO_MINUTE = "INTERVAL_DAY_TO_MINUTE";
    public static final String DT_INTERVAL_DAY_TO_SECOND = "INTERVAL_DAY_TO_SECOND";
    public static final String DT_INTERVAL_HOUR = "INTERVAL_HOUR";
    public static final String DT_INTERVAL_HOUR_TO_MINUTE = "INTERVAL_HOUR_TO_MINUTE";
    public static final String DT_INTERVAL_HOUR_TO_SECOND = "INTERVAL_HOUR_TO_SECOND";
    public static final String DT_INTERVAL_MINUTE = "INTERVAL_MINUTE";
    public static final String DT_INTERVAL_MINUTE_TO_SECOND = "INTERVAL_MINUTE_TO_SECOND";
    public static final String DT_INTERVAL_SECOND = "INTERVAL_SECOND";

    /**
     * ROWSET is put in the same array category as ARRAY.
     */
    public static final String DT_ARRAY = "ARRAY";
    public static final String DT_ROWSET = "ROWSET";

    /**
     * Binary types are put in the object category, not the string category, so binary data is not
     * treated as text when categorized.
     */
    public static final String DT_LONGVARBINARY = "LONGVARBINARY";
    public static final String DT_BINARY = "BINARY";
    public static final String DT_VARBINARY = "VARBINARY";
    public static final String DT_BLOB = "BLOB";

    /**
     * These names have no scalar kind of their own and fall into the object category.
     */
    public static final String DT_REF = "REF";
    public static final String DT_DISTINCT = "DISTINCT";
    public static final String DT_JAVA_OBJECT = "JAVA_OBJECT";
    public static final String DT_OTHER = "OTHER";
    public static final String DT_STRUCT = "STRUCT";
    public static final String DT_NULL = "NULL";
    public static final String DT_ROWID = "ROWID";

    /*
     * Period data types.
     */
    public static final String DT_PERIOD_DATE = "PERIOD_DATE";
    /**
     * Period names map to "period" in both tables.
     */
    public static final String DT_PERIOD_TIME = "PERIOD_TIME";
    public static final String DT_PERIOD_TIME_TZ = "PERIOD_TIME_TZ";
    public static final String DT_PERIOD_TIMESTAMP = "PERIOD_TIMESTAMP";
    public static final String DT_PERIOD_TIMESTAMP_TZ = "PERIOD_TIMESTAMP_TZ";

    /**
     * DT_UNKNOWN is used in the case where a very rare data type
     * (user-defined) is found and it can't be told which data type category
     * it belongs to.
     */
    public static final String DT_UNKNOWN = "UNKNOWN";

    /**
     * Type name to broad category, whose values are always one of the DT_CATEGORY_ constants; read
     * by generateDatatypeCategory.
     */
    private static final HashMap<String, String> DATATYPENAME_TO_DTC_MAP = new HashMap<String, String>();
    /**
     * Has the same keys as the category table, paired entry by entry in the static block; its
     * values are either a category or one of the HIGH_LEVEL_ refinements. Read by
     * generateHighLevelDatatype.
     */
    private static final HashMap<String, String> DATATYPENAME_TO_HLD_MAP = new HashMap<String, String>();
    /**
     * Filled in the static block with the character types, the integer-like types other than
     * NUMERIC, DECIMAL, the date and time types and the interval types; DOUBLE, FLOAT, REAL and
     * NUMERIC are not added.
     */
    private static final HashSet<String> FACET_DT = new HashSet<String>();

    /**
     * Class initialization finishes this block before any static method of the class can run, so a
     * lookup never sees a half-filled table. Each name is put into both tables one after the
     * other; a name added to only one of them would get a result from one method and null from the
     * other.
     */
    static
    {
	// BIT and BOOLEAN share the boolean value in both tables, so the two cannot be told apart
	// after the lookup.
	DATATYPENAME_TO_DTC_MAP.put(DT_BIT, DT_CATEGORY_BOOLEAN);
        DATATYPENAME_TO_HLD_MAP.put(DT_BIT, DT_CATEGORY_BOOLEAN);
	DATATYPENAME_TO_DTC_MAP.put(DT_BOOLEAN, DT_CATEGORY_BOOLEAN);
        DATATYPENAME_TO_HLD_MAP.put(DT_BOOLEAN, DT_CATEGORY_BOOLEAN);
	// Character types have the same value, "string", at both levels.
	DATATYPENAME_TO_DTC_MAP.put(DT_CHAR, DT_CATEGORY_STRING);
        DATATYPENAME_TO_HLD_MAP.put(DT_CHAR, DT_CATEGORY_STRING);
        FACET_DT.add(DT_CHAR);
	DATATYPENAME_TO_DTC_MAP.put(DT_LONGNVARCHAR, DT_CATEGORY_STRING);
        DATATYPENAME_TO_HLD_MAP.put(DT_LONGNVARCHAR, DT_CATEGORY_STRING);
        FACET_DT.add(DT_LONGNVARCHAR);
	DATATYPENAME_TO_DTC_MAP.put(DT_LONGVARCHAR, DT_CATEGORY_STRING);
        DATATYPENAME_TO_HLD_MAP.put(DT_LONGVARCHAR, DT_CATEGORY_STRING);
        FACET_DT.add(DT_LONGVARCHAR);
	DATATYPENAME_TO_DTC_MAP.put(DT_NCHAR, DT_CATEGORY_STRING);
        DATATYPENAME_TO_HLD_MAP.put(DT_NCHAR, DT_CATEGORY_STRING);
        FACET_DT.add(DT_NCHAR);
	DATATYPENAME_TO_DTC_MAP.put(DT_NVARCHAR, DT_CATEGORY_STRING);
        DATATYPENAME_TO_HLD_MAP.put(DT_NVARCHAR, DT_CATEGORY_STRING);
        FACET_DT.add(DT_NVARCHAR);
	DATATYPENAME_TO_DTC_MAP.put(DT_VARCHAR, DT_CATEGORY_STRING);
        DATATYPENAME_TO_HLD_MAP.put(DT_VARCHAR, DT_CATEGORY_STRING);
        FACET_DT.add(DT_VARCHAR);
	// These text-like types are strings in both tables but are not added to FACET_DT.
	DATATYPENAME_TO_DTC_MAP.put(DT_DATALINK, DT_CATEGORY_STRING);
        DATATYPENAME_TO_HLD_MAP.put(DT_DATALINK, DT_CATEGORY_STRING);
	DATATYPENAME_TO_DTC_MAP.put(DT_JSON, DT_CATEGORY_STRING);
        DATATYPENAME_TO_HLD_MAP.put(DT_JSON, DT_CATEGORY_STRING);
	DATATYPENAME_TO_DTC_MAP.put(DT_SQLXML, DT_CATEGORY_STRING);
        DATATYPENAME_TO_HLD_MAP.put(DT_SQLXML, DT_CATEGORY_STRING);
	DATATYPENAME_TO_DTC_MAP.put(DT_CLOB, DT_CATEGORY_STRING);
        DATATYPENAME_TO_HLD_MAP.put(DT_CLOB, DT_CATEGORY_STRING);
	DATATYPENAME_TO_DTC_MAP.put(DT_NCLOB, DT_CATEGORY_STRING);
        DATATYPENAME_TO_HLD_MAP.put(DT_NCLOB, DT_CATEGORY_STRING);

	// Every numeric name is "number" as a category, while the high-level table separates them. For
	// example, "bigint" gives "number" from generateDatatypeCategory but "integer" from
	// generateHighLevelDatatype.
	DATATYPENAME_TO_DTC_MAP.put(DT_BIGINT, DT_CATEGORY_NUMBER);
        DATATYPENAME_TO_HLD_MAP.put(DT_BIGINT, HIGH_LEVEL_DT_INTEGER);
        FACET_DT.add(DT_BIGINT);
	DATATYPENAME_TO_DTC_MAP.put(DT_DOUBLE, DT_CATEGORY_NUMBER);
        DATATYPENAME_TO_HLD_MAP.put(DT_DOUBLE, HIGH_LEVEL_DT_DECIMAL);
	// DOUBLE, FLOAT and REAL all become "decimal" at the high level.
	DATATYPENAME_TO_DTC_MAP.put(DT_FLOAT, DT_CATEGORY_NUMBER);
        DATATYPENAME_TO_HLD_MAP.put(DT_FLOAT, HIGH_LEVEL_DT_DECIMAL);
	DATATYPENAME_TO_DTC_MAP.put(DT_INTEGER, DT_CATEGORY_NUMBER);
        DATATYPENAME_TO_HLD_MAP.put(DT_INTEGER, HIGH_LEVEL_DT_INTEGER);
        FACET_DT.add(DT_INTEGER);
	DATATYPENAME_TO_DTC_MAP.put(DT_REAL, DT_CATEGORY_NUMBER);
        DATATYPENAME_TO_HLD_MAP.put(DT_REAL, HIGH_LEVEL_DT_DECIMAL);
	DATATYPENAME_TO_DTC_MAP.put(DT_SMALLINT, DT_CATEGORY_NUMBER);
        DATATYPENAME_TO_HLD_MAP.put(DT_SMALLINT, HIGH_LEVEL_DT_INTEGER);
        FACET_DT.add(DT_SMALLINT);
	DATATYPENAME_TO_DTC_MAP.put(DT_TINYINT, DT_CATEGORY_NUMBER);
        DATATYPENAME_TO_HLD_MAP.put(DT_TINYINT, HIGH_LEVEL_DT_INTEGER);
        FACET_DT.add(DT_TINYINT);
	DATATYPENAME_TO_DTC_MAP.put(DT_DECIMAL, DT_CATEGORY_NUMBER);
        DATATYPENAME_TO_HLD_MAP.put(DT_DECIMAL, HIGH_LEVEL_DT_DECIMAL);
        FACET_DT.add(DT_DECIMAL);
	DATATYPENAME_TO_DTC_MAP.put(DT_LONG, DT_CATEGORY_NUMBER);
        DATATYPENAME_TO_HLD_MAP.put(DT_LONG, HIGH_LEVEL_DT_INTEGER);
        FACET_DT.add(DT_LONG);
	// NUMERIC is always "decimal": "numeric(10,0)" is cut to "NUMERIC" before the lookup, so a
	// scale of zero does not make it "integer".
	DATATYPENAME_TO_DTC_MAP.put(DT_NUMERIC, DT_CATEGORY_NUMBER);
        DATATYPENAME_TO_HLD_MAP.put(DT_NUMERIC, HIGH_LEVEL_DT_DECIMAL);

	// DATE and TIME get their own high-level values, while TIME_TZ shares "time" with TIME.
	DATATYPENAME_TO_DTC_MAP.put(DT_DATE, DT_CATEGORY_DATETIME);
        DATATYPENAME_TO_HLD_MAP.put(DT_DATE, HIGH_LEVEL_DT_DATE);
        FACET_DT.add(DT_DATE);
	DATATYPENAME_TO_DTC_MAP.put(DT_TIME, DT_CATEGORY_DATETIME);
        DATATYPENAME_TO_HLD_MAP.put(DT_TIME, HIGH_LEVEL_DT_TIME);
        FACET_DT.add(DT_TIME);
	DATATYPENAME_TO_DTC_MAP.put(DT_TIMESTAMP, DT_CATEGORY_DATETIME);
        // No high-level timestamp constant exists, so both timestamp names use the category value
        // "datetime" as their high-level type.
        DATATYPENAME_TO_HLD_MAP.put(DT_TIMESTAMP, DT_CATEGORY_DATETIME);
        FACET_DT.add(DT_TIMESTAMP);
	DATATYPENAME_TO_DTC_MAP.put(DT_TIMESTAMP_TZ, DT_CATEGORY_DATETIME);
        DATATYPENAME_TO_HLD_MAP.put(DT_TIMESTAMP_TZ, DT_CATEGORY_DATETIME);
        FACET_DT.add(DT_TIMESTAMP_TZ);
	DATATYPENAME_TO_DTC_MAP.put(DT_TIME_TZ, DT_CATEGORY_DATETIME);
        DATATYPENAME_TO_HLD_MAP.put(DT_TIME_TZ, HIGH_LEVEL_DT_TIME);
        FACET_DT.add(DT_TIME_TZ);

	// Every interval name maps to "interval" in both tables, so the unit range in the name is not
	// kept after a lookup.
	DATATYPENAME_TO_DTC_MAP.put(DT_INTERVAL_YEAR, DT_CATEGORY_INTERVAL);
        DATATYPENAME_TO_HLD_MAP.put(DT_INTERVAL_YEAR, DT_CATEGORY_INTERVAL);
        FACET_DT.add(DT_INTERVAL_YEAR);
	DATATYPENAME_TO_DTC_MAP.put(DT_INTERVAL_YEAR_TO_MONTH, DT_CATEGORY_INTERVAL);
        DATATYPENAME_TO_HLD_MAP.put(DT_INTERVAL_YEAR_TO_MONTH, DT_CATEGORY_INTERVAL);
        FACET_DT.add(DT_INTERVAL_YEAR_TO_MONTH);
	DATATYPENAME_TO_DTC_MAP.put(DT_INTERVAL_MONTH, DT_CATEGORY_INTERVAL);
        DATATYPENAME_TO_HLD_MAP.put(DT_INTERVAL_MONTH, DT_CATEGORY_INTERVAL);
        FACET_DT.add(DT_INTERVAL_MONTH);
	DATATYPENAME_TO_DTC_MAP.put(DT_INTERVAL_DAY, DT_CATEGORY_INTERVAL);
        DATATYPENAME_TO_HLD_MAP.put(DT_INTERVAL_DAY, DT_CATEGORY_INTERVAL);
        FACET_DT.add(DT_INTERVAL_DAY);
	DATATYPENAME_TO_DTC_MAP.put(DT_INTERVAL_DAY_TO_HOUR, DT_CATEGORY_INTERVAL);
        DATATYPENAME_TO_HLD_MAP.put(DT_INTERVAL_DAY_TO_HOUR, DT_CATEGORY_INTERVAL);
        FACET_DT.add(DT_INTERVAL_DAY_TO_HOUR);
	DATATYPENAME_TO_DTC_MAP.put(DT_INTERVAL_DAY_TO_MINUTE, DT_CATEGORY_INTERVAL);
        DATATYPENAME_TO_HLD_MAP.put(DT_INTERVAL_DAY_TO_MINUTE, DT_CATEGORY_INTERVAL);
        FACET_DT.add(DT_INTERVAL_DAY_TO_MINUTE);
	DATATYPENAME_TO_DTC_MAP.put(DT_INTERVAL_DAY_TO_SECOND, DT_CATEGORY_INTERVAL);
        DATATYPENAME_TO_HLD_MAP.put(DT_INTERVAL_DAY_TO_SECOND, DT_CATEGORY_INTERVAL);
        FACET_DT.add(DT_INTERVAL_DAY_TO_SECOND);
	DATATYPENAME_TO_DTC_MAP.put(DT_INTERVAL_HOUR, DT_CATEGORY_INTERVAL);
        DATATYPENAME_TO_HLD_MAP.put(DT_INTERVAL_HOUR, DT_CATEGORY_INTERVAL);
        FACET_DT.add(DT_INTERVAL_HOUR);
	DATATYPENAME_TO_DTC_MAP.put(DT_INTERVAL_HOUR_TO_MINUTE, DT_CATEGORY_INTERVAL);
        DATATYPENAME_TO_HLD_MAP.put(DT_INTERVAL_HOUR_TO_MINUTE, DT_CATEGORY_INTERVAL);
        FACET_DT.add(DT_INTERVAL_HOUR_TO_MINUTE);
	DATATYPENAME_TO_DTC_MAP.put(DT_INTERVAL_HOUR_TO_SECOND, DT_CATEGORY_INTERVAL);
        DATATYPENAME_TO_HLD_MAP.put(DT_INTERVAL_HOUR_TO_SECOND, DT_CATEGORY_INTERVAL);
        FACET_DT.add(DT_INTERVAL_HOUR_TO_SECOND);
	DATATYPENAME_TO_DTC_MAP.put(DT_INTERVAL_MINUTE, DT_CATEGORY_INTERVAL);
        DATATYPENAME_TO_HLD_MAP.put(DT_INTERVAL_MINUTE, DT_CATEGORY_INTERVAL);
        FACET_DT.add(DT_INTERVAL_MINUTE);
	DATATYPENAME_TO_DTC_MAP.put(DT_INTERVAL_MINUTE_TO_SECOND, DT_CATEGORY_INTERVAL);
        DATATYPENAME_TO_HLD_MAP.put(DT_INTERVAL_MINUTE_TO_SECOND, DT_CATEGORY_INTERVAL);
        FACET_DT.add(DT_INTERVAL_MINUTE_TO_SECOND);
	DATATYPENAME_TO_DTC_MAP.put(DT_INTERVAL_SECOND, DT_CATEGORY_INTERVAL);
        DATATYPENAME_TO_HLD_MAP.put(DT_INTERVAL_SECOND, DT_CATEGORY_INTERVAL);
        FACET_DT.add(DT_INTERVAL_SECOND);

	// Collection-like names are "array" at both levels.
	DATATYPENAME_TO_DTC_MAP.put(DT_ARRAY, DT_CATEGORY_ARRAY);
        DATATYPENAME_TO_HLD_MAP.put(DT_ARRAY, DT_CATEGORY_ARRAY);
	DATATYPENAME_TO_DTC_MAP.put(DT_ROWSET, DT_CATEGORY_ARRAY);
        DATATYPENAME_TO_HLD_MAP.put(DT_ROWSET, DT_CATEGORY_ARRAY);

	// Binary, reference, user-defined and other non-scalar names are "object" at both levels.
	DATATYPENAME_TO_DTC_MAP.put(DT_LONGVARBINARY, DT_CATEGORY_OBJECT);
        DATATYPENAME_TO_HLD_MAP.put(DT_LONGVARBINARY, DT_CATEGORY_OBJECT);
	DATATYPENAME_TO_DTC_MAP.put(DT_BINARY, DT_CATEGORY_OBJECT);
        DATATYPENAME_TO_HLD_MAP.put(DT_BINARY, DT_CATEGORY_OBJECT);
	DATATYPENAME_TO_DTC_MAP.put(DT_VARBINARY, DT_CATEGORY_OBJECT);
        DATATYPENAME_TO_HLD_MAP.put(DT_VARBINARY, DT_CATEGORY_OBJECT);
	DATATYPENAME_TO_DTC_MAP.put(DT_BLOB, DT_CATEGORY_OBJECT);
        DATATYPENAME_TO_HLD_MAP.put(DT_BLOB, DT_CATEGORY_OBJECT);
	DATATYPENAME_TO_DTC_MAP.put(DT_REF, DT_CATEGORY_OBJECT);
        DATATYPENAME_TO_HLD_MAP.put(DT_REF, DT_CATEGORY_OBJECT);
	DATATYPENAME_TO_DTC_MAP.put(DT_DISTINCT, DT_CATEGORY_OBJECT);
        DATATYPENAME_TO_HLD_MAP.put(DT_DISTINCT, DT_CATEGORY_OBJECT);
	DATATYPENAME_TO_DTC_MAP.put(DT_JAVA_OBJECT, DT_CATEGORY_OBJECT);
        DATATYPENAME_TO_HLD_MAP.put(DT_JAVA_OBJECT, DT_CATEGORY_OBJECT);
	DATATYPENAME_TO_DTC_MAP.put(DT_OTHER, DT_CATEGORY_OBJECT);
        DATATYPENAME_TO_HLD_MAP.put(DT_OTHER, DT_CATEGORY_OBJECT);
	DATATYPENAME_TO_DTC_MAP.put(DT_STRUCT, DT_CATEGORY_OBJECT);
        DATATYPENAME_TO_HLD_MAP.put(DT_STRUCT, DT_CATEGORY_OBJECT);
	// The NULL type name is also put in the object category.
	DATATYPENAME_TO_DTC_MAP.put(DT_NULL, DT_CATEGORY_OBJECT);
        DATATYPENAME_TO_HLD_MAP.put(DT_NULL, DT_CATEGORY_OBJECT);
	DATATYPENAME_TO_DTC_MAP.put(DT_ROWID, DT_CATEGORY_OBJECT);
        DATATYPENAME_TO_HLD_MAP.put(DT_ROWID, DT_CATEGORY_OBJECT);

	// Period names carry no high-level refinement, so both tables give "period".
	DATATYPENAME_TO_DTC_MAP.put(DT_PERIOD_DATE, DT_CATEGORY_PERIOD);
        DATATYPENAME_TO_HLD_MAP.put(DT_PERIOD_DATE, DT_CATEGORY_PERIOD);
	DATATYPENAME_TO_DTC_MAP.put(DT_PERIOD_TIME, DT_CATEGORY_PERIOD);
        DATATYPENAME_TO_HLD_MAP.put(DT_PERIOD_TIME, DT_CATEGORY_PERIOD);
	DATATYPENAME_TO_DTC_MAP.put(DT_PERIOD_TIME_TZ, DT_CATEGORY_PERIOD);
        DATATYPENAME_TO_HLD_MAP.put(DT_PERIOD_TIME_TZ, DT_CATEGORY_PERIOD);
	DATATYPENAME_TO_DTC_MAP.put(DT_PERIOD_TIMESTAMP, DT_CATEGORY_PERIOD);
        DATATYPENAME_TO_HLD_MAP.put(DT_PERIOD_TIMESTAMP, DT_CATEGORY_PERIOD);
	DATATYPENAME_TO_DTC_MAP.put(DT_PERIOD_TIMESTAMP_TZ, DT_CATEGORY_PERIOD);
        DATATYPENAME_TO_HLD_MAP.put(DT_PERIOD_TIMESTAMP_TZ, DT_CATEGORY_PERIOD);
    }

    /**
     * Find data type category from a JDBC data type name. Data types of the
     * same category are like STRING: VARCHAR, NVARCHAR, LONGVARCHAR, etc.
     * 
     * @param dataType
     *            The data type for the data item.
     * 
     * @return The data type category, or null if the data type is null or
     *         unknown.
     */
    public static String generateDatatypeCategory(String dataType)
    {
        // The check must come before trim, which would throw a NullPointerException on null.
        if (dataType == null)
        {
            return null;
        }
	/*
	 * Strip any length or precision, e.g. "VARCHAR(42)" -> "VARCHAR".
	 */
	dataType = dataType.trim();
	// Only the first "(" counts, so "DECIMAL(10,2)" becomes "DECIMAL". Trimming again after the
	// cut ensures a trailing space before the bracket is not kept in the key. An empty or blank input reaches
	// the lookup as an empty key and so returns null.
	int index = dataType.indexOf("(");
	// A result of -1 means that the name has no bracket and is looked up whole.
	if (index != -1)
	{
	    dataType = dataType.substring(0, index).trim();
	}
	// Example: " varchar (42) " is trimmed, cut at index 8 to "varchar ", trimmed to "varchar",
	// upper-cased to "VARCHAR" and found as "string". Only literal spaces become underscores.
	// Because no table value is DT_UNKNOWN, an unmatched name gives null rather than that
	// constant.
	return DATATYPENAME_TO_DTC_MAP.get(dataType.toUpperCase().replaceAll(" ", "_"));
    }

    /**
     * Find the high level data type from a JDBC data type name.
     * 
     * @param dataType
     *            The data type for the data item.
     * 
     * @return The high level data type, or null if the data type is null or
     *         unknown.
     */
    public static String generateHighLevelDatatype(String dataType)
    {
        // The normalization below matches generateDatatypeCategory step for step; if the two drift
        // apart, a name could resolve in one method and not in the other.
        if (dataType == null)
        {
            return null;
        }
	// The name is trimmed before the bracket search so that leading spaces do not stay in the key.
	dataType = dataType.trim();
	int index = dataType.indexOf("(");
	if (index != -1)
	{
	    // Only the first "(" counts, and the trim after the cut removes a space before the
	    // bracket, e.g. "decimal (10,2)" becomes "decimal".
	    dataType = dataType.substring(0, index).trim();
	}
	// Example: "interval day to second" becomes "INTERVAL_DAY_TO_SECOND" and gives "interval";
	// "time_tz" becomes "TIME_TZ" and gives "time"; an unknown or blank name gives null.
	return DATATYPENAME_TO_HLD_MAP.get(dataType.toUpperCase().replaceAll(" ", "_"));
    }

}
