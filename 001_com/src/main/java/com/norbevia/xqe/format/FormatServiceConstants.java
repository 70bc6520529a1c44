/*
 * Holds the string constants that the format service shares: the event names used for its trace
 * categories, and the names and named values of format properties such as currencyCode or
 * decimalSize.
 */
package com.norbevia.xqe.format;

/**
 * Defines a class containing the constants used for the format service.
 * 
 */
public class FormatServiceConstants
{
    /**
     * The first four event names are the same strings that FormatService passes to
     * XQELog.getLogger for its four loggers, so a change here must match a change there or the two
     * spellings will differ.
     */
    public static final String FORMAT_SERVICE_EVENT = "FormatService";
    public static final String PARSER_RESOURCE_EVENT = "FormatService.Parser.Resource";
    public static final String PARSER_STRING_EVENT = "FormatService.Parser.String";
    public static final String FORMATTER_EVENT = "FormatService.Formatter";
    /**
     * Cache and performance event names keep the same dotted "FormatService." prefix, so they read
     * as subcategories under the FormatService event.
     */
    public static final String CACHE_EVENT = "FormatService.Cache";
    public static final String PERFORMANCE_EVENT = "FormatService.Performance";
    
    /**
     * formatType is a property name, while the *_PROP_VALUE constants that follow are named as the
     * values it can take, one for each kind of format.
     */
    public static final String FORMAT_TYPE_PROP = "formatType";
    public static final String CURRENCY_FORMAT_PROP_VALUE = "currencyFormat";
    public static final String CONSTANT_FORMAT_PROP_VALUE = "constantFormat";
    public static final String PERCENT_FORMAT_PROP_VALUE = "percentFormat";
    public static final String NUMBER_FORMAT_PROP_VALUE = "numberFormat";
    public static final String DATE_FORMAT_PROP_VALUE = "dateFormat";
    public static final String TIME_FORMAT_PROP_VALUE = "timeFormat";
    public static final String DATETIME_FORMAT_PROP_VALUE = "dateTimeFormat";
    public static final String STRING_FORMAT_PROP_VALUE = "stringFormat";
    /**
     * The xml:lang key keeps its namespace prefix and colon, so code must compare against the full
     * string, not against a bare "lang".
     */
    public static final String XML_LANG_PROP = "xml:lang";

    /**
     * Property names from here to the end are camelCase strings, and Java string comparison is
     * case-sensitive, so "DecimalSize" would not equal DECIMAL_SIZE_PROP.
     */
    public static final String CURRENCY_CODE_PROP = "currencyCode";
    public static final String CURRENCY_DISPLAY_PROP = "currencyDisplay";
    public static final String UNIT_OF_MEASURE_PROP = "unitOfMeasure";
    public static final String DECIMAL_SIZE_PROP = "decimalSize";
    public static final String DECIMAL_DELIMITER_PROP = "decimalDelimiter";
    public static final String USE_GROUPING_PROP = "useGrouping";
    public static final String GROUP_DELIMITER_PROP = "groupDelimiter";
    /**
     * Several constants, such as MIN_DIGITS, SCALE and the SHOW_ names, drop the _PROP suffix but
     * hold property names of the same camelCase form.
     */
    public static final String MIN_DIGITS = "minDigits";
    public static final String GROUP_SIZE_PROP = "groupSize";
    public static final String USE_SCIENTIFIC_PROP = "useScientific";
    public static final String CURRENCY_SYMBOL_PROP = "currencySymbol";
    public static final String EXPONENT_SIZE_PROP = "exponentSize";
    public static final String SCALE = "scale";
    public static final String SIGN = "sign";
    public static final String FORMAT = "format";
    public static final String DATE_STYLE_PROP = "dateStyle";
    public static final String TIME_STYLE_PROP = "timeStyle";
    public static final String DISPLAY_ORDER_PROP = "displayOrder";
    public static final String SHOW_DAYS_PROP = "showDays";
    public static final String SHOW_AM_PM = "showAmPm";
    public static final String SHOW_CENTURY = "showCentury";
    public static final String SHOW_HOURS = "showHours";
    public static final String SHOW_MILLI_SECONDS = "showMilliseconds";
    public static final String SHOW_MINUTES = "showMinutes";
    public static final String SHOW_MONTHS = "showMonths";
    public static final String SHOW_TIME_ZONE = "showTimeZone";
    public static final String SHOW_SECONDS = "showSeconds";
    public static final String SHOW_WEEK_DAY = "showWeekday";
    public static final String SHOW_YEARS = "showYears";
    public static final String CLOCK = "clock";
    public static final String WHEN_MISSING = "whenMissing";
    public static final String USE_TRAILING_SIGN = "useTrailingSign";
    public static final String USE_TRAILING_SYMBOL = "useTrailingSymbol";
    public static final String WHEN_ZERO = "whenZero";
    public static final String PERCENT_SYMBOL = "percentSymbol";
    public static final String PERCENT_SCALE = "percentScale";
    public static final String EXPONENT_SYMBOL = "exponentSymbol";
    public static final String MAXIMIM_CHARACTERS = "maximumCharacters";
    public static final String TRUNCATION_STRING = "truncationString";
}
