package com.norbevia.xqe.ast.v5;

import com.norbevia.xqe.ast.XQEQueryNode;

/**
 * Node for the V5 element named by V5_NODE_NAME, with its fixed type id.
 */
public class TNodeReportNode extends XQEQueryNode {
	/**
	 * The type name of the node
	 */
	public static final String NODE_TYPE_NAME = "TNodeReportNode"; //$NON-NLS-1$

	public static final String V5_NODE_NAME = "ReportNode"; //$NON-NLS-1$

	public TNodeReportNode() {
	}

	public int getType() {
		// This id lies inside the V5 range the factory reports, 101001 to 201001.
		return V5NodeTypeEnum.TNODEREPORTNODE;
	}

}
