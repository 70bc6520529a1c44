/*
 * Shared capture logic for expression nodes read from v5 XML. The environment's isReadV5SpecFormat
 * flag chooses between two layouts. Outside the spec format, the expression text comes from an
 * expression attribute and other unknown attributes are skipped. In the spec format, unknown
 * attributes are rejected and the expression is taken from the element's own text after the
 * children are processed. Allowed child elements are turned into nodes by the environment's node
 * factory, attached and captured recursively, and writeFormattedText prefers the captured text
 * over writing those children.
 */
package com.norbevia.xqe.ast.v5.query;

import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public abstract class V5BaseExpression extends V5QueryNode
{
    public static final String PROP_STRING_EXPRESSION     = "expression";
    public static final String PROP_STRING_RID            = "rID";

    @SuppressWarnings("unchecked")
    public void capture(PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException,
            V5InvalidElementException
    {
        // Read once; both the attribute loop and the final text step depend on this flag.
        boolean readV5SpecFormat = env.isReadV5SpecFormat();
        XQENodeFactory factory = env.getNodeFactory();
        Attribute att;
        String attname;
        int size = inputNode.attributeCount();
        for (int i = 0; i < size; i++)
        {
            att = inputNode.attribute(i);
            attname = att.getName();
            if (attname.equals(PROP_STRING_RID))
            {
                setStringPropertyValue(attname, att.getValue());
            }
            else
            {
                if (!readV5SpecFormat)
                {
                    // other attributes are ignored outside the spec format
                    if (attname.equals(PROP_STRING_EXPRESSION)) {
                        setStringPropertyValue(PROP_STRING_EXPRESSION, att.getValue());
                    }
                }
                else if (this instanceof V5Expression && attname.equals(V5Expression.PROP_METADATACONTEXT_NAME))
                {
                    setStringPropertyValue(attname, att.getValue());
                }
                else
                {
                    throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
                }
            }
        }
        List<Element> children = inputNode.elements();
        size = children.size();

        for (int i = 0; i < size; i++)
        {
            Element child = children.get(i);
            String childname = child.getName();
            // Only these three child names are accepted and anything else throws. If the factory
            // returns null for an accepted name, that child is skipped without error.
            if (childname.equals("V5MultiPartIdentifier") || childname.equals("V5DataItemReference") || childname.equals("V5InExpression"))
            {
                V5QueryNode node = factory.createV5ExpNode(childname);
                if (node != null)
                {
                    addChild(node);
                    node.capture(env, child);
                }
            }
            else
            {
                throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
            }
        }
        if (readV5SpecFormat) // in the spec format the expression is the element text
        {
            // Runs after all children are captured and overwrites any expression value set earlier
            // in this method.
            setStringPropertyValue(PROP_STRING_EXPRESSION, inputNode.getText());
        }
    }

    // messages are reported against the wrapping node
    @Override
    public V5QueryNode getEffectiveNodeForMessage()
    {
        return (V5QueryNode) getParent();
    }

    // append the expression text when present instead of the children
    @Override
    public void writeFormattedText(StringBuilder buffer)
    {
        Object prop = getPropertyValue(PROP_STRING_EXPRESSION);
        if(prop!=null)
        {
            // Example: with an expression property of "a + b", exactly that text is appended and
            // the children are not written at all.
            buffer.append((String)prop);
        }
        else
        {
            super.writeFormattedText(buffer);
        }
    }
    
    public void setExpression(String expr)
    {
        setStringPropertyValue(PROP_STRING_EXPRESSION, expr);
    }

    public String getExpression()
    {
        return (String)getPropertyValue(PROP_STRING_EXPRESSION);
    }

}
