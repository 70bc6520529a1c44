/*
 * Turns a TM1 format string into a FormatPropertySet. It builds a format instance for doubles
 * through QLSFormatService and copies that instance's settings into named properties. Listed
 * date/time and special formats, patterns that fail to parse, and non-numeric formatters are all
 * handed to the inherited parser instead. For numeric formats, most properties are written only
 * when they differ from the defaults held in the constants, and the formatter's category selects
 * currency, percent or number handling. Helper methods strip currency, percent or unit symbols
 * from the negative affixes to find the sign, and they treat any pattern that contains a form-feed
 * character as built-in.
 */
package com.norbevia.xqe.data.providers.olap.tm1.data;

import com.norbevia.xqe.format.FormatPropertyDefinition;
import com.norbevia.xqe.format.FormatPropertySet;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.format.string.IFormatInfo;
import com.ibm.cognos.aurora.api.format.ICurrencyValueFormat;
import com.ibm.cognos.aurora.api.format.INumberValueFormat;
import com.ibm.cognos.aurora.api.format.INumericValueFormat;
import com.ibm.cognos.aurora.api.format.IPercentValueFormat;
import com.ibm.cognos.aurora.api.format.IValueFormat;
import com.ibm.cognos.aurora.api.model.datatype.DoubleType;
import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.cognos.qls.format.QLSFormatService;
import com.ibm.cognos.qls.format.exception.InvalidFormatPatternException;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Enhance TM1 Cell Format Parser.
 */
public class EnhancedTM1CellFormatParser extends TM1CellFormatParser {
    /**
     * Matches a whole pattern whose last character is '#', for example "#,##0.##"; such patterns
     * get no fixed decimalSize.
     */
    private static final Pattern TRAILING_HASH_DECIMAL = Pattern.compile("(\\.)?(.*)#$");
    private static final char GROUPING_DELIMITER_DEFAULT = ',';
    private static final char DECIMAL_DELIMITER_DEFAULT = '.';
    private static final String EXPONENT_SYMBOL_DEFAULT = "E";
    private static final String PERCENT_SYMBOL_DEFAULT = "%";
    /**
     * Compared with the formatter's percent scale; any other value, such as 1000, is written out
     * as percentScale.
     */
    private static final int PERCENT_SCALE_DEFAULT = 100;
    private static final String ZERO_SYMBOL_DEFAULT = "0";
    private static final String NULL_SYMBOL_DEFAULT = "";
    private static final String SIGN_DEFAULT = "-";
    /**
     * Every formatter built by getFormatter treats values as doubles.
     */
    private static final IDataType DOUBLE_TYPE = new DoubleType();
    
    /**
     * Constructor
     * 
     * @param service The format service
     */
    public EnhancedTM1CellFormatParser(FormatService service) {
        super(service);
    }

    @SuppressWarnings("deprecation")
    @Override
    public FormatPropertySet parseFormat(IFormatInfo info, Locale locale) throws Exception {
        // The cast assumes the caller always passes TM1FormatInfo.
        TM1FormatInfo tm1Info = (TM1FormatInfo) info;
        String tm1FormatString = tm1Info.getFormatString();
        if (useDeprecatedFormatParser(tm1FormatString)) {
            return super.parseFormat(tm1Info, locale);
        }
        IValueFormat formatter = null;
        try {
            formatter = getFormatter(tm1FormatString, locale);
        } catch (InvalidFormatPatternException e) {
            return super.parseFormat(tm1Info, locale);
        }

        if (formatter != null && formatter instanceof INumericValueFormat) {
            FormatPropertySet set = new FormatPropertySet(mService);
            INumericValueFormat numericValueFormat = (INumericValueFormat) formatter;
            // useGrouping is always written; the group delimiter is written only when grouping is
            // on and the delimiter is not ','.
            set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(
                    mService, "useGrouping", numericValueFormat.isUseGrouping()));
            if (numericValueFormat.isUseGrouping()) {
                if (numericValueFormat.getGroupDelimiter() != GROUPING_DELIMITER_DEFAULT) {
                    set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(
                        mService, "groupDelimiter", numericValueFormat.getGroupDelimiter()));
                }
            }
            // Example: "#,##0.00" gives 2, which is added; "#,##0.##" gives -1, so it is omitted;
            // a decimal size of 0 adds 0.
            byte decimalSize = getDecimalSize(numericValueFormat);
            if (decimalSize > -1) {
                set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(
                    mService, "decimalSize", decimalSize));
            }
            if (numericValueFormat.getDecimalDelimiter() != DECIMAL_DELIMITER_DEFAULT) {
                set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(
                    mService, "decimalDelimiter", numericValueFormat.getDecimalDelimiter()));
            }
            // A whenZero of "0" or a whenNull of "" counts as the default and is not written; null
            // values are skipped too.
            if (numericValueFormat.getWhenZero() != null
                && !numericValueFormat.getWhenZero().equals(ZERO_SYMBOL_DEFAULT)) {
                set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(
                    mService, "whenZero", numericValueFormat.getWhenZero()));
            }
            if (numericValueFormat.getWhenNull() != null
                && !numericValueFormat.getWhenNull().equals(NULL_SYMBOL_DEFAULT)) {
                set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(
                    mService, "whenMissing", numericValueFormat.getWhenNull()));
            }

            setLocale(set, locale);

            // The category constants mirror the interfaces the formatter is cast to; any other
            // category gets numberFormat with only the shared properties added above.
            switch (formatter.getValueFormatCategory()) {
                case ICurrencyValueFormat: {
                    set.setFormatType("currencyFormat");
                    ICurrencyValueFormat currencyValueFormat = (ICurrencyValueFormat) formatter;
                    // Built-in formats take the formatter's own currency symbol. For custom
                    // formats, a trailing symbol uses the positive suffix and otherwise the
                    // positive prefix is used.
                    if (isBuildInFormat(formatter.getDsFormatString())) {
                        set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(
                            mService, "currencySymbol", currencyValueFormat.getCurrencySymbol()));
                    } else if (currencyValueFormat.getUseTrailingSymbol().equals("Y")) {
                        set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(
                            mService, "useTrailingSymbol", true));
                        set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(
                            mService, "currencySymbol", currencyValueFormat.getPositiveSuffix()));
                    } else {
                        set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(
                            mService, "currencySymbol", currencyValueFormat.getPositivePrefix()));
                    }
                    // The affix that holds the currency symbol is passed so that setSign can strip
                    // it from the negative affixes.
                    setSign(numericValueFormat, set, currencyValueFormat.getPositivePrefix(),
                        currencyValueFormat.getPositiveSuffix());
                    break;
                }
                case IPercentValueFormat: {
                    set.setFormatType("percentFormat");
                    IPercentValueFormat percentValueFormat = (IPercentValueFormat) formatter;
                    String percentSymbol = percentValueFormat.getPercentSymbol();
                    // For built-in formats only a symbol other than '%' is written.
                    if (isBuildInFormat(formatter.getDsFormatString())) {
                        if (!percentSymbol.equals(PERCENT_SYMBOL_DEFAULT)) {
                            set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(
                                mService, "percentSymbol", percentSymbol));
                        }

                    } else if (percentValueFormat.getPositiveSuffix() != null && !percentValueFormat.getPositiveSuffix().isEmpty()
                        && percentValueFormat.getPositiveSuffix().contains(percentSymbol)) {
                        // A custom suffix that contains the symbol, such as " %", is stored whole;
                        // a bare "%" is the default and is omitted.
                        if (!percentValueFormat.getPositiveSuffix().equals(PERCENT_SYMBOL_DEFAULT)) {
                            set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(
                                mService, "percentSymbol", percentValueFormat.getPositiveSuffix()));
                        }
                    } else if (percentValueFormat.getPositivePrefix().contains(percentSymbol)
                        && !percentValueFormat.getPositivePrefix().equals(PERCENT_SYMBOL_DEFAULT)) {
                        // Reached only when the suffix does not hold the symbol; a prefix such as
                        // "% " is stored whole.
                        set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(
                                mService, "percentSymbol", percentValueFormat.getPositivePrefix()));
                    }
                    if (percentValueFormat.getPercentScale() != PERCENT_SCALE_DEFAULT) {
                        set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(
                            mService, "percentScale", percentValueFormat.getPercentScale()));
                    }
                    setSign(numericValueFormat, set, percentValueFormat.getPositivePrefix(),
                        percentValueFormat.getPositiveSuffix());
                    break;
                }
                case INumberValueFormat: {
                    set.setFormatType("numberFormat");
                    INumberValueFormat numberValueFormat = (INumberValueFormat) formatter;
                    // useScientific is written only when it is true, and exponentSymbol only when
                    // it differs from "E".
                    if (numberValueFormat.isUseScientific()) {
                        set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(
                            mService, "useScientific", numberValueFormat.isUseScientific()));
                        if (!numberValueFormat.getExponentSymbol().equals(EXPONENT_SYMBOL_DEFAULT)) {
                            set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(
                                mService, "exponentSymbol",
                                ((INumberValueFormat) formatter).getExponentSymbol()));
                        }
                    }
                    // Example: a positive suffix " kg" with a negative suffix "- kg" gives " kg",
                    // which is stored as unitOfMeasure.
                    String unitOfMeasure = getUnitOfMeasure(numericValueFormat);
                    if (!unitOfMeasure.isEmpty()) {
                        set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(
                            mService, "unitOfMeasure", unitOfMeasure));
                    }
                    // The prefix and unit are passed so that setSign can strip them before it
                    // looks for the sign.
                    setSign(numericValueFormat, set, getPrefix(numberValueFormat), unitOfMeasure);
                    break;
                }
                default:
                    set.setFormatType("numberFormat");
                    break;
            }
            return set;
        } else {
            return super.parseFormat(tm1Info, locale);
        }

    }

    /**
     * Writes sign as "()" when parentheses are used. For built-in formats it writes nothing.
     * Otherwise it takes the sign from the negative prefix, or failing that from the negative
     * suffix, after stripping the given symbols.
     */
    @SuppressWarnings("deprecation")
    private void setSign(INumericValueFormat numericValueFormat, FormatPropertySet set, String leadingSymbol,
            String trailingSymbol) {
        if (numericValueFormat.getUseParentheses().equals("Y")) {
            set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(
                mService, "sign", "()"));
        } else if (isBuildInFormat(numericValueFormat.getDsFormatString())) {
            return;
        } else {
            String negativePrefix = numericValueFormat.getNegativePrefix();
            String negativeSuffix = numericValueFormat.getNegativeSuffix();
            // LITERAL keeps symbols such as '$' or '(' from being read as regex syntax. Example:
            // leading "$" and negative prefix "-$" leave "-", which differs from "$" but equals
            // the default, so no sign is added.
            Pattern leadingSymbolPattern = Pattern.compile(leadingSymbol, Pattern.LITERAL);

            if (negativePrefix != null) {
                negativePrefix = leadingSymbolPattern.matcher(negativePrefix).replaceAll("");
            }
            if (negativePrefix != null && !negativePrefix.isEmpty()
                && !negativePrefix.equals(numericValueFormat.getPositivePrefix())) {
                if (!negativePrefix.equals(SIGN_DEFAULT)) {
                    set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(
                        mService, "sign", negativePrefix));
                }
            } else {
                // Reached when the stripped prefix is empty or equals the positive prefix. For
                // example, a negative suffix "-" with an empty positive suffix sets
                // useTrailingSign and omits sign because "-" is the default.
                Pattern trailingSymbolPattern = Pattern.compile(trailingSymbol, Pattern.LITERAL);
                if (negativeSuffix != null) {
                    negativeSuffix = trailingSymbolPattern.matcher(negativeSuffix).replaceAll("");
                }
                if (negativeSuffix != null && !negativeSuffix.isEmpty()
                    && !negativeSuffix.equals(numericValueFormat.getPositiveSuffix())) {
                    if (!negativeSuffix.equals(SIGN_DEFAULT)) {
                        set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(
                            mService, "sign", negativeSuffix));
                    }
                    set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(
                        mService, "useTrailingSign", true));
                }
            }
        }
    }

    /**
     * Returns the positive suffix only when both suffixes are non-empty and the negative suffix
     * ends with it; every other case, built-in formats included, returns "".
     */
    private String getUnitOfMeasure(INumericValueFormat numericValueFormat) {
        if (isBuildInFormat(numericValueFormat.getDsFormatString())) {
            return "";
        }
        String positiveSuffix = numericValueFormat.getPositiveSuffix();
        String negativeSuffix = numericValueFormat.getNegativeSuffix();
        if (positiveSuffix != null && !positiveSuffix.isEmpty()) {
            if (negativeSuffix != null && !negativeSuffix.isEmpty()) {
                if (!negativeSuffix.endsWith(positiveSuffix)) {
                    return "";
                } else {
                    return numericValueFormat.getPositiveSuffix();
                }
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Follows the same rule as getUnitOfMeasure for prefixes. For example, "$" with a negative
     * prefix "-$" gives "$", while "$" with "($" also ends with "$" and gives "$".
     */
    private String getPrefix(INumericValueFormat numericValueFormat) {
        if (isBuildInFormat(numericValueFormat.getDsFormatString())) {
            return "";
        }
        String positivePrefix = numericValueFormat.getPositivePrefix();
        String negativePrefix = numericValueFormat.getNegativePrefix();
        if (positivePrefix != null && !positivePrefix.isEmpty()) {
            if (negativePrefix != null && !negativePrefix.isEmpty()) {
                if (!negativePrefix.endsWith(positivePrefix)) {
                    return "";
                } else {
                    return positivePrefix;
                }
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Example: language "en" with country "US" gives "en-us", while a locale with no country gives
     * just "fr".
     */
    private void setLocale(FormatPropertySet set, Locale locale) {
        String localeStr = null;
        if (locale.getCountry().length() > 0) {
            localeStr = String.format("%s-%s", locale.getLanguage(), locale.getCountry().toLowerCase());
        } else {
            localeStr = locale.getLanguage();
        }
        set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(
            mService, "xml:lang", localeStr));
    }

    /**
     * Returns -1 when the positive pattern ends in '#', meaning the digit count varies; otherwise
     * it returns the formatter's decimal size.
     */
    private byte getDecimalSize(INumericValueFormat formatter) {
        if (formatter.getDecimalSize() == 0) {
            return 0;
        }
        String pattern = formatter.getICUFormatPattern();
        // Only the first ';'-separated section is checked; for example "0.0#;(0.0#)" checks
        // "0.0#", which matches, so the result is -1.
        String[] sections = formatter.getICUFormatPattern().split(Pattern.quote(";"));
        if (sections.length > 1) {
            pattern = sections[0];
        }
        Matcher m = TRAILING_HASH_DECIMAL.matcher(pattern);
        if (m.matches()) {
            return -1;
        } else {
            return formatter.getDecimalSize();
        }
    }

    private boolean isBuildInFormat(String pattern) {
        // A format string is treated as built-in when its format string contains a form-feed
        // character.
        return pattern.contains("\f");
    }

    private boolean useDeprecatedFormatParser(String formatString) {
        boolean deprecatedFormatParser = false;
        // Long date and time prefixes, any string containing ";()", and exactly "const" all go to
        // the inherited parser.
        if (formatString.startsWith("dddd, mmmm dd, yyyy") 
            || formatString.startsWith("mmmm dd, yyyy")
            || formatString.startsWith("dddd, dd mmmm, yyyy")
            || formatString.startsWith("dd mmmm, yyyy")
            || formatString.startsWith("h:nn:ss AMPM")
            || formatString.startsWith("hh:nn:ss AMPM")
            || formatString.startsWith("h:nn:ss") 
            || formatString.startsWith("hh:nn:ss") 
            || formatString.contains(";()") 
            || formatString.equals("const")) {
            deprecatedFormatParser = true;
        }
        return deprecatedFormatParser;
    }
    /**
     * Get formatter with the specified pattern and locale.
     * 
     * @param tm1FormatString The TM1 format string
     * @param locale The locale
     * @return The formatter
     * @throws InvalidFormatPatternException if error happens during parsing a format string
     */
    public IValueFormat getFormatter(String tm1FormatString,  Locale locale)
            throws InvalidFormatPatternException {
        // An InvalidFormatPatternException propagates to parseFormat, which then falls back to the
        // inherited parser.
        IValueFormat formatter = QLSFormatService.getInstance().buildFormatInstance(
            tm1FormatString, DOUBLE_TYPE, locale);
        return formatter;
    }
}
