/*
 * Describes a typed constant node that keeps its data type, value and inclusive flag as node
 * properties, reads them from a dom4j element in capture, and prints the value as query text. Text
 * values are printed in single quotes with embedded quotes doubled, other values through toString,
 * and a missing or null value as the null keyword. Two literals count as the same expression when
 * their values share a type code and compare equal.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class V5LiteralValue extends AbstractV5ValueExpression {
	public static final String NODE_TYPE_NAME = "V5LiteralValue";

	/**
	 * Property keys; PROP_OBJECT_INCLUSIVE is also used by V5LiteralNull.
	 */
	public static final String PROP_OBJECT_VALUE = "value";

	public static final String PROP_OBJECT_DATATYPE = "dataType";

	public static final String PROP_OBJECT_INCLUSIVE = "inclusive";

	private static final String QUOTE = "'";

	public static final String NULL_KEYWORD = "null";

	private static final String ESCAPED_SINGLE_QUOTE = "''";

	/**
	 * Every literal starts out inclusive, so getInclusive finds a stored flag to unbox.
	 */
	public V5LiteralValue() {
		setInclusive(true);
	}

	public void setDataType(IDataType dataType) {
		setPropertyValue(PROP_OBJECT_DATATYPE, dataType);
	}

	public IDataType getDataType() {
		return (IDataType) getPropertyValue(PROP_OBJECT_DATATYPE);
	}

	public void setInclusive(Boolean inclusive) {
		setPropertyValue(PROP_OBJECT_INCLUSIVE, new Boolean(inclusive.booleanValue()));
	}

	public boolean getInclusive() {
		Boolean inclusive = (Boolean) getPropertyValue(PROP_OBJECT_INCLUSIVE);
		return inclusive.booleanValue();
	}

	/**
	 * Parses the text through the current data type, so setDataType must be called first; with no
	 * data type the call returns and no value is stored.
	 */
	public void setValue(String sValue) {
		IDataType dataType = getDataType();
		if (dataType == null)
			return;

		// createValue gives an empty value of this type, and set fills it from the string.
		Value value = (Value) dataType.createValue();
		value.set(sValue);

		setPropertyValue(PROP_OBJECT_VALUE, value);
	}

	public void setValue(Value value) {
		setPropertyValue(PROP_OBJECT_VALUE, value);
	}

	public Value getValue() {
		return (Value) getPropertyValue(PROP_OBJECT_VALUE);
	}

	public boolean isOfCategory(int category) {
		if (category == AST_V5_LiteralValue)
			return true;
		return super.isOfCategory(category);
	}

	public int getType() {
		return AST_V5_LiteralValue;
	}

	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}

	/**
	 * Writes the literal as query text. For example, a text value it's becomes 'it''s', a number
	 * is written by toString, and a missing or null value becomes null.
	 */
	public void writeFormattedText(StringBuilder buffer) {
		Value v = getValue();
		if (v == null || v.isNull()) {
			buffer.append(NULL_KEYWORD);
		} else {
			if (getDataType().isTextType()) {
				String escapedString = getValue().getString().replace(QUOTE, ESCAPED_SINGLE_QUOTE);
				buffer.append(QUOTE).append(escapedString).append(QUOTE);
			} else {
				buffer.append(v.toString());
			}
		}
	}

	/**
	 * Uses the same rendering as writeFormattedText, but only when the inherited native name is
	 * null; a name set by the superclass is returned unchanged.
	 */
	public String getNativeName() {
		String name = super.getNativeName();
		if (name == null) {
			Value v = getValue();
			if (v == null || v.isNull()) {
				name = NULL_KEYWORD;
			} else {
				if (getDataType().isTextType()) {
					String escapedString = getValue().getString().replace(QUOTE, ESCAPED_SINGLE_QUOTE);
					name = QUOTE + escapedString + QUOTE;
				} else {
					name = v.toString();
				}
			}
		}
		return name;
	}

	/**
	 * Identity matches at once and any non-literal node fails. Otherwise the two values must have
	 * equal CCL type codes and compareTo must return 0, so two values that compare equal still
	 * differ when their type codes differ.
	 */
	public boolean isSameExpression(IXQEQueryNode node, boolean compareCalcDefiniton) {
		if (this == node) {
			return true;
		} else if (node.getType() != AST_V5_LiteralValue) {
			return false;
		}
		Value value = ((V5LiteralValue) node).getValue();
		boolean rc = (value.getDataType().getCCLTypeCode() == getValue().getDataType().getCCLTypeCode());
		if (rc) {
			rc = (value.compareTo(getValue())) == 0;
		}
		return rc;
	}

	/**
	 * Always true for this node.
	 */
	public boolean isLiteral() {
		return true;
	}

	/**
	 * Nullable when there is no value or the value does not report OK.
	 */
	public boolean isNullable() {
		Value v = getValue();
		return v == null || !v.isOK();
	}

	/**
	 * Reads attributes in document order. A value attribute met before the dataType attribute is
	 * dropped, because setValue(String) stores nothing without a type. Unknown attributes throw
	 * only when env reads the V5 spec format and are skipped otherwise.
	 */
	public void capture(PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException,
			V5InvalidElementException {

		boolean readV5SpecFormat = env.isReadV5SpecFormat();

		env.getNodeFactory();

		int size = inputNode.attributeCount();
		for (int i = 0; i < size; i++) {
			Attribute att = inputNode.attribute(i);
			String attname = att.getName();

			if (attname.equals(PROP_OBJECT_DATATYPE)) {
				IDataType dType = DataTypeFactory.getType(att.getValue());
				setDataType(dType);
			} else if (attname.equals(PROP_OBJECT_INCLUSIVE)) {
				// new Boolean(String) is true only for the text "true", ignoring case; any other
				// text gives false.
				setInclusive(new Boolean(att.getValue()));
			} else if (attname.equals(PROP_OBJECT_VALUE)) {
				setValue(att.getValue());
			} else if (readV5SpecFormat) {
				throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
			}
		}
	}
}
