/*
 * Describes a reference column as a singleton variant-subtype DataType. Values come from
 * DataValueFactory.createRefValue and the encoded size from RefValue, and the model type is
 * "unsupported". No JDBC type is overridden here, so DataType's getJDBCType applies.
 */
package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RefValue;

import java.io.Serial;

public final class RefType extends DataType {

  @Serial
  static final long serialVersionUID = 539883639077706431L;

  public static final String TYPE_NAME = "ref";
  public static final RefType REFTYPE = new RefType();

  private RefType() {
    super((byte) 0x6a, DataSubType.VARIANTTYPE);
  }

  @Override
  public IValue createValue() {
    return DataValueFactory.createRefValue();
  }

  @Override
  public int getEncodedValueSize() {
    return RefValue.getEncodedSize();
  }

  @Override
  public String getTypeName() {
    return TYPE_NAME;
  }

  @Override
  public String toModelType() {
    return "unsupported";
  }

}
