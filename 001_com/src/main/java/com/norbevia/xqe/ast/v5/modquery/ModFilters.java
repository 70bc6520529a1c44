/*
 * Builds the container for modFilter entries. For each modFilter child element, the planning
 * environment's node factory creates a node, which is attached as a child and then fills itself
 * from that element. No attributes are read, and a child with any other name aborts with
 * V5InvalidElementException.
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
 * This class represents the modFilters node in a ReportXML.
 */
public class ModFilters extends V5QueryNode
{
    public static final String NODE_TYPE_NAME = "ModFilters";
    public static final String V5_NODE_NAME = "modFilters";
    
    public ModFilters()
    {
        super();
    }

    /**
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getType()
     */
    public int getType()
    {
    	return V5NodeTypeEnum.MODFILTERS;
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
        XQENodeFactory factory = env.getNodeFactory();
        List<Element> children = inputNode.elements();
        int size = children.size();
        for (int i=0; i < size; i++)
        {
            Element child = children.get(i);
            String childname = child.getName();
            if (childname.equals("modFilter")) {
            	// When the factory returns null for modFilter, the element is skipped without
            	// error. Otherwise the node is attached before its own capture runs, so if that
            	// capture throws, the node is already in the tree holding only what it had read so
            	// far.
            	V5QueryNode node = factory.createV5Node(childname);
            	if (node != null) {
                    addChild(node);
                	node.capture(env, child);
                }
            } else {
                throw new V5InvalidElementException(
                        XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
            }
        }
    }
}
