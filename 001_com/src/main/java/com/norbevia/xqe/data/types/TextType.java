/*
 * Base for character types. It holds a maximum length, where -1 means no maximum, and derives the
 * length, byte size, precision and equivalence from it. Subclasses set maximumLength and supply
 * value creation, because here createValue and getEncodedValueSize throw
 * UnsupportedOperationException.
 */
package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataType;
import com.norbevia.xqe.data.values.IValue;

import java.io.Serial;

public class TextType extends DataType {

  @Serial
  static final long serialVersionUID = -36016280971084028L;

  public static final String TYPE_NAME = "string";

  // To compute the number of bytes for a string, get its length and then
  // multiply it by this constant
  private static final int BYTES_PER_STRING = 3;

  // This constant is encoded in addition to the string against
  // the total amount of bytes
  private static final int BYTES_PER_LENGTH = 2;

  public static final int DEFAULT_MAXIMUM_STRING_LENGTH = -1;

  static final TextType TEXTTYPE = new TextType((byte) 0x16);

  protected int maximumLength = DEFAULT_MAXIMUM_STRING_LENGTH;

  protected TextType(byte dType) {
    super(dType, DataSubType.TEXTTYPE);
  }

  @Override
  public int getLength() {
    if (maximumLength == -1) {
      return -1;
    }
    // Adds one and doubles: a maximum of 10 gives (10 + 1) * 2 = 22. An unbounded type returns -1
    // directly.
    return (maximumLength + 1) * 2;
  }

  @Override
  public boolean exactlyEquivalent(Object obj) {
    if (!(obj instanceof TextType)) {
      return false;
    }
    TextType st = (TextType) obj;
    // The maximum lengths must also match, so the same type at 10 and at 20 is not exactly
    // equivalent.
    return (equals(st) && (maximumLength == st.maximumLength));
  }

  public boolean lessThanOrEquivalent(Object obj) {
    if (!(obj instanceof TextType)) {
      return false;
    }
    TextType st = (TextType) obj;
    // True when equals holds and this maximum is at least the other's; with this at 20 and the
    // other at 10 the result is true.
    return (equals(st) && (maximumLength >= st.maximumLength));
  }

  public boolean hasMaximumLength() {
    return (maximumLength != -1);
  }

  @Override
  public int sizeOf() {
    // Uses getLength rather than the character count: a maximum of 10 gives 22 * 3 + 2 = 68.
    return getLength() * BYTES_PER_STRING + BYTES_PER_LENGTH;
  }

  @Override
  public boolean hasPrecision() {
    return true;
  }

  @Override
  public int getPrecision() {
    return maximumLength;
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

  @Override
  public boolean isTextType() {
    return true;
  }
}
