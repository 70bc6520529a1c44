/*
 * Translates a TM1 cell format string into a FormatPropertySet for the format service, and
 * supplies static helpers that turn a TM1 serial date-time into an integer date or time.
 * parseFormat splits the string at semicolons into positive and negative sections and picks one
 * format type from the first matching prefix of the positive section. It then adds decimal places,
 * grouping, sign and locale properties before returning the set. getFormatCacheKey builds a key
 * from the format info and locale. The cell iterator calls the conversion helpers directly when a
 * numeric cell has a date or time format.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.data;

import com.norbevia.xqe.format.FormatPropertyDefinition;
import com.norbevia.xqe.format.FormatPropertySet;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.format.FormatServiceUtils;
import com.norbevia.xqe.format.XQEFormatService;
import com.norbevia.xqe.format.string.FormatParserType;
import com.norbevia.xqe.format.string.IFormatInfo;
import com.norbevia.xqe.format.string.IFormatParser;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;

import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

@Deprecated
public class TMRCellFormatParser  implements IFormatParser{

    private static final String	        SEMICOLON                           = ";";
    private static final String         POUND                               = "#";
    private static final String         PERCENT                             = "%";
    protected static final String       STR_CONST                           = "const";
    /**
     * Matches format strings that begin with a backslash followed by $#,###.
     */
    private static final String         STR_TM1_FORMAT_STRING_CURRENCY    = "\\$#,###";
    private static final String         STR_TM1_FORMAT_STRING_FIXED       = "0";
    private static final String         STR_TM1_FORMAT_STRING_COMMA         = "#,##0";
    private static final String         STR_TM1_FORMAT_STRING_NUMBER        = "#0";
    private static final String         STR_TM1_FORMAT_STRING_SCIENTIFIC    = "E+##";
    protected static final String       STR_TM1_FORMAT_STRING_DATE_DDDD_MMMM_DD_YYYY         = "dddd, mmmm dd, yyyy";
    protected static final String       STR_TM1_FORMAT_STRING_DATE_MMMM_DD_YYYY              = "mmmm dd, yyyy";
    protected static final String       STR_TM1_FORMAT_STRING_DATE_DDDD_DD_MMMM_YYYY         = "dddd, dd mmmm, yyyy";
    protected static final String       STR_TM1_FORMAT_STRING_DATE_DD_MMMM_YYYY              = "dd mmmm, yyyy";
    protected static final String       STR_TM1_FORMAT_STRING_TIME_H_NN_SS_AMPM                  = "h:nn:ss AMPM";
    protected static final String       STR_TM1_FORMAT_STRING_TIME_HH_NN_SS_AMPM                = "hh:nn:ss AMPM";
    protected static final String       STR_TM1_FORMAT_STRING_TIME_H_NN_SS                        = "h:nn:ss";
    protected static final String       STR_TM1_FORMAT_STRING_TIME_HH_NN_SS                      = "hh:nn:ss";

    private static final String	        SHORT                               = "short";
    private static final String	        MEDIUM                              = "medium";
    private static final String	        LONG                                = "long";
    private static final String	        FULL                                = "full";
    
    private static final String         MONTH_DAY_YEAR                      = "MDY";
    private static final String         DAY_MONTH_YEAR                      = "DMY";
    
    private static final String	        TWO_DIGITS                          = "2-digits";
    private static final String         ONE_DIGIT                           = "1-digit";
    
    private static final String	        TWELVE_HOUR                         = "12-hour";
    private static final String	        TWENTY_FOUR_HOUR                    = "24-hour";
    
    private static final String	        STR_START_PAREN                     = "(";
	   protected static final String       STR_EMPTY_PARENTHESES               = "()";
    private static final int            MILLISECONDS_PER_DAY                = 86400000;
    private static final int            DAYS_FROM_1900_TO_UTC				   = 25567;
    private static final int            HUNDRED                             = 100;
    private static final int            TEN_THOUSAND                        = 10000;
    private static final double         THOUSAND_DOUBLE                     = 1000.0;
    private static final double         TWENTY_FOUR                         = 24.0;
    private static final double         SIXTY                               = 60.0;
    
    private static final String         LOGMSG_CANNOT_PARSE_STRING          = "Could not parse String object ";
    
    protected final FormatService        mService;
    
    public TMRCellFormatParser(FormatService service) {
        mService = service;
    }
    
    
	public Object getFormatCacheKey(IFormatInfo toParse, Locale runLocale) {
		// The validity flag is false only for a null format info.
		boolean isValid = (null != toParse);

		return FormatServiceUtils
				.generateFormatCacheKey(FormatParserType.TMR, isValid,
						toParse, runLocale);
	}

	/**
	 * Parse a tm1 format string into a format property set
	 */
	public FormatPropertySet parseFormat(IFormatInfo toParse, Locale runLocale)
			throws Exception {
		XQELogger tm1Logger = XQEFormatService.FSLOGGER_STRING_PARSING;
		if (null == toParse) {
			return null;
		}
		// The cast requires every format info given to this parser to be a TMRFormatInfo.
		TMRFormatInfo tm1FormatInfo = (TMRFormatInfo) toParse;
		String tm1FormatString = tm1FormatInfo.getFormatString();

		if (tm1Logger.isOn(LogLevel.TRACE)) {
			tm1Logger.log(LogLevel.TRACE, " tm1FormatString " + tm1FormatString);
		}

		FormatPropertySet set = new FormatPropertySet(mService);

		String positiveString = "";
		String negativeString = "";

		// For #,##0.00;(#,##0.00) the positive section is #,##0.00 and the negative section is
		// (#,##0.00); any third section is ignored.
		int semicolonPos = tm1FormatString.indexOf(SEMICOLON);
		if (semicolonPos != -1) {
			positiveString = tm1FormatString.substring(0, semicolonPos);
		} else {
			positiveString = tm1FormatString;
		}
		if (semicolonPos != -1) {
			int negStringStartPoint = semicolonPos + 1;
			semicolonPos = tm1FormatString.indexOf(SEMICOLON, negStringStartPoint);
			if (semicolonPos != -1) {
				negativeString = tm1FormatString.substring(negStringStartPoint, semicolonPos);
			} else {
				negativeString = tm1FormatString.substring(negStringStartPoint);
			}
		}

		// Branches are tested in order and only the first match applies; const formats get a plain
		// number type with no further properties.
		if (positiveString.startsWith(STR_CONST)) {
			set.setFormatType("numberFormat");
		} else if (positiveString.startsWith(STR_TM1_FORMAT_STRING_CURRENCY)) {
			set.setFormatType("currencyFormat");
			set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "useGrouping", true));
			addDecimalSizeProperty(positiveString, set);
		} else if (positiveString.startsWith(STR_TM1_FORMAT_STRING_FIXED) && !isPercentOrScientific(positiveString)) {
			set.setFormatType("numberFormat");
			set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "useGrouping", false));
			addDecimalSizeProperty(positiveString, set);
		} else if (positiveString.startsWith(STR_TM1_FORMAT_STRING_NUMBER) && !isPercentOrScientific(positiveString)) {
			set.setFormatType("numberFormat");
			addDecimalSizeProperty(positiveString, set);
		} else if (positiveString.startsWith(STR_TM1_FORMAT_STRING_COMMA) && !isPercentOrScientific(positiveString)) {
			set.setFormatType("numberFormat");
			set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "useGrouping", true));
			addDecimalSizeProperty(positiveString, set);
		} else if ((positiveString.startsWith(POUND) || positiveString.startsWith(STR_TM1_FORMAT_STRING_FIXED)) && positiveString.endsWith(PERCENT)) {
			set.setFormatType("percentFormat");
			set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "useGrouping", false));
			addDecimalSizeProperty(positiveString, set);
		} else if ((positiveString.startsWith(POUND) || positiveString.startsWith(STR_TM1_FORMAT_STRING_FIXED)) && positiveString.endsWith(STR_TM1_FORMAT_STRING_SCIENTIFIC)) {
			set.setFormatType("numberFormat");
	        set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "useScientific", true));
			addDecimalSizeProperty(positiveString, set);
		}
		else if (positiveString.startsWith(STR_TM1_FORMAT_STRING_DATE_DDDD_MMMM_DD_YYYY)) {
			setDateProperties(set, FULL, MONTH_DAY_YEAR, TWO_DIGITS);
		} else if (positiveString.startsWith(STR_TM1_FORMAT_STRING_DATE_MMMM_DD_YYYY)) {
			setDateProperties(set, LONG, MONTH_DAY_YEAR, TWO_DIGITS);
		} else if (positiveString.startsWith(STR_TM1_FORMAT_STRING_DATE_DDDD_DD_MMMM_YYYY)) {
			setDateProperties(set, FULL, DAY_MONTH_YEAR, TWO_DIGITS);
		} else if (positiveString.startsWith(STR_TM1_FORMAT_STRING_DATE_DD_MMMM_YYYY)) {
			setDateProperties(set, LONG, DAY_MONTH_YEAR, TWO_DIGITS);
		} else if (positiveString.startsWith(STR_TM1_FORMAT_STRING_TIME_H_NN_SS_AMPM)) {
			setTimeProperties(set, true, false, ONE_DIGIT, TWELVE_HOUR);
		} else if (positiveString.startsWith(STR_TM1_FORMAT_STRING_TIME_HH_NN_SS_AMPM)) {
			setTimeProperties(set, true, false, TWO_DIGITS, TWELVE_HOUR);
		} else if (positiveString.startsWith(STR_TM1_FORMAT_STRING_TIME_H_NN_SS)) {
			setTimeProperties(set, false, false, ONE_DIGIT, TWENTY_FOUR_HOUR);
		} else if (positiveString.startsWith(STR_TM1_FORMAT_STRING_TIME_HH_NN_SS)) {
			setTimeProperties(set, false, false, TWO_DIGITS, TWENTY_FOUR_HOUR);
		}

		// Only a parenthesised negative section changes the output, setting the sign to
		// parentheses; other negative sections are ignored.
		if (negativeString.length() > 0) {
			if (negativeString.startsWith(STR_START_PAREN)) {
				set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "sign", STR_EMPTY_PARENTHESES));
			}
		}
		
		// The locale tag is added only once a format type name is present; en_US gives en-us, and
		// a locale with no country gives just the language.
		if (set.getFormatTypeName() != null) {
			String localeStr = null;
			if (runLocale.getCountry().length() > 0) {
				localeStr =
						String.format("%s-%s", runLocale.getLanguage(),
								runLocale.getCountry().toLowerCase());
			} else {
				localeStr = runLocale.getLanguage();
			}
			
			set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "xml:lang", localeStr));
		}

		return set;
	}
	
	/**
	 * Counts from the first 0 after the decimal point through the last 0: for #,##0.00 the point
	 * is at 5, the first zero at 6 and the end at 8, giving 2. It returns 0 with no decimal point,
	 * and -1 when no 0 follows the point or a # follows the last 0, as in 0.00#;
	 * addDecimalSizeProperty then adds nothing.
	 */
	private int determineDecimalPlacesTM1(String format) {
        // count the zero placeholders following the decimal point
		int decimalPos = format.indexOf(".");
        if (decimalPos == -1) {
            return 0;
        }

        int firstZeroPos = format.indexOf("0", decimalPos);
        if (firstZeroPos != -1) {
        	String tempString = format.substring(firstZeroPos + 1);
        	int firstNonZeroPos =
        			tempString.lastIndexOf("0") + firstZeroPos + 2;

        	if (firstNonZeroPos == -1) {
        		return format.length() - firstZeroPos;
        	}
        	if (firstNonZeroPos == format.length()
        			|| (firstNonZeroPos < format.length()
        			&& format.substring(firstNonZeroPos, firstNonZeroPos + 1)
				                 .compareTo(POUND) != 0)) {
            	return firstNonZeroPos - firstZeroPos;
        	}
        }
        	
        return -1;
	}
	
	private static boolean isPercentOrScientific(String s) {
		return s.endsWith(PERCENT) || s.endsWith(STR_TM1_FORMAT_STRING_SCIENTIFIC);
	}
	
	private void addDecimalSizeProperty(String decimalFormatString, FormatPropertySet set) {
        int decimalPlaces = determineDecimalPlacesTM1(decimalFormatString);
        
        if (decimalPlaces != -1) {
        	set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "decimalSize", decimalPlaces));
        }
	}
	
	/**
	 * Every date branch passes TWO_DIGITS for showDays; only the style and the day-month order
	 * differ between them.
	 */
	private void setDateProperties(FormatPropertySet set, String style, String displayOrder, String showDays) {
		set.setFormatType("dateFormat");
		set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "dateStyle", style));
		set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "displayOrder", displayOrder));
		set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "showDays", showDays));
	}
	
	/**
	 * Minutes and seconds are always shown and milliseconds never; each caller passes false for
	 * the time zone.
	 */
	private void setTimeProperties(FormatPropertySet set, boolean showAmPm, boolean showTimeZone, String showHours, String clock) {
		boolean showMinutes = true;
		boolean showSeconds = true;
		boolean showMilliseconds = false;
		
		set.setFormatType("timeFormat");
		set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "showAmPm", showAmPm));
		set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "showTimeZone", showTimeZone));
		set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "showHours", showHours));
		set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "showMinutes", showMinutes));
		set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "showSeconds", showSeconds));
		set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "showMilliseconds", showMilliseconds));
		set.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "clock", clock));
	}

	/**
	 * Converts a TM1 serial day number into an integer built as year*10000 + month*100 + day, in
	 * the calendar of runLocale. The extra 2 days correct for the 1900 serial origin and the
	 * nonexistent 29 Feb 1900 that TM1 counts.
	 */
	public static int convertTM1DateTimeToNumericDate(Locale runLocale, double tm1DateTime)
	{
		//TM1 and Excel treat 29-02-1900 as a valid date. It is not
		//and February 1900 has only 28 days
		//so subtracting 25567 which is days till the epoch 01-01-1970 inclusive from 1900
		double newTime = (tm1DateTime - DAYS_FROM_1900_TO_UTC - 2) *
				MILLISECONDS_PER_DAY;
		// The calendar reads the value in UTC, so the day does not shift with the JVM zone.
		GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), runLocale);
		// Serial 25569 maps to 0 ms, which is 1 Jan 1970 and yields 19700101; each further whole
		// day adds 86400000 ms, and the long cast drops any fraction of a millisecond.
		calendar.setTimeInMillis((long)newTime);

		int numDate = calendar.get(GregorianCalendar.YEAR) * TEN_THOUSAND;
		// Calendar months are zero-based, hence the + 1.
		numDate += (calendar.get(GregorianCalendar.MONTH) + 1) * HUNDRED;
		numDate += calendar.get(GregorianCalendar.DAY_OF_MONTH);

		return numDate;
	}

	public static int convertTM1DateTimeToNumericTime(double tm1DateTime)
	{
		double tmp = tm1DateTime;
		// The int cast drops the whole days, so only the fraction of the day survives the
		// subtraction; each step below floors one unit and carries the rest, so 0.75 gives 18
		// hours and 0.5 gives 12.
		Integer itmp = (int)tm1DateTime;
		tmp = tmp - itmp;
		tmp = tmp * TWENTY_FOUR;
		int hour = (int)Math.floor(tmp);
    	tmp = (tmp - hour) * SIXTY;
    	int minute = (int)Math.floor(tmp);
    	tmp = (tmp - minute) * SIXTY;
    	int second = (int)Math.floor(tmp);
    	tmp = (tmp - hour) * THOUSAND_DOUBLE;

		// Packs the parts as hour * 10000 + minute * 100 + second, so 18:30:15 becomes 183015.
		int numTime = hour * TEN_THOUSAND;
		numTime += minute * HUNDRED;
		numTime += second;
		
		return numTime;
	}
}
