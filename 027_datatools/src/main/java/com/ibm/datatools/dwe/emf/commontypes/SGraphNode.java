package com.ibm.datatools.dwe.emf.commontypes;

import com.ibm.datatools.dwe.emf.util.StackMap;

import java.util.List;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EObject;

/**
 * Graph node whose links to children and parents are kept in maps on both sides. The add, move and
 * detach operations are expected to keep the two sides in step.
 */
public interface SGraphNode extends SNode {

	/**
	 * Keyed by child node id.
	 */
	public abstract EMap getChildNodesMap();

	public abstract SGraph getGraph();

	public abstract void setGraph(SGraph value);

	/**
	 * Keyed by parent node id, mirroring the parent's child map.
	 */
	public abstract EMap getParentNodesMap();
	
	
	/**
	 * Add a new child node with the input modelObject
	 * associated to the node.
	 * 
	 * NOTE 1: the new childNodeId will be the next
	 * available parametricNodeID based on the parameters
	 * of this node.
	 * 
	 * NOTE 2: the parent ID will be computed and stored
	 * on this node and the added childNode during addition..
	 * 
	 * @param modelObject
	 * @return
	 */
	public SGraphNode addNewChildNode(EObject modelObject);

	
	/**
	 * Add a new child node with the input modelObject
	 * associated to the node. 
	 * Will use the childNodeId passed in as the
	 * next available node ID.
	 * 
	 * NOTE: the parent ID will be computed and stored
	 * on this node and the added childNode during addition.
	 * 
	 * @param childNodeId
	 * @param modelObject
	 * @return
	 */
    public SGraphNode addNewChildNode(String childNodeId, EObject modelObject);

    
    /**
     * Makes a ref to an existing child node and
	 * reverse ref as its parent.
     * 
     * NOTE: the parent ID will be computed and stored
	 * on this node and the added childNode during addition.
     *
     * @param childNode
     * @return
     */
    public SEdge addRefToChildNode(SGraphNode childNode);
    
    
    /**
     * Select a child by id from the childnode map.
     * 
     * @param id
     * @return
     */
    public SGraphNode getChildNode(String id);
    
    
    /**
     * Select a parent node by id.
     * 
     * @param id
     * @return
     */
    public SGraphNode getParentNode(String id);

    
    /**
     * Check to see if there is a child node
     * referenced by the ID.
     * 
     * @param childNodeId
     * @return
     */
    public boolean isExistsChild(String childNodeId);
    
    /**
     * Check to see if there is a parent node
     * referenced by the ID.
     * 
     * @param parentNodeId
     * @return
     */
    public boolean isExistsParent(String parentNodeId);
    
    
    /**
     *
     * @param childNodeId
     * @param recursively
     */
    public SGraphNode removeChildNode(String childNodeId, boolean recursively);
            
    
    /**
     * Move the current node from its current 
     * parent to the new parent provided.
     * 
     * @param currentParentId
     * @param newParentId
     */
    public void moveNodeFromCurrentToNewParent(String currentParentId, String newParentId);
    
    
    /**
	 *
	 * @return 
	 */
	public List<SGraphNode> getOrderedListOfChildren();
	

	/**
	 * @return
	 */
	public List<SGraphNode> getOrderedListOfParents();
    

	/**
	 * Prune this node after detaching from all its parents
	 * 
	 * @return
	 */
	public List<SGraphNode> pruneNode(boolean recursively);
	

	/**
	 * Detach this node from all its parents.
	 * 
	 * @param recursively
	 * @return
	 */
	public List<SGraphNode> detachFromAllParents(boolean recursively);
	
	
	/**
	 * @param parentId
	 * @return
	 */
	public List<SGraphNode> getSiblings(String parentId);
	
	/**
	 * @return
	 */
	public List<SGraphNode> getSiblings();
	
	
	/**
	 * Get all ancestors of this node.
	 * 
	 * @return List
	 * @throws CircularDependencyException
	 */
	public List<SGraphNode> getAllAncestors() throws SGraph.CircularDependencyException;
	
	/**
	 * Get all descendents of this node.
	 *
	 * @return List
	 * @throws CircularDependencyException
	 */
    public List<SGraphNode> getAllDescendents() throws SGraph.CircularDependencyException;
	
	
		
	/**
	 * Get a list of all nodes in the ancestor path
	 * from current node to root.
	 * Will return an empty list if there are no parents.
	 * 
	 * @param path
	 * @throws CircularDependencyException
	 * @return EMap
	 */
	public EMap findUniqueAncestors(StackMap<String, SGraphNode> path) throws SGraph.CircularDependencyException;


	

}
