/*
 * Builds the node for a modBaseSet element, whose only allowed children are modAttribute elements.
 * Each child is made by the environment's node factory, attached to this node, and then captured
 * recursively, so children keep their document order. Attributes on the element itself are not
 * examined.
 */
package com.norbevia.xqe.ast.v5.modquery;

import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;

import org.dom4j.Element;

/**
 * Captures a base set, which consists only of modAttribute children.
 */
public class ModBaseSet extends V5QueryNode
{
    public static final String NODE_TYPE_NAME = "ModBaseSet";
    public static final String V5_NODE_NAME = "modBaseSet";
    
    public ModBaseSet()
    {
    }
    
    public int getType()
    {
        return V5NodeTypeEnum.MODBASESET;
    }

    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }

    public void capture(PlanningEnvironment env, Element inputNode)
            throws V5InvalidAttributeException, V5InvalidElementException
    {
        // there are no attributes to capture.
        XQENodeFactory factory = env.getNodeFactory();

        List<Element> children = inputNode.elements();
        int size = children.size();
        for(int i=0; i<size; i++) {  // import all child modAttribute nodes
            Element child = children.get(i);
            String childname = child.getName();
            // The first child with another name stops capture with V5InvalidElementException;
            // children already added before it stay attached.
            if (!childname.equals(ModAttribute.V5_NODE_NAME)) {
                throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
            }
            V5QueryNode node = factory.createV5Node(childname);
            // A null from the factory skips the child silently, so it neither appears in the tree
            // nor raises an error.
            if (node != null) {
                this.addChild(node);
                node.capture(env, child);
            }
        }//for
    }

}
