/*
 * Rebuilds persisted query objects from a dom4j XML tree. elementValue is the main entry point. It
 * decides how to decode each element first by its namespace and then by its local name, and
 * recurses into lists, sets, maps and typed arrays. createNode and createPersistNode record every
 * object that carries a pid in a shared table, so a later reference element resolves to that same
 * instance. A reference can only resolve once its target has been decoded earlier in the walk.
 * Callers push and pop owners with setOwner and resetOwner, and getDataset, getEdge and getRowset
 * search that stack. The planning environment supplies the node factory and the metadata
 * connection.
 */
package com.norbevia.xqe.ast;

import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.ast.v5Exp.V5RollupAggregateEnum;
import com.norbevia.xqe.data.DataType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.resultsets.tabular.OrderBy;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIRowset;
import com.norbevia.xqe.runtree.relational.XExpression;
import com.norbevia.xqe.runtree.relational.XJoin;
import com.norbevia.xqe.runtree.relational.XSetFunction;
import com.norbevia.xqe.runtree.relational.olapengine.WindowDescriptor;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;

public class XQERestoreContext
{

  /**
   * Provides the node factory used by createNode and the metadata connection used by the cube and
   * metadata branches. It must be set before elements of those kinds are decoded.
   */
  private PlanningEnvironment planEnv = null;

  /**
   * Maps each pid read from the XML to the instance built for it. A second element with the same
   * pid replaces the earlier entry, so later references resolve to the newer object.
   */
  private Map<Integer, IXQEPersist> objects = new TreeMap<Integer, IXQEPersist>();

  /**
   * Stack of owners, oldest first and innermost last. It is read both from the top and from the
   * bottom, depending on the accessor.
   */
  private List<IXQEPersist> ownerNodes = new ArrayList<IXQEPersist>();

  /**
   * Creator used by the one-argument elementValue, and therefore by every nested decode that
   * starts from it.
   */
  private XQEPersistCreate defaultCreator = new XQEPersistCreate();

  public XQERestoreContext(PlanningEnvironment env)

  {
    planEnv = env;
  }

  public PlanningEnvironment getPlanningEnvironment()
  {
    return planEnv;
  }

  public void setPlanningEnvironment(PlanningEnvironment env)
  {
    planEnv = env;
  }

  public IXQEPersist getOwnerNode()
  {
    // Returns the top of the owner stack, or null when no owner has been pushed.
    IXQEPersist result = null;
    if (ownerNodes.size() > 0)
    {
      result = ownerNodes.get(ownerNodes.size()-1);
    }
    return result;
  }

  public List<IXQEPersist> getOwnerNodes()
  {
    return ownerNodes;
  }


  public void setOwner(IXQEPersist ownerNode)
  {
    // Pushes onto the owner stack. Each call must be matched by one resetOwner once the owned
    // content has been restored.
    ownerNodes.add(ownerNode);
  }

  public void resetOwner()
  {
    // Pops the innermost owner. On an empty stack the index is -1 and the list throws
    // IndexOutOfBoundsException, so calls must stay balanced with setOwner.
    ownerNodes.remove(ownerNodes.size()-1);
  }


  /**
   * Local element names that select the map branch of elementValue. The name alone picks HashMap
   * or TreeMap.
   */
  private static final String STRING_HASHMAP = "HashMap";

  private static final String STRING_TREEMAP = "TreeMap";

  // ref attribute only appears on reference types, such as objects for which we already had a pid of

  public boolean isReference(Element child)
  {
    // Either signal is enough: the reference type namespace, or the local name REF in any
    // namespace.
    boolean result = false;
    if (child.getNamespace().getURI().equals("http://developer.norbevia.com/Types/Reference") ||
        child.getName().equals("REF"))
    {
      result = true;
    }
    return result;
  }

  public IXQEPersist createNode(Element child)
  {
    IXQEPersist result = null;
    if (isReference(child))
    {
      // A reference whose pid was never registered yields null rather than an error. A missing ref
      // attribute makes Integer.valueOf throw NumberFormatException.
      result = objects.get(Integer.valueOf(child.attributeValue("ref")));
    }
    else
    {
      // The pid is parsed before the factory runs, so an element without a pid fails before any
      // node is created.
      Integer pid = Integer.valueOf(child.attributeValue("pid"));
      XQENodeFactory factory = planEnv.getNodeFactory();
      // The factory chooses the class from the element's local name. When it returns null, nothing
      // is registered and the caller receives null.
      result = factory.createNodeByName(child.getName());
      if (result != null)
      {
        // Registration happens before the caller restores the node's content. A nested reference
        // back to this node, for example a child pointing to its parent, therefore finds the
        // instance already in the table.
        objects.put(pid, result);
      }
    }
    return result;
  }

  public IXQEPersist createPersistNode(Element child, IXQEPersistCreate iCreate)
  {
    IXQEPersist result = null;
    if (isReference(child))
    {
      Integer pid = Integer.valueOf(child.attributeValue("ref"));
      result = objects.get(pid);
    }
    else
    {
      Integer pid = Integer.valueOf(child.attributeValue("pid"));
      // The caller's creator builds the object from this context and the element. Only a non-null
      // result is registered under the pid.
      result = iCreate.create(this, child);
      if (result != null)
      {
        objects.put(pid, result);
      }
    }
    return result;
  }

  public Object attributeValue(Attribute att)
  {
    // The attribute's namespace names the type, and the attribute text is the value. An unknown
    // namespace, or the null type namespace, yields null. Text that fails to parse for the numeric
    // types throws the NumberFormatException from valueOf.
    Object result = null;
    Namespace ns = att.getNamespace();
    if (ns.getURI().equals("http://developer.norbevia.com/Types/null"))
    {
      result = null;
    }
    else if (ns.getURI().equals("http://developer.norbevia.com/Types/String"))
    {
      result = att.getValue();
    }
    else if (ns.getURI().equals("http://developer.norbevia.com/Types/Integer"))
    {
      result = Integer.valueOf(att.getValue());
    }
    else if (ns.getURI().equals("http://developer.norbevia.com/Types/Long"))
    {
      result = Long.valueOf(att.getValue());
    }
    else if (ns.getURI().equals("http://developer.norbevia.com/Types/Boolean"))
    {
      result = Boolean.valueOf(att.getValue());
    }
    else if (ns.getURI().equals("http://developer.norbevia.com/Types/Double"))
    {
      result = Double.valueOf(att.getValue());
    }
    else if (ns.getURI().equals("http://developer.norbevia.com/Types/IDataType"))
    {
      IDataType dataType = DataTypeFactory.getType(att.getValue());
      result = dataType;
    }
    else if (ns.getURI().equals("http://developer.norbevia.com/Types/FDSDataTypeEnum"))
    {
      FDSDataTypeEnum dataType = FDSDataTypeEnum.fromFDS(att.getValue());
      result = dataType;
    }
    else if (ns.getURI().equals("http://developer.norbevia.com/Types/NullOrdering"))
    {
      // Matches the text against the enum constant names by linear scan. Text that matches no
      // constant yields null instead of the exception Enum.valueOf would throw.
      SQLSortKey.NullOrdering nullOrdering = null;
      for (SQLSortKey.NullOrdering val : SQLSortKey.NullOrdering.values())
      {
        if (val.name().equals(att.getValue()))
        {
          nullOrdering = val;
          break;
        }
      }
      result = nullOrdering;
    }
    else if (ns.getURI().equals("http://developer.norbevia.com/Types/JoinType"))
    {
      // Matches on each join type's descriptor string rather than the enum constant name.
      XJoin.JoinType joinType = null;
      for (XJoin.JoinType val : XJoin.JoinType.values())
      {
        if (val.getDescriptor().equals(att.getValue()))
        {
          joinType = val;
          break;
        }
      }
      result = joinType;
    }
    else if (ns.getURI().equals("http://developer.norbevia.com/Types/ICube"))
    {
      // The cube is looked up through the metadata connection on every call; nothing is cached
      // here.
      MetadataConnection md = planEnv.getMetadataConnection();
      result = md.getCube(att.getValue());
    }
    else if (ns.getURI().equals("http://developer.norbevia.com/Types/IMetadata"))
    {
      MetadataConnection md = planEnv.getMetadataConnection();
      IMetadata metadata = md.bindMetadataReference(att.getValue());
      result = metadata;
    }
    else if (ns.getURI().equals("http://developer.norbevia.com/Types/Locale"))
    {
      // The whole text is passed as the language argument. A value with separators is therefore
      // not split into language and country.
      Locale value = new Locale(att.getValue());
      result = value;
    }
    else if (ns.getURI().equals("http://developer.norbevia.com/Types/V5RollupAggregateEnum"))
    {
      V5RollupAggregateEnum value = V5RollupAggregateEnum.valueOfV5String(att.getValue());
      result = value;
    }
    return result;

  }

  public Object elementValue(Element node)
  {
    // Uses the default creator for any IXQEPersist elements found anywhere in the subtree.
    return elementValue(node, defaultCreator);
  }

  public Object elementValue(Element node,IXQEPersistCreate iCreate)
  {
    Object result = null;
    String localName = node.getName();
    Namespace ns = node.getNamespace();
    // References are checked before anything else, so a REF element resolves through the pid table
    // whatever its namespace.
    if (isReference(node))
    {
      Integer ref = Integer.valueOf(node.attributeValue("ref"));
      result = objects.get(ref);
    }
    else if (ns.getURI().equals("http://developer.norbevia.com/Types/IXQEQueryNode"))
    {
      // createNode registers the pid before restore runs, so references inside the node's own
      // content can point back to it.
      IXQEQueryNode child = (IXQEQueryNode)createNode(node);

      if (!isReference(node))
      {
        child.restore(this, node);
      }
      result = child;
    }
    else if (ns.getURI().equals("http://developer.norbevia.com/Types/IXQEPersist"))
    {
      // Creation and registration go through the supplied creator. That creator is passed on
      // unchanged to every nested collection and array below.
      IXQEPersist child = createPersistNode(node,iCreate);
      result = child;
    }
    else if (ns.getURI().equals("http://developer.norbevia.com/Types/ICube"))
    {
      MetadataConnection md = planEnv.getMetadataConnection();
      // In element form the value sits in a "value" attribute. In the attribute form handled by
      // attributeValue, it is the attribute's own text.
      result = md.getCube(node.attributeValue("value"));
    }
    else if (ns.getURI().equals("http://developer.norbevia.com/Types/IMetadata"))
    {
      MetadataConnection md = planEnv.getMetadataConnection();
      IMetadata metadata = md.bindMetadataReference(node.attributeValue("value"));
      result = metadata;
    }

    else if (ns.getURI().equals("http://developer.norbevia.com/Types/IDataType"))
    {
      IDataType dataType = DataTypeFactory.getType(node.attributeValue("value"));
      result = dataType;
    }
    else if (ns.getURI().equals("http://developer.norbevia.com/Types/FDSDataTypeEnum"))
    {
      FDSDataTypeEnum dataType = FDSDataTypeEnum.fromFDS(node.attributeValue("value"));
      result = dataType;
    }
    else if (ns.getURI().equals("http://developer.norbevia.com/Types/NullOrdering"))
    {
      // Same name scan as attributeValue. With no match, result stays null.
      String attValue = node.attributeValue("value");
      for (SQLSortKey.NullOrdering val : SQLSortKey.NullOrdering.values())
      {
        if (val.name().equals(attValue))
        {
          result = val;
          break;
        }
      }
    }
    else if (ns.getURI().equals("http://developer.norbevia.com/Types/JoinType"))
    {
      String attValue = node.attributeValue("value");
      for (XJoin.JoinType val : XJoin.JoinType.values())
      {
        if (val.getDescriptor().equals(attValue))
        {
          result = val;
          break;
        }
      }
    }
    else if (ns.getURI().equals("http://developer.norbevia.com/Types/Locale"))
    {
      String attValue = node.attributeValue("value");
      Locale value = new Locale(attValue);
      result = value;
    }
    else if (ns.getURI().equals("http://developer.norbevia.com/Types/V5RollupAggregateEnum"))
    {
      String attValue = node.attributeValue("value");
      V5RollupAggregateEnum value = V5RollupAggregateEnum.valueOfV5String(attValue);
      result = value;
    }
    else if (localName.equals("String"))
    {
      // The text comes only from CDATA children, and the last CDATA section wins. An element with
      // plain text and no CDATA decodes to null, not to an empty string.
      String val = null;
      Iterator<Node> iter = node.nodeIterator();
      while (iter.hasNext())
      {
        Node child = iter.next();
        if (child.getNodeType() == Node.CDATA_SECTION_NODE)
        {
          val = child.getText();
        }
      }
      result = val;
    }
    else if (localName.equals("Boolean"))
    {
      // A missing value attribute leaves result null. This differs from the attribute form, where
      // the text is always present.
      String val = node.attributeValue("value");
      if (val != null)
      {
        result = Boolean.valueOf(val);
      }
    }
    else if (localName.equals("Integer"))
    {
      String val = node.attributeValue("value");
      if (val != null)
      {
        result = Integer.valueOf(val);
      }
    }
    else if (localName.equals("Long"))
    {
      String val = node.attributeValue("value");
      if (val != null)
      {
        result = Long.valueOf(val);
      }
    }
    else if (localName.equals("Double"))
    {
      String val = node.attributeValue("value");
      if (val != null)
      {
        result = Double.valueOf(val);
      }
    }
    else if (localName.equals("ArrayList"))
    {
      // Children that decode to null are dropped, so positions can shift. For example, three
      // children whose middle one is unknown yield a list of size 2.
      ArrayList<Object> list = new ArrayList<Object>();
      List<Element> childList = node.elements();
      int nChildren = childList.size();
      for (int index = 0; index < nChildren; ++index)
      {
        Object childValue = elementValue(childList.get(index),iCreate);
        if (childValue != null)
        {
          list.add(childValue);
        }
      }
      result = list;
    }
    else if (localName.equals("LinkedList"))
    {
      LinkedList<Object> list = new LinkedList<Object>();
      List<Element> childList = node.elements();
      int nChildren = childList.size();
      for (int index = 0; index < nChildren; ++index)
      {
        Object childValue = elementValue(childList.get(index),iCreate);
        if (childValue != null)
        {
          list.add(childValue);
        }
      }
      result = list;
    }
    else if (localName.equals("HashSet"))
    {
      // Equal decoded values collapse into one entry, so the set can hold fewer items than there
      // are child elements.
      HashSet<Object> list = new HashSet<Object>();
      List<Element> childList = node.elements();
      int nChildren = childList.size();
      for (int index = 0; index < nChildren; ++index)
      {
        Object childValue = elementValue(childList.get(index),iCreate);
        if (childValue != null)
        {
          list.add(childValue);
        }
      }
      result = list;
    }
    else if (localName.equals(STRING_HASHMAP) || localName.equals(STRING_TREEMAP))
    {
      Map<Object, Object> map;
      // A TreeMap requires keys that are mutually comparable; decoded keys of mixed types would
      // fail on put.
      if (localName.equals(STRING_HASHMAP))
      {
        map = new HashMap<Object, Object>();
      }
      else
      {
        map = new TreeMap<Object, Object>();
      }
      List<Element> childList = node.elements();
      int nChildren = childList.size();
      for (int index = 0; index < nChildren; ++index)
      {
        Element entry = childList.get(index);
        List<Element> entryList = entry.elements();
        // Each entry must have exactly two child elements, the key first and the value second.
        // Entries of any other shape are skipped silently.
        if (entryList.size() == 2)
        {
          Object key = elementValue(entryList.get(0),iCreate);
          Object val = elementValue(entryList.get(1),iCreate);
          // A null key drops the entry, while a null value is still stored.
          if (key != null)
          {
            map.put(key, val);
          }
        }
      }
      result = map;
    }
    else if (localName.equals("IXQEQueryNode-array"))
    {
      List<Element> childList = node.elements();
      int nChildren = childList.size();
      // With no children the result is null, not an empty array. Unlike the list branches, a null
      // child keeps its slot, so array positions match the child order.
      if (nChildren > 0)
      {
        IXQEQueryNode[] array = new IXQEQueryNode[nChildren];
        for (int index = 0; index < nChildren; ++index)
        {
          Object childValue = elementValue(childList.get(index),iCreate);
          // Each cast throws ClassCastException if a child decodes to a different type. The same
          // holds for every typed-array branch below.
          array[index] = (IXQEQueryNode)childValue;
        }
        result = array;
      }
    }
    else if (localName.equals("OrderBy-array"))
    {
      List<Element> childList = node.elements();
      int nChildren = childList.size();
      if (nChildren > 0)
      {
        OrderBy[] array = new OrderBy[nChildren];
        for (int index = 0; index < nChildren; ++index)
        {
          Object childValue = elementValue(childList.get(index),iCreate);
          array[index] = (OrderBy)childValue;
        }
        result = array;
      }
    }
    else if (localName.equals("XExpression-array"))
    {
      List<Element> childList = node.elements();
      int nChildren = childList.size();
      if (nChildren > 0)
      {
        XExpression[] array = new XExpression[nChildren];
        for (int index = 0; index < nChildren; ++index)
        {
          Object childValue = elementValue(childList.get(index),iCreate);
          array[index] = (XExpression)childValue;
        }
        result = array;
      }
    }
    else if (localName.equals("XVectorExpression-array"))
    {
      List<Element> childList = node.elements();
      int nChildren = childList.size();
      if (nChildren > 0)
      {
        XVectorExpression[] array = new XVectorExpression[nChildren];
        for (int index = 0; index < nChildren; ++index)
        {
          Object childValue = elementValue(childList.get(index),iCreate);
          array[index] = (XVectorExpression)childValue;
        }
        result = array;
      }
    }
    else if (localName.equals("RSAPIDataItem-array"))
    {
      List<Element> childList = node.elements();
      int nChildren = childList.size();
      if (nChildren > 0)
      {
        RSAPIDataItem[] array = new RSAPIDataItem[nChildren];
        for (int index = 0; index < nChildren; ++index)
        {
          Object childValue = elementValue(childList.get(index),iCreate);
          array[index] = (RSAPIDataItem)childValue;
        }
        result = array;
      }
    }
    else if (localName.equals("XSetFunction-array"))
    {
      List<Element> childList = node.elements();
      int nChildren = childList.size();
      if (nChildren > 0)
      {
        XSetFunction[] array = new XSetFunction[nChildren];
        for (int index = 0; index < nChildren; ++index)
        {
          Object childValue = elementValue(childList.get(index),iCreate);
          array[index] = (XSetFunction)childValue;
        }
        result = array;
      }
    }
    else if (localName.equals("WindowDescriptor-array"))
    {
      List<Element> childList = node.elements();
      int nChildren = childList.size();
      if (nChildren > 0)
      {
        WindowDescriptor[] array = new WindowDescriptor[nChildren];
        for (int index = 0; index < nChildren; ++index)
        {
          Object childValue = elementValue(childList.get(index),iCreate);
          array[index] = (WindowDescriptor)childValue;
        }
        result = array;
      }
    }
    else if (localName.equals("NullOrdering-array"))
    {
      List<Element> childList = node.elements();
      int nChildren = childList.size();
      if (nChildren > 0)
      {
        SQLSortKey.NullOrdering[] array = new SQLSortKey.NullOrdering[nChildren];
        for (int index = 0; index < nChildren; ++index)
        {
          Object childValue = elementValue(childList.get(index),iCreate);
          array[index] = (SQLSortKey.NullOrdering)childValue;
        }
        result = array;
      }
    }
    else if (localName.equals("Parameter-array"))
    {
      List<Element> childList = node.elements();
      int nChildren = childList.size();
      if (nChildren > 0)
      {
        Parameter[] array = new Parameter[nChildren];
        for (int index = 0; index < nChildren; ++index)
        {
          Object childValue = elementValue(childList.get(index),iCreate);
          array[index] = (Parameter)childValue;
        }
        result = array;
      }
    }
    else if (localName.equals("String-array"))
    {
      List<Element> childList = node.elements();
      int nChildren = childList.size();
      if (nChildren > 0)
      {
        String[] array = new String[nChildren];
        for (int index = 0; index < nChildren; ++index)
        {
          Object childValue = elementValue(childList.get(index),iCreate);
          array[index] = (String)childValue;
        }
        result = array;
      }
    }
    else if (localName.equals("int-array"))
    {
      List<Element> childList = node.elements();
      int nChildren = childList.size();
      if (nChildren > 0)
      {
        int[] array = new int[nChildren];
        for (int index = 0; index < nChildren; ++index)
        {
          Object childValue = elementValue(childList.get(index),iCreate);
          // Unboxing into a primitive slot throws NullPointerException when a child decodes to
          // null, for example an Integer element without a value attribute.
          array[index] = (Integer)childValue;
        }
        result = array;
      }
    }
    else if (localName.equals("long-array"))
    {
      List<Element> childList = node.elements();
      int nChildren = childList.size();
      if (nChildren > 0)
      {
        long[] array = new long[nChildren];
        for (int index = 0; index < nChildren; ++index)
        {
          Object childValue = elementValue(childList.get(index),iCreate);
          array[index] = (Long)childValue;
        }
        result = array;
      }
    }
    else if (localName.equals("boolean-array"))
    {
      List<Element> childList = node.elements();
      int nChildren = childList.size();
      if (nChildren > 0)
      {
        boolean[] array = new boolean[nChildren];
        for (int index = 0; index < nChildren; ++index)
        {
          Object childValue = elementValue(childList.get(index),iCreate);
          array[index] = (Boolean)childValue;
        }
        result = array;
      }
    }
    else if (localName.equals("DataType-array"))
    {
      List<Element> childList = node.elements();
      int nChildren = childList.size();
      if (nChildren > 0)
      {
        DataType[] array = new DataType[nChildren];
        for (int index = 0; index < nChildren; ++index)
        {
          Object childValue = elementValue(childList.get(index),iCreate);
          array[index] = (DataType)childValue;
        }
        result = array;
      }
    }
    else if (ns.getURI().isEmpty())
    {
      IXQEQueryNode child = (IXQEQueryNode) createNode(node);
      // A null from the factory is passed back as null instead of being restored.
      if (child != null && !isReference(node))
      {
        child.restore(this, node);
      }
      result = child;
    }


    return result;
  }

  public RSAPIDataset getDataset()
  {
    RSAPIDataset result = null;
    // Scans from the bottom of the stack, so the outermost dataset wins. getOwnerNode, by
    // contrast, returns the innermost owner.
    Iterator<IXQEPersist> iter = ownerNodes.iterator();
    while (result == null && iter.hasNext())
    {
      IXQEPersist owner = iter.next();
      if (owner instanceof RSAPIDataset)
      {
        result = (RSAPIDataset)owner;
      }
    }
    return result;
  }

  public RSAPIEdge getEdge()
  {
    RSAPIEdge result = null;
    // Same outermost-first scan as getDataset: the first edge pushed is returned, or null if there
    // is none.
    Iterator<IXQEPersist> iter = ownerNodes.iterator();
    while (result == null && iter.hasNext())
    {
      IXQEPersist owner = iter.next();
      if (owner instanceof RSAPIEdge)
      {
        result = (RSAPIEdge)owner;
      }
    }
    return result;
  }

  public RSAPIRowset getRowset()
  {
    RSAPIRowset result = null;
    // Same outermost-first scan: the earliest rowset still on the stack is returned, or null if
    // there is none.
    Iterator<IXQEPersist> iter = ownerNodes.iterator();
    while (result == null && iter.hasNext())
    {
      IXQEPersist owner = iter.next();
      if (owner instanceof RSAPIRowset)
      {
        result = (RSAPIRowset)owner;
      }
    }
    return result;
  }

}
