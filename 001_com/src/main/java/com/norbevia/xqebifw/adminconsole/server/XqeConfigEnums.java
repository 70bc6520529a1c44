/*
 * Collects the enumeration choices that one XML node lists as XQEConfigEnum child elements, for
 * callers to read through getEnums.
 */
package com.norbevia.xqebifw.adminconsole.server;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XqeConfigEnums {
	XqeConfigEnums() {
	}
	private List<XqeConfigEnum> mEnums = new ArrayList<XqeConfigEnum>();
	public List<XqeConfigEnum> getEnums() {
		return mEnums;

	}

	/**
	 * Text nodes and other element names are skipped. Each match needs name, displayName and value
	 * attributes, because a missing one makes getNamedItem return null and the call throw.
	 * Repeated calls append to the same list.
	 */
	public void readEnums(Node node) {
		NodeList enums = node.getChildNodes();
		for (int i = 0, size = enums.getLength(); i < size; i++) {
			Node childNode = enums.item(i);
			if (Node.ELEMENT_NODE != childNode.getNodeType())
				continue;
			if (!"XQEConfigEnum".equals(childNode.getNodeName()))
				continue;
			NamedNodeMap attributes = childNode.getAttributes();
			String name = attributes.getNamedItem("name").getNodeValue();
			String displayName = attributes.getNamedItem("displayName").getNodeValue();
			String value = attributes.getNamedItem("value").getNodeValue();
			XqeConfigEnum configEnum = new XqeConfigEnum(name,displayName, value);
			mEnums.add(configEnum);
		}
	}
}
