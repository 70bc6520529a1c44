package com.norbevia.xqe.data.providers.olap.snwodp;

import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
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
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class SNWODPUtility {

	private static final String INFOCUBE = "$INFOCUBE";

	public static class DateUtils {
		public static final int DATE_LENGTH = 10;
		public static final String SAP_DATE_TIME_FORMAT = "yyyyMMddhhmmss";
		public static final String SAP_DATE_FORMAT = "yyyyMMdd";
		public static final String SAP_TIME_FORMAT = "HHmmss";
		public static final String STR_COLON = ":";
		public static final String STR_MINUS = "-";
		public static final String ZERO_TIME = "000000";
		public static final  int CONST_ENDYEAR = 4; 
		public static final  int CONST_ENDMONTH = 6;
		public static final  int CONST_ENDDAY = 8;
		public static final  int CONST_ENDHOURS = 10;
		public static final  int CONST_ENDMINUTES = 12;
		public static final  int CONST_DATEMIN = CONST_ENDDAY;
		public static final  int CONST_STAMPMIN = CONST_ENDMINUTES+2;
		public static final  int CONST_TIMEMIN = CONST_ENDMONTH;
		public static final  int CONST_TIME_ENDHOURS = 2;
		public static final  int CONST_TIME_ENDMINUTES = 4;
		public static final  int CONST_TIME_ENDSECONDS = 6; 

		public static DateValue getLocalDate() {
			DateValue value = DataValueFactory.createDateValue();
			value.set(getLocalDateTime("yyyy-MM-dd"));
			return value;
		}

		public static TimeValue getLocalTime() {
			TimeValue value = DataValueFactory.createTimeValue();
			value.set(getLocalDateTime("HH:mm:ss"));
			return value;
		}

		private static String getLocalDateTime(String dateFormat) {
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
			return sdf.format(new GregorianCalendar().getTime());
		}

		public static String getLocalDateInSAPFormat() {
			return getLocalDateTime(SAP_DATE_FORMAT);
		}

		public static String getLocalTimeInSAPFormat() {
			return getLocalDateTime(SAP_TIME_FORMAT);
		}

		/*
		 * Returns the date as yyyyMMdd
		 */
		public static String convertDateToSAPDateFormat(DateValue value) {
			SimpleDateFormat sdf = new SimpleDateFormat(SAP_DATE_FORMAT);
			return sdf.format(value.getDate());

		}


        /* Conversions from SAP String 'date' to DateValue Object*/  
        private static final String SAP_RX_DATE_FORMAT = "[0-9]{8}"; 
		
    	/**
    	 * Only exactly eight digits are accepted; anything else, including a shorter string,
    	 * yields a DateValue set to null rather than an exception.
    	 */
    	public static DateValue convertSAPDateToDateValue(String date) {
    		
    		Pattern pattern = Pattern.compile(SAP_RX_DATE_FORMAT);
    		
    		DateValue value = DataValueFactory.createDateValue();
    		value.setNull();
    		
    		Matcher m = pattern.matcher(date);
    		
    		// Invalid string format, returning null DateValue Object
    		if(!m.matches()) return value;

        int year = Integer.valueOf(date.substring(0, CONST_ENDYEAR)); 
        int month= Integer.valueOf(date.substring(CONST_ENDYEAR,CONST_ENDMONTH)); 
        int day = Integer.valueOf(date.substring(CONST_ENDMONTH,CONST_ENDDAY));

        Calendar cal = value.getCalendar();
        // Non-lenient, so an impossible day such as 20230231 is rejected when getTime() is called
        // instead of rolling over into March.
        cal.setLenient(false);
        
        // Calendar months are zero-based, so "05" becomes 4.
        cal.set(year, month - 1, day);
        value.set(cal.getTime());
        
        return value;
          	
        }		
		
    	
    	/* Conversions from SAP String 'time' to TimeValue Object*/		
       	public static TimeValue convertSAPTSToTimestampValue(String time) {
    		
    		// Exactly six digits, hhmmss; any other shape returns the TimeValue set to null.
    		Pattern pattern = Pattern.compile("[0-9]{6}");
    		
    		TimeValue value = DataValueFactory.createTimeValue();
    		value.setNull();
    		
    		Matcher m = pattern.matcher(time);
    		
    		// Invalid string format, returning null TimeValue Object
    		if(!m.matches()) return value; 

    		int hours = Integer.valueOf(time.substring(0, CONST_TIME_ENDHOURS)); 
    		int min = Integer.valueOf(time.substring(CONST_TIME_ENDHOURS,CONST_TIME_ENDMINUTES)); 
    		int second = Integer.valueOf(time.substring(CONST_TIME_ENDMINUTES,CONST_TIME_ENDSECONDS));
        
    		Calendar cal = value.getCalendar();
    		// Only the time-of-day fields carry meaning here; the date part is filled with zeros
    		// and the calendar stays lenient, so 25 hours rolls over.
    		cal.set(0, 0, 0, hours, min, second);
    		value.set(cal.getTime());    		

    		return value;

    	}
       	
    	/* Conversions from SAP String 'date' to TimestampValue Object*/  		
		public static TimestampValue convertSAPTimestampToTimestampValue(String time) {
			
    		// Exactly fourteen digits, yyyyMMddhhmmss; on mismatch the value is returned without
    		// being set or nulled.
    		Pattern pattern = Pattern.compile("[0-9]{14}");
    		
    		TimestampValue value = DataValueFactory.createTimestampValue();
    		
    		Matcher m = pattern.matcher(time);
    		
    		// Invalid string format, returning the unset TimestampValue Object
    		if(!m.matches()) return value;

    		int year = Integer.valueOf(time.substring(0, CONST_ENDYEAR)); 
    		int month= Integer.valueOf(time.substring(CONST_ENDYEAR,CONST_ENDMONTH)); 
    	    int day = Integer.valueOf(time.substring(CONST_ENDMONTH,CONST_ENDDAY));
    	    int hours = Integer.valueOf(time.substring(CONST_ENDDAY,CONST_ENDHOURS)); 
    	    int min = Integer.valueOf(time.substring(CONST_ENDHOURS,CONST_ENDMINUTES)); 
    	    // The seconds run from index 12 to the end, which the fourteen-digit match limits to
    	    // two digits.
    	    int second = Integer.valueOf(time.substring(CONST_ENDMINUTES));
        
    		Calendar cal = value.getCalendar();
    		// Lenient calendar: out-of-range fields roll over, for example month 13 becomes
    		// January of the next year.
    		cal.set(year, month-1, day, hours, min, second);
    		value.set(cal.getTime());  
    		
    		return value;
		
		}

		/**
		 * The string must be in a form DateValue.set accepts, such as yyyy-MM-dd; the result is
		 * yyyyMMdd.
		 */
		public static String convertDateToSAPDateFormat(String value) {

			// Create a date value from value and call the convertDateToSAPDateFormat
			// to do the conversion

			DateValue date = DataValueFactory.createDateValue();
			date.set(value);
			return convertDateToSAPDateFormat(date);

		}

		/**
		 * A dashed date such as 2020-01-31 is first packed to 20200131; undashed input is used as
		 * is. Six zeros are appended for midnight, and the space separator is swapped for 'T'.
		 */
		public static String convertDateToXSDTimestamp(String value) {
			StringBuilder sb = new StringBuilder();
			
			if(value.contains(STR_MINUS)){
				sb.append(convertDateToSAPDateFormat(value));
			} else {
				sb.append(value);
			}
			
			sb.append(ZERO_TIME);
      
			return convertSAPTimestampToTimestampValue(sb.toString()).getString().replace(" ", "T");
		}

		public static String convertDateFormatToString(DateValue value) {
			String format = "MMM dd, yyyy";
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			return sdf.format(value.getDate());
		}


		
		/**
		 * True only for exactly eight digits; it does not check that the digits form a real
		 * calendar date.
		 */
		public static boolean isDateType(String date) {

			Pattern pattern = Pattern.compile(SAP_RX_DATE_FORMAT);

			Matcher m = pattern.matcher(date);

			return m.matches();

		}
		
		/**
		 * compare sap dates
		 * @param date1
		 * @param date2
		 * @param format
		 * @return
		 * @throws ParseException
		 */
		public static int  compareDates(String date1, String date2, String format) throws ParseException
		{			
			Date sapdate1;
			Date sapdate2;

			SimpleDateFormat df = new SimpleDateFormat(format);

			sapdate1 = df.parse(date1);
			sapdate2 = df.parse(date2);

			if( sapdate1.equals(sapdate2))
			{
				return 0;
			}
			else if( sapdate1.after(sapdate2))
			{
				return 1;
			}
			else
			{
				return(-1);
			}

		}

		
		   /** Compare two dates
	     * @param firstDate    - first date
	     * @param secondDate   - second date
	     */
	    public static int compareDates ( String firstDate, String secondDate )
	    {
	        // Check the size
	        if ( firstDate.length() != DATE_LENGTH && secondDate.length() != DATE_LENGTH)
	            return 0;
	        // A string that is not ten characters long sorts before a well-formed one, and two
	        // malformed strings compare equal.
	        if ( firstDate.length() != DATE_LENGTH )
	            return -1;
	        if ( secondDate.length() != DATE_LENGTH )
	            return 1;
	        // With the dashes removed, yyyy-MM-dd becomes an eight-digit yyyyMMdd integer whose
	        // numeric order matches date order; 2020-01-31 gives 20200131.
	        firstDate = StringUtils.replace( firstDate, STR_MINUS, "");
	        secondDate = StringUtils.replace( secondDate, STR_MINUS, "");
	        // Throws NumberFormatException if anything other than digits is left after the dashes
	        // are removed.
	        int date1 = Integer.parseInt( firstDate);
	        int date2 = Integer.parseInt( secondDate);
	        if ( date1 > date2 )
	            return 1;
	        else if ( date1 < date2 )
	            return -1;
	        else
	            return 0;
	    }
	    
	    
	}

	/**
	 * Utility class for name differentiation.
	 * 
	 * 
	 */
	public static class SNWODPNameUtils {

		public static final String DOUBLE_UNDERBAR = "__";

		/**
		 * remove brackets if necessary
		 * 
		 * @param name
		 * @return
		 */
		public static String removeBrackets(String name) {
			// A leading bracket is always stripped; the trailing one is stripped only if present.
			// "[A]" gives "A", and "[A" gives "A".
			if (name == null)
				return null;

			String nm = name;
			if (name.startsWith("[")) {
				if (name.endsWith("]")) {
					nm = name.substring(1, name.length() - 1);
				} else {
					nm = name.substring(1);
				}
			}
			return nm;
		}

		/**
		 * extract infoobject name from uname
		 * @param name
		 * @return
		 */
		public static String extractInfoObjectName(String name) {
			String nm = name;

			// Everything from the last slash onward is dropped, together with a leading bracket.
			// "[0CALDAY/X" gives "0CALDAY". A trailing bracket stays if there is no slash.
			int end = name.lastIndexOf("/");

			if (name.startsWith("[")) {
				if (end == -1) {
					nm = name.substring(1);
				} else {
					nm = name.substring(1, end );
				}
			} else {
				if (end == -1) {
					nm = name;
				} else {
					nm = name.substring(0, end);
				}
			}

			return nm;

		}

		public static String extractIObjFromNavAttrName(String name) {
			String nm = name;
			// Keeps only the text after the last double underscore; "A__B__C" gives "C". A name
			// without one is returned unchanged.
			int idx = name.lastIndexOf(DOUBLE_UNDERBAR);

			if (-1 != idx) {
				nm = nm.substring(idx + DOUBLE_UNDERBAR.length());
			}

			return nm;
		}

		/**
		 * extract cube name from uname
		 * @param name
		 * @return
		 */
		public static String extractCubeName(String name) {
			String nm = name;

			// Like extractInfoObjectName, but a leading "$" is stripped instead of a bracket.
			// "$CUBE/Q" gives "CUBE".
			int end = name.lastIndexOf("/");

			if (name.startsWith("$")) {
				if (end == -1) {
					nm = name.substring(1);
				} else {
					nm = name.substring(1, end );
				}
			} else {
				if (end == -1) {
					nm = name;
				} else {
					nm = name.substring(0, end);
				}
			}

			return nm;

		}
		/**
		 * make arbitrary dimname under cubename
		 * @param cubeName
		 * @param dimUniqueName
		 * @return
		 */
		public static String makeCubeDimensionName(String cubeName,
				String dimUniqueName) {
			String nm = makeCubeName(cubeName);
			StringBuilder sb = new StringBuilder(nm);
			sb.append(".");
			sb.append(dimUniqueName);

			return sb.toString();
		}

		public static String makeCubeName(String cubeName) {

			String nm = cubeName;

			// Only the leading character is checked, so "[abc" is returned unchanged without a
			// closing bracket.
			if (!nm.startsWith("[")) {
				StringBuffer sb = new StringBuffer("[");
				sb.append(nm);
				sb.append("]");
				nm = sb.toString();
			}

			return nm;
		}

		/**
		 * compose property name as dimname, prefix and dimname without its
		 * leading bracket
		 * @param prefix
		 * @param dimName
		 * @return property unique name in xqe sense
		 */
		public static String makeDimPropertyName(String prefix, String dimName) {
			// dimName is assumed to start with a bracket, and its first character is dropped. With
			// prefix "2" and "[D]", the result is "[D].[2D]".
			StringBuilder sb = new StringBuilder(dimName);
			sb.append(".");
			sb.append("[");
			sb.append(prefix).append(dimName.substring(1));
			return sb.toString();
		}

		/**
		 * acquire key property name from dimUniqueName, 2<Dimension Name>, need
		 * prefixed 'dimension name' for query building
		 * 
		 * @param dimUniqueName
		 * @return
		 */
		public static String getPropertyKeyName(String dimUniqueName) {
			// "[D]" gives "[D].[2D]", using the KEY prefix "2".
			StringBuffer sb = new StringBuffer(dimUniqueName);
			sb.append(".[");
			sb.append(DisplayPropertiesForCaption.KEY.getDimensionPrefix());
			sb.append(removeBrackets(dimUniqueName));
			sb.append("]");
			return sb.toString();
		}
		
		/*
		 * If the cube begins with a $ sign then the catalog should always be
		 * $INFOCUBE. If the cube is fully qualified, and its catalog begins
		 * with a $ then we strip this $ from the catalog.
		 */
		public static void checkCatalogName(IRestrictions restrictions) {
			// A cube restriction starting with "$" forces the catalog to $INFOCUBE. A qualified
			// cube name containing a slash strips a leading "$" from the catalog, which must then
			// be present or a NullPointerException follows.
			String cubeRestriction = (String) restrictions.getValueOf(RestrictionType.CUBE);
      if (cubeRestriction != null) {
				if (cubeRestriction.startsWith("$")) {
					restrictions.replace(RestrictionType.CATALOG, INFOCUBE);
				}
          
				if (cubeRestriction.contains("/") && !cubeRestriction.startsWith("$")) {
					String catalogRestriction = (String) restrictions.getValueOf(RestrictionType.CATALOG);

          if (catalogRestriction.startsWith("$")) {
						restrictions.replace(RestrictionType.CATALOG, catalogRestriction.substring(1));
					}

				}
			}
		}
	}

	public static String getSAPMemberUniqueNameKey(String memberUniqueName) {
		String memberUniqueNameKey = null;
		// Takes the text between the last "].[" and the next "]". "[D].[K]" gives "K", an empty
		// key gives "#", and a name without that separator gives null.
		int iPartTwoStartInx = memberUniqueName.lastIndexOf("].[");
		if (iPartTwoStartInx != -1) {
			iPartTwoStartInx += 3;
			int iPartTwoEndInx = memberUniqueName.indexOf("]", iPartTwoStartInx);
			if (iPartTwoEndInx != -1) {
				memberUniqueNameKey = memberUniqueName.substring(
						iPartTwoStartInx, iPartTwoEndInx);
				if (memberUniqueNameKey == null
						|| memberUniqueNameKey.length() == 0) {
					memberUniqueNameKey = "#";
				}
			}
		}
		return memberUniqueNameKey;
	}

	public static String makeEffectiveKeyDateRange(String date1, String date2) {
		// Dashes are removed from both dates and joined with a single dash; "2020-01-01" and
		// "2020-12-31" give "20200101-20201231".
		StringBuilder sb = new StringBuilder(StringUtils.replace(date1, "-", ""));
		sb.append("-").append(StringUtils.replace(date2, "-", ""));
		return sb.toString();
	}

	/**
	 * Each operator sets its own bit, so the set maps to a bitmask; CHILDREN and SELF give 0x09.
	 * An empty set gives 0, and any other operator throws.
	 */
	public static int convertTreeOperatorEnumSetToInt(
			EnumSet<TreeOperatorEnum> treeOpSet) {
		int answer = 0;

		// loop through the treeop set and accumulate the numeric value
		for (TreeOperatorEnum treeOp : treeOpSet) {
			switch (treeOp) {
			case CHILDREN:
				answer |= 0x01;
				break;
			case SIBLINGS:
				answer |= 0x02;
				break;
			case PARENT:
				answer |= 0x04;
				break;
			case SELF:
				answer |= 0x08;
				break;
			case DESCENDANTS:
				answer |= 0x10;
				break;
			case ANCESTORS:
				answer |= 0x20;
				break;
			default:
				throw new IllegalArgumentException(
						"Unsupported tree operator value: " + treeOp);
			}
		}

		return answer;
	}

	public static boolean isTreeOpcontainsSelf(EnumSet<TreeOperatorEnum> treeOpSet) {
		// A null set is treated as not containing SELF.
		if (null != treeOpSet) {
			for (TreeOperatorEnum treeOp : treeOpSet) {
				switch (treeOp) {
				case SELF:
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * definition of display properties in caption.
	 * 
	 * 
	 */
	public enum DisplayPropertiesForCaption {
		/**
		 * The second value is the prefix put in front of a dimension name to form its property
		 * name; KEY uses "2".
		 */
		NAME("NAME", "1"), KEY("KEY", "2"), LONGNAME("LONG NAME", "4"), MEDIUMNAME(
				"MEDIUM NAME", "5"), DESCRIPTION("DESCRIPTION", "6"), CAPTION(
				"CAPTION", "7");

		private final String propertyName;
		private final String dimPrefix;

		DisplayPropertiesForCaption(String thePropertyName, String theDimPrefix) {
			this.propertyName = thePropertyName;
			this.dimPrefix = theDimPrefix;
		}

		public String getDimensionPrefix() {
			return dimPrefix;
		}

		public String getPropertyName() {
			return propertyName;
		}

		public static String getPrefixPropertyName(String propertyName) {
			for (DisplayPropertiesForCaption e : DisplayPropertiesForCaption.values()) {
				if (e.getPropertyName().equals(propertyName)) {
					return e.getDimensionPrefix();
				}
			}
			// An unknown property name falls back to the CAPTION prefix "7".
			return CAPTION.getDimensionPrefix();
		}

		public static DisplayPropertiesForCaption getDisplayProperty(
				String propertyName) {
			for (DisplayPropertiesForCaption e : DisplayPropertiesForCaption.values()) {
				if (e.getPropertyName().equals(propertyName)) {
					return e;
				}
			}
			// An unknown name falls back to CAPTION rather than null.
			return CAPTION;
		}
	}
	
	/**
	 * SAP Data Type utilities
	 */
	public static class SAPNWTypeUtils {

		public static final String STR_TO = " to: ";
		
		/**
		 * Converts a SNW Measure Data Type to a XQE IDataType Object
		 * @param sapDataType
		 * @return
		 */
		public static IDataType sapMeasureDataTypeToXQEDataType(
				String sapDataType) {
			// Every numeric SAP type maps to double here, whatever its width. An unknown code maps
			// to the variant type, and a null code throws.
			IDataType type = null;

			if (sapDataType.equals("INT1") ||		//INT(1)
				sapDataType.equals("INT2") ||		//INT(2)
				sapDataType.equals("INT4") ||       // INT(4)
				sapDataType.equals("PREC") || 			//Precision (Number stored with actual length)
				sapDataType.equals("QUAN") || 		//Quantity field (stored as CHAR)
				sapDataType.equals("CURR") || 		//Currency field (stored as DEC, points to key)
				sapDataType.equals("DEC") || 			//Packed number in Division..
				sapDataType.equals("FLTP")) {				//Floating point number (Double Precision)

				type = DataTypeFactory.getDoubleType();
			} else if (sapDataType.equals("STRG") ||  //String (variable length)
							sapDataType.equals("UNIT") ||  //Unit field (stored as CHAR, points to T006)
							sapDataType.equals("ACCP") || //Posting period YYYYMM
							sapDataType.equals("CHAR") || //Character string (text, numbers that are not to be used in calculations)
							sapDataType.equals("CLNT") || //Client ( 3 characters)
							sapDataType.equals("CUKY") || //Currency key (stored as CHAR, points to TCURC)
							sapDataType.equals("RAW")  || //Uninterpreted sequence of bytes (hex dump for display)
							sapDataType.equals("RSTR") || //RAW String compressed an intab up to fixed limit, trailing blanks minimized
							sapDataType.equals("LANG") || //Language key (one byte)
							sapDataType.equals("LCHR") || //Long Character (TEXT and SOURCECODE fields used in support packages)
							sapDataType.equals("LRAW") || //Long raw, no conversion (used in support packages)
							sapDataType.equals("NUMC")) { //Character string that can only contain numeric characters (digits)

							type = DataTypeFactory.getStringType();
			} else if (sapDataType.equals("DATS"))	{ //Date (YYYYMMDD), date is always 8 bytes

							type = DataTypeFactory.getDateType();
			} else if (sapDataType.equals("TIMS")) { //Time

							type = DataTypeFactory.getTimeType();
			} else {

				// Default
        type = DataTypeFactory.getVariantType();
			}
			
			if (SNWODPLog.isOn("DataQuery", LogLevel.TRACE)) {
        SNWODPLog.getLogger("DataQuery").log(LogLevel.TRACE,
            "Converting SAP Measure DataType: " + sapDataType + STR_TO + type.getTypeName());
      }
			return type;
		}

		/**
		 * Converts a SNW Property Data Type to a XQE IDataType Object
		 * @param sapDataType
		 * @return
		 */
		public static IDataType sapPropertyDataTypeToXQEDataType(
				String sapDataType, int precision, int scale) {
			IDataType type = null;

			if (sapDataType.equals("INT1") || //INT(1)
					sapDataType.equals("INT2") ||    // INT(2)
					sapDataType.equals("PREC")) { 		 //Precision (Number stored with actual length)
				
				// For properties, integer widths keep the precision and scale passed in, and both
				// date and time map to timestamp.
				type = DataTypeFactory.getIntegerType(precision, scale);
				
			} else if (sapDataType.equals("INT4") ||  //INT(4)
							sapDataType.equals("QUAN")) {		//Quantity field (stored as CHAR)

				type = DataTypeFactory.getLongType(precision, scale);

			} else if (sapDataType.equals("CURR") || //Currency field (stored as DEC, points to key)
							sapDataType.equals("DEC") || //Packed number in Division..
							sapDataType.equals("FLTP")) {//Floating point number (Double Precision)
				type = DataTypeFactory.getDoubleType();
			} else if (sapDataType.equals("STRG") || 	//String (variable length)
							sapDataType.equals("UNIT") || 	//Unit field (stored as CHAR, points to T006)
							sapDataType.equals("ACCP") || 	//Posting period YYYYMM
							sapDataType.equals("CHAR") || 	//Character string (text, numbers that are not to be used in calculations)
							sapDataType.equals("CLNT") ||  //Client ( 3 characters)
							sapDataType.equals("CUKY") || 	//Curreny key (stored as CHAR, points to TCURC)
							sapDataType.equals("LANG") || 	//Language key (one byte)
							sapDataType.equals("LCHR") || 	//Long Character (TEXT and SOURCECODE fields used in support packages)
							sapDataType.equals("LRAW")	||	//Long raw, no conversion (used in support packages)
							sapDataType.equals("NUMC") ||  	//Character string that can only contain numeric characters (digits)
							sapDataType.equals("RAW")  ||		//Uninterpreted sequence of bytes (hex dump for display)
							sapDataType.equals("RSTR"))	{		//RAW String compressed an intab up to fixed limit, trailing blanks minimized

				type = DataTypeFactory.getStringType();
			} else if (sapDataType.equals("DATS") || //Date (YYYYMMDD), date is always 8 bytes
							sapDataType.equals("TIMS")) { //Time

				type = DataTypeFactory.getTimestampType();

			} else {                      							// Default

        type =  DataTypeFactory.getVariantType();

			}
			
			if (SNWODPLog.isOn("DataQuery", LogLevel.TRACE)) {
        SNWODPLog.getLogger("DataQuery").log(LogLevel.TRACE,
            "Converting SAP Property DataType: " + sapDataType + STR_TO + type.getTypeName());
      }
			return type;
		}

		/**
		 * Converts a SNW Variable Data Type to a XQE IDataType Object
		 * @param sapDataType
		 * @return
		 */
		public static IDataType sapVariableDataTypeToXQEDataType(
				String sapDataType, boolean isDateType) {
			IDataType type = null;

			if (sapDataType.equals("INT1") || //INT(1)
							sapDataType.equals("INT2") ||    // INT(2)
							sapDataType.equals("PREC")) { 			//Precision (Number stored with actual length)

				type = DataTypeFactory.getIntegerType();

			} else if (sapDataType.equals("INT4") ||  //INT(4)
							sapDataType.equals("QUAN")) {		//Quantity field (stored as CHAR)

				type = DataTypeFactory.getLongType();

			} else if (sapDataType.equals("CURR") || //Currency field (stored as DEC, points to key)
							sapDataType.equals("DEC") || //Packed number in Division..
							sapDataType.equals("FLTP")) { //Floating point number (Double Precision)

				type = DataTypeFactory.getDoubleType();

			} else if (sapDataType.equals("STRG") || //String (variable length)
							sapDataType.equals("UNIT") || //Unit field (stored as CHAR, points to T006)
							sapDataType.equals("ACCP") || //Postin period YYYYMM
							sapDataType.equals("CLNT") || //Client ( 3 characters)
							sapDataType.equals("CUKY") || //Currency key (stored as CHAR, points to TCURC)
							sapDataType.equals("LANG") || //Language key (one byte)
							sapDataType.equals("LCHR") || //Long Character (TEXT and SOURCECODE fields used in support packages)
							sapDataType.equals("LRAW")	|| //Long raw, no conversion (used in support packages)
							sapDataType.equals("NUMC") ||  //Character string that can only contain numeric characters (digits)
							sapDataType.equals("RAW")  || //Uninterpreted sequence of bytes (hex dump for display)
							sapDataType.equals("RSTR"))	{ //RAW String compressed an intab up to fixed limit, trailing blanks minimized

				type = DataTypeFactory.getStringType();

			} else if (sapDataType.equals("CHAR")) { 		//Character string (text, numbers not to be used in calculations)
							if (isDateType) {
								type = DataTypeFactory.getDateType();
							} else {
								type = DataTypeFactory.getStringType();
							}

			} else if (sapDataType.equals("DATS") || //Date (YYYYMMDD), date is always 8 bytes
							sapDataType.equals("TIMS")) { //Time

				type = DataTypeFactory.getTimestampType();

			} else {

        type = DataTypeFactory.getVariantType();

			}

			if (SNWODPLog.isOn("DataQuery", LogLevel.TRACE)) {
        SNWODPLog.getLogger("DataQuery").log(LogLevel.TRACE,
            "Converting SAP Variable DataType: " + sapDataType + STR_TO + type.getTypeName());
      }
			return type;
		}


		/**
		 * Unlisted codes, and code 0, map to UNKNOWN; 127 maps to CALC.
		 */
		public static AggregateTypeEnum convertSAPAggregateType(int sapAggType) {
			AggregateTypeEnum convertedAggType = AggregateTypeEnum.UNKNOWN;

			switch (sapAggType) {
			case SNWODPConstants.AggregateTypes.UNKNOWN:
				convertedAggType = AggregateTypeEnum.UNKNOWN;
				break;
			case SNWODPConstants.AggregateTypes.SUM:
				convertedAggType = AggregateTypeEnum.SUM;
				break;
			case SNWODPConstants.AggregateTypes.COUNT:
				convertedAggType = AggregateTypeEnum.COUNT;
				break;
			case SNWODPConstants.AggregateTypes.MIN:
				convertedAggType = AggregateTypeEnum.MIN;
				break;
			case SNWODPConstants.AggregateTypes.MAX:
				convertedAggType = AggregateTypeEnum.MAX;
				break;
			case SNWODPConstants.AggregateTypes.AVG:
				convertedAggType = AggregateTypeEnum.AVG;
				break;
			case SNWODPConstants.AggregateTypes.VAR:
				convertedAggType = AggregateTypeEnum.VAR;
				break;
			case SNWODPConstants.AggregateTypes.STDDEV:
				convertedAggType = AggregateTypeEnum.STDDEV;
				break;
			case SNWODPConstants.AggregateTypes.AVG_NON_ZERO:
				convertedAggType = AggregateTypeEnum.AVG_NON_ZERO;
				break;
			case SNWODPConstants.AggregateTypes.AVG_CALENDAR_DAYS:
				convertedAggType = AggregateTypeEnum.AVG_CALENDAR_DAYS;
				break;
			case SNWODPConstants.AggregateTypes.AVG_PERIOD:
				convertedAggType = AggregateTypeEnum.AVG_PERIOD;
				break;
			case SNWODPConstants.AggregateTypes.COUNT_NON_ZERO:
				convertedAggType = AggregateTypeEnum.COUNT_NON_ZERO;
				break;
			case SNWODPConstants.AggregateTypes.FIRST:
				convertedAggType = AggregateTypeEnum.FIRST;
				break;
			case SNWODPConstants.AggregateTypes.LAST:
				convertedAggType = AggregateTypeEnum.LAST;
				break;
			case SNWODPConstants.AggregateTypes.CALC:
				convertedAggType = AggregateTypeEnum.CALC;
				break;
			default:
				convertedAggType = AggregateTypeEnum.UNKNOWN;
				break;
			}
			return convertedAggType;
		}

	}

}
