/*
 * Query item variant that adds a boolean flag through isBoolean.
 */
package com.norbevia.xqe.metadata;

public interface IQueryItemOfHierarchy extends IQueryItem {
	public boolean isBoolean();
}
