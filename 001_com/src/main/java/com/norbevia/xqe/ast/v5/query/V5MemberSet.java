/*
 * Builds a memberSet node from a dom4j element, copying the name and refDataItem attributes as
 * string properties and throwing for any other attribute. Every child must be a memberSets wrapper
 * element. Each wrapper's own element children are created through the environment's node factory,
 * attached to this node and then asked to capture their element. Nested member sets therefore end
 * up as direct children, with the wrapper level flattened away.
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

public class V5MemberSet extends V5QueryNode
{
  public static final String NODE_TYPE_NAME = "V5MemberSet";
  public static final String V5_NODE_NAME = "memberSet";
  
  public static final String PROP_STRING_NAME      = "name";
  /**
   * This value is stored only as a string property; capture does not resolve or check the
   * referenced data item.
   */
  public static final String PROP_STRING_REF_DATAITEM = "refDataItem";
  
  /**
   * This is the wrapper name; its plural form differs from this node's own element name,
   * memberSet.
   */
  private final static String MEMBSETS     = "memberSets";
  
  public int getType() 
  {
      return V5NodeTypeEnum.MEMBERSET; 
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
        	
         if (attname.equals(PROP_STRING_NAME) ||
             attname.equals(PROP_STRING_REF_DATAITEM))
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
        // Child names are matched exactly. An empty wrapper is accepted and contributes no
        // children.
        if(!childname.equals(MEMBSETS))
        {
        	throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
        }
        List<Element> grandchildren = child.elements();
      
        int gsize = grandchildren.size();
          
        for (int i = 0; i < gsize; i++)
        {
        	Element grandchild = grandchildren.get(i);
       		String grandchildname = grandchild.getName();
             
       		V5QueryNode node = factory.createV5Node(grandchildname);    
       		// A null from the factory skips that grandchild without error, whereas an unexpected
       		// wrapper name throws.
       		if (node!= null)
       		{
       	    	addChild(node);
       	    	// Each grandchild's capture finishes before the next grandchild is created, so the
       	    	// nodes are built depth-first in document order.
       	    	node.capture(env, grandchild);
       		}
        }   	
     }         
  }
}
