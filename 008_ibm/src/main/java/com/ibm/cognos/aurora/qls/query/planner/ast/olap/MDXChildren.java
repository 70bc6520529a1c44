package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

/**
 * The children MDX Set Operator.
 * 
 */
public class MDXChildren extends AbstractMDXSetOperator {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getType() {
		// Node type code; it identifies this node kind to code that switches on getType().
		return QueryNodeTypeEnum.MDX_CHILDREN;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getMDXTextName() {
		return "CHILDREN";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeFormattedText(StringBuilder buffer) {

		// Set use.
		this.getChild(0).writeFormattedText(buffer);

		// Name.
		buffer.append(".");
		// Child 0 must exist; with no children getChild(0) is called before any text is written.
		buffer.append("CHILDREN");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dumpFormattedXMLQuery(XQETrace trace) {

		// Set operator tag.
		trace.beginElement("apply", -1);

		// Begin set.
		trace.beginElement("childrenSet", -1);
		// The operator element is empty and closed at once; the operand follows as a sibling
		// inside "apply".
		trace.endElement();

		// The target set.
		this.getChild(0).dumpFormattedXMLQuery(trace);

		// End set operator tag.
		trace.endElement(); // "apply"
	}
}
