/*
 * Builds an mdxQuery node from a dom4j element in one validating pass. capture copies the name,
 * dataSource and catalog attributes as string properties and rejects any other attribute. It then
 * accepts only mdxText and mdDimensionalInfo children; each becomes a factory-made node that is
 * attached and then captures its own element. Children keep document order, and neither the count
 * nor repetition of either kind is checked, so two mdxText elements would both be added.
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

public class V5MdxQuery extends V5QueryNode
{
  public static final String NODE_TYPE_NAME = "V5MdxQuery";
  public static final String V5_NODE_NAME = "mdxQuery";
  
  public static final String PROP_STRING_NAME      = "name";
  public static final String PROP_STRING_DATASOURCE      = "dataSource";
  public static final String PROP_STRING_CATALOG      = "catalog";
  
  private final static String MDXTEXT = "mdxText";   // V5MdxText
  /**
   * This name is accepted alongside MDXTEXT; the factory chooses the node class from this element
   * name.
   */
  private final static String MD_DIMENSIONAL_INFO   = "mdDimensionalInfo";
  
  public int getType() 
  { 
      return V5NodeTypeEnum.MDXQUERY; 
  }
  
  public String getNodeTypeName()
  {
      return NODE_TYPE_NAME;
  }

  public void capture(PlanningEnvironment env, Element inputNode) 
  	   throws V5InvalidAttributeException, V5InvalidElementException
  {
     XQENodeFactory factory = env.getNodeFactory();
      
	 // Attribute names are compared exactly and case-sensitively, so for example Name or
	 // datasource throws V5InvalidAttributeException.
	 int size = inputNode.attributeCount();
     for (int iAtt = 0; iAtt < size; iAtt++)
     {
         Attribute att = inputNode.attribute(iAtt);
         String attname = att.getName();
        	
         if (attname.equals(PROP_STRING_NAME) || attname.equals(PROP_STRING_DATASOURCE) || attname.equals(PROP_STRING_CATALOG))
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

         // An element with no children passes and leaves the node childless, because nothing
         // requires mdxText to be present.
         if(!childname.equals(MDXTEXT) && !childname.equals(MD_DIMENSIONAL_INFO))
         {
        	 throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
         }
            
         V5QueryNode node = factory.createV5Node(childname);
              
         if (node!= null)
         {
             addChild(node);
             node.capture(env, child);
         }   
      }         
  }
}
