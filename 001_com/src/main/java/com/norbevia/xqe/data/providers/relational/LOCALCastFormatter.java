package com.norbevia.xqe.data.providers.relational;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.TimeType;
import com.norbevia.xqe.data.types.TimestampType;

import java.time.LocalDate;
import java.time.Year;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.UnsupportedTemporalTypeException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Singleton created eagerly at class load. Both maps are filled once in the constructor and only
 * read afterwards, so configuration changes are not picked up after load.
 */
public final class LOCALCastFormatter{
    
	
    /**
     * Constants
     */
    public static final String PLUS_SIGN_STR                = "+";
    public static final String MINUS_SIGN_STR               = "-";
    public static final String HYPHEN_STR                   = "-";
    public static final String COLON_STR                    = ":";
    public static final String DOT_STR                      = ".";
    public static final String SPACE_STR                    = " ";
    public static final String EMPTY_STR                    = "";
    public static final char LEFT_PARENTHESIS               = '(';
    public static final char RIGHT_PARENTHESIS              = ')';

    public static final String M_STR					    = "M";
    public static final String K_STR					    = "K";
    public static final String T_STR					    = "T";
    public static final String Z_STR					    = "Z";
    public static final String TWELVE_STR					= "12";
    public static final String TWENTY_FOUR_STR				= "24";

    public static final String FOUR_DIGITS_PADDED_FORMAT_STR    = "%04d";
    public static final String TWO_DIGITS_PADDED_FORMAT_STR     = "%02d";
    public static final String NINE_DIGITS_PADDED_FORMAT_STR    = "%09d";

    public static final String TZ_HOUR_MINUTE_SEQ			= "TZH:TZM";
    public static final String TZ_HOUR_SEQ			        = "TZH";

    public static final int THREE                 			= 3;
    public static final int FIVE                  			= 5;
    public static final int NINE                  			= 9;

    public static final long HOUR_IN_SECONDS            	= 3600;
    public static final long MINUTE_IN_SECONDS          	= 60;
    public static final int HOURS_TO_NOON                   = 12;
    
    public enum FormatterAccessorKeys {
    	
    	DELIMITER_KEY                          ("delimiter"),
    	YEAR_KEY                               ("year"),
    	MONTH_NUMBER_OF_YEAR_KEY               ("month_number_of_year"),
    	DAY_NUMBER_OF_MONTH_KEY                ("day_number_of_month"),
    	DAY_NUMBER_OF_YEAR_KEY                 ("day_number_of_year"),

    	TWELVE_HOUR_CLOCK_KEY                  ("twelve_hour_clock"),
    	TWENTY_FOUR_HOUR_CLOCK_KEY             ("twenty_four_hour_clock"),
    	AM_PM_KEY                              ("am_pm"),
    	MINUTES_OF_HOUR_KEY                    ("minutes_of_hour"),
    	SECONDS_OF_MINUTE_KEY                  ("seconds_of_minute"),
    	SECONDS_PAST_MIDNIGHT_KEY              ("seconds_past_midnight"),
    	FRACTIONAL_SECONDS_KEY                 ("fractional_seconds"),
    	TIME_ZONE_HOUR_KEY                     ("time_zone_hour"),
    	TIME_ZONE_MINUTE_KEY                   ("time_zone_minute"),
    	
    	STRING_TO_DATE_KEY                     ("string_to_date"),
    	STRING_TO_TIME_KEY                     ("string_to_time"),
    	STRING_TO_TIME_WITH_TIME_ZONE_KEY      ("string_to_time_with_time_zone"),
    	STRING_TO_TIMESTAMP_KEY                ("string_to_timestamp"),
    	STRING_TO_TIMESTAMP_WITH_TIME_ZONE_KEY ("string_to_timestamp_with_time_zone");
    	
    	private String value;
    	
    	private FormatterAccessorKeys(String key)
    	{
    		value = key;
    	}
    	
    	public String getValue()
    	{
    		return value;
    	}
    	
    };
    
    /**
     * Each key is read from SQLCapabilities as "formatters.<key>", with an empty string when
     * unset. The resulting values are the raw regex fragments that the pattern entries below refer
     * to by name.
     */
    private static final FormatterAccessorKeys[] FORMATTING_BUILDING_BLOCKS = {
    	FormatterAccessorKeys.DELIMITER_KEY,
    	FormatterAccessorKeys.YEAR_KEY,
    	FormatterAccessorKeys.MONTH_NUMBER_OF_YEAR_KEY,
    	FormatterAccessorKeys.DAY_NUMBER_OF_MONTH_KEY,
    	FormatterAccessorKeys.DAY_NUMBER_OF_YEAR_KEY,
    	FormatterAccessorKeys.TWELVE_HOUR_CLOCK_KEY,
    	FormatterAccessorKeys.TWENTY_FOUR_HOUR_CLOCK_KEY,
    	FormatterAccessorKeys.AM_PM_KEY,
    	FormatterAccessorKeys.MINUTES_OF_HOUR_KEY,
    	FormatterAccessorKeys.SECONDS_OF_MINUTE_KEY,
    	FormatterAccessorKeys.SECONDS_PAST_MIDNIGHT_KEY,
    	FormatterAccessorKeys.FRACTIONAL_SECONDS_KEY,
    	FormatterAccessorKeys.TIME_ZONE_HOUR_KEY,
    	FormatterAccessorKeys.TIME_ZONE_MINUTE_KEY
    };

    /**
     * Order matters. Each compiled pattern is stored back into buildingBlocks under its own key. A
     * later entry, such as a timestamp pattern, can then name an earlier one, such as
     * string_to_date, but not the other way round.
     */
    private static final FormatterAccessorKeys[] FORMATTING_PATTERN_BLOCKS = {
    	FormatterAccessorKeys.STRING_TO_DATE_KEY,
    	FormatterAccessorKeys.STRING_TO_TIME_KEY,
    	FormatterAccessorKeys.STRING_TO_TIME_WITH_TIME_ZONE_KEY,
    	FormatterAccessorKeys.STRING_TO_TIMESTAMP_KEY,
    	FormatterAccessorKeys.STRING_TO_TIMESTAMP_WITH_TIME_ZONE_KEY
    };

	/**
     * Class variables
     */
	private static LOCALCastFormatter instance = new LOCALCastFormatter();
    
    public static final String TIME_TYPE_STR                = "time";
    public static final String TIMESTAMP_TYPE_STR           = "timestamp";
    public static final String FORMATTERS_KEY               = "formatters";
    public static final String AM_STR                       = "AM";
    public static final String PM_STR                   	= "PM";

    private static final String[] AM_POSSIBLE_VALUES 		= {"A.M.", "a.m.", "A.m.", "a.M.", "am", "Am", "aM"};
    private static final String[] PM_POSSIBLE_VALUES 		= {"P.M.", "p.m.", "P.m.", "p.M.", "pm", "Pm", "pM"};

    private static final ChronoField[] DATE_PERMITTED_CHRONO_ACCESSORS = {ChronoField.YEAR_OF_ERA, ChronoField.MONTH_OF_YEAR, 
    																	  ChronoField.DAY_OF_MONTH, ChronoField.DAY_OF_YEAR};
    
    private static final ChronoField[] TIME_PERMITTED_CHRONO_ACCESSORS = {ChronoField.HOUR_OF_DAY, ChronoField.HOUR_OF_AMPM, 
    																	  ChronoField.MINUTE_OF_HOUR, ChronoField.SECOND_OF_MINUTE, 
    																	  ChronoField.NANO_OF_SECOND, ChronoField.AMPM_OF_DAY, 
    																	  ChronoField.MILLI_OF_DAY};

    private final HashMap<String, String> buildingBlocks     = new HashMap<String, String>();
    private final HashMap<String, Pattern> formattingPatterns       = new HashMap<String, Pattern>();

    /**
     * Private constructor for this singleton class.
     * Has the responsibility to initialize the private properties.
     */
    private LOCALCastFormatter(){
      initialize();
    }
    
    /**
     * Initialize formatting parts and formatting patterns.
     */
    private void initialize() {

      SQLCapabilities sqlCapabilities = SQLCapabilities.getInstance();
      String patternValue = null;
      Pattern p;

      // Progressively initialize the formatting building blocks
      for (FormatterAccessorKeys formatAK: FORMATTING_BUILDING_BLOCKS) {
    	// A missing setting yields an empty fragment. Any reference to it is then replaced by
    	// nothing, and the surrounding pattern still compiles.
    	buildingBlocks.put(formatAK.getValue(), sqlCapabilities.getStringValue(FORMATTERS_KEY + "." + formatAK.getValue(), EMPTY_STR));
      }

      // Progressively resolve the formatting building blocks from each pattern and build the final formatting pattern afterwards.
      for (FormatterAccessorKeys formatAK: FORMATTING_PATTERN_BLOCKS) {

    	patternValue = sqlCapabilities.getStringValue(FORMATTERS_KEY + "." + formatAK.getValue(), EMPTY_STR);
    	// Spaces are removed before anything else. Configured patterns may therefore be written
    	// with spaces for readability, but they can never match a literal space.
    	patternValue = patternValue.replaceAll(SPACE_STR, EMPTY_STR);
    	// Orders names longest first, so a name that contains a shorter one (for example a name
    	// that ends in "year") is replaced before the shorter one could rewrite part of it. Equal
    	// lengths fall back to natural order; that way two different names of the same length stay
    	// distinct entries in the TreeSet.
    	TreeSet<String> constructs = new TreeSet<String>(new Comparator<String>(){
			@Override
			public int compare(String o1, String o2) {
				if (o1.length() > o2.length()) {
					return -1;
				} else if (o1.length() == o2.length()) {
					return o1.compareTo(o2);
				} else {
					return 1;
				}
			}
    	});
    	
    	// Collects every "(name)" reference in the pattern. Parenthesised regex groups are picked
    	// up too; they simply find no building block and are left as they are.
    	for (int offset = 0; offset < patternValue.length(); offset = offset + 1) {
    		String construct;
    		int startIndx = patternValue.indexOf(LEFT_PARENTHESIS, offset);
    		int endIndx = patternValue.indexOf(RIGHT_PARENTHESIS, startIndx + 1);
    		if (startIndx == -1 || endIndx == -1) {
    			break;
    		}	
    		
    		boolean startIndxChanged = false;
    		
    		// Check for inner constructs
    		do {
	    		int nextLeftParenthesisIndx = patternValue.indexOf(LEFT_PARENTHESIS, startIndx + 1);
	    		if (nextLeftParenthesisIndx != -1 && nextLeftParenthesisIndx < endIndx) {
	    			startIndxChanged = true;
	    			startIndx = nextLeftParenthesisIndx;
	    		} else {
	    			startIndxChanged = false;
	    		}
    		} while (startIndxChanged);
    		
    		construct = patternValue.substring(startIndx + 1, endIndx);
    		constructs.add(construct);
    		// Resumes the scan just after the ')' because the loop adds one. Text between an outer
    		// '(' and this ')' is not scanned again.
    		offset = endIndx;
    	}
    	
    	String constructReplacement = null;
    	for (String construct: constructs) {
    		// Names with no building block are kept literally. replaceAll treats the name as a
    		// regex and the replacement as a replacement string, so '$' or '\' in a building block
    		// carry their regex meaning.
    		constructReplacement = buildingBlocks.get(construct);
    		if (constructReplacement != null) {
	    		// Replace all the specified patterns
	    		patternValue = patternValue.replaceAll(construct, constructReplacement);
    		}
    	}
    	
    	// Create the regular expression pattern for the current pattern
        p = Pattern.compile(patternValue);
        
        // Update the building blocks
        buildingBlocks.put(formatAK.getValue(), patternValue);
        formattingPatterns.put(formatAK.getValue(), p);
      }
    }

    /**
     * Retrieves the one instance of the LOCALCastFormatter singleton.
     * @return LOCALCastFormatter
     */
    public static LOCALCastFormatter getInstance(){
      return instance;
    }

    /**
     * Used to validate a given input against the list of pre-defined potential formatting patterns.
     * @param inputPattern - The given formatting pattern
     * @return true - if the given formatting pattern is identified by any of the in-created patterns. 
     * Otherwise, returns false.
     */
    public boolean validatePattern(String inputPattern) {
      
      boolean success = false;
      
      for (Pattern patternFormatValidator: formattingPatterns.values()) {
        Matcher matcher = patternFormatValidator.matcher(inputPattern);
        try{ 
	    	success = matcher.matches();
	        if (success) {
	          return success;
	        }
        }
        catch(IllegalStateException e) {
          success = false;
        }
      }
      
      return success;
    }

    /**
     * Parse the given SQL format pattern into a corresponding DateTimeFormatter.
     * @param sqlPattern - The string representation of the SQL pattern.
     * @param accessors - An empty list which receives the fields the pattern refers to.
     * @return - The corresponding DateTimeFormatter for this SQL pattern.
     */
    public DateTimeFormatter getJavaPatternFromSQLPattern(String sqlPattern, List<ChronoField> accessors){

    	int numOfParsedChars = 1;
    	sqlPattern = sqlPattern.trim();
   
    	DateTimeFormatterBuilder dtfBuilder;
    	
    	if (!validatePattern(sqlPattern)){
    		throw new IllegalArgumentException("Invalid sql pattern detected: \"" + sqlPattern + "\"");
    	}
		if (accessors == null || !accessors.isEmpty()){
			throw new IllegalArgumentException("Accessors array should be empty.");
		}
		
		dtfBuilder = new DateTimeFormatterBuilder();
		
		// Each case sets numOfParsedChars to the number of characters it consumed. Any character
		// not recognised as a token becomes a literal.
		for (int offset = 0;offset < sqlPattern.length(); offset = offset + numOfParsedChars) {
			
			numOfParsedChars = 1;
			char currentChar = sqlPattern.charAt(offset);
			switch (currentChar){
			case 'R':
			case 'Y':
				// Any run of Y or R maps to a single "y". "YYYY" and "YY" are therefore parsed the
				// same way, with a variable width.
				for (;offset + numOfParsedChars < sqlPattern.length() && sqlPattern.charAt(offset + numOfParsedChars) == currentChar; numOfParsedChars++);
				dtfBuilder.appendPattern("y");
				accessors.add(ChronoField.YEAR_OF_ERA);
	            break;
			case 'M':
				// "MM" is month and "MI" is minutes; a lone "M" falls back to month.
				if (offset + numOfParsedChars < sqlPattern.length() && sqlPattern.charAt(offset + numOfParsedChars) == currentChar){
					dtfBuilder.appendPattern("M");
					accessors.add(ChronoField.MONTH_OF_YEAR);
					numOfParsedChars++;
				}else if (offset + numOfParsedChars < sqlPattern.length() && sqlPattern.charAt(offset + numOfParsedChars) == 'I'){
					dtfBuilder.appendPattern("m");
					accessors.add(ChronoField.MINUTE_OF_HOUR);
					numOfParsedChars++;
				}else{
					dtfBuilder.appendPattern("M");
					accessors.add(ChronoField.MONTH_OF_YEAR);
				}
	            break;
			case 'D':
				for (;offset + numOfParsedChars < sqlPattern.length() && sqlPattern.charAt(offset + numOfParsedChars) == currentChar; numOfParsedChars++);
				// Exactly three D's means day of year ("DDD"); any other run length means day of
				// month.
				if (numOfParsedChars == THREE){
					dtfBuilder.appendPattern("D");
					accessors.add(ChronoField.DAY_OF_YEAR);
				}else{
					dtfBuilder.appendPattern("d");
					accessors.add(ChronoField.DAY_OF_MONTH);
				}
	            break;
			case 'H':
				for (;offset + numOfParsedChars < sqlPattern.length() && sqlPattern.charAt(offset + numOfParsedChars) == 'H'; numOfParsedChars++);
				// "HH12" and "HH24" choose the 12- or 24-hour clock. Plain "HH" defaults to the
				// 12-hour field, which needs an AM/PM marker to give afternoon hours.
				if (offset + numOfParsedChars + 1 < sqlPattern.length()){
					if (sqlPattern.substring(offset + numOfParsedChars, offset + numOfParsedChars + 2).equals(TWELVE_STR)){
						dtfBuilder.appendPattern("h");
						accessors.add(ChronoField.HOUR_OF_AMPM);
						numOfParsedChars = numOfParsedChars + 2;
					}else if (sqlPattern.substring(offset + numOfParsedChars, offset + numOfParsedChars + 2).equals(TWENTY_FOUR_STR)){
						dtfBuilder.appendPattern("H");
						accessors.add(ChronoField.HOUR_OF_DAY);
						numOfParsedChars = numOfParsedChars + 2;
					}else{
						dtfBuilder.appendPattern("h");
						accessors.add(ChronoField.HOUR_OF_AMPM);
					}
				}else{
					dtfBuilder.appendPattern("h");
					accessors.add(ChronoField.HOUR_OF_AMPM);
				}
	            break;
			case 'A':
			case 'P':
			case 'a':
			case 'p':
				// Swallows the rest of an AM/PM marker such as "A.M." or "am", so the whole marker
				// becomes one "a" field.
				for (;offset + numOfParsedChars < sqlPattern.length() && 
						(sqlPattern.charAt(offset + numOfParsedChars) == '.' || 
						 sqlPattern.charAt(offset + numOfParsedChars) == 'M' ||
						 sqlPattern.charAt(offset + numOfParsedChars) == 'm'); numOfParsedChars++);
	          	dtfBuilder.appendPattern("a");
	          	accessors.add(ChronoField.AMPM_OF_DAY);
	            break;
			case 'S':
				for (;offset + numOfParsedChars < sqlPattern.length() && sqlPattern.charAt(offset + numOfParsedChars) == currentChar; numOfParsedChars++);
				// Exactly five S's ("SSSSS") stands for seconds past midnight and maps to the
				// milli-of-day field. Any other run is seconds of minute.
				if (numOfParsedChars == FIVE){
					dtfBuilder.appendPattern("A");
					accessors.add(ChronoField.MILLI_OF_DAY);
				}else{
					dtfBuilder.appendPattern("s");
					accessors.add(ChronoField.SECOND_OF_MINUTE);
				}
	            break;
			case 'F':
				// Consumes the 'F' plus the two characters after it, for example "FF9". Input
				// fractions of 1 to 9 digits are accepted without a decimal point.
				numOfParsedChars = numOfParsedChars + 2;
				dtfBuilder.appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, false);
				accessors.add(ChronoField.NANO_OF_SECOND);
				break;
			case 'T':
				boolean noMatch = true;
				String str;
				// "TZH:TZM" is tried before "TZH" so the longer form wins. A 'T' that starts
				// neither is kept as a literal, as in an ISO "T" separator.
				if (noMatch && offset + TZ_HOUR_MINUTE_SEQ.length() - 1 < sqlPattern.length()){
					str = sqlPattern.substring(offset, offset + TZ_HOUR_MINUTE_SEQ.length());
					if (str.equals(TZ_HOUR_MINUTE_SEQ)){
						// An empty no-offset text means the offset must be present in the input.
						// Either form yields OFFSET_SECONDS.
						dtfBuilder.appendOffset("+HH:MM", "");
						accessors.add(ChronoField.OFFSET_SECONDS);
						numOfParsedChars = TZ_HOUR_MINUTE_SEQ.length();
						noMatch = false;
					}
				}
				if (noMatch && offset + TZ_HOUR_SEQ.length() - 1 < sqlPattern.length()){
					str = sqlPattern.substring(offset, offset + TZ_HOUR_SEQ.length());
					if (str.equals(TZ_HOUR_SEQ)){
						dtfBuilder.appendOffset("+HH", "");
						accessors.add(ChronoField.OFFSET_SECONDS);
						numOfParsedChars = TZ_HOUR_SEQ.length();
						noMatch = false;
					}
				}
				if (noMatch){
					dtfBuilder.appendLiteral(currentChar);
				}
	            break;
			default: 
				dtfBuilder.appendLiteral(currentChar);
	            break;
			}
		}
		return dtfBuilder.toFormatter(Locale.US);
    }
    
    /**
     * Convert the given input to the ISO standard format.
     * @param inputValue - The input that needs to be converted to the ISO standard format.
     * @param targetType - The data type into which the {@code inputValue} gets converted. 
     * 					   The only allowed target types are {@code date, time, time_tz, timestamp, timestamp_tz}.
     * @param accessors - The list of accessors which is supposed to store information about the parsed input date.
     * @param dtf - The date time formatter.
     * @return The ISO string representation of the data type associated with the given {@code inputValue}.
     */
	public String convertToISOStandardFormat(String inputValue, IDataType targetType, List<ChronoField> accessors, DateTimeFormatter dtf){
		
		if (!targetType.isDatetime()){
			throw new IllegalArgumentException("Only the following target types are allowed: date, time, time_tz, timestamp, timestamp_tz");
		}
		
		String result;
		TemporalAccessor ta;
		boolean cleansed = false;
		
		// Cleanse the input
		inputValue = inputValue.trim();
		
		// Only the first marker variant found is rewritten, and AM is tried before PM. Once a
		// replacement is made, the PM variants are not checked. "p.m." becomes "PM" to suit the
		// "a" field in Locale.US.
		for (int i = 0; !cleansed && i < AM_POSSIBLE_VALUES.length; i++){
			if (inputValue.contains(AM_POSSIBLE_VALUES[i])){
				inputValue = inputValue.replace(AM_POSSIBLE_VALUES[i], AM_STR);
				cleansed = true;
			}
		}

		for (int i = 0; !cleansed && i < PM_POSSIBLE_VALUES.length; i++){
			if (inputValue.contains(PM_POSSIBLE_VALUES[i])){
				inputValue = inputValue.replace(PM_POSSIBLE_VALUES[i], PM_STR);
				cleansed = true;
			}
		}
		
		// Parse for date information
		ta = dtf.parse(inputValue);
		
		if (targetType.isDate()){
			result = getISOStandardDateRepresentation(ta, accessors);
		}else if (targetType.isTime()){
			// The type name separates plain time from time with zone: "time" is the only name
			// without a zone. The same holds for "timestamp" below.
			if (((TimeType)targetType).getTypeName().equals(TIME_TYPE_STR)){
				result = getISOStandardTimeRepresentation(ta, accessors);
			}else{
				result = getISOStandardTimeTZRepresentation(ta, accessors);
			}
		}else{
			if (((TimestampType)targetType).getTypeName().equals(TIMESTAMP_TYPE_STR)){
				result = getISOStandardTimestampRepresentation(ta, accessors);
			}else{
				result = getISOStandardTimestampTZRepresentation(ta, accessors);
			}
		}
			
		return result;
	}
	
	/**
	 * Extract from the given {@code ta} the date information.
	 * @param ta - The temporal accessor from where the date information is being retrieved.
	 * @param accessors - The list in which we keep the temporal field accessors.
	 * @return The string representation of the parsed date in ISO format.
	 */
	private String getISOStandardDateRepresentation(TemporalAccessor ta, List<ChronoField> accessors){
		
		StringBuilder sb = new StringBuilder();
		LocalDate localDate = LocalDate.now();
		int yearOfEra;
		int monthOfYear, dayOfMonth, dayOfYear;
		
		if (accessors.contains(ChronoField.DAY_OF_YEAR)){
			dayOfYear = ta.get(ChronoField.DAY_OF_YEAR);
			yearOfEra = accessors.contains(ChronoField.YEAR_OF_ERA) ? ta.get(ChronoField.YEAR) : localDate.getYear();
			sb.append(Year.of(yearOfEra).atDay(dayOfYear).toString());
		}else{
			for (int i = 0; i < DATE_PERMITTED_CHRONO_ACCESSORS.length; i++){
				switch (DATE_PERMITTED_CHRONO_ACCESSORS[i]){
				case YEAR_OF_ERA:
					// We get the actual year 
					yearOfEra = localDate.getYear();
					if (!accessors.contains(ChronoField.YEAR_OF_ERA)){
						// Keep the actual year as default value
					}else{
						try{
							yearOfEra = ta.get(ChronoField.YEAR_OF_ERA);
						}catch(UnsupportedTemporalTypeException e){
							// Falls back to YEAR when the parsed result exposes only the proleptic
							// year.
							yearOfEra = ta.get(ChronoField.YEAR);
						}
					}
					sb.append(String.format(FOUR_DIGITS_PADDED_FORMAT_STR, yearOfEra));
					sb.append(HYPHEN_STR);
					break;
				case MONTH_OF_YEAR:
					monthOfYear = 1;
					if (!accessors.contains(ChronoField.MONTH_OF_YEAR)){
						// Keep the default value, which is the first month of this year
					}else{
						monthOfYear = ta.get(ChronoField.MONTH_OF_YEAR);
					}
					sb.append(String.format(TWO_DIGITS_PADDED_FORMAT_STR, monthOfYear));
					sb.append(HYPHEN_STR);
					break;
				case DAY_OF_MONTH:
					dayOfMonth = 1;
					if (!accessors.contains(ChronoField.DAY_OF_MONTH)){
						// Keep the default value, which is the first day of this month
					}else{
						dayOfMonth = ta.get(ChronoField.DAY_OF_MONTH);
					}
					sb.append(String.format(TWO_DIGITS_PADDED_FORMAT_STR, dayOfMonth));
					break;
				default:
					break;
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Extract from the given {@code ta} the time information.
	 * @param ta - The temporal accessor from where the time information is being retrieved.
	 * @param accessors - The list in which we keep the temporal field accessors.
	 * @return The string representation of the parsed time in ISO format.
	 */
	private String getISOStandardTimeRepresentation(TemporalAccessor ta, List<ChronoField> accessors){
		
		StringBuilder sb = new StringBuilder();
		int hourOfDay, minuteOfHour, secondOfMinute, ampmOfDay;
		long nanoOfSecond, milliOfDay;
		
		if (accessors.contains(ChronoField.MILLI_OF_DAY)){
			milliOfDay = ta.get(ChronoField.MILLI_OF_DAY);
			hourOfDay = (int)TimeUnit.HOURS.convert(milliOfDay, TimeUnit.SECONDS);
			milliOfDay = milliOfDay - hourOfDay * HOUR_IN_SECONDS;
			minuteOfHour = (int)TimeUnit.MINUTES.convert(milliOfDay, TimeUnit.SECONDS);
			milliOfDay = milliOfDay - minuteOfHour * MINUTE_IN_SECONDS;
			secondOfMinute = (int)milliOfDay;
			
			sb.append(String.format(TWO_DIGITS_PADDED_FORMAT_STR, hourOfDay));
			sb.append(COLON_STR);
			sb.append(String.format(TWO_DIGITS_PADDED_FORMAT_STR, minuteOfHour));
			sb.append(COLON_STR);
			sb.append(String.format(TWO_DIGITS_PADDED_FORMAT_STR, secondOfMinute));
		}else{
			for (int i = 0; i < TIME_PERMITTED_CHRONO_ACCESSORS.length; i++){
				switch (TIME_PERMITTED_CHRONO_ACCESSORS[i]){
				case NANO_OF_SECOND:
					sb.append(DOT_STR);
					nanoOfSecond = 0;
					if (!accessors.contains(ChronoField.NANO_OF_SECOND)){
						// Keep the default value
					}else{
						nanoOfSecond = ta.get(ChronoField.NANO_OF_SECOND);
					}
					sb.append(String.format(NINE_DIGITS_PADDED_FORMAT_STR, nanoOfSecond));
					break;
				case MINUTE_OF_HOUR:
					minuteOfHour = 0;
					if (!accessors.contains(ChronoField.MINUTE_OF_HOUR)){
						// Keep the default value
					}else{
						minuteOfHour = ta.get(ChronoField.MINUTE_OF_HOUR);
					}
					sb.append(String.format(TWO_DIGITS_PADDED_FORMAT_STR, minuteOfHour));
					sb.append(COLON_STR);
					break;
				case SECOND_OF_MINUTE:
					secondOfMinute = 0;
					if (!accessors.contains(ChronoField.SECOND_OF_MINUTE)){
						// Keep the default value
					}else{
						secondOfMinute = ta.get(ChronoField.SECOND_OF_MINUTE);
					}
					sb.append(String.format(TWO_DIGITS_PADDED_FORMAT_STR, secondOfMinute));
					break;
				case HOUR_OF_AMPM:
					// When only the 24-hour field was parsed, the 12-hour branch is skipped so
					// that the hour is written once, by the HOUR_OF_DAY case below.
					if (!accessors.contains(ChronoField.HOUR_OF_AMPM) && accessors.contains(ChronoField.HOUR_OF_DAY)){
						break;
					}
					// With no hour field at all, the hour is written as 00.
					hourOfDay = 0;
					if (!accessors.contains(ChronoField.HOUR_OF_AMPM)){
						// Keep the default value
					}else{
						hourOfDay = ta.get(ChronoField.HOUR_OF_AMPM);
					}
					ampmOfDay = 0;
					if (!accessors.contains(ChronoField.AMPM_OF_DAY)){
						// Keep the default value
					}else{
						ampmOfDay = ta.get(ChronoField.AMPM_OF_DAY);
						// AMPM_OF_DAY is 1 for PM. For example, 3 PM gives 3 + 12 = 15. Without a
						// marker, the 12-hour value is used as is.
						if (ampmOfDay == 1){
							hourOfDay = hourOfDay + HOURS_TO_NOON;
						}
					}
					sb.append(String.format(TWO_DIGITS_PADDED_FORMAT_STR, hourOfDay));
					sb.append(COLON_STR);
					break;
				case HOUR_OF_DAY:
					if (!accessors.contains(ChronoField.HOUR_OF_DAY)){
						// Keep the default value
					}else{
						hourOfDay = ta.get(ChronoField.HOUR_OF_DAY);
						sb.append(String.format(TWO_DIGITS_PADDED_FORMAT_STR, hourOfDay));
						sb.append(COLON_STR);
					}
					break;
				default:
					break;
				}
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Extract from the given {@code ta} the time information.
	 * @param ta - The temporal accessor from where the time information is being retrieved.
	 * @param accessors - The list in which we keep the temporal field accessors.
	 * @return The string representation of the time with time zone in ISO format.
	 */
	private String getISOStandardTimeTZRepresentation(TemporalAccessor ta, List<ChronoField> accessors){
		
		StringBuilder sb = new StringBuilder();
		long tzOffset = 0;
		
		sb.append(getISOStandardTimeRepresentation(ta, accessors));
		if (accessors.contains(ChronoField.OFFSET_SECONDS)){
			tzOffset = ta.get(ChronoField.OFFSET_SECONDS);
		}
		if (tzOffset >= 0){
			sb.append(PLUS_SIGN_STR);
		}else{
			sb.append(MINUS_SIGN_STR);
			tzOffset = -tzOffset;
		}
		long hourOfDay = TimeUnit.HOURS.convert(tzOffset, TimeUnit.SECONDS);
		tzOffset = tzOffset - hourOfDay * HOUR_IN_SECONDS;
		long minuteOfHour = TimeUnit.MINUTES.convert(tzOffset, TimeUnit.SECONDS);
		sb.append(String.format(TWO_DIGITS_PADDED_FORMAT_STR, hourOfDay));
		sb.append(COLON_STR);
		sb.append(String.format(TWO_DIGITS_PADDED_FORMAT_STR, minuteOfHour));
				
		return sb.toString();
	}
	
	/**
	 * Extract from the given {@code ta} the timestamp information.
	 * @param ta - The temporal accessor from where the timestamp information is being retrieved.
	 * @param accessors - The list in which we keep the temporal field accessors.
	 * @return The string representation of the timestamp in ISO format.
	 */
	private String getISOStandardTimestampRepresentation(TemporalAccessor ta, List<ChronoField> accessors){
	
		StringBuilder sb = new StringBuilder();
		
		sb.append(getISOStandardDateRepresentation(ta, accessors));
		sb.append(T_STR);
		sb.append(getISOStandardTimeRepresentation(ta, accessors));
		
		return sb.toString();
	}

	/**
	 * Extract from the given {@code ta} the timestamp information. 
	 * @param ta - The temporal accessor from where the timestamp information is being retrieved.
	 * @param accessors - The list in which we keep the temporal field accessors.
	 * @return The string representation of the timestamp with time zone in ISO format.
	 */
	private String getISOStandardTimestampTZRepresentation(TemporalAccessor ta, List<ChronoField> accessors){
		StringBuilder sb = new StringBuilder();
		
		sb.append(getISOStandardDateRepresentation(ta, accessors));
		sb.append(T_STR);
		sb.append(getISOStandardTimeTZRepresentation(ta, accessors));
		
		return sb.toString();
	}
}
