/*
 * Describes the timestamp type in the datetime subtype, carrying a fractional-seconds precision
 * that defaults to 9 and is fixed at construction. Values come from
 * DataValueFactory.createTimestampValue and TimestampValue supplies the encoded size. sizeOf and
 * getLength both report 12, the model type is dateTime, and JDBC sees TIMESTAMP.
 */
package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.TimestampValue;

import java.io.Serial;
import java.sql.Types;

public class TimestampType extends DataType {

  @Serial
  static final long serialVersionUID = 539883639050706431L;

  public static final String TYPE_NAME = "timestamp";
  public static final String MODEL_TYPE_NAME = "dateTime";
  public static final TimestampType TIMESTAMPTYPE = new TimestampType();

  private static final int DEFAULT_PRECISION = 9;

  /**
   * Stays 9 unless a precision-taking constructor overwrites it, since this class has no setter.
   */
  private int precision = DEFAULT_PRECISION;

  TimestampType() {
    super((byte) 0x3b, DataSubType.DATETIMETYPE);
  }

  TimestampType(int fSecondsPrecision) {
    super((byte) 0x3b, DataSubType.DATETIMETYPE);
    precision = fSecondsPrecision;
  }

  /**
   * Subclasses pass their own type byte here; this one-argument form keeps precision 9.
   */
  protected TimestampType(byte dType) {
    super(dType, DataSubType.DATETIMETYPE);
  }

  protected TimestampType(byte dType, int fSecondsPrecision) {
    super(dType, DataSubType.DATETIMETYPE);
    precision = fSecondsPrecision;
  }

  @Override
  public IValue createValue() {
    return DataValueFactory.createTimestampValue(this);
  }

  @Override
  public int getEncodedValueSize() {
    return TimestampValue.getEncodedSize();
  }

  @Override
  public String getTypeName() {
    return TYPE_NAME;
  }

  @Override
  public int sizeOf() {
    return 12;
  }

  @Override
  public int getLength() {
    return 12;
  }

  public int getFractionalSecondsPrecision() {
    return precision;
  }

  @Override
  public String toModelType() {
    return MODEL_TYPE_NAME;
  }

  @Override
  public int getJDBCType() {
    return Types.TIMESTAMP;
  }

}
