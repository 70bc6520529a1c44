/*
 * Declares the contract for SQL query tree nodes: each can be visited by the SQL emitter and can
 * report its relational model.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

import com.ibm.cognos.aurora.api.model.physical.rel.IRelModel;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.qls.query.execution.relational.SQLEmitter;

public interface ISQLQueryNode extends IXQEQueryNode {

	String PROP_REL_MODEL = "relModel";
	
	void accept(SQLEmitter visitor);
	
	IRelModel getRelModel();

}
