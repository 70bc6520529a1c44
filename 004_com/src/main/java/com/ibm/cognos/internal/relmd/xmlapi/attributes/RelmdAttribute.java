package com.ibm.cognos.internal.relmd.xmlapi.attributes;

import com.ibm.cognos.internal.relmd.xmlapi.XmlAttribute;
import com.ibm.cognos.internal.relmd.xmlapi.XmlWriter;

import java.io.IOException;
import java.io.Writer;

/**
 * A name and value pair; written unqualified, since readers take unprefixed attributes as the
 * element's own.
 */
public class RelmdAttribute implements XmlAttribute
{
	private final String m_name;
	private String m_value;

	public RelmdAttribute(String name, String value)
	{
		m_name = name;
		m_value = value;
	}

	public String getName()
	{
		return m_name;
	}

	public String getValue()
	{
		return m_value;
	}

	public void setValue(String value)
	{
		m_value = value;
	}

	/**
	 * A null value writes an empty one.
	 */
	public void write(Writer writer, String nsPrefix) throws IOException
	{
		// nsPrefix is ignored and the name is written as it is, so it must already be a legal XML
		// name.
		writer.write(m_name);
		writer.write("=\"");
		writer.write(m_value == null ? "" : XmlWriter.escape(m_value));
		writer.write('"');
	}

	public String toString()
	{
		// Unlike write, this does not escape the value, and a null value shows as null.
		return m_name + "=\"" + m_value + "\"";
	}
}
