/*
 * Describes an unbounded string type on top of TextType. The constructor sets maximumLength to -1,
 * hasPrecision returns false, and every instance reports the shared DEFAULTSTRINGTYPE as its base
 * data type. Values come from DataValueFactory.createStringValue, and StringValue supplies the
 * encoded size.
 */
package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;

import java.io.Serial;

public class StringType extends TextType {

  @Serial
  static final long serialVersionUID = -36016280971084028L;

  public static final String TYPE_NAME = "string";
  public static final int DEFAULT_MAXIMUM_STRING_LENGTH = -1;
  public static final StringType DEFAULTSTRINGTYPE =
    new StringType((byte) 0x01);

  protected StringType(byte dType) {
    super(dType);
    // With -1, TextType.getLength returns -1 and hasMaximumLength returns false.
    maximumLength = DEFAULT_MAXIMUM_STRING_LENGTH;
  }

  @Override
  public IValue createValue() {
    return DataValueFactory.createStringValue(this);
  }

  @Override
  public int getEncodedValueSize() {
    return StringValue.getEncodedSize();
  }

  @Override
  public boolean hasPrecision() {
    return false;
  }

  @Override
  public String getTypeName() {
    return TYPE_NAME;
  }

  @Override
  public String toModelType() {
    return "character";
  }

  @Override
  public IDataType getBaseDataType() {
    return DEFAULTSTRINGTYPE;
  }

}
