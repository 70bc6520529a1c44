package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;

/*
 * Interface for Input/Output extensibility when a calculated member is being calculated 
 */
public interface ICalculationEngineHook {

	/**
	 * Called around each calculated member's evaluation. The pre call receives the perspective
	 * set, and the post call receives the result produced.
	 */
	public void preExecuteCalculatedMember(CalculatedMember cMember,CrossJoinedSet llStorePerspective, InterpreterContext intrpC);
	public void postExecuteCalculatedMember(CalculatedMember cMember, IResultSet result, InterpreterContext intrpC);

}
