/*
 * A record that keeps one boxed object per field in a fixed-size array, readable and writable
 * through the same instance, so it can be filled and then handed to a writer such as
 * DatasetWriteSupport. A null slot means a null value; setters overwrite a slot and getters cast
 * it back to the requested type.
 */
package com.ibm.bi.platform.datasetutils.utils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.Arrays;

/**
 * Record holding its field values in an array (primitives boxed). Reusable: each set replaces the
 * field's value. Setting a null object value makes the field null.
 */
public class ArrayRecord implements ReadableRecord, WritableRecord
{
    /**
     * One slot per field, null meaning a null value; an index outside 0..size-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    private final Object[] values;

    public ArrayRecord(int size)
    {
        values = new Object[size];
    }

    public int size()
    {
        return values.length;
    }

    /**
     * The same test serves every type, since each setter stores an object.
     */
    public boolean isNull(int field)
    {
        return values[field] == null;
    }

    public void setNull(int field)
    {
        values[field] = null;
    }

    /**
     * Clears every field to null.
     */
    public void clear()
    {
        // Lets one instance be reused for the next record without reallocating.
        Arrays.fill(values, null);
    }

    /**
     * Each getter casts the slot to one exact class: setInt then getLong throws
     * ClassCastException, since an Integer is not a Long. A primitive getter on a null slot throws
     * NullPointerException while unboxing, so check isNull first.
     */
    public boolean getBoolean(int field) { return (Boolean) values[field]; }
    public byte getByte(int field) { return (Byte) values[field]; }
    public short getShort(int field) { return (Short) values[field]; }
    public int getInt(int field) { return (Integer) values[field]; }
    public long getLong(int field) { return (Long) values[field]; }
    public float getFloat(int field) { return (Float) values[field]; }
    public double getDouble(int field) { return (Double) values[field]; }
    public BigDecimal getDecimal(int field) { return (BigDecimal) values[field]; }
    public String getString(int field) { return (String) values[field]; }
    public byte[] getBinary(int field) { return (byte[]) values[field]; }
    public LocalDate getDate(int field) { return (LocalDate) values[field]; }
    public LocalTime getTime(int field) { return (LocalTime) values[field]; }
    public OffsetTime getOffsetTime(int field) { return (OffsetTime) values[field]; }
    public LocalDateTime getDateTime(int field) { return (LocalDateTime) values[field]; }
    public OffsetDateTime getOffsetDateTime(int field) { return (OffsetDateTime) values[field]; }

    /**
     * Primitive setters autobox; object setters keep the given reference, so a byte array stays
     * shared with the caller, and a null argument marks the field null.
     */
    public void setBoolean(int field, boolean value) { values[field] = value; }
    public void setByte(int field, byte value) { values[field] = value; }
    public void setShort(int field, short value) { values[field] = value; }
    public void setInt(int field, int value) { values[field] = value; }
    public void setLong(int field, long value) { values[field] = value; }
    public void setFloat(int field, float value) { values[field] = value; }
    public void setDouble(int field, double value) { values[field] = value; }
    public void setDecimal(int field, BigDecimal value) { values[field] = value; }
    public void setString(int field, String value) { values[field] = value; }
    public void setBinary(int field, byte[] value) { values[field] = value; }
    public void setDate(int field, LocalDate value) { values[field] = value; }
    public void setTime(int field, LocalTime value) { values[field] = value; }
    public void setOffsetTime(int field, OffsetTime value) { values[field] = value; }
    public void setDateTime(int field, LocalDateTime value) { values[field] = value; }
    public void setOffsetDateTime(int field, OffsetDateTime value) { values[field] = value; }

    @Override
    public String toString()
    {
        // Null fields show as "null".
        return Arrays.toString(values);
    }
}
