/*
 * Walks the child elements of the current element and passes each one to the first handler
 * registered for its name. Children with no matching handler go to StaxUtil.skipElement.
 * Registrations are kept in insertion order, and a registration whose name has an empty namespace
 * matches that local name in any namespace.
 */
package com.norbevia.xqe.util.xml.stax;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class DelegatingComponentHandler implements IStaxComponentHandler
{
	/**
	 * Insertion order decides which handler wins, and the same name may be registered more than
	 * once.
	 */
	private final List<DelegateRegistration> registrations;
	
	public DelegatingComponentHandler()
	{
		registrations = new ArrayList<DelegateRegistration>();
	}
	
	public void registerDelegate(QName elementName, IStaxComponentHandler handler)
	{
		registrations.add(new DelegateRegistration(elementName, handler));
	}
	
	public void unregisterDelegate(QName elementName)
	{
		// The probe's null handler is ignored, because equality compares only the QName, so the
		// first registration with an equal QName is removed and any later duplicates remain.
		registrations.remove(new DelegateRegistration(elementName, null));
	}
	
	public void consume(XMLStreamReader reader) throws XMLStreamException
	{
		ChildElementIterator childIter = new ChildElementIterator(reader);
		while (childIter.next())
		{
			QName name = reader.getName();
			IStaxComponentHandler handler = null;
			// This is a linear scan and the first match wins: if {}item is registered before
			// {urn:a}item, an element {urn:a}item goes to the first handler.
			for (DelegateRegistration registration : registrations)
			{
				if (registration.matchesName(name))
				{
					handler = registration.getHandler();
					break;
				}
			}
			
			if (null != handler)
			{
				handler.consume(reader);
			}
			else
			{
				StaxUtil.skipElement(reader);
			}
		}
	}
	
	private static final class DelegateRegistration
	{
		private final QName name;
		private final IStaxComponentHandler handler;
		
		DelegateRegistration(QName theName, IStaxComponentHandler theHandler)
		{
			name = theName;
			handler = theHandler;
		}
		
		public QName getName()
		{
			return name;
		}
	
		public IStaxComponentHandler getHandler()
		{
			return handler;
		}
		
		/**
		 * For example, a registered name {urn:a}item matches only {urn:a}item, while {}item
		 * matches item in any namespace, including {urn:b}item.
		 */
		public boolean matchesName(QName theName)
		{
			if (name.getNamespaceURI().length() > 0)
			{
				if (!name.getNamespaceURI().equals(theName.getNamespaceURI()))
				{
					return false;
				}
			}
			
			if (!name.getLocalPart().equals(theName.getLocalPart()))
			{
				return false;
			}
			
			return true;
		}
		
		@Override
		public boolean equals(Object other)
		{
			if (this == other)
			{
				return true;
			}
			
			if (!(other instanceof DelegateRegistration))
			{
				return false;
			}
			
			DelegateRegistration otherReg = (DelegateRegistration)other;
			// Equality uses the full QName, both namespace and local part, unlike the looser test
			// in matchesName.
			return name.equals(otherReg.name);
		}
		
		@Override
		public int hashCode()
		{
			return name.hashCode();
		}
	}
}
