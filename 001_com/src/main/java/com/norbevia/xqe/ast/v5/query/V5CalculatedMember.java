/*
 * Turns a calculatedMember XML element into a query-tree node. capture first stores the name,
 * refDataItem and caption attributes as string properties and throws on any other attribute. It
 * then accepts only calculatedMembers wrapper children. For each element inside a wrapper, it asks
 * the planning environment's node factory for a node, attaches it and captures it recursively.
 * getRefDataItem reads back the property that capture stored.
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

public class V5CalculatedMember extends V5QueryNode
{
  public static final String V5_NODE_NAME = "calculatedMember";

  public static final String NODE_TYPE_NAME = "V5CalculatedMember";

  public static final String PROP_STRING_NAME = "name";

  public static final String PROP_STRING_REF_DATAITEM = "refDataItem";

  public static final String PROP_STRING_CAPTION = "caption";

  /**
   * Name of the wrapper element, the only direct child that capture accepts; its own children
   * become the child nodes.
   */
  private static final String CALCULATED_MEMBERS = "calculatedMembers";
  
  public int getType()
  {
    return V5NodeTypeEnum.CALCULATEDMEMBER;
  }

  public String getNodeTypeName()
  {
    return NODE_TYPE_NAME;
  }

  public void capture(PlanningEnvironment env, Element inputNode)
      throws V5InvalidAttributeException, V5InvalidElementException
  {
    XQENodeFactory factory = env.getNodeFactory();
    String attname = "";
    int attCount = inputNode.attributeCount();
    for (int i = 0; i < attCount; i++)
    {
      // iterate throught list of attibutes
      Attribute att = inputNode.attribute(i);
      attname = att.getName();
      if (attname.equals(PROP_STRING_NAME)
          || attname.equals(PROP_STRING_REF_DATAITEM)
          || attname.equals(PROP_STRING_CAPTION))
      {
        setStringPropertyValue(attname, att.getValue());
      }
      else
      {
        // Properties already stored from earlier attributes remain set when this exception is
        // raised.
        throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname,
            inputNode.getName());
      }
    }

    List<Element> childList = inputNode.elements();
    int childCount = childList.size();
    for (int i = 0; i < childCount; i++)
    {
      Element child = childList.get(i);
      String childname = child.getName();
      if (childname.equals(CALCULATED_MEMBERS))
      {
        // The wrapper's own attributes are not examined; only its child elements are processed.
        List<Element> grandList = child.elements();
        int grandCount = grandList.size();
        for (int j = 0; j < grandCount; j++)
        {
          Element grandchild = grandList.get(j);
          String grandchildname = grandchild.getName();
          V5QueryNode v5Node = factory.createV5Node(grandchildname);
          // Grandchildren for which the factory returns null are skipped without error, so their
          // subtrees are never captured.
          if (v5Node != null)
          {
            // The node is attached before its capture runs, so if that capture throws, a partly
            // filled child stays in this node's children.
            addChild(v5Node);
            
            // Process child
            v5Node.capture(env,grandchild);
          }
        }
      }
      else
      {
        // Also raised after any earlier wrappers were fully processed, so their children remain
        // attached.
        throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname,
            inputNode.getName());
      }
    }
  }

  public String getRefDataItem()
  {
    return (String) getPropertyValue(PROP_STRING_REF_DATAITEM);
  }

}
