/*
 * Builds an XML description of a tree whose top-level items are EVirtualNode objects, along with a
 * list of name/value parameters. The tree is filled by the root-node constructor or by initTree,
 * and toXML then reads that state. A tree made with the no-argument constructor has null items and
 * params until initTree or the setters are called, so toXML would fail before then.
 */
package com.ibm.datatools.dwe.emf.node;

import com.ibm.datatools.dwe.emf.commontypes.SParameter;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class Tree {

	protected String nodeIdentifierAttribute = "nodeID";
	protected String nodeLabelAttribute = "nodeLabel";
	protected String treeDisplayString = "Tree";
	protected List<SParameter> params = null;

	/**
	 * Raw list whose elements toXML and getAllDescendants cast to EVirtualNode, so it must hold
	 * only those.
	 */
	protected List items = null;

	protected String testPropertyName = null;

	public Tree() {
	}

	// ---------------------------------------
	// Constructors
	// ---------------------------------------
	public Tree(String nodeIdentifierAttribute, EVirtualNode root, String nodeLabelAttribute) {

		// The root itself does not become an item: its children become the top-level items, and
		// its label becomes the display string.
		Vector rootsOfTree = new Vector();
		rootsOfTree.addAll(root.getChildren());
		this.initTree(root.getNodeLabel(), nodeIdentifierAttribute, rootsOfTree, nodeLabelAttribute);

	}

	// ---------------------------------------
	// Methods
	// ---------------------------------------

	public String retrieveTreeDisplayString() {
		return this.treeDisplayString;
	}

	public void initTree(String displayString, String nodeIdentifierAttribute, List items, String nodeLabelAttribute) {
		this.nodeIdentifierAttribute = nodeIdentifierAttribute;
		this.items = items;
		this.nodeLabelAttribute = nodeLabelAttribute;
		this.treeDisplayString = displayString;
		// Any parameters set earlier through setParams are discarded, so call setParams after
		// initTree.
		this.params = new Vector<SParameter>();

	}

	/**
	 * @return Returns the nodeLabelAttribute.
	 */
	public String getLabel() {
		return this.nodeLabelAttribute;
	}

	/**
	 * @param label
	 *            The nodeLabelAttribute to set.
	 */
	public void setLabel(String label) {
		this.nodeLabelAttribute = label;
	}

	/**
	 * @return Returns the nodeIdentifierAttribute.
	 */
	public String getIdentifier() {
		return nodeIdentifierAttribute;
	}

	/**
	 * @param identifier
	 *            The nodeIdentifierAttribute to set.
	 */
	public void setIdentifier(String identifier) {
		this.nodeIdentifierAttribute = identifier;
	}

	/**
	 * @return Returns the items.
	 */
	public List getItems() {
		return items;
	}

	/**
	 * @param items
	 *            The items to set.
	 */
	public void setItems(List items) {
		this.items = items;
	}

	public String toXML() {
		StringBuffer sb = new StringBuffer();

		sb.append("<treeData>");
		sb.append("\n");

		// Parameters are written first, each as a separate param element, ahead of the node
		// hierarchy.
		Iterator iterator = params.iterator();

		while (iterator.hasNext()) {
			SParameter param = (SParameter) iterator.next();

			String paramStr = new StringBuilder("<param name=\"").append(param.getName()).append("\" value=\"")
					.append(param.getValue_2()).append("\"/>").toString();

			sb.append(paramStr);
			sb.append("\n");
		}

		// A synthetic root element with nodeID 0, labelled with the display string, wraps every
		// item's XML.
		sb.append(new StringBuilder("<node nodeLabel=\"").append(treeDisplayString).append("\"")
				.append(" nodeType=\"treeRoot\"").append(" nodeID=\"0\"").append(">").toString());

		sb.append("\n");

		Iterator iter = this.items.iterator();

		while (iter.hasNext()) {
			EVirtualNode element = (EVirtualNode) iter.next();
			// When a test property name is set, each item has the filter applied just before it is
			// serialised.
			if (this.testPropertyName != null) {
				element.applyFilter(this.testPropertyName);
			}
			String xmlRep = element.toXML();


			sb.append(xmlRep);
			sb.append("\n");
		}
		sb.append("</node>");
		sb.append("\n");
		sb.append("</treeData>");

		return sb.toString();
	}

	public List<EVirtualNode> getAllDescendants() {

		// Order is depth-first by item: for items [A, B], the result is A, then A's descendants as
		// A returns them, then B and its descendants.
		List children = new Vector<EVirtualNode>();

		Iterator iter = this.items.iterator();

		while (iter.hasNext()) {
			EVirtualNode childNode = (EVirtualNode) iter.next();
			children.add(childNode);
			List grandChildren = childNode.getAllDescendants();
			children.addAll(grandChildren);
		}

		return children;
	}

	public List<SParameter> getParams() {
		return params;
	}

	public void setParams(List<SParameter> params) {
		this.params = params;
	}

	public void setTestPropertyName(String propName) {
		this.testPropertyName = propName;
	}

}
