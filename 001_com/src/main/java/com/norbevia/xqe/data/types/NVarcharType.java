/*
 * Describes the nvarchar column type as a variant of VarcharType. It keeps the maximum string
 * length given at construction, creates its values through DataValueFactory's nvarchar methods
 * (with or without an ICU Collator), and reports java.sql.Types.NVARCHAR to JDBC callers.
 */
package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.TextValue;
import com.ibm.icu.text.Collator;

import java.io.Serial;
import java.sql.Types;

public class NVarcharType extends VarcharType {

  @Serial
  static final long serialVersionUID = -5117305801160082662L;

  public static final String TYPE_NAME = "nvarchar";
  /**
   * Shared default instance, built with a maximum string length of -1 passed on to VarcharType.
   */
  public static final NVarcharType DEFAULTNVARCHARTYPE = new NVarcharType(-1);

  NVarcharType(int maxStrLength) {
    super((byte) 0x38, maxStrLength);
  }

  @Override
  public IValue createValue() {
    return DataValueFactory.createNVarcharValue(this);
  }

  @Override
  public IValue createValue(Collator collator) {
    TextValue val = DataValueFactory.createNVarcharValue(this, collator);
    return val;
  }

  @Override
  public String getTypeName() {
    return TYPE_NAME;
  }

  @Override
  public int getJDBCType() {
    return Types.NVARCHAR;
  }
}
