/*
 * Presents a plain Object[] as both a readable and a writable row, without copying it. Writes land
 * directly in the caller's array, and reads return the stored objects. Typed getters cast or unbox
 * what is stored, so each slot must already hold the matching boxed type. This is why
 * AbstractRowReader and ThriftStreamRowWriter can use it to move values between arrays and other
 * row types.
 */
package com.ibm.ba.flint.util;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Arrays;

public class ArrayRowAccessor implements ReadableRow, WritableRow {
  private final Object[] array;
  
  /**
   * Because the parameter is varargs, new ArrayRowAccessor(a, b) builds a fresh two-slot array,
   * while passing an Object[] wraps that same array.
   */
  public ArrayRowAccessor(Object... array) {
    if (null == array) {
      throw new NullPointerException("array was null");
    }
    
    this.array = array;
  }
  
  public Object[] getArray() {
    return array;
  }

  @Override
  public int size() {
    return array.length;
  }

  @Override
  public boolean isNull(int index) {
    // Checks only for a null reference; a null-typed value of any other kind does not exist here.
    return array[index] == null;
  }

  @Override
  public Object get(int index) {
    return array[index];
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAs(int index) {
    return (T) array[index];
  }

  @Override
  public boolean getBoolean(int index) {
    // Primitive getters unbox the stored object, so the boxed type must match exactly: getLong on
    // a stored Integer throws ClassCastException, and getBoolean on a null slot throws
    // NullPointerException.
    return (boolean) this.getAs(index);
  }

  @Override
  public ByteBuffer getBinary(int index) {
    // A stored byte[] is wrapped, not copied, so the returned buffer shares the array's contents.
    // Any other stored object is cast to ByteBuffer.
    if (array[index] instanceof byte[]) {
      return ByteBuffer.wrap((byte[]) array[index]);
    }
    return (ByteBuffer) array[index];
  }

  @Override
  public byte getByte(int index) {
    return (byte) this.getAs(index);
  }

  @Override
  public Date getDate(int index) {
    return (Date) this.getAs(index);
  }

  @Override
  public BigDecimal getDecimal(int index) {
    return (BigDecimal) this.getAs(index);
  }
  
  @Override
  public double getDouble(int index) {
    return (double) this.getAs(index);
  }

  @Override
  public float getFloat(int index) {
    return (float) this.getAs(index);
  }

  @Override
  public int getInt(int index) {
    return (int) this.getAs(index);
  }

  @Override
  public long getLong(int index) {
    return (long) this.getAs(index);
  }

  @Override
  public short getShort(int index) {
    return (short) this.getAs(index);
  }

  @Override
  public String getString(int index) {
    return (String) this.getAs(index);
  }

  @Override
  public Timestamp getTimestamp(int index) {
    return (Timestamp) this.getAs(index);
  }

  @Override
  public void setNull(int index) {
    array[index] = null;
  }

  @Override
  public void set(int index, Object value) {
    // The value is stored without any type check; a mismatch only shows up later when a typed
    // getter casts it.
    array[index] = value;
  }

  @Override
  public void setBoolean(int index, boolean value) {
    // Primitive setters box their argument, so setInt stores an Integer that only getInt can read
    // back.
    this.set(index, value);
  }

  @Override
  public void setBinary(int index, byte[] value) {
    this.set(index, value);
  }

  @Override
  public void setBinary(int index, ByteBuffer value) {
    this.set(index, value);
  }

  @Override
  public void setByte(int index, byte value) {
    this.set(index, value);
  }

  @Override
  public void setDate(int index, Date value) {
    this.set(index, value);
  }

  @Override
  public void setDecimal(int index, BigDecimal value) {
    this.set(index, value);
  }

  @Override
  public void setDouble(int index, double value) {
    this.set(index, value);
  }

  @Override
  public void setFloat(int index, float value) {
    this.set(index, value);
  }

  @Override
  public void setInt(int index, int value) {
    this.set(index, value);
  }

  @Override
  public void setLong(int index, long value) {
    this.set(index, value);
  }

  @Override
  public void setShort(int index, short value) {
    this.set(index, value);
  }

  @Override
  public void setString(int index, String value) {
    this.set(index, value);
  }

  @Override
  public void setTimestamp(int index, Timestamp value) {
    this.set(index, value);
  }
  
  @Override
  public String toString() {
    return Arrays.toString(array);
  }
}
