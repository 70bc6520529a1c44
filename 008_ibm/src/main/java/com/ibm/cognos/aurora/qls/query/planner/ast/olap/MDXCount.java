/*
 * Models a COUNT over a set. As text it renders "COUNT(set, IncludeEmpty)" or "COUNT(set,
 * ExcludeEmpty)"; as XML it renders an apply element. The include-empty choice is a boolean
 * property that the constructor defaults to true and setIncludeEmpty overrides.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

/**
 * A count MDX Query Node.
 * 
 */
public class MDXCount extends OLAPQueryNode {

	/**
	 * Flag indicating the count includes empty cells.
	 */
	public static final String PROP_BOOLEAN_INCLUDE_EMPTY = "includeEmpty";

	/**
	 * Ctor of MDXCount.
	 */
	public MDXCount() {
		// Setting the default here means includeEmpty finds a value on a new node unless the
		// property is later removed.
		setPropertyValue(PROP_BOOLEAN_INCLUDE_EMPTY, true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getType() {
		return QueryNodeTypeEnum.MDX_COUNT;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeFormattedText(StringBuilder buffer) {
		buffer.append("COUNT");
		buffer.append("(");
		// Child 0 is the counted set; a set rendered as "S" gives "COUNT(S, IncludeEmpty)" by
		// default.
		IXQEQueryNode node = getChild(0);
		node.writeFormattedText(buffer);
		buffer.append(", ");
		if (includeEmpty()) {
			buffer.append("IncludeEmpty");
		} else {
			buffer.append("ExcludeEmpty");
		}
		buffer.append(")");
	}

	public void setIncludeEmpty(boolean includeEmpty) {
		setPropertyValue(PROP_BOOLEAN_INCLUDE_EMPTY, includeEmpty);
	}

	public boolean includeEmpty() {
		Boolean value = (Boolean) getPropertyValue(PROP_BOOLEAN_INCLUDE_EMPTY);
		if (value == null) {
			// A missing flag is reported through throwInternalError before the unboxing below is
			// reached.
			throwInternalError("Include empty flag is missing.");
		}
		return value.booleanValue();
	}

	@Override
	public void dumpFormattedXMLQuery(XQETrace trace) {
		trace.beginElement("apply", -1);
		trace.beginElement("count", -1);
		trace.endElement();
		this.getChild(0).dumpFormattedXMLQuery(trace);
		// After the set's dump, the flag is written as a typed boolean constant, "true" or
		// "false".
		trace.beginElement("cn", -1);
		trace.attribute("type", "xsd:boolean");
		if (includeEmpty()) {
			trace.data("true");
		} else {
			trace.data("false");
		}
		trace.endElement(); // "cn"
		trace.endElement(); // "apply"
	}
}
