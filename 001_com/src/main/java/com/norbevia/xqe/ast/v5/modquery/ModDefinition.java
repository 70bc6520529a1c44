/*
 * Builds a modDefinition node by creating each child through the node factory, attaching it, and
 * capturing it recursively. Seven child names are allowed; the attached children are what
 * ModDataItem.getModDataItemType later scans for measure and summary nodes.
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
 * Captures the definition of a modDataItem. 
 */
public class ModDefinition extends V5QueryNode
{
    public static final String NODE_TYPE_NAME = "ModDefinition";
    public static final String V5_NODE_NAME = "modDefinition";
    
    public ModDefinition()
    {
    }
    
    public int getType()
    {
        return V5NodeTypeEnum.MODDEFINITION;
    }

    public String getNodeTypeName()
    {
        return V5_NODE_NAME;
    }

    public void capture(PlanningEnvironment env, Element inputNode)
            throws V5InvalidAttributeException, V5InvalidElementException
    {
    	// there are no attributes to capture.
    	XQENodeFactory factory = env.getNodeFactory();

    	List<Element> children = inputNode.elements();
    	int size = children.size();
    	for(int i=0; i<size; i++) { 
    		Element child = children.get(i);
    		String childname = child.getName();
    		// capture the known children in structure:
    		if (!childname.equals(ModAttribute.V5_NODE_NAME) &&
    				!childname.equals("modMeasure") &&
    				!childname.equals("modListSummary") &&
    				!childname.equals(ModEdgeSummary.V5_NODE_NAME) &&
    				!childname.equals("modSort") &&
    				!childname.equals("modTopCount") &&
    				!childname.equals(ModBottomCount.V5_NODE_NAME)) {
    			// Reached for any name outside the seven listed above, e.g. modTuple; the list
    			// mixes class constants with literal names, so renaming a constant changes what is
    			// accepted.
    			throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
    		}
    		V5QueryNode node = factory.createV5Node(childname);
    		// Children appear in document order and a null from the factory is skipped; the order
    		// and repetition of allowed children are not restricted.
    		if (node != null) {
    			this.addChild(node);
    			node.capture(env, child);
    		}
    	}
    }
}
