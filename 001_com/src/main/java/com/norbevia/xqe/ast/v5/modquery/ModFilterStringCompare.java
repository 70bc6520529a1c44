/*
 * Turns a modFilterStringCompare element into a query node. Five attributes are kept as strings,
 * two pass through the boolean setter, and the text of a modFilterValue child is stored as
 * filterValue. As in the other filter nodes, an unexpected attribute or child name stops capture
 * with an exception that names it and the parent element.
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
 * This class represents the modFilterStringCompare node in a ReportXML.
 */
public class ModFilterStringCompare extends V5QueryNode
{
    public static final String NODE_TYPE_NAME = "ModFilterStringCompare";
    public static final String V5_NODE_NAME = "modFilterStringCompare";
    /**
     * Holds the same key text as ModFilterCompare.FILTER_VALUE_PROP, so code that reads
     * filterValue works the same way for both compare kinds.
     */
    public static final String FILTER_VALUE_PROP = "filterValue";
    
    public ModFilterStringCompare()
    {
        super();
    }

    /**
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getType()
     */
    public int getType()
    {
    	return V5NodeTypeEnum.MODFILTERSTRINGCOMPARE;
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
            // caseInsensitive is stored through the string setter, not the boolean one, so its raw
            // attribute text is kept. escapeCharacter is likewise kept as the full attribute text,
            // with no check on its length.
            if (attname.equals(ModQueryUtil.REF_DATA_ITEM) || attname.equals(ModQueryUtil.OPERATOR) || attname.equals(ModQueryUtil.CASE_INSENSITIVE) || attname.equals(ModQueryUtil.ESCAPE_CHARACTER) || attname.equals(ModQueryUtil.PARAMETER_NAME))
            {
            	setStringPropertyValue(attname, att.getValue());
            } else if (attname.equals(ModQueryUtil.INCLUDE_NULLS) || attname.equals(ModQueryUtil.PARAMETERIZED)) {
                setBooleanPropertyValue(attname, att.getValue());
            } else {
                throw new V5InvalidAttributeException(
                        XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
            }
        }

        List<Element> children = inputNode.elements();
        size = children.size();
        for (int i=0; i < size; i++)
        {
            Element child = children.get(i);
            String childname = child.getName();
            // With several modFilterValue children, the text of the last one is what remains in
            // filterValue. With none, filterValue is never set.
            if (childname.equals(ModQueryUtil.MODFILTERVALUE)) {
            	setStringPropertyValue(FILTER_VALUE_PROP, child.getText());
            } else {
                throw new V5InvalidElementException(
                        XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
            }
        }
    }
}
