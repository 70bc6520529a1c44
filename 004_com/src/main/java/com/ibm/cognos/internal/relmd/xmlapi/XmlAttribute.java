package com.ibm.cognos.internal.relmd.xmlapi;

import java.io.IOException;
import java.io.Writer;

/**
 * One named attribute of an XML API element, independent of the XML library that reads or writes it.
 */
public interface XmlAttribute
{
	public String getName();

	public String getValue();

	public void setValue(String value);

	/**
	 * Writes the attribute as it appears inside a start tag (name="value"), without a leading space.
	 */
	public void write(Writer writer, String nsPrefix) throws IOException;
}
