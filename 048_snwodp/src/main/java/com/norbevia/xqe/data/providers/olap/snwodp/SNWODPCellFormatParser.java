/*
 * Turns a provider cell format info object into a FormatPropertySet bound to the FormatService
 * given at construction. parseFormat reads the currency code, unit, scale, format type and format
 * string from the info, then hands numeric and currency types to two helpers. The helpers parse
 * the format string with a locale NumericFormat and copy its decimal size and separators, grouping
 * and currency symbol into the set. String and date types only log a trace line. A nonzero scale
 * is added last, so it is present even when no format string was given.
 */
package com.norbevia.xqe.data.providers.olap.snwodp;

import com.norbevia.i18n.NumericFormat;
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

public class SNWODPCellFormatParser implements IFormatParser
{
    
	/**
	 * Service shared by every FormatPropertySet this parser creates.
	 */
	private final FormatService mService;
	public SNWODPCellFormatParser(FormatService service) {
		mService = service;
	}
	
    @Override
    public Object getFormatCacheKey( IFormatInfo info, Locale locale )
    {
        // The key combines the parser type, the validity flag, the info and the locale, so equal
        // infos under different locales cache separately.
        return FormatServiceUtils.generateFormatCacheKey(FormatParserType.SNWODP, isFormatInfoValid(info), info, locale);
    }    
    
    /**
     * Parse the provider format info object and return a XQE FormatPropertySet.
     * 
     * @param info
     *            the provider's format info object.
     * @return FormatPropertySet generated from the provider's format info object.
     */    
    public FormatPropertySet parseFormat( IFormatInfo info, Locale locale) throws Exception {

		if (!isFormatInfoValid(info)) {
			// TODO: how should we be responding to this
			return null;
		}
		// The SAP format info object
		SNWODPFormatInfo formatInfo = (SNWODPFormatInfo) info;
		// The currency code
		String currencyCode = formatInfo.getCurrencyCode();
		// The unit of measure		
		String unitOfMeasure = formatInfo.getUnitOfMeasure();
		// The power of ten scale factor
		int scale = formatInfo.getScale();
		
		// Only NUMERIC and CURRENCY lead to format properties; any other value leaves the set
		// without a format type.
		int sapFormatType = formatInfo.getFormatType();
		// The SAP format string
        String sapFormatString = formatInfo.getSAPFormatString();
        
		final XQELogger spLogger = XQEFormatService.FSLOGGER_STRING_PARSING;
		
		if (spLogger.isOn(LogLevel.TRACE)) {
			spLogger.log(LogLevel.TRACE, " sapFormatString " + sapFormatString);
		}

		// The set is created before the null check so a null format string still returns a set,
		// holding at most the scale property.
		FormatPropertySet set = new FormatPropertySet(mService);
		
		 // Check for a null format string.
        if (sapFormatString != null)
        {
		
			// There is no default branch: an unrecognised type falls through and leaves only the
			// optional scale property.
			switch(sapFormatType)
			{
				
				case SNWODPConstants.ValueFormatTypes.NUMERIC: valueFormatNumeric(unitOfMeasure, sapFormatString, locale, set);
						if(spLogger.isOn(LogLevel.TRACE)) { spLogger.log(LogLevel.TRACE,"Numeric Format is parsed."); }
						break;
					
				case SNWODPConstants.ValueFormatTypes.STRING: 	// STRING format is not supported
						if(spLogger.isOn(LogLevel.TRACE)) { spLogger.log(LogLevel.TRACE,"String Format is not supported."); }
						break; 
						
				case SNWODPConstants.ValueFormatTypes.DATE: 	// DATETIME format is not supported
						if(spLogger.isOn(LogLevel.TRACE)) { spLogger.log(LogLevel.TRACE,"Date Format is not supported."); }
						break;
						
				// The currency helper adds nothing when the currency code is null, so the result
				// can then be empty apart from scale.
				case SNWODPConstants.ValueFormatTypes.CURRENCY: valueFormatCurrency(currencyCode, sapFormatString, locale, set);
						if(spLogger.isOn(LogLevel.TRACE)) { spLogger.log(LogLevel.TRACE,"Currency Format is parsed."); }
						break;					
			}
		
        }
        
        // Add the scale value.
        if (scale != 0)
        {
            // Zero is skipped because it means no power-of-ten scaling; a negative value such as
            // -2 is added unchanged.
            NumberFormatPropertyValue num = new NumberFormatPropertyValue("scale", scale);
            set.addPropertyValue(num);
        }
        
        return set;
        
    }
    
    private static final String SCALE_STR = "scale";    
    
    /**
     * Check to see if the format info object can be parsed
     * 
     * @param info
     *            Format info
     * @return boolean indicating if the format info is valid.
     */
    private boolean isFormatInfoValid( IFormatInfo info )
    {
        boolean isValid = true;
        // The cast throws ClassCastException for any other IFormatInfo, so both getFormatCacheKey
        // and parseFormat need an SNWODPFormatInfo; any info that casts is reported as valid.
        SNWODPFormatInfo sapInfo = (SNWODPFormatInfo) info;
        if (XQEFormatService.FSLOGGER_STRING_PARSING.isOn(LogLevel.TRACE))
        {
            XQEFormatService.FSLOGGER_STRING_PARSING.log(LogLevel.TRACE, "sapFormatString:" + sapInfo.getSAPFormatString());
        }
        return isValid;
    }
    
    /**
     * Fills the set for numeric cells: chooses percent or number format from the unit, then copies
     * decimal and grouping details from the parsed pattern.
     */
    private void valueFormatNumeric(final String unitOfMeasure, final String sapFormatString, final Locale locale, FormatPropertySet set) throws FormatStringException
    {
    	
    	NumericFormat number = new NumericFormat(locale);
    	try {
			// A pattern NumericFormat rejects is reported as a FormatStringException that carries
			// the offending string.
			number.setPattern(sapFormatString);
		} catch(IllegalArgumentException e) {
			throw new FormatStringException(SNWODPMessageKeys.ERR_INVALID_FORMAT_STRING, sapFormatString);
		}
	    
	    // A unit of measure of "%" selects the percent format; any other unit is added as a property.
	    if(null != unitOfMeasure && unitOfMeasure.length()>0){
	    	// For "%" the unit is not stored, because the percent format type already conveys it.
	    	if(unitOfMeasure.equals("%")){
	    		set.setFormatType("percentFormat");
	    	} else {
	    		set.setFormatType("numberFormat");
	    		
	    		TextFormatPropertyValue unitOfMeasureValue = new TextFormatPropertyValue("unitOfMeasure", unitOfMeasure);
        		set.addPropertyValue(unitOfMeasureValue);
	     	}
	    }else{
    		set.setFormatType("numberFormat");
	    }
		
	    // The decimal size is always added; the delimiter follows only when it is above zero, so a
	    // pattern with no fraction digits gives decimalSize 0 and no decimalDelimiter.
	    int decimalSize = number.getMaximumFractionDigits();
	    NumberFormatPropertyValue decimalSizeValue = new NumberFormatPropertyValue("decimalSize", decimalSize);
	    set.addPropertyValue(decimalSizeValue);
	    	
	    if (decimalSize >0 ){
	    	char temp = number.getDecimalSeparator();
			TextFormatPropertyValue decimalDelmValue = new TextFormatPropertyValue("decimalDelimiter", String.valueOf(temp));
            set.addPropertyValue(decimalDelmValue);
	    }
	    // Grouping is detected from a comma in the raw format string, while the delimiter
	    // character comes from the locale-based formatter.
	    if (sapFormatString.indexOf(',') >= 0){
	    	BooleanFormatPropertyValue useGroupValue = new BooleanFormatPropertyValue("useGrouping", true);
			set.addPropertyValue(useGroupValue);

	    	char temp =  number.getGroupingSeparator();
        	TextFormatPropertyValue groupDelmValue = new TextFormatPropertyValue("groupDelimiter", String.valueOf(temp));
        	set.addPropertyValue(groupDelmValue);
	    }
    }
    
    /**
     * Fills the set for currency cells; a null currency code leaves the set untouched.
     */
    private void valueFormatCurrency(final String currencyCode, final String sapFormatString, final Locale locale, FormatPropertySet set) throws FormatStringException 
    {
    			 
    	if(currencyCode!=null){

        	NumericFormat currency = new NumericFormat(11, locale);
	        
            set.setFormatType("currencyFormat");
            // An empty code still selects currencyFormat but sets no currency code on the set.
            if (currencyCode.length() > 0) {
	                set.setCurrencyCode(currencyCode);
        	}
        	
        	// A format string of "*" keeps the default pattern.
            if (!sapFormatString.equals("\"*\"")) {
            	// Skipped for the quoted "*" string, so the formatter keeps the pattern it was
            	// built with.
            	try {
            		currency.setPattern(sapFormatString);
            	} catch(IllegalArgumentException e){
            		throw new FormatStringException(SNWODPMessageKeys.ERR_INVALID_FORMAT_STRING, sapFormatString);
            	}
            	
            }
            // Setting the currency code overrides the currency of the NumericFormat.
    		currency.setCurrency(currencyCode);

    	    // Read after setCurrency, so the fraction digits reflect both the pattern and the
    	    // currency applied to it.
    	    int decimalSize = currency.getMaximumFractionDigits();
    	    NumberFormatPropertyValue decimalSizeValue = new NumberFormatPropertyValue("decimalSize", decimalSize);
    	    set.addPropertyValue(decimalSizeValue);
    	    
    	    if (decimalSize >0 ){
    	    	char temp = currency.getDecimalSeparator();
    			TextFormatPropertyValue decimalDelmValue = new TextFormatPropertyValue("decimalDelimiter", String.valueOf(temp));
                set.addPropertyValue(decimalDelmValue);
    	    }
    	    // The currency symbol is added in every case, unlike the decimal delimiter, which
    	    // depends on decimalSize.
    	    String tempS = currency.getCurrencySymbol();
    		TextFormatPropertyValue currencyDelmValue = new TextFormatPropertyValue("currencySymbol", tempS);
            set.addPropertyValue(currencyDelmValue);
            
            // Same comma test as the numeric helper: it decides only whether the grouping
            // properties are added.
            if (sapFormatString.indexOf(',') >= 0){
    	    	BooleanFormatPropertyValue useGroupValue = new BooleanFormatPropertyValue("useGrouping", true);
    			set.addPropertyValue(useGroupValue);

    	    	char temp = currency.getGroupingSeparator();
            	TextFormatPropertyValue groupDelmValue = new TextFormatPropertyValue("groupDelimiter", String.valueOf(temp));
            	set.addPropertyValue(groupDelmValue);
    	    }
	    }
    }
}
