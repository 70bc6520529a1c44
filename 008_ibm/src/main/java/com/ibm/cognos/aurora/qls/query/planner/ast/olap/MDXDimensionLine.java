/*
 * Writes the slicer part of a query. The text form is "WHERE " followed by each child's text. The
 * XML form is a dimensionLine element wrapping each child's dump in child order.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;

/**
 * The slicer axis MDX Query Node.
 * 
 */
public class MDXDimensionLine extends OLAPQueryNode {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getType() {
		return QueryNodeTypeEnum.MDX_DIMENSIONLINE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dumpFormattedXMLQuery(XQETrace trace) {
		trace.beginElement("dimensionLine", -1);
		Iterator<IXQEQueryNode> childIterator = this.getChildrenIterator();
		while (childIterator.hasNext()) {
			IXQEQueryNode queryTreeNode = childIterator.next();
			queryTreeNode.dumpFormattedXMLQuery(trace);
		}
		trace.endElement();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeFormattedText(StringBuilder buffer) {
		buffer.append("WHERE");
		buffer.append(" ");
		Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
		// No separator is written between children, so two children rendering "A" and "B" give
		// "WHERE AB".
		while (childIterator.hasNext()) {
			IXQEQueryNode child = childIterator.next();
			child.writeFormattedText(buffer);
		}
	}
}
