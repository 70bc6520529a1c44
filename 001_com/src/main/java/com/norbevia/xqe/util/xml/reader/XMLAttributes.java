/*
 * Takes a snapshot of the attributes of the element an XMLStreamReader is positioned on, so they
 * stay readable after the reader moves on. initialize copies each attribute's qualified name,
 * type, specified flag and value into an array of immutable Entry objects, and the public getters
 * read that array by index. initialize must run before any getter, since the array is null until
 * then.
 */
package com.norbevia.xqe.util.xml.reader;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public final class XMLAttributes 
{
	private Entry[] entries = null;
	
	/**
	 * Package-private, so instances are created and filled by code in this package.
	 */
	XMLAttributes() 
	{		
	}
	
	void initialize(XMLStreamReader reader) throws XMLStreamException {
		// Throws XMLStreamException unless the reader is at a START_ELEMENT, so attributes are
		// never read from another event.
		reader.require( XMLStreamReader.START_ELEMENT, null, null);
		
		final int attributeCount = reader.getAttributeCount();
		// A new array per call, so calling initialize again replaces the earlier element's
		// attributes.
		entries = new Entry[attributeCount];
		for (int i = 0; i < attributeCount; ++i) 
		{
			entries[i] = new Entry(reader.getAttributeName(i), 
					reader.getAttributeType(i), 
					reader.isAttributeSpecified(i), 
					reader.getAttributeValue(i));
		}
	}
	
	public int getCount() 
	{
		return entries.length;
	}
	
	public QName getName(final int index) 
	{
		// Valid indexes run from 0 to getCount() - 1; others throw ArrayIndexOutOfBoundsException.
		return entries[index].name;
	}
	
	public String getLocalName(final int index) 
	{
		return entries[index].name.getLocalPart();
	}

	public String getNamespaceURI(final int index) 
	{
		return entries[index].name.getNamespaceURI();
	}
	
	public String getPrefix(final int index) 
	{
		return entries[index].name.getPrefix();
	}
	
	public String getType(final int index) 
	{
		return entries[index].type;
	}

	public boolean isSpecified(final int index) 
	{
		return entries[index].specified;
	}

	public String getValue(final int index) 
	{
		return entries[index].value;
	}
	
	private static final class Entry 
	{
		protected final QName name;
		protected final String type;
		protected final boolean specified;
		protected final String value;
		
		Entry(final QName theName, 
				final String theType, 
				final boolean isSpecified, 
				final String theValue) 
		{
			name = theName;
			type = theType;
			specified = isSpecified;
			value = theValue;
		}
	}
}
