/*
 * Represents one XML element as a tag name plus an attribute group. The element can be built
 * directly, from a bare name with an empty RelmdAttributeGroup, or copied from a dom4j element.
 * Every attribute read and write is delegated to the group. toString serializes the element
 * through XmlWriter under the "relmd" prefix.
 */
package com.ibm.cognos.internal.relmd.xmlapi.attributes;

import com.ibm.cognos.internal.relmd.xmlapi.XmlAttribute;
import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElement;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElementHandler;
import com.ibm.cognos.internal.relmd.xmlapi.XmlWriter;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class RelmdElement implements XmlElement 
{
	private static final long serialVersionUID = 1L;
	
    /**
     * This is a static string set to use ":" - some elements need access to this as a String (not as a Char)
     */
    private static final String XMLSEPARATOR_COLON = ":";
	
	XmlElementHandler m_childElementHandler = null;
	
	String m_text;
	public String m_tagName;
	
	public RelmdElement(String elemName, XmlAttributeGroup attributeGroup) 
	{
		m_tagName = elemName;
		// The group is held by reference, so changes made here and through the caller's reference
		// affect the same attributes.
		m_attributes = attributeGroup;
	}
	
	public RelmdElement(Element sourceElement)
	{
		// The empty group is created first so the loop can add to it. Each copied name keeps only
		// the text after its first colon, so "relmd:id" becomes "id". A name that starts with a
		// colon is kept whole, because colonPos must be above 0.
		this(sourceElement.getName());
		Iterator<Attribute> attributeIter = sourceElement.attributeIterator();
		while(attributeIter.hasNext())
		{
			Attribute attribute = attributeIter.next();	
            String qName = attribute.getName();
            int colonPos = qName.indexOf(XMLSEPARATOR_COLON);
            if(colonPos > 0)
            	qName = qName.substring(colonPos+1);
			addAttribute(qName, attribute.getValue());
		}
	}
	
	public RelmdElement(String elemName)
	{
		this(elemName, new RelmdAttributeGroup());
	}

	public final String getTagName() {
		return m_tagName;
	}

	private XmlAttributeGroup m_attributes;
	
	public Collection<? extends XmlAttribute> attributes() 
	{
		return m_attributes.attributes();
	}

	public XmlAttribute getAttribute(String name) 
	{
		return m_attributes.getAttribute(name);
	}

	public XmlElement asXml() {
		return this;
	}

	public Collection<? extends XmlElement> childElements() 
	{
		// Returns a new empty list on each call, so anything added to it is not kept.
		return new ArrayList<XmlElement>();
	}

	final public String toString()
	{
		String returnValue = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try 
		{
			String m_reldNamespacePrefix = "relmd";
			XmlWriter writer = new XmlWriter(m_reldNamespacePrefix,"http://localhost/norbevia8/relmd", "relmdApi.xsd");
			Writer m_writer = new BufferedWriter( new OutputStreamWriter(baos, "UTF-8"));		
			writer.writeElem(this, m_writer, m_reldNamespacePrefix);

			// The writer is flushed before the bytes are read so its buffered text reaches baos.
			// On IOException the result falls back to Object's class@hash form.
			m_writer.flush();
			m_writer.close();
			baos.flush();
			baos.close();
			returnValue = baos.toString("UTF-8");					
		} 
		catch (IOException e) 
		{
			returnValue = super.toString();
		}		
		return returnValue;
	}

	public void add(XmlAttribute attribute) 
	{
		m_attributes.add(attribute);
	}

	public String attributeValue(String name) 
	{
		XmlAttribute attribute = getAttribute(name);
		return (attribute == null) ? null : attribute.getValue();
	}

	public void addAttribute(String name, String value) 
	{
		RelmdAttribute attribute = new RelmdAttribute(name, value);
		m_attributes.add(attribute);
	}

	public void addOptionalAttribute(String name, String value) 
	{
		// Null and empty values add nothing, but a value made only of spaces is still added.
		if(value != null && value.length() > 0)
			addAttribute(name, value);
	}
	
}
