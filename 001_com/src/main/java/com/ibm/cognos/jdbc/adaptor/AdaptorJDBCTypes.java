/*
 * Holds the integer type codes that adaptor code compares against: the standard names copied one
 * to one from java.sql.Types, so one class covers both, plus a block of negative codes for time
 * zone, interval and period types. AdaptorStatements.getExtendedData switches on these codes,
 * formatting the two extended time zone codes and reading every other code as a string.
 */
package com.ibm.cognos.jdbc.adaptor;

import java.sql.Types;

/**
 * JDBC type codes known to the adaptor layer: those of java.sql.Types, under the same names, and
 * the extended codes (negative, from -1001) for the types that plain JDBC has no code for, which
 * an IAdaptorResultSet reads through getExtendedData.
 */
public final class AdaptorJDBCTypes
{
    /**
     * Private so the class serves only as a holder of constants.
     */
    private AdaptorJDBCTypes()
    {
    }

    /**
     * Each standard entry takes its value from java.sql.Types, so it equals the code a driver's
     * metadata reports for that type.
     */
    public static final int BIT = Types.BIT;
    public static final int TINYINT = Types.TINYINT;
    public static final int SMALLINT = Types.SMALLINT;
    public static final int INTEGER = Types.INTEGER;
    public static final int BIGINT = Types.BIGINT;
    public static final int FLOAT = Types.FLOAT;
    public static final int REAL = Types.REAL;
    public static final int DOUBLE = Types.DOUBLE;
    public static final int NUMERIC = Types.NUMERIC;
    public static final int DECIMAL = Types.DECIMAL;
    public static final int CHAR = Types.CHAR;
    public static final int VARCHAR = Types.VARCHAR;
    public static final int LONGVARCHAR = Types.LONGVARCHAR;
    public static final int DATE = Types.DATE;
    public static final int TIME = Types.TIME;
    public static final int TIMESTAMP = Types.TIMESTAMP;
    public static final int BINARY = Types.BINARY;
    public static final int VARBINARY = Types.VARBINARY;
    public static final int LONGVARBINARY = Types.LONGVARBINARY;
    public static final int NULL = Types.NULL;
    public static final int OTHER = Types.OTHER;
    public static final int JAVA_OBJECT = Types.JAVA_OBJECT;
    public static final int DISTINCT = Types.DISTINCT;
    public static final int STRUCT = Types.STRUCT;
    public static final int ARRAY = Types.ARRAY;
    public static final int BLOB = Types.BLOB;
    public static final int CLOB = Types.CLOB;
    public static final int REF = Types.REF;
    public static final int DATALINK = Types.DATALINK;
    public static final int BOOLEAN = Types.BOOLEAN;
    public static final int ROWID = Types.ROWID;
    public static final int NCHAR = Types.NCHAR;
    public static final int NVARCHAR = Types.NVARCHAR;
    public static final int LONGNVARCHAR = Types.LONGNVARCHAR;
    public static final int NCLOB = Types.NCLOB;
    public static final int SQLXML = Types.SQLXML;
    /**
     * REF_CURSOR and the two TIMEZONE codes here are the standard Types codes; they are separate
     * from the -1001 and -1002 extended codes spelled TIME_ZONE, and getExtendedData gives them no
     * special formatting.
     */
    public static final int REF_CURSOR = Types.REF_CURSOR;
    public static final int TIME_WITH_TIMEZONE = Types.TIME_WITH_TIMEZONE;
    public static final int TIMESTAMP_WITH_TIMEZONE = Types.TIMESTAMP_WITH_TIMEZONE;

    // extended types
    public static final int TIMESTAMP_WITH_TIME_ZONE = -1001;
    /**
     * The extended codes run down one by one from -1001 to -1020; a new code needs a value outside
     * java.sql.Types and outside this run, since codes are compared only by value.
     */
    public static final int TIME_WITH_TIME_ZONE = -1002;
    /**
     * Thirteen interval codes, -1003 to -1015; getExtendedData reads each of them through
     * getString, as the driver's text.
     */
    public static final int INTERVAL_YEAR = -1003;
    public static final int INTERVAL_YEAR_TO_MONTH = -1004;
    public static final int INTERVAL_MONTH = -1005;
    public static final int INTERVAL_DAY = -1006;
    public static final int INTERVAL_DAY_TO_HOUR = -1007;
    public static final int INTERVAL_DAY_TO_MINUTE = -1008;
    public static final int INTERVAL_DAY_TO_SECOND = -1009;
    public static final int INTERVAL_HOUR = -1010;
    public static final int INTERVAL_HOUR_TO_MINUTE = -1011;
    public static final int INTERVAL_HOUR_TO_SECOND = -1012;
    public static final int INTERVAL_MINUTE = -1013;
    public static final int INTERVAL_MINUTE_TO_SECOND = -1014;
    public static final int INTERVAL_SECOND = -1015;
    /**
     * The period codes, -1016 to -1020, are likewise read as driver text by getExtendedData.
     */
    public static final int PERIOD_DATE = -1016;
    public static final int PERIOD_TIME = -1017;
    public static final int PERIOD_TIME_WITH_TIME_ZONE = -1018;
    public static final int PERIOD_TIMESTAMP = -1019;
    public static final int PERIOD_TIMESTAMP_WITH_TIME_ZONE = -1020;
}
