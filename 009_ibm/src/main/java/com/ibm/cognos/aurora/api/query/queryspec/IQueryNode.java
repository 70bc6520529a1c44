/*
 * Declares the common base of query-specification nodes: accepting a visitor and locating a
 * physical model.
 */
package com.ibm.cognos.aurora.api.query.queryspec;

import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;
import com.ibm.norbevia.aurora.api.query.queryspec.visitor.IQueryNodeVisitor;

public interface IQueryNode {
	void accept(IQueryNodeVisitor visitor);
	
	IPhysicalModel findPhysicalModel();
}
