/*
 * Describes tinyint as an ExactNumericType with precision MAX_PRECISION (3) and scale 0. It is
 * available as the shared TINYINTTYPE or through the package-private constructor. Values come from
 * DataValueFactory.createTinyintValue, and sizeOf and getLength report one byte, matching
 * BYTE_SIZE. JDBC sees TINYINT and the model type is int16, the same as smallint.
 */
package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.TinyintValue;

import java.io.Serial;
import java.sql.Types;

public class TinyintType extends ExactNumericType {

  @Serial
  static final long serialVersionUID = -8678804802079977295L;

  public static final String TYPE_NAME = "tinyint";
  public static final int MAX_PRECISION = 3;
  public static final int BYTE_SIZE = 1;
  public static final TinyintType TINYINTTYPE = new TinyintType();

  TinyintType() {
    super((byte) 0x02, MAX_PRECISION, 0);
  }

  @Override
  public IValue createValue() {
    return DataValueFactory.createTinyintValue(this);
  }

  @Override
  public int getEncodedValueSize() {
    return TinyintValue.getEncodedSize();
  }

  @Override
  public String getTypeName() {
    return TYPE_NAME;
  }

  @Override
  public int sizeOf() {
    return 1;
  }

  @Override
  public int getLength() {
    return 1;
  }

  @Override
  public String toModelType() {
    return "int16";
  }

  @Override
  public int getJDBCType() {
    return Types.TINYINT;
  }
}
