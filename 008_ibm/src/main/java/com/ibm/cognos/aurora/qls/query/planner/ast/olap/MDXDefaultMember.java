/*
 * Renders the DEFAULTMEMBER function on an optional first child. The text form is ".DEFAULTMEMBER"
 * appended to the child's text. The XML form is an apply element holding an empty defaultMember
 * element followed by the child's dump.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

/**
 * The default member MDX Query Node.
 * 
 */
public class MDXDefaultMember extends OLAPQueryNode {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getType() {
		return QueryNodeTypeEnum.MDX_DEFAULT_MEMBER;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dumpFormattedXMLQuery(XQETrace trace) {

		// Apply tag.
		trace.beginElement("apply", -1);
		trace.beginElement("defaultMember", -1);
		trace.endElement();

		// The dimensional function tag.
		if (getNumberChildren() > 0) {
			getChild(0).dumpFormattedXMLQuery(trace);
		}
		trace.endElement(); // "apply"
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeFormattedText(StringBuilder buffer) {
		// Only child 0 is used; neither method writes any further children, and with no child the
		// text is ".DEFAULTMEMBER" alone.
		if (getNumberChildren() > 0)
			getChild(0).writeFormattedText(buffer);
		buffer.append(".");
		buffer.append("DEFAULTMEMBER");
	}
}
