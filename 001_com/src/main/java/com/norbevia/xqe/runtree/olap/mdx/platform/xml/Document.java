/*
 * Wraps a W3C DOM document, handing results back as this package's Node and NodeList, with a fresh
 * wrapper per call.
 */
package com.norbevia.xqe.runtree.olap.mdx.platform.xml;

public class Document {

	private org.w3c.dom.Document document;
	
	public Document(org.w3c.dom.Document doc) {
		document = doc;
	}
	
	/**
	 * Wraps even a null first child, so callers get a Node holding null.
	 */
	public Node getFirstChild() {
		return new Node(document.getFirstChild());
	}

	public NodeList getElementsByTagName(String tagName) {
		return new NodeList(document.getElementsByTagName(tagName));
	}
	
	public NodeList getElementsByTagNameNS(String namespaceURI, String tagName) {
		return new NodeList(document.getElementsByTagNameNS(namespaceURI, tagName));
	}
}
