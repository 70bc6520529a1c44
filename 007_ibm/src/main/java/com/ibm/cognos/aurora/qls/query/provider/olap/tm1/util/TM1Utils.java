package com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util;

import com.ibm.cognos.aurora.api.exception.CoreMessageKeys;
import com.ibm.cognos.aurora.api.model.datatype.DataTypes;
import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.cognos.aurora.api.query.IQueryContext;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.exception.TM1MessageKeys;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Attribute;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Cube;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Dimension;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Hierarchy;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Level;
import com.ibm.norbevia.aurora.core.util.UniqueNameGenerator;
import com.ibm.norbevia.tm1.FieldType;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;

import java.util.Date;
import java.util.Locale;

/**
 * Unique names and values between the TM1 server and the model.
 * <p>
 * The server names a member [HUN].[component]; the model (MDDS) names it
 * [DUN].[HUN].[@MEMBER].[component], a level [DUN].[HUN].[level] and a property
 * [DUN].[property]. Members of one hierarchy share the prefix "[DUN].[HUN].[@MEMBER].[", so a
 * member name is the prefix, the component and "]".
 */
public final class TM1Utils
{
    private static final int MDDS_HUN_NUM_PARTS = 2;
    private static final int MDDS_LUN_NUM_PARTS = 3;
    private static final int MDDS_MUN_NUM_PARTS = 4;
    private static final String MEMBER_TAG = ".[@MEMBER].[";

    /** Serial number of 1900-01-01 00:00 in a spreadsheet's day count (day 0 is 1899-12-30). */
    private static final long EXCEL_EPOCH_OFFSET_DAYS = 25569L;
    private static final long MILLIS_PER_DAY = 24L * 60L * 60L * 1000L;
    /** The last day a spreadsheet date can have: 9999-12-31. */
    private static final double EXCEL_MAX_DATE = 2958466.0;

    private TM1Utils()
    {
    }

    /**
     * A parser failure becomes the one runtime error type, naming what was parsed and the name
     * itself.
     */
    private static String[] parse(String uniqueName, String what)
    {
        try
        {
            return UniqueNameParser.parse(uniqueName);
        }
        catch (UniqueNameParserException ex)
        {
            throw new QLSRuntimeException(CoreMessageKeys.GEN_FoundInternalErrorParam, ex, "Invalid " + what + ": " + uniqueName);
        }
    }

    private static QLSRuntimeException invalid(String what, String uniqueName)
    {
        return new QLSRuntimeException(CoreMessageKeys.GEN_FoundInternalErrorParam, "Invalid " + what + ": " + uniqueName);
    }

    /**
     * @return the two qualified unique names joined with '.'.
     */
    public static String joinUniqueNames(String uname1, String uname2)
    {
        return new StringBuilder(uname1.length() + uname2.length() + 1).append(uname1).append('.').append(uname2).toString();
    }

    /**
     * @return the provider level unique name [DUN].[level] of the MDDS level unique name
     *         [DUN].[HUN].[level].
     */
    public static String convertMDDSLUNToProviderLUN(String mddsLUN)
    {
        String[] parts = parse(mddsLUN, "MDDS LUN");
        if (parts.length != MDDS_LUN_NUM_PARTS)
        {
            throw invalid("MDDS LUN", mddsLUN);
        }
        return UniqueNameGenerator.createUniqueName(parts[0], parts[2]);
    }

    /**
     * @return the MDDS level unique name: the MDDS hierarchy unique name and the level part of the
     *         provider level unique name [DUN].[level].
     */
    public static String convertProviderLUNToMDDSLUN(String providerLUN, String mddsHUN)
    {
        String[] parts = parse(providerLUN, "Provider LUN");
        // A provider level name has two parts, the same count as an MDDS hierarchy name.
        if (parts.length != MDDS_HUN_NUM_PARTS)
        {
            throw invalid("Provider LUN", providerLUN);
        }
        // The level part is quoted again on its own. For example, "[D].[Year]" with "[D].[H]"
        // gives "[D].[H].[Year]".
        return joinUniqueNames(mddsHUN, UniqueNameGenerator.createSingleNamePart(parts[1]));
    }

    /**
     * @return the prefix "[DUN].[HUN].[@MEMBER].[" the members of the hierarchy share.
     */
    public static String createCommonMUNPrefix(String providerHUN, String providerDUN)
    {
        // The capacity is exact. For example, "[D]" and "[H]" give "[D].[H].[@MEMBER].[", which is
        // 3 + 1 + 3 + 12 = 19 characters.
        return new StringBuilder(providerDUN.length() + providerHUN.length() + 1 + MEMBER_TAG.length())
            .append(providerDUN).append('.').append(providerHUN).append(MEMBER_TAG).toString();
    }

    /**
     * @return the member prefix of the dimension's default hierarchy.
     */
    public static String createCommonMUNPrefix(TM1Dimension dimension)
    {
        TM1Hierarchy hierarchy = dimension.getDefaultHierarchy();
        return createCommonMUNPrefix(hierarchy.getProviderUniqueName(), dimension.getProviderUniqueName());
    }

    /**
     * @return the member unique name of the (escaped) component under the prefix.
     */
    public static String createMDDSMUN(String munPrefix, String uniqueNameComponent)
    {
        // The component is appended as given, so its brackets must already be escaped.
        return new StringBuilder(munPrefix.length() + uniqueNameComponent.length() + 1)
            .append(munPrefix).append(uniqueNameComponent).append(']').toString();
    }

    /**
     * @return the MDDS member unique name of the provider one [HUN].[component] (or
     *         [DIM].[HUN].[component]): the prefix with the component; an empty provider name gives
     *         an empty component.
     */
    public static String convertProviderMUNToMDDSMUN(String munPrefix, String providerMUN)
    {
        String component;
        if (providerMUN.isEmpty())
        {
            component = "";
        }
        else
        {
            // At most one dot means the text between ".[" and the closing bracket is kept
            // unparsed: "[H].[East]" gives "East". With no dot, indexOf is -1 and the first and
            // last characters go: "[East]" gives "East".
            int dot = providerMUN.indexOf('.');
            if (dot == providerMUN.lastIndexOf('.'))
            {
                component = providerMUN.substring(dot + 2, providerMUN.length() - 1);
            }
            else
            {
                // More dots mean a qualified name or a component containing dots. The name is
                // parsed, and the last part is escaped again before it goes into the member name.
                String[] parts = parse(providerMUN, "Provider MUN");
                if (parts.length < 2)
                {
                    throw invalid("Provider MUN", providerMUN);
                }
                component = UniqueNameParser.escapeSquareBrackets(parts[parts.length - 1]);
            }
        }
        return createMDDSMUN(munPrefix, component);
    }

    /**
     * @return the provider member unique name [HUN].[component] of the MDDS one
     *         [DUN].[HUN].[@MEMBER].[component].
     */
    public static String convertMDDSMUNToProviderMUN(String mddsMUN)
    {
        String[] parts = parse(mddsMUN, "MDDS MUN");
        if (parts.length != MDDS_MUN_NUM_PARTS)
        {
            throw invalid("MDDS MUN", mddsMUN);
        }
        // Parts[1] becomes the hierarchy part and parts[3] the component; parts[2] is not checked.
        // For example, "[D].[H].[@MEMBER].[East]" gives "[H].[East]".
        return new StringBuilder().append(UniqueNameGenerator.createSingleNamePart(parts[1])).append(".[")
            .append(UniqueNameParser.escapeSquareBrackets(parts[3])).append(']').toString();
    }

    /**
     * @return the provider dimension unique name [DUN] of an MDDS member unique name.
     */
    public static String extractProviderDUNFromMDDSMUN(String mddsMUN)
    {
        // The part count is not checked, so a name of any length gives its first part.
        return UniqueNameGenerator.createSingleNamePart(parse(mddsMUN, "MDDS MUN")[0]);
    }

    /**
     * @return the provider hierarchy unique name [HUN] of an MDDS member unique name.
     */
    public static String extractProviderHUNFromMDDSMUN(String mddsMUN)
    {
        String[] parts = parse(mddsMUN, "MDDS MUN");
        if (parts.length < 2)
        {
            throw invalid("MDDS MUN", mddsMUN);
        }
        return UniqueNameGenerator.createSingleNamePart(parts[1]);
    }

    /**
     * @return the unique name [DUN].[property] of a property of the dimension.
     */
    public static String createMDDSPUN(TM1Dimension dimension, String property)
    {
        return joinUniqueNames(dimension.getUniqueName(), UniqueNameGenerator.createSingleNamePart(property));
    }

    /**
     * @return the attribute a property unique name [DUN].[property], [DUN].[HUN].[property] or
     *         [DUN].[HUN].[level].[property] names in the cube, or null.
     */
    public static TM1Attribute findAttribute(TM1Cube cube, String pun)
    {
        String[] parts = parse(pun, "PUN");
        // Two parts name a dimension property, three a hierarchy property and four a level
        // property.
        if (parts.length < 2 || parts.length > MDDS_MUN_NUM_PARTS)
        {
            throw invalid("PUN", pun);
        }
        TM1Dimension dimension = cube.findDimension(UniqueNameGenerator.createSingleNamePart(parts[0]));
        // A measure dimension has no attributes to look up here.
        if (null == dimension || dimension.isMeasureDimension())
        {
            return null;
        }
        if (parts.length == 2)
        {
            return dimension.findAttribute(parts[1]);
        }
        TM1Hierarchy hierarchy = dimension.findHierarchy(UniqueNameGenerator.createSingleNamePart(parts[1]));
        if (null == hierarchy)
        {
            return null;
        }
        if (parts.length == MDDS_LUN_NUM_PARTS)
        {
            return hierarchy.findAttribute(parts[2]);
        }
        // Levels are found by the provider name [DUN].[level]. A parent-child hierarchy gives null
        // for a four-part name.
        TM1Level level = hierarchy.isParentChild() ? null : hierarchy.findLevel(UniqueNameGenerator.createUniqueName(parts[0], parts[2]));
        return null == level ? null : level.findAttribute(parts[3]);
    }

    /**
     * @return the dimension [DUN] of the cube; null, or an error when mustResolve, if there is none.
     */
    public static TM1Dimension findDimension(TM1Cube cube, String mddsDUN, boolean mustResolve)
    {
        String[] parts = parse(mddsDUN, "MDDS DUN");
        // A name with more or fewer than one part resolves to nothing, which is an error only when
        // mustResolve is set.
        TM1Dimension dimension = parts.length == 1 ? cube.findDimension(UniqueNameGenerator.createSingleNamePart(parts[0])) : null;
        if (null == dimension && mustResolve)
        {
            throw new QLSRuntimeException(TM1MessageKeys.MET_DimensionNotFound, mddsDUN);
        }
        return dimension;
    }

    /**
     * @return the hierarchy [DUN].[HUN] of the cube; null, or an error when mustResolve, if there
     *         is none.
     */
    public static TM1Hierarchy findHierarchy(TM1Cube cube, String mddsHUN, boolean mustResolve)
    {
        String[] parts = parse(mddsHUN, "MDDS HUN");
        TM1Hierarchy hierarchy = null;
        if (parts.length == MDDS_HUN_NUM_PARTS)
        {
            TM1Dimension dimension = cube.findDimension(UniqueNameGenerator.createSingleNamePart(parts[0]));
            if (null != dimension)
            {
                hierarchy = dimension.findHierarchy(UniqueNameGenerator.createSingleNamePart(parts[1]));
            }
        }
        if (null == hierarchy && mustResolve)
        {
            throw new QLSRuntimeException(TM1MessageKeys.MET_HierarchyNotFound, mddsHUN);
        }
        return hierarchy;
    }

    /**
     * @return the level [DUN].[HUN].[level] of the cube; null, or an error when mustResolve, if
     *         there is none.
     */
    public static TM1Level findLevel(TM1Cube cube, String mddsLUN, boolean mustResolve)
    {
        String[] parts = parse(mddsLUN, "MDDS LUN");
        TM1Level level = null;
        if (parts.length == MDDS_LUN_NUM_PARTS)
        {
            TM1Dimension dimension = cube.findDimension(UniqueNameGenerator.createSingleNamePart(parts[0]));
            TM1Hierarchy hierarchy = null == dimension ? null : dimension.findHierarchy(UniqueNameGenerator.createSingleNamePart(parts[1]));
            if (null != hierarchy)
            {
                // For example, "[D].[H].[Year]" looks the level up as "[D].[Year]".
                level = hierarchy.findLevel(UniqueNameGenerator.createUniqueName(parts[0], parts[2]));
            }
        }
        if (null == level && mustResolve)
        {
            throw new QLSRuntimeException(TM1MessageKeys.MET_LevelNotFound, mddsLUN);
        }
        return level;
    }

    /**
     * @return the type of the values of a field: Boolean, Double and Integer fields give the
     *         boolean, double and long types, all others strings.
     */
    public static IDataType convertFieldTypeToDataType(FieldType fieldType)
    {
        if (fieldType == null)
        {
            // A missing field type is treated like an unknown one: an unbounded string.
            return DataTypes.getStringType(Integer.MAX_VALUE);
        }
        switch (fieldType)
        {
            case Boolean:
                return DataTypes.getBooleanType();
            case Double:
                return DataTypes.getDoubleType();
            case Integer:
                return DataTypes.getLongType();
            default:
                return DataTypes.getStringType(Integer.MAX_VALUE);
        }
    }

    /**
     * @return the locale messages and formats of the query are in: the context's product locale,
     *         else the default locale.
     */
    public static Locale resolveProductLocale(IQueryContext queryContext)
    {
        // Both a null context and a context without a locale fall back to the JVM default.
        Locale locale = null == queryContext ? null : queryContext.getProductLocale();
        return null == locale ? Locale.getDefault() : locale;
    }

    /**
     * @return true when the number is a spreadsheet date serial number (days since 1899-12-30,
     *         with the time of day as fraction) from 1900-01-01 to 9999-12-31.
     */
    public static boolean isValidExcelDate(double value)
    {
        // The upper bound is exclusive: 2958465.99 passes and 2958466 does not. Negative serials
        // are rejected.
        return value >= 0 && value < EXCEL_MAX_DATE;
    }

    /**
     * @return the instant (in GMT) of a spreadsheet date serial number.
     */
    public static Date convertExcelDate(double value)
    {
        // The days past the offset are multiplied by 86,400,000 ms and rounded. For example,
        // 25569.5 gives 43,200,000 ms after Date(0). No time zone is applied.
        return new Date(Math.round((value - EXCEL_EPOCH_OFFSET_DAYS) * MILLIS_PER_DAY));
    }

    /**
     * @return true when the TM1 format string shows a date (its pattern has a year or day).
     */
    public static boolean hasDateFormatting(String formatString)
    {
        String p = patternLetters(formatString);
        // Letters are lower-cased first, so "DD-MMM-YYYY" counts. "0.00\"d\"" does not, because
        // the quoted d is dropped.
        return p.indexOf('y') >= 0 || p.indexOf('d') >= 0;
    }

    /**
     * @return true when the TM1 format string shows a time of day (hours or "n" minutes).
     */
    public static boolean hasTimeFormatting(String formatString)
    {
        String p = patternLetters(formatString);
        // "m" is not tested, so a pattern with only "mm" is not treated as showing a time.
        return p.indexOf('h') >= 0 || p.indexOf('n') >= 0;
    }

    /**
     * @return the positive section of the format in lower case without quoted or escaped text.
     */
    private static String patternLetters(String formatString)
    {
        if (formatString == null)
        {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < formatString.length(); i++)
        {
            char c = formatString.charAt(i);
            if (c == '"')
            {
                // Quoted characters are never added; a quote opens or closes literal text.
                quoted = !quoted;
            }
            else if (c == '\\')
            {
                // A backslash skips the next character, inside quotes too; a trailing backslash
                // just ends the loop.
                i++;
            }
            else if (c == ';' && !quoted)
            {
                // Only the first section is scanned: "0;dd" gives "0".
                break;
            }
            else if (!quoted)
            {
                sb.append(Character.toLowerCase(c));
            }
        }
        return sb.toString();
    }
}
