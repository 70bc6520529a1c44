package com.norbevia.xqe.data.providers.olap.tm1.data;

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

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parser for TM1 format strings. TM1's format strings have 3 parts, for positive, negative, and zero values:
 * POS_FORMAT_STRING;NEG_FORMAT_STRING;ZERO_FORMAT_STRING
 * 
 */
@Deprecated
public class TM1CellFormatParser implements IFormatParser {
	/**
	 * Parses a TM1 format string. The first section is matched by prefix against the known
	 * patterns, in a fixed order, and the first match wins.
	 */
	private static final String SEMICOLON = ";";
	private static final String POUND = "#";
	private static final String PERCENT = "%";

	protected static final String STR_CONST = "const"; //$NON-NLS-1$
	
	private static final String STR_TM1_FORMAT_STRING_CURRENCY = "\\$#,###"; //$NON-NLS-1$
	private static final String STR_TM1_FORMAT_STRING_FIXED = "0"; //$NON-NLS-1$
	private static final String STR_TM1_FORMAT_STRING_COMMA = "#,##0"; //$NON-NLS-1$
	private static final String STR_TM1_FORMAT_STRING_NUMBER = "#0"; //$NON-NLS-1$
	private static final String STR_TM1_FORMAT_STRING_SCIENTIFIC = "E+##"; //$NON-NLS-1$
	
	protected static final String STR_TM1_FORMAT_STRING_DATE_DDDD_MMMM_DD_YYYY = "dddd, mmmm dd, yyyy"; //$NON-NLS-1$
	protected static final String STR_TM1_FORMAT_STRING_DATE_MMMM_DD_YYYY = "mmmm dd, yyyy"; //$NON-NLS-1$
	protected static final String STR_TM1_FORMAT_STRING_DATE_DDDD_DD_MMMM_YYYY = "dddd, dd mmmm, yyyy"; //$NON-NLS-1$
	protected static final String STR_TM1_FORMAT_STRING_DATE_DD_MMMM_YYYY = "dd mmmm, yyyy"; //$NON-NLS-1$
	
	protected static final String STR_TM1_FORMAT_STRING_TIME_H_NN_SS_AMPM = "h:nn:ss AMPM"; //$NON-NLS-1$
	protected static final String STR_TM1_FORMAT_STRING_TIME_HH_NN_SS_AMPM = "hh:nn:ss AMPM"; //$NON-NLS-1$
	protected static final String STR_TM1_FORMAT_STRING_TIME_H_NN_SS = "h:nn:ss"; //$NON-NLS-1$
	protected static final String STR_TM1_FORMAT_STRING_TIME_HH_NN_SS = "hh:nn:ss"; //$NON-NLS-1$

	private static final String SHORT = "short"; //$NON-NLS-1$
	private static final String MEDIUM = "medium"; //$NON-NLS-1$
	private static final String LONG = "long"; //$NON-NLS-1$
	private static final String FULL = "full"; //$NON-NLS-1$
	
	private static final String MONTH_DAY_YEAR = "MDY"; //$NON-NLS-1$
	private static final String DAY_MONTH_YEAR = "DMY"; //$NON-NLS-1$
	
	private static final String TWO_DIGITS = "2-digits"; //$NON-NLS-1$
	private static final String ONE_DIGIT = "1-digit";  //$NON-NLS-1$
	 
	private static final String TWELVE_HOUR = "12-hour";  //$NON-NLS-1$
	private static final String TWENTY_FOUR_HOUR = "24-hour";  //$NON-NLS-1$
	 
	private static final String STR_START_PAREN = "("; //$NON-NLS-1$
	
	protected static final String STR_EMPTY_PARENTHESES = "()"; //$NON-NLS-1$
	
	// A date is kept as the # of days before/after Dec 30, 1899 (midnight)
	private static final int MILLISECONDS_PER_DAY = (24 * 60 * 60 * 1000);
	// Days between January 1, 1900 and Jan 1, 1970
	private static final int DAYS_FROM_1900_TO_UTC = 365 + (365 * 69) + 17;
	
	private static final int HUNDRED = 100;
	
	private static final int THOUSAND = 1000;
	private static final int TEN_THOUSAND = 10000;
	
	private static final double THOUSAND_DOUBLE = 1000D;
	
	private static final double TWENTY_FOUR = 24D;
	private static final double SIXTY = 60D;
	protected final FormatService mService;
		
	private static final String LOGMSG_CANNOT_PARSE_STRING = "Could not parse String object "; //$NON-NLS-1$
	/**
	 * Constructor to get an instance of the parser
	 * 
	 * @param service the service object
	 */
	public TM1CellFormatParser(FormatService service) {
		mService = service;
	}
	
	@SuppressWarnings("boxing")
	public Object getFormatCacheKey(IFormatInfo formatInfo, Locale runLocale) {
		// don't need to add altLocale information if there's no format
		// object
		boolean isValid = (null != formatInfo);
		return FormatServiceUtils.generateFormatCacheKey(FormatParserType.TM1, isValid, formatInfo, runLocale);
	}

	/**
	 * Parse a TM1 format string.
	 * @see com.norbevia.xqe.format.string.IFormatParser#parseFormat(com.norbevia.xqe.format.string.IFormatInfo, java.util.Locale)
	 * @return the fps
	 * @param formatInfo {@link IFormatInfo} we expect it to be {@link TM1FormatInfo}
	 * @param locale the Locale
	 * @throws Exception 
	 */
	public FormatPropertySet parseFormat(IFormatInfo formatInfo, Locale locale) throws Exception {
		final XQELogger tm1Logger = XQEFormatService.FSLOGGER_STRING_PARSING;
		
		if ( null == formatInfo ) {
			return null;
		}
				
		TM1FormatInfo tm1FormatInfo = (TM1FormatInfo)formatInfo;
		String tm1FormatString = tm1FormatInfo.getFormatString();

		if ( tm1Logger.isOn( LogLevel.TRACE ) ) {
			tm1Logger.log( LogLevel.TRACE, " tm1FormatString " + tm1FormatString ); //$NON-NLS-1$
		}
		
		FormatPropertySet fps = new FormatPropertySet(mService);
		String positiveString = ""; //$NON-NLS-1$
		String negativeString = ""; //$NON-NLS-1$
		
		//check for semi-colon
		int semicolonPos = tm1FormatString.indexOf(SEMICOLON); 
		if (semicolonPos != -1) {
			positiveString = tm1FormatString.substring(0, semicolonPos);
		} else {
			positiveString = tm1FormatString;
		}
		//get the negative string
		if (semicolonPos != -1) {
			int negStringStartPoint = semicolonPos + 1;
			semicolonPos = tm1FormatString.indexOf(SEMICOLON, negStringStartPoint);
			if (semicolonPos != -1) {
				negativeString = tm1FormatString.substring(negStringStartPoint, semicolonPos);
			} else {
				negativeString = tm1FormatString.substring(negStringStartPoint);
			}
		}
		
		//find the first section that matches against our formats
		if (positiveString.startsWith(STR_CONST)) {
			fps.setFormatType("numberFormat");
		} else if (positiveString.startsWith(STR_TM1_FORMAT_STRING_CURRENCY)) {
			fps.setFormatType("currencyFormat");
			// if decimal size is -1, we won't add it to the FPV
			fps.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "useGrouping", true));
			//decimal size handling
			addDecimalSizeProperty(positiveString, fps);
		} else if (positiveString.startsWith(STR_TM1_FORMAT_STRING_FIXED) && !isPercentOrScientific(positiveString)) {
			fps.setFormatType("numberFormat");
			fps.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "useGrouping", false));
			//decimal size handling
			addDecimalSizeProperty(positiveString, fps);
		} else if (positiveString.startsWith(STR_TM1_FORMAT_STRING_NUMBER) && !isPercentOrScientific(positiveString)) {
			fps.setFormatType("numberFormat");
			//grouping remains unspecified
			//decimal size handling
			addDecimalSizeProperty(positiveString, fps);
		} else if (positiveString.startsWith(STR_TM1_FORMAT_STRING_COMMA) && !isPercentOrScientific(positiveString)) {
			fps.setFormatType("numberFormat");
			fps.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "useGrouping", true));
			//decimal size handling
			addDecimalSizeProperty(positiveString, fps);
		}
		//handle percentage format
		else if ((positiveString.startsWith(POUND) || positiveString.startsWith(STR_TM1_FORMAT_STRING_FIXED)) && positiveString.endsWith(PERCENT)) {
			fps.setFormatType("percentFormat");
			fps.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "useGrouping", false));
			//decimal size handling
			addDecimalSizeProperty(positiveString, fps);
		} 
		else if ((positiveString.startsWith(POUND) || positiveString.startsWith(STR_TM1_FORMAT_STRING_FIXED)) && positiveString.endsWith(STR_TM1_FORMAT_STRING_SCIENTIFIC)) {
			fps.setFormatType("numberFormat");
			fps.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "useScientific", true));
			//decimal size handling
			addDecimalSizeProperty(positiveString, fps);
		}
		//date handling time
		else if (positiveString.startsWith(STR_TM1_FORMAT_STRING_DATE_DDDD_MMMM_DD_YYYY)) {
			setDateProperties(fps, FULL, MONTH_DAY_YEAR, TWO_DIGITS);
		} else if (positiveString.startsWith(STR_TM1_FORMAT_STRING_DATE_MMMM_DD_YYYY)) {
			setDateProperties(fps, LONG, MONTH_DAY_YEAR, TWO_DIGITS);
		} else if (positiveString.startsWith(STR_TM1_FORMAT_STRING_DATE_DDDD_DD_MMMM_YYYY)) {
			setDateProperties(fps, FULL, DAY_MONTH_YEAR, TWO_DIGITS);
		} else if (positiveString.startsWith(STR_TM1_FORMAT_STRING_DATE_DD_MMMM_YYYY)) {
			setDateProperties(fps, LONG, DAY_MONTH_YEAR, TWO_DIGITS);
		}
		//time handling time
		else if (positiveString.startsWith(STR_TM1_FORMAT_STRING_TIME_H_NN_SS_AMPM)) {
			setTimeProperties(fps, true, false, ONE_DIGIT, TWELVE_HOUR);
		} else if (positiveString.startsWith(STR_TM1_FORMAT_STRING_TIME_HH_NN_SS_AMPM)) {
			setTimeProperties(fps, true, false, TWO_DIGITS, TWELVE_HOUR);
		} else if (positiveString.startsWith(STR_TM1_FORMAT_STRING_TIME_H_NN_SS)) {
			setTimeProperties(fps, false, false, ONE_DIGIT, TWENTY_FOUR_HOUR);
		} else if (positiveString.startsWith(STR_TM1_FORMAT_STRING_TIME_HH_NN_SS)) {
			setTimeProperties(fps, false, false, TWO_DIGITS, TWENTY_FOUR_HOUR);
		}
		
		//if we have a negative string starting with ( then negatives should be in brackets
		//note that a null string && zero string are discarded
		if (negativeString.length() > 0 && negativeString.startsWith(STR_START_PAREN)) {
			fps.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "sign", STR_EMPTY_PARENTHESES));
		}
		// The language tag is added only when some pattern matched. An unmatched string yields a
		// property set without a format type.
		if (null != fps.getFormatTypeName()) {
			//xml:lang is language and lower-case country delimited by "-"
			String localeStr = null;
			if (locale.getCountry().length() > 0) {
				// The tag has the form language-country, with the country in lower case. For
				// example, en_US becomes "en-us".
				localeStr = String.format("%s-%s", locale.getLanguage(), locale.getCountry().toLowerCase());
			} else {
				localeStr = locale.getLanguage();
			}
			fps.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "xml:lang", localeStr));
		}
		return fps;
	}
	
	/**
	 * Counts the decimal places from the zeros after the "." in the pattern. For "0.00": the dot
	 * is at 1, the first zero at 2, and the last zero of the rest gives 0+2+2=4, which equals the
	 * length, so the result is 4-2=2. A pattern without "." gives 0. Some patterns give -1.
	 */
	private int determineDecimalPlacesTM1(String s) {
		//search the string for the number of decimal places
		int decimalPos = s.indexOf("."); //$NON-NLS-1$
		if (decimalPos == -1) {
			return 0;
		} else {
			int firstZeroPos = s.indexOf("0", decimalPos); //$NON-NLS-1$
			if (firstZeroPos != -1) {
				String tempString = s.substring(firstZeroPos + 1);
				int firstNonZeroPos = tempString.lastIndexOf("0") + firstZeroPos + 2; //$NON-NLS-1$
				if (firstNonZeroPos == -1) {
					//still have all zeros, so just subtract the two and return
					return s.length() - firstZeroPos;
				}
				else {
					//a non-zero digit has no strings indicated for removal. "#" indicates
					//a possible removal in the case of a trailing zero but we can just ignore
					//that possibility (since it's just formatting + no value inserted if there
					//are no more digits in the cell value)
					//so we just check for this case
					if (firstNonZeroPos == s.length() ||
							(firstNonZeroPos < s.length() && s.substring(firstNonZeroPos, firstNonZeroPos + 1).compareTo(POUND) != 0)) {
						return firstNonZeroPos - firstZeroPos;
					}
				}
			}
		}
		return -1;
	}
	
	private static boolean isPercentOrScientific(String s) {
		return s.endsWith(PERCENT) || s.endsWith(STR_TM1_FORMAT_STRING_SCIENTIFIC);
	}
	
	/**
	 * A result of -1 leaves decimalSize unset, so the service default applies.
	 */
	private void addDecimalSizeProperty(String s, FormatPropertySet fps) {
		int decimalPlaces = determineDecimalPlacesTM1(s);
		//use -1 to tell the service not to add it since there's not exactly a format
		//string that corresponds to this
		if (decimalPlaces != -1) {
			fps.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "decimalSize", decimalPlaces));
		}
	}
	
	private void setDateProperties(FormatPropertySet fps, String style, String displayOrder, String showDays) {
		fps.setFormatType("dateFormat");
		fps.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "dateStyle", style));
		fps.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "displayOrder", displayOrder));
		fps.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "showDays", showDays));
	}
	
	private void setTimeProperties(FormatPropertySet fps, boolean showAMPM, boolean showTimeZone, String showHours, String clock) {
		boolean showMinutes = true;
		boolean showSeconds = true;
		boolean showMilliseconds = false;
		fps.setFormatType("timeFormat");
		fps.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "showAmPm", showAMPM));
		fps.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "showTimeZone", showTimeZone));
		fps.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "showHours", showHours));
		fps.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "showMinutes", showMinutes));
		fps.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "showSeconds", showSeconds));
		fps.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "showMilliseconds", showMilliseconds));
		fps.addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "clock", clock));
	}

	/**
	 * convert a numeric & time AW date (Date/Time) to a numeric-only AW date (YYYYMMDD)
	 * Requires a locale to be aware of the local day/time
	 * @param runLocale {@link Locale} the Locale
	 * @param value the AW double date
	 * @return integer format of YYYYMMDD
	 */
	public static int convertTM1DateTimeToNumericDate( Locale runLocale,
													  	 double value) {
		//the value counts the days before/after Dec 30, 1899 (midnight)
		double newTime = (value - DAYS_FROM_1900_TO_UTC - 2) * MILLISECONDS_PER_DAY;
		// The calendar uses the locale given, together with the UTC time zone, so the date it
		// reports matches the day count.
		GregorianCalendar calendar = new GregorianCalendar( TimeZone.getTimeZone( "UTC" ), runLocale ); //$NON-NLS-1$
		calendar.setTimeInMillis( (long)newTime );
		// The date is packed as YYYYMMDD. Calendar months are zero-based, so 1 is added. For
		// example, Mar 5, 2001 gives 20010305.
		int numDate = calendar.get( Calendar.YEAR ) * TEN_THOUSAND;
		numDate += (calendar.get( Calendar.MONTH )+1) * HUNDRED;
		numDate += calendar.get( Calendar.DATE );
		return numDate;
	}
	
	/**
	 * convert a numeric & time AW date (Date/Time) to a numeric-only AW time (HHMMSS)
	 * @param value the AW double date
	 * @return integer format of HHMMSS
	 */
	public static int convertTM1DateTimeToNumericTime(
											 		 double value) {
		double tmp = value;
		
		// Only the fraction of a day is used. For example, 0.75 gives 18 hours, 0 minutes and 0
		// seconds, packed as HHMMSS = 180000.
		Integer wholeDays = (int) value;
		
		tmp = tmp - wholeDays;
		tmp = tmp * TWENTY_FOUR;
		
		// Each step floors the units and carries the remainder down into the next unit. Seconds
		// are truncated, not rounded.
		int hour = (int) Math.floor( tmp );
		
		tmp = (tmp - hour) * SIXTY;
		int minute = (int) Math.floor( tmp );
		tmp = (tmp - minute) * SIXTY;
		int second = (int) Math.floor( tmp );
		//result is not used
		tmp = (tmp - hour) * THOUSAND;
		
		int numTime = hour * TEN_THOUSAND;
		numTime += minute * HUNDRED;
		numTime += second;	
		return numTime;
	}
}
