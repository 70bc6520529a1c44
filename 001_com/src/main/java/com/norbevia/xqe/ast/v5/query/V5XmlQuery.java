/*
 * Builds the xmlQuery node of the V5 query tree from a dom4j element by checking its attributes
 * and child elements against the small set it allows. capture first stores the optional name
 * attribute, then turns each xmlColumns entry and any xmlText element into a child node made by
 * the planning environment's node factory. Each child then captures its own subtree, so parsing
 * runs recursively down the document.
 */
package com.norbevia.xqe.ast.v5.query;

import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class V5XmlQuery
  extends V5QueryNode
{
  public static final String NODE_TYPE_NAME = "V5XmlQuery";
  public static final String V5_NODE_NAME = "xmlQuery";
  public static final String PROP_STRING_NAME = "name";
  private static final String XMLTEXT = "xmlText";
  private static final String XML_COLUMNS = "xmlColumns";
  
  @Override
  public int getType()
  {
    return V5NodeTypeEnum.XMLQUERY;
  }
  
  @Override
  public String getNodeTypeName()
  {
    return "V5XmlQuery";
  }
  
  @Override
  public void capture(PlanningEnvironment env, Element inputNode)
    throws V5InvalidAttributeException, V5InvalidElementException
  {
    XQENodeFactory nodeFactory = env.getNodeFactory();
    
    int attCount = inputNode.attributeCount();
    // Only the name attribute is accepted; the first other attribute throws, and this can happen
    // after name has already been stored.
    for (int i = 0; i < attCount; i++)
    {
      Attribute att = inputNode.attribute(i);
      String attname = att.getName();
      if (attname.equals("name")) {
        setStringPropertyValue(attname, att.getValue());
      } else {
        throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
      }
    }
    List children = inputNode.elements();
    int childCount = children.size();
    for (int i = 0; i < childCount; i++)
    {
      Element child = (Element)children.get(i);
      String childname = child.getName();
      if (childname.equals("xmlColumns"))
      {
        List grandchildren = child.elements();
        int grandchildCount = grandchildren.size();
        for (int j = 0; j < grandchildCount; j++)
        {
          Element grandchild = (Element)grandchildren.get(j);
          String grandchildname = grandchild.getName();
          V5QueryNode v5node = nodeFactory.createV5Node(grandchildname);
          // The factory can return null for an element name, and such an element is skipped
          // silently, not rejected.
          if (v5node != null)
          {
            // The child is attached before it captures its subtree, so if its capture throws, it
            // is already in this node's children.
            addChild(v5node);
            v5node.capture(env, grandchild);
          }
        }
      }
      else if (childname.equals("xmlText"))
      {
        V5QueryNode v5node = nodeFactory.createV5Node(childname);
        if (v5node != null)
        {
          addChild(v5node);
          v5node.capture(env, child);
        }
      }
      else
      {
        // Any top-level child other than xmlColumns or xmlText ends capture with an error naming
        // both elements.
        throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
      }
    }
  }
  
  public String getName()
  {
    // Reads back the value that capture stored from the name attribute.
    return (String)getPropertyValue("name");
  }
}
