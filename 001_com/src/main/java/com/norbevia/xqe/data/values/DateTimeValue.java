package com.norbevia.xqe.data.values;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.DataType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IntervalQualifier;
import com.norbevia.xqe.data.types.IntervalType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.ibm.json.java.internal.Serializer;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.dom4j.Element;

/**
 * Abstract base class for all values based on a java.util.GregorianCalendar.
 *
 * @see #getCalendar()
 */
public abstract class DateTimeValue extends Value implements IExtract, IAddable, ISubtractable {

    static final long serialVersionUID = -4231132006736867360L;

    /**
     * The UTC time zone.
     */
    public static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    // these constants are used in calculations for converting values
    // among the various Date/Time types
    public static final int NANOSECONDS_PER_MILLISECOND = 1000000;
    public static final int MILLISECONDS_PER_SECOND = 1000;
    public static final int SECONDS_PER_MINUTE = 60;
    public static final int MINUTES_PER_HOUR = 60;
    public static final int HOURS_PER_DAY = 24;
    public static final int DAYS_PER_WEEK = 7;
    public static final int NANOSECONDS_PER_SECOND = NANOSECONDS_PER_MILLISECOND * MILLISECONDS_PER_SECOND;
    public static final int MILLISECONDS_PER_MINUTE = MILLISECONDS_PER_SECOND * SECONDS_PER_MINUTE;
    public static final int MILLISECONDS_PER_HOUR = MILLISECONDS_PER_MINUTE * MINUTES_PER_HOUR;
    public static final int MILLISECONDS_PER_DAY = MILLISECONDS_PER_HOUR * HOURS_PER_DAY;
    public static final int MILLISECONDS_PER_WEEK = MILLISECONDS_PER_DAY * DAYS_PER_WEEK;
    public static final int SECONDS_PER_HOUR = SECONDS_PER_MINUTE * MINUTES_PER_HOUR;
    public static final int SECONDS_PER_DAY = SECONDS_PER_HOUR * HOURS_PER_DAY;
    public static final int MINUTES_PER_DAY = MINUTES_PER_HOUR * HOURS_PER_DAY;
    public static final int MONTHS_PER_YEAR = 12;
    public static final int MONTHS_PER_QUARTER = 3;
    public static final int QUARTERS_PER_YEAR = 4;

    public static final String CONFIG_INCLUDE_DST_IN_TZ_OFFSET = "general.includeDstInTimeZoneOffset";

    private static final String ONE = "1";
    private static final int PRIME = 31;
    public static final String RX_DATE = "[0-9]{1,4}+-[0-9]{1,2}+-[0-9]{1,2}+";
    public static final String RX_TIME = "[0-9]{1,2}+:[0-9]{1,2}+:[0-9]{1,2}+(\\.[0-9]{1,9}+)?";
    public static final String RX_TIMEZONE = "(\\+|-)[0-9]{1,2}+(:[0-9]{1,2}+)?";
    public static final String SPACE = " ";
    public static final String HYPHEN = "-";
    public static final String PLUS = "+";
    public static final String COLON = ":";
    public static final String PERIOD = ".";
    public static final String ZERO_NANOSECONDS = "000";

    public static final int NUMBER_OF_DAYS_IN_FIRST_ISO_WEEK = 4; // The first week of the year is the first one that
                                                                  // has 4 or more days within the year.
    public static final int ISO_FIRST_DAY_OF_WEEK = Calendar.MONDAY;
    // offset that maps Calendar.DAY_OF_WEEK (Sunday = 1) onto ISO numbering (Monday = 1)
    public static final int ISO_DOW_CONVERSION_FACTOR = 5;

    public static final int PRECISION = 9;
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    public static final String TIME_FORMAT = "HH:mm:ss";

    public static final String[] ZEROS = {"", "0", "00", "000", "0000", "00000", "000000", "0000000", "00000000",
            "000000000"};

    /***
     * The list of date time patterns to try when parsing a string in set(String sValue).
     */
    protected static final String[] DATETIME_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy.MM.dd G 'at' HH:mm:ss z",
            "yyyyy.MMMMM.dd GGG hh:mm aaa", "MMM dd, yyyy hh:mm:ss aaa", "yyyy-MM-dd", "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE MMM dd HH:mm:ss Z yyyy"};

    /**
     * Number of fractional second digits kept for JDBC.
     */
    private static final byte JDBC_NANOSECOND_PRECISION = 3; // JDBC supports only 3 digits of precision

    // Template calendar; each value clones it lazily, when and if a value is actually stored in it.
    private static final GregorianCalendar GC_VALUE = new GregorianCalendar();

    /**
     * Initialize a GregorianCalendar
     */
    static {
        // ISO week rules apply here: weeks start Monday, and week 1 needs at least 4 days in the
        // new year. Every value inherits these through the clone. clear() leaves all fields at
        // their epoch defaults.
        GC_VALUE.setFirstDayOfWeek(ISO_FIRST_DAY_OF_WEEK);
        GC_VALUE.setMinimalDaysInFirstWeek(NUMBER_OF_DAYS_IN_FIRST_ISO_WEEK);
        GC_VALUE.clear();

    } // end class initializer block

    /**
     * Cached configuration setting, see {@link #includeDstInTimeZoneOffset()}.
     */
    private static Boolean includeDstInTimeZoneOffset = null;

    /**
     * @return true if the calculation of time zone offset of values includes daylight saving time when the value is in
     *         daylight saving mode. See {@link #inDaylightTime()}.
     *
     */
    private static Boolean includeDstInTimeZoneOffset() {
        // The setting is read once and cached for the life of the class. It defaults to true when
        // not configured.
        if (includeDstInTimeZoneOffset == null) {
            XQEConfiguration config = XQEConfigurationManager.getInstance().getOrCreateXQEConfiguration();
            includeDstInTimeZoneOffset = config.getBooleanProperty(CONFIG_INCLUDE_DST_IN_TZ_OFFSET + "[@enabled]", true);
        }
        return includeDstInTimeZoneOffset;
    }

    // Values are stored as GregorianCalendar so they can be converted to any
    // of the required types. Gregorian Calendar 0 times correspond to "1/1/1970"
    protected GregorianCalendar value;

    protected int nanoseconds = 0;

    // Holds the time in milliseconds until the GregorianCalendar object is needed;
    // -1 when not in use.
    private long milliseconds = -1;

    protected static final Value ONE_SECOND;
    protected static final Value ONE_DAY;
    static {
        // These shared one-unit intervals are built once at class load.
        IntervalType type = DataTypeFactory.getIntervalDayTimeType(IntervalQualifier.INTERVAL_SECOND);
        ONE_SECOND = (Value) type.createValue();
        ONE_SECOND.set(ONE);
        IntervalType type1 = DataTypeFactory.getIntervalDayTimeType(IntervalQualifier.INTERVAL_DAY);
        ONE_DAY = (Value) type1.createValue();
        ONE_DAY.set(ONE);
    }

    DateTimeValue(DataType t) {
        super(t);
        setNull();
        value = null;
    }

    /**
     * @return the default DateTimeValue to be used by the DateTime classes
     */
    private GregorianCalendar getTheCalendarValue() {
        // The calendar is cloned from the ISO-configured template only on first use. Any deferred
        // millisecond time is then moved into it, and the sentinel goes back to -1.
        if (value == null) {
            value = (GregorianCalendar) GC_VALUE.clone();
            if (milliseconds != -1) { // set the milliseconds by default if needed
                value.setTimeInMillis(milliseconds);
                milliseconds = -1;
            }
        }
        return value;
    }

    /**
     * @param field
     *            the calendar field to retrieve
     * @return the value of the given calendar <code>field</code>.
     * @see GregorianCalendar#get(int)
     * @see #getTheCalendarValue()
     */
    private int getTheCalendarValue(int field) {
        return getTheCalendarValue().get(field);
    }

    /**
     * clears the calendar
     */
    private void clearCalendarValue() {
        if (value != null) {
            value.clear();
        }
    }

    protected void clear() {
        value = null;
    }

    /**
     * adds aItem to the calendar
     *
     * @param property
     *            the calendar field to modify.
     * @param aItem
     *            the amount to add to the field.
     * @see Calendar#add(int, int)
     */
    private void addCalendarValue(int property, int aItem) {
        getTheCalendarValue().add(property, aItem);
    }

    /**
     * @return the actual underlying Calendar object.
     */
    public Calendar getCalendar() {
        return getTheCalendarValue();
    }

    /**
     * Returns the difference between two dates in milliseconds without taking into account the Daylight Saving Time (DST).
     *
     * @param c1
     *            operand 1.
     * @param c2
     *            operand 2.
     *
     * @return difference in milliseconds.
     */
    public static long subtractNoDST(Calendar c1, Calendar c2) {
        // Both calendars are rebuilt in UTC from the wall-clock fields, so a DST transition
        // between the two moments adds no hour. Only the standard zone offsets are then subtracted
        // back in. For example, 01:00 and 03:00 in the same zone differ by 7200000 ms, even across
        // a spring-forward.
        Calendar cc1 = new GregorianCalendar(UTC);
        Calendar cc2 = new GregorianCalendar(UTC);

        cc1.set(Calendar.YEAR, c1.get(Calendar.YEAR));
        cc1.set(Calendar.MONTH, c1.get(Calendar.MONTH));
        cc1.set(Calendar.DAY_OF_MONTH, c1.get(Calendar.DAY_OF_MONTH));
        cc1.set(Calendar.HOUR_OF_DAY, c1.get(Calendar.HOUR_OF_DAY));
        cc1.set(Calendar.MINUTE, c1.get(Calendar.MINUTE));
        cc1.set(Calendar.SECOND, c1.get(Calendar.SECOND));
        // Milliseconds are zeroed, so the result is in whole seconds.
        cc1.set(Calendar.MILLISECOND, 0);
        cc1.setLenient(false);

        cc2.set(Calendar.YEAR, c2.get(Calendar.YEAR));
        cc2.set(Calendar.MONTH, c2.get(Calendar.MONTH));
        cc2.set(Calendar.DAY_OF_MONTH, c2.get(Calendar.DAY_OF_MONTH));
        cc2.set(Calendar.HOUR_OF_DAY, c2.get(Calendar.HOUR_OF_DAY));
        cc2.set(Calendar.MINUTE, c2.get(Calendar.MINUTE));
        cc2.set(Calendar.SECOND, c2.get(Calendar.SECOND));
        cc2.set(Calendar.MILLISECOND, 0);
        cc2.setLenient(false);

        // Subtract, taking the zone offsets into account too.
        long diff = cc1.getTimeInMillis() - cc2.getTimeInMillis() - c1.get(Calendar.ZONE_OFFSET)
                + c2.get(Calendar.ZONE_OFFSET);
        return diff;
    }

    /**
     * @return the value in milliseconds from January 1, 1970.
     * @see GregorianCalendar#getTimeInMillis()
     */
    public long getMilliseconds() {
        // This shortcut avoids creating a calendar just to read back a deferred time.
        if (value == null && milliseconds != -1) {
            return milliseconds;
        }

        return getTheCalendarValue().getTimeInMillis();
    }

    public int getYear() throws XQERuntimeException {
        return getTheCalendarValue(Calendar.YEAR);
    }

    public int getQuarter() throws XQERuntimeException {
        // Month 5 gives (4/3)+1 = 2, and month 12 gives 4.
        return (getMonth() - 1) / MONTHS_PER_QUARTER + 1;
    }

    public int getMonth() throws XQERuntimeException {
        // Calendar months run from 0 to 11, and this returns 1 to 12.
        return getTheCalendarValue(Calendar.MONTH) + 1; // Calendar class defines month in the range 0 - 11
    }

    public int getDay() throws XQERuntimeException {
        return getTheCalendarValue(Calendar.DAY_OF_MONTH);
    }

    public int getHour() throws XQERuntimeException {
        return getTheCalendarValue(Calendar.HOUR_OF_DAY);
    }

    public int getMinute() throws XQERuntimeException {
        return getTheCalendarValue(Calendar.MINUTE);
    }

    public int getSecond() throws XQERuntimeException {
        return getTheCalendarValue(Calendar.SECOND);
    }

    public int getNanoseconds() throws XQERuntimeException {
        return nanoseconds;
    }

    public TimeZone getTimeZone() {
        return getTheCalendarValue().getTimeZone();
    }

    public boolean useDaylight() {
        TimeZone timeZone = getTimeZone();
        return timeZone.useDaylightTime();
    }

    /**
     * This is the result of: <code>getTimeZone().inDaylightTime(getDate())</code>. This can return true even if {@link #getDSTOffset()} returns 0. That is because
     * <ol>
     * <li><code>getTimeZone().inDaylightTime(getDate())</code> returns true if the day saving mode is used during the Date argument; it doesn't reflect the DST during
     * getDSTOffset()
     * <li><code>getDSTOffset()</code> is computed using the underlying GC <code>DST_OFFSET</code> Calendar field which is set only after a call to
     * Calendar.getTimeInMillis().
     * </ol>
     *
     * @return true if the Date is in daylight saving time
     *
     * @see java.util.TimeZone#inDaylightTime(Date)
     * @see #useDaylight()
     */
    public boolean inDaylightTime() {
        final TimeZone timeZone = getTimeZone();
        return timeZone.inDaylightTime(getDate());
    }

    /**
     * When DST counting is enabled and the date falls in daylight time, DST savings are added
     * explicitly, because the DST_OFFSET field may not be computed yet. For example, a -5 h zone
     * with 1 h savings gives -4.
     */
    public int getTimeZoneHour() {
        // The DST offset may not be set in the calendar even when the time is within the DST period.
        return (includeDstInTimeZoneOffset() && inDaylightTime()) ? (getZoneOffset() + getTimeZone().getDSTSavings())
                / MILLISECONDS_PER_HOUR : getZoneOffset() / MILLISECONDS_PER_HOUR;
    }

    public int getTimeZoneMinute() {
        // The minute part keeps the sign of the offset. For example, +5:30 (19800000 ms) gives 30,
        // and -3:30 gives -30.
        return (includeDstInTimeZoneOffset() && inDaylightTime()) ? (getZoneOffset() + getTimeZone().getDSTSavings())
                % MILLISECONDS_PER_HOUR / MILLISECONDS_PER_MINUTE : getZoneOffset() % MILLISECONDS_PER_HOUR
                / MILLISECONDS_PER_MINUTE;
    }

    public int getEpoch() {
        // Integer division truncates toward zero, so -1500 ms gives epoch -1, not -2.
        return (int) (getMilliseconds() / MILLISECONDS_PER_SECOND);
    }

    public int getDSTOffset() {
        return getTheCalendarValue(Calendar.DST_OFFSET);
    }

    @Override
    public Date getDate() {
        if (isNull()) {
            return null;
        }

        return new Date(getMilliseconds());
    }

    private int getZoneOffset() {
        return getTheCalendarValue(Calendar.ZONE_OFFSET);
    }

    @Override
    public java.sql.Date getJdbcDate() {
        if (isNull()) {
            return null;
        }

        return new java.sql.Date(getMilliseconds());
    }

    @Override
    public java.sql.Time getTime() {
        if (isNull()) {
            return null;
        }

        return new java.sql.Time(getMilliseconds());
    }

    @Override
    public java.sql.Timestamp getTimestamp() {
        if (isNull()) {
            return null;
        }

        // setNanos replaces the whole fractional second. The full sub-second part therefore comes
        // from the nanoseconds field, not from the milliseconds.
        java.sql.Timestamp timestamp = new java.sql.Timestamp(getMilliseconds());
        timestamp.setNanos(getNanoseconds());
        return timestamp;
    }

    @Override
    public LocalDate getLocalDate() {
        if (isNull()) {
            return null;
        }

        return LocalDate.of(getYear(), getMonth(), getDay());
    }

    @Override
    public LocalTime getLocalTime() {
        if (isNull()) {
            return null;
        }

        return LocalTime.of(getHour(), getMinute(), getSecond(), getNanoseconds());
    }

    @Override
    public OffsetTime getOffsetTime() {
        if (isNull()) {
            return null;
        }

        return getLocalTime().atOffset(ZoneOffset.ofHoursMinutes(getTimeZoneHour(), getTimeZoneMinute()));
    }

    @Override
    public LocalDateTime getLocalDateTime() {
        if (isNull()) {
            return null;
        }

        return LocalDateTime.of(getYear(), getMonth(), getDay(), getHour(), getMinute(), getSecond(), getNanoseconds());
    }

    @Override
    public OffsetDateTime getOffsetDateTime() {
        if (isNull()) {
            return null;
        }

        return getLocalDateTime().atOffset(ZoneOffset.ofHoursMinutes(getTimeZoneHour(), getTimeZoneMinute()));
    }

    /*
     * (non-Javadoc)
     *
     * @see com.norbevia.xqe.data.values.Value#set(java.lang.Object)
     */
    @Override
    public void set(Object value) throws UnsupportedOperationException {
        // UnixTimestamp goes to its own overload so that its nanoseconds are kept. Everything else
        // uses the generic setter.
        if (value instanceof TimestampColumnVector.UnixTimestamp) {
            set(((TimestampColumnVector.UnixTimestamp) value));
        } else {
            super.set(value);
        }
    }

    /**
     * Sets the value including nanosecond resolution.
     *
     * @param ts
     *            value to set
     */
    public void set(TimestampColumnVector.UnixTimestamp ts) {
        set(ts.milliseconds);
        // This runs after set(long), which derives nanoseconds from the milliseconds, so this call
        // overrides that value.
        setNanoseconds(ts.nanoseconds);
    }

    @Override
    public void set(String sValue) {
        // Null, the empty string and the literal "[NULL]" all make the value SQL null rather than
        // raising a conversion error.
        if (sValue == null || sValue.compareTo("") == 0 || sValue.compareTo("[NULL]") == 0) {
            setNull();
            return;
        }

        // A bare SimpleDateFormat parses with the default locale pattern first. A parse counts
        // only when it has no error and consumes the whole string, so trailing text rejects a
        // pattern. The position is reset before each next try.
        SimpleDateFormat df = new SimpleDateFormat();
        ParsePosition pp = new ParsePosition(0);

        // Try the default format
        df.parse(sValue, pp);
        if (pp.getErrorIndex() != -1 || pp.getIndex() != sValue.length()) {
            pp.setErrorIndex(0);
            pp.setIndex(0);

            // Walk through our patterns
            for (String pattern : DATETIME_PATTERNS) {
                df.applyPattern(pattern);
                df.parse(sValue, pp);
                if (pp.getErrorIndex() == 0 && pp.getIndex() == sValue.length()) {
                    set(df.getCalendar());
                    setNotNull();
                    return;
                } else {
                    pp.setErrorIndex(0);
                    pp.setIndex(0);
                }
            }
        } else {
            set(df.getCalendar());
            setNotNull();
            return;
        }
        // This is reached only when no pattern matched the entire string.
        throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "string",
                sValue, "date");
    }

    @Override
    public void set(long lValue) {
        // Must do it in terms of the previous 1000 milliseconds boundary
        // to allow for correct nanosecond conversion
        long integralSeconds = (lValue / MILLISECONDS_PER_SECOND) * MILLISECONDS_PER_SECOND;
        setNanoseconds((int) ((lValue % MILLISECONDS_PER_SECOND) * NANOSECONDS_PER_MILLISECOND));
        // Java's % keeps the sign of the dividend, so negative inputs need borrowing a second. For
        // example, -1500 first gives -1000 ms and -500000000 ns. It becomes -2000 ms and 500000000
        // ns, which still totals -1.5 s.
        if (getNanoseconds() < 0) {
            setNanoseconds(NANOSECONDS_PER_SECOND + getNanoseconds());
            integralSeconds = (integralSeconds / MILLISECONDS_PER_SECOND - 1) * MILLISECONDS_PER_SECOND;
        }

        setNotNull();
        // Resetting an existing calendar first means no field left from a previous value survives
        // the new time.
        clearCalendarValue();
        setTimeInMillis(integralSeconds);
    }

    /**
     * Set the value from a Calendar. Calendar uses milliseconds so we lose some precision here.
     *
     * @param calendar
     *            Calendar to set.
     */
    public void set(Calendar calendar) {
        // The nanoseconds come from the calendar's MILLISECOND field, so finer precision is not
        // available. For example, 123 ms becomes 123000000 ns.
        setNotNull();
        clearCalendarValue();
        TimeZone timeZone = calendar.getTimeZone();
        long timeInMillis = calendar.getTimeInMillis();
        int pNanos = calendar.get(Calendar.MILLISECOND) * NANOSECONDS_PER_MILLISECOND;
        set(timeZone, timeInMillis, pNanos);
        clearMillisecond();
    }

    /**
     * Sets record to the time zone, time in millis and nanos.
     */
    private void set(TimeZone timeZone, long timeInMillis, int pNanos) {
        setTimeZone(timeZone);
        setTimeInMillis(timeInMillis);
        setNanoseconds(pNanos);
    }

    public void set(java.util.Date dValue) {
        if (dValue == null) {
            setNull();
            return;
        }

        setNotNull();
        clearCalendarValue();
        setTimeInMillis(dValue.getTime());
        // The milliseconds are dropped from the calendar because any fractional second is held
        // only in nanoseconds. For a Timestamp, getNanos already includes the milliseconds, so
        // keeping both would count them twice.
        clearMillisecond();
        // A plain Date keeps whole seconds only, and its milliseconds are discarded.
        setNanoseconds(0);
    }

    @Override
    public void set(Timestamp dValue) {
        if (dValue == null) {
            setNull();
            return;
        }

        setNotNull();
        clearCalendarValue();
        setTimeInMillis(dValue.getTime());
        clearMillisecond();
        setNanoseconds(dValue.getNanos());
    }

    private void setTimeInMillis(long time) {
        // Once a calendar exists, it must receive the time. Writing only the deferred field would
        // be ignored, because the calendar takes precedence.
        if (value != null) {
            getTheCalendarValue().setTimeInMillis(time);
        } else {
            milliseconds = time;
        }
    }

    protected void setYear(int year) {
        getTheCalendarValue().set(Calendar.YEAR, year);
    }

    protected void setMonth(int month) {
        // This takes a 1-based month and stores it in Calendar's 0-based form.
        getTheCalendarValue().set(Calendar.MONTH, month - 1);
    }

    protected void setDay(int day) {
        getTheCalendarValue().set(Calendar.DAY_OF_MONTH, day);
    }

    protected void setHour(int pHour) {
        getTheCalendarValue().set(Calendar.HOUR_OF_DAY, pHour);
    }

    protected void setMinute(int pMinutes) {
        getTheCalendarValue().set(Calendar.MINUTE, pMinutes);
    }

    protected void setSecond(int pSecond) {
        getTheCalendarValue().set(Calendar.SECOND, pSecond);
    }

    public void setNanoseconds(int pNanos) {
        this.nanoseconds = pNanos;
    }

    private void clearMillisecond() {
        getTheCalendarValue().set(Calendar.MILLISECOND, 0);
    }

    protected void setTimeZone(TimeZone tz) {
        getTheCalendarValue().setTimeZone(tz);
    }

    /**
     * Sets the value to be from the time zone identified by <code>offset</code>.
     *
     * @param offset
     *            the time zone offset in milliseconds
     */
    public void setTimeZone(int offset) {
        // This builds a fixed-offset zone with no DST from the offset in milliseconds.
        String timeZoneID = TimeWithTZValue.createCustomTimeZoneID(offset);
        setTimeZone(new SimpleTimeZone(offset, timeZoneID));
    }

    /* IAddable operations
     */

    @Override
    public abstract void add(IValue operand);

    /**
     * Add #iValue to year property
     *
     * @param iValue
     *            value to add
     */
    public void addYears(int iValue) {
        if (isNull()) {
            return;
        }

        addCalendarValue(Calendar.YEAR, iValue);
    }

    /**
     * Add #iValue to quarter property
     *
     * @param iValue
     *            value to add
     */
    public void addQuarters(int iValue) {
        if (isNull()) {
            return;
        }

        int nMonths = iValue * MONTHS_PER_QUARTER;
        addCalendarValue(Calendar.MONTH, nMonths);
    }

    /**
     * Add #iValue to month property
     *
     * @param iValue
     *            value to add
     */
    public void addMonths(int iValue) {
        if (isNull()) {
            return;
        }

        addCalendarValue(Calendar.MONTH, iValue);
    }

    /**
     * Add #iValue to week property
     *
     * @param iValue
     *            value to add
     */
    public void addWeeks(int iValue) {
        if (isNull()) {
            return;
        }

        int nDays = iValue * DAYS_PER_WEEK;
        addCalendarValue(Calendar.DAY_OF_MONTH, nDays);
    }

    /**
     * Add #iValue to day property
     *
     * @param iValue
     *            value to add
     */
    public void addDays(int iValue) {
        if (isNull()) {
            return;
        }

        addCalendarValue(Calendar.DAY_OF_MONTH, iValue);
    }

    /**
     * Add #iValue to hour property
     *
     * @param iValue
     *            value to add
     */
    public void addHours(int iValue) {
        if (isNull()) {
            return;
        }

        addCalendarValue(Calendar.HOUR, iValue);
    }

    /**
     * Add #iValue to minute property
     *
     * @param iValue
     *            value to add
     */
    public void addMinutes(int iValue) {
        if (isNull()) {
            return;
        }

        addCalendarValue(Calendar.MINUTE, iValue);
    }

    /**
     * Add #iValue to second property
     *
     * @param iValue
     *            value to add
     */
    public void addSeconds(int iValue) {
        if (isNull()) {
            return;
        }

        addCalendarValue(Calendar.SECOND, iValue);
    }

    /**
     * Add #iValue to nanosecond property
     *
     * @param iValue
     *            value to add
     */
    public void addNanoSeconds(long iValue) {
        if (isNull()) {
            return;
        }

        // Nanoseconds are normalised into [0, 1e9) and whole seconds carry into the calendar. For
        // example, 900000000 + 300000000 gives +1 s and 200000000 ns. Also, 100000000 - 300000000
        // gives -1 s and 800000000 ns.
        long nanosecs = getNanoseconds() + iValue;
        int seconds = (int) (nanosecs / NANOSECONDS_PER_SECOND);
        setNanoseconds((int) (nanosecs % NANOSECONDS_PER_SECOND));

        if (getNanoseconds() < 0) {
            seconds--;
            setNanoseconds(getNanoseconds() + NANOSECONDS_PER_SECOND);
        }

        addCalendarValue(Calendar.SECOND, seconds);
    } // end addNanoSeconds

    /**
     * Subtract #iValue to year property
     *
     * @param iValue
     *            value to subtract
     */
    public void subtractYears(int iValue) {
        if (isNull()) {
            return;
        }

        addYears(-iValue);
    }

    /**
     * Subtract #iValue to quarter property
     *
     * @param iValue
     *            value to subtract
     */
    public void subtractQuarters(int iValue) {
        if (isNull()) {
            return;
        }

        addQuarters(-iValue);
    }

    /**
     * Subtract #iValue to month property
     *
     * @param iValue
     *            value to subtract
     */
    public void subtractMonths(int iValue) {
        if (isNull()) {
            return;
        }

        addMonths(-iValue);
    }

    /**
     * Subtract #iValue to week property
     *
     * @param iValue
     *            value to subtract
     */
    public void subtractWeeks(int iValue) {
        if (isNull()) {
            return;
        }

        addWeeks(-iValue);
    }

    /**
     * Subtract #iValue to day property
     *
     * @param iValue
     *            value to subtract
     */
    public void subtractDays(int iValue) {
        if (isNull()) {
            return;
        }

        addDays(-iValue);
    }

    /**
     * Subtract #iValue to hour property
     *
     * @param iValue
     *            value to subtract
     */
    public void subtractHours(int iValue) {
        if (isNull()) {
            return;
        }

        addHours(-iValue);
    }

    /**
     * Subtract #iValue to minute property
     *
     * @param iValue
     *            value to subtract
     */
    public void subtractMinutes(int iValue) {
        if (isNull()) {
            return;
        }

        addMinutes(-iValue);
    }

    /**
     * Subtract #iValue to second property
     *
     * @param iValue
     *            value to subtract
     */
    public void subtractSeconds(int iValue) {
        if (isNull()) {
            return;
        }

        addSeconds(-iValue);
    }

    /**
     * Subtract #iValue to nanosecond property
     *
     * @param iValue
     *            value to subtract
     */
    public void subtractNanoSeconds(int iValue) {
        if (isNull()) {
            return;
        }

        addNanoSeconds(-iValue);
    }

    /**
     * set this to (operand1 - operand2)
     *
     * @param value1
     * @param value2
     */
    @Override
    public void subtract(IValue value1, IValue value2) throws ValueArithmeticException {
        set(value1);
        this.subtract(value2);
    }

    /**
     * The point one nanosecond after this one; DateValue steps by one day.
     */
    public DateTimeValue next() throws SQLException {
        DateTimeValue v = (DateTimeValue) copy();
        v.addNanoSeconds(1);
        return v;
    }

    /**
     * The point one nanosecond before this one; DateValue steps by one day.
     */
    public DateTimeValue prior() throws SQLException {
        DateTimeValue v = (DateTimeValue) copy();
        v.subtractNanoSeconds(1);
        return v;
    }

    // Comparison operations
    @Override
    public int compareTo(Object object) {
        // Only interoperate with other dates
        Value val = (Value) object;
        if (isNull() && val.isNull()) {
            return 0;
        }
        if (!isNull() && val.isNull()) {
            return 1;
        }
        if (isNull() && !val.isNull()) {
            return -1;
        }

        int result;

        // for the string values cast them to the object type and create
        // a new DateTimeValue Object
        DateTimeValue rhv = object instanceof TextValue
                             ? DataValueFactory.createTimestampValue()
                             : (DateTimeValue) object;


        if (object instanceof TextValue) {
            rhv.set(((TextValue) object).getTimestamp());
        }

        // The order is by milliseconds first; nanoseconds break ties only when the milliseconds
        // are equal.
        if (getMilliseconds() > rhv.getMilliseconds()) {
            result = 1;
        } else if (getMilliseconds() < rhv.getMilliseconds()) {
            result = -1;
        } else if (getNanoseconds() == rhv.getNanoseconds()) {
            result = 0;
        } else if (getNanoseconds() > rhv.getNanoseconds()) {
            result = 1;
        } else {
            result = -1;
        }

        return result;
    } // end compareTo

    @Override
    public boolean equals(Object o) {
        // Equality follows compareTo, so values in different zones at the same instant are equal.
        return compareTo(o) == 0;
    }

    @Override
    public int hashCode() {
        if (!isOK()) {
            if (isNull()) {
                return Value.NULL_STRING_HASH;
            } else {
                return getState().hashCode();
            }
        } else {
            // The hash uses the same milliseconds and nanoseconds that compareTo orders on, which
            // keeps it consistent with equals.
            return PRIME * Long.hashCode(getMilliseconds()) + getNanoseconds();
        }
    }

    public BooleanValue sqlCompareTo(Object object) {
        DateTimeValue other = ((DateTimeValue) object);

        // This follows SQL three-valued logic: any null operand gives UNKNOWN, not FALSE.
        if (isNull() || other.isNull()) {
            return BooleanValue.UNKNOWN;
        }

        if ((getMilliseconds() == other.getMilliseconds() && getNanoseconds() == other.getNanoseconds())) {
            return BooleanValue.TRUE;
        }
        return BooleanValue.FALSE;
    }

    public static String convertNanosToFractionalString(int nanos) {
        // Zero yields the empty string and no period. Otherwise the digits are left-padded to 9.
        // For example, 5000000 gives ".005000000".
        if (nanos == 0) {
            return ZEROS[0];
        }

        StringBuilder builder = new StringBuilder();
        builder.append(PERIOD);

        String nanosString = Integer.toString(nanos);
        builder.append(ZEROS[PRECISION - nanosString.length()]);
        builder.append(nanosString);

        return builder.toString();
    }

    public static int extractNanoseconds(String pValue) throws XQERuntimeException {

        // Short input is treated as leading fractional digits and right-padded to 9. For example,
        // "5" gives 500000000, and "123" gives 123000000.
        int numZeros = PRECISION - pValue.length();
        if (numZeros != 0) {
            pValue = pValue + ZEROS[numZeros];
        }

        return Integer.parseInt(pValue);
    }

    public String convertTimeZoneToString() {
        StringBuilder builder = new StringBuilder();
        int hour = getTimeZoneHour();
        // The minute is made positive because the sign is written once, from the hour. An offset
        // such as -0:30 has hour 0, so it prints with a plus sign.
        int minute = Math.abs(getTimeZoneMinute());

        if (hour < 0) {
            hour = -hour;
            builder.append(HYPHEN);
        } else {
            builder.append(PLUS);
        }

        // need to pad with leading zeros
        DecimalFormat format = new DecimalFormat(ZEROS[2]);
        builder.append(format.format(hour) + COLON + format.format(minute));

        return builder.toString();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.norbevia.xqe.data.values.IExtract#extract(int)
     */
    @Override
    public double extract(int field) {
        // These are the field codes for extract: 1=year, 2=month, 3=day, 4=hour, 5=minute,
        // 6=seconds with fraction, 7/8=zone hour/minute, 9=epoch. Any other code gives 0.
        switch (field) {
            case 1: // year
                return getYear();
            case 2: // month
                return getMonth();
            case 3: // day
                return getDay();
            case 4: // hour
                return getHour();
            case 5: // minute
                return getMinute();
            case 6: { // second
                double result = getSecond();
                // For example, 5 s and 250000000 ns gives 5.25.
                result += (getNanoseconds() / 1E9);
                return result;
            }
            case 7: // time zone hour
                return getTimeZoneHour();
            case 8: // time zone minute
                return getTimeZoneMinute();
            case 9: // epoch
                return getEpoch();
        }

        return 0;
    }

    @Override
    public String getXSDLiteral() {
        if (isNull()) {
            return null;
        }

        // The fractional part is written only when nanoseconds are nonzero, and then always with 9
        // digits.
        if (getNanoseconds() > 0) {
            return String.format("%1$4d-%2$02d-%3$02dT%4$02d:%5$02d:%6$02d.%7$09d", getYear(), getMonth(),
                    getDay(), getHour(), getMinute(), getSecond(), getNanoseconds());
        }
        return String.format("%1$4d-%2$02d-%3$02dT%4$02d:%5$02d:%6$02d", getYear(), getMonth(), getDay(),
                getHour(), getMinute(), getSecond());
    }

    /**
     * @return the week number of the value per ISO 8601
     *
     */
    public int weekOfYear() {
        return getTheCalendarValue(Calendar.WEEK_OF_YEAR);
    }

    /**
     * @return day of the year.
     */
    public int dayOfYear() {
        return getTheCalendarValue(Calendar.DAY_OF_YEAR);
    }

    /**
     * @return day of the week where 1 is Monday 7 is sunday.
     */
    public int dayOfWeek() {
        // Calendar.DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. For example, Monday (2) maps
        // to (2+5)%7+1 = 1, Sunday (1) maps to 7, and Saturday (7) maps to 6.
        return ((this.getTheCalendarValue(Calendar.DAY_OF_WEEK) + ISO_DOW_CONVERSION_FACTOR) % DAYS_PER_WEEK) + 1;
    }

    /**
     * Set the value to the first of month, and the same year and month as #v.
     *
     * @param v
     *            Value to extract Month and Year from.
     */
    public void setFirstOfMonth(DateTimeValue v) {
        set(v);
        setDay(1);
    }

    /**
     * Set the value to the last of month, and the same year and month as #v.
     *
     * @param v
     *            Value to extract Month and Year from.
     */
    public void setLastOfMonth(DateTimeValue v) {
        set(v);
        // The last day is taken from the actual month after copying v. For example, February 2024
        // gives 29.
        int lastDay = getTheCalendarValue().getActualMaximum(Calendar.DAY_OF_MONTH);
        setDay(lastDay);
    }

    /**
     * If the specification's time precision is greater than JDBC (i.e. nanosecond precision), then to avoid out of
     * range exceptions, this routine will drop the nanosecond digits beyond millisecond precision. i.e. If the time has
     * the form "hh:mm:ss.nnnnnn" (i.e. 6 digits of nanoseconds, then this routine will return "hh:mm:ss.nnn".
     *
     * @param value
     *            The input time string, which is of the form "hh:mm:ss.fff" or "hh:mm:ss".
     * @return The truncated time string.
     */
    protected static String truncateNanosecondPrecision(String value) {
        String time = value;
        int dotPos = time.indexOf('.');
        if (dotPos != -1) {
            // The cut keeps the period plus 3 digits. For example, "12:00:00.123456" has its
            // period at 8 and is cut at 12, giving "12:00:00.123". Strings with 3 or fewer digits
            // come back unchanged.
            int pos = dotPos + JDBC_NANOSECOND_PRECISION + 1; // (0-based)
            if (pos < time.length()) {
                // truncate the time after the first three digits following the '.'
                time = time.substring(0, pos);
                return time;
            }
        }
        return value;
    }

    @Override
    public boolean exactlyEquivalent(Value otherValue) {
        boolean result = super.exactlyEquivalent(otherValue);
        if (result && isOK()) {
            // Calendar equality also covers the time zone and settings, so this is stricter than
            // equals. Nanoseconds are compared separately because the calendar does not hold them.
            result = getTheCalendarValue().equals((((DateTimeValue) otherValue).getTheCalendarValue()))
                    // we also need to check the nano seconds for an exact match
                    && getNanoseconds() == ((DateTimeValue) otherValue).getNanoseconds();
        }
        return result;
    }

    /**
     * Find the smaller of two DateTimeValues.
     *
     * @param v1
     * @param v2
     * @return the smaller value
     */
    public static DateTimeValue minimum(DateTimeValue v1, DateTimeValue v2) {
        return (v1.compareTo(v2) <= 0) ? v1 : v2;
    }

    /**
     * Find the bigger of two DateTimeValues.
     *
     * @param v1
     * @param v2
     * @return the bigger value
     */
    public static DateTimeValue maximum(DateTimeValue v1, DateTimeValue v2) {
        return (v1.compareTo(v2) >= 0) ? v1 : v2;
    }

    @Override
    public String getJSONLiteral() {
        // Nulls serialise as JSON null; other values serialise as a quoted string of toJSON's
        // text.
        String date = (String) toJSON();
        StringWriter writer = new StringWriter();
        Serializer srl = new Serializer(writer);
        try {
            try {
                if (isNull()) {
                    srl.writeNull().flush();
                } else {
                    srl.writeString(date).flush();
                }

                return writer.toString();
            } finally {
                srl.close();
                writer.close();
            }
        } catch (IOException e) {
            throw new XQERuntimeException(XQEMessageKeys.EXE_InvalidJSONFormat, e);
        }
    }

    @Override
    public void persistData(XQEPersistContext ctx) {
        if (getCalendar() != null) {
            // The value is persisted as its XSD literal, which restoreData later parses back
            // through set(String).
            ctx.data(getXSDLiteral());
        }
    }

    @Override
    public void restoreData(XQERestoreContext ctx, Element node) {
        String text = node.getText();
        // Empty or missing text leaves the value unchanged rather than making it null.
        if (text != null && !text.isEmpty()) {
            set(text);
        }
    }

    /**
     * Clears the time part of date time by setting hour, minutes, seconds and millisecond to 0
     */
    protected void clearTimeFromValue() {
        // Only the time fields are zeroed. The nanoseconds field is left as it was.
        setHour(0);
        setMinute(0);
        setSecond(0);
        clearMillisecond();
    }

    /**
     * @param year
     * @param month
     *            is 1 based ( e.g. January is 1 )
     * @param day
     *            is 1 based
     * @param hour
     * @param minute
     * @param second
     * @param nanos
     */
    public void set(int year, int month, int day, int hour, int minute, int second, int nanos) {
        // Fields are set one by one and the calendar resolves them when it is next read. The month
        // is 1-based here. Nanoseconds are stored separately from the calendar.
        setYear(year);
        setMonth(month);
        setDay(day);
        setHour(hour);
        setMinute(minute);
        setSecond(second);
        setNanoseconds(nanos);
        setNotNull();
    }

    /**
     * sets this value with the specified hour, minute, seconds and nano seconds
     *
     * @param hour
     * @param min
     * @param sec
     * @param nanos
     */
    protected void setTime(int hour, int min, int sec, int nanos) {
        setHour(hour);
        setMinute(min);
        setSecond(sec);
        setNanoseconds(nanos);
        setNotNull();
    }

    /**
     * sets this value with the specified year, month and day
     *
     * @param year
     * @param month
     * @param day
     */
    protected void setDate(int year, int month, int day) {
        setYear(year);
        setMonth(month);
        setDay(day);
        setNotNull();
    }
}
