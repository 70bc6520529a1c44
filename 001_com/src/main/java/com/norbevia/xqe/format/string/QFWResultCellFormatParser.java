package com.norbevia.xqe.format.string;

import com.norbevia.xqe.format.FormatPropertyDefinition;
import com.norbevia.xqe.format.FormatPropertySet;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.format.FormatServiceUtils;

import java.util.Locale;

/**
 * Class to parse a QFW result cell format, and also
 * handle the currency code and unit of measure.
 */
public class QFWResultCellFormatParser implements IFormatParser {

    private final FormatService mService;

    /**
     * Constructor
     * @param service  Handle to the FormatService instance.
     */
    public QFWResultCellFormatParser(FormatService service) {
        this.mService = service;
    }

    /**
     * Generate a format cache key.
     * @param info Format Info object to get key from.
     * @param formatParserLocale Locale associated with the parser.
     * @return  The format cache key.
     */
    public Object getFormatCacheKey(IFormatInfo info, Locale formatParserLocale) {
        // A null info still produces a key, flagged as not valid.
        boolean isValid = (null != info);
        return FormatServiceUtils.generateFormatCacheKey(FormatParserType.QFWRESULT, isValid, info, null);
    }

    /**
     * Parse a format info string.
     * @param info A QFWResultFormatInfo instance
     * @param formatParserLocale Locale associated with the parser.
     * @return  A FormatPropertySet.
     * @throws  Exception
     */
    public FormatPropertySet parseFormat(IFormatInfo info, Locale formatParserLocale) throws Exception {
        // Any other IFormatInfo type throws ClassCastException here.
        QFWResultFormatInfo formatInfo = (QFWResultFormatInfo)info;

        // The main content of format info string should be V5.
        V5FormatParser v5Parser = new V5FormatParser(this.mService);
        V5FormatInfo v5Info = new V5FormatInfo(formatInfo.getFormatString());
        // The format string is parsed as V5 first; currency and unit are then layered on top of
        // that result.
        FormatPropertySet set = v5Parser.parseFormat(v5Info, formatParserLocale);
        // A V5 parse failure returns null and skips currency and unit handling.
        if (null == set)
            return null;

        // add the Currency Code to the main format string if this is a 'currencyFormat'
        if ("currencyFormat".equals(set.getFormatTypeName())) {
            String currencyCode = formatInfo.getCurrencyCode();
            // Null and empty strings are treated alike and add nothing.
            if (null != currencyCode && currencyCode.length() > 0)
                set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(this.mService, "currencyCode", currencyCode));            
        }

        String unitOfMeasure = formatInfo.getUnitOfMeasure();
        // unitOfMeasure applies to every format type, not only currency.
        if (null != unitOfMeasure && unitOfMeasure.length() > 0) 
            set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(this.mService, "unitOfMeasure", unitOfMeasure));

        return set;
    }
}
