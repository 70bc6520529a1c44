package com.norbevia.xqe.runtree.olap.mdx.interpreter;

/*
 * A generalization interface for all the different types of sources that can 
 * result from a statement execution
 */
public interface IStatementResult {

	/**
	 * One result reports one of these kinds; DDLResult answers true only to isDDLResult.
	 */
	public boolean isDrillThroughResultSet();

	public boolean isMDResultSet();

	public boolean isDDLResult();
}
