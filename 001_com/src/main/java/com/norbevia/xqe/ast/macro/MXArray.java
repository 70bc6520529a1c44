/*
 * Holds an ordered, growable list of IValue entries, and as a tree node it returns itself when
 * executed, so the node is also the value. MXArrayLiteral fills one by executing each child and
 * setting the results index by index, and readers use size and get. toString and getDataType
 * derive their results from the list, while the other IValue methods return fixed values or do
 * nothing.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.ObjectType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.ibm.icu.text.Collator;

import java.util.ArrayList;

/**
 * A tree value that represents a complex array constant. The node holds a list of values, and
 * executing it returns the node itself.
 */
public class MXArray extends MXNode implements IValue {
  /**
   * Entries may be null at indexes that set skipped over.
   */
  ArrayList<IValue> theArray = new ArrayList<IValue>();

  IValue executeImpl(XDataContext context) {
    return this;

  }

  public void ensureCapacity(int minSize) {
    theArray.ensureCapacity(minSize);
  }

  public int size() {
    return theArray.size();
  }

  /**
   * Indexes past the end are filled with null first: with size 2, set(4, v) adds nulls at 2, 3 and
   * 4, then replaces index 4 with v, leaving size 5.
   */
  public void set(int idx, IValue valueExpr) {
    for (int i = theArray.size(); i <= idx; i++) {
      theArray.add(null);
    }
    theArray.ensureCapacity(idx + 1);
    theArray.set(idx, valueExpr);
  }

  public IValue get(int idx) {
    // Reading at or past size fails with ArrayList's IndexOutOfBoundsException rather than
    // returning null.
    return theArray.get(idx);
  }

  public int getType() {
    return MXNodeTypeEnum.MXARRAY;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    if (theArray != null) {
      // Uses ArrayList's format, e.g. [x, null, y], with each entry's own toString.
      sb.append(theArray.toString());
    }
    return sb.toString();
  }

  @Override
  public int compareTo(Object o) {
    return 0;
  }

  @Override
  public void release() {
  }

  @Override
  public IDataType getDataType() {
    int len = theArray.size();
    // The element type is the generic object type and the length is the current size, so the
    // reported type changes as set grows the list.
    return DataTypeFactory.getArrayType(ObjectType.OBJECTTYPE, len);
  }

  @Override
  public boolean isPrimitive() {
    return false;
  }

  @Override
  public boolean isMetadata() {
    return false;
  }

  @Override
  public boolean isResultSet() {
    return false;
  }

  @Override
  public boolean isNull() {
    return false;
  }

  @Override
  public void setNull() {

  }

  @Override
  public void toXML(XMLWriter xmlWriter) {

  }

  @Override
  public Object toJSON() {
    return null;
  }

  @Override
  public Object copy() {
    return null;
  }

  @Override
  public void copyFrom(IValue value) {

  }

  @Override
  public Object hashKey() {
    return null;
  }

  @Override
  public Object hashKey(Collator collator) {
    return null;
  }

  @Override
  public int fastHash() {
    return 0;
  }

  @Override
  public int sizeOf() {
    return 0;
  }

}
