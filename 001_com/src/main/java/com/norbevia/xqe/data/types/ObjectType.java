/*
 * Describes a Java object column as a singleton variant-subtype DataType. Values come from
 * DataValueFactory.createObjectValue and the encoded size from ObjectValue. JDBC sees
 * java.sql.Types.JAVA_OBJECT and the model type is "unsupported".
 */
package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.ObjectValue;

import java.io.Serial;
import java.sql.Types;

public final class ObjectType extends DataType {

  @Serial
  static final long serialVersionUID = 539883639077706431L;

  public static final String TYPE_NAME = "java_object";
  /**
   * The only instance; the constructor is private, so every object column shares it.
   */
  public static final ObjectType OBJECTTYPE = new ObjectType();

  private ObjectType() {
    super((byte) 0x69, DataSubType.VARIANTTYPE);
  }

  @Override
  public IValue createValue() {
    return DataValueFactory.createObjectValue();
  }

  @Override
  public int getEncodedValueSize() {
    return ObjectValue.getEncodedSize();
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
    return Types.JAVA_OBJECT;
  }

}
