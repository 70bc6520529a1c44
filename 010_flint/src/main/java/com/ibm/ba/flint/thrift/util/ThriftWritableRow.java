/*
 * Adapts a Thrift Row struct, a list of AnyValue entries with one per schema field, to the
 * WritableRow interface. Every typed setter finds the AnyValue at the given position and switches
 * it to that kind of value in place. The schema supplies precision and scale for decimals. Callers
 * either start from an all-null row sized to the schema or adopt an existing Row, and can call
 * resizeThriftRow before serialization to bring the list back to the schema's field count.
 * set(Object) dispatches on the runtime type to the matching typed setter.
 */
package com.ibm.ba.flint.thrift.util;

import com.ibm.ba.flint.thrift.types.AnyValue;
import com.ibm.ba.flint.thrift.types.Row;
import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.thrift.types.SchemaField;
import com.ibm.ba.flint.util.WritableRow;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.Timestamp;

public class ThriftWritableRow implements WritableRow {
  private final Schema schema; // Necessary for any operations on struct types (decimal & perhaps future ones)
  /**
   * Not final: setThriftRow can swap it. Position i of its values list holds the value of schema
   * field i.
   */
  private Row thriftRow;
  
  public ThriftWritableRow(Schema schema) {
    if (null == schema) {
      throw new IllegalArgumentException("schema was null");
    }
    
    this.schema = schema;
    this.thriftRow = new Row();
    
    // Initialize the row such that all values are NULL
    for (int i = 0; i < this.schema.getFieldsSize(); ++i) {
      // Each position starts as a null value, so any setter can find an AnyValue at every index
      // without adding one first.
      this.thriftRow.addToValues(AnyValue.nullValue(true));
    }
  }
  
  public ThriftWritableRow(Schema schema, Row thriftRow) {
    if (null == schema) {
      throw new IllegalArgumentException("schema was null");
    }
    if (null == thriftRow) {
      throw new IllegalArgumentException("thriftRow was null");
    }

    this.schema = schema;
    // The given row is adopted as is, with no check that its size matches the schema;
    // resizeThriftRow can align the two.
    this.thriftRow = thriftRow;
  }
  
  private AnyValue valueAt(int index) {
    // Returns the live list element, so setters change the row in place and never replace list
    // entries.
    return this.thriftRow.getValues().get(index);
  }
  
  public Row getThriftRow() {
    return this.thriftRow;
  }
  
  public void setThriftRow(Row thriftRow) {
    if (null == thriftRow) {
      throw new IllegalArgumentException("thriftRow was null");
    }
    
    this.thriftRow = thriftRow;
  }
  
  public void resizeThriftRow() {
    // Corrects the size of the underlying Thrift Row object to match
    // the size of the schema. This is useful to call just prior to
    // serialization to fix the configured size in case it was adjusted.
    int rowSize = this.thriftRow.getValuesSize();
    // Positive delta trims from the end and negative delta pads with nulls. For example, 5 values
    // against 3 fields gives delta 2, which removes indices 4 and then 3; 2 values against 4
    // fields gives delta -2, which appends two null values.
    int sizeDelta = rowSize - this.schema.getFieldsSize();
    
    if (sizeDelta > 0) {
      while (sizeDelta > 0) {
        // Only the last element is removed each time, so values at the leading positions are kept.
        this.thriftRow.getValues().remove(rowSize - 1);
        --sizeDelta;
        --rowSize;
      }
    } else if (sizeDelta < 0) {
      while (sizeDelta < 0) {
        this.thriftRow.addToValues(AnyValue.nullValue(true));
        ++sizeDelta;
      }
    }
  }
  
  @Override
  public int size() {
    // Reports the list's length, which can differ from the schema's field count after setThriftRow
    // until resizeThriftRow is called.
    return this.thriftRow.getValuesSize();
  }

  @Override
  public void setNull(int index) {
    this.valueAt(index).setNullValue(true);
  }

  @Override
  public void set(int index, Object value) {
    // Null becomes a null value. Known Number subclasses go to their typed setter, and any other
    // Number falls back to its double value, so an AtomicInteger holding 5 is stored as the double
    // 5.0.
    if (null == value) {
      this.setNull(index);
    } else if (value instanceof Number) {
      if (value instanceof Double) {
        this.setDouble(index, (double) value);
      } else if (value instanceof Long) {
        this.setLong(index, (long) value);
      } else if (value instanceof Integer) {
        this.setInt(index, (int) value);
      } else if (value instanceof BigDecimal) {
        this.setDecimal(index, (BigDecimal) value);
      } else if (value instanceof Float) {
        this.setFloat(index, (float) value);
      } else if (value instanceof Short) {
        this.setShort(index, (short) value);
      } else if (value instanceof Byte) {
        this.setByte(index, (byte) value);
      } else {
        // Attempt to set as a double as a fallback
        this.setDouble(index, ((Number) value).doubleValue());
      }
    } else if (value instanceof String) {
      this.setString(index, (String) value);
    } else if (value instanceof java.sql.Date) {
      this.setDate(index, (java.sql.Date) value);
    } else if (value instanceof java.sql.Timestamp) {
      this.setTimestamp(index, (java.sql.Timestamp) value);
    } else if (value instanceof Boolean) {
      this.setBoolean(index, (boolean) value);
    } else if (value instanceof byte[]) {
      this.setBinary(index, (byte[]) value);
    } else if (value instanceof ByteBuffer) {
      this.setBinary(index, (ByteBuffer) value);
    } else {
      // Other types are rejected, including java.util.Date values that are neither java.sql.Date
      // nor Timestamp, and Character. The message names both the class and the index.
      throw new IllegalArgumentException("Attempted to set unsupported value type (" + value.getClass().getName() + ") at index " + index);
    }
  }

  @Override
  public void setBoolean(int index, boolean value) {
    this.valueAt(index).setBooleanValue(value);
  }

  @Override
  public void setBinary(int index, byte[] value) {
    this.valueAt(index).setBinaryValue(value);
  }

  @Override
  public void setBinary(int index, ByteBuffer value) {
    this.valueAt(index).setBinaryValue(value);
  }

  @Override
  public void setByte(int index, byte value) {
    this.valueAt(index).setByteValue(value);
  }

  @Override
  public void setDate(int index, Date value) {
    this.valueAt(index).setDateValue(ThriftHelper.toDateValue(value));
  }

  @Override
  public void setDecimal(int index, BigDecimal value) {
    // The decimal is converted using the precision and scale declared by the schema field at the
    // same index.
    SchemaField field = this.schema.getFields().get(index);
    this.valueAt(index).setDecimalValue(
        ThriftHelper.toDecimalValue(value, field.getPrecision(), field.getScale()));
  }

  @Override
  public void setDouble(int index, double value) {
    this.valueAt(index).setDoubleValue(value);
  }

  @Override
  public void setFloat(int index, float value) {
    this.valueAt(index).setFloatValue(value);
  }

  @Override
  public void setInt(int index, int value) {
    this.valueAt(index).setIntValue(value);
  }

  @Override
  public void setLong(int index, long value) {
    this.valueAt(index).setLongValue(value);
  }

  @Override
  public void setShort(int index, short value) {
    this.valueAt(index).setShortValue(value);
  }

  @Override
  public void setString(int index, String value) {
    this.valueAt(index).setStringValue(value);
  }

  @Override
  public void setTimestamp(int index, Timestamp value) {
    this.valueAt(index).setTimestampValue(ThriftHelper.toTimestampValue(value));
  }
  
  @Override
  public String toString() {
    return this.thriftRow.toString();
  }

}
