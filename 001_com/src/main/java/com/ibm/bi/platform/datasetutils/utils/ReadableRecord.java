package com.ibm.bi.platform.datasetutils.utils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;

/**
 * Read access to the field values of one dataset row, by field position. A getter must match the
 * field's type and is only called when {@link #isNull(int)} is false.
 */
public interface ReadableRecord
{
    /**
     * Number of fields in the row.
     */
    int size();

    /**
     * Check this first: the primitive getters can't return null, so a null field has no value to
     * report through them.
     */
    boolean isNull(int field);

    boolean getBoolean(int field);

    byte getByte(int field);

    short getShort(int field);

    int getInt(int field);

    long getLong(int field);

    float getFloat(int field);

    double getDouble(int field);

    /**
     * Matches a DECIMAL field.
     */
    BigDecimal getDecimal(int field);

    String getString(int field);

    byte[] getBinary(int field);

    LocalDate getDate(int field);

    LocalTime getTime(int field);

    OffsetTime getOffsetTime(int field);

    LocalDateTime getDateTime(int field);

    OffsetDateTime getOffsetDateTime(int field);
}
