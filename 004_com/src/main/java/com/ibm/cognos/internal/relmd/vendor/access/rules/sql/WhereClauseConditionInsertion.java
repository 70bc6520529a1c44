/*
 * Reads the sqlFragment, insertLocation and insertPrefix attributes of a rule element on demand,
 * converting the latter two into WhereClauseInsertionRule enums. Nothing is cached, so each call
 * looks the attribute up again.
 */
package com.ibm.cognos.internal.relmd.vendor.access.rules.sql;

import com.ibm.cognos.internal.relmd.xmlapi.XmlAttribute;
import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.cognos.relmd.vendor.access.rules.sql.WhereClauseInsertionRule;

public class WhereClauseConditionInsertion implements WhereClauseInsertionRule {

	private final XmlAttributeGroup m_attributeGroup;

	public WhereClauseConditionInsertion(final XmlAttributeGroup attributeGroup) {
		m_attributeGroup = attributeGroup;
	}

	public String getSqlFragment() {
		final XmlAttribute attribute = m_attributeGroup.getAttribute("sqlFragment");
		final String value = attribute.getValue();
		return value;
	}

	public EInsertLocation getInsertLocation() {
		final XmlAttribute attribute = m_attributeGroup.getAttribute("insertLocation");
		final String value = attribute.getValue();
		// Enum.valueOf needs the exact constant name, case included; any other text throws
		// IllegalArgumentException.
		final EInsertLocation location = EInsertLocation.valueOf(value);
		return location;
	}

	public EInsertPrefix getInsertPrefix() {
		final XmlAttribute attribute = m_attributeGroup.getAttribute("insertPrefix");
		final String value = attribute.getValue();
		// Same exact-name rule as for insertLocation.
		final EInsertPrefix prefix = EInsertPrefix.valueOf(value);
		return prefix;
	}

}
