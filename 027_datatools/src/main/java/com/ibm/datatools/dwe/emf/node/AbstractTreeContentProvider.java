package com.ibm.datatools.dwe.emf.node;

import com.ibm.datatools.dwe.emf.contextmap.ChildContext;
import com.ibm.datatools.dwe.emf.contextmap.EClassToContextDefinition;
import com.ibm.datatools.dwe.emf.util.ContextMapUtil;
import com.ibm.datatools.dwe.emf.util.EMFUtil;
import com.ibm.datatools.dwe.emf.util.EObjectTraverser;
import com.ibm.datatools.dwe.emf.util.EclipseUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.eclipse.emf.common.util.BasicEMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Serves as the base class for Tree Content Providers
 * 
 */
public abstract class AbstractTreeContentProvider extends AbstractContextContentProvider {

	protected EClass limitLeavesTo = null; /* create virtual nodes for leaves only (drops all other navigation paths - this could be used to simplify/reduce a large collection of nodes to a list */
	
	public EClass getLimitLeavesTo() {
		return limitLeavesTo;
	}

	public void setLimitLeavesTo(EClass limitLeavesTo) {
		this.limitLeavesTo = limitLeavesTo;
	}

	protected List limitSelectedFeaturesTraversalTo = null; /* limit the tree to go through the selected features */
	
	public List getLimitSelectedFeaturesTraversalTo() {
		return this.limitSelectedFeaturesTraversalTo;
	}
	
	public void setLimitSelectedFeaturesTraversalTo(List limitSelectedFeaturesTraversalTo) {
		this.limitSelectedFeaturesTraversalTo = limitSelectedFeaturesTraversalTo;
	}
	
	protected EObjectTraverser traverser = null;
	
	public EObjectTraverser getTraverser() {
		return traverser;
	}

	public void setTraverser(EObjectTraverser traverser) {
		this.traverser = traverser;
	}

	public boolean isApplicable(Object element) { //should probably relate to the particular content provider
		return true;
	}
	
	//may very well be overridden to allow limiting the class types (e.g. only EPackageImpl's or adding other limitation etc.)
	protected EVirtualNode makeVirtualNode(Object currObj, EStructuralFeature featureReference, EVirtualNode parentNode, int orderId, boolean referenceOnly) {
		EVirtualNode currVirtNode = null;
		
		// Returns null when the element is not applicable or referenceOnly is true; callers must
		// tolerate a null node.
		if (this.isApplicable(currObj) ) {
			if (referenceOnly == false) {
				currVirtNode = new EVirtualNode(); //allow creating new nodes in case it's not a reference only
			}
			if (currVirtNode != null) {
				setVirtualNodeAttributes(currVirtNode, currObj, featureReference, parentNode, orderId);
				
			}
		}

		return currVirtNode;
	}
	
	/**
	 * Fills in a new node, attaches it to parentNode, gives it the next sequential ID and
	 * registers it in both lookup maps. Must be called once per node, since each call consumes an
	 * ID and appends to the parent's children.
	 */
	protected void setVirtualNodeAttributes(EVirtualNode currVirtNode, Object currObj, EStructuralFeature featureReference, EVirtualNode parentNode, int orderId) {
		String nodeType = currObj.getClass().getName();
		if (featureReference != null) {
			nodeType = featureReference.getName();
		}
		
		String label = "";
		String labelKey = null;
		EObject refObj = null;
		
		if (currVirtNode instanceof EVirtualFolderNode) {
			EVirtualFolderNode folderNode = (EVirtualFolderNode) currVirtNode;
			if (folderNode.isUseChildLabelFeature() == false) {
				ChildContext childCtx = folderNode.getChildCtx();	
			
				labelKey = childCtx.getChildTypeLabel();
				if (labelKey == null) {
					refObj = folderNode.getContainingEObject(); //fall back onto the containing object - this might in effect create multiple 'same' names with different objects..
				}
			} 	
		} else if (currObj instanceof EObject) {
			refObj = (EObject) currObj;
		}
		
		// Only nodes backed by an EObject enter eObjToNodeMap; a later node for the same object
		// replaces the earlier entry. Folders that fall back to the containing object do not
		// enter it, so that object keeps its own node.
		if (labelKey == null && refObj != null) {
			nodeType = refObj.eClass().getName();
			if (refObj == currObj) {
				eObjToNodeMap.put(refObj, currVirtNode);
			}
			String lblFeatName = null;
			EClassToContextDefinition ctxDef = ContextMapUtil.getContextDefinitionByEClass(this.getCurrentDefinition(), refObj.eClass());
			if (ctxDef != null) {
				lblFeatName = ctxDef.getLabelFeatureName();
				if (lblFeatName != null) {
					label = "" + EMFUtil.getEFeatureValue(refObj, lblFeatName);
				} else {
					labelKey = ctxDef.getTypeLabel(); 
				}
			}
		}

		currVirtNode.setNodeType(nodeType);
		currVirtNode.setFeatureReference(featureReference);
		if (parentNode != null) {
			parentNode.getChildren().add(currVirtNode);
		}
		currVirtNode.setParentNode(parentNode);
		currVirtNode.setReferencedObject(currObj);
		currVirtNode.setOrderId(orderId);
		
		// IDs are the seed as text, e.g. "0", "1", "2"; they stay unique until resetAllNodeMaps
		// sets the seed back to 0.
		currVirtNode.setNodeID(""+nodeIDSeed);
		nodeIDSeed++;
		
		if (labelKey != null) {
			label = EclipseUtil.getResourceString(this.getClassLoader(), this.getCurrentDefinition().getDefaultPropertiesFile(), labelKey);
		}
		currVirtNode.setNodeLabel(label);
		
		/* add this node to the nodes map, so it can be looked up directly by its node ID further on */
		nodeMap.put(currVirtNode.getNodeID(), currVirtNode);
	}
	
	protected List<EVirtualNode> makeChildVirtualNodes(List objects, EVirtualNode parentNode, boolean referenceOnly) {
		EStructuralFeature featureReference = null;
		if (parentNode != null) {
			featureReference = parentNode.getFeatureReference();
		}
		
		List<EVirtualNode> vNodesList = new Vector();
		// Starts at -1 so the first element gets order 0, matching its index in the list,
		// including skipped elements.
		int orderId = -1;
		for (Iterator objsIter = objects.iterator(); objsIter.hasNext();) {
			orderId++;
			Object currObj = objsIter.next();
			EVirtualNode currVirtNode = null; /* note this to be a) either a new node or an existing one */
			// Map entries are unwrapped so the value, not the entry, becomes the node.
			if (currObj instanceof BasicEMap.Entry) {
				currObj = ((BasicEMap.Entry)currObj).getValue();
			}
			
			if (currObj instanceof EObject) {
				/* case : build new node */
				currVirtNode = makeVirtualNode(currObj, featureReference, parentNode, orderId, referenceOnly);
			} 
			else if (currObj instanceof EVirtualNode) { 
				/* case : the object is not an EObject, but rather an existing virtual node, which is used as is */
				currVirtNode = (EVirtualNode) currObj;
			}  
			
			/* unknown case : should not happen, log it */
			else {
				System.out.println("unknown.. ");
			}
			
			if (currVirtNode != null) {
				vNodesList.add(currVirtNode);
			}	
		}
		
		return vNodesList;
	}

	/**
	 * gives all children for a given node
	 */
	public List<EVirtualNode> buildChildNodes(EVirtualNode parentElement) {
		
		// Returns an empty list and leaves the node's existing children untouched.
		if (this.isApplicable(parentElement) == false) {
			return new Vector<EVirtualNode>();
		}
		
		List toProcessObjects = new Vector(); //either virtual nodes or EObjects
		EVirtualNode currentParentNode = null;
		List<EVirtualNode> children = new Vector(); /* preserves children to be used in return value */
		
	
		currentParentNode = parentElement;
		Object referencedObj = currentParentNode.getReferencedObject(); //we rely on the model side (the EObj)
		
		if (currentParentNode instanceof EVirtualFolderNode) {
			EVirtualFolderNode folderNode = (EVirtualFolderNode) currentParentNode;
		
			/* clean the children of this node, we're going to rebuild it */
			folderNode.getChildren().clear();
			
			//child refers to List or anything else
			List currRefList = null;
			
			if (referencedObj instanceof List) {
				currRefList = (List) referencedObj;
			} else {
				currRefList = new Vector();
				currRefList.add(referencedObj);
			}
			
			// For a folder only the listed elements are produced here; toProcessObjects stays
			// empty, so the context-map loop below does nothing for folders.
			List<EVirtualNode> toProcessChildList = makeChildVirtualNodes(currRefList, folderNode, false);

			children.addAll(toProcessChildList); //add children to result (to be returned)
		} else { //if it's not a virtual folder, the current obj is the one to drive the processing
			EVirtualNode vNode = currentParentNode;
		
			/* clean the children of this node, we're going to rebuild it */
			vNode.getChildren().clear();
			
			toProcessObjects.add(currentParentNode);
		}
		
		
		/* run through all objects to process and split each into its children, using the context definition of its class */
		for (Iterator toProcObjIter = toProcessObjects.iterator(); toProcObjIter.hasNext();) {
			EObject currEObjectToProcess = null;
			EVirtualNode currentVirtualNode = null;
			Object currObjToProcess = toProcObjIter.next();
			
			if (currObjToProcess instanceof EVirtualNode) {
				currentVirtualNode = (EVirtualNode) currObjToProcess; //we rely on the model side (the obj in the virtual node)
				
				Object currNodeRefObject = currentVirtualNode.getReferencedObject();
				
				if (currNodeRefObject instanceof EObject) {
					currEObjectToProcess = (EObject) currNodeRefObject;
				} else {
					System.err.println("DEV-ASSERT: ");
					continue;
				}
			} else {
				System.err.println("DEV-ASSERT: ");
				continue;
			}

			//acquire the context for the class of the EObject, this will drive childs navigation/retrieval
			EClass ec = currEObjectToProcess.eClass();
			EClassToContextDefinition ctxDef = ContextMapUtil.getContextDefinitionByEClass(this.getCurrentDefinition(), ec);
			if (ctxDef == null) {
				continue; //no context definition for this class, so it has no children to build
			}
			
			//run through the child contexts processing
			List childCtxList = ctxDef.getChildContextList();
			int orderId = -1;
			for (Iterator childCtxIter = childCtxList.iterator(); childCtxIter.hasNext();) {
				EVirtualNode currChildNode = null;
				orderId++;
				
				ChildContext currChildContext = (ChildContext) childCtxIter.next();
				
				String featName = currChildContext.getEFeatureName();
				EStructuralFeature currChildFeat = EMFUtil.getFeature(currEObjectToProcess, featName);
				Object currChildValue = EMFUtil.getEFeatureValue(currEObjectToProcess, currChildFeat);
			
				// Single-valued features become one node; many-valued features are handled as
				// lists below.
				if (currChildFeat.isMany() == false) { //if feature is a multi, we'll deal with it as a List
					if (currChildValue != null) {
						if (currChildValue instanceof List) {
							System.err.println("DEV-ASSERT - should not be a list" + currChildValue);
							continue; //skip to the next
						}
						
						if (currChildValue instanceof EObject) { //must be an EObject (conceptually)
							boolean selected = true;
							// With a leaf limit set, a single child is kept if its feature is in
							// the selected list (or no list is given) or its class extends the
							// leaf class.
							if (this.limitLeavesTo != null) {
								selected = false;
								
								if (limitSelectedFeaturesTraversalTo == null) {
									selected = true;
								} else {
									selected = limitSelectedFeaturesTraversalTo.contains(featName);
								}
								
								if (selected == false) {
									selected = EMFUtil.isEClassExtendingOther( ((EObject)currChildValue).eClass(), this.limitLeavesTo);
								}
							}
							
							if (selected) {
								if (currChildValue instanceof EObject) {
									currChildNode = makeVirtualNode(currChildValue, currChildFeat, currentVirtualNode, orderId, currChildContext.isChildByReference());
								
									if (currChildNode != null) {
										children.add(currChildNode);
									}
								}
							}
						} 
					}
				} else { //is a list
					if (currChildValue instanceof List) { //our type
						boolean selected = true;
						
						List currChildRefList = (List) currChildValue;
						
						// Lists are filtered only by feature name; limitLeavesTo does not apply
						// here.
						if (this.limitSelectedFeaturesTraversalTo != null) { //if ctx limits only to a set of features, we'll apply this filtering
							if (this.limitSelectedFeaturesTraversalTo.contains(featName)) {
								selected = true;
							} else {
								selected = false;
							}
						}
						
						if (selected) {
							List childList = null;
							if (currChildContext.isAddVirtualFolder()) {
								childList = new Vector();
								
								EVirtualFolderNode folderNode = null;
								
								/* make sure a folder node is involved (even if only one element) so that the access to the list is preserved */
								folderNode = new EVirtualFolderNode();
								folderNode.setChildCtx(currChildContext);
								folderNode.setContainingEObject(currEObjectToProcess);
								
								setVirtualNodeAttributes(folderNode, currChildValue, currChildFeat, currentVirtualNode, orderId);
									
								childList.add(folderNode);
							} else { //allow lists to be present as direct children
								childList = makeChildVirtualNodes(currChildRefList, currentVirtualNode, currChildContext.isChildByReference());
							}
							children.addAll(childList);
						}
					}
				}
			}
		}
		
		return children;
	}
	
    public Object getParent(Object element) {
 
    	if (element instanceof EVirtualNode) {
    		//we'll prefer to obtain the parent from the virtual node
    		return ((EVirtualNode)element).getParentNode();
    	} else if (this.isApplicable(element) == false) {
			return null;
		} else {
    	//otherwise the element should be an EObject, so the parent is resolved through the context map
    	if (element instanceof EObject) {
    		return ContextMapUtil.getParentRef(this.getCurrentDefinition(), traverser, (EObject)element);
    		
    	} else {
    		return null;
    		}
    	}
    }
		
    protected Tree tree = null; 
    
    public Tree getTree() {
    	return getTree(false);
    }
    
    /**
     * The tree is built once and cached; pass true to rebuild after the model changes.
     */
    public Tree getTree(boolean forceRebuild) {
    	if (this.tree == null || forceRebuild) {
    		EVirtualNode root = buildTree(); 
    		this.tree = new Tree("nodeID", root, "nodeLabel");
    	}
       	
        return this.tree;
    }
    
    public EVirtualNode buildTree() {
    	EVirtualNode node = null;
    	EObject currRoot = this.currentEObjectRef;
    	
    	// The root gets order 1 and no parent or feature; a null root still yields a non-null node
    	// whose referenced object is null.
    	node = makeVirtualNode(currRoot, null, null, 1, false);
    	reBuildSubTree(node);
    	
    	return node;
    }
    
    public void reBuildSubTreeForObject(EObject obj) {
    	EVirtualNode node = null;
    	
    	// Does nothing when the object has no registered node, since reBuildSubTree ignores null.
    	node = (EVirtualNode) this.eObjToNodeMap.get(obj);
    	reBuildSubTree(node);
    	
    }
    
    /**
     * appends a new sub tree to the structure (as if added via 'paste')
     */
    public EVirtualNode addNode(EObject refObj, String currFeatName, EVirtualNode parentNode) {
    	
    	EVirtualNode actualParentNode = parentNode;
    	
    	// Under a non-folder parent, the child whose referenced object is the value of
    	// currFeatName becomes the real parent, so the new node lands in the matching folder.
    	if (!(parentNode instanceof EVirtualFolderNode)) {
    		Object referencedObjectByFeatName = EMFUtil.getEFeatureValue(
    				(EObject) parentNode.getReferencedObject(), currFeatName);

    		List<EVirtualNode> elements = parentNode.getChildren();
    		for (EVirtualNode node : elements) {
    			if (referencedObjectByFeatName == node.getReferencedObject()) {
    				actualParentNode = node;
    				break;
    			}
    		}
    	}

    	if (actualParentNode == null) {
    		actualParentNode = parentNode;
    	}

    	
    	EStructuralFeature featureReference = null;
    	
    	if (actualParentNode != null) {
    		featureReference = actualParentNode.getFeatureReference();
    	}
    	
    	
    	List currentChildrenList = actualParentNode.getChildren();
    	
    	// The new node is ordered after the last existing child, e.g. last order 4 gives 5; an
    	// empty parent gives 1.
    	int orderId = 1;
    	int idx = currentChildrenList.size();
    	if (idx > 0) {
    		idx--;
    		orderId = ((EVirtualNode)currentChildrenList.get(idx)).getOrderId() + 1;
    	}
    	 
    	EVirtualNode newNode = makeVirtualNode(refObj, featureReference, actualParentNode, orderId, false);
    	reBuildSubTree(newNode);
    	
    	return newNode;
    }
    
    /**
     * removes a node and its sub tree from the structure and the lookup maps
     */
    public void deleteNode(EVirtualNode parentNode, EVirtualNode node) {
    	List<EVirtualNode> children = node.getChildren();
    	if (children.size() > 0) {
    		// Children are copied to an array first because each recursive call removes itself
    		// from this list.
    		EVirtualNode[] childrenArr = new EVirtualNode[children.size()];
    		children.toArray(childrenArr);
    		for (int i = 0; i < childrenArr.length; i++) {
    			EVirtualNode element = childrenArr[i];
    			deleteNode(node, element);
    		}
    	}
    	
    	Object refObj = node.getReferencedObject();
    	
    	// Removes by identity from parentNode's child list; parentNode must be the node's actual
    	// parent.
    	parentNode.childNodes.remove(node);
    	nodeMap.remove(node.getNodeID());
    	eObjToNodeMap.remove(refObj);
    }
    
    public void updateNode() {
    }
    

     
    /**
     * Rebuilds depth-first; every rebuilt node consumes new IDs while stale entries for the
     * replaced children remain in the lookup maps.
     */
    public void reBuildSubTree(EVirtualNode node) {
    	if (node != null) {
	    	List<EVirtualNode> currentChildren = this.buildChildNodes(node);
	    	for (Iterator childrenIterator = currentChildren.iterator(); childrenIterator.hasNext();) {
				EVirtualNode currChild = (EVirtualNode) childrenIterator.next();
				this.reBuildSubTree(currChild);
			}
    	}
    }

    
    /* contains various maps facilitating various operations such as lookup (e.g. a virtual node for an Obj) etc. */
    
    protected int nodeIDSeed = 0;
    
    /* a map that allows locating a Virtual node for a respective EObject we assume uniqueness with this */
	protected Map eObjToNodeMap = new HashMap();
	
	/* a map that allows locating a Virtual node by its nodeID */
	protected Map nodeMap = new HashMap();
	
	public EVirtualNode getVirtualNode(EObject forObj) {
		return (EVirtualNode) eObjToNodeMap.get(forObj);
	}
	
	public EVirtualNode getVirtualNode(String nodeID) {
		return (EVirtualNode) nodeMap.get(nodeID);
	}
	
	/* clears the lookup maps and resets the node ID seed */
	public void resetAllNodeMaps() {
		eObjToNodeMap.clear();
		nodeMap.clear();
		nodeIDSeed = 0; //reset
	}
	
    
}
