package com.ibm.datatools.dwe.emf.commontypes.impl;

import com.ibm.datatools.dwe.emf.commontypes.CommontypesFactory;
import com.ibm.datatools.dwe.emf.commontypes.CommontypesPackage;
import com.ibm.datatools.dwe.emf.commontypes.SEdge;
import com.ibm.datatools.dwe.emf.commontypes.SGraph;
import com.ibm.datatools.dwe.emf.commontypes.SGraphNode;
import com.ibm.datatools.dwe.emf.util.QueueMap;
import com.ibm.datatools.dwe.emf.util.StackMap;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.BasicEMap;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EcoreEMap;
import org.eclipse.emf.ecore.util.InternalEList;

public class SGraphNodeImpl extends SNodeImpl implements SGraphNode {

	protected EMap childNodesMap = null;
	protected SGraph graph = null;
	protected EMap parentNodesMap = null;
	
	protected SGraphNodeImpl() {
		super();
	}

	protected EClass eStaticClass() {
		return CommontypesPackage.Literals.SGRAPH_NODE;
	}

	/**
	 * Returns the value of the '<em><b>Child Nodes Map</b></em>' map.
	 * The map is keyed by String and the values are of type {@link com.ibm.datatools.dwe.emf.commontypes.SGraphNode},
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Child Nodes Map</em>' map.
	 * @see com.ibm.datatools.dwe.emf.commontypes.CommontypesPackage#getSGraphNode_ChildNodesMap()
	 * @model map="com.ibm.datatools.dwe.emf.commontypes.SNodeRefMapEntry<org.eclipse.emf.ecore.EString, com.ibm.datatools.dwe.emf.commontypes.SGraphNode>"
	 * @generated
	 */
	public EMap getChildNodesMap() {
		if (childNodesMap == null) {
			childNodesMap = new EcoreEMap(CommontypesPackage.Literals.SNODE_REF_MAP_ENTRY, SNodeRefMapEntryImpl.class, this, CommontypesPackage.SGRAPH_NODE__CHILD_NODES_MAP);
		}
		return childNodesMap;
	}

	/**
	 * Returns the value of the '<em><b>Graph</b></em>' reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Graph</em>' reference.
	 * @see #setGraph(SGraph)
	 * @see com.ibm.datatools.dwe.emf.commontypes.CommontypesPackage#getSGraphNode_Graph()
	 * @model
	 * @generated
	 */
	public SGraph getGraph() {
		if (graph != null && graph.eIsProxy()) {
			InternalEObject oldGraph = (InternalEObject)graph;
			graph = (SGraph) eResolveProxy(oldGraph);
			if (graph != oldGraph) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, CommontypesPackage.SGRAPH_NODE__GRAPH, oldGraph, graph));
			}
		}
		return graph;
	}

	public SGraph basicGetGraph() {
		return graph;
	}

	public void setGraph(SGraph newGraph) {
		SGraph oldGraph = graph;
		graph = newGraph;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, CommontypesPackage.SGRAPH_NODE__GRAPH, oldGraph, graph));
	}

	/**
	 * Returns the value of the '<em><b>Parent Nodes Map</b></em>' map.
	 * The map is keyed by String and the values are of type {@link com.ibm.datatools.dwe.emf.commontypes.SGraphNode},
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Parent Nodes Map</em>' map.
	 * @see com.ibm.datatools.dwe.emf.commontypes.CommontypesPackage#getSGraphNode_ParentNodesMap()
	 * @model map="com.ibm.datatools.dwe.emf.commontypes.SNodeRefMapEntry<org.eclipse.emf.ecore.EString, com.ibm.datatools.dwe.emf.commontypes.SGraphNode>"
	 * @generated
	 */
	public EMap getParentNodesMap() {
		if (parentNodesMap == null) {
			parentNodesMap = new EcoreEMap(CommontypesPackage.Literals.SNODE_REF_MAP_ENTRY, SNodeRefMapEntryImpl.class, this, CommontypesPackage.SGRAPH_NODE__PARENT_NODES_MAP);
		}
		return parentNodesMap;
	}

	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case CommontypesPackage.SGRAPH_NODE__CHILD_NODES_MAP:
				return ((InternalEList)getChildNodesMap()).basicRemove(otherEnd, msgs);
			case CommontypesPackage.SGRAPH_NODE__PARENT_NODES_MAP:
				return ((InternalEList)getParentNodesMap()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case CommontypesPackage.SGRAPH_NODE__CHILD_NODES_MAP:
				if (coreType) return getChildNodesMap();
				else return getChildNodesMap().map();
			case CommontypesPackage.SGRAPH_NODE__GRAPH:
				if (resolve) return getGraph();
				return basicGetGraph();
			case CommontypesPackage.SGRAPH_NODE__PARENT_NODES_MAP:
				if (coreType) return getParentNodesMap();
				else return getParentNodesMap().map();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case CommontypesPackage.SGRAPH_NODE__CHILD_NODES_MAP:
				((EStructuralFeature.Setting)getChildNodesMap()).set(newValue);
				return;
			case CommontypesPackage.SGRAPH_NODE__GRAPH:
				setGraph((SGraph)newValue);
				return;
			case CommontypesPackage.SGRAPH_NODE__PARENT_NODES_MAP:
				((EStructuralFeature.Setting)getParentNodesMap()).set(newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	public void eUnset(int featureID) {
		switch (featureID) {
			case CommontypesPackage.SGRAPH_NODE__CHILD_NODES_MAP:
				getChildNodesMap().clear();
				return;
			case CommontypesPackage.SGRAPH_NODE__GRAPH:
				setGraph((SGraph)null);
				return;
			case CommontypesPackage.SGRAPH_NODE__PARENT_NODES_MAP:
				getParentNodesMap().clear();
				return;
		}
		super.eUnset(featureID);
	}

	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case CommontypesPackage.SGRAPH_NODE__CHILD_NODES_MAP:
				return childNodesMap != null && !childNodesMap.isEmpty();
			case CommontypesPackage.SGRAPH_NODE__GRAPH:
				return graph != null;
			case CommontypesPackage.SGRAPH_NODE__PARENT_NODES_MAP:
				return parentNodesMap != null && !parentNodesMap.isEmpty();
		}
		return super.eIsSet(featureID);
	}

	/* (non-Javadoc)
	 * @see com.ibm.datatools.dwe.emf.commontypes.SGraphNode#addNewChildNode(org.eclipse.emf.ecore.EObject)
	 */
	public SGraphNode addNewChildNode(EObject childData) {
		// get the graph into which a new child node is to be added
		getGraph();
	
		//Increments the last generated id
		long lastAssignedID = this.graph.getLastGenID();
		lastAssignedID++;
		this.graph.setLastGenID(lastAssignedID);
		String childNodeID = new StringBuilder().append(lastAssignedID).toString();
	
		return addNewChildNode(childNodeID, childData);
	}

	/* (non-Javadoc)
	 * @see com.ibm.datatools.dwe.emf.commontypes.SGraphNode#addNewChildNode(java.lang.String, org.eclipse.emf.ecore.EObject)
	 */
	public SGraphNode addNewChildNode(String childNodeID, EObject childData) {
		// get the graph into which a new child node is to be added
		getGraph();
	
		// create a new node within the given graph
		SGraphNode childNode = CommontypesFactory.eINSTANCE.createSGraphNode();
		childNode.setNodeID(childNodeID);
		childNode.setData(childData);
		// put the newly created graph node into the graph's node-map so that
		// it can be later on be retreived using its id
		this.graph.getNodesMap().put(childNodeID, childNode);
		// set the graph the newly created node is associated with
		childNode.setGraph(this.graph);
	
		// now create a reference to this newly created node as a child node of
		// the current node within the graph
		addRefToChildNode(childNode);
	
		return childNode;
	}

	/* (non-Javadoc)
	 * @see com.ibm.datatools.dwe.emf.commontypes.SGraphNode#addRefToChildNode(com.ibm.datatools.dwe.emf.commontypes.SGraphNode)
	 */
	public SEdge addRefToChildNode(SGraphNode childNode) {
		SEdge edge = null;
		String childNodeID = childNode.getNodeID();
		if (this.getChildNodesMap().containsKey(childNodeID) == false) {
			this.childNodesMap.put(childNodeID, childNode);
	
			// remove graph's root from its list of child nodes if this non-root
			// node is being added as the child of another node
			SGraphNode root = this.getGraph().getRoot();
			if (this != root) {
				childNode.getParentNodesMap().removeKey(root.getNodeID());
				root.getChildNodesMap().removeKey(childNodeID);
			}
	
			// Ensure that parent reference gets added to the newly added
			// child
			if (childNode.getParentNodesMap().containsKey(getNodeID()) == false) {
			    childNode.getParentNodesMap().put(getNodeID(), this);
			}
	
			// Create the edge connecting the current node with the newly added
			// child
			edge = getGraph().createEdge(this, childNode);
	
		}
		return edge;
	}

	/* (non-Javadoc)
	 * @see com.ibm.datatools.dwe.emf.commontypes.SGraphNode#getChildNode(java.lang.String)
	 */
	public SGraphNode getChildNode(String childNodeID) {
		return (SGraphNode) getChildNodesMap().get(childNodeID);
	}

	/* (non-Javadoc)
	 * @see com.ibm.datatools.dwe.emf.commontypes.SGraphNode#getOrderedListOfChildren()
	 */
	public List<SGraphNode> getOrderedListOfChildren() {
		Vector<SGraphNode> children = new Vector<SGraphNode>();
	
		@SuppressWarnings("rawtypes")
		Iterator orderedChildrenIter = getChildNodesMap().listIterator();
		while(orderedChildrenIter.hasNext()){
			//Add all the map entries to the children list
			@SuppressWarnings("rawtypes")
			BasicEMap.Entry entry =
				(BasicEMap.Entry)orderedChildrenIter.next();
			SGraphNode currChild = (SGraphNode)entry.getValue();
			children.add(currChild);
		}
	
		return children;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.datatools.dwe.emf.commontypes.SGraphNode#getOrderedListOfParents()
	 */
	public List<SGraphNode> getOrderedListOfParents() {
		Vector<SGraphNode> parents = new Vector<SGraphNode>();
	
		@SuppressWarnings("rawtypes")
		Iterator orderedparentsIter = getParentNodesMap().listIterator();
		while(orderedparentsIter.hasNext())	{
			//Add all the map entries to the parents list
			@SuppressWarnings("rawtypes")
			BasicEMap.Entry entry =
				(BasicEMap.Entry)orderedparentsIter.next();
			SGraphNode currParent = (SGraphNode)entry.getValue();
			parents.add(currParent);
		}
	
		return parents;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.datatools.dwe.emf.commontypes.SGraphNode#getParentNode(java.lang.String)
	 */
	public SGraphNode getParentNode(String parentNodeID) {
		return (SGraphNode) getParentNodesMap().get(parentNodeID);
	}

	/* (non-Javadoc)
	 * @see com.ibm.datatools.dwe.emf.commontypes.SGraphNode#isExistsChild(java.lang.String)
	 */
	public boolean isExistsChild(String childNodeID) {
		return getChildNodesMap().containsKey(childNodeID);
	}

	/* (non-Javadoc)
	 * @see com.ibm.datatools.dwe.emf.commontypes.SGraphNode#isExistsParent(java.lang.String)
	 */
	public boolean isExistsParent(String parentNodeID) {
		return getParentNodesMap().containsKey(parentNodeID);
	
	}

	/* (non-Javadoc)
	 * @see com.ibm.datatools.dwe.emf.commontypes.SGraphNode#removeChildNode(java.lang.String, boolean)
	 */
	public SGraphNode removeChildNode(String childNodeID, boolean removeFromGraphIfOrphan) {
		// get the child node about to be removed from this node
		SGraphNode childNode = (SGraphNode) getChildNodesMap().removeKey(childNodeID);
		if (childNode != null) {
			// remove current node as parent entry of the given child node
			// since current node is no longer a parent of this child
			childNode.getParentNodesMap().removeKey(getNodeID());
	
			// remove edge between current node & the given child node
			getGraph().deleteEdge(getNodeID(), childNodeID);
		}
	
		// if child node does not have any parents left and removeFromGraphIfOrphan
		// flag is set to true, then remove the child node from its graph itself
		if (removeFromGraphIfOrphan && childNode != null && childNode.getParentNodesMap().isEmpty()) {
			getGraph().deleteNode(childNodeID);
		}
		else if (childNode != null && childNode.getParentNodesMap().isEmpty()) {
			// Ensure that child node that has no parent from being completely
			// orphaned but does have graph root as its parent
			getGraph().getRoot().addRefToChildNode(childNode);
		}
	
		return childNode;
	}

	/* (non-Javadoc)
	 * @see com.ibm.datatools.dwe.emf.commontypes.SGraphNode#moveNodeFromCurrentToNewParent(java.lang.String, java.lang.String)
	 */
	public void moveNodeFromCurrentToNewParent(String currentParentNodeID,
	        String newParentNodeID) {
		// get the graph in which both the current and new parent nodes reside
		getGraph();
	
		// retrieve the current and new parent nodes
		SGraphNode currentParentNode = this.graph.getGraphNode(currentParentNodeID);
		SGraphNode newParentNode = this.graph.getGraphNode(newParentNodeID);
	
		// remove this node from its current parent (if parent exists)
		if (currentParentNode != null) {
			currentParentNode.removeChildNode(getNodeID(), false);
		}
	
		// add this node as a child of its new parent (if specified)
		if (newParentNode != null) {
			newParentNode.addRefToChildNode(this);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.datatools.dwe.emf.commontypes.SGraphNode#pruneNode(boolean)
	 */
	public List<SGraphNode> pruneNode(boolean removeChildNodesFromGraphIfOrphan) {
		List<SGraphNode> allChildNodes = getOrderedListOfChildren();
		for (Iterator chIter = allChildNodes.iterator(); chIter.hasNext();) {
			SGraphNode currChild = (SGraphNode) chIter.next();
			//remove the child node from current nodes list of child nodes.
			//Set the removeFromGraphIfOrphan flag to value of the
			//removeChildNodesFromGraphIfOrphan parameter
			removeChildNode(currChild.getNodeID(), removeChildNodesFromGraphIfOrphan);
		}
		return allChildNodes;
	}

	/* (non-Javadoc)
	 * @see com.ibm.datatools.dwe.emf.commontypes.SGraphNode#detachFromAllParents(boolean)
	 */
	public List<SGraphNode> detachFromAllParents(boolean removeAfterOrphaning) {
		List<SGraphNode> allParents = getOrderedListOfParents();
	
		// nodeID for current node
		String myNodeID =  getNodeID();
		// iterate through all parents
		for (Iterator parentsIter = allParents.iterator(); parentsIter.hasNext();) {
			// current parent for the reference
			SGraphNode currParent = (SGraphNode) parentsIter.next();
			// remove all references to this node in the current parent's children
			currParent.removeChildNode(myNodeID, false);
		}
	
		if (removeAfterOrphaning) {
			// remove current node from its graph if removeAfterOrphaning flag is true
			getGraph().deleteNode(myNodeID);
		} else {
			// add the current node as a child of the graph if it is currently
			// orphaned and will therefore be left over after it's detached from
			// all parents
			getGraph().getRoot().addRefToChildNode(this);
		}
	
		return allParents;
	}

	//Utility method that helps accumulate all siblings of the current node into
	//a map
	protected void addToMapOfAllUniqueChildNodes(SGraphNode parentNode, EMap uniqueChildMap) {
		uniqueChildMap.putAll(parentNode.getChildNodesMap());
	}

	/* (non-Javadoc)
	 * @see com.ibm.datatools.dwe.emf.commontypes.SGraphNode#getSiblings()
	 */
	public List<SGraphNode> getSiblings() {
		List<SGraphNode> allParents = getOrderedListOfParents();
	
		// nodeID for current node
		String myNodeID =  getNodeID();
	
		// Create a map for holding all unique siblings of current node
		BasicEMap uniqueChildMap = new BasicEMap();
		// iterate through all parents and accumulate all siblings into a map
		for (Iterator parentsIter = allParents.iterator(); parentsIter.hasNext();) {
			// current parent for the reference
			SGraphNode currParent = (SGraphNode) parentsIter.next();
			addToMapOfAllUniqueChildNodes(currParent, uniqueChildMap);
		}
	
		// remove all node-ids from sibling-map that match current node's id
		uniqueChildMap.removeKey(myNodeID);
	
		// create a list containing all sibling nodes of current node
		Vector<SGraphNode> siblings = new Vector<SGraphNode>();
		@SuppressWarnings("rawtypes")
		Iterator orderedsiblingsIter = uniqueChildMap.listIterator();
		while(orderedsiblingsIter.hasNext())
		{
			//Add all the map entries to the siblings list
			@SuppressWarnings("rawtypes")
			BasicEMap.Entry entry =
				(BasicEMap.Entry)orderedsiblingsIter.next();
			SGraphNode currChild = (SGraphNode)entry.getValue();
			siblings.add(currChild);
		}
	
		return siblings;
	}

	/* (non-Javadoc)
	 * @see com.ibm.datatools.dwe.emf.commontypes.SGraphNode#getSiblings(java.lang.String)
	 */
	public List<SGraphNode> getSiblings(String parentNodeID) {
		// Create a map for holding all unique siblings of current node
		BasicEMap uniqueChildMap = new BasicEMap();
	
		// nodeID for current node
		String myNodeID =  getNodeID();
	
		// current parent for the reference
		SGraphNode currParent = getGraph().getGraphNode(parentNodeID);
	
		Vector<SGraphNode> siblings = new Vector<SGraphNode>();
		if (currParent != null) {
			addToMapOfAllUniqueChildNodes(currParent, uniqueChildMap);
	
			// remove all node-ids from sibling-map that match current node's id
			uniqueChildMap.removeKey(myNodeID);
	
			// create a list containing all sibling nodes of current node
			@SuppressWarnings("rawtypes")
			Iterator orderedsiblingsIter = uniqueChildMap.listIterator();
			while(orderedsiblingsIter.hasNext())
			{
				//Add all the map entries to the siblings list
				@SuppressWarnings("rawtypes")
				BasicEMap.Entry entry =
					(BasicEMap.Entry)orderedsiblingsIter.next();
				SGraphNode currChild = (SGraphNode)entry.getValue();
				siblings.add(currChild);
			}
	
			return siblings;
		}
		return siblings;
	}

	/* (non-Javadoc)
	 * @see com.ibm.datatools.dwe.emf.commontypes.SGraphNode#getAllAncestors()
	 */
	public List<SGraphNode> getAllAncestors() throws SGraph.CircularDependencyException {
	    //Map containing key as the node-id for nodes and value as the corresponding nodes
	    //This map is used as a stack and is initialized at the beginning of getAllAncestors()
	    //call and is used throughout the call stack to determine whether a circular
	    //dependency exists within ancestors
	    StackMap<String, SGraphNode> traversalPath = new StackMap<String, SGraphNode>();
	    //Map containing all non-repetitive ancestors of the current node
		EMap allAncestors = findUniqueAncestors(traversalPath);
	
		// return all the ancestors of current node as a list
		List<SGraphNode> ancestors = new Vector<SGraphNode>();
		@SuppressWarnings("rawtypes")
		Iterator allAncestorsIter = allAncestors.listIterator();
		while(allAncestorsIter.hasNext()) {
			@SuppressWarnings("rawtypes")
		    BasicEMap.Entry currEntry =
				(BasicEMap.Entry)allAncestorsIter.next();
			//Add all the map entries to the ancestors list
			String key = (String)currEntry.getKey();
			SGraphNode currAnsNode = (SGraphNode)currEntry.getValue();
			ancestors.add(currAnsNode);
		}
	
		return ancestors;
	}

	/* (non-Javadoc)
	 * @see com.ibm.datatools.dwe.emf.commontypes.SGraphNode#getAllDescendents()
	 */
	public List<SGraphNode> getAllDescendents() throws SGraph.CircularDependencyException {
	    //Map containing all non-repetitive descendents of the current node
		EMap alldescendents = findUniqueDescendents();
	
		// return all the descendents of current node as a list
		List<SGraphNode> descendents = new Vector<SGraphNode>();
		@SuppressWarnings("rawtypes")
		Iterator alldescendentsIter = alldescendents.listIterator();
		while(alldescendentsIter.hasNext()){
			@SuppressWarnings("rawtypes")
		    BasicEMap.Entry currEntry =
				(BasicEMap.Entry)alldescendentsIter.next();
			//Add all the map entries to the descendents list
			String key = (String)currEntry.getKey();
			SGraphNode currAnsNode = (SGraphNode)currEntry.getValue();
			descendents.add(currAnsNode);
		}
	
		return descendents;
	}

	/* (non-Javadoc)
	 * @see com.ibm.datatools.dwe.emf.commontypes.SGraphNode#findUniqueAncestors(com.ibm.datatools.dwe.emf.util.StackMap)
	 */
	public EMap findUniqueAncestors(StackMap<String, SGraphNode> traversalPath)
	throws SGraph.CircularDependencyException {
	    //Map containing all non-repetitive ancestors of the current node
		EMap currentAncestors = new BasicEMap();
	
		// key for current node
		String myNodeID = getNodeID();
	
		// get parent nodes of current node
		List<SGraphNode> allParents = getOrderedListOfParents();
	
		//Iterate through all the parents of current node and find unique ancestors
		for (Iterator parentsIter = allParents.iterator(); parentsIter.hasNext();) {
		    //Current parent node
			SGraphNode currParent = (SGraphNode) parentsIter.next();
			//Current parent node id
			String currParentID = currParent.getNodeID();
	
			//Add the current node to the traversal path as an indication of call for
			//getAllAncestors()
			traversalPath.push(myNodeID, this);
			//If currentAncestor does not contain current parent node as its entry
			if (currentAncestors.containsKey(currParentID) == false) {
				// a parent already on the traversal path means a cycle
				if (traversalPath.containsKey(currParentID))
					throw new SGraph.CircularDependencyException(currParentID, traversalPath);
	
				// The root node has no parents, so it is not followed
				if (getGraph().getRoot() != currParent) {
					// Now, we can also add the parent node to traversal path since this should only be the case
					// for processing this current node's ancestors
					traversalPath.push(currParentID, currParent);
					// Recursive call to obtain the unique ancestors (or grand parents) of
					// the given parent node
					EMap currentParentsAncestors = null;
					currentParentsAncestors = currParent.findUniqueAncestors(traversalPath);
					//Now that this parent is done being processed, we can remove it from the traversal path
					traversalPath.pop();
	
					//Now, add the unique ancestors retrieved for the current parent
					// to the map of current ancestors corresponding to current node
					currentAncestors.putAll(currentParentsAncestors);
					//Now add the current parent itself as an ancestor of the current node
					currentAncestors.put(currParentID, currParent);
				}
			}
			// Now that we're done with the current node, we can remove it from the traversal path
			traversalPath.pop();
		}
	
		return currentAncestors;
	}

	/* (non-Javadoc)
	 * @see com.ibm.datatools.dwe.emf.commontypes.SGraphNode#findUniqueDescendents()
	 */
	public EMap findUniqueDescendents() throws SGraph.CircularDependencyException {
		//Queue containing all non-repetitive descendents to be processed
	    QueueMap<String, SGraphNode> toProcessMap = new QueueMap<String, SGraphNode>();
		//Map containing all non-repetitive descendents of the current node
		EMap currentDes = new BasicEMap();
		
		// key for current node
		String myNodeID = getNodeID();
		toProcessMap.addToQueue(myNodeID, this);
	
		//While the queue is not empty
		while (!toProcessMap.isEmpty()){
		    //Get the node at the head of the queue
			SGraphNode currNodeToProcess = toProcessMap.peekValue();
			//Get all children of the head node
			List allChildren = currNodeToProcess.getOrderedListOfChildren();
			//Iterate through all the children of the current node and find unique descendants
			Iterator allChildrenIter = allChildren.iterator();
			while(allChildrenIter.hasNext()){
			    //Current child node 
				SGraphNode currChild = (SGraphNode) allChildrenIter.next();
				//Current child node id
				String currChildID = currChild.getNodeID();
	
				//If currentDescendant does not contain current child node as its entry
				if ((currentDes.containsKey(currChildID) == false) && (toProcessMap.containsKey(currChildID) == false)){
				    toProcessMap.addToQueue(currChildID, currChild);
				    
					//Add the descendants to the current descendents
					currentDes.put(currChildID, currChild);
				}
			}
		    //Dequeue from toProcessMap after processing head node
			toProcessMap.removeFromQueue();
		}
		return currentDes;
	}
}
