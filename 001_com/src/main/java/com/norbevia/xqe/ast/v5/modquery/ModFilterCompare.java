/*
 * Turns a modFilterCompare XML element into a query node by copying its attributes and the text of
 * its modFilterValue child into named properties. capture walks the attributes first and then the
 * child elements. Either loop stops the whole capture with an exception at the first name it does
 * not accept.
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
 * This class represents the modFilterCompare node in a ReportXML.
 */
public class ModFilterCompare extends V5QueryNode
{
    public static final String NODE_TYPE_NAME = "ModFilterCompare";
    public static final String V5_NODE_NAME = "modFilterCompare";
    /**
     * Property key that holds the text of the modFilterValue child. The element name is not used
     * as the key, so readers look up filterValue rather than modFilterValue.
     */
    public static final String FILTER_VALUE_PROP = "filterValue";
    
    public ModFilterCompare()
    {
        super();
    }

    /**
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getType()
     */
    public int getType()
    {
    	return V5NodeTypeEnum.MODFILTERCOMPARE;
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
        // Each accepted attribute is stored under its own attribute name. refDataItem, operator
        // and parameterName become string properties, while includeNulls and parameterized pass
        // their text to the boolean setter. Attributes read before the first unknown one are
        // already stored when the exception is thrown.
        int size = inputNode.attributeCount();
        for (int i=0; i < size; i++)
        {
            Attribute att = inputNode.attribute(i);
            String attname = att.getName();
            if (attname.equals(ModQueryUtil.REF_DATA_ITEM) || attname.equals(ModQueryUtil.OPERATOR) || attname.equals(ModQueryUtil.PARAMETER_NAME)) {
            	setStringPropertyValue(attname, att.getValue());
            } else if (attname.equals(ModQueryUtil.INCLUDE_NULLS) || attname.equals(ModQueryUtil.PARAMETERIZED)) {
            	setBooleanPropertyValue(attname, att.getValue());
            } else {
            	throw new V5InvalidAttributeException(
                        XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
            }
        }

        // Every child must be named modFilterValue. With several such children each one overwrites
        // filterValue, so the last text wins; with none the property is never set.
        List<Element> children = inputNode.elements();
        size = children.size();
        for (int i=0; i < size; i++)
        {
            Element child = children.get(i);
            String childname = child.getName();
            if (childname.equals(ModQueryUtil.MODFILTERVALUE)) {
            	setStringPropertyValue(FILTER_VALUE_PROP, child.getText());
            } else {
            	throw new V5InvalidElementException(
                        XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
            }
        }
    }
}
