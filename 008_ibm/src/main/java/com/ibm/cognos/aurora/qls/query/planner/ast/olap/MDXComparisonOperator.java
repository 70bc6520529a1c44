/*
 * Represents a comparison in the OLAP query tree: equality, ordering, or a string match such as
 * starts-with. The operator code is kept as the "type" property rather than in a field.
 * setOperatorType limits that code to 1..9, getOperatorType reads it back, and
 * getOperatorTypeString maps it to the element name used in the XML dump. The dump writes an apply
 * element holding an empty operator element, followed by each child's own dump.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

/**
 * A comparison operator.
 * 
 */
public class MDXComparisonOperator extends AbstractMDXValueExpression {

	/**
	 * Key under which the operator code is stored in the node's property map; both the getter and
	 * the setter use it.
	 */
	protected static final String PROPERTY_OPERATOR_TYPE = "type";

	/** =. */
	public static final int COMP_OP_EQ = 1;
	/** !=. */
	public static final int COMP_OP_NEQ = 2;
	/** >. */
	public static final int COMP_OP_GT = 3;
	/** <. */
	public static final int COMP_OP_LT = 4;
	/** <=. */
	public static final int COMP_OP_LEQ = 5;
	/** >=. */
	public static final int COMP_OP_GEQ = 6;
	/** Starts with. */
	public static final int COMP_OP_STARTSWITH = 7;
	/** Ends with. */
	public static final int COMP_OP_ENDSWITH = 8;
	/** Contains. */
	public static final int COMP_OP_CONTAINS = 9;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dumpFormattedXMLQuery(XQETrace trace) {

		// The apply.
		trace.beginElement("apply", -1);

		// The function.
		String operatorTypeString = getOperatorTypeString();
		// The operator element is empty and its name alone carries the operator; for example, code
		// 3 gives an empty "gt" element.
		trace.beginElement(operatorTypeString, -1);
		trace.endElement();

		// The number children.
		int numberChildren = getNumberChildren();
		// Operands are dumped in child index order, so the XML operand order matches the child
		// order of this node.
		for (int i = 0; i < numberChildren; i++) {
			IXQEQueryNode node = getChild(i);
			node.dumpFormattedXMLQuery(trace);
		}

		// Finish the apply element.
		trace.endElement(); // "apply"
	}

	/**
	 * Gets the string for the operator type.
	 * 
	 * @return The operator type.
	 */
	private String getOperatorTypeString() {

		// Set result.
		String operatorTypeString = null;

		// Get operator type.
		int operatorType = getOperatorType();

		// Switch.
		switch (operatorType) {
		case COMP_OP_EQ:
			operatorTypeString = "eq";
			break;
		case COMP_OP_NEQ:
			operatorTypeString = "neq";
			break;
		case COMP_OP_GT:
			operatorTypeString = "gt";
			break;
		case COMP_OP_LT:
			operatorTypeString = "lt";
			break;
		case COMP_OP_LEQ:
			operatorTypeString = "leq";
			break;
		case COMP_OP_GEQ:
			operatorTypeString = "geq";
			break;
		case COMP_OP_STARTSWITH:
			operatorTypeString = "startsWith";
			break;
		case COMP_OP_ENDSWITH:
			operatorTypeString = "endsWith";
			break;
		case COMP_OP_CONTAINS:
			operatorTypeString = "contains";
			break;
		}

		// A code outside 1..9 matches no case, so the result stays null.
		return operatorTypeString;
	}

	public int getOperatorType() {
		// The stored property value is cast to Integer and unboxed into the int result.
		return (Integer) getPropertyValue(PROPERTY_OPERATOR_TYPE);
	}

	public void setOperatorType(int type) {
		// only allow one of the types 1..9
		if (type < COMP_OP_EQ || type > COMP_OP_CONTAINS) {
			// Codes below COMP_OP_EQ (1) or above COMP_OP_CONTAINS (9) are rejected before
			// anything is stored; for example, 0 or 10 throws and leaves the property unchanged.
			throw new IllegalStateException("Invalid operand in call to MDXComparisonOperator.setOperatorType().");
		}
		setPropertyValue(PROPERTY_OPERATOR_TYPE, type);
	}

	@Override
	public int getType() {
		return QueryNodeTypeEnum.MDX_COMPARISONOPERATOR;
	}

}
