package com.ibm.datatools.dwe.emf.commontypes;

import java.util.List;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EObject;

/**
 * Tree node whose child ids extend the parent id. Each new child gets the parent id,
 * HIERARCHY_SEPARATOR, then the next increment, so children of "a" become "a/1", "a/2".
 */
public interface STreeNode extends SNode {

	
	/**
	 * Hierarchy level separator in node ids
	 */
	public static final String HIERARCHY_SEPARATOR = "/";
	
	/**
	 * Do not use this method.
	 * Use getOrderedListOfChildren instead.
	 * 
	 * @return
	 */
	public EMap getChildNodesMap();
	
	
	
	/**
	 * Add a new child node with the ID of this
	 * node plus the next available increment id,
	 * joined by the 'HIERARCHY_SEPARATOR'.
	 * 
	 * @param modelObject Represents an input model object
	 * 
	 * @return the new added child node
	 */
	public STreeNode addChildNode(EObject modelObject);

	/**
	 * Select a child by id from the childnode map.
	 * 
	 * @param id
	 * @return
	 */
	public STreeNode getChildNode(String id);
	
	
	/**
	 * Check to see if there is a child node
	 * referenced by the ID.
	 * 
	 * @param id
	 * @return
	 */
	public boolean isExistsChild(String id);
	
	/**
	 * 
	 * 
	 * @param id
	 */
	public STreeNode removeChildNode(String id);

	
	/**
	 * 
	 * 
	 * @return 
	 */
	public List<STreeNode> getOrderedListOfChildren();
	

	/**
	 * @return
	 */
	public List<STreeNode> pruneNode();
	
}
