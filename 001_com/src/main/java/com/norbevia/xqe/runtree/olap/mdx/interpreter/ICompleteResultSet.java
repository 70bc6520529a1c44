package com.norbevia.xqe.runtree.olap.mdx.interpreter;

/*
 * Interface for a ResultSet that will be completely populated before it is returned 
 * (materialized as opposed the pipelined ResultSet)
 */
public interface ICompleteResultSet extends IResultSet {
	
}
