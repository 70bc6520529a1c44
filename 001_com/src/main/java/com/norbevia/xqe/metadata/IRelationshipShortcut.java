/*
 * A relationship that also returns the relationship object it refers to.
 */
package com.norbevia.xqe.metadata;

public interface IRelationshipShortcut extends IRelationship {

	public IRelationship getRelationshipRefObject();
}
