/*
 * Describes a row as an ordered list of Field entries, each a data type with an optional name. A
 * row is built either from an array of column types, which leaves every field unnamed, or field by
 * field through addField, which can keep growing the list after construction. Size, length, the
 * type array and the RowsetInfo are all derived by walking the fields in list order. StructType
 * reuses the same list under a different type byte and SQL text.
 */
package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultsets.tabular.ColumnInfo;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.ibm.icu.text.Collator;

import java.io.Serial;
import java.util.ArrayList;
import java.util.List;

public class RowType extends DataType implements IRowType {

  @Serial
  static final long serialVersionUID = -3247238578237432L;

  /**
   * List order is the column order used by every index getter, by toString and by getRowsetInfo.
   */
  protected List<Field> fieldList = new ArrayList<>();

  public static final String TYPE_NAME = "row";
  public static final RowType ROWTYPE = new RowType();

  RowType() {
    super((byte) 0x65, DataSubType.ROWTYPE);
  }

  RowType(byte dType) {
    super(dType, DataSubType.ROWTYPE);
  }

  RowType(IDataType[] theColumnTypes) {
    super((byte) 0x65, DataSubType.ROWTYPE);
    for (int i = 0; i < theColumnTypes.length; i++) {
      // Each column type becomes an unnamed Field, so getFieldDataType(String) never finds these
      // fields.
      fieldList.add(new Field(theColumnTypes[i]));
    }
  }

  public void addField(String name, IDataType dType) {
    fieldList.add(new Field(name, dType));
  }

  @Override
  public IValue createValue() {
    return DataValueFactory.createRowValue(this);
  }

  @Override
  public IValue createValue(Collator collator) {
    return DataValueFactory.createRowValue(collator, this);
  }

  @Override
  public int getEncodedValueSize() {
    // An empty row has size 0; otherwise it is the plain sum of each field's encoded size.
    int size = 0;
    for (Field field : fieldList) {
      size += field.getDataType().getEncodedValueSize();
    }
    return size;
  }

  public int getNumberColumns() {
    return fieldList.size();
  }

  @Override
  public String getFieldName(int index) {
    // An index outside 0 to getNumberColumns() - 1 makes List.get throw IndexOutOfBoundsException.
    return fieldList.get(index).getName();
  }

  @Override
  public IDataType getFieldDataType(int index) {
    return fieldList.get(index).getDataType();
  }

  public IDataType getFieldDataType(String name) {
    // Returns the first field whose name matches, so a later duplicate name is never reached;
    // returns null when nothing matches.
    for (Field field : fieldList) {
      // fields created from column types alone have no name
      if (field.getName() != null && field.getName().equals(name)) {
        return field.getDataType();
      }
    }
    return null;
  }

  public IDataType[] getDataTypes() {
    IDataType[] dTypes = new IDataType[fieldList.size()];
    int i = 0;
    for (Field field : fieldList) {
      dTypes[i++] = field.getDataType();
    }
    return dTypes;
  }

  public IRowsetInfo getRowsetInfo() {
    IRowsetInfo rowsetInfo;
    // Builds a fresh RowsetInfo on each call with one ColumnInfo per field, in field order;
    // unnamed fields pass a null name.
    rowsetInfo = new RowsetInfo();
    for (Field field : fieldList) {
      rowsetInfo.addColumnInfo(new ColumnInfo(field.getName(), field
        .getDataType()));
    }
    return rowsetInfo;
  }

  @Override
  public String getTypeName() {
    return TYPE_NAME;
  }

  @Override
  public int getLength() {
    int length = 0;
    for (Field field : fieldList) {
      // For example, a smallint field (length 2) and a tinyint field (length 1) give a row length
      // of 3.
      length += field.getDataType().getLength();
    }
    return length;
  }

  @Override
  public String getSQLText() {
    return toString();
  }

  @Override
  public boolean exactlyEquivalent(Object obj) {
    // Needs equals to hold, then the same field count, then each pair of field types to be exactly
    // equivalent in order; field names are not compared.
    if (!(obj instanceof RowType)) {
      return false;
    }
    RowType dt = (RowType) obj;
    if (!equals(dt) || fieldList.size() != dt.fieldList.size()) {
      return false;
    }
    for (int i = 0; i < fieldList.size(); i++) {
      if (!getFieldDataType(i).exactlyEquivalent(dt.getFieldDataType(i))) {
        return false;
      }

    }
    return true;
  }

  @Override
  public String toString() {
    StringBuilder buffer = new  StringBuilder();
    // For a field named id and an unnamed field, this gives ROW("id" T1, T2), where T1 and T2 are
    // the fields' getSQLText; a subclass's getTypeName changes the prefix.
    buffer.append(getTypeName().toUpperCase());
    buffer.append("(");
    for (int i = 0; i < fieldList.size(); i++) {
      if (i > 0) {
        buffer.append(", ");
      }
      buffer.append(fieldList.get(i).toString());
    }
    buffer.append(")");
    return buffer.toString();
  }

  protected class Field {

    private static final String DOUBLE_QUOTE = "\"";

    private String name;
    private IDataType dataType;

    public Field(IDataType theDataType) {
      dataType = theDataType;
    }

    public Field(String theName, IDataType theDataType) {
      name = theName;
      dataType = theDataType;
    }

    public String getName() {
      return name;
    }

    public IDataType getDataType() {
      return dataType;
    }

    @Override
    public String toString() {
      // A field with no type prints as empty text, though RowType.toString still writes the
      // separator around it.
      if (dataType == null) {
        return "";
      }
      StringBuilder buffer = new  StringBuilder();
      // Null and empty names are both left out, so only the type text is written.
      if (name != null && name.length() != 0) {
        buffer.append(DOUBLE_QUOTE);
        buffer.append(name);
        buffer.append(DOUBLE_QUOTE);
        buffer.append(" ");
      }
      buffer.append(dataType.getSQLText());
      return buffer.toString();
    }
  }
}
