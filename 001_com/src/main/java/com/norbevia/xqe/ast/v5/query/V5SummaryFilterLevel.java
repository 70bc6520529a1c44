/*
 * Turns a summaryFilterLevel element into a query node whose only captured data is the refDataItem
 * string property. capture walks the attributes in document order and stores refDataItem. It
 * throws V5InvalidAttributeException at the first other attribute name and
 * V5InvalidElementException if the element has any child element. getRefDataItem reads the stored
 * name back.
 */
package com.norbevia.xqe.ast.v5.query;

import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class V5SummaryFilterLevel extends V5QueryNode
{
    public static final String NODE_TYPE_NAME = "V5SummaryFilterLevel";
    public static final String V5_NODE_NAME = "summaryFilterLevel";

    // string properties
    public static final String PROP_STRING_REF_DATAITEM = "refDataItem";

    @Override
    public int getType()
    {
        return V5NodeTypeEnum.SUMMARYFILTERLEVEL;
    }

    @Override
    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException, V5InvalidElementException
    {
        // capture any attributes
        int size = inputNode.attributeCount();
        // A bad attribute stops the loop at once, so a refDataItem seen before it has already been
        // passed to the setter, while later attributes are never examined.
        for (int i=0; i<size; i++)
        {
            Attribute att = inputNode.attribute(i);
            String attname = att.getName();
            if (attname.equals(PROP_STRING_REF_DATAITEM))
            {
                setStringPropertyValue(attname, att.getValue());
            }
            else
            {
                throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
            }
        }

        // capture any child nodes
        List children = inputNode.elements();
        // Any child element is an error, and only the first child's name goes into the exception.
        if (children.size() > 0)
        {
            Element child = (Element)children.get(0);
            String childname = child.getName();
            throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
        }
    }

    public String getRefDataItem()
    {
        return (String) getPropertyValue(PROP_STRING_REF_DATAITEM);
    }
}
