package com.ibm.cognos.aurora.qls.storage.data.tabular.monetdb;

import com.ibm.cognos.aurora.api.model.value.DateTimeValue;
import com.ibm.cognos.aurora.api.model.value.DateValue;
import com.ibm.cognos.aurora.api.model.value.TimeValue;
import com.ibm.cognos.aurora.api.model.value.TimestampValue;
import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.ULocale;

/**
 * Provides a way to convert date, time and timestamp values for the database to format compatible with CSV imports.
 * 
 */
public final class MonetDBDateFormat {
	private static final ULocale EN_US = new ULocale("en_US");
	/**
	 * ICU formats and calendars hold mutable state, so each thread gets its own set rather than
	 * sharing one across threads.
	 */
	private static final ThreadLocal<LocalDateFormats> LOCAL_FORMATS = new ThreadLocal<LocalDateFormats>() {

		@Override
		protected LocalDateFormats initialValue() {
			return new LocalDateFormats();
		}

	};
	
	private MonetDBDateFormat() {
	}

	/**
	 * Provides a way to convert date some date value to a monetdb date string.
	 * 
	 * @param date the date to convert.
	 * @return the formatted date string.
	 */
	public static String formatDate(DateValue date) {
		return LOCAL_FORMATS.get().formatDate(date);
	}

	/**
	 * Provides a way to convert date some time value to a monetdb time string.
	 * 
	 * @param time the time to convert.
	 * @return the formatted time string.
	 */
	public static String formatTime(TimeValue time) {
		return LOCAL_FORMATS.get().formatTime(time);
	}

	/**
	 * Provides a way to convert some timestamp value to a monetdb timestamp string.
	 * 
	 * @param timestamp the timestamp to convert.
	 * @return the formatted timestamp string.
	 */
	public static String formatTimestamp(TimestampValue timestamp) {
		return LOCAL_FORMATS.get().formatTimestamp(timestamp);
	}

	private static final class LocalDateFormats {
		private final Calendar mCalendar;
		/**
		 * "MMM" with the en_US locale gives English month abbreviations, e.g. 2020-Mar-05,
		 * whatever the default locale is.
		 */
		private final DateFormat mDateFormat = new SimpleDateFormat("yyyy-MMM-dd", EN_US);
		/**
		 * Colon before milliseconds, e.g. 13:45:07:250, and a GMT-style offset zone.
		 */
		private final DateFormat mTimeFormat = new SimpleDateFormat("HH:mm:ss:SSS ZZZZ", EN_US);
		private final DateFormat mTimestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS ZZZZ", EN_US);

		LocalDateFormats() {
			// One calendar is shared by all three formats, so each format call resets its zone and
			// time before formatting.
			mCalendar = DateTimeValue.getISO8601Calendar();
			mDateFormat.setCalendar(mCalendar);
			mTimeFormat.setCalendar(mCalendar);
			mTimestampFormat.setCalendar(mCalendar);
		}

		String formatDate(DateValue date) {
			// The zone is set before the time in millis, so the fields are worked out in the
			// value's own zone.
			mCalendar.setTimeZone(date.getTimeZone());
			mCalendar.setTimeInMillis(date.getTimeInMillis());
			// Clears the daylight-saving field on the calendar before it is formatted.
			mCalendar.clear(Calendar.DST_OFFSET);

			return mDateFormat.format(mCalendar.getTime());
		}

		String formatTimestamp(TimestampValue timestamp) {
			mCalendar.setTimeZone(timestamp.getTimeZone());
			mCalendar.setTimeInMillis(timestamp.getTimeInMillis());
			mCalendar.clear(Calendar.DST_OFFSET);

			return mTimestampFormat.format(mCalendar.getTime());
		}

		String formatTime(TimeValue time) {
			mCalendar.setTimeZone(time.getTimeZone());
			mCalendar.setTimeInMillis(time.getTimeInMillis());
			mCalendar.clear(Calendar.DST_OFFSET);

			return mTimeFormat.format(mCalendar.getTime());
		}

	}

}
