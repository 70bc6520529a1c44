/*
 * Describes the time type in the datetime subtype, with a fractional-seconds precision that
 * defaults to 9 and is set only through a constructor. Values come from
 * DataValueFactory.createTimeValue and TimeValue gives the encoded size. sizeOf and getLength both
 * report 12, getCCLLength reports 8, and JDBC sees TIME.
 */
package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.TimeValue;

import java.io.Serial;
import java.sql.Types;

public class TimeType extends DataType {

  @Serial
  static final long serialVersionUID = 539883639050706431L;

  public static final String TYPE_NAME = "time";
  public static final TimeType TIMETYPE = new TimeType();

  private static final int DEFAULT_PRECISION = 9;

  /**
   * The initializer applies 9 whenever a constructor without a precision argument runs, including
   * for the shared TIMETYPE.
   */
  private int precision = DEFAULT_PRECISION;

  TimeType() {
    super((byte) 0x3a, DataSubType.DATETIMETYPE);
  }

  TimeType(int fSecondsPrecision) {
    super((byte) 0x3a, DataSubType.DATETIMETYPE);
    precision = fSecondsPrecision;
  }

  /**
   * The protected constructors let subclasses supply their own type byte while keeping the
   * datetime subtype; this form keeps precision 9.
   */
  protected TimeType(byte dType) {
    super(dType, DataSubType.DATETIMETYPE);
  }

  protected TimeType(byte dType, int fSecondsPrecision) {
    super(dType, DataSubType.DATETIMETYPE);
    precision = fSecondsPrecision;
  }

  @Override
  public IValue createValue() {
    return DataValueFactory.createTimeValue(this);
  }

  @Override
  public int getEncodedValueSize() {
    return TimeValue.getEncodedSize();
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

  @Override
  public int getCCLLength() {
    return 8;
  }

  public int getFractionalSecondsPrecision() {
    return precision;
  }

  @Override
  public String toModelType() {
    return TYPE_NAME;
  }

  @Override
  public int getJDBCType() {
    return Types.TIME;
  }
}
