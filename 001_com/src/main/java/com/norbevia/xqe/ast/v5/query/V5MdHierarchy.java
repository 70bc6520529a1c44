/*
 * Builds an mdHierarchy query node from a dom4j element in one pass. capture first copies the only
 * permitted attribute, name, into the node's string properties. It then turns each mdLevel child
 * element into a node made by the environment's factory, attaching it before that node captures
 * its own element. Any other attribute or child name stops the capture with an exception naming
 * the offending item and this element.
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

public class V5MdHierarchy extends V5QueryNode
{
  public static final String NODE_TYPE_NAME = "V5MdHierarchy";
  public static final String V5_NODE_NAME = "mdHierarchy";
  
  public static final String PROP_STRING_NAME      = "name";
  
  /**
   * This is the only child element name capture accepts; any other child name throws.
   */
  private final static String MDLEVEL = "mdLevel";  // V5MdLevel
  
  public int getType() 
  { 
      return V5NodeTypeEnum.MDHIERARCHY; 
  }
  
  public String getNodeTypeName()
  {
      return NODE_TYPE_NAME;
  }

  /**
   * Attributes are handled before children, so a bad attribute throws before any child node is
   * created. Children attached before a later child is rejected stay attached.
   */
  public void capture(PlanningEnvironment env, Element inputNode) 
  	   throws V5InvalidAttributeException, V5InvalidElementException
  {
	 XQENodeFactory factory = env.getNodeFactory();
      
	 int size = inputNode.attributeCount();
     for (int iAtt = 0; iAtt < size; iAtt++)
     {
         Attribute att = inputNode.attribute(iAtt);
         String attname = att.getName();
        	
         if (attname.equals(PROP_STRING_NAME))
         {
           setStringPropertyValue(attname, att.getValue());
         }
         else
         {
           throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());      	
         }
     }
        
     // Iterate through children
     List<Element> children = inputNode.elements();
     size = children.size();
         
     for (int iChild = 0; iChild < size; iChild++)
     {
    	 Element child = children.get(iChild);
         String childname = child.getName();
         
         if (!childname.equals(MDLEVEL))
         {
        	throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
         }
         
         V5QueryNode node = factory.createV5Node(childname);    
       	 // If the factory returns null, that child is skipped silently after passing the name
       	 // check.
       	 if (node!= null)
       	 {
       		 // Because the child is added before it captures, it stays in the tree even if its own
       		 // capture throws.
       		 addChild(node);
       		 node.capture(env, child);
       	 }
      }               
  }
}
