/*
 * Translates an OLAP cell format string and its value type group into a FormatPropertySet for the
 * shared FormatService. constructFormatString is the entry point: it stores the string in
 * formatString, tries patternMatch for plain digit patterns, then the named formats Standard,
 * Currency, Percent, Short Time and Short Date, and otherwise hands off to convertNumericFormat,
 * convertDateTimeFormat or convertStringFormat. Each of these reads formatString and adds
 * properties to the one propertySet held by the instance. The numeric path splits the string into
 * ';' sections and rewrites them through parsePattern, calculateScale and getNumericCharacters,
 * then localizes separators with ICU symbols for formatLocale, which are looked up once and
 * cached. Failures while building properties are rethrown as CommonRuntimeException.
 */
package com.norbevia.xqe.data.olap.common;

import com.norbevia.xqe.format.FormatPropertyDefinition;
import com.norbevia.xqe.format.FormatPropertySet;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.util.LocaleConverter;
import com.ibm.icu.text.DecimalFormat;
import com.ibm.icu.text.NumberFormat;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The locale caches live as long as the instance, while formatString and scale are overwritten by
 * each conversion.
 */
public class MSASCommonFormatter {
    
    /**
     * Fallback handed to LocaleConverter.toCurrCode when the currency code for a language is
     * looked up.
     */
    private String unknownCurrency;
    /**
     * Cell format being converted; set by constructFormatString and read by convertStringFormat,
     * convertNumericFormat and convertDateTimeFormat, so those must run only after it is set.
     */
    private String formatString;
    /**
     * The single result object of this instance: every converter adds to it, and
     * constructFormatString returns this same instance from every call, including the early
     * returns.
     */
    private final FormatPropertySet propertySet;    
    private final FormatService formatService;
    /**
     * Scale found from the positive section by parsePattern; reset to 0 at the start of
     * convertNumericFormat and written as a property only when negative.
     */
    private int scale;
    private static final String FORMAT_STRING_STANDARD= "Standard";
    private static final String FORMAT_STRING_CURRENCY= "Currency";
    private static final String FORMAT_STRING_PERCENT = "Percent";
    private static final String FORMAT_STRING_SHORT_TIME = "Short Time";
    private static final String FORMAT_STRING_SHORT_DATE = "Short Date";
    /**
     * Whole-string match for plain digit patterns: one or more runs of one to three '#', each
     * optionally joined by a comma, '|', whitespace or non-breaking space to another one to three
     * '#', then an optional fraction made of an optional '0', an optional '.' and at least one
     * '0'. For example "#,##0.00" and "# ##0" match, while "0.00%" does not.
     */
    private static final String MSAS_REGX="(([#]{1,3}([,|\\s|\\u00A0][#]{1,3})?)+)([0]?[.]?0+)?"; // $NON-NLS-1$
    
    public static final String DEFAULT_EMPTY_FORMAT = ""; // $NON-NLS-1$
    private static final String XML_STRING_FORMAT = "stringFormat"; // $NON-NLS-1$
    private static final String XML_FALSE = "false"; // $NON-NLS-1$
    private static final String XML_TRUE = "true"; // $NON-NLS-1$
    private static final String XML_TWO = "2"; // $NON-NLS-1$
    /**
     * Entity text written as the groupDelimiter value by convertPoundSpace.
     */
    private static final String XML_NON_BREAKING_SPACE = "&amp;#160;"; // $NON-NLS-1$
    private static final String ONE_DIGIT = "1-digit"; // $NON-NLS-1$
    private static final String TWO_DIGITS = "2-digits"; // $NON-NLS-1$
    private static final String SHORT_NAME = "shortName"; // $NON-NLS-1$
    private static final String FULL_NAME = "fullName"; // $NON-NLS-1$
    
    /**
     * Run lengths used by convertDateTimeFormat: three letters select a short name, four or more a
     * full name or a year with century.
     */
    private static final int LENGTH_3=3;
    private static final int LENGTH_4=4;
    
    private static final String PATTERN="pattern"; // $NON-NLS-1$
    private static final String WHEN_ZERO="whenZero"; // $NON-NLS-1$
    private static final String WHEN_MISSING="whenMissing"; // $NON-NLS-1$
    private static final String APOS="'"; // $NON-NLS-1$
    private static final String BACKSLASH="\\"; // $NON-NLS-1$
    private static final String PERCENT="%"; // $NON-NLS-1$
    private static final String SEMICOLON=";"; // $NON-NLS-1$
    private static final String SPACE=" "; // $NON-NLS-1$
    private static final String NON_BREAKING_SPACE = "\u00A0"; // $NON-NLS-1$
    private static final String GROUPSEPARATOR= ",";
    private static final char GROUP_SEPARATOR= ',';
    private static final String DECIMAL_SEPARATOR= ".";
    private static final char POUND= '#';
    private static final char ZERO= '0';
    private static final String TWO_DECIMALS = ".00"; // $NON-NLS-1$
    /**
     * Grouping size used when ICU gives no DecimalFormat for the locale, and the amount each
     * scaling comma subtracts from the scale.
     */
    private static final int GROUP_SIZE = 3;
    
    /**
     * -1 means not yet looked up; filled by getGroupingSize.
     */
    protected int defaultGroupingSize = -1;
    /**
     * null means not yet looked up; filled lazily from formatLocale by getDecimalSeparator and
     * getGroupingSeparator.
     */
    protected String localizedDecimalSeparator = null;
    protected String localizedGroupingSeparator = null;
    private final Locale formatLocale;
    /**
     * Cache of currency codes by language id, so LocaleConverter is consulted once per language
     * for each instance.
     */
    private final Map<Integer, String> languageMap = new TreeMap<Integer, String>();
    
    /**
     * Only stores the locale and fallback currency and creates the single property set; separators
     * and grouping size are loaded on first use.
     */
    public MSASCommonFormatter(Locale locale, String unknownCurr)
    {
        formatLocale = locale;
        unknownCurrency = unknownCurr;
        formatService = FormatService.getInstance();
        propertySet = new FormatPropertySet(formatService);
    }
    
    /**
     * Returns the locale's grouping size, computed once: it starts at 3 and takes ICU's
     * DecimalFormat grouping size when NumberFormat.getInstance returns a DecimalFormat.
     */
    public int getGroupingSize() {
        if (defaultGroupingSize == -1) {
            defaultGroupingSize = GROUP_SIZE;
            NumberFormat dec = NumberFormat.getInstance(formatLocale);
            if (dec instanceof DecimalFormat) {
                defaultGroupingSize =
                        ((DecimalFormat) dec).getGroupingSize();
            }
        }
        return defaultGroupingSize;
    }
    
    /**
     * Returns the locale's decimal separator as a one-character string, looked up once, with '.'
     * when ICU gives no DecimalFormat; getNumericCharacters relies on the single character when it
     * replaces in place.
     */
    public String getDecimalSeparator() {
        if (localizedDecimalSeparator == null) {
            NumberFormat dec = NumberFormat.getInstance(formatLocale);
            if (dec instanceof DecimalFormat) {
                localizedDecimalSeparator =	Character.toString(
                       ((DecimalFormat) dec).getDecimalFormatSymbols().
                        		getDecimalSeparator());
            } else {
            	localizedDecimalSeparator = DECIMAL_SEPARATOR;
            }		
        }
        return localizedDecimalSeparator;
    }
    
    /**
     * Returns the locale's grouping separator as a one-character string, looked up once, with ','
     * when ICU gives no DecimalFormat.
     */
    public String getGroupingSeparator() {
        if (localizedGroupingSeparator == null) {
            NumberFormat dec = NumberFormat.getInstance(formatLocale);
            if (dec instanceof DecimalFormat) {
            	localizedGroupingSeparator = Character.toString(
                	((DecimalFormat) dec).getDecimalFormatSymbols().
                		getGroupingSeparator());
            } else {
            	localizedGroupingSeparator = GROUPSEPARATOR;
            }
        }
        return localizedGroupingSeparator;
    }

    /**
     * Handles format strings that all of MSAS_REGX matches by filling propertySet directly with
     * numberFormat settings. It returns whether the string matched so callers can stop; when there
     * is no match, nothing is added.
     */
    private boolean patternMatch(String patternStr, MSASTypeGroupEnum formatType){
    	Pattern pattern = Pattern.compile(MSAS_REGX);
   	
    	Matcher m = pattern.matcher(patternStr);
    	   	
    	boolean hasMatch = m.matches();
    	
    	if(hasMatch)
    	{
    		int decIndex = patternStr.indexOf(DECIMAL_SEPARATOR);
    		int decSize = 0;
    		if(decIndex !=-1)
    		{
    			// Counts the digits after the '.': "#,##0.00" has '.' at index 5 of 8 characters,
    			// so decSize = 8 - 5 - 1 = 2.
    			decSize  = (patternStr.length() - patternStr.indexOf(DECIMAL_SEPARATOR) -1) ;
    		}
    		int minidigits=0;
    		if(decIndex != -1)
    		{ 
    			// A pattern with a fraction gets minDigits 1 when it takes the space-grouping
    			// route.
    			minidigits = 1;
    		}
    		
    		// -1 has all bits set, so the AND yields the other index when one kind of space is
    		// missing, and yields -1 only when neither a space nor a non-breaking space occurs.
    		// For example, "# ##0.00" gives 1 & -1 = 1, so space grouping is chosen.
    		int groupIndex = patternStr.indexOf(SPACE) & patternStr.indexOf(NON_BREAKING_SPACE);
    		
    		if(groupIndex != -1)
    	    	{
    			// Space-grouped patterns become numberFormat with a non-breaking space delimiter
    			// and a group size of 3.
    			convertPoundSpace(decSize, minidigits);
    	    	}
    		else if(groupIndex == -1)
    		{
    			// Without space grouping, a comma switches useGrouping on; string-typed cells get
    			// stringFormat instead of a number format.
    			groupIndex = patternStr.indexOf(GROUPSEPARATOR);
    	        if (MSASTypeGroupEnum.TYPE_GROUP_STRING == formatType) {
                    convertPredefinedFormat(XML_STRING_FORMAT);
                } else if(groupIndex !=-1) {
    	    		convertPound(XML_TRUE, XML_FALSE, String.valueOf(decSize));
    	    	}else{
    	    		convertPound(XML_FALSE, XML_FALSE, String.valueOf(decSize));
    	    	}
    	    }
    	}
    	return hasMatch;
    }
    

    /**
     * Picks one conversion for the cell format and type group and returns propertySet. The checks
     * run in order, so a regex-matching digit pattern wins over the named formats. A string that
     * is neither falls to the custom converters chosen by type group.
     */
    public FormatPropertySet constructFormatString(MSASTypeGroupEnum formatType,
            boolean includeCurrencyUnit,
            String cellFormatString,
            int language)
    {
        // Must be stored before any converter runs, because the converters read the field rather
        // than a parameter.
        formatString = cellFormatString;
        // With an unknown type group or no format string, propertySet is returned with nothing
        // added by this call.
        if ((MSASTypeGroupEnum.TYPE_GROUP_UNKNOWN == formatType) || (null == formatString))
		{
			return propertySet;
		}
        
        if(patternMatch(cellFormatString, formatType))
       {
        	return propertySet;
        }
        else if (formatString.equals(FORMAT_STRING_PERCENT)||
                (MSASTypeGroupEnum.TYPE_GROUP_NUMERIC == formatType && formatString.endsWith(PERCENT) && formatString.contains(TWO_DECIMALS))) {
            // The Percent name, or a numeric custom string ending in '%' that contains ".00" such
            // as "0.00%", becomes percentFormat with two decimals; for string-typed cells nothing
            // is added.
            if (MSASTypeGroupEnum.TYPE_GROUP_STRING != formatType){
                convertPredefinedFormat("percentFormat");
            }
        } else if (formatString.equals(FORMAT_STRING_SHORT_TIME)){
            if (MSASTypeGroupEnum.TYPE_GROUP_STRING == formatType) {
                convertPredefinedFormat(XML_STRING_FORMAT);
            } else {
                convertPredefinedFormat("timeFormat");
            }
        } else if (formatString.equals(FORMAT_STRING_SHORT_DATE)){
            if (MSASTypeGroupEnum.TYPE_GROUP_STRING == formatType) {
                convertPredefinedFormat(XML_STRING_FORMAT);
            } else {
            	convertPredefinedFormat("dateFormat");
            }
        } else if (formatString.equals(FORMAT_STRING_CURRENCY)){
            	// Numeric and currency cells get currencyFormat, plus a currency code for the
            	// language when includeCurrencyUnit is set. String cells get stringFormat. Any
            	// other type group still gets currencyFormat, but without a code.
            	if (MSASTypeGroupEnum.TYPE_GROUP_NUMERIC == formatType || MSASTypeGroupEnum.TYPE_GROUP_CURRENCY == formatType) {
                    convertPredefinedFormat("currencyFormat");
                    if (includeCurrencyUnit)
                    {
                        propertySet.setCurrencyCode(getCurrencyCode(language));
                    }
                } else if (MSASTypeGroupEnum.TYPE_GROUP_STRING == formatType) {
                    convertPredefinedFormat(XML_STRING_FORMAT);
                } else {
                    convertPredefinedFormat("currencyFormat");
                }
            	
        }
        else if (formatString.equals(FORMAT_STRING_STANDARD)) {
        	// Standard maps by type group; a type group not listed in these branches adds nothing.
        	if (MSASTypeGroupEnum.TYPE_GROUP_NUMERIC == formatType) {
        		convertPredefinedFormat("numberFormat");
        	} else if(MSASTypeGroupEnum.TYPE_GROUP_CURRENCY == formatType) {
        		convertPredefinedFormat("currencyFormat");
        		if (includeCurrencyUnit) {
        			propertySet.setCurrencyCode(getCurrencyCode(language));
        		}
        	}
        	else if(MSASTypeGroupEnum.TYPE_GROUP_DATE == formatType){
        		convertPredefinedFormat("dateTimeFormat");
        	}
        	else if (MSASTypeGroupEnum.TYPE_GROUP_STRING == formatType) {
                convertPredefinedFormat(XML_STRING_FORMAT);
            }
        } else if (MSASTypeGroupEnum.TYPE_GROUP_NUMERIC != formatType && MSASTypeGroupEnum.TYPE_GROUP_CURRENCY != formatType) {
            if (MSASTypeGroupEnum.TYPE_GROUP_DATE == formatType) {
                convertDateTimeFormat();
            } else if (MSASTypeGroupEnum.TYPE_GROUP_STRING == formatType) {
                convertStringFormat();
            }
        } else {
            convertNumericFormat(formatType);
        }
        return propertySet;
    }

    /**
     * Returns the currency code for a language id, asking LocaleConverter only when languageMap
     * has no entry for that id and storing the answer for later calls.
     */
    private String getCurrencyCode(int language){
    	if(languageMap.containsKey(language)){
    		return languageMap.get(language);
    	}
    	else{
    		String currencyCode = LocaleConverter.toCurrCode(language, unknownCurrency);
    		languageMap.put(language, currencyCode);
    		return currencyCode;
    	}
    }
    
   

    /**
     * Custom format for string cells: the first ';' section is ignored, and the second,
     * backslashes included, becomes whenMissing. StringTokenizer drops empty sections, so in
     * "@;;x" the token "x" is treated as the second section.
     */
    private void convertStringFormat()
    {
        StringTokenizer st = new StringTokenizer(formatString,SEMICOLON);
        try {
            propertySet.setFormatType(XML_STRING_FORMAT);
            propertySet.addPropertyValue(formatService.createFormatPropertyValue("xml:lang", 
                    LocaleConverter.localeToStr(formatLocale)));
    
            // skip the first section of the format string
            if (st.hasMoreTokens()) {
                st.nextToken();
            }
                
            if (st.hasMoreTokens()) {
                propertySet.addPropertyValue(formatService.createFormatPropertyValue(WHEN_MISSING, st.nextToken()));
            }
        } catch (Exception ex) {
            // Any failure while building properties is rethrown as CommonRuntimeException naming
            // the method, as in the other converters.
            throw new CommonRuntimeException(CommonMessageKeys.GEN_INTERNAL_ERROR, ex, "convertStringFormat"); //$NON-NLS-1$
        }    
    }

    /**
     * Converts a custom numeric or currency format of up to four ';' sections (positive, negative,
     * zero, missing) into a pattern property plus optional scale, whenZero and whenMissing. Empty
     * sections are dropped by StringTokenizer, which moves later sections forward.
     */
    private void convertNumericFormat(MSASTypeGroupEnum formatType)
    {
        StringTokenizer st = new StringTokenizer(formatString,SEMICOLON);
        String positivePart = new String(); 
        String negativePart = new String();
        
        try {
            // Reset so that a scale from an earlier call cannot carry over; parsePattern sets it
            // again from the positive section.
            scale = 0;
            StringBuilder patternStr = new StringBuilder();

            if (st.hasMoreTokens()) {
                positivePart = st.nextToken();
                parsePattern(positivePart, patternStr, true /* use scale algorithm */);
            }

            if (st.hasMoreTokens()) {
                // The negative section follows a ';', so the built pattern keeps the
                // positive;negative form.
                patternStr.append(SEMICOLON);
                negativePart = st.nextToken();
                parsePattern(negativePart, patternStr, false /* no need to use scale algorithm */);
            }
            
            if (MSASTypeGroupEnum.TYPE_GROUP_NUMERIC == formatType) {
                // check if the negative format is the positive format preceded by one character (the sign);
                // a matching simple pattern is then used instead of the numberFormat pattern
                if (!st.hasMoreTokens() && !positivePart.isEmpty() && positivePart.length() == negativePart.length() - 1 && positivePart.equals(negativePart.substring(1))){
                    if(patternMatch(positivePart, formatType)){
                    	return;
                    }
                }
            	propertySet.setFormatType("numberFormat");	
            }
            else if (MSASTypeGroupEnum.TYPE_GROUP_CURRENCY == formatType) {
            	propertySet.setFormatType("currencyFormat");
            }
            
            propertySet.addPropertyValue(formatService.createFormatPropertyValue("xml:lang", 
                    LocaleConverter.localeToStr(formatLocale)));
            // Example: "#,##0,, \M" becomes "#,##0 'M'" with scale -6, in a locale using ',' for
            // grouping.
            propertySet.addPropertyValue(formatService.createFormatPropertyValue(PATTERN, patternStr.toString()));
            
            // Only a negative scale is written; 0 means no scaling commas were found.
            if (scale < 0)
            {
                propertySet.addPropertyValue(formatService.createFormatPropertyValue("scale", Integer.toString(scale)));
            }
        
            if (st.hasMoreTokens()) {
                // Zero and missing sections are written with their backslashes removed, so "\-"
                // becomes "-".
                propertySet.addPropertyValue(formatService.createFormatPropertyValue(WHEN_ZERO, getLiteralCharacters(st.nextToken())));
            }
            
            if (st.hasMoreTokens()) {
                propertySet.addPropertyValue(formatService.createFormatPropertyValue(WHEN_MISSING, getLiteralCharacters(st.nextToken())));
            }
        } catch (Exception ex) {
            throw new CommonRuntimeException(CommonMessageKeys.GEN_INTERNAL_ERROR, ex, "convertNumericFormat"); //$NON-NLS-1$
        }
    }
    /**
     * Counts the commas that end the integer part, or that end the whole token, and returns -3 per
     * comma, so "#,##0,," gives -6. If no '#' or '0' precedes those commas, or the character
     * before the '.' is not a comma, the result is 0.
     */
    private int calculateScale(String inStr){
      	
    	int numPlaceHolders = 0;
        int index = inStr.lastIndexOf(DECIMAL_SEPARATOR);
        int groupSepIndex = inStr.lastIndexOf(GROUP_SEPARATOR);
        
        boolean foundDigit = false;
        // A token that ends in a comma, and whose '.' is not its last character, is scanned to its
        // end: for "#,##0,," lastIndexOf('.') is -1, so index becomes 7 and the whole token is
        // scanned.
        if (  groupSepIndex == inStr.length() - 1 
                && index < inStr.length() - 1)
        {    
            index = inStr.length();			
        }
        
         
        
		// index 0 or -1, meaning no '.' and no trailing comma or a leading '.', gives no scaling.
		if(index > 0) {
			String leftStr = inStr.substring(0, index);
			if(leftStr.charAt(leftStr.length()-1) == GROUP_SEPARATOR){
				// Walks left from the last character: commas add one, a '.' is passed over, any
				// other non-digit character resets the count, and the first '#' or '0' ends the
				// walk. For "0.00,," the walk counts two commas and stops at the '0' before them,
				// giving -6.
				for(index = index-1 ; index != -1 ; index--){
					if(leftStr.charAt(index) == GROUP_SEPARATOR) {
						numPlaceHolders += 1;
					} else if (leftStr.charAt(index) == POUND || leftStr.charAt(index) == ZERO) {
						foundDigit = true;
						break;
					} else if (leftStr.charAt(index) != DECIMAL_SEPARATOR.charAt(0)) {
						numPlaceHolders = 0;
					}
				}
				
				// no digit placeholder precedes the separators: no scaling
				if (!foundDigit)
				{
					numPlaceHolders = 0;
				}
			}
		}
		return GROUP_SIZE * numPlaceHolders * -1;  // make it negative, scale in FormatProperties is negative
    }
    /**
     * Rewrites one ';' section token by token, splitting on whitespace, and appends the result to
     * resultStr with single spaces between tokens, so runs of spaces collapse to one. A token with
     * any backslash is literal text: its backslashes are removed and the rest is quoted with
     * apostrophes, so "\M\i\o" becomes "'Mio'". Other tokens go through getNumericCharacters.
     */
    private void parsePattern(String posStr, StringBuilder resultStr, boolean positive)
    {
        StringTokenizer tkzr = new StringTokenizer(posStr);

        while (tkzr.hasMoreTokens())
        {
            String tmpStr = tkzr.nextToken();

            int index = tmpStr.indexOf(BACKSLASH);
            if (index != -1)
            {
                resultStr.append(APOS);
                resultStr.append(getLiteralCharacters(tmpStr));									
                resultStr.append(APOS);
            }
            else
            {
                // Each non-literal token of the positive section overwrites scale, so the last
                // such token decides it.
                if (positive)
                {
                    // only calculate scale using the postive portion
                    scale = calculateScale(tmpStr);
                }

                resultStr.append(getNumericCharacters(tmpStr));
            }

            if (tkzr.hasMoreTokens())
            { 
                resultStr.append(SPACE); 
            }
        }
    } 

    /**
     * Returns the string without the character at groupSeparatorPos.
     */
    private String removeGroupSeparator(String inputString, int groupSeparatorPos)
    {
        StringBuilder str = new StringBuilder(inputString.substring(0, groupSeparatorPos));  
        str.append(inputString.substring(groupSeparatorPos + 1));
        return str.toString();
    }

    /**
     * Overwrites the count characters right after decPos with '0', whatever they were, and keeps
     * everything else; decPos + count + 1 must not pass the end of the string. With decPos 5 and
     * count 1, "#,##0.#0" becomes "#,##0.00".
     */
    private String replacePoundWithZero(String inputString, int decPos, int count)
    {
        StringBuilder str = new StringBuilder(inputString.substring(0, decPos + 1)); //substr is from begining to decimal                   
        for(int i = 0; i < count; i++) {
            str.append('0');
        }
        str.append(inputString.substring(decPos + count + 1)); //append the rest of the string after the replaced characters    
        return str.toString();
    }

    /**
     * Makes every position between the '.' at decPos and the '0' at zeroPos a '0'. In "#,##0.#0",
     * theLength = 7 - 5 - 1 = 1 character is replaced. Nothing changes when zeroPos is not beyond
     * decPos + 1, for example when the last '0' comes before the '.'.
     */
    private String substitution(String theString, int decPos , int zeroPos)
    {
        int theLength = zeroPos - decPos - 1;
        if (theLength > 0)
        {
            // Commas inside that span are removed first. Each removal shifts the rest left, so the
            // search resumes at the same position, and theLength shrinks by one to keep the count
            // of characters to overwrite right.
            for (int groupingSepPos = theString.indexOf(GROUPSEPARATOR,decPos + 1); groupingSepPos > 0 && groupingSepPos < zeroPos; groupingSepPos = theString.indexOf(GROUPSEPARATOR,groupingSepPos))
            {
                theString = removeGroupSeparator(theString, groupingSepPos);
                theLength--;
            } 
            theString = replacePoundWithZero(theString, decPos, theLength);
        }
        return theString;
    }
 
    /**
     * Turns one token of a custom numeric section into a pattern in four steps. It fills '#' after
     * the decimal point up to the last '0' with zeros and pads the last digit group to the locale
     * grouping size. It then drops the commas that end the integer part, which calculateScale
     * already turned into scale, and swaps '.' and ',' for the locale's separators.
     */
    private String getNumericCharacters(String inStr)
    {
        // A token of only ",,." gets a fixed two-part pattern that quotes the commas.
        if (inStr.equals(",,.")) // $NON-NLS-1$
		{
        	return "',,'##0.;',,'-##0."; // $NON-NLS-1$
		}
        
        //inStr : the pattern, modified and controlled during the process
        int decPos =  inStr.indexOf(DECIMAL_SEPARATOR, 0);
        int groupSepIndex = inStr.lastIndexOf(GROUP_SEPARATOR);
        
        
        // A token without '.' that ends in a comma is handled as if a '.' followed it, so the
        // steps below treat its trailing commas as scaling commas.
        if (decPos == -1 && groupSepIndex == inStr.length() - 1){
            decPos = inStr.length();
        }
      
        if (decPos > 0 ) {
            // A ';' after the '.' means two sections in one string: zero filling is applied to the
            // part before the ';' and, when a second '.' follows it, to that part as well.
            int semicolonPos = inStr.indexOf(SEMICOLON, decPos + 1);
            int decToZeroPos = 0;
            if( semicolonPos < 0) {
                decToZeroPos = inStr.lastIndexOf(ZERO);
                inStr = substitution(inStr, decPos, decToZeroPos);
            }
            else {
                decToZeroPos = inStr.lastIndexOf(ZERO, semicolonPos);
                inStr = substitution(inStr, decPos, decToZeroPos);
                decPos = inStr.indexOf(DECIMAL_SEPARATOR, semicolonPos + 1);  //Look for the decimal in the rest of the string
                if (decPos > 0) {
                    decToZeroPos = inStr.indexOf(ZERO);
                    inStr = substitution(inStr, decPos, decToZeroPos); 
                }
            }
        }
        // pad the last group to the grouping size and remove group separators
        // directly before the decimal position from the pattern
        StringBuilder resultStr = new StringBuilder(inStr);
        int index = resultStr.lastIndexOf(GROUPSEPARATOR);
       
      
        if (index != -1)
        {
            int numOfPlaceHolder = 0;
            // Counts the consecutive '#' and '0' right after the last comma, stopping at the end
            // of the string.
            if (index < resultStr.length() - 1) {
                char ch = resultStr.charAt(index + 1);
                while ((ch == POUND || ch == ZERO)) {
                    numOfPlaceHolder += 1;                                  
                    if (resultStr.length() -1 <= index + numOfPlaceHolder ){
                        break;	
                    }
                    else {
                        ch = resultStr.charAt(index + 1 + numOfPlaceHolder);                        
                    }
                }
            }
            
            // Pads a short last group: in "#,#0" two placeholders follow the last comma and the
            // grouping size is 3, so one '#' is inserted after the comma, giving "#,##0".
            // getGroupingSize() runs in this condition before the loop reads defaultGroupingSize,
            // so the field is loaded by then.
            if (numOfPlaceHolder > 0 && numOfPlaceHolder < getGroupingSize()) {
                for(int i = numOfPlaceHolder; i < defaultGroupingSize; i++) {
                    resultStr.insert(index + 1, POUND);
                }
            }
            
            int indexDot = resultStr.lastIndexOf(DECIMAL_SEPARATOR);
            int groupIndex = resultStr.lastIndexOf(GROUPSEPARATOR);
            
            // As above, a string ending in a comma and not ending in '.' is trimmed as if a '.'
            // followed.
            if ( indexDot < resultStr.length() - 1 && groupIndex == resultStr.length() - 1){
                indexDot = resultStr.length();  
            }
            
            if(indexDot > 0) {
                String leftStr = resultStr.substring(0, indexDot);
                // Deletes the run of commas directly before that position, so "#,##0,," becomes
                // "#,##0"; these commas were already turned into scale.
                if(leftStr.charAt(leftStr.length()-1) == GROUP_SEPARATOR){
                    indexDot = indexDot-1 ;
                    for(; indexDot != -1 ; indexDot--){
                        if(leftStr.charAt(indexDot) != GROUP_SEPARATOR){
                            break;
                        }
                        else {
                            resultStr = resultStr.deleteCharAt(indexDot);
                        }
                    }
                }
            }	
        }
        // Replacing all group separator and decimal separator include those
        // inside strings
        // For example: ,,\H\H\.\Mm\.\Ss\ AM; ,,\H\H\.\Mm\.\Ss\ PM
        ArrayList<Integer> decimalSeparatorIndices = new ArrayList<Integer>();
        // Decimal points are localized first and their positions recorded, so that in a locale
        // whose decimal separator is ',' the next loop does not turn them into grouping
        // separators. With ',' for decimals and '.' for grouping, "#,##0.00" becomes "#.##0,00".
        // Positions stay valid because each separator is one character.
        for (int dsInx = resultStr.indexOf(DECIMAL_SEPARATOR); dsInx > -1; dsInx = resultStr.indexOf(DECIMAL_SEPARATOR, dsInx + 1)) {
            decimalSeparatorIndices.add(dsInx);
            resultStr.replace(dsInx, dsInx + 1, this.getDecimalSeparator());
        }

        for (int gsInx = resultStr.indexOf(GROUPSEPARATOR); gsInx > -1; gsInx = resultStr.indexOf(GROUPSEPARATOR, gsInx + 1)) {
            if (!decimalSeparatorIndices.contains(gsInx)) {
                resultStr.replace(gsInx, gsInx + 1, getGroupingSeparator());
            }
        }
      
        return resultStr.toString();
    }

    /**
     * Removes every backslash and joins what is left, so "\N\/\A" gives "N/A"; an escaped
     * backslash "\\" disappears entirely because empty tokens are skipped.
     */
    private String getLiteralCharacters(String inStr)
    {
        StringTokenizer zr = new StringTokenizer(inStr, BACKSLASH);
        
        StringBuilder resultStr = new StringBuilder();
        while (zr.hasMoreTokens())
        {
            resultStr.append(zr.nextToken());							
        }
        return resultStr.toString();
    }

    /**
     * Reads a custom date/time format letter by letter and emits show properties for years, days,
     * weekday, months, hours, minutes, seconds and AM/PM. For each letter it takes the span from
     * its first to its last occurrence, so the text in between counts too: "yy/dd/yy" yields a
     * year span of 8 and showCentury.
     */
    private void convertDateTimeFormat()
    {
        // minute "m"s following an hour become "n" so they are not read as months
        String tempStr = convertMinuteMMtoNN(formatString);
        
        try {
            propertySet.setFormatType("dateTimeFormat");
            propertySet.addPropertyValue(formatService.createFormatPropertyValue("xml:lang", 
                    LocaleConverter.localeToStr(formatLocale)));
                    
            String expString="";
            int index;
            boolean addedShowDays = false;
            boolean julian = false;
            
            index = tempStr.indexOf('y');
            if (index != -1)
            {	
                expString = tempStr.substring(index, tempStr.lastIndexOf('y') + 1);
            }		
    
            // A single 'y' selects Julian day display and hides the year; a span of 3, like no 'y'
            // at all, falls to the last branch and also hides the year.
            if (1 == expString.length())
            {
                // we assume julian a single day
                julian = true;
                // addedShowDays keeps showDays to one value per call, so a Julian choice here wins
                // over the day branches below.
                if (!addedShowDays){
                    propertySet.addPropertyValue(formatService.createFormatPropertyValue("showDays", "Julian"));
                    addedShowDays = true;
                }
                propertySet.addPropertyValue(formatService.createFormatPropertyValue("showYears", XML_FALSE));
            }
            else if (XML_TWO.equals(Integer.toString(expString.length())))
            {
                propertySet.addPropertyValue(formatService.createFormatPropertyValue("showYears", "hideCentury"));
            }
            else if (expString.length() >= LENGTH_4)
            {
                propertySet.addPropertyValue(formatService.createFormatPropertyValue("showYears", "showCentury"));
            }
            else
            {
                propertySet.addPropertyValue(formatService.createFormatPropertyValue("showYears",XML_FALSE));
            }
    
            expString = ""; // $NON-NLS-1$
            index = tempStr.indexOf('d');
            if (index != -1)
            {	
                expString = tempStr.substring(index, tempStr.lastIndexOf('d') + 1);
            }
            // Day span: one or two letters show the day number, three or more show the weekday
            // name and hide the day number, and no 'd' hides both, unless Julian already set
            // showDays.
            if ( 1 == expString.length())
            {		
                if (!addedShowDays){
                    propertySet.addPropertyValue(formatService.createFormatPropertyValue("showDays", XML_TRUE));
                    addedShowDays = true;
                }
                propertySet.addPropertyValue(formatService.createFormatPropertyValue("showWeekday",XML_FALSE));
            }
            //2 digits are two digits
            else if ( XML_TWO.equals(Integer.toString(expString.length())))
            {
                if (!addedShowDays){
                    propertySet.addPropertyValue(formatService.createFormatPropertyValue("showDays", TWO_DIGITS));
                    addedShowDays = true;
                }
                propertySet.addPropertyValue(formatService.createFormatPropertyValue("showWeekday",XML_FALSE));
            }
            else if (expString.length() == LENGTH_3)
            {		
                propertySet.addPropertyValue(formatService.createFormatPropertyValue("showWeekday", SHORT_NAME));
                if (!addedShowDays){
                    propertySet.addPropertyValue(formatService.createFormatPropertyValue("showDays", XML_FALSE));
                    addedShowDays = true;
                }
            }
            else if (expString.length() >= LENGTH_4)
            {		
                propertySet.addPropertyValue(formatService.createFormatPropertyValue("showWeekday", FULL_NAME));
                if (!addedShowDays){
                    propertySet.addPropertyValue(formatService.createFormatPropertyValue("showDays", XML_FALSE));
                    addedShowDays = true;
                }
            }
            else 
            {
                if(julian || addedShowDays){
                    //don't add anything
                }
                else {
                    propertySet.addPropertyValue(formatService.createFormatPropertyValue("showDays", XML_FALSE));
                    addedShowDays = true;
                }
                propertySet.addPropertyValue(formatService.createFormatPropertyValue("showWeekday",XML_FALSE));
            }
           
            expString = ""; // $NON-NLS-1$
            // Minutes were rewritten away from 'm', and the 'm' of AM/PM became 'f', so the
            // remaining 'm' span is the month: one or two letters give digits, three a short name,
            // four or more a full name.
            index = tempStr.indexOf('m');
            if (index != -1)
            {	
                expString = tempStr.substring(index, tempStr.lastIndexOf('m') + 1);
            }
    
            if (expString.length() == 1)
            {
                propertySet.addPropertyValue(formatService.createFormatPropertyValue("showMonths", ONE_DIGIT));
            }
            else if (XML_TWO.equals(Integer.toString(expString.length())))
            {
                propertySet.addPropertyValue(formatService.createFormatPropertyValue("showMonths", TWO_DIGITS));
            }
            else if (expString.length() == LENGTH_3)
            {
                propertySet.addPropertyValue(formatService.createFormatPropertyValue("showMonths", SHORT_NAME));
            }
            else if (expString.length() >= LENGTH_4)
            {
                propertySet.addPropertyValue(formatService.createFormatPropertyValue("showMonths", FULL_NAME));
            }
            else 
            {
                propertySet.addPropertyValue(formatService.createFormatPropertyValue("showMonths", XML_FALSE));
            }
            
            //h
            expString = ""; // $NON-NLS-1$
            index = tempStr.indexOf('h');
            if (index != -1)
            {	
                expString = tempStr.substring(index, tempStr.lastIndexOf('h') + 1);
            }
            // Hours: one 'h' shows hours and a longer span shows two digits; only lowercase 'h' is
            // looked for.
            if ( 1 == expString.length())
            {
                propertySet.addPropertyValue(formatService.createFormatPropertyValue("showHours",XML_TRUE));
            }
            else if(expString.length() > 0)
            {
                propertySet.addPropertyValue(formatService.createFormatPropertyValue("showHours", TWO_DIGITS));
            }
            else 
            {
                propertySet.addPropertyValue(formatService.createFormatPropertyValue("showHours",XML_FALSE));
            }
            
            //n
            expString = ""; // $NON-NLS-1$
            index = tempStr.indexOf('n');
            if (index != -1)
            {	
                expString = tempStr.substring(index, tempStr.lastIndexOf('n') + 1);
            }
            
            // Minutes: any span other than 1 or 2, including none, hides minutes.
            switch (expString.length()) {
            case 1 :
                propertySet.addPropertyValue(formatService.createFormatPropertyValue("showMinutes", ONE_DIGIT));
                break;
            case 2 :
                propertySet.addPropertyValue(formatService.createFormatPropertyValue("showMinutes",TWO_DIGITS));
                break;
            default:
                propertySet.addPropertyValue(formatService.createFormatPropertyValue("showMinutes",XML_FALSE));
            }
            
            //s
            expString = ""; // $NON-NLS-1$
            index = tempStr.indexOf('s');
            if (index != -1)
            {	
                expString = tempStr.substring(index, tempStr.lastIndexOf('s') + 1);
            }
            if ( 1 == expString.length())
            {
                propertySet.addPropertyValue(formatService.createFormatPropertyValue("showSeconds", XML_TRUE));
            }
            else if(expString.length() > 0)
            {
                propertySet.addPropertyValue(formatService.createFormatPropertyValue("showSeconds",TWO_DIGITS));
            }
            else 
            {
                propertySet.addPropertyValue(formatService.createFormatPropertyValue("showSeconds",XML_FALSE));
            }
            
            // This conversion always sets showMilliseconds to false.
            propertySet.addPropertyValue(formatService.createFormatPropertyValue("showMilliseconds",XML_FALSE));
            
            //a
            expString = ""; // $NON-NLS-1$
            int indexA = tempStr.indexOf('a');
            int indexa = tempStr.indexOf('A');
            int indexp = tempStr.indexOf('p');
            int indexP = tempStr.indexOf('P');
            // Any a, A, p or P anywhere in the converted string turns on AM/PM and a 12-hour
            // clock; otherwise AM/PM is hidden and no clock property is added.
            if (indexa == -1 && indexA == -1 && indexp == -1 && indexP==-1)
            {
                propertySet.addPropertyValue(formatService.createFormatPropertyValue("showAmPm",XML_FALSE));
            }
            else
            {
                propertySet.addPropertyValue(formatService.createFormatPropertyValue("showAmPm",XML_TRUE));
                propertySet.addPropertyValue(formatService.createFormatPropertyValue("clock", "12-hour"));
            }
        } catch (Exception ex) {
            throw new CommonRuntimeException(CommonMessageKeys.GEN_INTERNAL_ERROR, ex, "convertDateTimeFormat"); //$NON-NLS-1$
        }    
    }

    /**
     * Prepares a date/time string for convertDateTimeFormat. The run of 'm' starting at the first
     * 'm' after the first 'h' is taken as minutes and rewritten with 'n' and blanks, so months and
     * minutes can be counted apart: "dd/mm hh:mm" keeps its month "mm" and changes only the minute
     * run. Then the first am, AM, pm and PM each become "af" or "pf", which keeps the 'a' or 'p'
     * for the AM/PM test but keeps the marker out of the month count.
     */
    private String convertMinuteMMtoNN(String inString)
    {
        StringBuilder resultStr = new StringBuilder(inString);

        int hIndex = resultStr.indexOf("h"); // $NON-NLS-1$
        if (hIndex != -1)
        {
            // Only an 'm' after an 'h' can be a minute; a format with no 'h' keeps all its 'm's as
            // months.
            int mIndex = resultStr.indexOf("m", hIndex + 1); // $NON-NLS-1$

            if (mIndex != -1)
            {
                int numConverted = 0;

                // Stops at the first character that is not 'm', so only one contiguous run is
                // rewritten.
                while (mIndex < resultStr.length() && resultStr.charAt(mIndex) == 'm')
                {
                    if (numConverted < XML_TWO.length())
                    {
                        // change 1st 2 m's to n's, blank out the rest
                        resultStr.setCharAt(mIndex, 'n');	
                        numConverted++;
                    }
                    else 
                    {
                        resultStr.setCharAt(mIndex, ' ');	
                    }
                    mIndex++;
                }
            }
        }
        hIndex = resultStr.indexOf("am"); // $NON-NLS-1$
        if (hIndex != -1)
        {
            resultStr.setCharAt(hIndex+1,'f'); 
        }
        hIndex = resultStr.indexOf("AM"); // $NON-NLS-1$
        if (hIndex != -1)
        {
            resultStr.replace(hIndex,hIndex+2, "af"); // $NON-NLS-1$
        }
        
        hIndex = resultStr.indexOf("pm"); // $NON-NLS-1$
        if (hIndex != -1)
        {
            resultStr.setCharAt(hIndex+1,'f'); 
        }
        hIndex = resultStr.indexOf("PM"); // $NON-NLS-1$
        if (hIndex != -1)
        {
            resultStr.replace(hIndex,hIndex+2, "pf"); // $NON-NLS-1$
        }
        return resultStr.toString();
    }

    /**
     * Sets a named format type together with the formatter's locale; only the percent name also
     * gets decimalSize 2.
     */
    private void convertPredefinedFormat(String formatName) {
        try {
            propertySet.setFormatType(formatName);
            if (formatName == "percentFormat")
            {
                propertySet.addPropertyValue(formatService.createFormatPropertyValue("decimalSize", XML_TWO));
            }
            propertySet.addPropertyValue(formatService.createFormatPropertyValue("xml:lang", 
                    LocaleConverter.localeToStr(formatLocale)));
        } catch (Exception ex) {
            throw new CommonRuntimeException(CommonMessageKeys.GEN_INTERNAL_ERROR, ex, "convertPredefinedFormat"); //$NON-NLS-1$
        }
    }
    
    /**
     * numberFormat for regex-matched patterns without space grouping; the three settings are
     * passed as strings such as "true" and "2".
     */
    private void convertPound(String group, String scientific, String decimal) {
        try {
            propertySet.setFormatType("numberFormat");
            propertySet.addPropertyValue(formatService.createFormatPropertyValue("useGrouping",group));
            propertySet.addPropertyValue(formatService.createFormatPropertyValue("useScientific",scientific));
            propertySet.addPropertyValue(formatService.createFormatPropertyValue("decimalSize",decimal));
            propertySet.addPropertyValue(formatService.createFormatPropertyValue("xml:lang", 
                    LocaleConverter.localeToStr(formatLocale)));
        } catch (Exception ex) {
            throw new CommonRuntimeException(CommonMessageKeys.GEN_INTERNAL_ERROR, ex, "convertPound"); //$NON-NLS-1$
        }
    }
    
    /**
     * numberFormat for regex-matched patterns grouped by a space or non-breaking space. Grouping
     * is on, the delimiter is written as a non-breaking space entity, and groupSize is fixed at 3
     * whatever getGroupingSize reports. decimalSize and minDigits are passed as ints through
     * FormatPropertyDefinition.
     */
    private void convertPoundSpace(int decimalsize, int miniDigits){
    	try {
    		propertySet.setFormatType("numberFormat");
    		propertySet.addPropertyValue(formatService.createFormatPropertyValue("useGrouping",XML_TRUE));
    		propertySet.addPropertyValue(formatService.createFormatPropertyValue("useScientific",XML_FALSE));
    		propertySet.addPropertyValue(FormatPropertyDefinition.createPropertyValue(formatService, "decimalSize", decimalsize));
    		propertySet.addPropertyValue(FormatPropertyDefinition.createPropertyValue(formatService, "groupDelimiter", XML_NON_BREAKING_SPACE));
    		propertySet.addPropertyValue(FormatPropertyDefinition.createPropertyValue(formatService, "minDigits", miniDigits));
    		propertySet.addPropertyValue(FormatPropertyDefinition.createPropertyValue(formatService, "groupSize", 3));
    		propertySet.addPropertyValue(formatService.createFormatPropertyValue("xml:lang", 
                    LocaleConverter.localeToStr(formatLocale)));
    	} catch (Exception ex) {
    		throw new CommonRuntimeException(CommonMessageKeys.GEN_INTERNAL_ERROR, ex, "convertPoundSpace"); //$NON-NLS-1$
		}
    }
}
