/*
 * Wraps a DOM attribute map so callers read attributes by index, each returned as a new Node.
 */
package com.norbevia.xqe.runtree.olap.mdx.platform.xml;

public class NamedNodeMap {
	
	org.w3c.dom.NamedNodeMap namedNodeMap;
	
	public NamedNodeMap(org.w3c.dom.NamedNodeMap namedNodeMap) {
		this.namedNodeMap = namedNodeMap;
	}
	
	public int getLength() {
		return namedNodeMap.getLength();
	}

	public Node item(int i) {
		return new Node(namedNodeMap.item(i));
	}
}
