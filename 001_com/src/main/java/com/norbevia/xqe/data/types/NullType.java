/*
 * Describes the SQL null type as a singleton variant-subtype DataType. Values come from
 * DataValueFactory.createNullValue and the encoded size is taken from NullValue. JDBC sees
 * java.sql.Types.NULL and the model type is "unsupported".
 */
package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NullValue;

import java.io.Serial;
import java.sql.Types;

public final class NullType extends DataType {

  @Serial
  static final long serialVersionUID = 539883639077706431L;

  public static final String TYPE_NAME = "null";
  /**
   * The only instance, since the constructor is private.
   */
  public static final NullType NULLTYPE = new NullType();

  private NullType() {
    super((byte) 0x6b, DataSubType.VARIANTTYPE);
  }

  @Override
  public IValue createValue() {
    return DataValueFactory.createNullValue();
  }

  @Override
  public int getEncodedValueSize() {
    // Delegates to NullValue so the reported size follows how null values are encoded.
    return NullValue.getEncodedSize();
  }

  @Override
  public String getTypeName() {
    return TYPE_NAME;
  }

  @Override
  public String toModelType() {
    return "unsupported";
  }

  @Override
  public int getJDBCType() {
    return Types.NULL;
  }

}
