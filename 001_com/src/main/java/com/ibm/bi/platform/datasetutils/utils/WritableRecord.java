/*
 * Interface for setting the field values of one dataset row by field position, with one setter per
 * value type and setNull for a field without a value. Its setters mirror ReadableRecord's getters
 * type for type, so a row can be copied by pairing each getter with the setter of the same type.
 */
package com.ibm.bi.platform.datasetutils.utils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;

/**
 * Write access to the field values of one dataset row, by field position.
 */
public interface WritableRecord
{
    void setNull(int field);

    void setBoolean(int field, boolean value);

    void setByte(int field, byte value);

    void setShort(int field, short value);

    void setInt(int field, int value);

    void setLong(int field, long value);

    void setFloat(int field, float value);

    void setDouble(int field, double value);

    void setDecimal(int field, BigDecimal value);

    void setString(int field, String value);

    void setBinary(int field, byte[] value);

    void setDate(int field, LocalDate value);

    void setTime(int field, LocalTime value);

    void setOffsetTime(int field, OffsetTime value);

    /**
     * Takes a date and time without an offset, the Java form that DateTimeUtils.toInt96 encodes
     * into 12 bytes.
     */
    void setDateTime(int field, LocalDateTime value);

    void setOffsetDateTime(int field, OffsetDateTime value);
}
