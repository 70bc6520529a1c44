/*
 * Turns a modFilterRange element into a query node holding its attribute settings and its two
 * bound texts. refDataItem and parameterName become string properties, while includeNulls, out and
 * parameterized go through the boolean setter. Children named modFilterFrom and modFilterTo then
 * store their text under those same names, and any other child is rejected.
 */
package com.norbevia.xqe.ast.v5.modquery;

import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * This class represents the modFilterRange node in a ReportXML.
 */
public class ModFilterRange extends V5QueryNode
{
    public static final String NODE_TYPE_NAME = "ModFilterRange";
    public static final String V5_NODE_NAME = "modFilterRange";
    /**
     * Serves both as the child element name that capture looks for and as the property key its
     * text is stored under, so changing the value changes both.
     */
    public static final String FILTER_FROM_PROP = "modFilterFrom";
    /**
     * Plays the same double role as FILTER_FROM_PROP, for the upper bound.
     */
    public static final String FILTER_TO_PROP = "modFilterTo";
    
    public ModFilterRange()
    {
        super();
    }

    /**
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getType()
     */
    public int getType()
    {
    	return V5NodeTypeEnum.MODFILTERRANGE;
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
            if (attname.equals(ModQueryUtil.REF_DATA_ITEM) || attname.equals(ModQueryUtil.PARAMETER_NAME)) {
            	setStringPropertyValue(attname, att.getValue());
            } else if (attname.equals(ModQueryUtil.INCLUDE_NULLS) || attname.equals(ModQueryUtil.OUT) || attname.equals(ModQueryUtil.PARAMETERIZED)) {
            	setBooleanPropertyValue(attname, att.getValue());
            } else {
                throw new V5InvalidAttributeException(
                        XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
            }
        }

        // Either bound may be missing, which leaves that property unset, so a range open at one
        // end can be expressed. A repeated bound element overwrites the earlier text. Text is
        // taken through getText as written, with no conversion to a number or date here.
        List<Element> children = inputNode.elements();
        size = children.size();
        for (int i=0; i < size; i++)
        {
            Element child = children.get(i);
            String childname = child.getName();
            if (childname.equals(FILTER_FROM_PROP)) {
            	setStringPropertyValue(FILTER_FROM_PROP, child.getText());
            } else if (childname.equals(FILTER_TO_PROP)) {
            	setStringPropertyValue(FILTER_TO_PROP, child.getText());
            } else {
                throw new V5InvalidElementException(
                        XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
            }
        }
    }
    
}
