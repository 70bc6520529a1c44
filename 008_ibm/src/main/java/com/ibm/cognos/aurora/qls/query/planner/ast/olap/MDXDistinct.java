package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

/**
 * A distinct MDX Set Operator.
 * 
 */
public class MDXDistinct extends AbstractMDXSetOperator {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getType() {
		return QueryNodeTypeEnum.MDX_DISTINCT;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getMDXTextName() {
		return "DISTINCT";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dumpFormattedXMLQuery(XQETrace trace) {

		// Set operator tag.
		trace.beginElement("apply", -1);

		// Begin set.
		trace.beginElement("distinctSet", -1);
		trace.endElement();

		// The target set.
		if (getNumberChildren() > 0) {
			// A missing child gives an apply with only the operator element.
			getChild(0).dumpFormattedXMLQuery(trace);
		}

		// End set operator tag.
		trace.endElement(); // "apply"
	}

	public int getMinimumNumberChildren() {
		// At least one child, the set to make distinct, is needed.
		return 1;
	}

}
