/*
 * Formats timestamp, date and time values as locale-dependent text using ICU's predefined styles.
 * applyFormat reads the formatType property to choose a date-and-time, date-only or time-only
 * formatter. It converts the value to a java.util.Date through getAsDate and maps the dateStyle
 * and timeStyle strings to ICU style constants through getStyle. Any path that yields null, such
 * as an unknown formatType or absent style properties, falls back to the value's own toString.
 * canApply accepts values whose type is compatible with any of the three temporal types.
 */
package com.norbevia.xqe.format.value;

import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.types.DateType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.TimeType;
import com.norbevia.xqe.data.types.TimestampType;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.TimeValue;
import com.norbevia.xqe.data.values.TimestampValue;
import com.norbevia.xqe.format.FormatPropertySet;
import com.norbevia.xqe.format.FormatPropertyValue;
import com.ibm.icu.text.DateFormat;

import java.util.Date;
import java.util.Locale;

public class DateTimeValueFormatter implements IValueFormatter {
	
	/**
	 * Keys looked up in the FormatPropertySet passed to applyFormat; their string values are
	 * matched against the style constants below.
	 */
	private static final String DATESTYLE_PROP = "dateStyle";
	private static final String TIMESTYLE_PROP = "timeStyle";
	private static final String FORMAT_TYPE = "formatType";
	
	private static final String SHORT = "short";
	private static final String MEDIUM = "medium";
	private static final String LONG = "long";
	private static final String FULL = "full";
	
	DateTimeValueFormatter() {
		
	}
	
	/**
	 * Maps a style string to an ICU DateFormat constant, ignoring case; null, "medium" and any
	 * unrecognized string all give DEFAULT, so "Short" yields SHORT but "brief" yields DEFAULT.
	 */
	private int getStyle(FormatPropertyValue style) {
		if (style == null){
			return DateFormat.DEFAULT;
		}
		
		String val = style.getStringValue();
		
		if (SHORT.equalsIgnoreCase(val)){
			return DateFormat.SHORT;
		}
		
		if (MEDIUM.equalsIgnoreCase(val)){
			return DateFormat.DEFAULT;
		}
		
		if (LONG.equalsIgnoreCase(val)){
			return DateFormat.LONG;
		}
		
		if (FULL.equalsIgnoreCase(val)){
			return DateFormat.FULL;
		}
		
		return DateFormat.DEFAULT;
	}
	
	@Override
	public String applyFormat(IValue value, FormatPropertySet formatProperties,
			Locale locale) {
		FormatPropertyValue formatTypeValue = formatProperties.getPropertyValue(FORMAT_TYPE);
		String formatType = formatTypeValue.getStringValue();
		String formattedValue = null;
		// Conversion happens before the formatType is checked; the date is null for a value that
		// is not a timestamp, date or time.
		Date date = getAsDate(value);
		if ("dateTimeFormat".equals(formatType)){
			formattedValue = formatAsTimestamp(date, formatProperties, locale);
		}else if ("dateFormat".equals(formatType)){
			formattedValue = formatAsDate(date, formatProperties, locale);
		}else if ("timeFormat".equals(formatType)){
			formattedValue = formatAsTime(date, formatProperties, locale);
		}
		
		// Null here means the formatType was not one of the three names or the style property it
		// needs was absent.
		if (formattedValue == null){
			return value.toString();
		}
		
		return formattedValue;
	}
	
	/**
	 * Dispatch goes by the type flags, so each cast matches the flag tested just before it.
	 */
	private Date getAsDate(IValue value) {
		IDataType dataType = value.getDataType();
		if (dataType.isTimestamp()){
			return ((TimestampValue)value).getDate();
		}else if (dataType.isDate()){
			return ((DateValue)value).getDate();
		}else if (dataType.isTime()){
			return ((TimeValue)value).getDate();
		}
		return null;
	}

	private String formatAsTimestamp(Date date, FormatPropertySet formatProperties, Locale locale) {
		
		FormatPropertyValue dateStyleValue = formatProperties.getPropertyValue(DATESTYLE_PROP);
		FormatPropertyValue timeStyleValue = formatProperties.getPropertyValue(TIMESTYLE_PROP);
		
		// Only both styles missing counts as unformatted; with just dateStyle set to "long", the
		// time part still renders in DEFAULT style.
		if (dateStyleValue == null && timeStyleValue == null){
			return null;
		}
		
		int dateStyle = getStyle(dateStyleValue);
		int timeStyle = getStyle(timeStyleValue);
		
		DateFormat dateFormat = DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale);
		return dateFormat.format(date);
	}
	
	private String formatAsDate(Date date, FormatPropertySet formatProperties, Locale locale) {
		
		FormatPropertyValue dateStyleValue = formatProperties.getPropertyValue(DATESTYLE_PROP);
		
		if (dateStyleValue != null){
			DateFormat dateFormat = DateFormat.getDateInstance(getStyle(dateStyleValue), locale);
			return dateFormat.format(date);
		}
		
		return null;
	}
	
	private String formatAsTime(Date date, FormatPropertySet formatProperties, Locale locale) {
		
		FormatPropertyValue timeStyleValue = formatProperties.getPropertyValue(TIMESTYLE_PROP);
		
		if (timeStyleValue != null){
			DateFormat timeFormat = DateFormat.getTimeInstance(getStyle(timeStyleValue), locale);
			return timeFormat.format(date);
		}
		
		return null;
	}

	@Override
	public boolean canApply(IValue value) {
		IDataType dataType = value.getDataType();
		// Compatibility rather than equality is tested, so any type the comparator treats as
		// compatible with timestamp, date or time also passes.
		if (DataTypeComparator.areCompatibleDataTypes(dataType
				, TimestampType.TIMESTAMPTYPE)
				|| DataTypeComparator.areCompatibleDataTypes(
						dataType, DateType.DATETYPE)
				|| DataTypeComparator.areCompatibleDataTypes(
						dataType, TimeType.TIMETYPE)){
			return true;
		}
		return false;
	}

}
