/*
 * Two constants that tell whether an aggregate is held in the database or in memory.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.metadata;

public enum AggregateType
{
	IN_DATABASE,
	IN_MEMORY
}
