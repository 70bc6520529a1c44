package com.norbevia.xqe.data.providers.olap.essbase;

import com.norbevia.i18n.NumericFormat;
import com.norbevia.xqe.format.BooleanFormatPropertyValue;
import com.norbevia.xqe.format.FormatPropertySet;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.format.FormatServiceUtils;
import com.norbevia.xqe.format.NumberFormatPropertyValue;
import com.norbevia.xqe.format.TextFormatPropertyValue;
import com.norbevia.xqe.format.XQEFormatService;
import com.norbevia.xqe.format.string.FormatParserType;
import com.norbevia.xqe.format.string.IFormatInfo;
import com.norbevia.xqe.format.string.IFormatParser;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;

import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Parser for format strings returned by Essbase.
 * Parses Essbase format string and returns corresponding FormatPropertySet.
 */
public class EssbaseCellFormatParser implements IFormatParser
{
    /**
     * Separator used by essbase to separate value formating info in format string.
     */
    private static final String TILDE = "~";
    /** Character to find for Thousand in Essbase format string. */
    private static final String LETTER_K = "K";
    /** Character to find for Million in Essbase format string. */
    private static final String LETTER_M = "M";

    /** Exponent size passed into XQE format service for scientific formats. */
    private static final int EXPONENT_SIZE = 3;
    /** Length of number for separator and scale format. */
    private static final int NUMERIC_SIZE = 5;

    /** Exponent value for thousands calculation. */
    private static final int THOUSAND_SCALE = -3;
    /** Exponent value for millions calculation. */
    private static final int MILLION_SCALE = -6;

    /** Scientific format in Essbase format string. */
    public static final String SCIENTIFIC_FORMAT_STR = "0E+000";
    /** Percent prefix format in Essbase format string. */
    public static final String PERCENT_PREFIX_FORMAT_STR = "%0";
    /** Percent suffix format in Essbase format string. */
    public static final String PERCENT_SUFFIX_FORMAT_STR = "0%";
    /** '#' character must be present if it is a separator format. */
    private static final char POUND_STR = '#';
    /** '$' character must be present if it currency format. */
    private static final char DOLLAR_STR = '$';

    /** Empty String constant used to detect an empty format string. */
    public static final String EMPTY_STRING = "";

    /** '0' format constant used to look for for in format resulting string. */
    private static final String PLAIN_FORMAT_STR = "0";
    /** Separator format constant used to look for separator call in format resulting string. */
    private static final String SEPARATOR_GROUP_STR = "##0";
    /** Essbase format string denoting the general format. */
    private static final String GENERAL_STR = "General";

    /** Logging message for failed format string parsing . */
    private static final String LOGMSG_CANNOT_PARSE_STRING = "Could not parse String object ";

    private final FormatService mService;

    /**
     * Constructor.
     */
    public EssbaseCellFormatParser(FormatService service)
    {
        mService = service;
    }

    /**
     * Calculates a cache key for Essbase format.
     *
     * @param formatInfo an instance of EssbaseFormatInfo used to compute cache key.
     * @param locale a Locale instance used to compute cache key.
     * @return Object cache key.
     *
     * @see com.norbevia.xqe.format.string.IFormatParser#getFormatCacheKey(com.norbevia.xqe.format.string.IFormatInfo, java.util.Locale)
     */
    public Object getFormatCacheKey(IFormatInfo formatInfo, Locale locale)
    {
        return FormatServiceUtils.generateFormatCacheKey(
                FormatParserType.ESSBASE,
                null != formatInfo,
                formatInfo,
                locale);
    }

    /**
     * Parses Essbase format string into format property set.
     * @param formatInfo Instance of EssbaseFormatInfo implementing IFormatInfo.
     * @param locale Locale to be used for parsing formats.
     * @see com.norbevia.xqe.format.string.IFormatParser#parseFormat(com.norbevia.xqe.format.string.IFormatInfo, java.util.Locale)
     */
    public FormatPropertySet parseFormat(IFormatInfo formatInfo, Locale locale) throws Exception
    {
        // Logger for string parsing warnings; only an empty or null format string is reported
        // here, and other parse failures propagate as exceptions.
        XQELogger spLogger = XQEFormatService.FSLOGGER_STRING_PARSING;
        if (null == formatInfo)
        {
            return null;
        }

        // The cast assumes every non-null info passed to this parser is an EssbaseFormatInfo; any
        // other implementation fails with ClassCastException.
        EssbaseFormatInfo essbaseFormatInfo = (EssbaseFormatInfo)formatInfo;
        String essbaseFormatString = essbaseFormatInfo.getFormatString();

        // An empty or missing string yields null rather than an empty property set, so callers
        // must treat null as "no format".
        if (essbaseFormatString == null || EMPTY_STRING.equals(essbaseFormatString))
        {
            spLogger.log(LogLevel.WARN, LOGMSG_CANNOT_PARSE_STRING);
            return null;
        }

        FormatPropertySet fps = new FormatPropertySet(mService);

        // The exact string "General" bypasses numeric parsing and gets no decimal delimiter from
        // the locale.
        if (GENERAL_STR.equals(essbaseFormatString))
        {
            setGeneral(fps);
        }
        else if (essbaseFormatString.charAt(0) == DOLLAR_STR)
        {
            fps.setFormatType("currencyFormat");
            // 11 selects the currency style of NumericFormat
            NumericFormat numeric = new NumericFormat(11, locale);
            // Only the leading '$' is removed and the rest trimmed, so "$ #,##0~2" continues as
            // "#,##0~2" with the currency type already set.
            essbaseFormatString = essbaseFormatString.substring(1, essbaseFormatString.length()).trim();
            // parseNumeric may overwrite the currency type with numberFormat or percentFormat when
            // the subformat is scientific, percent or unrecognized.
            parseNumeric(essbaseFormatString, fps, numeric);
        }
        else
        {
            fps.setFormatType("numberFormat");
            NumericFormat numeric = new NumericFormat(locale);
            parseNumeric(essbaseFormatString, fps, numeric);
        }

        return fps;
    }

    /**
     * Parses essbase format string.
     * @param essbaseFormatString Essbase format string to parse.
     * @param fps FormatPropertySet object in which to store resulting format.
     * @param numeric NumericFormat object corresponding to locale.
     */
    private void parseNumeric(String essbaseFormatString, FormatPropertySet fps, NumericFormat numeric)
    {
        int decimalSize = 0;

        // Falls back to the whole string when it holds only tildes, since StringTokenizer then
        // returns no tokens.
        String subformat = essbaseFormatString;

        StringTokenizer st = new StringTokenizer(essbaseFormatString, TILDE);
        if (st.hasMoreTokens())
        {
            subformat = st.nextToken();
        }

        //Parsing decimal size
        if (st.hasMoreTokens())
        {
            // The second tilde field is the decimal count, e.g. "0~2" gives 2. A non-numeric field
            // throws NumberFormatException out of parseFormat, and any third field is ignored.
            decimalSize = Integer.parseInt(st.nextToken());
            // A negative count adds nothing, leaving decimals to the format service default.
            if (decimalSize >= 0)
            {
                fps.addPropertyValue(new NumberFormatPropertyValue("decimalSize", decimalSize));
                char temp = numeric.getDecimalSeparator();
                fps.addPropertyValue(new TextFormatPropertyValue("decimalDelimiter", String.valueOf(temp)));
            }
        }

        // Parsing based on remaining format string
        // - Scientific formats use numberFormat parser with 'useScientific' and 'exponentSize' options
        // - Percent formats use percentFormat with no additional options
        // - Separator formats use numberFormat with 'useGrouping' and 'groupDelimiter' options
        // - General is the default for any unrecognized formats

        if (SCIENTIFIC_FORMAT_STR.equals(subformat))
        {
            fps.setFormatType("numberFormat");
            fps.addPropertyValue(new BooleanFormatPropertyValue("useScientific", true));
            fps.addPropertyValue(new NumberFormatPropertyValue("exponentSize", EXPONENT_SIZE));
        }
        else if (PERCENT_PREFIX_FORMAT_STR.equals(subformat) || PERCENT_SUFFIX_FORMAT_STR.equals(subformat))
        {
            fps.setFormatType("percentFormat");
        }
        else
        {
            // Only the first K, or else the first M, is removed; K wins when both are present.
            // "0K" becomes "0" with scale -3, so 12345 is shown in thousands.
            StringBuilder resultStr = new StringBuilder(subformat);
            int kIndex = resultStr.indexOf(LETTER_K);
            if (kIndex != -1)
            {
                fps.addPropertyValue(new NumberFormatPropertyValue("scale", THOUSAND_SCALE));
                fps.addPropertyValue(new TextFormatPropertyValue("unitOfMeasure", LETTER_K));
                resultStr.deleteCharAt(kIndex);
            }
            else
            {
                int mIndex = resultStr.indexOf(LETTER_M);
                if (mIndex != -1)
                {
                    fps.addPropertyValue(new NumberFormatPropertyValue("scale", MILLION_SCALE));
                    fps.addPropertyValue(new TextFormatPropertyValue("unitOfMeasure", LETTER_M));
                    resultStr.deleteCharAt(mIndex);
                }
            }

            subformat = resultStr.toString();
            // Checked after the unit letter is removed, so "0", "0K" and "0M" all turn grouping
            // off.
            if(PLAIN_FORMAT_STR.equals(subformat))
            {
                fps.addPropertyValue(new BooleanFormatPropertyValue("useGrouping", false));
            }
            else if(subformat.charAt(0) == POUND_STR && subformat.length() == NUMERIC_SIZE)
            {
                // substring(2) skips the first two characters; the length check above guarantees
                // exactly three remain.
                if(SEPARATOR_GROUP_STR.equals(subformat.substring(2, subformat.length())))
                {
                    fps.addPropertyValue(new BooleanFormatPropertyValue("useGrouping", true));
                    char temp = numeric.getGroupingSeparator();
                    fps.addPropertyValue(new TextFormatPropertyValue("groupDelimiter", String.valueOf(temp)));
                }
                else
                {
                    // setGeneral forces decimalSize 0, which may be added after a decimalSize
                    // already parsed from the tilde field.
                    setGeneral(fps);
                }
            }
            else
            {
                setGeneral(fps);
            }
        }
    }

    /**
     * Set property set object to default values
     * @param fps FormatPropertySet object to set properties to General
     */
    private void setGeneral(FormatPropertySet fps)
    {
        // Resets the type to numberFormat even when the caller set currencyFormat, so unrecognized
        // currency strings lose the currency style.
        fps.setFormatType("numberFormat");
        fps.addPropertyValue(new BooleanFormatPropertyValue("useGrouping", false));
        fps.addPropertyValue(new NumberFormatPropertyValue("decimalSize", 0));
    }
}
