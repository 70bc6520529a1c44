/*
 * Turns an xmlText element into a query node whose single property, xQueryText, holds the
 * element's text content. capture takes no attributes and no child elements: the first of either
 * raises V5InvalidAttributeException or V5InvalidElementException. The text is stored only after
 * both checks pass.
 */
package com.norbevia.xqe.ast.v5.query;

import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.ast.v5.V5SyntaxException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class V5XmlText extends V5QueryNode
{
    public static final String NODE_TYPE_NAME = "V5XmlText";
    public static final String V5_NODE_NAME = "xmlText";

    // string properties
    public static final String XQUERY_TEXT = "xQueryText";

    @Override
    public int getType()
    {
        return V5NodeTypeEnum.XMLTEXT;
    }

    @Override
    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException, V5InvalidElementException, V5SyntaxException
    {
        // capture any attributes
        if (inputNode.attributeCount() > 0)
        {
            // Reporting just attribute 0 is enough, because any attribute at all is invalid here.
            Attribute att = inputNode.attribute(0);
            String attname = att.getName();
            throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
        }
        // capture any child nodes
        List children = inputNode.elements();
        if (children.size() > 0)
        {
            Element child = (Element) children.get(0);
            String childname = child.getName();
            throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
        }

        // dom4j getText returns the element's text; since child elements were already rejected,
        // this is the text written between the tags.
        setStringPropertyValue(XQUERY_TEXT, inputNode.getText());
    }
}
