/*
 * Builds a dimension node from an XML element, reading only a "name" attribute and then the
 * children of its "levels" and "hierarchies" wrapper elements. For each wrapped element, the
 * planning environment's node factory creates a node from the element's name, which is attached
 * here and then captures its own subtree. Any other attribute or direct child element aborts
 * capture with an exception.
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

public class V5Dimension extends V5QueryNode {
    
    public static final String NODE_TYPE_NAME = "V5Dimension";
    
    /**
     * XML element name for the dimension
     */
    public static final String V5_NODE_NAME = "dimension";

    public static final String PROP_STRING_NAME = "name";
    
    // Child element names
    private static final String LEVELS = "levels";
    private static final String HIERARCHIES = "hierarchies";
    
    @Override
	public int getType() {
        return V5NodeTypeEnum.DIMENSION;
    }

    @Override
	public String getNodeTypeName() {
        return NODE_TYPE_NAME;
    }
    
    @Override
	public void capture(PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException, V5InvalidElementException {

		XQENodeFactory factory = env.getNodeFactory();

		// Attributes are handled before children, so an unknown attribute throws before any child
		// node is built.
		int size = inputNode.attributeCount();
		for(int i = 0; i < size; i++) {
			Attribute att = inputNode.attribute(i);
			String attname = att.getName();
			if (attname.equals(PROP_STRING_NAME)) {
				setStringPropertyValue(attname, att.getValue());
			}
			else {
				throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
			}
		}

		List<?> children = inputNode.elements();
		size = children.size();
		for(int i = 0; i < size; i++) {
			Element child = (Element)children.get(i);
			String childname = child.getName();
			// The wrappers yield no node themselves; their children become direct children of this
			// dimension, merging levels and hierarchies into one list in document order.
			if(childname.equals(LEVELS) || childname.equals(HIERARCHIES)) {
				List<?> grandchildren = child.elements();
				int gsize = grandchildren.size();
				for(int j = 0; j < gsize; j++) {
					Element grandchild = (Element)grandchildren.get(j);
					String grandchildname = grandchild.getName();
					V5QueryNode node = factory.createV5Node(grandchildname);
					// Elements the factory returns null for are skipped without error.
					if (node != null) {
						// Attached before capturing, so a child whose capture throws stays
						// attached.
						addChild(node);
						node.capture(env, grandchild);
					}
				}
			} else {
				throw new V5InvalidElementException( XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
			}
		} 
	}
}
