package com.norbevia.xqe.runtree.olap.mdx.platform.xml;

public class Node {

	org.w3c.dom.Node node;
	
	public Node(org.w3c.dom.Node node) {
		this.node = node;
	}

	/**
	 * Returns null when there is no child, so callers can test the result directly.
	 */
	public Node getFirstChild() {
		org.w3c.dom.Node childNode = node.getFirstChild();
		if (childNode != null) {
			return new Node(childNode);
		}
		return null;
	}

	public NodeList getChildNodes() {
		return new NodeList(node.getChildNodes());
	}

	public String getNodeName() {
		return node.getNodeName();
	}

	public String getNodeValue() {
		return node.getNodeValue();
	}

	/**
	 * Always returns a wrapper, which holds null for a node without a parent.
	 */
	public Node getParentNode() {
		return new Node(node.getParentNode());
	}

	/**
	 * Non-element nodes have no attributes, which gives a map wrapper holding null.
	 */
	public NamedNodeMap getAttributes() {
		return new NamedNodeMap(node.getAttributes());
	}

	/**
	 * The value of the named attribute of an element, or null when it has none.
	 */
	public String getAttribute(String name) {
		if (node instanceof org.w3c.dom.Element && ((org.w3c.dom.Element) node).hasAttribute(name)) {
			return ((org.w3c.dom.Element) node).getAttribute(name);
		}
		return null;
	}

	/**
	 * True when the given node is an ancestor of this one. Wrappers are compared by the DOM node
	 * they hold, since a new wrapper is made on each navigation.
	 */
	public boolean isAParent(Node parent) {
		for (org.w3c.dom.Node n = node.getParentNode(); n != null; n = n.getParentNode()) {
			if (n == parent.node) {
				return true;
			}
		}
		return false;
	}
}
