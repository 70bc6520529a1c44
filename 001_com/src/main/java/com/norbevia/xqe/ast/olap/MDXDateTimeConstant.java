package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.data.values.TimeValue;
import com.norbevia.xqe.data.values.TimestampValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.XQETrace;

/**
 * AST representation for a OLAP DateTime Constant
 *  
 */
public class MDXDateTimeConstant extends AbstractMDXDateTimeValueExpression {
	
	/** The property that contains the Value */
	public static final String PROPERTY_VALUE = "value";

	public int getType() {
		return OLAPNodeTypeEnum.MDX_DATETIME_CONSTANT;
	}

	/**
	 * Returns whether this Node belongs to the category of nodes represented by
	 * <code>category</code>.
	 * 
	 * @param category
	 *            required category to check for
	 * @return true if this AST Node is the category represented by
	 *         <code>category</code>
	 */
	public boolean isOfCategory(int category) {
		if (category == OLAPNodeTypeEnum.MDX_DATETIME_CONSTANT) {
			return true;
		} else {
			return super.isOfCategory(category);
		}
	}

	/**
	 * Sets the value associated with this constant.
	 * 
	 * @param value
	 *            The new value for the constant
	 */
	public void setConstantValue(Value value) {
		setPropertyValue(PROPERTY_VALUE, value);
	}

	/**
	 * Returns the value associated with this constant.
	 * 
	 * @return The value for this constant
	 */
	public Value getConstantValue() {
		return (Value) getPropertyValue(PROPERTY_VALUE);
	}

	/**
	 * Node is valid if it has at least one child.
	 * 
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#isValidPlannedQuery()
	 */
	public int isValidPlannedQuery() {
		// Reports this node's id when valid and -1 when it has no children, even though the
		// minimum number of children is 0.
		int status = getId();
		if (getNumberChildren() == 0) {
			status = -1;
		}

		return status;
	}

	/**
	 * @see com.norbevia.xqe.ast.IXQENode#getMinimumNumberChildren()
	 */
	public int getMinimumNumberChildren() {
		return 0;
	}

	/**
	 * @see com.norbevia.xqe.ast.IXQENode#getRequiredCategoriesForChildAtIndex(int)
	 */
	public int[] getRequiredCategoriesForChildAtIndex(int index) {
		return new int[0];
	}

	/**
	 * Writes the MDX syntax for this AST node into the given
	 * <code>StringBuilder</code>.
	 * 
	 * @param buffer
	 *            <code>StringBuilder</code> to write into
	 */
	public void writeFormattedText(StringBuilder buffer) {
		buffer.append("\"");
		// Written inside double quotes with no escaping; a quote in the value's string ends the
		// literal early.
		buffer.append(((Value) getPropertyValue(PROPERTY_VALUE)).getString());
		buffer.append("\"");
	}

	/**
	 * Returns the XML representation for this AST node into the given
	 * <code>StringBuilder</code>.
	 * 
	 * @param trace 
	 *            trace gets XML for this AST node into trace
	 */
	public void dumpFormattedXMLQuery(XQETrace trace) {
		Object value = getPropertyValue(PROPERTY_VALUE);

		trace.beginElement("cn", -1); //$NON-NLS-1$

		// Dates are traced as xsd:dateTime like timestamps; any other value type, null included,
		// fails planning.
		if (value instanceof TimestampValue || value instanceof DateValue) {
			trace.attribute("type", "xsd:dateTime"); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (value instanceof TimeValue) {
			trace.attribute("type", "xsd:time"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			// unknown or unsupported type!
			throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
		}

		trace.data(((Value) getPropertyValue(PROPERTY_VALUE)).getXSDLiteral());
		trace.endElement();
	}

	public boolean isSameExpression(IXQEQueryNode node, boolean compareCalcDefiniton) {
		if (getType() == node.getType()) {
			// The cast is safe because equal types imply the same class; the constant values must
			// match before the base comparison runs.
			if (getConstantValue().equals(((MDXDateTimeConstant) node).getConstantValue())) {
				return super.isSameExpression(node, compareCalcDefiniton);
			}
		}
		return false;
	}

	/**
	 * @see com.norbevia.xqe.ast.AbstractXQEQueryNode#getSyntaxProperties()
	 */
	public String[] getSyntaxProperties() {
		 return new String[] { PROPERTY_VALUE };
	}
	
    public boolean isLiteral() {
        return true;
    }

	
	
}
