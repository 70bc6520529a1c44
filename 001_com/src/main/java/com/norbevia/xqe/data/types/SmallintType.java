/*
 * Describes smallint as an ExactNumericType with precision 5 and a scale that defaults to 0. Every
 * constructor passes precision 5 along with the given scale. Values come from
 * DataValueFactory.createSmallintValue, and both sizeOf and getLength report 2, matching
 * SHORT_SIZE. JDBC sees SMALLINT and the model type is int16.
 */
package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.SmallintValue;

import java.io.Serial;
import java.sql.Types;

public class SmallintType extends ExactNumericType {

  @Serial
  static final long serialVersionUID = -8678804802079977295L;

  public static final String TYPE_NAME = "smallint";
  public static final int MAX_PRECISION = 5;
  public static final int SHORT_SIZE = 2;
  /**
   * Shared default instance with scale 0.
   */
  public static final SmallintType SMALLINTTYPE = new SmallintType();

  SmallintType() {
    this(0);
  }

  SmallintType(int theScale) {
    super((byte) 0x04, 5, theScale);
  }

  SmallintType(int thePrecision, int theScale) {
    super((byte) 0x04, MAX_PRECISION, theScale);
  }

  @Override
  public IValue createValue() {
    return DataValueFactory.createSmallintValue(this);
  }

  @Override
  public int getEncodedValueSize() {
    return SmallintValue.getEncodedSize();
  }

  @Override
  public String getTypeName() {
    return TYPE_NAME;
  }

  @Override
  public int sizeOf() {
    return 2;
  }

  @Override
  public int getLength() {
    return 2;
  }

  @Override
  public String toModelType() {
    return "int16";
  }

  @Override
  public int getJDBCType() {
    return Types.SMALLINT;
  }
}
