/*
 * Turns a contextMember XML element into a query-tree node. capture accepts only the
 * pageSectionParam attribute, stored as a boolean property, and throws on any other attribute.
 * Among child elements, each contextMemberMUN element becomes a factory-made child node that
 * captures itself from that same element. A contextMemberCaption element's text becomes a string
 * property. Any other child element raises an invalid-element exception.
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

public class V5ContextMember extends V5QueryNode
{
  public static final String V5_NODE_NAME = "contextMember";

  public static final String NODE_TYPE_NAME = "V5ContextMember";

  /**
   * Serves as both the accepted attribute name and the property key.
   */
  public static final String PROP_BOOLEAN_PAGE_SECTION_PARAM = "pageSectionParam";

  /**
   * Used both as the child element's name and as the key its text is stored under, since the
   * caption arrives as element text rather than an attribute.
   */
  public static final String PROP_STRING_CONTEXT_MEMBER_CAPTION = "contextMemberCaption";

  /**
   * Private because it only selects which child elements get their own node.
   */
  private static final String CONTEXT_MEMBER_MUN = "contextMemberMUN";

  public int getType()
  {
    return V5NodeTypeEnum.CONTEXTMEMBER;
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
      if (attname.equals(PROP_BOOLEAN_PAGE_SECTION_PARAM))
      {
        // The raw attribute text is handed over, so converting it to a boolean is left to
        // setBooleanPropertyValue.
        setBooleanPropertyValue(attname, att.getValue());
      }
      else
      {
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
      if (childname.equals(CONTEXT_MEMBER_MUN))
      {
        // The child element itself, not its children, is both named to the factory and captured; a
        // null result skips it silently.
        V5QueryNode v5Node = factory.createV5Node(childname);
        if (v5Node != null)
        {
          // Attached before capture, so a child whose capture throws remains attached in part.
          addChild(v5Node);
          
          // Process child
          v5Node.capture(env,child);
        }
      }
      else if (childname.equals(PROP_STRING_CONTEXT_MEMBER_CAPTION))
      {
        setStringPropertyValue(childname, child.getText());
      }
      else
      {
        throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname,
            inputNode.getName());
      }
    }
  }
}
