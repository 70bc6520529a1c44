package com.ibm.bi.qs.common.util;

import java.sql.Time;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

public final class DataFormatUtils {
    /**
     * SimpleDateFormat keeps mutable state, so these shared formatters are used only inside the
     * synchronized toISO8601Date.
     */
    private static final DateFormat ISO8601_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    private static final DateFormat ISO8601_TIME_FORMAT = new SimpleDateFormat("HH:mm:ss'Z'");

    private static final DateFormat ISO8601_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    // helper for conversion between ISO8601-formatted strings and Java dates (subclasses of Date)
    private static final DatatypeFactory DATATYPE_FACTORY;

    private DataFormatUtils() {
    }

    static {
        // All three formats use UTC so the literal Z suffix matches the real offset.
        TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
        ISO8601_DATE_FORMAT.setTimeZone(utcTimeZone);
        ISO8601_TIME_FORMAT.setTimeZone(utcTimeZone);
        ISO8601_DATETIME_FORMAT.setTimeZone(utcTimeZone);

        try {
            DATATYPE_FACTORY = DatatypeFactory.newInstance();
        } catch (DatatypeConfigurationException e) {
            // A missing DatatypeFactory fails class loading, so the class cannot be used without
            // one.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the given date in an ISO8601-formatted string that represents a date, time, or both
     * @param date the date to format
     * @return the ISO8601-formatted string
     */
    public static synchronized String toISO8601Date(Date date) {
        // The subclass is checked first because java.sql.Date and Time both extend Date and would
        // otherwise fall to the datetime branch.
        if (date instanceof java.sql.Date) {
            return ISO8601_DATE_FORMAT.format(date);
        } else if (date instanceof Time) {
            return ISO8601_TIME_FORMAT.format(date);
        } else {
            return ISO8601_DATETIME_FORMAT.format(date);
        }
    }

    /**
     * Converts the given ISO8601-formatted string to a java.util.Date.
     * @param dateString the ISO8601-formatted string
     * @return the date converted to a java.util.Date
     */
    public static Date fromISO8601Date(String dateString) {
        // Accepts the XML Schema lexical forms, so an explicit offset in the string is honored;
        // malformed input throws IllegalArgumentException.
        return DATATYPE_FACTORY.newXMLGregorianCalendar(dateString).toGregorianCalendar().getTime();
    }
    

}
