/*
 * Wraps a DOM node list, read by index from 0 to getLength() - 1, each item wrapped anew.
 */
package com.norbevia.xqe.runtree.olap.mdx.platform.xml;

public class NodeList {

	org.w3c.dom.NodeList nodeList;
	
	public NodeList(org.w3c.dom.NodeList nodeList) {
		this.nodeList = nodeList;
	}
	
	public int getLength() {
		return nodeList.getLength();
	}

	public Node item(int i) {
		return new Node(nodeList.item(i));
	}
}
