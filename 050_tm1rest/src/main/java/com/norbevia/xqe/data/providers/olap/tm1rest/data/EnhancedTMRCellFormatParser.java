/*
 * Turns a TM1 cell format string into a FormatPropertySet by having the QLS format service build a
 * value format for it against a double type, then copying over only the properties that differ
 * from their defaults. Format strings on the deprecated list, strings QLS rejects, and results
 * that are null or not numeric are all passed to the superclass parser instead. After the shared
 * numeric properties and xml:lang are added, the format category selects currency, number or
 * percent handling, and each of these ends by calling setSign to derive the negative-sign
 * representation. Built-in TM1 formats are marked by a form feed in the data source format string;
 * they skip the prefix and suffix analysis and get no sign property unless they use parentheses.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.data;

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
 * Overrides only parseFormat and adds private helpers; mService, the format service used to create
 * every property value, is inherited from TMRCellFormatParser.
 */
public class EnhancedTMRCellFormatParser extends TMRCellFormatParser {
    /**
     * Pattern for identifying a decimal format that ends with a hash, with an optional leading decimal separator.
     * Such formats get no explicit decimal size.
     */
    private static final Pattern TRAILING_HASH_DECIMAL = Pattern.compile("(\\.)?(.*)#$");

    /**
     * Default values of the format properties
     */
    private static final char GROUPING_DELIMITER_DEFAULT = ',';
    /**
     * A property whose value equals its default here is left out of the property set, so the set
     * carries only values that differ.
     */
    private static final char DECIMAL_DELIMITER_DEFAULT = '.';
    private static final String EXPONENT_SYMBOL_DEFAULT = "E";
    private static final String PERCENT_SYMBOL_DEFAULT = "%";
    /**
     * A percent format is written with a percentScale property only when its scale is not 100; a
     * scale of 1000, for example, would be written.
     */
    private static final int PERCENT_SCALE_DEFAULT = 100;
    private static final String ZERO_SYMBOL_DEFAULT = "0";
    private static final String NULL_SYMBOL_DEFAULT = "";
    private static final String SIGN_DEFAULT = "-";
    /**
     * Every format string is built against this one double data type, so QLS always reads the
     * pattern as applying to a numeric value.
     */
    private static final IDataType DOUBLE_TYPE = new DoubleType();

    public EnhancedTMRCellFormatParser(FormatService formatService) {
        super(formatService);
    }

    @Override
    public FormatPropertySet parseFormat(IFormatInfo formatInfo, Locale locale) throws Exception {
        // The cast requires a TMRFormatInfo; any other IFormatInfo implementation fails here with
        // a ClassCastException.
        TMRFormatInfo tmrFormatInfo = (TMRFormatInfo) formatInfo;
        String formatString = tmrFormatInfo.getFormatString();
        // This check runs before QLS is called, so the listed strings never reach getFormatter at
        // all.
        if(useDeprecatedFormatParser(formatString)) {
            return super.parseFormat(tmrFormatInfo, locale);
        }
        
        IValueFormat vFormat = null;
        try {
            vFormat = getFormatter(formatString, locale);
        } catch (InvalidFormatPatternException ife) {
            // QLS cannot parse this format, so fall back to the old format handler
            return super.parseFormat(tmrFormatInfo, locale);
        }

        // QLS can return a value format that is not numeric; the numeric getters below need an
        // INumericValueFormat, so any other result goes to the old parser.
        if (vFormat == null || !(vFormat instanceof INumericValueFormat)) {
            return super.parseFormat(tmrFormatInfo, locale);
        }

        // Create a format property set and set the format type
        FormatPropertySet formatPropertySet = new FormatPropertySet(mService);
        INumericValueFormat nvFormat = (INumericValueFormat) vFormat;

        // useGrouping is always written, whether true or false, while most of the properties below
        // are written only when they differ from a default.
        formatPropertySet.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "useGrouping", nvFormat.isUseGrouping()));
        // A grouping delimiter is recorded only when grouping is on and the delimiter is not a
        // comma, so a space delimiter with grouping off is dropped.
        if(nvFormat.isUseGrouping() && nvFormat.getGroupDelimiter() != GROUPING_DELIMITER_DEFAULT) {
            formatPropertySet.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "groupDelimiter", nvFormat.getGroupDelimiter()));
        }

        // getDecimalSize returns -1 as a sentinel for a trailing-hash pattern, and in that case no
        // decimalSize property is added.
        byte decimalSize = getDecimalSize(nvFormat);
        if(decimalSize > -1) {
            formatPropertySet.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "decimalSize", decimalSize));
        }

        if(nvFormat.getDecimalDelimiter() != DECIMAL_DELIMITER_DEFAULT) {
            formatPropertySet.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "decimalDelimiter", nvFormat.getDecimalDelimiter()));
        }

        // A null value or "0" leaves whenZero unset.
        if(nvFormat.getWhenZero() != null && !nvFormat.getWhenZero().equals(ZERO_SYMBOL_DEFAULT)) {
            formatPropertySet.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "whenZero", nvFormat.getWhenZero()));
        }

        // The QLS null text is stored under the property name whenMissing, and it is skipped when
        // null or empty.
        if(nvFormat.getWhenNull() != null && !nvFormat.getWhenNull().equals(NULL_SYMBOL_DEFAULT)) {
            formatPropertySet.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "whenMissing", nvFormat.getWhenNull()));
        }

        // Adding the locale before the switch gives every numeric result an xml:lang property,
        // including the default branch.
        setLocale(formatPropertySet, locale);

        // Finalize the format property set
        switch (vFormat.getValueFormatCategory()) {
            case ICurrencyValueFormat:
                formatPropertySet.setFormatType("currencyFormat");
                ICurrencyValueFormat cvFormat = (ICurrencyValueFormat) vFormat;
                // Built-in formats take the currency symbol from QLS directly; custom formats take
                // the whole positive suffix when the trailing flag is "Y", otherwise the whole
                // positive prefix, so a prefix of "$" gives currencySymbol "$".
                if(isBuildInFormat(vFormat.getDsFormatString())) {
                    formatPropertySet.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "currencySymbol", cvFormat.getCurrencySymbol()));
                } else {
                    if(cvFormat.getUseTrailingSymbol().equals("Y")) {
                        formatPropertySet.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "useTrailingSymbol", true));
                        formatPropertySet.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "currencySymbol", cvFormat.getPositiveSuffix()));
                    } else {
                        formatPropertySet.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "currencySymbol", cvFormat.getPositivePrefix()));
                    }
                }

                // The positive prefix and suffix are passed so that setSign can strip them out of
                // the negative forms, leaving only the sign characters.
                setSign(nvFormat, formatPropertySet, cvFormat.getPositivePrefix(), cvFormat.getPositiveSuffix());
                break;
            case INumberValueFormat:
                formatPropertySet.setFormatType("numberFormat");

                INumberValueFormat numValueFormat = (INumberValueFormat) vFormat;
                // useScientific is written only when it is true, and an exponent symbol other than
                // "E" is checked only in that case.
                if(numValueFormat.isUseScientific()) {
                    formatPropertySet.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "useScientific", numValueFormat.isUseScientific()));

                    if(!numValueFormat.getExponentSymbol().equals(EXPONENT_SYMBOL_DEFAULT)) {
                        formatPropertySet.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "exponentSymbol", ((INumberValueFormat)vFormat).getExponentSymbol()));
                    }
                }

                // uom is empty for built-in formats, and also unless the positive suffix appears
                // again at the end of the negative suffix.
                String uom = getUnitOfMeasure(nvFormat);
                if(!uom.isEmpty()) {
                    formatPropertySet.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "unitOfMeasure", uom));
                }

                // Here the prefix to strip is whatever getPrefix accepted, which is empty when the
                // negative prefix does not end with the positive one.
                setSign(nvFormat, formatPropertySet, getPrefix(numValueFormat), uom);
                break;

            case IPercentValueFormat:
                formatPropertySet.setFormatType("percentFormat");
                IPercentValueFormat pvFormat = (IPercentValueFormat) vFormat;
                String percentSymbol = pvFormat.getPercentSymbol();

                // Built-in formats compare the QLS percent symbol with "%". Custom formats look
                // for the symbol in the positive suffix first and then the prefix, and they store
                // the whole affix, so a suffix of " %" is written as percentSymbol " %".
                if(isBuildInFormat(vFormat.getDsFormatString())) {
                    if(!percentSymbol.equals(PERCENT_SYMBOL_DEFAULT)) {
                        formatPropertySet.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "percentSymbol", percentSymbol));
                    }
                }else {
                    if(pvFormat.getPositiveSuffix() != null && !pvFormat.getPositiveSuffix().isEmpty() && pvFormat.getPositiveSuffix().contains(percentSymbol)) {
                        if(!pvFormat.getPositiveSuffix().equals(PERCENT_SYMBOL_DEFAULT)) {
                            formatPropertySet.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "percentSymbol", pvFormat.getPositiveSuffix()));
                        }
                    } else if (pvFormat.getPositivePrefix().contains(percentSymbol)) {
                        if(!pvFormat.getPositivePrefix().equals(PERCENT_SYMBOL_DEFAULT)) {
                            formatPropertySet.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "percentSymbol", pvFormat.getPositivePrefix()));
                        }
                    }
                }

                // A scale equal to PERCENT_SCALE_DEFAULT is left implicit.
                if(pvFormat.getPercentScale() != PERCENT_SCALE_DEFAULT) {
                    formatPropertySet.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "percentScale", pvFormat.getPercentScale()));
                }

                setSign(nvFormat, formatPropertySet, pvFormat.getPositivePrefix(), pvFormat.getPositiveSuffix());
                break;

            // Any other numeric category gets only the shared properties and the numberFormat
            // type, with no sign handling.
            default:
                formatPropertySet.setFormatType("numberFormat");
                break;
        }
        return formatPropertySet;
    }

    /**
     * Parentheses take priority over every other rule, including the built-in check. Otherwise the
     * negative prefix, with the positive prefix removed, is tried first, and the negative suffix,
     * with uom removed, is tried only if the prefix leaves no distinct sign. For example, a
     * positive prefix "$" and a negative prefix "-$" leave "-", which is the default, so no sign
     * is written.
     */
    private void setSign(INumericValueFormat nvFormat, FormatPropertySet formatPropertySet, String prefix, String uom) {
        // The sign representation is identified from the useParentheses, negativePrefix,
        // and negativeSuffix properties.

        if (nvFormat.getUseParentheses().equals("Y")) {
            formatPropertySet.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "sign", "()"));
        } else if(isBuildInFormat(nvFormat.getDsFormatString())) {
            // Built in TM1 formats get no sign property
            return;
        } else {
            String negativePrefix = nvFormat.getNegativePrefix();
            String negativeSuffix = nvFormat.getNegativeSuffix();

            // With Pattern.LITERAL, characters such as "$" or "(" in the prefix are matched as
            // plain text. An empty prefix matches only empty positions, so replacing it leaves the
            // negative prefix unchanged.
            Pattern p = Pattern.compile(prefix, Pattern.LITERAL);

            // remove the positive prefix if a negative prefix exists
            if (negativePrefix != null) {
                // replaceAll removes every occurrence of the positive prefix, not only a leading
                // one.
                negativePrefix = p.matcher(negativePrefix).replaceAll("");
            }
            // check to see if the prefix is not nothing and not equal to the positive prefix
            if(negativePrefix != null && !negativePrefix.isEmpty()
                    && !negativePrefix.equals(nvFormat.getPositivePrefix()) ) {
                // "-" is the default sign and is not written; any other leftover, such as "~",
                // becomes the sign property.
                if(!negativePrefix.equals(SIGN_DEFAULT)) {
                    formatPropertySet.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "sign", negativePrefix));
                }
            } else {
                // if the prefix holds no sign then we need to check the negative suffix
                p = Pattern.compile(uom, Pattern.LITERAL);

                // remove the positive suffix if a negative suffix exists
                if (negativeSuffix != null) {
                    // With uom " kg" and a negative suffix "- kg", stripping leaves "-", which is
                    // read as a trailing default sign.
                    negativeSuffix = p.matcher(negativeSuffix).replaceAll("");
                }
                // check to see if the suffix is not nothing and not equal to the positive suffix
                if (negativeSuffix != null && !negativeSuffix.isEmpty()
                        && !negativeSuffix.equals(nvFormat.getPositiveSuffix())) {
                    if (!negativeSuffix.equals(SIGN_DEFAULT)) {
                        formatPropertySet.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "sign", negativeSuffix));
                    }
                    // useTrailingSign is written even when the sign itself is the default "-", so
                    // the trailing position is still recorded.
                    formatPropertySet.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "useTrailingSign", true));
                }
            }
        }
    }

    /**
     * Accepts the positive suffix as a unit only when both suffixes are non-empty and the negative
     * suffix ends with it: positive " kg" with negative "- kg" gives " kg", while negative "-"
     * gives "".
     */
    private String getUnitOfMeasure(INumericValueFormat nvFormat) {
        if(isBuildInFormat(nvFormat.getDsFormatString())) {
            return "";
        }

        // Get the positiveSuffix and the negative Suffix
        String positiveSuffix = nvFormat.getPositiveSuffix();
        String negativeSuffix = nvFormat.getNegativeSuffix();
        
        // check if the positive suffix is empty or not at the end of the negative suffix. If so then return ""
        if(positiveSuffix != null && !positiveSuffix.isEmpty()) {
            if(negativeSuffix != null && !negativeSuffix.isEmpty()) {
                if(!negativeSuffix.endsWith(positiveSuffix)) {
                    return "";
                } // else accept the positive suffix as the uom
            } else {
                return "";
            }
        } else {
            return "";
        }

        return nvFormat.getPositiveSuffix();
    }

    /**
     * Follows the same rule as getUnitOfMeasure but for prefixes: positive "$" with negative "-$"
     * returns "$", while an empty negative prefix returns "".
     */
    private String getPrefix(INumericValueFormat nvFormat) {
        if(isBuildInFormat(nvFormat.getDsFormatString())) {
            return "";
        }

        // Get the positivePrefix and the negative Prefix
        String positivePrefix = nvFormat.getPositivePrefix();
        String negativePrefix = nvFormat.getNegativePrefix();

        // check if the positive prefix is empty or not at the end of the negative prefix. If so then return ""
        if(positivePrefix != null && !positivePrefix.isEmpty()) {
            if(negativePrefix != null && !negativePrefix.isEmpty()) {
                if(!negativePrefix.endsWith(positivePrefix)) {
                    return "";
                }
            } else {
                return "";
            }
        } else {
            return "";
        }

        return positivePrefix;
    }

    /**
     * Locale("en", "US") becomes "en-us", with the country lowercased, and a locale with only a
     * language, such as "fr", stays "fr".
     */
    private void setLocale(FormatPropertySet who, Locale locale) {
        // Use language-country when a country is defined, otherwise only the language
        String xmlLangLocale = null;
        if (locale.getCountry().length() > 0) {
            xmlLangLocale = String.format("%s-%s", locale.getLanguage(), locale.getCountry().toLowerCase());
        } else {
            xmlLangLocale = locale.getLanguage();
        }
        who.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "xml:lang", xmlLangLocale));
    }

    /**
     * A decimal size of zero is returned at once without examining the pattern. Otherwise a
     * positive section ending in "#" makes the size optional: "#,##0.##;(#,##0.##)" gives -1,
     * while "#,##0.00" returns the QLS decimal size.
     */
    private byte getDecimalSize(INumericValueFormat formatter) {
        if(formatter.getDecimalSize() == 0) {
            return 0;
        }

        // only the positive section of the pattern is checked for a trailing hash
        String pattern = formatter.getICUFormatPattern();
        // A pattern without ";" gives a single section, so the whole pattern is tested; split also
        // drops empty trailing sections.
        String[] sections = formatter.getICUFormatPattern().split(Pattern.quote(";"));
        if(sections.length > 1) {
            pattern = sections[0];
        }
        Matcher m = TRAILING_HASH_DECIMAL.matcher(pattern);
        if(m.matches()) {
            // -1 means no decimalSize is set
            return -1;
        }

        // use the decimalSize
        return formatter.getDecimalSize();
    }

    /**
     * A form feed anywhere in the data source format string marks a built-in format; every
     * built-in branch in this class depends on this check.
     */
    private boolean isBuildInFormat(String formatString) {
        // check the format string for the character indicating a build in format
        return formatString.contains("\f");
    }

    private boolean useDeprecatedFormatParser(String formatString) {
        // The date and time entries are prefix matches, so longer strings that start with them
        // also go to the old parser; ";()" may appear anywhere, and "const" must match exactly.
        if(formatString.startsWith("dddd, mmmm dd, yyyy") ||
           formatString.startsWith("mmmm dd, yyyy") ||
           formatString.startsWith("dddd, dd mmmm, yyyy") ||
           formatString.startsWith("dd mmmm, yyyy") ||
           formatString.startsWith("h:nn:ss AMPM") ||
           formatString.startsWith("hh:nn:ss AMPM") ||
           formatString.startsWith("h:nn:ss") ||
           formatString.startsWith("hh:nn:ss") ||
           formatString.contains(";()") ||
           formatString.equals("const")) {
            return true;
        }
        return false;
    }

    /**
     * Uses the shared QLSFormatService instance; the InvalidFormatPatternException it throws is
     * what parseFormat catches to fall back to the old parser.
     */
    public IValueFormat getFormatter(String formatString, Locale locale) throws InvalidFormatPatternException {
        return QLSFormatService.getInstance().buildFormatInstance(formatString, DOUBLE_TYPE, locale);
    }
}
