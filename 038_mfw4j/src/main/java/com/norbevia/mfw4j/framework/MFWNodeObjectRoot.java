package com.norbevia.mfw4j.framework;

/** This interface is implemented by classes that are capable of being
 *	root nodes in the tree. It does not have to be implemented in order
 *	to support all related functionality though; it is just provided
 *		as an indicator only.
 *
 */
public interface MFWNodeObjectRoot
{
	/**	Gets the cluster that owns this root node.
	 */
	public MFWCluster  getOwnerCluster();
}
