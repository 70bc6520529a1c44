/*
 * A node that is itself an SNode and holds a single STreeNode root, read and replaced through
 * getRoot and setRoot.
 */
package com.ibm.datatools.dwe.emf.commontypes;

public interface STree extends SNode {

	/**
	 * @return
	 * @model
	 */
	public STreeNode getRoot();

	
	/**
	 * @model
	 */
	public void setRoot(STreeNode root);
	
	
}
