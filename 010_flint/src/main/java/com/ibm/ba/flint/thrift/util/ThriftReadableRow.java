/*
 * Exposes one Thrift Row, a list of AnyValue unions, through the ReadableRow accessors, converting
 * date, timestamp and decimal values with ThriftHelper and narrowing floats carried as doubles.
 * The row is swappable: the stream reader decodes each new row into the Row returned by
 * getThriftRow, and the iterable reader calls setThriftRow for each row. So one instance serves a
 * whole read, and values must be taken out before the next readRow.
 */
package com.ibm.ba.flint.thrift.util;

import com.ibm.ba.flint.thrift.types.AnyValue;
import com.ibm.ba.flint.thrift.types.DateValue;
import com.ibm.ba.flint.thrift.types.DecimalValue;
import com.ibm.ba.flint.thrift.types.Row;
import com.ibm.ba.flint.thrift.types.TimestampValue;
import com.ibm.ba.flint.util.ReadableRow;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.Timestamp;

/**
 * A {@link ReadableRow} backed by a Thrift generated object.
 */
public class ThriftReadableRow implements ReadableRow {
    /**
     * Never null: both constructors and setThriftRow reject null, so the accessors can dereference
     * it without checks.
     */
    private Row thriftRow;

    public ThriftReadableRow() { 
        this.thriftRow = new Row();
    }
    
    public ThriftReadableRow(Row thriftRow) {
        if (null == thriftRow) {
            throw new IllegalArgumentException("thriftRow was null");
        }
        this.thriftRow = thriftRow;
    }
    
    private AnyValue valueAt(int index) {
        // Every typed accessor reads its value through here, so an index past the end of the
        // values list fails in List.get.
        return thriftRow.getValues().get(index);
    }

    /**
     * @return the thriftRow
     */
    public Row getThriftRow() {
        return thriftRow;
    }

    /**
     * @param thriftRow the thriftRow to set
     */
    public void setThriftRow(Row thriftRow) {
        if (null == thriftRow) {
            throw new IllegalArgumentException("thriftRow was null");
        }
        this.thriftRow = thriftRow;
    }

    @Override
    public int size() {
        // Counts the Row's values list; for the empty Row made by the no-argument constructor this
        // is 0.
        return thriftRow.getValuesSize();
    }

    @Override
    public boolean isNull(int index) {
        return valueAt(index).isSetNullValue(); 
    }

    @Override
    public Object get(int index) {
        AnyValue value = valueAt(index);
        
        // Tests the null marker first so a null column yields Java null; the next branches turn
        // the wire forms back into the Float, java.sql.Date, Timestamp and BigDecimal values that
        // ThriftHelper.toAnyValue started from.
        if (value.isSetNullValue()) {
            return null;
        } else if (value.isSetFloatValue()) {
            return (float) value.getFloatValue();   // Convert from double to float
        } else if (value.isSetDateValue()) {
            return ThriftHelper.toSqlDate(value.getDateValue());
        } else if (value.isSetTimestampValue()) {
            return ThriftHelper.toSqlTimestamp(value.getTimestampValue());
        } else if (value.isSetDecimalValue()) {
            return ThriftHelper.toBigDecimal(value.getDecimalValue());
        } else {
            // Byte, short, int, long, double, boolean, string and binary come back as the union's
            // stored field value, unconverted.
            return value.getFieldValue();
        }
    }
    
    /**
     * Unchecked cast of get(): a wrong T is not caught here but surfaces as a ClassCastException
     * where the caller assigns it, for example an int column read as Long.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getAs(int index) {
        // Slow, but functional
        return (T)get(index);
    }

    @Override
    public boolean getBoolean(int index) {
        return valueAt(index).getBooleanValue();
    }

    @Override
    public ByteBuffer getBinary(int index) {
        return valueAt(index).bufferForBinaryValue();
    }

    @Override
    public byte getByte(int index) {
        return valueAt(index).getByteValue();
    }

    @Override
    public Date getDate(int index) {
        DateValue dateValue = valueAt(index).getDateValue();
        return ThriftHelper.toSqlDate(dateValue);
    }

    @Override
    public BigDecimal getDecimal(int index) {
        DecimalValue decimalValue = valueAt(index).getDecimalValue();
        return ThriftHelper.toBigDecimal(decimalValue);
    }

    @Override
    public double getDouble(int index) {
        return valueAt(index).getDoubleValue();
    }

    @Override
    public float getFloat(int index) {
        // We widen float to double to pass over thrift so cannot
        // actually narrow cleanly but truncate to emulate JDBC behaviour.
        return (float) valueAt(index).getFloatValue();
    }

    @Override
    public int getInt(int index) {
        return valueAt(index).getIntValue();
    }

    @Override
    public long getLong(int index) {
        return valueAt(index).getLongValue();
    }

    @Override
    public short getShort(int index) {
        return valueAt(index).getShortValue();
    }

    @Override
    public String getString(int index) {
        return valueAt(index).getStringValue();
    }

    @Override
    public java.sql.Timestamp getTimestamp(int index) {
        TimestampValue timestampValue = valueAt(index).getTimestampValue();
        return ThriftHelper.toSqlTimestamp(timestampValue);
    }
    
    @Override
    public String toString() {
        return thriftRow.toString();
    }
}
