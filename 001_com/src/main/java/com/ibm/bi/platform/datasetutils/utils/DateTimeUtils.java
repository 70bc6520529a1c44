package com.ibm.bi.platform.datasetutils.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import org.apache.parquet.io.api.Binary;

/**
 * Date and time encodings of the dataset files. INT96 is the 12-byte timestamp layout of Hive and
 * Impala: little-endian nanoseconds of the day (8 bytes) followed by the Julian day number (4
 * bytes). A time of day is stored as a timestamp on {@link #EPOCH_ZERO_DATE}.
 */
public final class DateTimeUtils
{
    /**
     * 1970-01-01, the date a time of day is attached to.
     */
    public static final LocalDate EPOCH_ZERO_DATE = LocalDate.of(1970, 1, 1);

    /**
     * Julian day number of 1970-01-01.
     */
    private static final long JULIAN_DAY_OF_EPOCH = 2440588L;

    /**
     * 8 bytes of nanoseconds of the day plus 4 bytes of Julian day number.
     */
    private static final int INT96_LENGTH = 12;

    private DateTimeUtils()
    {
    }

    public static Binary toInt96(LocalDateTime dateTime)
    {
        ByteBuffer buf = ByteBuffer.allocate(INT96_LENGTH).order(ByteOrder.LITTLE_ENDIAN);
        // The buffer is little-endian, so these 8 bytes are written low byte first, as INT96
        // requires.
        buf.putLong(dateTime.toLocalTime().toNanoOfDay());
        // Epoch day 0 (1970-01-01) becomes Julian day 2440588, and 1970-01-02 becomes 2440589.
        buf.putInt((int) (dateTime.toLocalDate().toEpochDay() + JULIAN_DAY_OF_EPOCH));
        return Binary.fromConstantByteArray(buf.array());
    }

    public static Binary toInt96(LocalTime time)
    {
        return toInt96(EPOCH_ZERO_DATE.atTime(time));
    }

    public static LocalDateTime fromInt96(Binary int96)
    {
        // Any length other than 12 is refused before reading, so no bytes are skipped or read past
        // the end.
        if (int96.length() != INT96_LENGTH)
        {
            throw new IllegalArgumentException("INT96 value of " + int96.length() + " bytes");
        }
        // The order is set here because a ByteBuffer starts big-endian, while the value was
        // written little-endian.
        ByteBuffer buf = int96.toByteBuffer().order(ByteOrder.LITTLE_ENDIAN);
        long nanosOfDay = buf.getLong();
        // The day is read as unsigned, so a stored day with the high bit set doesn't turn
        // negative.
        long julianDay = buf.getInt() & 0xFFFFFFFFL;
        // LocalTime.ofNanoOfDay throws DateTimeException for nanoseconds outside one day.
        return LocalDate.ofEpochDay(julianDay - JULIAN_DAY_OF_EPOCH).atTime(LocalTime.ofNanoOfDay(nanosOfDay));
    }
}
