package com.ibm.bi.platform.moser.common.utils;

import java.util.Locale;

import com.ibm.bi.platform.moser.common.generated.metadata.HighLevelDataType;
import com.ibm.bi.platform.moser.common.generated.metadata.RegularAggregateType;
import com.ibm.bi.platform.moser.common.generated.metadata.UsageType;

/**
 * Defaults a module gives a query item from its data type: the data type family, the usage that
 * follows from it and the aggregate that follows from both.
 */
public final class MoserCommonUtils
{
    private MoserCommonUtils()
    {
    }

    /**
     * The family of a data type written as the module writes it ("VARCHAR(50)", "DECIMAL(10,2)",
     * "TIMESTAMP_TZ", "INTERVAL_DAY_TO_SECOND", ...).
     */
    public static HighLevelDataType generateHighlevelDatatype(String datatype)
    {
        if (datatype == null || datatype.trim().isEmpty())
        {
            return HighLevelDataType.UNKNOWN;
        }
        // Locale.ENGLISH so upper-casing doesn't depend on the default locale (e.g. the Turkish
        // dotless i in "int").
        String dt = datatype.trim().toUpperCase(Locale.ENGLISH);
        int paren = dt.indexOf('(');
        // Only the part before "(" counts, and inner spaces become underscores, e.g. "double
        // precision" gives DOUBLE_PRECISION.
        String base = (paren >= 0 ? dt.substring(0, paren) : dt).trim().replace(' ', '_');

        if (base.startsWith("INTERVAL")) //$NON-NLS-1$
        {
            return HighLevelDataType.INTERVAL;
        }
        // This must come before the TIME prefix test, because TIMESTAMP starts with TIME.
        if (base.startsWith("TIMESTAMP") || base.equals("DATETIME")) //$NON-NLS-1$ //$NON-NLS-2$
        {
            return HighLevelDataType.DATETIME;
        }
        // Prefix match: TIME, TIME_TZ and TIMETZ all give TIME.
        if (base.startsWith("TIME")) //$NON-NLS-1$
        {
            return HighLevelDataType.TIME;
        }
        if (base.equals("DATE")) //$NON-NLS-1$
        {
            return HighLevelDataType.DATE;
        }
        if (base.equals("BOOLEAN") || base.equals("BIT")) //$NON-NLS-1$ //$NON-NLS-2$
        {
            return HighLevelDataType.BOOLEAN;
        }
        // The remaining names must match exactly, so "INT4" or "LONG VARCHAR" give UNKNOWN.
        switch (base)
        {
            case "TINYINT": //$NON-NLS-1$
            case "SMALLINT": //$NON-NLS-1$
            case "INT": //$NON-NLS-1$
            case "INTEGER": //$NON-NLS-1$
            case "BIGINT": //$NON-NLS-1$
                return HighLevelDataType.INTEGER;
            case "DECIMAL": //$NON-NLS-1$
            case "NUMERIC": //$NON-NLS-1$
            case "NUMBER": //$NON-NLS-1$
            case "REAL": //$NON-NLS-1$
            case "FLOAT": //$NON-NLS-1$
            case "DOUBLE": //$NON-NLS-1$
            case "DOUBLE_PRECISION": //$NON-NLS-1$
            case "DECFLOAT": //$NON-NLS-1$
                return HighLevelDataType.DECIMAL;
            case "CHAR": //$NON-NLS-1$
            case "NCHAR": //$NON-NLS-1$
            case "VARCHAR": //$NON-NLS-1$
            case "NVARCHAR": //$NON-NLS-1$
            case "CLOB": //$NON-NLS-1$
            case "NCLOB": //$NON-NLS-1$
            case "STRING": //$NON-NLS-1$
            case "TEXT": //$NON-NLS-1$
                return HighLevelDataType.STRING;
            case "BINARY": //$NON-NLS-1$
            case "VARBINARY": //$NON-NLS-1$
            case "BLOB": //$NON-NLS-1$
                return HighLevelDataType.BINARY;
            default:
                return HighLevelDataType.UNKNOWN;
        }
    }

    /**
     * Numbers are measures; dates and times identify (a period); the rest are descriptive
     * attributes.
     */
    public static UsageType getUsageFromHighLevelDataType(HighLevelDataType type)
    {
        // A null type counts as an attribute, the same as UNKNOWN.
        if (type == null)
        {
            return UsageType.ATTRIBUTE;
        }
        switch (type)
        {
            case INTEGER:
            case DECIMAL:
                return UsageType.FACT;
            case DATE:
            case TIME:
            case DATETIME:
                return UsageType.IDENTIFIER;
            default:
                return UsageType.ATTRIBUTE;
        }
    }

    /**
     * Measures add up; intervals (also measures of a sort) too; identifiers and attributes count.
     */
    public static RegularAggregateType getRegularAggregateTypeFromUsageAndHighLevelDataType(UsageType usage, HighLevelDataType type)
    {
        // INTERVAL maps to ATTRIBUTE by usage but still totals because of the type test. A null or
        // AUTOMATIC usage gives NONE unless the type is INTERVAL.
        if (usage == UsageType.FACT || type == HighLevelDataType.INTERVAL)
        {
            return RegularAggregateType.TOTAL;
        }
        if (usage == UsageType.IDENTIFIER || usage == UsageType.ATTRIBUTE)
        {
            return RegularAggregateType.COUNT;
        }
        return RegularAggregateType.NONE;
    }
}
