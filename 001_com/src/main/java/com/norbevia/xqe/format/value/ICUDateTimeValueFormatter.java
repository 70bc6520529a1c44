package com.norbevia.xqe.format.value;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.BooleanFormatPropertyValue;
import com.norbevia.xqe.format.FormatPropertySet;
import com.norbevia.xqe.format.FormatPropertyValue;
import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;

import java.util.Locale;
import java.util.Set;

/**
 * Implementation of IValueFormatter interface to produce Date and Time format output using the ICU library.
 *
 */
public class ICUDateTimeValueFormatter implements IValueFormatter 
{
	private static final String LONG = "long";
	private static final String NARROW = "narrow";
	private static final String NUMERIC = "numeric";
	private static final String SHORT = "short";
	private static final String TWO_DIGIT = "2-digit";
	
	private static final String ICU_SHORT_YEAR = "yy";
	private static final String ICU_TWO_DIGIT_MONTH = "MM";
	private static final String ICU_SHORT_MONTH = "MMM";
	private static final String ICU_NARROW_MONTH = "MMMMM";
	private static final String ICU_TWO_DIGIT_DAY = "dd";
	private static final String ICU_NARROW_WEEKDAY = "EEEEE";
	private static final String ICU_SHORT_WEEKDAY = "E";
	private static final String ICU_LONG_WEEKDAY = "EEEE";		// for lack of a better name, EEEE seems to be good for a long version of weekday
	private static final String ICU_TWO_DIGIT_HOUR_MINUTE_SECOND = "hhmmss";
	private static final String ICU_TWO_DIGIT_HOUR24_MINUTE_SECOND = "HHmmss";
	
	@Override
	public boolean canApply(IValue value) 
	{
		// applyFormat casts to Value, so only Value instances are accepted here.
		return (value.getDataType().isDate() || value.getDataType().isDatetime()) && 
				value instanceof Value;
	}

	
	/**
	 * Convert a value to a formatted value based on the specified parameters.
	 * 
	 * Use IBM ICU to perform the date and time formatting in association with the locale.
	 * 
	 * @param genericValue	a value to format
	 * @param formatProperties set of FormatPropertyValue entries specifying formatting behavior
	 * @param locale	a Locale value denoting the locale in which the formatting is to perform
	 * @return a formatted string representing the value
	 * 
	 * @see com.norbevia.xqe.format.value.IValueFormatter#applyFormat(com.norbevia.xqe.data.values.IValue, com.norbevia.xqe.format.FormatPropertySet, java.util.Locale)
	 */
	@Override
	public String applyFormat(IValue genericValue,
			FormatPropertySet formatProperties, Locale locale) 
	{
		// The cast runs before the null check, so a null-valued input must still be a Value.
		Value value = (Value) genericValue;
		if (genericValue.isNull()) {
			FormatPropertyValue whenMissingProperty = 
					formatProperties.getPropertyValue("whenMissing");
			if (whenMissingProperty == null) {
				// With no "whenMissing" property, a null value renders as a single space, not an
				// empty string.
				return " ";
			}
			return whenMissingProperty.getStringValue();
		}
		
		IDataType dataType = value.getDataType();
		
		// Only the show* properties present in the set are read, so an absent unit stays null and
		// is left out of the pattern.
		Set<String> propertyNames = formatProperties.getPropertyNames();
		
		/*
		 *  showYears   = [none | numeric | 2-digit]
		 *  showMonths  = [none | numeric | 2-digit | narrow | short | long]
		 *  showWeekDays= [none | narrow | short | long]
		 *  showDays    = [none | numeric | 2-digit]
		 *  showAmPm    = true | false
		 */
		
		DateFormat dateFormat = null;
		String showYears = null;
		String showMonths = null;
		String showDays = null;
		String showWeekDays = null;
		String showHours = null;
		String showMinutes = null;
		String showSeconds = null;
		boolean showAmPm = false;
		// Set by any show* property, even showAmPm=false. One such property is enough to switch
		// from the fixed ISO-like patterns to a pattern built from the units.
		boolean processedProperty = false;
		
		for (String propertyName: propertyNames) {
			if (propertyName.equals("showYears")) {
				showYears = formatProperties.getPropertyValue(propertyName).getStringValue();
				processedProperty = true;
			}
			else if (propertyName.equals("showMonths")) {
				showMonths = formatProperties.getPropertyValue(propertyName).getStringValue();
				processedProperty = true;
			}
			else if (propertyName.equals("showDays")) {
				showDays = formatProperties.getPropertyValue(propertyName).getStringValue();
				processedProperty = true;
			}
			else if (propertyName.equals("showWeekday")) {
				showWeekDays = formatProperties.getPropertyValue(propertyName).getStringValue();
				processedProperty = true;
			}
			else if (propertyName.equals("showHours")) {
				showHours = formatProperties.getPropertyValue(propertyName).getStringValue();
				processedProperty = true;
			}
			else if (propertyName.equals("showMinutes")) {
				showMinutes = formatProperties.getPropertyValue(propertyName).getStringValue();
				processedProperty = true;
			}
			else if (propertyName.equals("showSeconds")) {
				showSeconds = formatProperties.getPropertyValue(propertyName).getStringValue();
				processedProperty = true;
			}
			else if (propertyName.equals("showAmPm")) {
				// showAmPm must be stored as a BooleanFormatPropertyValue, or this cast fails.
				BooleanFormatPropertyValue showAmPmProperty = (BooleanFormatPropertyValue) formatProperties.getPropertyValue(propertyName);
				showAmPm = showAmPmProperty.getValue();
				processedProperty = true;
			}
		}
		
		if (processedProperty) {
			/*
			 * If we encounter a metadata formatted value with any of the show* properties being specified, we
			 * build a date format for the non-null units specified. We then call the ICU library to produce that 
			 * format pattern. We need to process these in the correct order:
			 *  1) date components (year, month, weekday, day)
			 *  2) time components (hour, minute, second, ampm)
			 */
			StringBuilder pattern = new StringBuilder();
			// Date units are only added for the dateFormat and dateTimeFormat types. For
			// timeFormat, the year, month, weekday and day settings are ignored.
			if (formatProperties.getFormatTypeName().equals("dateFormat") ||
				formatProperties.getFormatTypeName().equals("dateTimeFormat")) {
				// Any value outside the listed ones, including "none", adds nothing for that unit.
				if (NUMERIC.equals(showYears)) {
					pattern.append("y");
				}
				else if (TWO_DIGIT.equals(showYears)) {
					pattern.append(ICU_SHORT_YEAR);
				}
				
				
				if (NUMERIC.equals(showMonths)) {
					pattern.append("M");
				}
				else if (TWO_DIGIT.equals(showMonths)) {
					pattern.append(ICU_TWO_DIGIT_MONTH);
				}
				else if (NARROW.equals(showMonths)) {
					pattern.append(ICU_NARROW_MONTH);
				}
				else if (SHORT.equals(showMonths)) {
					pattern.append(ICU_SHORT_MONTH);
				}
				else if (LONG.equals(showMonths)) {
					pattern.append("MMMM");				// again, not sure of a better symbol for a long month name...
				}
				
				// weekday goes after month and before day
				if (showWeekDays != null) {
					if (showWeekDays.equals(NARROW)) {
						pattern.append(ICU_NARROW_WEEKDAY);
					}
					else if (showWeekDays.equals(SHORT)) {
						pattern.append(ICU_SHORT_WEEKDAY);
					}
					else if (showWeekDays.equals(LONG)) {
						pattern.append(ICU_LONG_WEEKDAY);
					}
				}		
				
				
				if (NUMERIC.equals(showDays)) {
					pattern.append("d");
				}
				else if (TWO_DIGIT.equals(showDays)) {
					pattern.append(ICU_TWO_DIGIT_DAY);
				}
			}
			
			
			// Hours, minutes and seconds are always added together for time-bearing types.
			// showHours, showMinutes and showSeconds are read but not used. For example,
			// showAmPm=true gives "hhmmss" (12-hour) and false gives "HHmmss" (24-hour). No "a"
			// marker is appended.
			if (formatProperties.getFormatTypeName().equals("dateTimeFormat") ||
				formatProperties.getFormatTypeName().equals("timeFormat")) {
				if (showAmPm) {
					pattern.append(ICU_TWO_DIGIT_HOUR_MINUTE_SECOND);
				}
				else {
					pattern.append(ICU_TWO_DIGIT_HOUR24_MINUTE_SECOND);
				}
			}
			
			// The pattern is a skeleton, not a literal pattern. ICU reorders the units and adds
			// locale separators, so the append order only chooses which fields appear. For
			// example, "yMd" might give "3/14/2024" in en_US.
			dateFormat = DateFormat.getPatternInstance(pattern.toString(), locale);
		}
		else {
			// In the case where we don't have any show* properties, simply derive a format which hopefully matches the
			// requested formatType and use it.
			if (formatProperties.getFormatTypeName().equals("dateFormat")) {
				// These fixed patterns ignore the locale argument.
				dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			}
			else if (formatProperties.getFormatTypeName().equals("dateTimeFormat")) {
				dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			}
			else if (formatProperties.getFormatTypeName().equals("timeFormat")) {
				dateFormat = new SimpleDateFormat("HH:mm:ss");
			}
		}
		
		if (dataType.isDate()) {
			return dateFormat.format(value.getDate());
		}
		if (dataType.isTime()) {
			return dateFormat.format(value.getTime());
		}
		if (dataType.isTimestamp()) {
			return dateFormat.format(value.getTimestamp());
		}
		
		// Only reached by a datetime type that isDate, isTime and isTimestamp all reject.
		throw new IllegalArgumentException("Invalid datatype for ICU DateTime value formatter, data type=" + dataType.toString());
	}

}
