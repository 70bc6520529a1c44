/*
 * Builds a memberHierarchy node from a dom4j element, keeping only a name attribute. Every direct
 * child must be a calculatedMembers wrapper element, and the wrapper produces no node of its own.
 * Instead, each element inside each wrapper is handed to the environment's node factory by its own
 * name. The result is attached directly to this node, so the tree is one level flatter than the
 * XML.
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

public class V5MemberHierarchy extends V5QueryNode
{
  public static final String NODE_TYPE_NAME = "V5MemberHierarchy";
  public static final String V5_NODE_NAME = "memberHierarchy";
  
  public static final String PROP_STRING_NAME      = "name";
  
  /**
   * This is the wrapper element name; capture ignores the wrapper's own attributes.
   */
  private final static String CALCULATED_MEMBERS         = "calculatedMembers";
  
  public int getType() 
  { 
      return V5NodeTypeEnum.MEMBERHIERARCHY; 
  }
  
  public String getNodeTypeName()
  {
      return NODE_TYPE_NAME;
  }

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
         // Only the wrapper name is validated here. Grandchild names are not checked against a
         // list, so which grandchildren become nodes depends entirely on what the factory returns.
         if(!childname.equals(CALCULATED_MEMBERS))
         {
        	 throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
         }
         List<Element> grandchildren = child.elements();
      
         int gsize = grandchildren.size();
          
         // Grandchildren from several wrappers all land in one flat child list in document order.
         // For example, wrapper A holding x and y followed by wrapper B holding z gives children
         // x, y, z.
         for (int i = 0; i < gsize; i++)
         {
        	 Element grandchild = grandchildren.get(i);
       	     String grandchildname = grandchild.getName();
             
       	     V5QueryNode node = factory.createV5Node(grandchildname);    
       	     if (node!= null)
       	     {
       	    	 addChild(node);
       	    	 node.capture(env, grandchild);
       	     }
         }  	
      }         
  }
}
