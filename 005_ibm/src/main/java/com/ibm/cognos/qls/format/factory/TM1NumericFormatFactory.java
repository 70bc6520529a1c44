package com.ibm.cognos.qls.format.factory;

import com.ibm.cognos.aurora.api.format.IValueFormat;
import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LoggerManager;
import com.ibm.cognos.qls.format.impl.tm1.TM1CurrencyValueFormat;
import com.ibm.cognos.qls.format.impl.tm1.TM1NumberValueFormat;
import com.ibm.cognos.qls.format.impl.tm1.TM1PercentValueFormat;
import com.ibm.norbevia.qls.format.impl.tm1.pattern.TM1BuildInNumericPatternInfo;
import com.ibm.norbevia.qls.format.impl.tm1.pattern.TM1CustomNumericPatternInfo;
import com.ibm.norbevia.qls.format.impl.tm1.pattern.TM1NumericPatternInfo;

import java.util.Locale;

/**
 * A factory class for creating a format of type IValueFormat. 
 */
public class TM1NumericFormatFactory extends TM1ValueFormatFactory
{
	private static final ILogger logger = LoggerManager.getLogger("ATHENA.core.qls_formatting");

	/**
	 * Only static methods are used, so instances are never created.
	 */
	private TM1NumericFormatFactory(){
	}

	/**
	 * Build a numeric IValueFormat from the input format string, data type and locale.
	 * @param inFormatString - a tm1 format string
	 * @param dataType - the datatype of the value that will be formatted
	 * @param locale - the locale of the context where the format is applied
	 * @return IValueFormat
	 */
	public static IValueFormat createNumericFormatByValue(String inFormatString, IDataType dataType, Locale locale) 
	{
		//Process format pattern and get a pattern info object which contains valid format pattern without line break characters per section
		TM1NumericPatternInfo patternInfo = processFormatPattern(inFormatString, locale);
		
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("Parsed a TM1 format string: (%s); locale: (%s); isCustom: (%s)", inFormatString, locale.toString(), patternInfo.isCustom()), TM1NumericFormatFactory.class.getName()+"::createNumericFormatByValue()");
		}
		
		// Currency is checked before percent, so a pattern the info object reports as both is
		// built as currency.
		if (patternInfo.isCurrencyFormat()) {
			return TM1CurrencyValueFormat.createInstance(inFormatString, dataType, locale, patternInfo);
		}else if (patternInfo.isPercentFormat()) {
			return new TM1PercentValueFormat(inFormatString, dataType, locale, patternInfo);
		}else {
			return new TM1NumberValueFormat(inFormatString, dataType, locale, patternInfo);
		}
	}

	
	/**
	 * Process the input TM1 format string 
	 * @param inFormatString - a tm1 format string
	 * @returns - a numeric format pattern object which contains restored format pattern without line break character per section
	 */
	private static TM1NumericPatternInfo processFormatPattern(String inFormatString, Locale locale){
		String pattern = inFormatString;
		TM1NumericPatternInfo ptnInfo;
		
		// A form feed marks a sectioned pattern; the b: and d: prefixes are stripped only when
		// they open the string, but replace removes every occurrence, not just the leading one.
		if (pattern.contains("\f")) {	//format string containing a form feed separator
			if (pattern.startsWith("b:"))	pattern = pattern.replace("b:", "");
			if (pattern.startsWith("d:"))	pattern = pattern.replace("d:", "");
			
			if (isICUCustom(pattern)) {
				// Keeps only the text before the first form feed, e.g. "0.00\fIC" becomes "0.00".
				pattern = pattern.substring(0, pattern.indexOf("\f"));
				ptnInfo = new TM1CustomNumericPatternInfo(pattern, locale);
			} else { //build-in format pattern
				ptnInfo = new TM1BuildInNumericPatternInfo(pattern);
			}

		} else {	//format string could have a c: prefix, remove it for processing
			// Without a form feed the string is always treated as custom; a leading c: is
			// stripped.
			if (pattern.startsWith("c:"))	pattern = pattern.replace("c:", "");
			ptnInfo = new TM1CustomNumericPatternInfo(pattern, locale);
		}
		return ptnInfo;
	}

	/**
	 *	To make sure input TM1 format ends with '\fIC' which is used to identify the custom TM1 format pattern.  
	 * @param pattern - TM1 format string.
	 * @return - Boolean, true if input TM1 format is identified as  custom format.
	 */
	private static boolean isICUCustom(String pattern) {
		// Only the exact "\fIC" suffix marks a custom pattern; any other form-feed string is
		// treated as built-in.
		return (pattern.endsWith("\fIC")?true:false);
	}
	

}
