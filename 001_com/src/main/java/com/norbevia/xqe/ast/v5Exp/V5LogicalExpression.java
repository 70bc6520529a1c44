/*
 * Describes an AND, OR or NOT node chosen by its subtype. capture reads the subtype attribute and
 * builds child nodes from nested comparison, contains, logical or in elements. getDataType derives
 * the boolean result type from the children once and stores it. writeFormattedText prints the
 * expression in infix form, falling back to the superclass output when the child count does not
 * fit the subtype.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.function.BooleanFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class V5LogicalExpression extends AbstractV5BooleanExpression {
	public static final String NODE_TYPE_NAME = "V5LogicalExpression";

	/**
	 * Subtype codes, read from the subtype attribute in capture and switched on in
	 * writeFormattedText.
	 */
	public static final int SUBTYPE_AND = 0;

	public static final int SUBTYPE_OR = 1;

	public static final int SUBTYPE_NOT = 2;

	/**
	 * Property key under which getDataType stores its computed type.
	 */
	public static final String PROP_OBJECT_DATATYPE = "dataType";

	public boolean isOfCategory(int category) {
		if (category == AST_V5_LogicalExpression)
			return true;
		return super.isOfCategory(category);
	}

	public int getType() {
		return AST_V5_LogicalExpression;
	}

	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}

	/**
	 * The first call computes the type with BooleanFunction.getOutputType from the children's
	 * types and stores it; later calls return the stored value, even if children were added since.
	 */
	public IDataType getDataType() {
		IDataType result = (IDataType) getPropertyValue(V5LogicalExpression.PROP_OBJECT_DATATYPE);

		if (result == null) {
			result = BooleanFunction.getOutputType(getChildDataTypes());
			setPropertyValue(V5LogicalExpression.PROP_OBJECT_DATATYPE, result);
		}

		return result;
	}

	public void writeFormattedText(StringBuilder buffer) {
		IXQEQueryNode[] children = getChildren();
		switch (getSubType()) {
		// AND and OR need exactly two children: children a and b print as (a AND b), and nested
		// logical children add their own parentheses. Any other child count uses the superclass
		// output.
		case SUBTYPE_AND:
			if (children.length != 2) {
				super.writeFormattedText(buffer);
				return;
			} else {
				buffer.append("(");
				children[0].writeFormattedText(buffer);
				buffer.append(" AND ");
				children[1].writeFormattedText(buffer);
				buffer.append(")");
			}
			break;
		case SUBTYPE_OR:
			if (children.length != 2) {
				super.writeFormattedText(buffer);
				return;
			} else {
				buffer.append("(");
				children[0].writeFormattedText(buffer);
				buffer.append(" OR ");
				children[1].writeFormattedText(buffer);
				buffer.append(")");
			}
			break;
		// NOT prints only its first child. That child is wrapped as NOT (x) unless it is an
		// is-null expression, which is written as is with no NOT prefix.
		case SUBTYPE_NOT:
			if (children.length < 1) {
				super.writeFormattedText(buffer);
				return;
			} else {
				if (children[0].getType() != V5ExpNodeTypeEnum.V5_EXP_ISNULL_EXP) {
					buffer.append("NOT ");
					buffer.append("(");
				}
				children[0].writeFormattedText(buffer);
				if (children[0].getType() != V5ExpNodeTypeEnum.V5_EXP_ISNULL_EXP) {
					buffer.append(")");
				}
			}
			break;
		// Unknown subtypes use the superclass output.
		default:
			super.writeFormattedText(buffer);
			return;
		}
	}

	/**
	 * Only the subtype attribute is recognised, and Integer.parseInt throws NumberFormatException
	 * for non-numeric text. Other attributes throw only in V5 spec format.
	 */
	public void capture(PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException,
			V5InvalidElementException {

		boolean readV5SpecFormat = env.isReadV5SpecFormat();

		XQENodeFactory factory = env.getNodeFactory();

		int size = inputNode.attributeCount();
		for (int i = 0; i < size; i++) {
			Attribute att = inputNode.attribute(i);
			String attname = att.getName();

			if (attname.equals("subtype")) {
				setSubType(Integer.parseInt(att.getValue()));
			} else if (readV5SpecFormat) {
				throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
			}
		}

		@SuppressWarnings("unchecked")
		List<Element> children = inputNode.elements();
		size = children.size();
		// Each child element must be one of four node types, in any order and any number; any
		// other name throws V5InvalidElementException whatever the format flag. The new node is
		// attached before it captures its own element, and a null from the factory skips the child
		// without error.
		for (int i = 0; i < size; i++) {
			Element child = children.get(i);
			String childname = child.getName();

			if (childname.equals(V5ComparisonExpression.NODE_TYPE_NAME)
					|| childname.equals(V5ContainsExpression.NODE_TYPE_NAME)
					|| childname.equals(V5LogicalExpression.NODE_TYPE_NAME)
					|| childname.equals(V5InExpression.NODE_TYPE_NAME)) {
				V5QueryNode node = factory.createV5ExpNode(childname);
				if (node != null) {
					addChild(node);
					node.capture(env, child);
				}
			} else {
				throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
			}
		}
	}
}
