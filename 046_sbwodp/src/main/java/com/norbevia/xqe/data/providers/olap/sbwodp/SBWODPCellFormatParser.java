/*
 * Converts an SAP cell format description (format type, format string, currency code, unit of
 * measure and scale) into a FormatPropertySet that the format service can use. parseFormat is the
 * entry point: it reads the fields from the SBWODPFormatInfo, passes numeric and currency types to
 * their helper, which fills the set through a NumericFormat built from the SAP pattern, and adds
 * nothing for string or date types. The scale is attached after the switch whatever the type.
 * getFormatCacheKey and parseFormat both use the same validity check, so the cache key and the
 * parse result agree on whether a format exists.
 */
package com.norbevia.xqe.data.providers.olap.sbwodp;

import com.norbevia.i18n.NumericFormat;
import com.norbevia.xqe.data.providers.olap.sbwodp.bapi.JBapiConstants;
import com.norbevia.xqe.format.BooleanFormatPropertyValue;
import com.norbevia.xqe.format.FormatPropertySet;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.format.FormatServiceUtils;
import com.norbevia.xqe.format.NumberFormatPropertyValue;
import com.norbevia.xqe.format.TextFormatPropertyValue;
import com.norbevia.xqe.format.XQEFormatService;
import com.norbevia.xqe.format.string.FormatParserType;
import com.norbevia.xqe.format.string.FormatStringException;
import com.norbevia.xqe.format.string.IFormatInfo;
import com.norbevia.xqe.format.string.IFormatParser;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;

import java.util.Locale;

public class SBWODPCellFormatParser implements IFormatParser {
    /**
     * Service handed to every FormatPropertySet this parser creates.
     */
    private final FormatService mService;
    
    /**
     * @param service
     */
    public SBWODPCellFormatParser(FormatService service) {
        //Service to register transformed format string in
        this.mService = service;
    }

    public Object getFormatCacheKey(IFormatInfo formatInfo, Locale formatLocale) {
        // The key combines the parser type, the validity flag, the format info and the locale, so
        // one format string parsed under two locales is cached twice.
        return FormatServiceUtils.generateFormatCacheKey(FormatParserType.SBWODP,isFormatInfoValid(formatInfo),formatInfo,formatLocale);
    }

    @SuppressWarnings("deprecation")
    public FormatPropertySet parseFormat(IFormatInfo formatInfo, Locale formatLocale) throws Exception {
        
    // isFormatInfoValid always returns true, so this early null return is never taken and a set is
    // always produced.
    if (!isFormatInfoValid(formatInfo))
            return null;

        // The caller must pass an SBWODPFormatInfo; any other IFormatInfo fails here with a
        // ClassCastException.
        SBWODPFormatInfo sapFormatInfo = (SBWODPFormatInfo)formatInfo;

        String currencyCode = sapFormatInfo.getCurrencyCode();

        String unitOfMeasure = sapFormatInfo.getUnitOfMeasure();

        int scale = sapFormatInfo.getScale();
                
        int sapFormatType = sapFormatInfo.getFormatType();

        String sapFormatString = sapFormatInfo.getSAPFormatString();
        
        XQELogger spLogger = XQEFormatService.FSLOGGER_STRING_PARSING;
        if (spLogger.isOn(LogLevel.TRACE))
            spLogger.log(LogLevel.TRACE," sapFormatString "+sapFormatString);
        
        // The set is created before the null check so a null format string still yields a set,
        // possibly holding only the scale.
        FormatPropertySet fps = new FormatPropertySet(mService);
        if(sapFormatString!=null) {
        // A type outside the four cases, such as UNKNOWN, matches no branch and adds no format
        // properties.
        switch (sapFormatType){
        case(JBapiConstants.ValueFormatTypes.NUMERIC):
            {
                sbwodpValueFormatNumeric(unitOfMeasure,sapFormatString,formatLocale,fps);
                if (spLogger.isOn(LogLevel.TRACE))
                    spLogger.log(LogLevel.TRACE, "Numeric Format is paresed.");
                break;
            }
        // String and date values get no format type or delimiters; only the scale below can still
        // be added.
        case(JBapiConstants.ValueFormatTypes.STRING):
            { 
                if (spLogger.isOn(LogLevel.TRACE))
                    spLogger.log(LogLevel.TRACE, "String Format is not supported.");
                break; //String type
            }
        case(JBapiConstants.ValueFormatTypes.DATE): 
            {
                if (spLogger.isOn(LogLevel.TRACE))
                    spLogger.log(LogLevel.TRACE, "Date Format is not supported.");
                break; //Date type
            }
        case(JBapiConstants.ValueFormatTypes.CURRENCY): 
            {
                sbwodpValueFormatCurrency(currencyCode,sapFormatString,formatLocale,fps);
                if (spLogger.isOn(LogLevel.TRACE))
                    spLogger.log(LogLevel.TRACE, "Currency Format is parsed.");
                break;// Currency type
            }
        }
        }
        // Zero means no scaling, so the property is left out entirely; negative values, as the
        // cell iterator produces, are stored as they are.
        if(scale!=0) {
        fps.addPropertyValue(new NumberFormatPropertyValue(SCALE_STR,scale));
        }
        return fps;
    }
        
    /**
     * Every SAP format info is treated as valid; the format string is only traced.
     * @param formatInfo
     * @return always true
     */
    private boolean isFormatInfoValid(IFormatInfo formatInfo) {
        
        // Only traces the format string; the cast fails for info of another class, even when
        // tracing is off.
        SBWODPFormatInfo sapFormatInfo = (SBWODPFormatInfo)formatInfo;
        if (XQEFormatService.FSLOGGER_STRING_PARSING.isOn(LogLevel.TRACE)) {
            XQEFormatService.FSLOGGER_STRING_PARSING.log(LogLevel.TRACE, "sapFormatString:" + sapFormatInfo.getSAPFormatString());
        }
        return true;
        }

    /**
     * Turn the SAP format string into something we can later use
     * @param unitOfMeasure
     * @param sapFormatString
     * @param formatLocale 
     * @param fps the property set to fill
     */
private void sbwodpValueFormatNumeric(String unitOfMeasure, String sapFormatString, Locale formatLocale,
            FormatPropertySet fps)
throws FormatStringException 
{        
        // Holds one separator character at a time for the decimal or grouping delimiter.
        char temp;
        
        NumericFormat number = new NumericFormat(formatLocale);
        try {
            // The pattern's decimal and grouping separators come from formatLocale, which is why
            // the delimiters below are read back from this object.
            number.setPattern(sapFormatString);
        } catch(IllegalArgumentException iae) {
            throw new FormatStringException(SBWODPMessageKeys.ERR_INVALID_FORMAT_STRING, sapFormatString);
        }
        
        // A null or empty unit and any unit other than "%" both give numberFormat; only the second
        // stores the unit text.
        if((null == unitOfMeasure) || (unitOfMeasure.length()<=0))
        {
            //default format type is numberFormat
            fps.setFormatType("numberFormat");
            
        }
        else
        if (unitOfMeasure.equals("%")) 
        { 
            fps.setFormatType("percentFormat");
        }
        else
        {
            fps.setFormatType("numberFormat");
            fps.addPropertyValue(new TextFormatPropertyValue("unitOfMeasure",unitOfMeasure));            
        }
        
        // The maximum fraction digits become decimalSize; a zero value means no decimal delimiter
        // is recorded.
        int decimalSize = number.getMaximumFractionDigits();
        fps.addPropertyValue(new NumberFormatPropertyValue("decimalSize",decimalSize));
        
        if (decimalSize > 0) {
            temp = number.getDecimalSeparator();
            fps.addPropertyValue(new TextFormatPropertyValue("decimalDelimiter",String.valueOf(temp)));
        }
        
        // Grouping is detected from a comma anywhere in the raw SAP string rather than from the
        // parsed pattern, and the delimiter itself is the locale's grouping character.
        if(sapFormatString.indexOf(',')>=0){
            fps.addPropertyValue(new BooleanFormatPropertyValue("useGrouping",true));
            temp = number.getGroupingSeparator();
            fps.addPropertyValue(new TextFormatPropertyValue("groupDelimiter",String.valueOf(temp)));
        }
    }
    
    /**
     * Turn the SAP format string into something we can later use.
     * @param currencyCode
     * @param sapFormatString
     * @param formatLocale 
     * @param fps the property set to fill
     */
private void sbwodpValueFormatCurrency(String currencyCode, String sapFormatString, 
            Locale formatLocale, FormatPropertySet fps) 
throws FormatStringException 
{
        char temp;
        
        // With a null currency code nothing at all is added, so the set keeps no format type from
        // this method.
        if (currencyCode != null) {
            NumericFormat currency = new NumericFormat(11, formatLocale);
            fps.setFormatType("currencyFormat");

            // An empty code still gives currencyFormat but no currency code on the set.
            if(null != currencyCode && currencyCode.length()>0)
                fps.setCurrencyCode(currencyCode);
            
            // The exact string "*" in double quotes is not applied as a pattern, so the
            // NumericFormat keeps the pattern it was constructed with; the cell iterator leaves
            // this string unconverted so it matches here.
            if(!sapFormatString.equals("\"*\"")) {
                try {
                    currency.setPattern(sapFormatString);
                } catch(IllegalArgumentException iae) {
                    throw new FormatStringException(SBWODPMessageKeys.ERR_INVALID_FORMAT_STRING, sapFormatString);
                }
            }
            
            // The currency is set after the pattern so the symbol and fraction digits read below
            // reflect this currency code.
            currency.setCurrency(currencyCode);
            
            int decimalSize = currency.getMaximumFractionDigits();
            fps.addPropertyValue(new NumberFormatPropertyValue("decimalSize",decimalSize));
            
            if(decimalSize > 0) {
                temp = currency.getDecimalSeparator();
                fps.addPropertyValue(new TextFormatPropertyValue("decimalDelimiter",String.valueOf(temp)));
            }
            
            String tempS = currency.getCurrencySymbol();
            fps.addPropertyValue(new TextFormatPropertyValue("currencySymbol",tempS));
            
            // As for numbers, grouping follows only from a comma in the raw SAP string.
            if(sapFormatString.indexOf(',')>=0){
                fps.addPropertyValue(new BooleanFormatPropertyValue("useGrouping",true));
                temp = currency.getGroupingSeparator();
                fps.addPropertyValue(new TextFormatPropertyValue("groupDelimiter",String.valueOf(temp)));
            }
        }
    }

    private static final String SCALE_STR = "scale";
}
