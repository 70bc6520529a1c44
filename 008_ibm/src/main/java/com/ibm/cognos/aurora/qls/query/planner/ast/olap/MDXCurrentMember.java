/*
 * Renders the CURRENTMEMBER function on an optional first child. The text form appends
 * ".CURRENTMEMBER" after the child's text. The XML form wraps an empty currentMember element and
 * the child's dump in an apply element.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

/**
 * A current member MDX Query Node.
 * 
 */
public class MDXCurrentMember extends OLAPQueryNode {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getType() {
		return QueryNodeTypeEnum.MDX_CURRENTMEMBER;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeFormattedText(StringBuilder buffer) {
		// Main member level.
		if (getNumberChildren() > 0) {
			// With no child, the text is just ".CURRENTMEMBER".
			getChild(0).writeFormattedText(buffer);
		}

		// Last member.
		buffer.append(".");
		buffer.append("CURRENTMEMBER");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dumpFormattedXMLQuery(XQETrace trace) {
		trace.beginElement("apply", -1);
		trace.beginElement("currentMember", -1);
		trace.endElement();
		if (getNumberChildren() > 0) {
			getChild(0).dumpFormattedXMLQuery(trace);
		}
		trace.endElement(); // "apply"
	}
}
