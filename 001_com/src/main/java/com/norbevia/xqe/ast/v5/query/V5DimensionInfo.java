/*
 * Builds a node from an element that takes no attributes and only dimensions or factList children.
 * Both wrappers are handled the same way: each of their children becomes a direct child of this
 * node through the environment's factory, in document order. Children from the two wrappers
 * therefore end up in one list, with nothing recording which wrapper they came from. Any other
 * direct child throws.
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

public class V5DimensionInfo extends V5QueryNode
{
    public static final String NODE_TYPE_NAME   = "V5DimensionInfo";
    public static final String V5_NODE_NAME     = "dimensionInfo";
    private static final String DIMENSIONS = "dimensions";
    private static final String FACTLIST = "factList";


    public int getType()
    {
        return V5NodeTypeEnum.DIMENSIONINFO;
    }

    @Override
    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }

    @SuppressWarnings("unchecked")
    public void capture(PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException, V5InvalidElementException
    {
        XQENodeFactory factory = env.getNodeFactory();
        // no attribute expected for this
        if (inputNode.attributeCount() > 0)
        {
            Attribute att = inputNode.attribute(0);
            String attname = att.getName();
            throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
        }

        List<Element> children = inputNode.elements();
        int size = children.size();
        
        for (int i=0; i< size; i++)
        {
            Element child = children.get(i);
            String childname = child.getName();
            // A wrapper produces no node itself, and an empty wrapper adds nothing.
            if (childname.equals(DIMENSIONS) || childname.equals(FACTLIST))
            {
                List<Element> grandchildren = child.elements();
                int gsize = grandchildren.size();
                for (int j=0; j< gsize; j++)
                {
                    Element grandchild = grandchildren.get(j);
                    String grandchildname = grandchild.getName();
                    // Grandchild names are not validated here. Unknown names for which the factory
                    // returns null are skipped silently, so checking them is left to the factory
                    // and to each created node's own capture.
                    V5QueryNode node = factory.createV5Node(grandchildname);
                    if (node  != null)
                    {
                        addChild(node);   
                        node.capture(env, grandchild);
                    }
                }
            }
            else 
            {
               // Only direct children are held to the two wrapper names.
               throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
            }
        }        
    }

}
