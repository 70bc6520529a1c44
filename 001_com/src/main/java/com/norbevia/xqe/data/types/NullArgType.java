/*
 * Describes the type of a null argument as a singleton variant-subtype DataType. Its values come
 * from DataValueFactory.createNullValue and it claims an encoded size of zero. It reports
 * java.sql.Types.OTHER to JDBC and maps to the model type "unsupported".
 */
package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;

import java.io.Serial;
import java.sql.Types;

public final class NullArgType extends DataType {

  @Serial
  static final long serialVersionUID = 539883639077706431L;

  public static final String TYPE_NAME = "nullArg";
  /**
   * The only instance, since the constructor is private.
   */
  public static final NullArgType NULLARGTYPE = new NullArgType();

  private NullArgType() {
    super((byte) 0x6b, DataSubType.VARIANTTYPE);
  }

  @Override
  public IValue createValue() {
    return DataValueFactory.createNullValue();
  }

  @Override
  public int getEncodedValueSize() {
    return 0;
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
    return Types.OTHER;
  }

}
