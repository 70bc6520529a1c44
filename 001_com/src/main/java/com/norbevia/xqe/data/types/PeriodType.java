/*
 * Describes a period type in the datetime subtype that carries a mutable base type, the datetime
 * type passed in at construction. Values come from DataValueFactory.createPeriodValue, which
 * receives this type, and the encoded value size is reported as zero.
 */
package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;

import java.io.Serial;

public final class PeriodType extends DataType {

  @Serial
  static final long serialVersionUID = 539883639050706431L;

  public static final String TYPE_NAME = "period";

  private IDataType baseType;

  PeriodType(byte dType, IDataType dateTimeType) {
    super(dType, DataSubType.DATETIMETYPE);
    baseType = dateTimeType;
  }

  @Override
  public IValue createValue() {
    return DataValueFactory.createPeriodValue(this);
  }

  @Override
  public int getEncodedValueSize() {
    return 0;
  }

  @Override
  public String getTypeName() {
    return TYPE_NAME;
  }

  public IDataType getBaseType() {
    return baseType;
  }

  /**
   * Changes the base type in place, so every holder of this instance sees the new one.
   */
  public void setBaseType(IDataType dateTimeType) {
    baseType = dateTimeType;
  }
}
