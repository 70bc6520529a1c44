/*
 * Describes a property as a singleton string-subtype DataType whose values are plain varchar
 * values. DataValueFactory.createVarcharValue builds them and VarcharValue gives the encoded size.
 * Both the type name and the model type are "property".
 */
package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.VarcharValue;

import java.io.Serial;

public final class PropertyType extends DataType {

  @Serial
  static final long serialVersionUID = 544331245650706666L;

  public static final String TYPE_NAME = "property";
  public static final PropertyType PROPERTYTYPE = new PropertyType();

  private PropertyType() {
    super((byte) 0x01, DataSubType.STRINGTYPE);
  }

  @Override
  public IValue createValue() {
    // Uses the no-argument varchar factory method rather than one that is given this type.
    return DataValueFactory.createVarcharValue();
  }

  @Override
  public int getEncodedValueSize() {
    return VarcharValue.getEncodedSize();
  }

  @Override
  public String getTypeName() {
    return TYPE_NAME;
  }

  @Override
  public String toModelType() {
    return TYPE_NAME;
  }

}
