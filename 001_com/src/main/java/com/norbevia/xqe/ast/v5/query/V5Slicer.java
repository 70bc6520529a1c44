/*
 * Builds the AST node for a slicer element from its dom4j element. The only attribute accepted is
 * detail, which is stored as a boolean property. Each slicerMemberSet or contextSlicerElement
 * child is created through the planning environment's node factory, attached to this node and then
 * left to capture its own element. Any other attribute or child name stops capture with an
 * invalid-attribute or invalid-element exception.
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

/**
 * This class represents a slicer node in SpecV5 format
 */
public class V5Slicer extends V5QueryNode {

	public static final String NODE_TYPE_NAME = "V5Slicer";

	public static final String V5_NODE_NAME = "slicer";

	public static final String PROP_BOOLEAN_SLICER_DETAIL = "detail";

	private static final String SLICER_MEMBERSET = "slicerMemberSet";
	private static final String CONTEXT_SLICER_ELEMENT = "contextSlicerElement";

	@Override
	public int getType() {
		return V5NodeTypeEnum.V5_SLICER;
	}

	@Override
	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputNode)
			throws V5InvalidAttributeException, V5InvalidElementException {
		XQENodeFactory factory = env.getNodeFactory();

		// attributes section: only detail is allowed
		int size = inputNode.attributeCount();
		// The detail text goes to setBooleanPropertyValue. Any other attribute aborts capture
		// before any child is read.
		for (int i = 0; i < size; i++) {
			Attribute att = inputNode.attribute(i);
			String attname = att.getName();
			if (attname.equals(PROP_BOOLEAN_SLICER_DETAIL)) {
				this.setBooleanPropertyValue(attname, att.getValue());
			} else
				throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
		}

		// children section
		List<Element> children = inputNode.elements();
		size = children.size();
		for (int i = 0; i < size; i++) {
			Element child = children.get(i);
			String childname = child.getName();

			// Children are checked in document order, so the first unexpected name throws while
			// the children already processed stay attached.
			if (childname.equals(SLICER_MEMBERSET) || childname.equals(CONTEXT_SLICER_ELEMENT)) {
				V5QueryNode node = factory.createV5Node(childname);
				if (node != null) {
					// The child joins the tree before its own capture runs, so it is already
					// attached if that capture throws; a null from the factory skips the child
					// without error.
					this.addChild(node);
					node.capture(env, child);
				}
			} else
				throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
		}
	}

}
