/*
 * Describes a struct as a RowType with its own type byte, using the inherited field list that
 * addField fills. Its SQL text uses angle brackets, as in struct<a T1, b T2>. toString returns
 * that same text instead of RowType's upper-cased form. Values come from DataValueFactory's struct
 * methods, and JDBC sees STRUCT.
 */
package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.ibm.icu.text.Collator;

import java.io.Serial;
import java.sql.Types;

public class StructType extends RowType {

  @Serial
  static final long serialVersionUID = -36016280971084028L;

  public static final String TYPE_NAME = "struct";
  public static final StructType STRUCTTYPE = new StructType();

  protected StructType() {
    super((byte) 0x68);
  }

  @Override
  public IValue createValue() {
    return DataValueFactory.createStructValue(this);
  }

  @Override
  public IValue createValue(Collator collator) {
    return DataValueFactory.createStructValue(collator, this);
  }

  @Override
  public String getTypeName() {
    return TYPE_NAME;
  }

  @Override
  public String getSQLText() {
    StringBuilder sBuilder = new  StringBuilder(getTypeName());
    sBuilder.append("<");

    for (int i = 0; i < fieldList.size(); i++) {
      RowType.Field field = fieldList.get(i);
      if (i > 0) {
        sBuilder.append(", ");
      }
      // Unlike RowType.Field.toString, the name is written unquoted, so a null name is appended as
      // the text null; the field type is written with toString rather than getSQLText.
      sBuilder.append(field.getName());
      sBuilder.append(" ");
      sBuilder.append(field.getDataType().toString());
    }
    sBuilder.append(">");
    return sBuilder.toString();
  }

  @Override
  public String toString() {
    return getSQLText();
  }

  @Override
  public String toModelType() {
    return TYPE_NAME;
  }

  @Override
  public int getJDBCType() {
    return Types.STRUCT;
  }
}
