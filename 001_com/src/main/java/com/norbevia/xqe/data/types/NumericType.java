/*
 * Describes a generic numeric type with no scale that serves only as a description. Creating a
 * value or asking for its encoded size throws UnsupportedOperationException. NUMERICTYPE is the
 * singleton, and subclasses pass their own type byte through the protected constructor while
 * keeping the numeric subtype.
 */
package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataType;
import com.norbevia.xqe.data.values.IValue;

import java.io.Serial;

public class NumericType extends DataType {

  @Serial
  static final long serialVersionUID = 399765684580631520L;

  public static final String TYPE_NAME = "numeric";
  public static final int DEFAULT_SCALE = 0;
  public static final NumericType NUMERICTYPE = new NumericType();

  private NumericType() {
    super((byte) 0x16, DataSubType.NUMERICTYPE);
  }

  protected NumericType(byte dType) {
    super(dType, DataSubType.NUMERICTYPE);
  }

  @Override
  public boolean hasScale() {
    // Reports no scale; getScale returns DEFAULT_SCALE, which is 0, to match.
    return false;
  }

  @Override
  public int getScale() {
    return DEFAULT_SCALE;
  }

  @Override
  public String toModelType() {
    return TYPE_NAME;
  }

  @Override
  public String getTypeName() {
    return TYPE_NAME;
  }

  @Override
  public IValue createValue() {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getEncodedValueSize() {
    throw new UnsupportedOperationException();

  }

}
