/*
 * Leaf node for an element that must have neither attributes nor child elements. capture throws on
 * the first attribute or child it finds and otherwise stores the element's text as the expression
 * property.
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

public class V5ContextItemRef extends V5QueryNode
{
    public static final String NODE_TYPE_NAME    = "V5ContextItemRef";
    public static final String V5_NODE_NAME      = "contextItemRef";
    public static final String PROP_STRING_EXPRESSION = "expression";

    @Override
    public int getType()
    {
        return V5NodeTypeEnum.CONTEXTITEMREF;
    }

    @Override
    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }

    @SuppressWarnings("unchecked")
    public void capture(PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException,
            V5InvalidElementException
    {
        if (inputNode.attributeCount() > 0)
        {
            // One attribute is enough to fail; only the first is named in the exception.
            Attribute att = inputNode.attribute(0);
            String attname = att.getName();
            throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
        }

        List<Element> children = inputNode.elements();
        if (children.size() > 0)
        {
            // Any child fails; the first child's name goes into the message along with this
            // element's name.
            Element child = children.get(0);
            String childname = child.getName();
            throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
        }
        
        // Reached only when both checks pass, so a rejected element never sets the expression
        // property.
        setStringPropertyValue(PROP_STRING_EXPRESSION, inputNode.getText());
    }

}
