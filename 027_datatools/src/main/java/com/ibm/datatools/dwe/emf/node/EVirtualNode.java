/*
 * Tree node wrapping a referenced object, an EObject or, for folder nodes, a list, together with
 * an ID, type, label, order, parent link and child list. ContentProvider fills these fields
 * through the protected accessors. toXML writes the node and its whole subtree as nested elements
 * using the names in INodeConstants.
 */
package com.ibm.datatools.dwe.emf.node;

import com.ibm.datatools.dwe.emf.util.EMFUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public class EVirtualNode implements IXMLRepresentation {
	
	protected String nodeID = null;
	protected String nodeType = null;
	protected String nodeLabel = null;
	protected String nodeDescription = null;
	protected String nodeImage = null;
	protected EVirtualNode parentNode = null;
	protected EStructuralFeature featureReference = null;
	/**
	 * Stays -1 until setOrderId is called.
	 */
	protected int orderId = -1;

	
	public String getNodeID() {
		return nodeID;
	}
	public void setNodeID(String nodeID) {
		this.nodeID = nodeID;
	}
	public int getOrderId() {
		return orderId;
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}


	public String getNodeDescription() {
		return nodeDescription;
	}
	public void setNodeDescription(String nodeDescription) {
		this.nodeDescription = nodeDescription;
	}

	public String getNodeImage() {
		return nodeImage;
	}

	public void setNodeImage(String nodeImage) {
		this.nodeImage = nodeImage;
	}

	public String getNodeLabel() {
		return nodeLabel;
	}
	public void setNodeLabel(String nodeLabel) {
		this.nodeLabel = nodeLabel;
	}
	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}
	protected EStructuralFeature getFeatureReference() {
		return featureReference;
	}
	protected void setFeatureReference(EStructuralFeature featureReference) {
		this.featureReference = featureReference;
	}
	protected EVirtualNode getParentNode() {
		return parentNode;
	}
	protected void setParentNode(EVirtualNode parentNode) {
		this.parentNode = parentNode;
	}
	/**
	 * type of contained ref is depending on type of virt. node
	 * if plain virt. node - contained ref should be eobject
	 * if folder virt. node - contained ref may be a list
	 * @return The referencedObject
	 */
	protected Object getReferencedObject() {
		return referencedObject;
	}
	protected void setReferencedObject(Object referencedObject) {
		this.referencedObject = referencedObject;
	}
	/**
	 * retrieval method for referenced eobject
	 * returns null if no eobject is assigned
	 * @return The referencedObject, cast to EObject
	 */
	public EObject retrieveCtxEObject() {
		
		// Returns null for folder nodes, whose reference is a list.
		if (referencedObject instanceof EObject) {
			return (EObject)(referencedObject);
		}
		return null;
	}
	
	
	/**
	 * returns the wrapped object, whether it is an eobject or not
	 * @return The referencedObject, cast to Object
	 */
	public Object retrieveReferencedObject() {
		return referencedObject;
	}

	protected Object referencedObject = null;

	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(nodeLabel + ": "+ nodeType);
		return buf.toString();
	}

	/**
	 * Live list returned by getChildren; ContentProvider adds to and removes from it directly.
	 */
	protected List childNodes = new Vector(); 

	public List getChildren() {
		return childNodes;
	}


	/**
	 * Feature name written as an extra attribute; null means no extra attribute.
	 */
	protected String testPropertyName = null;

	protected void applyFilter(String propName) {
		testPropertyName = propName;
	}
	
	/**
	 * Example output: <node nodeLabel="T1" nodeType="Table" nodeID="0" orderID="1">, then each
	 * child on a new line indented three spaces, then the closing tag and a newline.
	 */
	public String toXML() {
		StringBuffer sb = new StringBuffer();
		//open tag
		sb.append("<"+INodeConstants.NODE_TAG + " ");
		//open attribs
		// nodeLabel
		sb.append(
			INodeConstants.nodeLabel+"="
			+INodeConstants.QUOTE+ nodeLabel + INodeConstants.QUOTE);
		sb.append(" ");
			// type
		sb.append(
			INodeConstants.nodeType+"="
			+INodeConstants.QUOTE+ nodeType + INodeConstants.QUOTE);
		sb.append(" ");
			// nodeID
		sb.append(
			INodeConstants.nodeID+"="
			+INodeConstants.QUOTE+ nodeID + INodeConstants.QUOTE);
		sb.append(" ");
			// orderID
		sb.append(
			INodeConstants.orderID+"="
			+INodeConstants.QUOTE+ orderId + INodeConstants.QUOTE);
		if (testPropertyName != null){
			Object refObj = getReferencedObject();
			if (refObj instanceof EObject ) {
				// The feature value is cast to Boolean and written as true or false; only EObject
				// references get the attribute.
				Object value = EMFUtil.getEFeatureValue((EObject)refObj, testPropertyName);
				String paramStr = " " + testPropertyName 
						+ "=" +INodeConstants.QUOTE
						+ ((Boolean)value).toString() 
						+ INodeConstants.QUOTE;
				sb.append(paramStr);
			}
		}
		//close attribs
		sb.append(">");
		//add sub-nodes (recursive call)
		//insert sub nodes
		List children = getChildren();
		for (Iterator iter = children.iterator(); iter.hasNext();) {
			EVirtualNode child = (EVirtualNode) iter.next();
			// The filter is stored on each child before it serialises, so every node in the
			// subtree writes the same attribute.
			if (testPropertyName != null) {
				child.applyFilter(testPropertyName);
			}
			String childXMLStr = child.toXML();
			sb.append(INodeConstants.NEWLINE);
			sb.append("   ");
			sb.append(childXMLStr);
		}
		//close tag
		sb.append("</"+INodeConstants.NODE_TAG+">");
		sb.append(INodeConstants.NEWLINE);
		return sb.toString();
	}
	
	/**
	 * Pre-order: each child is followed by all of its own descendants, read from an array copy of
	 * the child list.
	 */
	public List<EVirtualNode> getAllDescendants(){
		List<EVirtualNode> descendants = new Vector();
		List<EVirtualNode> children = getChildren();
		EVirtualNode[] childrenArray = new EVirtualNode[children.size()];
		children.toArray(childrenArray);
		for (int i = 0; i < childrenArray.length; i++) {
			EVirtualNode child = childrenArray[i];
			descendants.add(child);
			List<EVirtualNode> grandChildList = child.getAllDescendants();
			descendants.addAll(grandChildList);
		}
		return descendants;
	}


}
