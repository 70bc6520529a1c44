/*
 * Maps data type names read from a property file to long bit masks. Each single type owns one bit,
 * and each group mask sets several bits so that a type can be tested against a category. The
 * static block fills a name-to-mask table once, when the class loads. getDataTypeMask turns spaces
 * in a name into underscores before the lookup, and for a name it does not know it logs the name
 * and returns 0.
 */
package com.norbevia.xqe.bibushandler.datasource;

import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.trace.XQEDebugLog;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class PropertiesDataTypeMask {

    /**
     * Each single type is one power of two; 1 is bit 0.
     */
    public final static long BINARY_TYPE_MASK = 1;
    public final static long CLOB_TYPE_MASK = 2;
    /**
     * 6 is 4 + 2, so BLOB shares CLOB's bit, and a test of a value against CLOB_TYPE_MASK also
     * hits the BLOB mask.
     */
    public final static long BLOB_TYPE_MASK = 6;
    public final static long BOOLEAN_TYPE_MASK = 8;
    public final static long ROW_TYPE_MASK = 16;
    public final static long ARRAY_TYPE_MASK = 32;
    public final static long MULTISET_TYPE_MASK = 64;
    /**
     * 32 + 64 + 16 = 112, the three structured-type bits 4, 5 and 6.
     */
    public final static long COLLECTION_TYPE_MASK = ARRAY_TYPE_MASK
            + MULTISET_TYPE_MASK + ROW_TYPE_MASK;

    public final static long DATE_TYPE_MASK = 256;
    public final static long TIME_TYPE_MASK = 512;
    public final static long TIME_WITH_TIME_ZONE_TYPE_MASK = 1024;
    public final static long TIMESTAMP_TYPE_MASK = 2048;
    public final static long TIMESTAMP_WITH_TIME_ZONE_TYPE_MASK = 4096;
    public final static long PERIOD_TYPE_MASK = 8192;
    /**
     * 256 + 512 + 1024 + 2048 + 4096 + 8192 = 16128, which is bits 8 through 13.
     */
    public final static long DATETIME_TYPE_MASK = DATE_TYPE_MASK + TIME_TYPE_MASK
            + TIME_WITH_TIME_ZONE_TYPE_MASK + TIMESTAMP_TYPE_MASK + TIMESTAMP_WITH_TIME_ZONE_TYPE_MASK
            + PERIOD_TYPE_MASK;

    public final static long INTERVAL_DAY_TYPE_MASK = 65536;
    public final static long INTERVAL_DAY_TO_HOUR_TYPE_MASK = 131072;
    public final static long INTERVAL_DAY_TO_MINUTE_TYPE_MASK = 262144;
    public final static long INTERVAL_DAY_TO_SECOND_TYPE_MASK = 524288;
    public final static long INTERVAL_HOUR_TYPE_MASK = 1048576;
    public final static long INTERVAL_HOUR_TO_MINUTE_TYPE_MASK = 2097152;
    public final static long INTERVAL_HOUR_TO_SECOND_TYPE_MASK = 4194304;
    public final static long INTERVAL_MINUTE_TYPE_MASK = 8388608;
    public final static long INTERVAL_MINUTE_TO_SECOND_TYPE_MASK = 16777216;
    public final static long INTERVAL_SECOND_TYPE_MASK = 33554432;
    /**
     * Sum of the ten bits from 65536 (bit 16) to 33554432 (bit 25), which is 67043328.
     */
    public final static long INTERVAL_DAY_TIME_TYPE_MASK = INTERVAL_DAY_TYPE_MASK
            + INTERVAL_DAY_TO_HOUR_TYPE_MASK + INTERVAL_DAY_TO_MINUTE_TYPE_MASK
            + INTERVAL_DAY_TO_SECOND_TYPE_MASK + INTERVAL_HOUR_TYPE_MASK
            + INTERVAL_HOUR_TO_MINUTE_TYPE_MASK + INTERVAL_HOUR_TO_SECOND_TYPE_MASK
            + INTERVAL_MINUTE_TYPE_MASK + INTERVAL_MINUTE_TO_SECOND_TYPE_MASK
            + INTERVAL_SECOND_TYPE_MASK;

    public final static long INTERVAL_YEAR_TYPE_MASK = 67108864;
    public final static long INTERVAL_YEAR_TO_MONTH_TYPE_MASK = 134217728;
    public final static long INTERVAL_MONTH_TYPE_MASK = 268435456;
    /**
     * 67108864 + 134217728 + 268435456 = 469762048, which is bits 26 to 28.
     */
    public final static long INTERVAL_YEAR_MONTH_TYPE_MASK = INTERVAL_YEAR_TYPE_MASK
            + INTERVAL_YEAR_TO_MONTH_TYPE_MASK
            + INTERVAL_MONTH_TYPE_MASK;

    /**
     * The numeric types start at bit 32, past the int range, so these literals need the l suffix.
     */
    public final static long DECIMAL_TYPE_MASK = 4294967296l;
    public final static long INTEGER_TYPE_MASK = 8589934592l;
    public final static long LEVELNUMBER_TYPE_MASK = 17179869184l;
    public final static long LONG_TYPE_MASK = 34359738368l;
    public final static long SMALLINT_TYPE_MASK = 68719476736l;

    /**
     * Equals 2^40 minus 2^32, which is bits 32 through 39, so it takes in the five exact types
     * from DECIMAL to SMALLINT.
     */
    public final static long EXACT_NUMERIC_TYPE_MASK = 1095216660480l;

    public final static long DOUBLE_TYPE_MASK = 1099511627776l;
    public final static long FLOAT_TYPE_MASK = 2199023255552l;

    /**
     * Equals 2^43 minus 2^32, which is bits 32 through 42: the exact range plus DOUBLE and FLOAT,
     * stopping just below VARIANT at bit 43.
     */
    public final static long NUMERIC_TYPE_MASK = 8791798054912l;

    public final static long VARIANT_TYPE_MASK = 8796093022208l;

    public final static long CHAR_TYPE_MASK = 17592186044416l;
    public final static long NCHAR_TYPE_MASK = 35184372088832l;
    public final static long NVARCHAR_TYPE_MASK = 70368744177664l;
    public final static long STRING_TYPE_MASK = 140737488355328l;
    public final static long VARCHAR_TYPE_MASK = 281474976710656l;
    public final static long XML_TYPE_MASK = 562949953421312l;

    /**
     * Equals 2^60 minus 2^44, which is bits 44 through 59, so it covers CHAR up to XML and also
     * MEMBER and JSON, which sit at bits 50 and 51.
     */
    public final static long TEXT_TYPE_MASK = 1152903912420802560l;

    public final static long JSON_TYPE_MASK = 2251799813685248l;

    public final static long MEMBER_TYPE_MASK = 1125899906842624l;

    /**
     * NULL, DATALINK and NULLARG take bits 60, 61 and 62; bit 63, the sign bit, is set by no mask
     * here, so every mask is a positive long.
     */
    public final static long NULL_TYPE_MASK = 1152921504606846976l;
    public final static long NULLARG_TYPE_MASK = 4611686018427387904l;
    public final static long DATALINK_TYPE_MASK = 2305843009213693952l;
    /**
     * Sets all 63 bits below the sign bit, so it contains every other mask in this class.
     */
    public final static long ANY_TYPE_MASK = 0x7FFFFFFFFFFFFFFFl;

    private final static String SPACE_CHAR = " ";
    private final static String UNDERSCORE = "_";

    /**
     * Filled only by the static block and only read afterwards; lookups are exact and
     * case-sensitive, so levelNumber and nullArg match only in that camel case.
     */
    private static HashMap<String, Long> dataTypeMaskMap = new HashMap<String, Long>();

    static {
        dataTypeMaskMap.put("binary", BINARY_TYPE_MASK);
        dataTypeMaskMap.put("clob", CLOB_TYPE_MASK);
        dataTypeMaskMap.put("blob", BLOB_TYPE_MASK);
        dataTypeMaskMap.put("boolean", BOOLEAN_TYPE_MASK);
        dataTypeMaskMap.put("row", ROW_TYPE_MASK);
        dataTypeMaskMap.put("array", ARRAY_TYPE_MASK);
        dataTypeMaskMap.put("multiset", MULTISET_TYPE_MASK);
        // The keys for the collection, datetime, numeric and text groups come from DataSubType
        // names rather than literals, so renaming those changes what a property file must say.
        dataTypeMaskMap.put(DataSubType.COLLECTIONTYPE.getDataSubTypeName(), COLLECTION_TYPE_MASK);
        dataTypeMaskMap.put("date", DATE_TYPE_MASK);
        dataTypeMaskMap.put("time", TIME_TYPE_MASK);
        dataTypeMaskMap.put("time_with_time_zone", TIME_WITH_TIME_ZONE_TYPE_MASK);
        dataTypeMaskMap.put("timestamp", TIMESTAMP_TYPE_MASK);
        dataTypeMaskMap.put("timestamp_with_time_zone", TIMESTAMP_WITH_TIME_ZONE_TYPE_MASK);
        dataTypeMaskMap.put("period", PERIOD_TYPE_MASK);
        dataTypeMaskMap.put(DataSubType.DATETIMETYPE.getDataSubTypeName(), DATETIME_TYPE_MASK);
        dataTypeMaskMap.put("interval_day", INTERVAL_DAY_TYPE_MASK);
        dataTypeMaskMap.put("interval_day_to_hour", INTERVAL_DAY_TO_HOUR_TYPE_MASK);
        dataTypeMaskMap.put("interval_day_to_minute", INTERVAL_DAY_TO_MINUTE_TYPE_MASK);
        dataTypeMaskMap.put("interval_day_to_second", INTERVAL_DAY_TO_SECOND_TYPE_MASK);
        dataTypeMaskMap.put("interval_hour", INTERVAL_HOUR_TYPE_MASK);
        dataTypeMaskMap.put("interval_hour_to_minute", INTERVAL_HOUR_TO_MINUTE_TYPE_MASK);
        dataTypeMaskMap.put("interval_hour_to_second", INTERVAL_HOUR_TO_SECOND_TYPE_MASK);
        dataTypeMaskMap.put("interval_minute", INTERVAL_MINUTE_TYPE_MASK);
        dataTypeMaskMap.put("interval_minute_to_second", INTERVAL_MINUTE_TO_SECOND_TYPE_MASK);
        dataTypeMaskMap.put("interval_second", INTERVAL_SECOND_TYPE_MASK);
        dataTypeMaskMap.put("interval_day_time", INTERVAL_DAY_TIME_TYPE_MASK);
        dataTypeMaskMap.put("interval_year", INTERVAL_YEAR_TYPE_MASK);
        dataTypeMaskMap.put("interval_year_to_month", INTERVAL_YEAR_TO_MONTH_TYPE_MASK);
        dataTypeMaskMap.put("interval_month", INTERVAL_MONTH_TYPE_MASK);
        dataTypeMaskMap.put("interval_year_month", INTERVAL_YEAR_MONTH_TYPE_MASK);
        dataTypeMaskMap.put("decimal", DECIMAL_TYPE_MASK);
        dataTypeMaskMap.put("double", DOUBLE_TYPE_MASK);
        dataTypeMaskMap.put("float", FLOAT_TYPE_MASK);
        dataTypeMaskMap.put("integer", INTEGER_TYPE_MASK);
        dataTypeMaskMap.put("levelNumber", LEVELNUMBER_TYPE_MASK);
        dataTypeMaskMap.put("long", LONG_TYPE_MASK);
        dataTypeMaskMap.put("smallint", SMALLINT_TYPE_MASK);
        dataTypeMaskMap.put(DataSubType.NUMERICTYPE.getDataSubTypeName(), NUMERIC_TYPE_MASK);
        dataTypeMaskMap.put("exact", EXACT_NUMERIC_TYPE_MASK);
        dataTypeMaskMap.put("variant", VARIANT_TYPE_MASK);
        dataTypeMaskMap.put("char", CHAR_TYPE_MASK);
        dataTypeMaskMap.put("nchar", NCHAR_TYPE_MASK);
        dataTypeMaskMap.put("nvarchar", NVARCHAR_TYPE_MASK);
        dataTypeMaskMap.put("string", STRING_TYPE_MASK);
        dataTypeMaskMap.put("varchar", VARCHAR_TYPE_MASK);
        dataTypeMaskMap.put("xml", XML_TYPE_MASK);
        dataTypeMaskMap.put("json", JSON_TYPE_MASK);
        dataTypeMaskMap.put("datalink", DATALINK_TYPE_MASK);
        dataTypeMaskMap.put("member", MEMBER_TYPE_MASK);
        dataTypeMaskMap.put(DataSubType.TEXTTYPE.getDataSubTypeName(), TEXT_TYPE_MASK);
        dataTypeMaskMap.put("null", NULL_TYPE_MASK);
        dataTypeMaskMap.put("nullArg", NULLARG_TYPE_MASK);
        dataTypeMaskMap.put("any", ANY_TYPE_MASK);
    }

    public static long getDataTypeMask(String dataTypeName) {
        // Spaces become underscores, so a value such as time with time zone finds the key
        // time_with_time_zone; each space maps to one underscore, so a doubled space or a tab
        // misses the key. A null name stays null after the replace.
        dataTypeName = StringUtils.replace(dataTypeName, SPACE_CHAR, UNDERSCORE);
        // Stays 0 for any unknown name, and 0 sets no bit of any mask.
        long datatypeValue = 0;

        // HashMap accepts a null key and finds nothing for it, so a null name also lands in the
        // else branch, is logged and yields 0.
        if (dataTypeMaskMap.get(dataTypeName) != null) {
            datatypeValue = dataTypeMaskMap.get(dataTypeName);
        } else {
            XQEDebugLog.out.println("Invalid data type defined in property file : " + dataTypeName);
        }

        return datatypeValue;
    }

}
