/*
 * Marker interface for OLAP query nodes; adds nothing to IXQEQueryNode.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;

public interface IOLAPQueryNode extends IXQEQueryNode
{
}
