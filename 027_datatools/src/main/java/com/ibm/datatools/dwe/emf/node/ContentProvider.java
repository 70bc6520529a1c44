/*
 * Builds and maintains a tree of EVirtualNode wrappers over an EMF object graph, guided by a
 * SerializationDefinition loaded from a context-map resource. initContext loads that definition
 * and then calls the subclass hook initCurrentEObjectRef to choose the root object. getTree and
 * buildTree wrap the root, then reBuildSubTree expands it depth-first through buildChildNodes,
 * which reads each EClass's child contexts to decide which features become child nodes or folder
 * nodes. Every node passing through setVirtualNodeAttributes gets a sequential string ID and goes
 * into nodeMap, and nodes wrapping an EObject directly also go into eObjToNodeMap, so lookups,
 * addNode and deleteNode rely on these maps matching the tree.
 */
package com.ibm.datatools.dwe.emf.node;

import com.ibm.datatools.dwe.emf.contextmap.ChildContext;
import com.ibm.datatools.dwe.emf.contextmap.EClassToContextDefinition;
import com.ibm.datatools.dwe.emf.contextmap.SerializationDefinition;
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

public abstract class ContentProvider {
	
	/**
	 * Resource path handed to ContextMapUtil by initContext; it must be set before initContext
	 * runs.
	 */
	protected String contextMapFile = null;
	/**
	 * Consulted for every context-definition lookup and for the default properties file behind
	 * labels; null until initContext or setCurrentDefinition assigns it.
	 */
	protected SerializationDefinition currentDefinition = null;

	/**
	 * init part
	 */
	
	public String getContextMapFile() {

		return contextMapFile;
	}

	public void setContextMapFile(String contextMapFile) {

		this.contextMapFile = contextMapFile;
	}

	/**
	 * The definition is loaded before the hook runs, so an implementation of initCurrentEObjectRef
	 * can already read currentDefinition.
	 */
	public void initContext() {

		currentDefinition =
			ContextMapUtil.registerContextMapResource(
				getClass().getClassLoader(),
				getContextMapFile());
		initCurrentEObjectRef();
	}

	protected boolean traceEnabled = false;

	/**
	 * trace part
	 */
	public boolean isTraceEnabled() {

		return traceEnabled;
	}

	public void setTraceEnabled(boolean traceEnabled) {

		this.traceEnabled = traceEnabled;
	}

	/**
	 * Writes to standard output only while traceEnabled is true.
	 */
	protected void trace(String msg) {

		if (traceEnabled) {
			System.out.println(msg);
		}
	}

	/**
	 * When non-null, a single-valued EObject child is kept only if its feature passes the feature
	 * list (or no list is set) or its EClass extends this class; null keeps every such child.
	 */
	protected EClass limitLeavesTo = null;

	/**
	 * limitations part
	 */
	public EClass getLimitLeavesTo() {

		return limitLeavesTo;
	}

	public void setLimitLeavesTo(EClass limitLeavesTo) {

		this.limitLeavesTo = limitLeavesTo;
	}

	/**
	 * Feature names matched with contains against ChildContext feature names, so it should hold
	 * Strings; many-valued features are always filtered by it, single-valued ones only while
	 * limitLeavesTo is set. Null means no restriction.
	 */
	protected List limitSelectedFeaturesTraversalTo = null;

	public List getLimitSelectedFeaturesTraversalTo() {

		return limitSelectedFeaturesTraversalTo;
	}

	public void setLimitSelectedFeaturesTraversalTo(List featuresList) {

		limitSelectedFeaturesTraversalTo = featuresList;
	}

	public SerializationDefinition getCurrentDefinition() {

		return currentDefinition;
	}

	protected EObjectTraverser traverser = null;
	
	public EObjectTraverser getTraverser() {
		return traverser;
	}

	public void setTraverser(EObjectTraverser traverser) {
		this.traverser = traverser;
	}

	/**
	 * Throws IllegalArgumentException unless both the root object and the definition are set.
	 */
	public void assertOnInstance() {

		if (currentEObjectRef == null || currentDefinition == null) {
			throw new IllegalArgumentException(
				"DEV-ASSERT: null instance or sd");
		}
	}

	/**
	 * Rejects null as well, because instanceof is false for null.
	 */
	public void assertOnObject(Object currObject) {

		if (!(currObject instanceof EObject)) {
			throw new IllegalArgumentException("DEV-ASSERT: object not EObject");
		}
	}

	/**
	 * Hook returning true for everything; an override returning false makes makeVirtualNode return
	 * null, buildChildNodes return an empty list and getParent return null for non-virtual
	 * elements.
	 */
	public boolean isApplicable(Object element) {

		return true;
	}

	/**
	 * Returns null when the object is not applicable or when referenceOnly is true, since no node
	 * instance is created then; children marked as held by reference therefore never get nodes
	 * here.
	 */
	protected EVirtualNode makeVirtualNode(
		Object currObj,
		EStructuralFeature featureReference,
		EVirtualNode parentNode,
		int orderId,
		boolean referenceOnly) {

		EVirtualNode currVirtNode = null;

		if (isApplicable(currObj)) {
			if (!referenceOnly) {
				currVirtNode = new EVirtualNode();
			}
			if (currVirtNode != null) {
				setVirtualNodeAttributes(
					currVirtNode,
					currObj,
					featureReference,
					parentNode,
					orderId);
			}
		}
		return currVirtNode;
	}

	protected int nodeIDSeed = 0;

	/**
	 * Derives the type and label, links the node under parentNode, assigns the next ID and
	 * registers it. The type starts as the Java class name, becomes the feature name when one is
	 * given, and becomes an EClass name whenever an EObject is used for labelling. Example: a
	 * folder without child label feature whose child context has no type label uses its containing
	 * EObject, so its type turns into the container's EClass name and its label comes from the
	 * container's context definition.
	 */
	protected void setVirtualNodeAttributes(
		EVirtualNode currVirtNode,
		Object currObj,
		EStructuralFeature featureReference,
		EVirtualNode parentNode,
		int orderId) {

		String nodeType = currObj.getClass().getName();
		if (featureReference != null) {
			nodeType = featureReference.getName();
		}
		String label = "";
		String labelKey = null;
		EObject refObj = null;

		// A folder with useChildLabelFeature set skips both lookups, keeping the feature-name type
		// and an empty label.
		if (currVirtNode instanceof EVirtualFolderNode) {
			EVirtualFolderNode folderNode = (EVirtualFolderNode) currVirtNode;
			if (!folderNode.isUseChildLabelFeature()) {
				ChildContext childCtx = folderNode.getChildCtx();
				// but get a label from the child ctx
				labelKey = childCtx.getChildTypeLabel();
				if (labelKey == null) {
					// if no type label - try to get one from eclass definition 
					refObj = folderNode.getContainingEObject();
				}
			}
		} else {
			if (currObj instanceof EObject) {
				refObj = (EObject) currObj;
			}
		}
		if (labelKey == null && refObj != null) {
			nodeType = refObj.eClass().getName();
			// Only a node that wraps the EObject itself is indexed by object; a folder labelled
			// from its container is not, so the container's own entry is not overwritten.
			if (refObj == currObj) {
				eObjToNodeMap.put(refObj, currVirtNode);
			}
			String lblFeatName = null;
			EClassToContextDefinition ctxDef =
				ContextMapUtil.getContextDefinitionByEClass(
					getCurrentDefinition(),
					refObj.eClass());
			// A label feature wins over a type label; the value is concatenated with an empty
			// string, so a null value yields the text "null".
			if (ctxDef != null) {
				lblFeatName = ctxDef.getLabelFeatureName();
				if (lblFeatName != null) {
					label =
					"" + EMFUtil.getEFeatureValue(refObj, lblFeatName);
				} else {
					labelKey = ctxDef.getTypeLabel();
				}
			}
		}
		currVirtNode.setNodeType(nodeType);
		currVirtNode.setFeatureReference(featureReference);

		// The node is appended to the parent's child list here, so callers collect it only in
		// their own result lists.
		if (parentNode != null) {
			parentNode.getChildren().add(currVirtNode);
		}
		currVirtNode.setParentNode(parentNode);
		currVirtNode.setReferencedObject(currObj);
		currVirtNode.setOrderId(orderId);
		// IDs are decimal strings from a seed that only resetAllNodeMaps sets back to 0; after a
		// reset the first node gets "0", the next "1".
		currVirtNode.setNodeID("" + nodeIDSeed);
		nodeIDSeed++;
		// The key is resolved in the definition's default properties file, using the class
		// returned by getClassLoader.
		if (labelKey != null) {
			label =
				EclipseUtil.getResourceString(
					getClassLoader(),
					getCurrentDefinition().getDefaultPropertiesFile(),
					labelKey);
		}
		currVirtNode.setNodeLabel(label);

		nodeMap.put(currVirtNode.getNodeID(), currVirtNode);

	}

	/**
	 * Each element's orderId is its index in the list, counting skipped elements too: for [a, "x",
	 * b] a gets 0 and b gets 2. Map entries are unwrapped to their values, EObjects get new nodes
	 * under parentNode carrying the parent's feature reference, existing EVirtualNodes are
	 * returned as they are without being relinked, and other objects are skipped after a message.
	 */
	protected List<EVirtualNode> makeChildVirtualNodes(
		List objects,
		EVirtualNode parentNode,
		boolean referenceOnly) {

		EStructuralFeature featureReference = null;

		if (parentNode != null) {
			featureReference = parentNode.getFeatureReference();
		}

		List<EVirtualNode> vNodesList = new Vector<EVirtualNode>();
		int orderId = -1;
		Iterator objsIter = objects.iterator();
		while (objsIter.hasNext()) {
			orderId++;
			Object currObj = objsIter.next();
			EVirtualNode currVirtNode = null;
			if (currObj instanceof BasicEMap.Entry) {
				currObj = ((BasicEMap.Entry) currObj).getValue();
			}
			if (currObj instanceof EObject) {
				currVirtNode =
					makeVirtualNode(
						currObj,
						featureReference,
						parentNode,
						orderId,
						referenceOnly);
			} else if (currObj instanceof EVirtualNode) {
				currVirtNode = (EVirtualNode) currObj;
			} else {
				System.out.println("unknown.. ");
			}
			if (currVirtNode != null) {
				vNodesList.add(currVirtNode);
			}
		}
		return vNodesList;
	}

	/**
	 * eObjToNodeMap maps an EObject to its node and nodeMap maps an ID string to its node; both
	 * are filled in setVirtualNodeAttributes and emptied by deleteNode and resetAllNodeMaps.
	 */
	protected Map eObjToNodeMap = new HashMap();
	protected Map nodeMap = new HashMap();

	public EVirtualNode getVirtualNode(EObject forObj) {

		return (EVirtualNode) eObjToNodeMap.get(forObj);
	}

	public EVirtualNode getVirtualNode(String nodeID) {

		return (EVirtualNode) nodeMap.get(nodeID);
	}

	/**
	 * This method is called to get the children 
	 * @param parentElement
	 */

	public List<EVirtualNode> buildChildNodes(EVirtualNode parentElement) {

		// Rebuilds only the direct children of parentElement, clearing its child list first;
		// applicability is tested on the node itself, not on its referenced object. Grandchildren
		// are built by reBuildSubTree.
		if (!isApplicable(parentElement)) {
			return new Vector<EVirtualNode>();
		}
		List toProcessObjects = new Vector();
		EVirtualNode currentParentNode = null;
		List<EVirtualNode> children = new Vector<EVirtualNode>();

		currentParentNode = parentElement;
		Object referencedObj = currentParentNode.getReferencedObject();

		// A folder's referenced list, or a single object wrapped into a one-element list, is
		// expanded item by item.
		if (currentParentNode instanceof EVirtualFolderNode) {
			EVirtualFolderNode folderNode =
				(EVirtualFolderNode) currentParentNode;
			folderNode.getChildren().clear();
			List currRefList = null;
			if (referencedObj instanceof List) {
				currRefList = (List) referencedObj;
			} else {
				currRefList = new Vector();
				currRefList.add(referencedObj);
			}
			List<EVirtualNode> toProcessChildList =
				makeChildVirtualNodes(
					currRefList,
					(EVirtualNode) folderNode,
					false);
			children.addAll(toProcessChildList);
		} else {
			// A plain node is the only entry placed in toProcessObjects, so the loop below
			// processes just this one node.
			EVirtualNode vNode = currentParentNode;
			vNode.getChildren().clear();
			toProcessObjects.add(currentParentNode);
		}
		for (Iterator toProcObjIter = toProcessObjects.iterator();
			toProcObjIter.hasNext();
			) {
			EObject currEObjectToProcess = null;
			EVirtualNode currentVirtualNode = null;
			Object currObjToProcess = toProcObjIter.next();
			if (currObjToProcess instanceof EVirtualNode) {
				currentVirtualNode = (EVirtualNode) currObjToProcess;
				Object currNodeRefObject =
					currentVirtualNode.getReferencedObject();
				if (currNodeRefObject instanceof EObject) {
					currEObjectToProcess = (EObject) currNodeRefObject;
					EClass ec = currEObjectToProcess.eClass();
					EClassToContextDefinition ctxDef =
						ContextMapUtil.getContextDefinitionByEClass(
							getCurrentDefinition(),
							ec);
					// Without a context definition for the EClass the node gets no children.
					List childCtxList =
						ctxDef != null ? ctxDef.getChildContextList() : new Vector();
					// Here orderId is the index of the child context, e.g. contexts [name,
					// columns, key] give a columns folder order 1 and a key child order 2; items
					// expanded from a list instead take their list index.
					int orderId = -1;
					for (Iterator childCtxIter = childCtxList.iterator();
						childCtxIter.hasNext();
						) {
						EVirtualNode currChildNode = null;
						orderId++;
						ChildContext currChildContext =
							(ChildContext) childCtxIter.next();
						String featName = currChildContext.getEFeatureName();
						EStructuralFeature currChildFeat =
							EMFUtil.getFeature(currEObjectToProcess, featName);
						Object currChildValue =
							EMFUtil.getEFeatureValue(
								currEObjectToProcess,
								currChildFeat);
						// Single-valued features yield a node only for a non-null EObject value.
						if (!currChildFeat.isMany()) {
							if (currChildValue != null) {
								if (currChildValue instanceof List) {
									System.err.println(
										"DEV-ASSERT - should not be a list"
											+ currChildValue);
								} else {
									if (currChildValue instanceof EObject) {
										boolean selected = true;
										// Example: with limitLeavesTo set and a list lacking this
										// feature name, the child is kept only if its EClass
										// extends limitLeavesTo.
										if (limitLeavesTo != null) {
											selected = false;
											if (limitSelectedFeaturesTraversalTo
												== null) {
												selected = true;
											} else {
												selected =
													limitSelectedFeaturesTraversalTo
														.contains(featName);
											}
											if (!selected) {
												selected =
													EMFUtil
														.isEClassExtendingOther(
															((EObject) currChildValue)
																.eClass(),
															limitLeavesTo);
											}
										}
										if (selected) {
											if (currChildValue instanceof EObject) {
												// When the child context is by reference,
												// makeVirtualNode returns null and nothing is added.
												currChildNode =
													makeVirtualNode(
														currChildValue,
														currChildFeat,
														currentVirtualNode,
														orderId,
														currChildContext
															.isChildByReference());

												if (currChildNode != null) {
													children.add(
														currChildNode);
												}
											}
										}
									}
								}
							}
						} else {
							if (currChildValue instanceof List) {
								boolean selected = true;
								List currChildRefList =
									(List) currChildValue;
								if (limitSelectedFeaturesTraversalTo != null) {
									if (!limitSelectedFeaturesTraversalTo
										.contains(featName)) {
										selected = false;
									}
								}
								if (selected) {
									// check if automatic create folder is requested
									if (currChildContext.isAddVirtualFolder()) {
										EVirtualFolderNode folderNode = null;
										folderNode =
											new EVirtualFolderNode();
										folderNode.setChildCtx(
											currChildContext);
										folderNode.setContainingEObject(
											currEObjectToProcess);
										setVirtualNodeAttributes(
											folderNode,
											currChildValue,
											currChildFeat,
											currentVirtualNode,
											orderId);
										children.add(folderNode);
									} else {
										// Without a folder, each list item becomes a direct child
										// of the current node.
										List childList =
											makeChildVirtualNodes(
												currChildRefList,
												currentVirtualNode,
												currChildContext
													.isChildByReference());
										children.addAll(childList);
									}
								}
							}
						}
					}
				} else {
					System.err.println("DEV-ASSERT: ");
				}
			} else {
				System.err.println("DEV-ASSERT: ");
			}
		}
		return children;
	}

	/**
	 * Virtual nodes return their stored parent; EObjects are resolved through ContextMapUtil with
	 * the traverser, which therefore has to be set; anything else gives null.
	 */
	public Object getParent(Object element) {

		if (element instanceof EVirtualNode) {
			return ((EVirtualNode) element).getParentNode();
		}
		// else - if object of class - search for actual parent.
		if (!isApplicable(element)) {
			return null;
		}
		if (element instanceof EObject) {
			return ContextMapUtil.getParentRef(getCurrentDefinition(), traverser,
				(EObject) element);
		}
		return null;
	}

	/**
	 * Cached tree, built lazily on the first getTree call.
	 */
	protected Tree tree = null;

	public Tree getTree() {
		return getTree(false);
	}

	public Tree getTree(boolean forceRebuild) {
		// A forced rebuild does not clear the maps or the ID seed, so IDs keep counting upward
		// unless resetAllNodeMaps runs first.
		if (tree == null || forceRebuild) {
			EVirtualNode root = buildTree();
			tree = new Tree(INodeConstants.nodeID,root,INodeConstants.nodeLabel);
		}
		return tree;
	}

	/**
	 * do the refresh and add node methods - can be overwritten 
	 */
	
	public EVirtualNode buildTree() {

		EVirtualNode node = null;
		// Needs currentEObjectRef from initCurrentEObjectRef; the root gets orderId 1 and no
		// parent or feature, and if the root is not applicable the result is null.
		EObject currRoot = currentEObjectRef;
		node = makeVirtualNode(currRoot, null, null, 1, false);
		reBuildSubTree(node);
		return node;
	}

	public void reBuildSubTreeForObject(EObject obj) {

		EVirtualNode node = null;
		// Objects absent from eObjToNodeMap give null, which reBuildSubTree ignores.
		node = (EVirtualNode) eObjToNodeMap.get(obj);
		reBuildSubTree(node);
	}


	/**
	 * @param refObj new object to be added
	 * @param parentNode node to which object is to be added
	 * called, when adding new object to previous parent-node
	 */
	public EVirtualNode addNode(EObject refObj, String currFeatName, EVirtualNode parentNode) {

		// run through all children of parent node - and find an element
		// who wraps the reference object defined by currFeatName
		
		EVirtualNode actualParentNode = parentNode;
		// For a non-folder parent, the new node goes under the child whose referenced object is
		// identical (==) to the value of currFeatName, such as a folder wrapping that list; if
		// none matches, it goes under parentNode itself.
		if (!(parentNode instanceof EVirtualFolderNode)) {
			Object referencedObjectByFeatName = EMFUtil.getEFeatureValue((EObject)parentNode.getReferencedObject(), currFeatName);
			List elements = parentNode.getChildren();
			for (Iterator iterator = elements.iterator(); iterator.hasNext();) {
				EVirtualNode node = (EVirtualNode) iterator.next();
				Object nodeRefObject = node.getReferencedObject();
				if (referencedObjectByFeatName == nodeRefObject) {
					actualParentNode = node;
					break;
				}				
			}
		}
		
		// no appropriate node for adding found -> add to parent node
		if (actualParentNode == null) {
			actualParentNode = parentNode;
		}
		
		EStructuralFeature featureReference = null;
		if (actualParentNode != null) {
			featureReference = actualParentNode.getFeatureReference();
		}

		List currentChildrenList = actualParentNode.getChildren();
		int orderId = 1;
		// The new orderId follows the last child's: a last child with order 4 gives 5, and an
		// empty child list gives 1.
		int idx = currentChildrenList.size();
		if (idx > 0) {
			idx--;
			orderId = ((EVirtualNode)currentChildrenList.get(idx)).getOrderId()+1;
		}
		// make virtual node for new element
		EVirtualNode newNode = makeVirtualNode(refObj, featureReference, actualParentNode, orderId, false);
		// and rebuild tree from new position
		reBuildSubTree(newNode);
		return newNode;
	}

	/**
	 * parentNode must be the node's actual parent; children are removed first, depth-first, then
	 * the node leaves its parent's list and both maps.
	 */
	public void deleteNode(EVirtualNode parentNode, EVirtualNode node) {
		//remove node and its children from tree
		List<EVirtualNode> children = node.getChildren();
		if (children.size()>0) {
			// The children are copied to an array because the recursive calls remove entries from
			// this same list while it is being walked.
			EVirtualNode[] childrenArr = new EVirtualNode[children.size()];
			children.toArray(childrenArr);
			for (int i = 0; i < childrenArr.length; i++) {
				EVirtualNode element = childrenArr[i];
				deleteNode(node, element); 
			}
		}
		Object refObj = node.getReferencedObject();
		// remove from parent
		parentNode.childNodes.remove(node);
		// remove from all maps
		nodeMap.remove(node.getNodeID());
		eObjToNodeMap.remove(refObj);		
	}
	
	
	public void updateNode(){
		//TODO not implemented yet
	}
	
	/**
	 * rebuilds the child nodes of the given node recursively
	 * @param node
	 */
	public void reBuildSubTree(EVirtualNode node) {

		// Ignores null; each level is cleared and rebuilt by buildChildNodes before its children
		// are recursed into.
		if (node != null) {
			List<EVirtualNode> currentChildren = buildChildNodes(node);
			for (Iterator childrenIterator = currentChildren.iterator();
				childrenIterator.hasNext();
				) {
				EVirtualNode currChild = (EVirtualNode)childrenIterator.next();
				reBuildSubTree(currChild);
			}
		}
	}

	public EObject getCurrentEObjectRef() {

		return currentEObjectRef;
	}

	public void setCurrentEObjectRef(EObject eObjRef) {

		currentEObjectRef = eObjRef;
	}

	public EClassToContextDefinition getContextDefinition(EObject currEObjRef) {

		// Returns null when the definition has no entry for the object's EClass.
		EClass ec = currEObjRef.eClass();
		EClassToContextDefinition ctxDef =
			ContextMapUtil.getContextDefinitionByEClass(
				getCurrentDefinition(),
				ec);
		return ctxDef;
	}

	/**
	 * Must set currentEObjectRef; initContext calls it once the definition is loaded.
	 */
	public abstract void initCurrentEObjectRef();

	protected EObject currentEObjectRef = null;

	/**
	 * @param currentDefinition The currentDefinition to set.
	 */
	public void setCurrentDefinition(SerializationDefinition currentDefinition) {
		this.currentDefinition = currentDefinition;
	}
	/**
	 * returns the class of this instance, used to get access to the
	 * resource bundle for node labels
	 */
	public Class getClassLoader() {
		// Returns the runtime class of this provider, which setVirtualNodeAttributes passes to
		// EclipseUtil to find label resources.
		return this.getClass();
	}
	
	/**
	 * remove all entries from node maps.
	 */
	public void resetAllNodeMaps(){
		// The cached tree is kept; IDs start again from "0" on the next build.
		eObjToNodeMap.clear();
		nodeMap.clear();
		nodeIDSeed = 0;
	}
	
	
}
