package com.norbevia.cubics.providers.cubingservices.model;

import org.dom4j.Element;

/**
 * One virtual cube of the model (a VirtualDatasource element of the virtual cube models): its name
 * and the XML element that defines it, which the provider hands on as text.
 */
public class CSMetaVirtualCube extends CSMetaObject {
	private String name = null;
	private Element xmlElement;

	/**
	 * Neither argument is checked, so either may be null. The name is kept apart from the element,
	 * and setName never changes the element.
	 */
	public CSMetaVirtualCube(String vcName, Element xml) {
		name = vcName;
		xmlElement = xml;
	}

	public String getName() {
		return name;
	}

	public void setName(String vcName) {
		name = vcName;
	}

	public Element getXmlElement() {
		return xmlElement;
	}

	public void setXmlElement(Element vcXmlElement) {
		this.xmlElement = vcXmlElement;
	}
}
