package com.ibm.cognos.internal.relmd.xmlapi;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

/**
 * The attributes of one element, keyed by local name.
 */
public interface XmlAttributeGroup
{
	/**
	 * @return the attribute of that name, or null when the element has none
	 */
	public XmlAttribute getAttribute(String name);

	/**
	 * Since keys are local names, the group holds at most one attribute per local name, whatever
	 * the prefixes.
	 */
	public Collection<? extends XmlAttribute> attributes();

	/**
	 * @return the value of the attribute of that name, or null when the element has none
	 */
	public String attributeValue(String attributeName);

	public int attributeCount();

	public void add(XmlAttribute attribute);

	/**
	 * Writes every attribute, each preceded by a space, as they appear inside a start tag.
	 */
	public void write(Writer writer, String nsPrefix) throws IOException;
}
