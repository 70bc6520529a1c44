package com.norbevia.xqe.runtree.relational.vectorization;

/**
 * The enumeration of the operation of a vector column.
 * 
 *  MAP is the mapping/projection operation
 *  SELECT is the predicate operation
 *  AGGREGATE is the aggregate operation
 */
public enum VectorOp 
{
	/**
	 * Projection of columns.
	 */
	MAP,
	/**
	 * Predicate filtering.
	 */
	SELECT,
	/**
	 * Aggregation.
	 */
	AGGREGATE
}
