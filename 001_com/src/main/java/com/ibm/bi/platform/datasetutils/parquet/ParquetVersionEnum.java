package com.ibm.bi.platform.datasetutils.parquet;

/**
 * Layout versions of dataset Parquet files. The value is written to the file's key/value metadata
 * ({@link ParquetOptions#VERSION_KEY}); a file without it is LEGACY.
 * <ul>
 * <li>LEGACY: decimals as text, dates as epoch milliseconds (INT64), times and timestamps as a
 * group of epoch milliseconds (ms, INT64) and nanosecond of second (ns, INT32).</li>
 * <li>VERSION_1: Parquet's own decimal (INT32, INT64 or binary by precision) and date (INT32 days)
 * types, times and timestamps as INT96.</li>
 * </ul>
 */
public enum ParquetVersionEnum
{
    /**
     * These values are stored in files. Changing one makes fromValue reject every existing file
     * that carries it.
     */
    LEGACY("legacy"),
    VERSION_1("v1");

    private final String value;

    private ParquetVersionEnum(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * The version with the given value, LEGACY for null.
     */
    public static ParquetVersionEnum fromValue(String value)
    {
        if (value == null)
        {
            return LEGACY;
        }
        for (ParquetVersionEnum version : values())
        {
            // An exact, case-sensitive match on the stored value.
            if (version.value.equals(value))
            {
                return version;
            }
        }
        throw new IllegalArgumentException("Unknown dataset Parquet version: " + value);
    }
}
