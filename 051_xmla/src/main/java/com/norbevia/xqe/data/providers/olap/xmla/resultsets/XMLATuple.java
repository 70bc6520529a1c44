/*
 * Represents an ordered combination of XMLAMember objects, with lookups by hierarchy name or by
 * index. Equality and hashing compare the member arrays element by element, in order. The hash is
 * computed once and cached, so the members must not change after the tuple is first hashed.
 */
package com.norbevia.xqe.data.providers.olap.xmla.resultsets;

import java.util.Collection;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public final class XMLATuple
{
	private final XMLAMember[] members;

	// cached hashcode
	private int cachedHashCode = Integer.MIN_VALUE;

	public XMLATuple(XMLAMember theMember) {
		this(new XMLAMember[] {theMember});
	}

    public XMLATuple(XMLAMember[] theMembers) {
		// Keeps the given array reference as is; the Collection constructor instead copies the
		// members into a new array via toArray.
		members = theMembers;
	}

	public XMLATuple(Collection<XMLAMember> theMembers) {
		this(theMembers.toArray(new XMLAMember[0]));
	}

	public int cardinality()
	{
		return members.length;
	}

	public boolean containsHierarchy(String hierarchyName)
	{
		for (XMLAMember member : members)
		{
			// The first matching member wins, so if several members share a hierarchy name, only
			// the first is seen here and in getMember(String).
			if (member.getHierarchyInfo().getName().equals(hierarchyName))
			{
				return true;
			}
		}
		return false;
	}

	public XMLADataset.HierarchyInfo[] getHierarchies()
	{
		XMLADataset.HierarchyInfo[] result =
			new XMLADataset.HierarchyInfo[size()];
		int i = 0;
		for (XMLAMember member : members)
		{
			result[i++] = member.getHierarchyInfo();
		}
		return result;
	}

	public XMLAMember getMember(String hierarchyName)
	{
        for (XMLAMember member : members)
		{
			if (member.getHierarchyInfo().getName().equals(hierarchyName))
			{
				return member;
			}
		}
		return null;
	}

	public XMLAMember getMember(int index)
	{
		return members[index];
	}

	public int size()
	{
		return members.length;
	}

	@Override
	public boolean equals(Object other)
	{
		if (this == other) return true;

		if (!(other instanceof XMLATuple)) return false;

		XMLATuple otherTuple = (XMLATuple) other;

		EqualsBuilder eb = new EqualsBuilder();
		// EqualsBuilder compares the arrays by length and then each element with equals, so order
		// matters: a tuple (a, b) is not equal to (b, a).
		eb.append(this.members, otherTuple.members);
		return eb.isEquals();
	}

	@Override
	public int hashCode()
	{
		// Integer.MIN_VALUE marks a hash that has not been computed yet.
		if (Integer.MIN_VALUE == cachedHashCode)
		{
			HashCodeBuilder hcb = new HashCodeBuilder();
			hcb.append(members);
			cachedHashCode = hcb.toHashCode();
			// A real hash equal to the sentinel is mapped to 0; otherwise it would look uncomputed
			// and be rebuilt on every call.
			if (Integer.MIN_VALUE == cachedHashCode)
			{
				cachedHashCode = 0;
			}
		}
		return cachedHashCode;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("XMLATuple[");
		if (members.length > 0)
		{
			sb.append(members[0]);
			for (int i = 1; i < members.length; i++)
			{
				sb.append(", ").append(members[i]);
			}
		}
		sb.append(']');
		return sb.toString();
	}

	public void dumpXML(XMLStreamWriter writer)
		throws XMLStreamException
	{
		writer.writeStartElement("XMLATuple");
		// The size attribute is the member count, the same value cardinality() returns.
		writer.writeAttribute("size", Integer.toString(size()));
		for (XMLAMember member : members)
		{
			member.dumpXML(writer);
		}
		writer.writeEndElement();
	}
}
