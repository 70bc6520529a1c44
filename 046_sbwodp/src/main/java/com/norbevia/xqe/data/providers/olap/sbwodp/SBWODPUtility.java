/*
 * Static helpers that parse and build bracketed member, cube, dimension and property names, turn
 * tree-operator sets into a bit mask, and convert compact date, time and timestamp strings
 * (yyyyMMdd, HHmmss, yyyyMMddHHmmss) to and from DateValue, TimeValue and TimestampValue. They
 * also map server data-type codes and aggregation numbers to IDataType and AggregateTypeEnum. No
 * member holds mutable state, and the nested classes share only constants, such as
 * DateUtils.STR_MINUS in makeEffectiveKeyDateRange and DisplayPropertiesForCaption.KEY in
 * getPropertyKeyName. convertDateToXSDTimestamp chains the ISO-to-compact date conversion with the
 * 14-digit timestamp parser, so it depends on both formats.
 */
package com.norbevia.xqe.data.providers.olap.sbwodp;

import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.sbwodp.bapi.JBapiConstants;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.data.values.TimeValue;
import com.norbevia.xqe.data.values.TimestampValue;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.TreeOperatorEnum;
import com.norbevia.xqe.trace.LogLevel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * This class contains a set of helper methods used for performing certain conversions/calculations related to SAP BW ODP
 * processing.
 */
public class SBWODPUtility
{
	/**
	 * Extracts the key part of a SAP Business Warehouse member unique name, i.e. the text between the last "].["
	 * and the following "]". For example: [0DIVISION].[01].[8].[01] gives 01.
	 * Returns "#" if that part is empty and null if it cannot be found.
	 */
	public static String getSAPMemberUniqueNameKey(String memberUniqueName)
	{
	    String memberUniqueNameKey = null;
	    // lastIndexOf picks the final "].[" so a multi-level name yields only its last segment; a
	    // null name throws NullPointerException here.
	    final int iPartTwoStartInx = memberUniqueName.lastIndexOf("].[");
	    if (iPartTwoStartInx != -1)
	    {
	        // The closing bracket is searched from just past the three-character separator. For
	        // "[A].[B]" the separator is at 2, the key starts at 5, "]" is at 6, and substring(5,
	        // 6) gives "B".
	        final int iPartTwoEndInx = memberUniqueName.indexOf("]",iPartTwoStartInx + SBWODPUtility.THREE);
	        if (iPartTwoEndInx != -1)
	        {
	        	// Extract the attribute value string
	            memberUniqueNameKey = memberUniqueName.substring(iPartTwoStartInx + SBWODPUtility.THREE, iPartTwoEndInx);
	            // An input such as "[A].[]" gives an empty substring, so "#" is returned for it.
	            if ((memberUniqueNameKey == null) || (memberUniqueNameKey.length() == 0))
	            {
	            	// No attribute value, so '#' is used as the key value
	                memberUniqueNameKey = "#";
	            }
	        }
	    }
	    // Still null when there is no "].[" (for example "[A]") or no "]" after it.
	    return memberUniqueNameKey;
	}
	
	/**
	 * The key format for effective dates in BW is YYYYMMDD-YYYYMMDD where each side of the 
	 * hyphen represents a SAP date field in YYYYMMDD format.  As such, this method handles the 
	 * format of keyDate1 and keyDate2.
	 * This method is for creating key date values for DateValues.
	 */
	public static String makeEffectiveKeyDateRange(String keyDate1, String keyDate2)
	{
		// Hyphens are stripped from each side, so "2012-05-03" and "2012-12-31" give
		// "20120503-20121231"; compact inputs pass through unchanged.
		final StringBuilder sb = new StringBuilder(StringUtils.replace(keyDate1, DateUtils.STR_MINUS, ""));
		sb.append(DateUtils.STR_MINUS);
		sb.append(StringUtils.replace(keyDate2, DateUtils.STR_MINUS, ""));
		return sb.toString();
	}
	
	/**
	* Converts the set of EnumSet of TreeOperatorEnum to SAP's TreeOp
	* bit mask value.
	*/
	public static int convertTreeOperatorEnumSetToInt(EnumSet<TreeOperatorEnum> treeOpSet)
	{
	    // Each operator owns one bit, so OR-ing builds the mask. An empty set gives 0, and
	    // {CHILDREN, SELF} gives 0x01 | 0x08 = 9.
	    int answer = 0;
	    // A null set throws NullPointerException here, unlike isTreeOpcontainsSelf, which returns
	    // false for null.
	    for(TreeOperatorEnum treeOp : treeOpSet)
	    {
        	switch(treeOp)
        	{
				case CHILDREN:
					answer = answer | 0x01;
					break;
				case SIBLINGS:
					answer = answer | 0x02;
					break;
				case PARENT:
					answer = answer | 0x04;
					break;
				case SELF:
					answer = answer | 0x08;
					break;
				case DESCENDANTS:
					answer = answer | 0x10;
					break;
				case ANCESTORS:
					answer = answer | 0x20;
					break;
				// Any constant without a case above makes the conversion fail, so a new
				// TreeOperatorEnum constant needs its own bit here.
				default:
					throw new java.lang.IllegalArgumentException("Unsupported tree operator value: " + treeOp);
        	}    
        }
	    return answer;    
	}
	
	/**
	 * This method returns true if the provided set contains the SELF TreeOp.
	 */
	public static boolean isTreeOpcontainsSelf(EnumSet<TreeOperatorEnum> treeOpSet)
	{
		// A null set is treated as not containing SELF.
		if (null != treeOpSet)
		{
			for(TreeOperatorEnum treeOp : treeOpSet)
			{
				// Only SELF ends the loop early; every other operator falls through to the next
				// element.
				switch(treeOp)
				{
					case SELF:
						return true;
					default:
						// do nothing
				}
			}
		}
		return false;
	}
	
	/**
	 * Static string helpers for bracketed cube, dimension and property names; the only shared
	 * member is the separator constant below.
	 */
	public static class SBWODPNameUtils 
	{
		/**
		 * extractIObjFromNavAttrName returns the text after the last occurrence of this marker.
		 */
		public static final String DOUBLE_UNDERBAR = "__";
	    
	    /**
	     * Brackets are added only when the name lacks a leading "[": "ZSALES" becomes "[ZSALES]",
	     * and "[ZSALES" is returned as is.
	     */
	    public static String makeCubeName(String cube)
	    {
	        String newCube = cube;
	        if (!newCube.startsWith("["))
	        {
	        	StringBuilder sb = new StringBuilder("[");
	        	sb.append(newCube);
	        	sb.append("]");
	        	newCube = sb.toString();
	        }
	        return newCube;
	    }
	    /**
	     * dimName is appended unchanged, so the caller supplies its brackets: ("ZSALES", "[0DIV]")
	     * gives "[ZSALES].[0DIV]".
	     */
	    public static String makeCubeDimensionName(String cube, String dimName)
	    {
	    	String newCube = makeCubeName(cube);
	    	// now make dimension name including cube name
	    	StringBuilder sb = new StringBuilder(newCube);
	    	sb.append(".");
	    	sb.append(dimName);
	    	return sb.toString();
	    }
	    
	    /**
	     * substring(1) always drops the first character, so dimName must start with "[". Its own
	     * trailing "]" closes the new segment, and an empty dimName throws
	     * StringIndexOutOfBoundsException.
	     */
	    public static String makeDimPropertyName(String prop, String dimName)
	    {
	    	// Prefix followed by the dimension name without its open square bracket
	    	// For example: 2 + [0PCT_SALES] = [0PCT_SALES].[20PCT_SALES]
	        StringBuilder sb = new StringBuilder(dimName);
	        sb.append(".");
	        sb.append("[");
	        sb.append(prop);
	        sb.append(dimName.substring(1));
	        return sb.toString();
	    }
	    
	    /**
	     * The leading "[" is removed, and the trailing "]" only when both are present. "[0DIV]"
	     * gives "0DIV", "[0DIV" gives "0DIV", "0DIV]" is kept as is, and "[]" gives an empty
	     * string.
	     */
	    public static String removeBrackets(String name)
	    {
	        if (name == null)
	        {
	            return null;
	        }
	        String nm = name;
	        if (nm.startsWith("["))
	        {
	            if (nm.endsWith("]"))
	            {
	                nm = nm.substring(1, nm.length() - 1);
	            }
	            else
	            {
	                nm = nm.substring(1);
	            }
	        }
	        return nm;
	    }
	    
	    /**
	     * Uses the KEY prefix, so "[0DIV]" gives "[0DIV].[20DIV]". Because removeBrackets
	     * tolerates a bare name, "0DIV" gives "0DIV.[20DIV]".
	     */
	    public static String getPropertyKeyName(String dimName)
	    {
	        StringBuilder sb = new StringBuilder(dimName);
	        sb.append(".[");
	        sb.append(DisplayPropertiesForCaption.KEY.getDimensionPrefix());
	        sb.append(removeBrackets(dimName));
	        sb.append("]");
	        return sb.toString();
	    }
	    
	    /**
	     * Keeps the text before the last "/" and drops a leading "[". "[0DIV/X]" and "0DIV/X" both
	     * give "0DIV", while "[0DIV]" gives "0DIV]" because the closing bracket is only cut off
	     * together with a slash.
	     */
	    public static String extractInfoObjectName(String name)
	    {
	    	String infoObjName = name;
	    	int end = name.lastIndexOf("/");
	        if (name.startsWith("["))
	        {
	            if (end == -1)
	            {
	            	// we have one with just the start square bracket
	            	infoObjName = name.substring(1);
	            }
	            else
	            {
	            	// get the name out of the middle
	            	infoObjName = name.substring(1, end);
	            }
	        }
	        else
	        {
	            if (end != -1)
	            {
	                infoObjName = name.substring(0, end);
	            }
	        }
	        return infoObjName;
	    }
	    
	    /**
	     * "A__B__C" gives "C", a name without "__" is returned unchanged, and a trailing "__"
	     * gives an empty string.
	     */
	    public static String extractIObjFromNavAttrName(String nauName) 
	    {
	        String iObjName = nauName;
	        final int idx = iObjName.lastIndexOf(DOUBLE_UNDERBAR);
	        if (-1 != idx) 
	        {
	            iObjName = iObjName.substring(idx + DOUBLE_UNDERBAR.length());
	        }
	        return iObjName;
	    }
	    
	    /**
	     * This method extracts the fully qualified cube name from a fully qualified
	     * dimension name or a fully qualifiied cube name.  The actual name
	     * may or may not have the square brackets at this time.
	     * Example input name: $_ZVIVENDOR/[/ZVIVENDOR]
	     */
	    public static String extractCubeName(String name)
	    {
	    	// The split is at the last "/", so every earlier slash stays in the result.
	    	// "$ZCUBE/DIM" and "ZCUBE/DIM" give "ZCUBE", and "$ZCUBE" gives "ZCUBE".
	    	String cubeName = name;
	    	final int end = name.lastIndexOf("/");
	        if (name.startsWith("$"))
	        {
	            if (end == -1)
	            {
	            	// we have one with just the dollar sign
	    			cubeName = name.substring(1);
	            }
	            else
	            {
	            	// get the name out of the middle
	    			cubeName = name.substring(1, end);
	            }
	        }
	        else
	        {
	            if (end != -1)
	            {
	            	cubeName = name.substring(0, end);
	            }
	        }
	        return cubeName;
	    }
	    
	    /**
	     * Adjusts the catalog restriction to the cube restriction: a cube name starting with '$'
	     * uses the $INFOCUBE catalog, otherwise a cube name containing '/' drops a leading '$'
	     * from the catalog name.
	     * @param restrictions
	     */
	    
	    public static void checkCatalogName(IRestrictions restrictions) 
	    {
	        // The restriction value is cast to String, so a non-String value throws
	        // ClassCastException. A null cube restriction leaves the restrictions untouched.
	        final String cubeRestriction = (String) restrictions.getValueOf(RestrictionType.CUBE);
	        if (cubeRestriction != null) 
	        {
	            if (cubeRestriction.startsWith("$")) 
	            {
	                // The two branches are exclusive because the second requires the cube name not
	                // to start with "$".
	                restrictions.replace(RestrictionType.CATALOG, INFOCUBE);
	            }
	            if (cubeRestriction.contains("/") && !cubeRestriction.startsWith("$")) 
	            {
	                // A cube name containing "/" requires a non-null catalog restriction; a null
	                // one throws NullPointerException at the next line.
	                final String catalogRestriction = (String) restrictions.getValueOf(RestrictionType.CATALOG);
	                if (catalogRestriction.startsWith("$")) 
	                {
	                    // Only the first character is dropped, for example "$ZCAT" becomes "ZCAT".
	                    restrictions.replace(RestrictionType.CATALOG, catalogRestriction.substring(1));
	                }
	            }
	        }
	    }
	}
	
	/**
	 * Maps caption property names to the dimension prefixes used in SAP display
	 * property names, for example [DISPLAY].[2COSTCENTER] for KEY.
	 */
	public enum DisplayPropertiesForCaption
	{
		/**
		 * The first argument is the property name matched by the lookups and the second is the
		 * one-character prefix; the fields are declared in the reverse order.
		 */
		NAME("NAME","1"),
		KEY("KEY","2"),
		LONGNAME("LONG NAME","4"),
		MEDIUMNAME("MEDIUM NAME","5"),
		DESCRIPTION("DESCRIPTION","6"),
		CAPTION("CAPTION","7");
		
		private final String dimPrefix;
		private final String propertyName;
		
	    DisplayPropertiesForCaption(String thePropertyName, String theDimPrefix)
		{
			propertyName = thePropertyName;
			dimPrefix = theDimPrefix;
		}
		
		public String getDimensionPrefix()
		{
			return dimPrefix;
		}
	    
	    public String getPropertyName()
	    {
	    	return propertyName;
	    }
	    
	    /**
	     * The match is exact and case-sensitive on the property name, so "LONG NAME" gives "4" but
	     * "LONGNAME" does not match. An unknown or null name falls back to CAPTION's "7", giving
	     * the same result as getDisplayProperty(name).getDimensionPrefix().
	     */
	    public static String getPrefixPropertyName(String propertyName)
	    {
	    	for(DisplayPropertiesForCaption e : DisplayPropertiesForCaption.values())
	    	{
	    		if (e.getPropertyName().equals(propertyName))
	    		{
					return e.getDimensionPrefix();
				}
			}
			return CAPTION.getDimensionPrefix();
		}
		
		/**
		 * Same lookup as getPrefixPropertyName but returns the constant itself, with CAPTION as
		 * the fallback.
		 */
		public static DisplayPropertiesForCaption getDisplayProperty(String propertyName)
		{
			for(DisplayPropertiesForCaption e : DisplayPropertiesForCaption.values())
			{
				if (e.getPropertyName().equals(propertyName))
				{
					return e;
				}
			}
			return CAPTION;
		}
	
	}
	
	/**
	 * Date and time helpers. Every call builds its own SimpleDateFormat and Pattern, so no
	 * formatter or matcher state is shared between calls.
	 */
	public static class DateUtils
	{
		public static final int  DATE_LENGTH = 10;
		public static final String SAP_DATE_TIME_FORMAT = "yyyyMMddhhmmss";
		public static final String SAP_DATE_FORMAT = "yyyyMMdd";
		public static final String SAP_TIME_FORMAT = "HHmmss";
		public static final String STR_COLON = ":";
		public static final String STR_MINUS = "-";
		public static final String ZERO_TIME = "000000";
		/**
		 * End offsets into a yyyyMMddHHmmss string: year [0,4), month [4,6), day [6,8), hours
		 * [8,10), minutes [10,12), and seconds run to the end.
		 */
		public static final int  CONST_ENDYEAR = 4;
		public static final int  CONST_ENDMONTH = 6;
		public static final int  CONST_ENDDAY = 8;
		public static final int  CONST_ENDHOURS = 10;
		public static final int  CONST_ENDMINUTES = 12;
		
		/**
		 * Exact digit counts required for date, timestamp and time strings.
		 */
		public static final int  CONST_DATEMIN = 8;
		public static final int  CONST_STAMPMIN = 14;
		public static final int  CONST_TIMEMIN = 6;
		
		/**
		 * End offsets into an HHmmss string: hours [0,2), minutes [2,4), seconds [4,6).
		 */
		public static final int  CONST_TIME_ENDHOURS = 2;
		public static final int  CONST_TIME_ENDMINUTES = 4;
		public static final int  CONST_TIME_ENDSECONDS = 6;
		/**
		 * Checks exactly eight digits with no calendar validation; used by
		 * convertSAPDateToDateValue and isDateType.
		 */
		private static final String SAP_RX_DATE_FORMAT = "[0-9]{8}";
		/**
	     * Retrieves the local date value.
	     */
	    public static DateValue getLocalDate()
	    {
	    	final DateValue value = DataValueFactory.createDateValue();
	    	// The current date is formatted as yyyy-MM-dd in the JVM's default time zone, and that
	    	// string is passed to DateValue.set.
	    	value.set(DateUtils.getLocalDateTime("yyyy-MM-dd"));
	    	return value;
	    }
	    /**
	     * Retrieves the local time value.
	     */
	    public static TimeValue getLocalTime()
	    {
	    	final TimeValue value = DataValueFactory.createTimeValue();
	    	value.set(DateUtils.getLocalDateTime("HH:mm:ss"));
	    	return value;
	    }
	    
	    /**
	     * Retrieves the local DateTime value.
	     */
	    private static String getLocalDateTime(String dateFormat)
	    {
	    	String date;
	    	// A new formatter is built for each call and uses the JVM's default locale and time
	    	// zone.
	    	final SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
	    	date = sdf.format(new Date());
	    	return date;
	    }
	    
	    public static String getLocalDateInSAPFormat()
	    {
	    	// For example "20120503".
	    	return getLocalDateTime(SAP_DATE_FORMAT);
	    }
	    
	    public static String getLocalTimeInSAPFormat()
	    {
	    	// HH is the 24-hour field, so 2:35:20 pm gives "143520".
	    	return getLocalDateTime(SAP_TIME_FORMAT);
	    }
	    
	    public static String convertDateToSAPDateFormat(DateValue value)
	    {
	    	final SimpleDateFormat sdf = new SimpleDateFormat(SAP_DATE_FORMAT);
	    	return sdf.format(value.getDate());
	    }
	    
	    public static DateValue convertSAPDateToDateValue(String date)
	    {
	    	final String rxDate = SAP_RX_DATE_FORMAT;
	    	final Pattern pattern = Pattern.compile(rxDate);
	    	final DateValue value = DataValueFactory.createDateValue();
	    	// The value starts as null, so input that does not match comes back as a null
	    	// DateValue rather than throwing; a null string throws NullPointerException at the
	    	// matcher.
	    	value.setNull();
	    	final Matcher m = pattern.matcher(date);
	    	if(!m.matches())
	    	{
	    		return value;
	    	}
	    	// "20120503" gives year 2012, month 5 and day 3.
	    	final int year = Integer.valueOf(date.substring(0, SBWODPUtility.DateUtils.CONST_ENDYEAR));
	    	final int month = Integer.valueOf(date.substring(SBWODPUtility.DateUtils.CONST_ENDYEAR, SBWODPUtility.DateUtils.CONST_ENDMONTH));
	    	final int day = Integer.valueOf(date.substring(SBWODPUtility.DateUtils.CONST_ENDMONTH, SBWODPUtility.DateUtils.CONST_ENDDAY));
	    	final Calendar cal = value.getCalendar();
	    	// With a non-lenient calendar, eight digits such as "20121340" make getTime throw
	    	// IllegalArgumentException instead of rolling over into the next year.
	    	cal.setLenient(false);
	    	// Calendar months are zero-based, hence month - 1. Hour, minute and second are not set
	    	// here and stay as the calendar from getCalendar holds them.
	    	cal.set(year, month - 1, day);
	    	value.set(cal.getTime());
	    	return value;
	    }
	    
	    /**
	     * Converts SAP time string like 143520 to TimeValue and returns it
	     */
	    public static TimeValue convertSAPTSToTimestampValue(String time)
	    {
	    	// Exactly six digits, for example "143520", which gives 14, 35 and 20; the ranges of
	    	// the parts are not checked.
	    	final String rxTime = "[0-9]{" + CONST_TIMEMIN + "}";
	    	final Pattern pattern = Pattern.compile(rxTime);
	    	final TimeValue value = DataValueFactory.createTimeValue();
	    	value.setNull();
	    	final Matcher m = pattern.matcher(time);
	    	if(!m.matches())
	    	{
	    		return value;
	    	}
	    	final int hours = Integer.valueOf(time.substring(0, CONST_TIME_ENDHOURS));
	    	final int min = Integer.valueOf(time.substring(CONST_TIME_ENDHOURS, CONST_TIME_ENDMINUTES));
	    	final int second = Integer.valueOf(time.substring(CONST_TIME_ENDMINUTES, CONST_TIME_ENDSECONDS));
	    	final Calendar cal = value.getCalendar();
	    	// The date fields are all set to zero so that only the time of day carries the input.
	    	cal.set(0, 0, 0, hours, min, second);
	    	value.set(cal.getTime());
	    	return value;
	    }
	    
	    /**
	     * Converts SAP Timestamp string like 20120503143520 to TimestampValue and returns it
	     */
	    public static TimestampValue convertSAPTimestampToTimestampValue(String time)
	    {
	    	// Exactly fourteen digits, for example "20120503143520", which gives 2012-05-03
	    	// 14:35:20.
	    	final String rxDate = "[0-9]{" + CONST_STAMPMIN + "}";
	    	final Pattern pattern = Pattern.compile(rxDate);
	    	final TimestampValue value = DataValueFactory.createTimestampValue();
	    	final Matcher m = pattern.matcher(time);
	    	if(!m.matches())
	    	{
	    		return value;
	    	}
	    	final int year = Integer.valueOf(time.substring(0, CONST_ENDYEAR));
	    	final int month = Integer.valueOf(time.substring(CONST_ENDYEAR, CONST_ENDMONTH));
	    	final int day = Integer.valueOf(time.substring(CONST_ENDMONTH, CONST_ENDDAY));
	    	final int hours = Integer.valueOf(time.substring(CONST_ENDDAY, CONST_ENDHOURS));
	    	final int min = Integer.valueOf(time.substring(CONST_ENDHOURS, CONST_ENDMINUTES));
	    	// Seconds run from offset 12 to the end, which is two digits because the pattern fixes
	    	// the length at 14.
	    	final int second = Integer.valueOf(time.substring(CONST_ENDMINUTES));
	    	final Calendar cal = value.getCalendar();
	    	// Calendar months are zero-based, hence month - 1.
	    	cal.set(year, month - 1, day, hours, min, second);
	    	value.set(cal.getTime());
	    	return value;
	    }
	    
	    /**
	     * Converts a date string in ISO 8601 format to SAP date format
	     * Sample: 2012-05-03 to 20120503
	     */
	    public static String convertDateToSAPDateFormat(String value)
	    {
	    	final DateValue date = DataValueFactory.createDateValue();
	    	date.set(value);
	    	// Formatting is delegated to the DateValue overload, which writes yyyyMMdd.
	    	return convertDateToSAPDateFormat(date);
	    }
	    
	    /**
	     * Converts a date string (yyyy-MM-dd or yyyyMMdd) to an XSD timestamp string at midnight
	     */
	    public static String convertDateToXSDTimestamp(String value)
	    {
	    	final StringBuilder sb = new StringBuilder();
	    	// A hyphen selects the ISO path; any other input is taken to be a compact date
	    	// already.
	    	if (value.contains(DateUtils.STR_MINUS))
	    	{
	    		sb.append(convertDateToSAPDateFormat(value));
	    	}
	    	else 
	    	{
	    		sb.append(value);
	    	}
	    	// Appending midnight builds the fourteen-digit form, for example "20120503000000".
	    	sb.append(DateUtils.ZERO_TIME);
	    	// Every space in the TimestampValue's string form is replaced by "T", the date-time
	    	// separator used in XSD.
	    	return convertSAPTimestampToTimestampValue(sb.toString()).getString().replace(" ", "T");
	    }
	    
	    /**
	     * Formats a DateValue in 'MMM dd, yyyy' format
	     */
	    public static String convertDateFormatToString(DateValue value)
	    {
	    	// The month abbreviation follows the default locale; in an English locale this gives,
	    	// for example, "May 03, 2012".
	    	final String format = "MMM dd, yyyy";
	    	String date;
	    	final SimpleDateFormat sdf = new SimpleDateFormat(format);
	    	date = sdf.format(value.getDate());
	    	return date;
	    }
	    
	    /**
	     * Verifies string is a date type or not
	     * Sample1: should be '20141109'
	     * Sample2: no checks for date validation
	     */
	    public static boolean isDateType(String date)
	    {
	    	final String rxDate = SAP_RX_DATE_FORMAT;
	    	final Pattern pattern = Pattern.compile(rxDate);
	    	
	    	// Only the digit pattern is checked, so "20141399" passes; a null string throws
	    	// NullPointerException.
	    	final Matcher m = pattern.matcher(date);
	    	if(!m.matches())
	    	{
	    		return false;
	    	}
	    	return true;
	    }
	    
	    
        /**
         * Both strings are parsed with the caller's pattern, which throws ParseException if either
         * cannot be parsed. The result is 0 for equal dates, 1 if the first is later and -1
         * otherwise.
         */
        public static int compareDates(String date1, String date2, String format) throws ParseException
        {
                SimpleDateFormat df = new SimpleDateFormat(format);
                Date sapdate1 = df.parse(date1);
                Date sapdate2 = df.parse(date2);
                if(sapdate1.equals(sapdate2))
                        return 0;
                else if(sapdate1.after(sapdate2))
                        return 1;               
                else
                        return -1;
        }
        
        /**
         * Compare format like yyyyMMdd or yyyy-MM-dd
         * @param firstDate
         * @param secondDate
         * @return 0 if same date
         *         1 if firstDate after secondDate
         *         -1 if secondDate after firstDate
         */
        public static int compareDates(String firstDate, String secondDate)
        {
        	int date1=0,date2=0;
        	// Remove '-' before compare
        	firstDate = StringUtils.replace(firstDate, STR_MINUS, "");
        	secondDate = StringUtils.replace(secondDate, STR_MINUS, "");
        	// Check the length of firstDate and secondDate
        	if(firstDate.length() != DateUtils.CONST_DATEMIN && secondDate.length() != DateUtils.CONST_DATEMIN)
        	{
        		return 0; //Invalid input
        	}
        	// Invalid inputs        
        	if(firstDate.length() != DateUtils.CONST_DATEMIN) 
        	{
        		return -1; //secondDate is more valid
        	}
        	else if(secondDate.length() != DateUtils.CONST_DATEMIN) 
        	{
        		return 1; //firstDate is more valid
        	}
        	// An eight-character value with non-digits throws NumberFormatException. For yyyyMMdd,
        	// numeric order matches date order, for example 20120503 < 20121231.
        	date1 = Integer.parseInt(firstDate);
        	date2 = Integer.parseInt(secondDate);
        	if(date1 > date2) {
        		return 1; //firstDate after SecondDate
        	} else if(date1 < date2) {
        		return -1; //firstDate before SecondDate
        	} else {
        		return 0; //same
        	}
        }
	}
	
	/**
	 * Maps server data-type code strings to IDataType through DataTypeFactory. Three variants for
	 * measures, properties and variables differ in the numeric widths they choose and in how DATS,
	 * TIMS and CHAR map, and each logs the mapping at TRACE on "DataQuery".
	 */
	public static class SAPBWTypeUtils
	{
	    /**
	     * Separator placed between the code and the type name in the trace messages.
	     */
	    public static final String STR_TO = " to: ";
	    
	    /**
	     * This method converts a SAP measure datatype passed in as a string to an XQE data type.
	     */
	    public static IDataType sapMeasureDataTypeToXQEDataType(String sapDataType)
	    {
	    	IDataType xqeDataType = null;
	        // For measures, all eight numeric codes, including the integer ones, map to double.
	        // Codes are matched case-sensitively, and a null code throws NullPointerException.
	        if (sapDataType.equals("INT1") ||
	            sapDataType.equals("INT2") ||
	            sapDataType.equals("INT4") ||
	            sapDataType.equals("PREC") ||
	            sapDataType.equals("QUAN") ||
	            sapDataType.equals("CURR") ||
	            sapDataType.equals("DEC") ||
	            sapDataType.equals("FLTP"))
	        {
	            xqeDataType = DataTypeFactory.getDoubleType();
	        }
	        else 
	        {
	        	if (sapDataType.equals("STRG") ||
	        	    sapDataType.equals("UNIT") ||
	        	    sapDataType.equals("ACCP") ||
	        	    sapDataType.equals("CHAR") ||
	        	    sapDataType.equals("CLNT") ||
	        	    sapDataType.equals("CUKY") ||
	        	    sapDataType.equals("RAW") ||
	        	    sapDataType.equals("RSTR") ||
	        	    sapDataType.equals("LANG") ||
	        	    sapDataType.equals("LCHR") ||
	        	    sapDataType.equals("LRAW") ||
	        	    sapDataType.equals("NUMC"))
	        	{
	        		xqeDataType = DataTypeFactory.getStringType();
	        	}
	        	else if (sapDataType.equals("DATS")) 
	        	{
	        		xqeDataType = DataTypeFactory.getDateType();
	        	}
	        	else if (sapDataType.equals("TIMS")) 
	        	{
	        		xqeDataType = DataTypeFactory.getTimeType();
	        	}
	        	else 
	        	{
	        		// Any unrecognised code falls back to the variant type.
	        		xqeDataType = DataTypeFactory.getVariantType();
	        	}
	        } 
	        // The level check keeps the message from being built when TRACE is off.
	        if (SBWODPLog.isOn("DataQuery", LogLevel.TRACE)) 
	        {
		    	SBWODPLog.getLogger("DataQuery").log(LogLevel.TRACE, 
		    		"Converting SAP Measure DataType: " 
		    		+ sapDataType + STR_TO + xqeDataType.getTypeName());
	        }
	        return xqeDataType;
	    }
	
	    /**
	     * This method converts a SAP property datatype passed in as a string to an XQE data type.
	     */
	    public static IDataType sapPropertyDataTypeToXQEDataType(String sapDataType, int precision, int scale)
	    {
	        IDataType xqeDataType = null;
	        if (sapDataType.equals("INT1") ||
	            sapDataType.equals("INT2") ||
	            sapDataType.equals("PREC"))
	        {
	        	// precision and scale are passed on only for the integer and long types; the other
	        	// branches ignore them.
	        	xqeDataType = DataTypeFactory.getIntegerType(precision, scale);
	        }
	        else if (sapDataType.equals("INT4") ||
	        		sapDataType.equals("QUAN")) 
	        {
	        	xqeDataType = DataTypeFactory.getLongType(precision, scale);
	        }
	        else if (sapDataType.equals("CURR") ||
	        		sapDataType.equals("DEC") ||
	        		sapDataType.equals("FLTP")) 
	        {
	        	xqeDataType = DataTypeFactory.getDoubleType();
	        }
	        else 
	        {
	        	if (sapDataType.equals("STRG") ||
	        		sapDataType.equals("UNIT") ||
	        		sapDataType.equals("ACCP") ||
	        		sapDataType.equals("CHAR") ||
	        		sapDataType.equals("CLNT") ||
	        		sapDataType.equals("CUKY") ||
	        		sapDataType.equals("LANG") ||
	        		sapDataType.equals("LCHR") ||
	        		sapDataType.equals("LRAW") ||
	        		sapDataType.equals("NUMC") ||
	        		sapDataType.equals("RAW") ||
	        		sapDataType.equals("RSTR")) 
	        	{
	            	xqeDataType = DataTypeFactory.getStringType();
	        	}
	        	else if (sapDataType.equals("DATS") ||
	        			sapDataType.equals("TIMS")) 
	        	{
	        		// For properties, both DATS and TIMS map to a timestamp, whereas measures map
	        		// them to date and time.
	        		xqeDataType = DataTypeFactory.getTimestampType();
	        	}
	        	else 
	        	{
	        		xqeDataType = DataTypeFactory.getVariantType();
	        	}
	        } 
	        if (SBWODPLog.isOn("DataQuery", LogLevel.TRACE)) 
	        {
	            SBWODPLog.getLogger("DataQuery").log(LogLevel.TRACE, 
	            		"Converting SAP Property DataType: " + sapDataType 
	                    + STR_TO + xqeDataType.getTypeName());
	        }
	        return xqeDataType;
	    }
	
	    /**
	     * isDateType matters only for CHAR, which is left out of the string list so that it
	     * reaches its own branch. Integer and long types are created without precision or scale.
	     */
	    public static IDataType sapVariableDataTypeToXQEDataType(String sapDataType, boolean isDateType)
	    {
	        IDataType xqeDataType = null;
	        if (sapDataType.equals("INT1") ||
	            sapDataType.equals("INT2") ||
	            sapDataType.equals("PREC"))
	        {
	        	xqeDataType = DataTypeFactory.getIntegerType();
	        } 
	        else if (sapDataType.equals("INT4") ||
	        	sapDataType.equals("QUAN")) 
	        {
	        	xqeDataType = DataTypeFactory.getLongType();
	        }
	        else if (sapDataType.equals("CURR") ||
	        	sapDataType.equals("DEC") ||
	            sapDataType.equals("FLTP")) 
	        {
	        	xqeDataType = DataTypeFactory.getDoubleType();
	        }
	        else 
	        {
	        	if (sapDataType.equals("STRG") ||
	        	    sapDataType.equals("UNIT") ||
	        	    sapDataType.equals("ACCP") ||
	        	    sapDataType.equals("CLNT") ||
	        	    sapDataType.equals("CUKY") ||
	        	    sapDataType.equals("LANG") ||
	        	    sapDataType.equals("LCHR") ||
	        	    sapDataType.equals("LRAW") ||
	        	    sapDataType.equals("NUMC") ||
	        	    sapDataType.equals("RAW") ||
	        	    sapDataType.equals("RSTR"))
	        	{
	            	xqeDataType = DataTypeFactory.getStringType();
	        	}
	        	else if (sapDataType.equals("CHAR"))
	        	{
	        		if (isDateType)
	        		{
	        			xqeDataType = DataTypeFactory.getDateType();
	        		}
	        		else 
	        		{
	        			xqeDataType = DataTypeFactory.getStringType();
	        		}
	            
	        	}
	        	else if (sapDataType.equals("DATS") ||
	        		sapDataType.equals("TIMS")) 
	        	{
	        		xqeDataType = DataTypeFactory.getTimestampType();
	        	}
	        	else 
	        	{
	        		xqeDataType = DataTypeFactory.getVariantType();
	        	}
	        }
	        if (SBWODPLog.isOn("DataQuery", LogLevel.TRACE)) 
	        {
	            SBWODPLog.getLogger("DataQuery").log(LogLevel.TRACE,
	                    "Converting SAP Variable DataType: " + sapDataType 
	                    + STR_TO + xqeDataType.getTypeName());
	        }
	        return xqeDataType;
	    }
	
	    /**
	     * This method converts the SAP aggregation type number to an AggregateTypeEnum value.
	     */
	    public static AggregateTypeEnum convertSAPAggregateType(int sapAggregateType) 
	    {
	    	// Unrecognised numbers yield UNKNOWN instead of throwing. The case labels must be
	    	// distinct compile-time constants, or the switch will not compile.
	    	switch
	    	(sapAggregateType) 
	    	{
	    	        case JBapiConstants.AggregateTypes.SUM:
	    	            return AggregateTypeEnum.SUM;
	    	        case JBapiConstants.AggregateTypes.COUNT:
	    	            return AggregateTypeEnum.COUNT;
	    	        case JBapiConstants.AggregateTypes.MIN:
	    	            return AggregateTypeEnum.MIN;
	    	        case JBapiConstants.AggregateTypes.MAX:
	    	            return AggregateTypeEnum.MAX;
	    	        case JBapiConstants.AggregateTypes.AVG:
	    	            return AggregateTypeEnum.AVG;
	    	        case JBapiConstants.AggregateTypes.VAR:
	    	            return AggregateTypeEnum.VAR;
	    	        case JBapiConstants.AggregateTypes.STDDEV:
	    	            return AggregateTypeEnum.STDDEV;
	    	        case JBapiConstants.AggregateTypes.AVG_NON_ZERO:
	    	            return AggregateTypeEnum.AVG_NON_ZERO;
	    	        case JBapiConstants.AggregateTypes.AVG_CALENDAR_DAYS:
	    	            return AggregateTypeEnum.AVG_CALENDAR_DAYS;
	    	        case JBapiConstants.AggregateTypes.AVG_PERIOD:
	    	            return AggregateTypeEnum.AVG_PERIOD;
	    	        case JBapiConstants.AggregateTypes.COUNT_NON_ZERO:
	    	            return AggregateTypeEnum.COUNT_NON_ZERO;
	    	        case JBapiConstants.AggregateTypes.FIRST:
	    	            return AggregateTypeEnum.FIRST;
	    	        case JBapiConstants.AggregateTypes.LAST:
	    	            return AggregateTypeEnum.LAST;
	    	        case JBapiConstants.AggregateTypes.CALC:
	    	            return AggregateTypeEnum.CALC;
	    	        default:
	    	            return AggregateTypeEnum.UNKNOWN;
	    	}
	    }
	}
    
    /**
     * Length of the "].[" separator, which is skipped to reach the key in
     * getSAPMemberUniqueNameKey.
     */
    private static final int THREE = 3;
    /**
     * Catalog value written by checkCatalogName when the cube restriction starts with "$".
     */
    private static final String INFOCUBE = "$INFOCUBE";
}
