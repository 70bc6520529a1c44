/*
 * Writes a graph of persistable objects as XML through one XMLWriter and tracks which objects have
 * already been written. Callers open an object with beginElement. The first time an object is seen
 * it gets a new element carrying a pid, its 1-based position in the objects list. Each later
 * sighting, matched by identity, becomes a closed reference element whose ref attribute points
 * back to that pid. Plain values are named by a type prefix plus a key or class name from
 * getPropName. They are then written as attributes by property or as child elements by
 * elementProperty and propertyValue, which recurse through lists, maps, sets and arrays.
 */
package com.norbevia.xqe.ast;

import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.ast.v5Exp.V5RollupAggregateEnum;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.runtree.relational.XJoin;
import com.norbevia.xqe.util.fds.FDSDataTypeEnum;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

public class XQEPersistContext
{
  private static final String STRING_PROPERTY_VALUE                 = "value";
  public  static final String STRING_PROPERTY_ENTRY                 = "entry";
  private static final String STRING_HASHMAP                        = "HashMap";
  private static final String STRING_TREEMAP                        = "TreeMap";
  /**
   * Element name used for a repeated object that is not a query node, or that was given an
   * explicit name; NULL below names the element written for a null elementProperty value.
   */
  private static final String STRING_PREFIX_ELEMENT_REF             = "r:REF";
  private static final String STRING_PROPERTY_NAME                  = "name";
  private static final String STRING_PREFIX_ELEMENT_NULL            = "n:NULL";
  
/******************************************************************************\
|******************************** Members ***********************************|
\******************************************************************************/

  /*
   * List of objects previously serialized
   */
  private List<IXQEPersist> objects = new ArrayList<IXQEPersist>();
  
  /**
   * Writer used to serialize to output
   */
  private XMLWriter writer = null;


/******************************************************************************\
|******************************** Constructor *******************************|
\******************************************************************************/

  /**
   *  Constructor
   * @param writeto writer
   */
  public XQEPersistContext(XMLWriter writeto)
  {
    // Every write from this context goes to this writer; the object list starts empty, so pids
    // restart at 1 for each new context.
    writer = writeto;
  }

/******************************************************************************\
|******************************** Methods ***********************************|
\******************************************************************************/

  /**
   * Returns the writer
   * @return
   */
  public XMLWriter getWriter()
  {
    return writer;
  }

  /**
   * Adds an object to the list
   * @param node
   */
  public void add(IXQEPersist node)
  {
    // Appends with no duplicate check; the list position is the object's identity for pid and ref,
    // so beginElement checks indexOf first.
    this.objects.add(node);
  }
  
  /** 
   * Find the index of an object
   * @param node Object to get index
   * @return index where found object is located, -1 if not found
   */
  public int indexOf(IXQEPersist node)
  {
    // Matches by reference (==), not equals, so two equal but distinct objects are written twice;
    // for list [a, b, c], indexOf(c) returns 2 and an object never added returns -1.
    int result = -1;
    Iterator<IXQEPersist> iter = objects.iterator();
    int index = 0;
    // Stops scanning at the first match, so index is left at the found position.
    while(result == -1 && iter.hasNext())
    {
      IXQEPersist obj = iter.next();
      if (node == obj)
      {
        result = index;    
      }
      else
      {
        index++;
      }
    }
    
    return result;
  }
  
  /**
   * Gets an object at the specified index
   * @param index
   * @return serialized object
   */
  public IXQEPersist get(int index)
  {
    // Zero-based, while pid and ref attributes are 1-based, so the object written with pid 3 is
    // get(2); an index outside the list throws IndexOutOfBoundsException.
    return objects.get(index);  
  }
  
  /**
   * Returns the persistent name for an object
   * @param asProperty true if name is for a property
   * @return persistent name used to create element
   */
  protected String getPersistName(boolean asProperty)
  {
    // Uses the runtime class of this context, not of a node; with the package removed,
    // XQEPersistContext becomes "XQEPersistContext", or "x:XQEPersistContext" when asProperty is
    // true.
    String result = this.getClass().getName();
    int index = result.lastIndexOf('.');
    if (index != -1)
    {
      result = result.substring(index + 1);
    }
    
    if (asProperty == true)
    {
      StringBuilder builder = new StringBuilder();
      builder.append("x:");
      builder.append(result);
      result = builder.toString();
    }
    return result;
  }
  
  /*
   * Add an element for an object
   */
  public boolean beginElement(IXQEPersist node, String optionalName, int id)
  {
    // True means a fresh element was opened and the caller writes its body and then calls
    // endElement; false means a reference element was already written and closed.
    boolean result = true;
    
    /* Generate name */
    String name;
    // A query node with no optional name gets its bare simple class name (empty prefix); anything
    // else gets a type prefix from getPropName, such as "x:" for a query node or "p:" for another
    // IXQEPersist.
    if (optionalName == null && node instanceof IXQEQueryNode)
    {
      name = this.getPropName(null,  node, "");
    }
    else
    {
      name = this.getPropName(null, node);
    }
    
    // Any earlier write of this same object means only a reference is emitted here, which also
    // keeps cycles from recursing forever.
    int pid = this.indexOf(node);
    if (pid == -1)
    {
      /* Add the node to the list so this can be referenced */
      this.add(node);
      // The node was added just before, so the pid written is the list size, its 1-based position;
      // the first new object gets pid 1 and the third gets pid 3.
      writer.beginElement(name, id);
      /* Add PID (PersistID) attribute */
      writer.attribute("pid", this.objects.size());
      if (optionalName != null)
      {
        writer.attribute("pname", optionalName);
      }
    }
    else
    {
      // The reference element name mirrors the naming rule above: an unnamed query node gets "REF"
      // and everything else gets r:REF.
      if (optionalName == null && node instanceof IXQEQueryNode)
      {
        writer.beginElement("REF", -1);
      }
      else
      {
        writer.beginElement(STRING_PREFIX_ELEMENT_REF, -1);
      }
      // Converts the 0-based index back to the 1-based pid; an object found at index 0 is
      // referenced as ref="1".
      writer.attribute("ref", pid + 1);
      if (optionalName != null)
      {
        writer.attribute("pname", optionalName);
      }
      // The reference is closed here, so the caller must not call endElement after a false result.
      writer.endElement();
      result = false;
    }
    
    return result;
  }
  
  public void endElement()
  {
    // Closes the element opened by beginElement only when beginElement returned true; a false
    // result has already closed its own element.
    writer.endElement();    
  }
  
  public void attribute(String name, String value)
  {
    writer.attribute(name, value);
  }
  
  public void attribute(String name, int value)
  {
    writer.attribute(name, value);
  }
  
  public void attribute(String name, long value)
  {
    writer.attribute(name, value);
  }
  
  public void attribute(String name, float value)
  {
    writer.attribute(name, value);
  }
  
  public void attribute(String name, double value)
  {
    writer.attribute(name, value);
  }
  
  public void attribute(String name, boolean value)
  {
    writer.attribute(name, value);
  }
  
  public void attribute(String name, Object value)
  {
    writer.attribute(name, value);
  }
  
  public void data(String data)
  {
    writer.data(data);
  }
  
  public void cdata(String data)
  {
    writer.cdata(data);
  }
  
  public void xml(String data)
  {
    writer.xml(data);
  }

  /**
   * Picks the prefix from the first matching runtime type, so the order of checks matters: ICube
   * comes before IMetadata, and IMetadata before IXQEQueryNode before IXQEPersist. For example,
   * key "count" with Integer 5 gives "i:count". A null value gives "n:count". A Float has no
   * branch and gets "o:".
   */
  public String getPropName(String key, Object value)
  {
    String prefix = null;
    if (value == null)
    {
      prefix = "n:";
    }
    else 
    if (value instanceof Integer)
    {
      prefix = "i:";
    }
    else 
    if (value instanceof Long)
    {
      prefix = "l:";
    }
    else 
    if (value instanceof String)
    {
      prefix = "s:";
    }
    else 
    if (value instanceof Boolean)
    {
      prefix = "b:";
    }    
    else 
    if (value instanceof Double)
    {
      prefix = "d:";
    }    
    else 
    if (value instanceof IDataType)
    {
      prefix = "dt:";
    }
    else
    if (value instanceof FDSDataTypeEnum)
    {
      prefix = "fdt:";
    }
    else 
    if (value instanceof SQLSortKey.NullOrdering)
    {
      prefix = "no:";
    }    
    else 
    if (value instanceof XJoin.JoinType)
    {
      prefix = "jt:";
    }    
    else
    if (value instanceof ICube)
    {
      prefix = "cb:";
    }
    else
    if (value instanceof IMetadata)
    {
      prefix = "md:";
    }
    else
    if (value instanceof IXQEQueryNode)
    {
      prefix = "x:";
    }
    else
    if (value instanceof IXQEPersist)
    {
      prefix = "p:";
    }
    else
    if (value instanceof Locale)
    {
      prefix = "lcl:";
    } 
    else
    if (value instanceof V5RollupAggregateEnum)
    {
      prefix = "ra:";
    }
    else
    {
      prefix = "o:";
    }
    
    return getPropName(key, value, prefix);
  } 
  
  public String getPropName(String key, Object value, String prefix)
  {
    // With a key the name is prefix plus key; without one it is the value's simple class name,
    // with each "[]" turned into "-array", so an int[] gives "int-array". A null key together with
    // a null value throws NullPointerException at getClass.
    StringBuilder builder = new StringBuilder();
    
    if (prefix != null)
    {
      builder.append(prefix);
    }
    
    if (key != null)
    {
      builder.append(key);
    }
    else
    {
      String name = value.getClass().getSimpleName();
      if (name.contains("[]"))
      {
        name = name.replace("[]", "-array");
      }
      builder.append(name);
    }
    return builder.toString();
  }
    
  public void property(String key, Object value)
  {
    property(key, value, null);
  }
  
  public void property(String key, Object value, String prefix)
  {
    /* 
     * Determine the prefix to be used that will identify the name class
     * the serializer is to use.
     */
    
    String name;
    // An explicit prefix only changes the attribute name; how the value is written below still
    // depends on its runtime type.
    if (prefix != null)
    {
      name = getPropName(key, value, prefix);
    }
    else
    {
      name = this.getPropName(key, value);
    }
    if (value != null)
    {
      // Cubes are written by name, and ICube is tested before IMetadata, so a value that is both
      // is written by name.
      if (value instanceof ICube) 
      { 
        ICube cb = (ICube) value;
        writer.attribute(name, cb.getName());
      }
      else if (value instanceof IMetadata)
      {
        IMetadata md = (IMetadata) value;
        // A metadata object whose ID is null produces no attribute at all, not a "null" one.
        if (md.getID() != null)
        {
          writer.attribute(name, md.getID());
        } 
      }
      else if (value instanceof FDSDataTypeEnum)
      {
        FDSDataTypeEnum dt = (FDSDataTypeEnum) value;
        writer.attribute(name, dt.toFDSKeyword());
      }
      else if (value instanceof SQLSortKey.NullOrdering)
      {
        SQLSortKey.NullOrdering no = (SQLSortKey.NullOrdering) value;
        writer.attribute(name, no.toString());        
      }
      else if (value instanceof XJoin.JoinType)
      {
        XJoin.JoinType jt = (XJoin.JoinType) value;
        writer.attribute(name, jt.getDescriptor());           
      }      
      else if (value instanceof Locale)
      {
        Locale locale = (Locale) value;
        writer.attribute(name, locale.toString());    
      }       
      else if (value instanceof V5RollupAggregateEnum)
      {
        V5RollupAggregateEnum ra = (V5RollupAggregateEnum) value;
        writer.attribute(name, ra.getName());    
      }       
      else
      {
        writer.attribute(name, value);
      }
    }
    else
    {
      // A null value still writes an attribute, holding the literal text "null"; with no explicit
      // prefix, property("order", null) writes n:order="null".
      writer.attribute(name, "null");
    }
  }
  
  /**
   * Saves a property that is a complex object (IXQEPersist) as an element
   * with the key (property name) as an attribute.
   * @param key property name
   * @param value object
   */
  public void elementProperty(String key, Object value)
  {
    /* Special case for null */
    if (value == null)
    {
      // A null value becomes an empty NULL element, tagged with pname when a key is given, so list
      // positions holding null are kept.
      writer.beginElement(STRING_PREFIX_ELEMENT_NULL, -1);
      if (key != null)
      {
        this.attribute("pname", key);
      }
      this.endElement();
    }
    else if (value instanceof IXQEQueryNode)
    {
      IXQEQueryNode node = (IXQEQueryNode) value;
      // Persistable objects write themselves, given this context and the key as their optional
      // name.
      node.persist(this, key);
    }
    else if (value instanceof IXQEPersist)
    {
      IXQEPersist node = (IXQEPersist) value;
      node.persist(this, key); 
    }
    else
    {
      // Any other value becomes an element named by type prefix and class name, such as
      // "i:Integer" or "o:ArrayList", with its content from propertyValue.
      String name = this.getPropName(null, value);
      writer.beginElement(name, -1);
      if (key != null)
      {
        this.attribute("pname", key);
      }    
      this.propertyValue(value);
      writer.endElement();
    }
  }
  
  public void propertyValue(Object value)
  {
    // Strings are written as CDATA content and scalar types as a value attribute; collections and
    // arrays become child elements.
    if (value instanceof String) 
    { 
      String s = (String) value;
      this.cdata(s);
    }
    else 
    if (value instanceof Boolean) 
    {
      this.attribute(STRING_PROPERTY_VALUE, (Boolean) value);
    }
    else
    if (value instanceof Integer) 
    {
      // Long and Float are handled by the next branches and also write a value attribute.
      this.attribute(STRING_PROPERTY_VALUE, (Integer) value);
    }    
    else
    if (value instanceof Long) 
    {
      this.attribute(STRING_PROPERTY_VALUE, (Long) value);
    }    
    else
    if (value instanceof Float) 
    {
      this.attribute(STRING_PROPERTY_VALUE, (Float) value);
    }    
    else
    if (value instanceof Double) 
    {
      this.attribute(STRING_PROPERTY_VALUE, (Double) value);
    }    
    else
    if (value instanceof IDataType) 
    {
      // Data types are written as their toString text.
      this.attribute(STRING_PROPERTY_VALUE, 
                     ((IDataType)value).toString());
    }
    else 
    if (value instanceof FDSDataTypeEnum)
    {
      this.attribute(STRING_PROPERTY_VALUE, ((FDSDataTypeEnum) value).toFDSKeyword()); 
    }
    else 
    if (value instanceof SQLSortKey.NullOrdering)
    {
      this.attribute(STRING_PROPERTY_VALUE, ((SQLSortKey.NullOrdering)value).toString());      
    }
    else 
    if (value instanceof XJoin.JoinType)
    {
      this.attribute(STRING_PROPERTY_VALUE, ((XJoin.JoinType)value).getDescriptor());          
    }
    else 
    if (value instanceof Locale)
    {
      this.attribute(STRING_PROPERTY_VALUE, ((Locale)value).toString());          
    }
    else 
    if (value instanceof V5RollupAggregateEnum)
    {
      this.attribute(STRING_PROPERTY_VALUE, ((V5RollupAggregateEnum)value).getName());          
    }    
    else
    if (value instanceof ICube) 
    {
      ICube cb = (ICube) value;
      this.attribute(STRING_PROPERTY_VALUE, cb.getName());
    }
    else 
    if (value instanceof IMetadata)
    {
      this.attribute(STRING_PROPERTY_VALUE, 
                     ((IMetadata)value).getID());
    }
    else 
    /*
     *  Check for collections and maps and treat them as a list or a map.
     */
    if (value instanceof List)
    {
      // Each list item becomes a child element with no pname, in iteration order, and nested lists
      // recurse through elementProperty.
      List<?> list = (List<?>) value;
      Iterator<?> iter = list.iterator();
      
      while(iter.hasNext())
      {
        Object val = iter.next();
        elementProperty(null, val);    
      }
    }
    else if (value instanceof Map)
    {
      // Each map entry becomes an entry element holding the key element and then the value
      // element, in the map's own iteration order; for example, "a" to 1 gives an entry containing
      // s:String and i:Integer children.
      Map<?,?> map = (Map<?,?>) value;
      Iterator<?> iter = map.entrySet().iterator();
      
      while(iter.hasNext())
      {
        Map.Entry<?,?> entry = (Map.Entry<?,?>) iter.next();
        writer.beginElement(STRING_PROPERTY_ENTRY, -1);
        elementProperty(null, entry.getKey());
        elementProperty(null, entry.getValue());
        writer.endElement();        
      }
    }
    else if (value instanceof Set)
    {
      // Sets are written like lists; the element order is whatever the set's iterator yields.
      Set<?> set = (Set<?>) value;
      Iterator<?> iter = set.iterator();
      
      while(iter.hasNext())
      {
        Object val = iter.next();
        elementProperty(null, val);    
      }
    }
    else if (value instanceof Object[])
    {
      // A null slot in an Object array becomes a NULL element through elementProperty.
      Object values[] = (Object[]) value;
      for(Object val: values)
      {
        elementProperty(null, val);
      }
    }
    else if (value instanceof int[])
    {
      // Primitive values are boxed, so each int becomes an i:Integer element with a value
      // attribute, each long an l:Long, and each boolean a b:Boolean.
      int values[] = (int[]) value;
      for(int val: values)
      {
        elementProperty(null, val);
      }      
    }
    else if (value instanceof long[])
    {
      long values[] = (long[]) value;
      for(long val: values)
      {
        elementProperty(null, val);
      }      
    }
    else if (value instanceof boolean[])
    {
      boolean values[] = (boolean[]) value;
      for(boolean val: values)
      {
        elementProperty(null, val);
      }      
    }
    else if (value instanceof Element)
    {
      Element element = (Element)value;
      // A dom4j element is written as its own XML text instead of being wrapped in a typed
      // element.
      writer.writeXML(element.asXML());
    }
    else
    {
      // For any other type only an empty element named by its type is written, with no value
      // content.
      String name = this.getPropName(null, value);
      writer.beginElement(name, -1);
      writer.endElement();
    }
  }
  
  /**
   * Check for primitive types or values that are returned as simple types locally.
   * @param value object
   * @result true if simple type otherwise false
   */
  public boolean isSimpleType(Object value)
  {
    // True for null and for every type in the list below; Long and Float are not in the list even
    // though propertyValue writes both as a value attribute.
    return 
    value == null ||    
    value instanceof String ||
    value instanceof Integer ||
    value instanceof Boolean ||
    value instanceof Double ||
    value instanceof IDataType ||    
    value instanceof ICube ||
    value instanceof IMetadata ||
    value instanceof FDSDataTypeEnum ||
    value instanceof SQLSortKey.NullOrdering ||
    value instanceof XJoin.JoinType ||
    value instanceof Locale ||
    value instanceof V5RollupAggregateEnum;
  }
}
