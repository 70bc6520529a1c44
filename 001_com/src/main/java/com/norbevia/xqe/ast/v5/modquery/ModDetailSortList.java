/*
 * Builds a list of detail sorts from a modDetailSortList element: each child must be a
 * modDetailSort, created by the node factory, attached to this node, and captured from its
 * element, so the sort keys keep their document order.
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

public class ModDetailSortList extends V5QueryNode
{
    public static final String NODE_TYPE_NAME = "ModDetailSortList";
    public static final String V5_NODE_NAME = "modDetailSortList";
    
    public ModDetailSortList()
    {
    }
    
    public int getType()
    {
        return V5NodeTypeEnum.MODDETAILSORTLIST;
    }

    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }

    public void capture(PlanningEnvironment env, Element inputNode)
            throws V5InvalidAttributeException, V5InvalidElementException
    {
        XQENodeFactory factory = env.getNodeFactory();
        
        // get all child elements
        List<Element> children = inputNode.elements();
        int size = children.size();
        for(int i=0; i<size; i++) {
            Element child = children.get(i);
            String childname = child.getName();
            // Any child with another name throws V5InvalidElementException naming the child and
            // this list; sorts added before it remain attached.
            if (!childname.equals(ModDetailSort.V5_NODE_NAME)) {
                throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
            }
            V5QueryNode node = factory.createV5Node(childname);
            // A null factory result skips the child; attributes of the list element itself are not
            // read.
            if (node != null) {
                this.addChild(node);
                node.capture(env, child);
            }
        }
    }
}
