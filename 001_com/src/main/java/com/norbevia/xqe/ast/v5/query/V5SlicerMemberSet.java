package com.norbevia.xqe.ast.v5.query;

import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * V5SlicerMemberSet AST Plan Node class.
 */
public class V5SlicerMemberSet extends V5QueryNode {

	/**
	 * Parses a slicer member set element: only the rID attribute, no child elements, and the
	 * element text becomes the expression.
	 */
	public static final String NODE_TYPE_NAME = "V5SlicerMemberSet";

	public static final String V5_NODE_NAME = "slicerMemberSet";

	public static final String PROP_STRING_RID = "rID";

	public static final String PROP_STRING_EXPRESSION = "expression";

	private static final char COLON = ':';

	private static final char SPACE = ' ';

	@Override
	public int getType() {
		return V5NodeTypeEnum.SLICERMEMBERSET;
	}

	@Override
	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}

	public String getV5ElementName() {
		return V5_NODE_NAME;
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputNode)
			throws V5InvalidAttributeException, V5InvalidElementException {
		// attributes section
		int size = inputNode.attributeCount();
		for (int i = 0; i < size; i++) {
			Attribute att = inputNode.attribute(i);
			String attname = att.getName();
			if (attname.equals(PROP_STRING_RID)) {
				this.setStringPropertyValue(attname, att.getValue());
			} else
				throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
		}

		// children section
		List<Element> children = inputNode.elements();
		// Any child element is rejected; only the first one is named in the exception.
		if (children.size() > 0) {
			Element child = children.get(0);
			String childname = child.getName();
			throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
		}

		// text value
		this.setStringPropertyValue(PROP_STRING_EXPRESSION, inputNode.getText());
	}

	/**
	 * Add the details for this node to the input buffer.
	 */
	@Override
	public void formatForMessage(StringBuilder sb) {

		// add path from root to this node
		V5Query v5Query = (V5Query) getAncestorOfType(V5NodeTypeEnum.QUERY);
		// Assumes an ancestor of type 101006 exists; with none, the cast result is null and this
		// call throws.
		v5Query.formatForMessage(sb);
		sb.append(COLON);
		sb.append(SPACE);

		// add v5 element name to error message
		super.formatForMessage(sb, getV5ElementName(), null);
		sb.append(COLON);
		sb.append(SPACE);

		// add expression
		String exp = getExpression();
		// The message reads as query path, colon, element name, colon, then the quoted expression.
		XQEMessage.appendQuotedItem(sb, exp);
	}

	/**
	 * Return node to use when gathering up message details.
	 */
	@Override
	public V5SlicerMemberSet getEffectiveNodeForMessage() {
		return this;
	}

	public String getExpression() {

		// After capture this holds the element text, which may be an empty string but is not null.
		String expression = (String) this.getPropertyValue(PROP_STRING_EXPRESSION);
		if (expression == null) {
			// Build the expression text from the formatted node text
			// unless it is already set
			StringBuilder buffer = new StringBuilder();
			// Used only when no expression was captured, such as for a node built in code rather
			// than parsed.
			this.writeFormattedText(buffer);
			expression = buffer.toString();

			// store value as the original expression:
			setOriginalExpression(expression);
		}

		return expression;
	}

}
