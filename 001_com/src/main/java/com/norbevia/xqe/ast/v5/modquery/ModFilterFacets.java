/*
 * Turns a modFilterFacets element into a query node holding string and boolean filter settings
 * plus a list of facet strings. Attributes are checked and stored first. The values are then read
 * from the first modFacetValues child, and each modFacetValue child under it adds one entry, in
 * document order, to a list stored as a single property.
 */
package com.norbevia.xqe.ast.v5.modquery;

import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * This class represents the modFilterFacets node in a ReportXML.
 */
public class ModFilterFacets extends V5QueryNode
{
   public static final String NODE_TYPE_NAME = "ModFilterFacets";
   public static final String V5_NODE_NAME = "modFilterFacets";
   /**
    * Property key that holds the List of String facet values built by capture.
    */
   public static final String FACET_VALUES_PROP = "facetValues";
   
   public ModFilterFacets()
   {
      super();
   }

   /**
    * @see com.norbevia.xqe.ast.IXQEQueryNode#getType()
    */
   public int getType()
   {
      return V5NodeTypeEnum.MODFILTERFACETS;
   }

   /**
    * @see com.norbevia.xqe.ast.IXQEQueryNode#getNodeTypeName()
    */
   public String getNodeTypeName()
   {
      return NODE_TYPE_NAME;
   }

   /**
    * @see com.norbevia.xqe.ast.v5.V5QueryNode#capture(PlanningEnvironment, Element)
    */
   public void capture(PlanningEnvironment env, Element inputNode)
        throws V5InvalidAttributeException, V5InvalidElementException 
   {
       int size = inputNode.attributeCount();
       for (int i=0; i < size; i++)
       {
           Attribute att = inputNode.attribute(i);
           String attname = att.getName();
           // Unlike the compare filter, this node accepts out as a boolean and has no operator
           // attribute. Any other attribute name aborts the capture.
           if (attname.equals(ModQueryUtil.REF_DATA_ITEM) || attname.equals(ModQueryUtil.PARAMETER_NAME)) {
               setStringPropertyValue(attname, att.getValue());
           } else if (attname.equals(ModQueryUtil.OUT) || attname.equals(ModQueryUtil.INCLUDE_NULLS) || attname.equals(ModQueryUtil.PARAMETERIZED)) {
               setBooleanPropertyValue(attname, att.getValue());
           } else {
               throw new V5InvalidAttributeException(
                       XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
           }
       }

       // With no modFacetValues child the method returns early, so facetValues stays unset rather
       // than becoming an empty list. A modFacetValues element that is present but empty yields an
       // empty list instead.
       Element valuesElement = inputNode.element("modFacetValues");
       if (valuesElement == null) {
           return;
       }

       List<Element> children = valuesElement.elements();
       size = children.size();
       List<String> facetValues = new ArrayList<String>();
       for (int i=0; i < size; i++)
       {
           Element child = children.get(i);
           String childname = child.getName();
           if (childname.equals("modFacetValue")) {
               facetValues.add(child.getText());
           } else {
               throw new V5InvalidElementException(
                       XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
           }
       }
       // The list is stored only after every child has passed the name check, so a badly named
       // child leaves no partial list in the properties.
       setPropertyValue(FACET_VALUES_PROP, facetValues);
    }
}
