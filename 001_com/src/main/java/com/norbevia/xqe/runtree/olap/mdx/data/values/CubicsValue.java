/*
 * Wraps an arbitrary object as a query value so it can pass through value-handling code and be
 * written to XML. It reports no data type, zero size and non-primitive, non-metadata status, and
 * rejects copying, comparison and JSON; its null status just tracks whether the wrapped object is
 * null.
 */
package com.norbevia.xqe.runtree.olap.mdx.data.values;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.ValueMethodNotImplementedException;
import com.norbevia.xqe.runtree.olap.mdx.data.IXmlSerializable;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.ibm.icu.text.Collator;

public class CubicsValue implements IValue, IXmlSerializable
{
  private Object cubicsObj;
  
  public CubicsValue(Object obj)
  {
    cubicsObj = obj;
  }
  
  public void copyFrom(IValue value)
  {
    throw new ValueMethodNotImplementedException(getClass().getName() + ".copyFrom()");
  }

  public IDataType getDataType()
  {
    return null;
  }

  public int fastHash()
  {
    return cubicsObj.hashCode();
  }

  public Object hashKey()
  {
    // The wrapper itself is the key, so key-based hashing uses this class's own equality rather
    // than the wrapped object's, and the collator is ignored.
    return this;
  }

  public Object hashKey(Collator collator)
  {
    return hashKey();
  }

  public boolean isMetadata()
  {
    return false;
  }

  public boolean isNull()
  {
    return cubicsObj==null;
  }

  public boolean isPrimitive()
  {
    return false;
  }

  public boolean isResultSet()
  {
    return false;
  }

  public void setNull()
  {
    cubicsObj = null;
  }

  public int sizeOf()
  {
    return 0;
  }

  public void toXML(XMLWriter xmlWriter)
  {
    if(isNull())return;
    // Arrays must be object arrays, since they are cast to Object[]; each element is written in
    // turn and null elements are skipped.
    if(cubicsObj.getClass().isArray())
    {
      Object[] objs = (Object[])cubicsObj;
      for(Object o : objs)
      {
        writeObjectToXML(o, xmlWriter);
      }
    }
    else
    {
      writeObjectToXML(cubicsObj, xmlWriter);
    }
  }

  public Object toJSON()
  {
    throw new UnsupportedOperationException();
  }
  
  private void writeObjectToXML(Object obj, XMLWriter xmlWriter)
  {
    if(obj==null)return;
    if(obj instanceof IXmlSerializable)
    {
      ((IXmlSerializable)obj).toXML(xmlWriter);
    }
    else
    {
      // Objects without their own XML form are written as an ObjToString element carrying the
      // class name and toString text.
      xmlWriter.beginElement("ObjToString", -1);
      xmlWriter.attribute("type", obj.getClass().getName());
      xmlWriter.data(obj.toString());
      xmlWriter.endElement();
    }
  }

  public int compareTo(Object obj)
  {
    throw new ValueMethodNotImplementedException(getClass().getName() + ".compareTo()");
  }

  public Object copy() throws ValueMethodNotImplementedException
  {
    throw new ValueMethodNotImplementedException(getClass().getName() + ".clone()");
  }

  public Object getCubicsObject()
  {
    return cubicsObj;
  }
  
  public String toString()
  {
    return cubicsObj.toString();
  }

  public void release()
  {

  }

}
