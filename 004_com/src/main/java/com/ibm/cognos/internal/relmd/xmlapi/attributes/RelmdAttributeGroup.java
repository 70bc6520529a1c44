/*
 * Holds an element's XML attributes in an insertion-ordered map keyed by local name and writes
 * them back out. The SAX constructor keeps only attributes that carry the given prefix, or no
 * prefix when isDefaultNs is set. Lookups, counts, add and write all share that one map.
 */
package com.ibm.cognos.internal.relmd.xmlapi.attributes;

import com.ibm.cognos.internal.relmd.xmlapi.XmlAttribute;
import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.xml.sax.Attributes;

public class RelmdAttributeGroup implements XmlAttributeGroup 
{
	/**
	 * A put on an existing key replaces the value without moving it, so a repeated name keeps its
	 * first position in the output.
	 */
	private LinkedHashMap<String, XmlAttribute> m_attributes = new LinkedHashMap<String, XmlAttribute>();
		
	private static final char COLON_CHARACTER = ':';
    public static final String TRUE = "true";    
    public static final String FALSE = "false";
    
    protected static final String TRUE_1 = "1";
    protected static final String TRUE_Y = "Y";
    
	public RelmdAttributeGroup()
	{
	}
	
	public RelmdAttributeGroup(Attributes attributes, String nsPrefix, boolean isDefaultNs)
	{
		// Example: nsPrefix "relmd" gives "relmd:", so "relmd:name" is stored as "name". With
		// isDefaultNs true, an unprefixed "name" is kept as is. "xsi:type" matches neither branch
		// and is dropped.
		String searchPrefix = nsPrefix + COLON_CHARACTER;
		m_attributes = new LinkedHashMap<String, XmlAttribute>();
        for( int i = 0; i < attributes.getLength(); i++ ) {
            String localName = null;
            final String qName = attributes.getQName( i );
            if( qName.startsWith( searchPrefix ) ) {
                localName = qName.substring( searchPrefix.length() );
            }
            else if( isDefaultNs && qName.indexOf( COLON_CHARACTER ) < 0 ) {
                localName = qName;
            }

            if( localName != null ) {
                final String value = attributes.getValue( i );

                // If "relmd:id" and "id" both appear, both map to "id", and the later value wins.
                m_attributes.put( localName, new RelmdAttribute( localName, value ) );
            }
        }
	}
	

	public XmlAttribute getAttribute(String name)
	{
		return m_attributes.get(name);
	}
	
	public Collection<? extends XmlAttribute> attributes() 	
	{
		return m_attributes.values();
	}

	final public String toString()
	{
		StringWriter writer = new StringWriter();
		try 
		{
			write(writer, null);
		} 
		catch (IOException e) 
		{
			throw new RuntimeException(e);
		}
		String newString = new String(writer.getBuffer());
		return newString;
	}
	
	
	
	public void write(Writer m_writer, String nsPrefix) 
		throws IOException
	{		
		Iterator<XmlAttribute> m_attributesIter = m_attributes.values().iterator();
		while(m_attributesIter.hasNext())
		{
			// Each attribute is preceded by one space, so the output is empty when there are no
			// attributes.
			m_writer.write(" ");
			m_attributesIter.next().write(m_writer, nsPrefix);			
		}
	}
	
	
	public int attributeCount()
	{
		return m_attributes.size();
	}
	
	public String attributeValue(String attributeName)
	{
		XmlAttribute attribute = getAttribute(attributeName);
		return (attribute == null) ? null : attribute.getValue();
	}


	public void add(XmlAttribute attribute) 
	{
		m_attributes.put(attribute.getName(), attribute);
	}


}
