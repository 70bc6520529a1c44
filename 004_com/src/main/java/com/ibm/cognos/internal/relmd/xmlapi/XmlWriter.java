package com.ibm.cognos.internal.relmd.xmlapi;

import com.ibm.cognos.relmd.xmlapi.ApiSpecification;
import com.ibm.cognos.relmd.xmlapi.TextValueElement;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collection;

/**
 * Serialises XmlElement trees as UTF-8 XML, every element under one namespace prefix.
 */
public class XmlWriter
{
	private static final String XSI_NSURI = "http://www.w3.org/2001/XMLSchema-instance";
	/**
	 * Used both for the stream encoding and in the XML declaration, so the two always agree.
	 */
	private static final String ENCODING = "UTF-8";

	private final String m_nsPrefix;
	private final String m_schemaFileName;
	private final String m_schemaLocation;

	/**
	 * @param nsPrefix prefix of every element written, bound to the relmd namespace on the root
	 * @param schemaFileName file name of the schema named in xsi:schemaLocation
	 * @param schemaLocation folder or URL of the schema; null names the file alone
	 */
	public XmlWriter(String nsPrefix, String schemaFileName, String schemaLocation)
	{
		m_nsPrefix = nsPrefix;
		m_schemaFileName = schemaFileName;
		m_schemaLocation = schemaLocation;
	}

	/**
	 * Writes a whole document with root as its root element; the stream is flushed, not closed.
	 */
	public void writeDoc(XmlElement root, OutputStream os) throws IOException
	{
		// The writer is flushed, not closed, so closing os stays with the caller.
		Writer writer = new BufferedWriter(new OutputStreamWriter(os, ENCODING));
		writer.write("<?xml version=\"1.0\" encoding=\"" + ENCODING + "\"?>\n");
		writeElem(root, writer, m_nsPrefix, true);
		writer.flush();
	}

	/**
	 * Writes one element and its descendants, without XML declaration or namespace declarations;
	 * the stream is flushed, not closed.
	 */
	public void writeElem(XmlElement elem, OutputStream os, String nsPrefix) throws IOException
	{
		Writer writer = new BufferedWriter(new OutputStreamWriter(os, ENCODING));
		writeElem(elem, writer, nsPrefix);
		writer.flush();
	}

	public void writeElem(XmlElement elem, Writer writer, String nsPrefix) throws IOException
	{
		writeElem(elem, writer, nsPrefix, false);
	}

	private void writeElem(XmlElement elem, Writer writer, String nsPrefix, boolean isRoot) throws IOException
	{
		String qName = qualifiedName(elem.getTagName(), nsPrefix);
		writer.write('<');
		writer.write(qName);
		if (isRoot)
		{
			// A null or empty prefix binds the default namespace as xmlns="..."; a prefix r gives
			// xmlns:r="...".
			String xmlnsName = (nsPrefix == null || nsPrefix.length() == 0) ? "xmlns" : "xmlns:" + nsPrefix;
			writer.write(" " + xmlnsName + "=\"" + ApiSpecification.RELMD_NSURI + "\"");
			writer.write(" xmlns:xsi=\"" + XSI_NSURI + "\"");
			// Escaped because the path is written inside a double-quoted attribute value.
			writer.write(" xsi:schemaLocation=\"" + escape(ApiSpecification.RELMD_NSURI + " " + schemaPath()) + "\"");
		}
		Collection<? extends XmlAttribute> attributes = elem.attributes();
		if (attributes != null)
		{
			for (XmlAttribute attribute : attributes)
			{
				writer.write(' ');
				attribute.write(writer, nsPrefix);
			}
		}
		// Only a TextValueElement carries text; any other element has children or nothing.
		String text = (elem instanceof TextValueElement) ? ((TextValueElement) elem).value() : null;
		Collection<? extends XmlElement> children = elem.childElements();
		boolean hasChildren = children != null && !children.isEmpty();
		// An empty string counts as no text, so an element with text "" and no children is written
		// as <r:x/>.
		if (!hasChildren && (text == null || text.length() == 0))
		{
			writer.write("/>");
			return;
		}
		writer.write('>');
		// Text goes before the children, so in mixed content the text always comes first.
		if (text != null)
			writer.write(escape(text));
		if (hasChildren)
		{
			for (XmlElement child : children)
			{
				// Null entries in the child collection are skipped.
				if (child != null)
					writeElem(child, writer, nsPrefix, false);
			}
		}
		writer.write("</");
		writer.write(qName);
		writer.write('>');
	}

	/**
	 * With file a.xsd, a null location gives a.xsd, dir/ gives dir/a.xsd, s/x gives s/x/a.xsd, and
	 * dir/a.xsd stays as it is.
	 */
	private String schemaPath()
	{
		if (m_schemaLocation == null || m_schemaLocation.length() == 0)
			return m_schemaFileName;
		if (m_schemaLocation.endsWith(m_schemaFileName))
			return m_schemaLocation;
		return m_schemaLocation.endsWith("/") ? m_schemaLocation + m_schemaFileName : m_schemaLocation + "/" + m_schemaFileName;
	}

	/**
	 * A null or empty prefix leaves the name bare, matching the default namespace declared on the
	 * root.
	 */
	private static String qualifiedName(String name, String nsPrefix)
	{
		return (nsPrefix == null || nsPrefix.length() == 0) ? name : nsPrefix + ":" + name;
	}

	/**
	 * Escapes markup characters for element text and attribute values.
	 */
	public static String escape(String value)
	{
		// value must not be null. The quote is escaped because values are written in double
		// quotes. CR, LF and tab become character references so a reader's whitespace
		// normalisation keeps them; for example a<tab>b becomes a&#9;b.
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\r': sb.append("&#13;"); break;
				case '\n': sb.append("&#10;"); break;
				case '\t': sb.append("&#9;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
