/*
 * Performs row-at-a-time date, timestamp and interval arithmetic for column vectors, writing each
 * result into row i of an output vector, and parses string literals into UnixTimestamp and
 * IntervalStruct values. An interval keeps its sign apart from its fields: the arithmetic treats
 * the fields as magnitudes, indexed by YEAR and MONTH for year-month kinds and by DAY to
 * NANOSECONDS for day-time kinds. The instance methods work on the shared calendar field, and the
 * two subtractions that take two date or timestamp operands also use calendar2, so one instance
 * holds scratch state that every such call overwrites. A time zone set by a parse method that
 * reads an offset stays on calendar and applies to later arithmetic on the same instance, since
 * clear() and setTimeInMillis do not reset the zone. The static normalize and getIntervalString
 * need no instance; getIntervalString builds the interval text used in the overflow messages.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntervalQualifier;
import com.norbevia.xqe.data.types.IntervalType;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.data.values.IntervalDayTimeValue;
import com.norbevia.xqe.data.values.IntervalYearMonthValue;
import com.norbevia.xqe.data.values.TimeValue;
import com.norbevia.xqe.data.values.TimeWithTZValue;
import com.norbevia.xqe.data.values.TimestampValue;
import com.norbevia.xqe.data.values.TimestampWithTZValue;
import com.norbevia.xqe.data.values.ValueArithmeticException;
import com.norbevia.xqe.data.values.ValueConversionException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector.IntervalStruct;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector.UnixTimestamp;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;

import org.apache.axis.types.Duration;

// Date, time and interval arithmetic and parsing for vectorized columns.
public class TimestampUtil {
    /**
     * YEAR and MONTH index the fields array of a year-month interval; the day-time indexes below
     * reuse the same slots, so YEAR and DAY are both 0 and MONTH and HOUR are both 1, and which
     * meaning applies depends on the interval kind.
     */
    public static final int YEAR = 0;
    public static final int MONTH = 1;
    /**
     * DAY to NANOSECONDS index a day-time interval's five fields from the largest unit to the
     * smallest; getIntervalString reads the same positions through the literal indexes 0 to 4.
     */
    public static final int DAY = 0;
    public static final int HOUR = 1;
    public static final int MINUTE = 2;
    public static final int SECOND = 3;
    public static final int NANOSECONDS = 4;

    /**
     * Regex for String.split, escaped because a bare dot would match any character; it separates
     * the whole seconds from the fraction.
     */
    private static final String PERIOD = "\\.";
    /**
     * Split regex on either sign character, used to cut a time from its trailing zone offset, for
     * example 10:30:00+05:30 into 10:30:00 and 05:30.
     */
    private static final String PLUS_OR_MINUS = "\\+|-";
    private static final String ASTERISK = "*";
    /**
     * Used both as a plain indexOf argument to detect a negative offset and as a split regex,
     * where a lone hyphen is literal.
     */
    private static final String HYPHEN = "-";

    /**
     * Scratch calendar shared by the instance methods; each call sets its instant or fields before
     * reading them, but its time zone persists from one call to the next.
     */
    protected final GregorianCalendar calendar = new GregorianCalendar();
    /**
     * Second scratch calendar, used only for the right-hand operand of the date and timestamp
     * subtractions.
     */
    protected final Calendar calendar2;

    public TimestampUtil() {
        // Monday-first weeks with at least four days in the first week give ISO-8601 week
        // numbering.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setMinimalDaysInFirstWeek(4);
        // clear() runs after the week settings so the clone below starts from the same empty
        // state.
        calendar.clear();
        // Cloning after configuration gives calendar2 the same week rules and default time zone as
        // calendar; the two are separate objects afterwards, so a zone set later on calendar does
        // not reach calendar2.
        calendar2 = (Calendar)calendar.clone();
    } // TimestampUtil()

    /**
     * date + interval = date.
     */
    public void add(int i, long date, IntervalStruct interval,
            LongColumnVector tsColumnVector) {
        // Clearing first drops any fields left by an earlier parse before the instant is set; the
        // time zone is kept, so a zone left by a parse method still governs how the calendar steps
        // across days and months.
        calendar.clear();
        calendar.setTimeInMillis(date);
        if (interval.isYearMonthInterval()) {
            // The fields hold magnitudes, so the sign is multiplied in here. Calendar.add pins the
            // day to the target month's last day, so 2020-02-29 plus 1 year gives 2021-02-28 and
            // January 31 plus one month gives the end of February.
            calendar.add(Calendar.YEAR, interval.sign * interval.fields[YEAR]);
            // The year is added before the month, and each step pins the day on its own; the
            // interval is not turned into a month count first.
            calendar.add(Calendar.MONTH, interval.sign * interval.fields[MONTH]);
        } else {
            // Day Time Interval.
            calendar.add(Calendar.DATE, interval.sign * interval.fields[DAY]);
        }
        // The date column stores plain epoch milliseconds; only the DATE field was added, so the
        // hours, minutes and seconds of a day-time interval never reach a date.
        tsColumnVector.vector[i] = calendar.getTimeInMillis();
    } // add()

    /**
     * interval + date = date.
     */
    public void add(int i, IntervalStruct interval, long date,
            LongColumnVector tsColumnVector) {
        // This order is the same as date + interval.
        add(i, date, interval, tsColumnVector);
    } // add()

    /**
     * timestamp + interval = timestamp.
     */
    public void add(int i, UnixTimestamp timestamp, IntervalStruct interval,
            TimestampColumnVector tsColumnVector) {
        // The timestamp's milliseconds set the instant; its nanoseconds are handled apart below,
        // since the calendar resolves only to milliseconds.
        calendar.clear();
        calendar.setTimeInMillis(timestamp.milliseconds);
        // The output row's existing UnixTimestamp is filled in place; every input field is read
        // before the output's fields are written at the end, so the output may be the same object
        // as timestamp.
        UnixTimestamp uxTimestamp = tsColumnVector.vector[i];
        int nanoseconds;

        if (interval.isYearMonthInterval()) {
            calendar.add(Calendar.YEAR, interval.sign * interval.fields[YEAR]);
            calendar.add(Calendar.MONTH, interval.sign * interval.fields[MONTH]);
            // A year-month interval has no fraction, so the timestamp's nanoseconds carry over
            // unchanged.
            nanoseconds = timestamp.nanoseconds;
        } else {
            // Day Time Interval.
            calendar.add(Calendar.DATE, interval.sign * interval.fields[DAY]);
            // Hours, minutes and seconds are added as separate steps, and each add normalizes the
            // calendar, so an hour count of 30 moves the instant by a day and 6 hours.
            calendar.add(Calendar.HOUR_OF_DAY, interval.sign * interval.fields[HOUR]);
            calendar.add(Calendar.MINUTE, interval.sign * interval.fields[MINUTE]);
            calendar.add(Calendar.SECOND, interval.sign * interval.fields[SECOND]);

            // The fractions are summed in nanoseconds; the whole seconds of that sum are carried
            // into the calendar and the rest stays as the new fraction.
            long nanosecs = timestamp.nanoseconds + (interval.sign * interval.fields[NANOSECONDS]);
            // Java integer division and remainder truncate toward zero, so a negative sum leaves a
            // negative remainder that the next step corrects.
            int seconds = (int)(nanosecs / 1000000000L);
            nanoseconds = (int)(nanosecs % 1000000000L);
            // Borrowing one second keeps the fraction in 0 to 999,999,999. For example 200,000,000
            // ns plus an interval fraction of -500,000,000 gives -300,000,000, so seconds becomes
            // -1 and the fraction 700,000,000; 800,000,000 plus 500,000,000 instead gives 1 second
            // and 300,000,000.
            if (nanoseconds < 0) {
                seconds = seconds - 1;
                nanoseconds = nanoseconds + 1000000000;
            }
            // Applied after the interval's own seconds, so the carry or borrow from the fraction
            // lands on the already shifted instant.
            calendar.add(Calendar.SECOND, seconds);
        }
        uxTimestamp.milliseconds = calendar.getTimeInMillis();
        uxTimestamp.nanoseconds = nanoseconds;
        // The offset is copied from the input; none of the arithmetic above changes it.
        uxTimestamp.timeZoneOffset = timestamp.timeZoneOffset;
    } // add()

    /**
     * interval + timestamp = timestamp.
     */
    public void add(int i, IntervalStruct interval, UnixTimestamp timestamp,
            TimestampColumnVector tsColumnVector) {
        // This order is the same as timestamp + interval.
        add(i, timestamp, interval, tsColumnVector);
    } // add()

    /**
     * interval + interval = interval.
     */
    public void add(int i, IntervalStruct interval1, IntervalStruct interval2,
            IntervalColumnVector ivColumnVector) {
        // Result struct in the output row, written in place; the sign and the fields of the
        // result's kind are set on both branches before the struct's own normalize is called.
        IntervalStruct ois = ivColumnVector.vector[i]; // output

        // The kind is read from interval1 alone, and interval2's fields are read with the same
        // layout, so both operands are taken to be of one kind.
        if (interval1.isYearMonthInterval()) {
            // Both operands are reduced to a signed month count. For example a positive 1-06 plus
            // a negative 0-08 gives 18 - 8 = 10 months, stored as 0 years 10 months with sign 1.
            int months = (interval1.fields[YEAR] * 12) + interval1.fields[MONTH];
            int offsetMonths =
                    (interval2.fields[YEAR] * 12) + interval2.fields[MONTH];
            int newMonths = (interval1.sign * months) +
                    (interval2.sign * offsetMonths);
            // The magnitude is split into years and months and the sign is kept apart; a zero
            // total gives sign 1.
            int absNewMonths = StrictMath.abs(newMonths);
            ois.fields[YEAR] = absNewMonths / 12;
            ois.fields[MONTH] = absNewMonths % 12;
            ois.sign = 1;
            if (newMonths < 0)
                ois.sign = -1;
        } else {
            // Whole seconds are totalled in long arithmetic, since a large day count times 86,400
            // passes the int range; the fractions are summed separately below.
            long rSeconds = (interval2.fields[DAY] * 86400L) +
                    (interval2.fields[HOUR] * 3600L) +
                    (interval2.fields[MINUTE] * 60L) + interval2.fields[SECOND];
            long lSeconds = (interval1.fields[DAY] * 86400L) +
                    (interval1.fields[HOUR] * 3600L) +
                    (interval1.fields[MINUTE] * 60L) + interval1.fields[SECOND];
            // Signed sum of both operands' whole seconds.
            long sumInSeconds = (interval1.sign * lSeconds) +
                    (interval2.sign * rSeconds);
            // Signed sum of the fractions in nanoseconds; its sign can differ from the seconds
            // sum, which the branch below resolves.
            int fracSecs = (interval1.sign * interval1.fields[NANOSECONDS]) +
                    (interval2.sign * interval2.fields[NANOSECONDS]);

            // If the sum of the seconds or the fraction seconds have different 
            // signs fix the sign and normalize the result.
            int newSecsSign = (sumInSeconds > 0 || (sumInSeconds == 0 && fracSecs >= 0)) ? 1 : -1;
            // A zero fraction counts as positive here, and the mismatch test below also requires a
            // non-zero fraction.
            int newFracSecsSign = (fracSecs >= 0) ? 1 : -1;
            if (newSecsSign != newFracSecsSign && fracSecs != 0) {
                // A zero seconds sum takes the fraction's sign above, so it never reaches this
                // branch.
                if (newSecsSign > 0) {
                    // Borrow one second into the fraction. For example 5 s and -0.3 s give a
                    // seconds sum of 5 and a fraction of -300,000,000, so the result is 4 s with
                    // 700,000,000 ns and sign 1.
                    sumInSeconds =
                            StrictMath.abs(sumInSeconds - 1);
                    ois.fields[NANOSECONDS] =
                            1000000000 - StrictMath.abs(fracSecs);
                    ois.sign = 1;
                } else {
                    // Mirror case for a negative total: a seconds sum of -5 with a fraction of
                    // +300,000,000 becomes 4 s with 700,000,000 ns and sign -1, that is -4.7 s.
                    sumInSeconds =
                            StrictMath.abs(sumInSeconds + 1);
                    ois.fields[NANOSECONDS] =
                            1000000000 - StrictMath.abs(fracSecs);
                    ois.sign = -1;
                }
            } else {
                // Same signs: both parts become magnitudes under the common sign. The fraction can
                // reach 1,000,000,000 or more here, for example 0.7 s plus 0.6 s gives
                // 1,300,000,000, and it is passed as is to the normalize call below.
                sumInSeconds =
                        StrictMath.abs(sumInSeconds);
                ois.fields[NANOSECONDS] = StrictMath.abs(fracSecs);
                ois.sign = newSecsSign;
            }

            // Breaks the total into seconds, minutes, hours and days. For example 90,061 seconds
            // give 1 second and 1,501 minutes, then 1 minute and 25 hours, then 1 hour and 1 day,
            // that is 1 day 01:01:01.
            ois.fields[SECOND] = (int)(sumInSeconds % 60);
            sumInSeconds = StrictMath.abs(sumInSeconds) / 60;
            ois.fields[MINUTE] = (int)(sumInSeconds % 60);
            sumInSeconds = StrictMath.abs(sumInSeconds) / 60;
            ois.fields[HOUR] = (int)(sumInSeconds % 24);
            sumInSeconds = StrictMath.abs(sumInSeconds) / 24;
            // Only the day count can pass the int range, since the other fields are remainders;
            // the overflow is reported with both operands and the operation name.
            if (sumInSeconds > Integer.MAX_VALUE) {
                throw new ValueArithmeticException(
                        XQEMessageKeys.DAT_NumericOverflowError,
                        interval1.toString(),"add",interval2.toString(),"integer");
            }
            ois.fields[DAY] = (int)(sumInSeconds);
        }
        // Runs on both branches, after the sign and the fields of the result's kind have been set.
        ois.normalize();
    } // add()

    /**
     * date - interval = date.
     */
    public void subtract(int i, long date, IntervalStruct interval,
            LongColumnVector tsColumnVector) {
        // setTimeInMillis fixes the whole instant, so earlier calendar fields do not reach the
        // result; the time zone still comes from the calendar's last setting.
        calendar.setTimeInMillis(date);
        // Negating the sign lets subtraction use the same Calendar.add steps as addition; for
        // example subtracting a negative 3-day interval adds 3 days.
        int sign = -interval.sign;

        if (interval.isYearMonthInterval()) {
            calendar.add(Calendar.YEAR, sign * interval.fields[YEAR]);
            calendar.add(Calendar.MONTH, sign * interval.fields[MONTH]);
        } else {
            // As in date addition, only the day count of a day-time interval applies to a date.
            calendar.add(Calendar.DATE,sign * interval.fields[DAY]);
        }
        // Written as epoch milliseconds into the long date column.
        tsColumnVector.vector[i] = calendar.getTimeInMillis();
    } // subtract()

    /**
     * timestamp - interval = timestamp.
     */
    public void subtract(int i, UnixTimestamp timestamp,
            IntervalStruct interval, TimestampColumnVector tsColumnVector) {
        // Only the millisecond part goes to the calendar; the nanoseconds are combined separately
        // below, as in the matching add.
        calendar.setTimeInMillis(timestamp.milliseconds);
        // The output row's struct is written in place; its nanoseconds are written before its
        // milliseconds, but timestamp's milliseconds were already read above and its nanoseconds
        // are read before each write.
        UnixTimestamp uxTimestamp = tsColumnVector.vector[i];
        // The negated sign makes the adds below move the instant backwards for a positive
        // interval.
        int sign = -interval.sign;

        if (interval.isYearMonthInterval()) {
            calendar.add(Calendar.YEAR, sign * interval.fields[YEAR]);
            calendar.add(Calendar.MONTH, sign * interval.fields[MONTH]);
            // A year-month interval leaves the fraction unchanged.
            uxTimestamp.nanoseconds = timestamp.nanoseconds;
        } else {
            // Days, hours, minutes and seconds are each added with the negated sign, from the
            // largest unit to the smallest.
            calendar.add(Calendar.DATE, sign * interval.fields[DAY]);
            calendar.add(Calendar.HOUR, sign * interval.fields[HOUR]);
            calendar.add(Calendar.MINUTE, sign * interval.fields[MINUTE]);
            calendar.add(Calendar.SECOND, sign * interval.fields[SECOND]);

            // Subtracting a fraction can go below zero. For example 100,000,000 ns minus
            // 400,000,000 gives -300,000,000, so one second is borrowed and the fraction becomes
            // 700,000,000.
            long nanoseconds = timestamp.nanoseconds + (sign * interval.fields[NANOSECONDS]);
            int seconds = (int)(nanoseconds / 1000000000L);
            uxTimestamp.nanoseconds = (int)(nanoseconds % 1000000000L);
            if(uxTimestamp.nanoseconds < 0) {
                seconds= seconds - 1;
                uxTimestamp.nanoseconds = uxTimestamp.nanoseconds + 1000000000;
            }
            // The whole seconds from the fraction step, including a borrowed -1, are applied after
            // the interval's own fields.
            calendar.add(Calendar.SECOND, seconds);
        }
        uxTimestamp.milliseconds = calendar.getTimeInMillis();
        // The input's offset carries through to the result.
        uxTimestamp.timeZoneOffset = timestamp.timeZoneOffset;
    } // subtract()

    /**
     * date - date = interval.
     */
    public void subtract(int i, long date1, long date2,
            IntervalColumnVector ivColumnVector) {
        long milliseconds = 0;
        calendar.setTimeInMillis(date1);
        // calendar2 holds the subtrahend so both operands reach subtractNoDST as calendar objects.
        calendar2.setTimeInMillis(date2);
        // The returned value is used as a signed millisecond difference, date1 minus date2; its
        // sign becomes the interval's sign below.
        milliseconds = DateTimeValue.subtractNoDST(calendar, calendar2);

        // The sign is split from the magnitude so the interval fields stay non-negative.
        boolean isNegative = milliseconds < 0;
        int sign;
        if (isNegative) {
            sign = -1;
            milliseconds = Math.abs(milliseconds);
        } else {
            sign = 1;
        }

        // Convert milliseconds to days.
        int days = (int)(milliseconds / (1000L * 60 * 60 * 24));
        // Only whole days are kept and the remainder is truncated, so a difference of 36 hours
        // gives 1 day; the time fields are set to zero.
        ivColumnVector.vector[i].set(sign, days, 0, 0, 0, 0);
    } // subtract()

    /**
     * timestamp - timestamp = interval.
     */
    public void subtract(int i, UnixTimestamp timestamp1,
            UnixTimestamp timestamp2, IntervalColumnVector ivColumnVector) {
        long milliseconds = 0;

        // Both operands' millisecond parts go to the two scratch calendars; the nanoseconds are
        // subtracted separately below.
        calendar.setTimeInMillis(timestamp1.milliseconds);
        calendar2.setTimeInMillis(timestamp2.milliseconds);

        // Two time-only values are compared as default UTC times; anything
        // else is subtracted ignoring DST.
        if (timestamp1.isTimeType() && timestamp2.isTimeType()) {
            milliseconds =
                    IntervalDayTimeValue.getDefaultUTCTime(calendar) -
                    IntervalDayTimeValue.getDefaultUTCTime(calendar2);
        } else {
            milliseconds = DateTimeValue.subtractNoDST(calendar,calendar2);
        }

        // The sign is taken from the millisecond difference; a zero difference leaves the decision
        // to the nanosecond check below.
        boolean isNegative = milliseconds < 0;
        int sign;
        if (isNegative) {
            sign = -1;
            milliseconds = Math.abs(milliseconds);
        } else {
            sign = 1;
        }

        // Convert milliseconds to days.
        int days = (int)(milliseconds / (1000L * 60 * 60 * 24));
        // Convert remaining milliseconds to hours.
        int r1 = (int)(milliseconds / 1000L % (60 * 60 * 24));
        // r1 is the seconds left after whole days and r2 the seconds left after whole hours. For
        // example 93,784,000 ms give 1 day with r1 = 7,384, then 2 hours with r2 = 184, then 3
        // minutes and 4 seconds.
        int r2 = r1 % (60 * 60);
        int hours = r1/(60 * 60);
        int minutes = r2 / 60;
        int seconds = r2 % 60;
        // The fraction difference is taken in operand order and may be negative.
        int nanoseconds = timestamp1.nanoseconds - timestamp2.nanoseconds;
        // When the millisecond parts are equal, the fraction alone decides the sign, so 5 s +
        // 200,000,000 ns minus 5 s + 700,000,000 ns becomes negative.
        if(nanoseconds < 0 && milliseconds == 0) {
            isNegative = true;
            sign = -1;
        }
        // For a negative result the fraction is flipped so it lines up with the magnitude held in
        // the other fields.
        if(isNegative) {
            nanoseconds = -nanoseconds;
        }
        // A fraction still below zero borrows one second. For example 12 s + 200,000,000 ns minus
        // 10 s + 500,000,000 ns gives 2 seconds and -300,000,000, which becomes 1 second and
        // 700,000,000; with the operands reversed the sign is -1, the fraction flips to
        // 300,000,000 and the result is 2.3 s negative.
        if(nanoseconds < 0) {
            nanoseconds += 1000000000;
            seconds--;
        }
        // Normalize
        if(seconds < 0) {
            seconds += 60;
            minutes--;
        }
        if(minutes < 0) {
            minutes += 60;
            hours--;
        }
        if(hours < 0) {
            hours += 24;
            days--;
        }
        // The six-argument set fills the sign and every day-time field; no normalize follows, as
        // the cascade above has already brought hours, minutes and seconds into range.
        ivColumnVector.vector[i].set(sign, days, hours, minutes, seconds, nanoseconds);
    }  // subtract()

    /**
     * interval * number = interval.
     * The intermediate milliseconds calculation doesn't take DST changes
     * into account.
     */
    public void multiply(int i, IntervalStruct interval, double number,
            IntervalColumnVector ivColumnVector) {
        // The sign is tracked apart from the fields, so a negative multiplier flips the sign and
        // the arithmetic below works with its magnitude.
        int sign = interval.sign;

        if (number < 0) {
            sign = sign * -1;
            number = -number;
        }

        // The input's fields are only read in this method, never written.
        int[] fields = interval.fields;

        if (interval.isYearMonthInterval()) {
            // The interval becomes a long month count before multiplying, so the fields are scaled
            // as one value rather than each on its own.
            long result = (fields[YEAR] * 12L) + fields[MONTH];
            // The product is truncated to whole months for year-month intervals. For example,
            // 1-06 times 2.9 is 18 * 2.9 = 52.2, which gives 52 months, or 4 years 4 months.
            result = (long)(result * number);
            // Months come from the truncated product first, then years from the quotient.
            int months = (int)(result % 12L);
            int years = 0;
            result = result / 12L;
            // The years are range-checked before the cast to int; a product too large for a long
            // saturates to Long.MAX_VALUE in the cast above and so also fails here.
            if (result > Integer.MAX_VALUE) {
                throw new ValueArithmeticException(
                        XQEMessageKeys.DAT_NumericOverflowError,
                        interval.toString(),"*",Double.toString(number),"integer");
            } else {
                years = (int)result;
            }
            ivColumnVector.vector[i].set(sign, years, months);
        } else {
            // Day Time Interval
            double ms = (fields[DAY]  * 86400000L) +
                    (fields[HOUR]  *  3600000L) +
                    (fields[MINUTE] *    60000L) +
                    (fields[SECOND] *     1000L);
            // The nanosecond fraction is scaled on its own, apart from the millisecond total, so
            // its precision is not cut to milliseconds.
            double ns = fields[NANOSECONDS] * number;
            ms = ms * number;
            // The scaled total is truncated to whole milliseconds before the day split. For
            // example 1 day 12:00:00 is 129,600,000 ms, times 1.5 gives 194,400,000 ms, which is 2
            // days with 21,600,000 ms, that is 6 hours, left over.
            long days = (long)ms / 86400000L;
            // Only days are range-checked; the overflow message formats the input fields with the
            // adjusted sign.
            if (days > Integer.MAX_VALUE) {
                throw new ValueArithmeticException(
                        XQEMessageKeys.DAT_NumericOverflowError,
                        getIntervalString(interval.dataType, sign, fields),
                        "*",Double.toString(number),"integer");
            }
            // The lower units are peeled off in turn, and each remainder is below the next unit's
            // size, so hours, minutes and seconds stay within their ranges.
            ms = ms % 86400000;
            int hours = (int)(ms / 3600000);
            ms = ms % 3600000;
            int minutes = (int)(ms / 60000);
            ms = ms % 60000;
            int seconds = (int)(ms / 1000);
            ms = ms % 1000;
            // Leftover milliseconds become nanoseconds and are added to the scaled fraction; the
            // sum can pass one second, for example 0.6 s times 2 gives a fraction of
            // 1,200,000,000, which the normalize call below receives.
            int nanoseconds = (int)(ns + (ms * 1000000));
            // Set the interval then let normalize take care of converting
            // the nanoseconds to seconds, etc.
            ivColumnVector.vector[i].set(sign, (int)days, hours, minutes, seconds,
                    nanoseconds);
            ivColumnVector.vector[i].normalize();
        }
    } // multiply()

    /**
     * interval / number = interval.
     * The intermediate milliseconds calculation doesn't take DST changes
     * into account.
     */
    public void divide(int i, IntervalStruct interval, double number,
            IntervalColumnVector ivColumnVector) {
        // As in multiply, a negative divisor flips the sign and its magnitude is used.
        int sign = interval.sign;

        if (number < 0) {
            sign = sign * -1;
            number = -number;
        }

        int[] fields = interval.fields;

        if (interval.isYearMonthInterval()) {
            // Long month count, so the quotient is taken on the whole interval rather than on each
            // field.
            long result = (fields[YEAR] * 12L) + fields[MONTH];
            // The quotient is truncated to whole months. A zero divisor still throws
            // ArithmeticException, as long division does.
            result = (number == 0) ? result / (long)number : (long)(result / number);
            // For example 1-06 divided by 4 is 18 / 4 = 4.5, truncated to 4 months, stored as 0
            // years 4 months.
            int months = (int)(result % 12L);
            int years = (int)(result / 12L);
            ivColumnVector.vector[i].set(sign, years, months);
            // normalize runs after set, as on the day-time branch.
            ivColumnVector.vector[i].normalize();
        } else {
            // Day Time Interval
            double ms = (fields[DAY]  * 86400000L) +
                    (fields[HOUR]  *  3600000L) +
                    (fields[MINUTE] *    60000L) +
                    (fields[SECOND] *     1000L);
            // The fraction is divided on its own and later added to the leftover milliseconds, so
            // sub-millisecond parts of the quotient are kept.
            double ns = fields[NANOSECONDS] / number;
            ms = ms / number;
            // Days are split from the quotient first. For example 1 day divided by 4 gives
            // 21,600,000 ms, which is 0 days and 6 hours.
            int days = (int)(ms / 86400000);
            ms = ms % 86400000;
            int hours = (int)(ms / 3600000);
            ms = ms % 3600000;
            int minutes = (int)(ms / 60000);
            ms = ms % 60000;
            int seconds = (int)(ms / 1000);
            ms = ms % 1000;
            // Leftover milliseconds become nanoseconds. For example 1 second divided by 3 leaves
            // 333.33 ms after the splits, which gives 333,333,333 ns after truncation.
            int nanoseconds = (int)(ns + (ms * 1000000));
            // Set the interval then let normalize take care of converting
            // the nanoseconds to seconds, etc.
            ivColumnVector.vector[i].set(sign, days, hours, minutes, seconds,
                    nanoseconds);
            ivColumnVector.vector[i].normalize();
        }
    } // divide()

    /**
     * Carries overflowing interval fields into the larger fields and folds
     * fields the qualifier doesn't keep into the ones it does.  Throws if a
     * resulting field exceeds the integer range.
     */
    public static void normalize(IDataType dataType, int sign, int[] fields)
            throws ValueConversionException {
        // The type must be an IntervalType or the cast throws ClassCastException; its qualifier
        // decides which fields are kept. The sign only feeds the error text and is never changed.
        IntervalQualifier qualifier = ((IntervalType)dataType).getQualifier();
        // Each case carries whole units up from the smaller fields and multiplies fields above the
        // qualifier's largest unit down into it; only values at or above a unit's limit are
        // carried, a negative field is left as it is, and a qualifier with no case here leaves the
        // fields unchanged.
        switch(qualifier) {
            case INTERVAL_YEAR_TO_MONTH:
                // Move year-month values up or down if they exceed definite
                // limits.
                long result =
                    (fields[TimestampUtil.YEAR] * 12L) + fields[TimestampUtil.MONTH];
                // For example 1 year 14 months is 26 months, stored as 2 years 2 months.
                fields[TimestampUtil.MONTH] = (int)(result % 12L);
                result = result / 12L;
                if (result > Integer.MAX_VALUE) {
                    throw new ValueConversionException(
                            XQEMessageKeys.DAT_GeneralConversionError,               
                            dataType.toString(),
                            getIntervalString(
                                dataType, sign, fields),
                                dataType.toString());
                } else {
                    fields[TimestampUtil.YEAR] = (int)result;
                }
                break;
            case INTERVAL_YEAR:
                // Move values up or down if they exceed definite limits.
                result = (fields[TimestampUtil.YEAR] * 12L) + fields[TimestampUtil.MONTH];
                // The leftover months are dropped, so 1 year 14 months becomes 2 years and 0
                // months.
                result = result / 12L;
                if (result > Integer.MAX_VALUE) {
                    throw new ValueConversionException(
                            XQEMessageKeys.DAT_GeneralConversionError,               
                            dataType.toString(),
                            getIntervalString(
                                dataType, sign, fields),
                                dataType.toString());
                } else {
                    fields[TimestampUtil.YEAR] = (int)result;
                    fields[TimestampUtil.MONTH] = 0;
                }
                break;
            case INTERVAL_MONTH:
                // Years are folded into months, so 2 years 3 months becomes 27 months.
                result = (fields[TimestampUtil.YEAR] * 12L) + fields[TimestampUtil.MONTH];
                if (result > Integer.MAX_VALUE) {
                    throw new ValueConversionException(
                            XQEMessageKeys.DAT_GeneralConversionError,               
                            dataType.toString(),
                            getIntervalString(
                                dataType, sign, fields),
                                dataType.toString());
                } else {
                    fields[TimestampUtil.MONTH] = (int)result;
                    fields[TimestampUtil.YEAR] = 0;
                }
                break;
            case INTERVAL_DAY_TO_SECOND:
                // Move seconds up or down if they exceed definite limits.
                // Only bump nanoseconds up if they exceed the max
                // (we don't adjust downward).
                if  (fields[TimestampUtil.NANOSECONDS] >= 1000000000) {
                    // A fraction of 1,500,000,000 adds 1 second and keeps 500,000,000; the
                    // remainder stays because this qualifier keeps the fraction.
                    fields[TimestampUtil.SECOND] +=
                            (fields[TimestampUtil.NANOSECONDS] / 1000000000);
                    fields[TimestampUtil.NANOSECONDS] = fields[TimestampUtil.NANOSECONDS] % 1000000000;
                }
                // Each carry runs after the one below it, so a carry from the fraction can push
                // seconds to 60 and be carried on in turn; for example 75 seconds become 1 minute
                // 15 seconds.
                if  (fields[TimestampUtil.SECOND] >= 60) {
                    fields[TimestampUtil.MINUTE] += (fields[TimestampUtil.SECOND] / 60);
                    fields[TimestampUtil.SECOND] = fields[TimestampUtil.SECOND] % 60;
                }
                // Move minutes up or down if they exceed definite limits.
                if  (fields[TimestampUtil.MINUTE] >= 60) {
                    fields[TimestampUtil.HOUR] += (fields[TimestampUtil.MINUTE] / 60);
                    fields[TimestampUtil.MINUTE] = fields[TimestampUtil.MINUTE] % 60;
                }
                // Move hours and days up or down if they exceed definite
                // limits.
                if  (fields[TimestampUtil.HOUR] >= 24) {
                    // The day sum is computed in long so a result past the int range is caught and
                    // reported instead of wrapping.
                    long temp = (long)fields[TimestampUtil.DAY] +
                            (fields[TimestampUtil.HOUR] / 24);
                    if (temp > Integer.MAX_VALUE) {
                        throw new ValueConversionException(
                                XQEMessageKeys.DAT_GeneralConversionError,                     
                                dataType.toString(),
                                getIntervalString(
                                    dataType, sign, fields),
                                    dataType.toString());
                    } else {
                        fields[TimestampUtil.DAY] = (int)temp;
                        fields[TimestampUtil.HOUR] =
                                fields[TimestampUtil.HOUR] % 24;
                    }
                }
                break;
            case INTERVAL_DAY_TO_MINUTE:
                // Move seconds up or down if they exceed definite limits.
                // Only bump nanoseconds up if they exceed the max
                // (we don't adjust downward).
                if (fields[TimestampUtil.NANOSECONDS] >= 1000000000) {
                    // Only whole seconds are carried out of the fraction and the rest is
                    // discarded, since this qualifier keeps nothing below minutes.
                    fields[TimestampUtil.SECOND] +=  (fields[TimestampUtil.NANOSECONDS] / 1000000000);
                }
                fields[TimestampUtil.NANOSECONDS] =  0;
                if  (fields[TimestampUtil.SECOND] >= 60) {
                    fields[TimestampUtil.MINUTE] += (fields[TimestampUtil.SECOND] / 60);
                }
                // Seconds are zeroed after their whole minutes are carried; for example 0 days
                // 00:59:90 gives 60 minutes and then 1 hour 0 minutes.
                fields[TimestampUtil.SECOND]  =  0;
                // Move minutes up or down if they exceed definite limits.
                if  (fields[TimestampUtil.MINUTE] >= 60) {
                    fields[TimestampUtil.HOUR] += (fields[TimestampUtil.MINUTE] / 60);
                    fields[TimestampUtil.MINUTE] = fields[TimestampUtil.MINUTE] % 60;
                }
                // Move hours and days up or down if they exceed definite limits.
                if  (fields[TimestampUtil.HOUR] >= 24) {
                    long temp = (long)fields[TimestampUtil.DAY] + (fields[TimestampUtil.HOUR] / 24);
                    if (temp > Integer.MAX_VALUE) {
                        throw new ValueConversionException(
                                XQEMessageKeys.DAT_GeneralConversionError,                     
                                dataType.toString(),
                                getIntervalString(
                                    dataType, sign, fields),
                                    dataType.toString());
                    } else {
                        fields[TimestampUtil.DAY] = (int)temp;
                        fields[TimestampUtil.HOUR] = fields[TimestampUtil.HOUR] % 24;
                    }
                }
                break;
            case INTERVAL_DAY_TO_HOUR:
                // Move seconds up or down if they exceed definite limits.
                // Only bump nanoseconds up if they exceed the max
                // (we don't adjust downward).
                if (fields[TimestampUtil.NANOSECONDS] >= 1000000000) {
                    fields[TimestampUtil.SECOND] += (fields[TimestampUtil.NANOSECONDS] / 1000000000);
                }
                fields[TimestampUtil.NANOSECONDS] =  0;
                // Seconds and minutes carry their whole units upwards and are then zeroed; only
                // the final step into days is range-checked.
                if  (fields[TimestampUtil.SECOND] >= 60) {
                    fields[TimestampUtil.MINUTE] += (fields[TimestampUtil.SECOND] / 60);
                }
                fields[TimestampUtil.SECOND]  =  0;
                if  (fields[TimestampUtil.MINUTE] >= 60) {
                    fields[TimestampUtil.HOUR] += (fields[TimestampUtil.MINUTE] / 60);
                }
                fields[TimestampUtil.MINUTE]  =  0;
                if  (fields[TimestampUtil.HOUR] >= 24) {
                    long temp = (long)fields[TimestampUtil.DAY] + (fields[TimestampUtil.HOUR] / 24);
                    if (temp > Integer.MAX_VALUE) {
                        throw new ValueConversionException(
                                XQEMessageKeys.DAT_GeneralConversionError,                     
                                dataType.toString(),
                                getIntervalString(
                                    dataType, sign, fields),
                                    dataType.toString());
                    } else {
                        fields[TimestampUtil.DAY] = (int)temp;
                        fields[TimestampUtil.HOUR] = fields[TimestampUtil.HOUR] % 24;
                    }
                }
                break;
            case INTERVAL_DAY:
                // Move seconds up or down if they exceed definite limits.
                // Only bump nanoseconds up if they exceed the max
                // (we don't adjust downward).
                if (fields[TimestampUtil.NANOSECONDS] >= 1000000000) {
                    fields[TimestampUtil.SECOND] += (fields[TimestampUtil.NANOSECONDS] / 1000000000);
                }
                fields[TimestampUtil.NANOSECONDS] =  0;
                if (fields[TimestampUtil.SECOND] >= 60) {
                    fields[TimestampUtil.MINUTE] += (fields[TimestampUtil.SECOND] / 60);
                }
                fields[TimestampUtil.SECOND] =  0;
                if (fields[TimestampUtil.MINUTE] >= 60) {
                    fields[TimestampUtil.HOUR] += (fields[TimestampUtil.MINUTE] / 60);
                }
                fields[TimestampUtil.MINUTE]  =  0;
                if (fields[TimestampUtil.HOUR] >= 24) {
                    long temp = (long)fields[TimestampUtil.DAY] +
                            (fields[TimestampUtil.HOUR] / 24);
                    if (temp > Integer.MAX_VALUE) {
                        throw new ValueConversionException(
                                XQEMessageKeys.DAT_GeneralConversionError,               
                                dataType.toString(),
                                getIntervalString(
                                    dataType, sign, fields),
                                    dataType.toString());
                    } else {
                        fields[TimestampUtil.DAY] = (int)temp;
                    }
                }
                // Hours are zeroed whether or not they reached a full day, so 1 day 23 hours stays
                // 1 day.
                fields[TimestampUtil.HOUR] = 0;
                break;
            case INTERVAL_HOUR_TO_SECOND:
                // Move seconds up or down if they exceed definite limits.
                // Only bump nanoseconds up if they exceed the max
                // (we don't adjust downward).
                if (fields[TimestampUtil.NANOSECONDS] >= 1000000000) {
                    fields[TimestampUtil.SECOND] += (fields[TimestampUtil.NANOSECONDS] / 1000000000);
                    fields[TimestampUtil.NANOSECONDS] = fields[TimestampUtil.NANOSECONDS] % 1000000000;
                }
                if  (fields[TimestampUtil.SECOND] >= 60) {
                    fields[TimestampUtil.MINUTE] += (fields[TimestampUtil.SECOND] / 60);
                    fields[TimestampUtil.SECOND] = fields[TimestampUtil.SECOND] % 60;
                }
                // Move minutes up or down if they exceed definite limits.
                if  (fields[TimestampUtil.MINUTE] >= 60) {
                    // Hours have no larger unit under this qualifier, so they may grow past 23,
                    // bounded only by the int range check.
                    long temp = (long)fields[TimestampUtil.HOUR] + (fields[TimestampUtil.MINUTE] / 60);
                    if (temp > Integer.MAX_VALUE) {
                        throw new ValueConversionException(
                                XQEMessageKeys.DAT_GeneralConversionError,                     
                                dataType.toString(),
                                getIntervalString(
                                    dataType, sign, fields),
                                    dataType.toString());
                    } else {
                        fields[TimestampUtil.HOUR] = (int)temp;
                        fields[TimestampUtil.MINUTE] = fields[TimestampUtil.MINUTE] % 60;
                    }
                }
                // Move days into hours.
                if (fields[TimestampUtil.DAY]  >  0) {
                    // Days are folded into hours, as this qualifier has no day field; for example
                    // 2 days 3 hours become 51 hours.
                    long temp = (long)fields[TimestampUtil.HOUR] + (fields[TimestampUtil.DAY] * 24);
                    if (temp > Integer.MAX_VALUE) {
                        throw new ValueConversionException(
                                XQEMessageKeys.DAT_GeneralConversionError,               
                                dataType.toString(),
                                getIntervalString(
                                    dataType, sign, fields),
                                    dataType.toString());
                    } else {
                        fields[TimestampUtil.HOUR] = (int)temp;
                    }
                }
                fields[TimestampUtil.DAY]  =  0;
                break;
            case INTERVAL_HOUR_TO_MINUTE:
                // Move seconds up or down if they exceed definite limits.
                // Only bump nanoseconds up if they exceed the max
                // (we don't adjust downward).
                if (fields[TimestampUtil.NANOSECONDS] >= 1000000000) {
                    fields[TimestampUtil.SECOND] += (fields[TimestampUtil.NANOSECONDS] / 1000000000);
                }
                // The fraction is zeroed after its whole seconds are carried, as this qualifier
                // ends at minutes.
                fields[TimestampUtil.NANOSECONDS] = 0;
                if  (fields[TimestampUtil.SECOND] >= 60) {
                    fields[TimestampUtil.MINUTE] += (fields[TimestampUtil.SECOND] / 60);
                }
                fields[TimestampUtil.SECOND] =  0;
                // Move minutes up or down if they exceed definite limits.
                if  (fields[TimestampUtil.MINUTE] >= 60) {
                    long temp = (long)fields[TimestampUtil.HOUR] + (fields[TimestampUtil.MINUTE] / 60);
                    if (temp > Integer.MAX_VALUE) {
                        throw new ValueConversionException(
                                XQEMessageKeys.DAT_GeneralConversionError,
                                dataType.toString(),
                                getIntervalString(
                                    dataType, sign, fields),
                                    dataType.toString());
                    } else {
                        fields[TimestampUtil.HOUR] = (int)temp;
                        fields[TimestampUtil.MINUTE] = fields[TimestampUtil.MINUTE] % 60;
                    }
                }
                // Move days into hours.
                if (fields[TimestampUtil.DAY]  >  0) {
                    // As in HOUR TO SECOND, days become hours, so 1 day 2 hours 30 minutes becomes
                    // 26 hours 30 minutes.
                    long temp = (long)fields[TimestampUtil.HOUR] + (fields[TimestampUtil.DAY] * 24);
                    if (temp > Integer.MAX_VALUE) {
                        throw new ValueConversionException(
                                XQEMessageKeys.DAT_GeneralConversionError,
                                dataType.toString(),
                                getIntervalString(
                                    dataType, sign, fields),
                                    dataType.toString());
                    } else {
                        fields[TimestampUtil.HOUR] = (int)temp;
                    }
                }
                fields[TimestampUtil.DAY]  =  0;
                break;
            case INTERVAL_HOUR:
                // Move seconds up or down if they exceed definite limits.
                // Only bump nanoseconds up if they exceed the max
                // (we don't adjust downward).
                if (fields[TimestampUtil.NANOSECONDS] >= 1000000000) {
                    fields[TimestampUtil.SECOND] += (fields[TimestampUtil.NANOSECONDS] / 1000000000);
                }
                fields[TimestampUtil.NANOSECONDS] = 0;
                if (fields[TimestampUtil.SECOND] >= 60) {
                    fields[TimestampUtil.MINUTE] += (fields[TimestampUtil.SECOND] / 60);
                }
                fields[TimestampUtil.SECOND] =  0;
                if (fields[TimestampUtil.MINUTE] >= 60) {
                    long temp = (long)fields[TimestampUtil.HOUR] + (fields[TimestampUtil.MINUTE] / 60);
                    if (temp > Integer.MAX_VALUE) {
                        throw new ValueConversionException(
                                XQEMessageKeys.DAT_GeneralConversionError,                     
                                dataType.toString(),
                                getIntervalString(
                                    dataType, sign, fields),
                                    dataType.toString());
                    } else {
                        fields[TimestampUtil.HOUR] = (int)temp;
                    }
                }
                // Minutes are zeroed once their whole hours are added, so 90 minutes add 1 hour
                // and the other 30 are lost.
                fields[TimestampUtil.MINUTE] = 0;
                if (fields[TimestampUtil.DAY]  >  0) {
                    long temp = (long)fields[TimestampUtil.HOUR] +
                            (fields[TimestampUtil.DAY] * 24);
                    if (temp > Integer.MAX_VALUE) {
                        throw new ValueConversionException(
                                XQEMessageKeys.DAT_GeneralConversionError,               
                                dataType.toString(),
                                getIntervalString(
                                    dataType, sign, fields),
                                    dataType.toString());
                    } else {
                        fields[TimestampUtil.HOUR] = (int)temp;
                    }
                }
                fields[TimestampUtil.DAY]  =  0;
                break;
            case INTERVAL_MINUTE_TO_SECOND:
                // Move seconds up or down if they exceed definite limits.
                // Only bump nanoseconds up if they exceed the max
                // (we don't adjust downward).
                if (fields[TimestampUtil.NANOSECONDS] >= 1000000000) {
                    fields[TimestampUtil.SECOND] += (fields[TimestampUtil.NANOSECONDS] / 1000000000);
                    fields[TimestampUtil.NANOSECONDS] = fields[TimestampUtil.NANOSECONDS] % 1000000000;
                }
                if (fields[TimestampUtil.SECOND] >= 60) {
                    long temp = (long)fields[TimestampUtil.MINUTE] + (fields[TimestampUtil.SECOND] / 60);
                    if (temp > Integer.MAX_VALUE) {
                        throw new ValueConversionException(
                                XQEMessageKeys.DAT_GeneralConversionError,               
                                dataType.toString(),
                                getIntervalString(
                                    dataType, sign, fields),
                                    dataType.toString());
                    } else {
                        fields[TimestampUtil.MINUTE] = (int)temp;
                        fields[TimestampUtil.SECOND] = fields[TimestampUtil.SECOND] % 60;
                    }
                }
                // Move hours into minutes.
                if  (fields[TimestampUtil.HOUR]  >  0) {
                    // Hours and days are folded into minutes; for example 1 day 1 hour 5 minutes
                    // become 1,505 minutes.
                    long temp = (long)fields[TimestampUtil.MINUTE] +
                            (fields[TimestampUtil.HOUR] * 60);
                    if (temp > Integer.MAX_VALUE) {
                        throw new ValueConversionException(
                                XQEMessageKeys.DAT_GeneralConversionError,               
                                dataType.toString(),
                                getIntervalString(
                                    dataType, sign, fields),
                                    dataType.toString());
                    } else {
                        fields[TimestampUtil.MINUTE] = (int)temp;
                    }
                }
                fields[TimestampUtil.HOUR] = 0;
                // Move days into minutes.
                if (fields[TimestampUtil.DAY] > 0) {
                    long temp = (long)fields[TimestampUtil.MINUTE] +
                            (fields[TimestampUtil.DAY] * 1440);
                    if (temp > Integer.MAX_VALUE) {
                        throw new ValueConversionException(
                                XQEMessageKeys.DAT_GeneralConversionError,               
                                dataType.toString(),
                                getIntervalString(
                                    dataType, sign, fields),
                                    dataType.toString());
                    } else {
                        fields[TimestampUtil.MINUTE] = (int)temp;
                    }
                }
                fields[TimestampUtil.DAY]  = 0;
                break;
            case INTERVAL_MINUTE:
                // Move seconds up or down if they exceed definite limits.
                // Only bump nanoseconds up if they exceed the max
                // (we don't adjust downward).
                if (fields[TimestampUtil.NANOSECONDS] >= 1000000000) {
                    fields[TimestampUtil.SECOND] +=  (fields[TimestampUtil.NANOSECONDS] / 1000000000);
                }
                fields[TimestampUtil.NANOSECONDS]  =  0;
                if (fields[TimestampUtil.SECOND] >= 60) {
                    long temp = (long)fields[TimestampUtil.MINUTE] +
                            (fields[TimestampUtil.SECOND] / 60);
                    if (temp > Integer.MAX_VALUE) {
                        throw new ValueConversionException(
                                XQEMessageKeys.DAT_GeneralConversionError,               
                                dataType.toString(),
                                getIntervalString(
                                    dataType, sign, fields),
                                    dataType.toString());
                    } else {
                        fields[TimestampUtil.MINUTE] = (int)temp;
                    }
                }
                // Seconds are zeroed after their whole minutes are carried, as this qualifier
                // keeps minutes only.
                fields[TimestampUtil.SECOND] =  0;
                if (fields[TimestampUtil.HOUR]  >  0) {
                    long temp = (long)fields[TimestampUtil.MINUTE] +
                            (fields[TimestampUtil.HOUR] * 60);
                    if (temp > Integer.MAX_VALUE) {
                        throw new ValueConversionException(
                                XQEMessageKeys.DAT_GeneralConversionError,               
                                dataType.toString(),
                                getIntervalString(
                                    dataType, sign, fields),
                                    dataType.toString());
                    } else {
                        fields[TimestampUtil.MINUTE] = (int)temp;
                    }
                }
                fields[TimestampUtil.HOUR] = 0;
                if (fields[TimestampUtil.DAY] >  0) {
                    long temp = (long)fields[TimestampUtil.MINUTE] +
                            (fields[TimestampUtil.DAY] * 1440);
                    if (temp > Integer.MAX_VALUE) {
                        throw new ValueConversionException(
                                XQEMessageKeys.DAT_GeneralConversionError,               
                                dataType.toString(),
                                getIntervalString(
                                    dataType, sign, fields),
                                    dataType.toString());
                    } else {
                        fields[TimestampUtil.MINUTE] = (int)temp;
                    }
                }
                fields[TimestampUtil.DAY]  =  0;
                break;
            case INTERVAL_SECOND:
                // Move seconds up or down if they exceed definite limits.
                // Only bump nanoseconds up if they exceed the max
                // (we don't adjust downward).
                if (fields[TimestampUtil.NANOSECONDS] >= 1000000000) {
                    fields[TimestampUtil.SECOND] +=  (fields[TimestampUtil.NANOSECONDS] / 1000000000);
                    fields[TimestampUtil.NANOSECONDS] = fields[TimestampUtil.NANOSECONDS] % 1000000000;
                }
                // Minutes, hours and days are folded into seconds; for example 1 hour 2 minutes 3
                // seconds become 3,723 seconds, with the fraction kept beside them.
                if (fields[TimestampUtil.MINUTE]  >  0) {
                    long temp = (long)fields[TimestampUtil.SECOND] +
                            (fields[TimestampUtil.MINUTE] *  60);
                    if (temp > Integer.MAX_VALUE) {
                        throw new ValueConversionException(
                                XQEMessageKeys.DAT_GeneralConversionError,               
                                dataType.toString(),
                                getIntervalString(
                                    dataType, sign, fields),
                                    dataType.toString());
                    } else {
                        fields[TimestampUtil.SECOND] = (int)temp;
                    }
                }
                fields[TimestampUtil.MINUTE] =  0;
                if (fields[TimestampUtil.HOUR]  >  0) {
                    long temp = (long)fields[TimestampUtil.SECOND] +
                            (fields[TimestampUtil.HOUR] * 3600);
                    if (temp > Integer.MAX_VALUE) {
                        throw new ValueConversionException(
                                XQEMessageKeys.DAT_GeneralConversionError,               
                                dataType.toString(),
                                getIntervalString(
                                    dataType, sign, fields),
                                    dataType.toString());
                    } else {
                        fields[TimestampUtil.SECOND] = (int)temp;
                    }
                }
                fields[TimestampUtil.HOUR] = 0;
                if (fields[TimestampUtil.DAY] > 0) {
                    long temp =(long) fields[TimestampUtil.SECOND] +
                            (fields[TimestampUtil.DAY] * 86400);
                    if (temp > Integer.MAX_VALUE) {
                        throw new ValueConversionException(
                                XQEMessageKeys.DAT_GeneralConversionError,               
                                dataType.toString(),
                                getIntervalString(
                                    dataType, sign, fields),
                                    dataType.toString());
                    } else {
                        fields[TimestampUtil.SECOND] = (int)temp;
                    }
                }
                fields[TimestampUtil.DAY]  =  0;
                break;
        }
    } // normalize()

    /**
     * Formats a sign and fields as an interval literal shaped by the type's qualifier, with a
     * leading hyphen for a negative sign.
     */
    public static String getIntervalString(IDataType dataType,
            int sign, int[] fields) {
        String literal = null;
        StringBuilder b = new StringBuilder();
        // The type code chooses the year-month layout; any other type is formatted as a day-time
        // interval, and both branches cast the type to IntervalType.
        if (dataType.getCCLTypeCode() == DataTypeCode.CCLDTYPEYMINTERVAL) {
            // Year-month interval.
            if (sign < 0) {
                b.append("-");
            }
            switch(((IntervalType)dataType).getQualifier()) {
                case INTERVAL_YEAR_TO_MONTH:
                    // For example years 3 and months 5 give 3-05, or -3-05 with sign -1; the
                    // months are padded to two digits.
                    literal = String.format("%1$d-%2$02d", fields[0],
                            fields[1]);
                    break;
                case INTERVAL_YEAR:
                    literal = Integer.toString(fields[0]);
                    break;
                case INTERVAL_MONTH:
                    literal = Integer.toString(fields[1]);
                    break;
                default:
                    break;
            }
            b.append(literal);

        } else {
            // Day-time interval.
            String nanoSecond = DateTimeValue.convertNanosToFractionalString(fields[4]);
            if (sign < 0) {
                b.append("-");
            }

            // The fraction text from DateTimeValue is built for every day-time qualifier, but only
            // the qualifiers ending in seconds append it.
            switch(((IntervalType)dataType).getQualifier()) {
                case INTERVAL_DAY_TO_SECOND:
                    // For example 1 day, 2 hours, 3 minutes and 4 seconds give 1 02:03:04 followed
                    // by the fraction text.
                    literal =
                    String.format("%1$d %2$02d:%3$02d:%4$02d%5$s", fields[0],
                            fields[1], fields[2], fields[3],
                            nanoSecond);
                    break;
                case INTERVAL_DAY_TO_MINUTE:
                    literal =
                    String.format("%1$d %2$02d:%3$02d", fields[0],
                            fields[1], fields[2]);
                    break;
                case INTERVAL_DAY_TO_HOUR:
                    literal =
                    String.format("%1$d %2$02d", fields[0], fields[1]);
                    break;
                case INTERVAL_DAY:
                    literal = Integer.toString(fields[0]);
                    break;
                case INTERVAL_HOUR_TO_SECOND:
                    // Without a day field the hours lead and are not padded, so 51 hours, 0
                    // minutes and 0 seconds give 51:00:00 plus the fraction text.
                    literal =
                    String.format("%1$d:%2$02d:%3$02d%4$s", fields[1],
                            fields[2], fields[3],
                            nanoSecond);
                    break;
                case INTERVAL_HOUR_TO_MINUTE:
                    literal =
                    String.format("%1$d:%2$02d", fields[1],
                            fields[2]);
                    break;
                case INTERVAL_HOUR:
                    literal = Integer.toString(fields[1]);
                    break;
                case INTERVAL_MINUTE_TO_SECOND:
                    literal =
                    String.format("%1$d:%2$02d%3$s", fields[2],
                            fields[3], nanoSecond);
                    break;
                case INTERVAL_MINUTE:
                    literal = Integer.toString(fields[2]);
                    break;
                case INTERVAL_SECOND:
                    literal =
                    String.format("%1$d%2$s", fields[3], nanoSecond);
                    break;
                default:
                    break;
            }
            b.append(literal);
        }
        return b.toString();
    } // getIntervalString()

    /**
     * Parses "hh:mm:ss[.fffffffff]" into the given timestamp, on the epoch day in the default time
     * zone.
     */
    public void parseTime(String value,
            UnixTimestamp unixTimestamp) {
        // The match check runs before any splitting; a mismatch throws ValueConversionException
        // naming the string and the target type.
        Matcher m = TimeValue.TIME_PATTERN.matcher(value);
        if (!m.matches()) {
            throw new ValueConversionException(
                    XQEMessageKeys.DAT_GeneralConversionError, "string",value,"time");
        }
        // For example 13:45:07.25 splits into 13, 45 and 07.25.
        String[] timeFields = value.split(":");
        int hour = Integer.parseInt(timeFields[0]);
        int minute = Integer.parseInt(timeFields[1]);
        // "." is a special character in a regex, so it is escaped.
        timeFields = timeFields[2].split(PERIOD); 
        // The whole seconds come before the dot; a fraction, if present, is in timeFields[1].
        int second = Integer.parseInt(timeFields[0]);
        int nanoseconds = 0;
        if (timeFields.length > 1) {
            // The fraction digits are right-padded with the DateTimeValue.ZEROS entry at index 9
            // minus their count, so they are read as nanoseconds; the index assumes at most nine
            // digits.
            StringBuilder tmpBuf = new StringBuilder(timeFields[1]);
            tmpBuf.append(DateTimeValue.ZEROS[9 - timeFields[1].length()]);
            nanoseconds = Integer.parseInt(tmpBuf.toString());
        }
        // clear() resets every field to its epoch default, so the result is this time on
        // 1970-01-01. The default time zone is restored.
        calendar.clear();
        calendar.setTimeZone(TimeZone.getDefault());
        // Only the time-of-day fields are set; milliseconds stay zero from clear(), so the
        // fraction exists only in the nanoseconds passed below.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);

        // The two-argument set stores the instant and the fraction; no offset is passed.
        unixTimestamp.set(calendar.getTimeInMillis(), nanoseconds);
    } // parseTime()

    /**
     * Parses a time with an optional signed offset, such as 10:30:00+05:30, into the given
     * timestamp on the epoch day, storing the offset in milliseconds beside the instant.
     */
    public void parseTimeWithTZ(String value,
            UnixTimestamp unixTimestamp) {
        Matcher m = TimeWithTZValue.PATTERN.matcher(value);
        if (!m.matches()) {
            throw new ValueConversionException(
                    XQEMessageKeys.DAT_GeneralConversionError,"string",value,"time with time zone");
        }
        int sign = 1;
        // Any hyphen after the first character marks a negative offset, as in 10:00:00-05:00;
        // without one the sign stays 1, which also covers a plus offset.
        if(value.indexOf(HYPHEN) > 0) {
            sign = -1;
        }
        // value still has time zone on it, strip it off after splitting.
        String[] list = value.split(PLUS_OR_MINUS);

        // list[0] is the time part; list[1] exists only when an offset follows and holds that
        // offset.
        String[] timeFields = list[0].split(":");
        int hour = Integer.parseInt(timeFields[0]);
        int minute = Integer.parseInt(timeFields[1]);
        // "." is a special character in a regex, so it is escaped.
        timeFields = timeFields[2].split(PERIOD); 
        int second = Integer.parseInt(timeFields[0]);
        int nanoseconds = 0;
        
        if (timeFields.length > 1) {
            StringBuilder tmpBuf = new StringBuilder(timeFields[1]);
            tmpBuf.append(DateTimeValue.ZEROS[9 - timeFields[1].length()]);
            nanoseconds = Integer.parseInt(tmpBuf.toString());
        } else {
            nanoseconds = 0;
        }
        // Without an offset, the default time zone applies and rawOffset stays 0.
        calendar.clear();
        calendar.setTimeZone(TimeZone.getDefault());
        
        // Parse timezone.
        int rawOffset = 0;
        if (list.length > 1) {
            // The offset may give hours alone or hours and minutes, as in 05 or 05:30.
            String[] timeZoneFields = list[1].split(":");
            int tzHour = Integer.parseInt(timeZoneFields[0]);
            int tzMinute = 0;
            if (timeZoneFields.length == 2) {
                tzMinute = Integer.parseInt(timeZoneFields[1]);
            }
            // Time zone offsets are in milliseconds.  Hence the
            // conversions to milliseconds from hours and minutes.
            rawOffset = ((tzHour * 3600000) + (tzMinute * 60000)) * sign;
            // For +05:30 the offset is 5 × 3,600,000 + 30 × 60,000 = 19,800,000 ms, and the custom
            // zone ID is built from the same sign, hours and minutes.
            String timeZoneID =
                    TimeWithTZValue.createCustomTimeZoneID(sign, tzHour, tzMinute);
            // This sets the shared calendar's zone, and the zone stays for later add and subtract
            // calls on this instance.
            calendar.setTimeZone(new SimpleTimeZone(rawOffset, timeZoneID));
        }
        
        // The wall-clock fields are set after the zone, so they are read as local time in that
        // zone and getTimeInMillis gives the matching UTC instant.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);

        // The three-argument set also stores rawOffset, which is 0 when the string had no offset.
        unixTimestamp.set(calendar.getTimeInMillis(), nanoseconds,
                rawOffset);
    } // parseTimeWithTZ()

    /**
     * Parses a date and time such as 2021-03-04 05:06:07.5, with a space or a T between them, into
     * the given timestamp in the default time zone.
     */
    public void parseTimestamp(String value, UnixTimestamp unixTimestamp) {
        Matcher m = TimestampValue.PATTERN.matcher(value);
        if (!m.matches()) {
            throw new ValueConversionException(
                    XQEMessageKeys.DAT_GeneralConversionError,"string",value,"timestamp");
        }
        // Replace the "T" in XML Timestamps with a space so we can split on
        // white space.
        value = value.replace('T',' ');
        // list[0] is the date and list[1] the time.
        String[] list = value.split(" ");
        // The date is the first of the two values in the space separated list.
        String[] dateFields = list[0].split("-");
        // Year, month and day come from the hyphen-separated date.
        int year = Integer.parseInt(dateFields[0]);
        int month = Integer.parseInt(dateFields[1]) - 1; // 0 based.
        int day = Integer.parseInt(dateFields[2]);
        // The time is the second of the two values in the space separated list.
        String[] timeFields = list[1].split(":");
        int hour = Integer.parseInt(timeFields[0]);
        int minute = Integer.parseInt(timeFields[1]);
        // "." is a special character in a regex, so it is escaped.
        timeFields = timeFields[2].split(PERIOD); 
        int second = Integer.parseInt(timeFields[0]);
        int nanoseconds = 0;
        if (timeFields.length > 1) {
            StringBuilder tmpBuf = new StringBuilder(timeFields[1]);
            tmpBuf.append(DateTimeValue.ZEROS[9 - timeFields[1].length()]);
            nanoseconds = Integer.parseInt(tmpBuf.toString());
        } else {
            nanoseconds = 0;
        }
        // Calendar fields are set after clear(), so no fields are left over from a previous value.
        // The default time zone is restored, so a zone from an earlier call does not apply.
        calendar.clear();
        calendar.setTimeZone(TimeZone.getDefault());
        // Calendar.DATE is the day of the month; the month was already shifted to the 0-based
        // value Calendar expects.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);

        // The instant and fraction are stored without an offset, as in parseTime.
        unixTimestamp.set(calendar.getTimeInMillis(), nanoseconds);
    } // parseTimestamp

    /**
     * Parses a date, a time and either a signed offset or a trailing Z, such as
     * 2021-03-04T05:06:07-08:00, storing the instant, the fraction and the offset in milliseconds.
     */
    public void parseTimestampWithTZ(String value,
            UnixTimestamp unixTimestamp) {
        Matcher m = TimestampWithTZValue.PATTERN.matcher(value);
        if (!m.matches()) {
            throw new ValueConversionException(
                    XQEMessageKeys.DAT_GeneralConversionError, "string",value,"timestamp with time zone");
        }
        // Replace the "T" in XML Timestamps with a space so we can split on
        // white space.
        value = value.replace('T',' ');
        String[] list = value.split(" ");
        // The date is the first of the two values in the space separated list.
        String[] dateFields = list[0].split("-");
        int year = Integer.parseInt(dateFields[0]);
        int month = Integer.parseInt(dateFields[1]) - 1; // 0 based.
        int day = Integer.parseInt(dateFields[2]);
        // Get timezone sign.
        int nanoseconds = 0;
        int sign = 1;
        // Only the time part is searched, so the date's hyphens do not count; a hyphen there marks
        // a negative offset.
        if(list[1].indexOf(HYPHEN) > 0) {
            sign = -1;
        }
        // The time is the second of the two values in the space separated list.
        // A trailing "Z" instead of a time zone offset means UTC.

        // list[1] still has time zone on it, strip it off after splitting.
        list = list[1].split(PLUS_OR_MINUS);

        // After the split, list[0] holds the time, possibly ending in Z, and list[1] the offset
        // when one is present.
        String[] timeFields = list[0].split(":");

        int hour = Integer.parseInt(timeFields[0]);
        int minute = Integer.parseInt(timeFields[1]);
        // "." is a special character in a regex, so it is escaped.
        timeFields = timeFields[2].split(PERIOD); 
        boolean utcTime = false;
        // A Z right after the whole seconds, as in 07Z, is cut off and marks UTC.
        if (timeFields[0].indexOf('Z') > 0) {
            timeFields[0] = timeFields[0].substring(0, timeFields[0].length() - 1);
            utcTime = true;
        }
        int second = Integer.parseInt(timeFields[0]);
        if (timeFields.length > 1) {
            String nanoSecsStr = timeFields[1];
            // A trailing 'Z' after the fraction is stripped before padding the digits.
            if(nanoSecsStr.indexOf('Z') > 0) {
                nanoSecsStr = nanoSecsStr.substring(0,nanoSecsStr.length()-1);
                utcTime = true;
            }
            StringBuilder tmpBuf = new StringBuilder(nanoSecsStr);
            tmpBuf.append(DateTimeValue.ZEROS[9 - nanoSecsStr.length()]);
            nanoseconds = Integer.parseInt(tmpBuf.toString());
        } else {
            nanoseconds = 0;
        }
        int tzHour = 0;
        int tzMinute = 0;
        // For UTC the offset stays 0 hours and 0 minutes, so rawOffset below is 0 and list[1] is
        // not read.
        if(!utcTime) {        
            // Parse timezone.
            String[] timeZoneFields = list[1].split(":");
            // For example -08:00 gives tzHour 8 and tzMinute 0, and with sign -1 rawOffset becomes
            // -28,800,000 ms.
            tzHour = Integer.parseInt(timeZoneFields[0]);
            tzMinute = 0;
            if(timeZoneFields.length == 2) {
                tzMinute = Integer.parseInt(timeZoneFields[1]);
            }
        }
        // Time zone offsets are in milliseconds.  Hence the
        // conversions to milliseconds from hours and minutes.
        int rawOffset = ((tzHour * 3600000) + (tzMinute * 60000)) * sign;
        // The zone ID is built even for UTC, from the sign and the zero offset.
        String timeZoneID =
                TimeWithTZValue.createCustomTimeZoneID(sign, tzHour, tzMinute);
        // Unlike parseTimestamp, the shared calendar gets the parsed offset zone rather than the
        // default one, and keeps it after this call.
        calendar.clear();
        calendar.setTimeZone(new SimpleTimeZone(rawOffset, timeZoneID));
        // The wall-clock fields are read in that offset zone, so getTimeInMillis gives the UTC
        // instant.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);

        // rawOffset is stored beside the instant, so the output keeps the written offset as well
        // as the UTC time.
        unixTimestamp.set(calendar.getTimeInMillis(), nanoseconds,
                rawOffset);
    } // parseTimestampWithTZ

    /**
     * Parses a year-month interval, either as a signed literal such as -3-05 checked against the
     * target's qualifier or else as an XML duration such as P1Y2M, into the given struct.
     */
    public void parseYearMonthInterval(String ymValue, IntervalStruct intervalStruct) {
        // A string that fails this pattern is not rejected here; it falls through to the duration
        // parse below.
        Matcher m = IntervalYearMonthValue.PATTERN.matcher(ymValue);
        // sign has no initial value; each path below assigns it or throws.
        int years = 0, months = 0, sign;
        // The target struct's data type must be an IntervalType; its qualifier decides how the
        // literal is read.
        IntervalType dataType = (IntervalType)intervalStruct.dataType;
        if(m.matches()) {
            // A leading sign is stripped before splitting, so -3-05 is split as 3-05 and the
            // remaining hyphen is the year-month separator.
            if(ymValue.charAt(0) == '-') {
                sign = -1;
                ymValue = ymValue.substring(1);
            }
            else if(ymValue.charAt(0) == '+') {
                sign = 1;
                ymValue = ymValue.substring(1);
            }
            else {
                sign = 1;
            }
            // For example 3-05 splits into 3 and 05; a single number gives one element.
            String[] list = ymValue.split(HYPHEN);

            IntervalQualifier qualifier = dataType.getQualifier();

            // Only YEAR TO MONTH takes two parts; a hyphenated value for any other qualifier is
            // rejected.
            if (list.length > 1 &&
                    qualifier != IntervalQualifier.INTERVAL_YEAR_TO_MONTH) {
                throw new ValueConversionException(
                        XQEMessageKeys.DAT_GeneralConversionError, "string",ymValue, dataType.toString());
            }
            // The first part is read as years or as months depending on the qualifier.
            int value = Integer.parseInt(list[0]);
            switch (qualifier) {
                case INTERVAL_YEAR_TO_MONTH:
                    // YEAR TO MONTH needs both parts, so a bare 3 is rejected.
                    if (list.length != 2) {
                        throw new ValueConversionException(
                                XQEMessageKeys.DAT_GeneralConversionError, "string",ymValue, dataType.toString());
                    }
                    months = Integer.parseInt(list[1]);
                    // Months above 11 belong in the year part, so 1-12 is rejected.
                    if (months > 11) {
                        throw new ValueConversionException(
                                XQEMessageKeys.DAT_GeneralConversionError, "string",ymValue, dataType.toString());
                    }
                    years = value;
                    break;
                case INTERVAL_YEAR:
                    years = value;
                    break;
                case INTERVAL_MONTH:
                    months = value;
                    break;
                default:
                    break;
            }
        }
        else {
            try {
                // The duration path reads only years and months and does not check the qualifier,
                // so P1Y2M gives 1 year 2 months for any year-month target.
                Duration d = new Duration(ymValue);
                years = d.getYears();
                months = d.getMonths();

                // The duration's own negative flag gives the sign.
                if(d.isNegative()) {
                    sign = -1;
                }
                else {
                    sign = 1;
                }
            } catch (IllegalArgumentException e) {
                // A malformed duration's IllegalArgumentException is wrapped, with the original as
                // the cause.
                throw new ValueConversionException(
                        XQEMessageKeys.DAT_GeneralConversionError, e, "string",ymValue, dataType.toString());
            }
        }

        // The three-argument set stores sign, years and months; no normalize is called here, so an
        // INTERVAL_MONTH value of 27 stays 27 months.
        intervalStruct.set(sign, years, months);
    } // parseYearMonthInterval()

    public void parseDayTimeInterval(String dtValue, IntervalStruct intervalStruct) {
    } // parseDayTimeInterval()
} // TimestampUtil()
