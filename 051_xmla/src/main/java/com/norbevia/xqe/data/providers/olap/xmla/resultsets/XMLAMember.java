/*
 * XMLAMember stores one member's property values in an array whose slots match each
 * XMLAPropertyInfo's index in the owning hierarchy. Property lookups by name go through the
 * hierarchy, and any unknown name throws XMLAException. Reads fall back to the property's default
 * when a slot is empty, while writes update the property's shared data type and reset a cached
 * hash. Equality needs the same hierarchy instance and equal values slot by slot.
 */
package com.norbevia.xqe.data.providers.olap.xmla.resultsets;

import com.norbevia.xqe.data.providers.olap.xmla.XMLAException;
import com.norbevia.xqe.data.providers.olap.xmla.XMLAMessageKeys;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/** 
 * Represents a member in an MDX result set.
 * 
 * The structure of the result set is managed by a {@link XMLADataset.HierarchyInfo} instance,
 * which contains information about the properties associated with the member.
 * This class is primarily concerned with managing the member's property values.
 */
public final class XMLAMember
{
	private final XMLADataset.HierarchyInfo		hierarchyInfo;
	private final XMLAValue[]					properties;

	private int cachedHashCode = Integer.MIN_VALUE;

	public XMLAMember(XMLADataset.HierarchyInfo theHierarchyInfo)
	{
		this.hierarchyInfo = theHierarchyInfo;
		// The size is fixed here, so properties associated with the hierarchy afterwards get
		// indexes past the end of this array.
		this.properties = new XMLAValue[theHierarchyInfo.numProperties()];
	}

	public XMLADataset.HierarchyInfo getHierarchyInfo()
	{
		return hierarchyInfo;
	}
	
	public XMLAPropertyInfo propertyInfo(String name)
	{
		return hierarchyInfo.propertyFromName(name);
	}

	public XMLAValue getProperty(String name)
	{
		XMLAPropertyInfo propertyInfo = hierarchyInfo.propertyFromName(name);
		if (null == propertyInfo)
		{
			throw new XMLAException(XMLAMessageKeys.XMA_INVALID_MEMBER_PROPERTY_NAME, name);
		}
		return getProperty(propertyInfo);
	}

	public XMLAValue getProperty(XMLAPropertyInfo propertyInfo)
	{
		// An index past the end reads as empty. For example, with 3 slots, index 3 gives null and
		// then the default.
		XMLAValue result = propertyInfo.getIndex() < properties.length ? properties[propertyInfo.getIndex()] : null;
		if (null == result)
		{
			result = propertyInfo.getDefaultValue();
		}
		return result;
	}

	public void setProperty(String name, XMLAValue value)
	{
		XMLAPropertyInfo propertyInfo = hierarchyInfo.propertyFromName(name);
		if (null == propertyInfo)
		{
			throw new XMLAException(XMLAMessageKeys.XMA_INVALID_MEMBER_PROPERTY_NAME, name);
		}
		setProperty(propertyInfo, value);
		
	}
	public void setProperty(XMLAPropertyInfo propertyInfo, XMLAValue value)
	{
		// A null value leaves the data type alone. A value of a second, different type turns the
		// property's type into VARIANT for every member of the hierarchy.
		if (null != value)
			propertyInfo.updateDataType(value.getDataType());
		// Unlike the read path, there is no bounds check here, so the index must fall inside the
		// array. Storing null empties the slot, so later reads return the default.
		properties[propertyInfo.getIndex()] = value;
		
		// Tag the cachedHashCode as dirty
		cachedHashCode = Integer.MIN_VALUE;
	}

	@Override
	public boolean equals(Object other)
	{
		if (this == other)
		{
			return true;
		}

		if (false == (other instanceof XMLAMember))
		{
			return false;
		}

		XMLAMember otherMember = (XMLAMember)other;

		// Members of different hierarchies are never equal.
		if (this.hierarchyInfo != otherMember.hierarchyInfo)
		{
			return false;
		}

		if (this.properties.length != otherMember.properties.length)
		{
			return false;
		}

		EqualsBuilder eb = new EqualsBuilder();
		// Only stored slots are compared, so a slot holding a value equal to the default does not
		// match an empty slot.
		for(int i=0; i < this.properties.length; ++i)
		{
			eb.append(this.properties[i], otherMember.properties[i]);
			if ( !eb.isEquals() )
			{
				break;
			}
		}

		return eb.isEquals();
	}

	@Override
	public int hashCode()
	{
		if (Integer.MIN_VALUE == cachedHashCode)
		{
			HashCodeBuilder hcb = new HashCodeBuilder();

			// The hierarchy's hash comes from its axis and ordinal, so members of the same
			// hierarchy start from the same seed.
			hcb.append(hierarchyInfo.hashCode());
			for(int i=0; i < this.properties.length; ++i)
			{
				hcb.append(this.properties[i]);
			}

			this.cachedHashCode = hcb.toHashCode();
		
			// MIN_VALUE marks the cache as dirty, so it cannot be a stored hash.
			if (Integer.MIN_VALUE == this.cachedHashCode)
			{
				this.cachedHashCode = 0;
			}
		}
		return cachedHashCode;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		XMLAPropertyInfo[] propInfo = hierarchyInfo.getProperties();
		
		sb.append("XMLAMember[");
		if (propInfo.length > 0)
		{
			// getProperty is used here, so empty slots print as their default values.
			XMLAValue val = getProperty(propInfo[0]);
			sb.append(propInfo[0].getFullName()).append('=').append(val.toString());
			for(int i=1; i < propInfo.length; ++i)
			{
				val = getProperty(propInfo[i]);
				sb.append(", ").append(propInfo[i].getFullName()).append('=').append(val.toString());
			}
		}
		sb.append(']');
		
		return sb.toString();
	}

	public void dumpXML(XMLStreamWriter writer) throws XMLStreamException
	{
		writer.writeStartElement("XMLAMember");
		writer.writeAttribute("hierarchy", this.hierarchyInfo.getName());
		
		for(XMLAPropertyInfo propInfo : hierarchyInfo.getProperties())
		{
			// Only explicitly stored values are written, and default values are skipped.
			XMLAValue propValue = propInfo.getIndex() < this.properties.length ? this.properties[propInfo.getIndex()] : null;
			if (null != propValue)
			{
				writer.writeStartElement(propInfo.getUnqualifiedName());
				writer.writeAttribute("fullName", propInfo.getFullName());
				propValue.dumpXML(writer);
				writer.writeEndElement();
			}
		}
		writer.writeEndElement();
	}
}
