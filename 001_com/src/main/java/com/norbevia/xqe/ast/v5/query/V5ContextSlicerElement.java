/*
 * Builds a slicer node from an element with no attributes, whose children come in three kinds. A
 * contextDefinition wrapper has each of its own children turned into a child node of this node. A
 * contextItemRef becomes a child node directly, and a contextItemCaption's text becomes a string
 * property. Nodes come from the environment's factory by element name and are captured recursively
 * after being attached, and any other child name throws.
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

public class V5ContextSlicerElement extends V5QueryNode
{
    public static final String NODE_TYPE_NAME                     = "V5ContextSlicerElement";
    public static final String V5_NODE_NAME                       = "contextSlicerElement";
    public static final String PROP_STRING_CONTEXT_ITEM_CAPTION = "contextItemCaption";

    private static final String CONTEXT_ITEMREF = "contextItemRef";
    private static final String CONTEXT_DEFINITION = "contextDefinition";

    @Override
    public int getType()
    {
        return V5NodeTypeEnum.CONTEXTSLICERELEMENT;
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
        XQENodeFactory factory = env.getNodeFactory();
        if (inputNode.attributeCount() > 0)
        {
            Attribute att = inputNode.attribute(0);
            String attname = att.getName();
            throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
        }

        List<Element> children = inputNode.elements();
        int size = children.size();
        for (int i = 0; i < size; i++)
        {
            Element child = children.get(i);
            String childname = child.getName();
            if (childname.equals(CONTEXT_DEFINITION))
            {
                // The wrapper gets no node of its own; its children are flattened into this node's
                // children in document order. Grandchild names are not checked here: if the
                // factory returns null the grandchild is skipped silently, unlike an unknown
                // direct child, which throws.
                List<Element> grandchildren = child.elements();
                int gsize = grandchildren.size();
                for (int j = 0; j < gsize; j++)
                {
                    Element grandchild = grandchildren.get(j);
                    String grandchildname = grandchild.getName();
                    V5QueryNode node = factory.createV5Node(grandchildname);
                    if (node != null)
                    {
                        addChild(node);
                        node.capture(env, grandchild);
                    }
                }
            }
            else if (childname.equals(CONTEXT_ITEMREF))
            {
                // createV5Node is called with the literal name contextItemRef; a null result
                // leaves no child and raises no error.
                V5QueryNode node = factory.createV5Node(childname);
                if (node != null)
                {
                    addChild(node);
                    node.capture(env, child);
                }
            }
            else if (childname.equals(PROP_STRING_CONTEXT_ITEM_CAPTION))
            {
                // The caption element's name doubles as the property key, so the value is stored
                // under contextItemCaption.
                setStringPropertyValue(childname, child.getText());
            }
            else
            {
                throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
            }
        }
    }

}
