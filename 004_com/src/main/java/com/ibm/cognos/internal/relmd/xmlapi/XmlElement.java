package com.ibm.cognos.internal.relmd.xmlapi;

import java.util.Collection;

/**
 * An element of the Relational Metadata XML API: a tag name, attributes and child elements.
 * XmlWriter serialises it; an element that is also a TextValueElement carries text content.
 */
public interface XmlElement
{
	public String getTagName();

	public void add(XmlAttribute attribute);

	public Collection<? extends XmlAttribute> attributes();

	public XmlAttribute getAttribute(String name);

	/**
	 * @return the child elements in document order; null is read as no children
	 */
	public Collection<? extends XmlElement> childElements();
}
