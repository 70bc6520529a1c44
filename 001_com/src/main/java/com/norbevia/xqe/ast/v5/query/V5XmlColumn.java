/*
 * Turns an xmlColumn element into a query node holding up to three string properties, name, type
 * and path, copied straight from the attributes of the same names. capture rejects any other
 * attribute with V5InvalidAttributeException and any child element with V5InvalidElementException.
 * No accessor is declared here, so the values are read through the inherited property lookup by
 * these keys.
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

public class V5XmlColumn extends V5QueryNode
{
    public static final String NODE_TYPE_NAME = "V5XmlColumn";
    public static final String V5_NODE_NAME = "xmlColumn";

    // string properties
    public static final String PROP_STRING_NAME = "name";
    public static final String PROP_STRING_TYPE = "type";
    public static final String PROP_STRING_PATH = "path";

    @Override
    public int getType()
    {
        return V5NodeTypeEnum.XMLCOLUMN;
    }

    @Override
    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException, V5InvalidElementException
    {
        // Get the name, the original xpath expression and the datatype
        int size = inputNode.attributeCount();
        for (int i = 0; i < size; i++)
        {
            Attribute att = inputNode.attribute(i);
            String attname = att.getName();
            // The attribute name doubles as the property key, so path="/a/b" is stored under the
            // key "path"; an attribute absent from the element leaves its property unset by this
            // method.
            if (attname.equals(PROP_STRING_NAME) || attname.equals(PROP_STRING_TYPE) || attname.equals(PROP_STRING_PATH))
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
        // The element must have no child elements, and the first one found is reported.
        if (children.size() > 0)
        {
            Element child = (Element) children.get(0);
            String childname = child.getName();
            throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
        }
    }
}
