package com.norbevia.xqerdp.flint.result;

import com.norbevia.xqe.data.values.IntervalDayTimeValue;
import com.norbevia.xqe.data.values.IntervalYearMonthValue;
import com.norbevia.xqe.data.values.ValueConversionException;
import com.norbevia.xqe.exception.XQEMessageKeys;

import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

/**
 * Utilities to support the legacy format used by RSVP when exchanging intervals as text.
 *
 */
public class RSVPLegacyIntervalFormat {

    private static final String SPACE = " ";
    private static final String YEAR = "year";
    private static final String MONTH = "month";
    private static final String DAY = "day";
    private static final String HOUR = "hour";
    private static final String MINUTE = "minute";
    private static final String SECOND = "second";
    private static final String MILLISECOND = "millisecond";

    /**
     * parseIntervalYM - parse the legacy text representation of a year-month interval,
     * in the format: %d year %d month
     *
     * @param target The target value to store the result
     * @param sValue The string to parse
     */
    public static void parseIntervalYM(final IntervalYearMonthValue target, final String sValue) {
        // Tokens come in pairs, a signed integer and then a unit word, for example "-1 year 2
        // month" gives negative, 1 year, 2 months.
        final StringTokenizer tokenizer = new StringTokenizer(sValue, SPACE, false);

        int intTok;
        String strTok;
        int years = 0;
        int months = 0;
        boolean hasResolvedSign = false;
        boolean isNegative = false;

        while (tokenizer.hasMoreTokens()) {
            strTok = tokenizer.nextToken();
            intTok = 0;

            try {
                // Integer.parseInt takes a leading "+" or "-"; anything else non-numeric,
                // including decimals, is rejected.
                intTok = Integer.parseInt(strTok);
            } catch (NumberFormatException ex) {
                throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "string", sValue, target.getDataType().toString());
            }

            if (!tokenizer.hasMoreTokens()) {
                // expecting next token to be a string denoting units
                throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "string", sValue, target.getDataType().toString());
            }

            strTok = tokenizer.nextToken();

            // The sign applies to the whole interval and is taken from the first non-zero number;
            // a later negative number is rejected.
            if (intTok < 0 && !hasResolvedSign) {
                isNegative = true;
                intTok = Math.abs(intTok);
            } else if (intTok < 0 && hasResolvedSign) {
                // if the sign has already been resolved, then another negative value is not supported (e.g. '-1 year +1 month')
                throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "string", sValue, target.getDataType().toString());
            }

            // Zero values leave the sign open, so "0 year -3 month" still parses as negative 3
            // months.
            if (!hasResolvedSign && intTok != 0) {
                hasResolvedSign = true;
            }

            // Prefix matching accepts plurals such as "years" and "months"; a unit given twice
            // keeps the last value.
            if (strTok.startsWith(YEAR)) {
                years = intTok;
            } else if (strTok.startsWith(MONTH)) {
                months = intTok;
            } else {
                throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "string", sValue, target.getDataType().toString());
            }
        }

        try {
            // A string with no tokens reaches here with all zeros and a positive sign; range
            // checks are left to the target, and its error is rethrown as a conversion error.
            target.set(isNegative, years, months);
        } catch (IllegalArgumentException ex) {
            throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, ex, "string", sValue, target.getDataType().toString());
        }
    }

    /**
     * parseIntervalDT - parse the legacy text representation of a day-time interval, in the format:
     * %d day %d hour %d minute %d second %d millisecond
     *
     * @param target The target value to store the result
     * @param sValue The string to parse
     */
    public static void parseIntervalDT(final IntervalDayTimeValue target, final String sValue) {
        // Same pair grammar as parseIntervalYM, for example "1 day 2 hour 30 minute" gives 1 day,
        // 2 hours, 30 minutes.
        final StringTokenizer tokenizer = new StringTokenizer(sValue, SPACE, false);

        int intTok;
        String strTok;
        int days = 0;
        int hours = 0;
        int minutes = 0;
        int seconds = 0;
        int nanos = 0;
        boolean hasResolvedSign = false;
        boolean isNegative = false;

        // the interval parts are days, hours, minutes, seconds and milliseconds; each must be an integer,
        // decimal values are not supported by this parse.
        while (tokenizer.hasMoreTokens()) {
            strTok = tokenizer.nextToken();
            intTok = 0;

            try {
                intTok = Integer.parseInt(strTok);
            } catch (NumberFormatException ex) {
                throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, ex, "string", sValue, target.getDataType().toString());
            }

            if (!tokenizer.hasMoreTokens()) {
                // expecting next token to be a string denoting units
                throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "string", sValue, target.getDataType().toString());
            }

            strTok = tokenizer.nextToken();

            // As in parseIntervalYM, only the first non-zero number may carry a minus sign.
            if (intTok < 0 && !hasResolvedSign) {
                isNegative = true;
                intTok = Math.abs(intTok);
            } else if (intTok < 0 && hasResolvedSign) {
                // if the sign has already been resolved, then another negative value is not supported (e.g. '-1 day +1 hour')
                throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "string", sValue, target.getDataType().toString());
            }

            if (!hasResolvedSign && intTok != 0) {
                hasResolvedSign = true;
            }

            // MILLISECOND must stay after MINUTE, because "millisecond" does not start with
            // "minute" but must not be read as any earlier unit.
            if (strTok.startsWith(DAY)) {
                days = intTok;
            } else if (strTok.startsWith(HOUR)) {
                hours = intTok;
            } else if (strTok.startsWith(MINUTE)) {
                minutes = intTok;
            } else if (strTok.startsWith(SECOND)) {
                seconds = intTok;
            } else if (strTok.startsWith(MILLISECOND)) {
                // Milliseconds become nanoseconds, for example 250 gives 250,000,000; values above
                // 2147 milliseconds overflow an int and throw ArithmeticException, which is not
                // caught here.
                nanos = Math.toIntExact(TimeUnit.MILLISECONDS.toNanos(intTok));
            } else {
                throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "string", sValue, target.getDataType().toString());
            }
        }

        try {
            // Field limits such as hours above 23 are left to the target; its
            // IllegalArgumentException becomes a conversion error.
            target.set(isNegative, days, hours, minutes, seconds, nanos);
        } catch (IllegalArgumentException ex) {
            throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, ex, "string", sValue, target.getDataType().toString());
        }
    }
}
