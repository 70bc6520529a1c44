package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;

/**
 * Represent a MDX X Join.
 * 
 */
public class MDXCrossjoin extends AbstractMDXSetOperator {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getType() {
		// Node type code for crossjoin.
		return QueryNodeTypeEnum.MDX_CROSSJOIN;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dumpFormattedXMLQuery(XQETrace trace) {
		// Tuple set operator tag.
		trace.beginElement("apply", -1);

		// Begin set.
		trace.beginElement("crossJoinSet", -1);
		trace.endElement();

		// Dump children.
		Iterator<IXQEQueryNode> childIterator = this.getChildrenIterator();
		// All children are dumped in order, so a crossjoin of any arity is traced.
		while (childIterator.hasNext()) {
			IXQEQueryNode queryTreeNode = childIterator.next();
			queryTreeNode.dumpFormattedXMLQuery(trace);
		}

		// End set operator tag.
		trace.endElement(); // "apply"
	}

	/**
	 * {@inheritDoc}
	 */
	public String getMDXTextName() {
		return "CROSSJOIN";
	}
}
