/*
 * Metadata pairing a dimension reference string with an aggregate type.
 */
package com.norbevia.xqe.metadata;

public interface IAggregateRule extends IMetadata {
	public String getDimensionRef();
	public AggregateTypeEnum getAggregate();
}
