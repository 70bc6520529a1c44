package com.ibm.cognos.internal.relmd.vendor.rules;

import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.cognos.internal.relmd.xmlapi.XmlContentHandler;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElementHandler;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.vendor.VendorRules;

import java.util.Stack;

/**
 * Builds the rules of one vendor from a vendor rules document: the "vendorRules" element becomes a
 * VendorRulesElem, and each element inside it is handed to the handler its parent creates. Elements
 * for which no handler is created are skipped with their content.
 */
public class VendorRulesBuilder implements XmlContentHandler
{
	public static final String TAGNAME_vendorRules = "vendorRules";

	private final Database.EVendorType m_vendorType;
	/** null when the vendor type alone decides catalog support */
	private final Database.ECatalogSupport m_catalogSupport;
	private VendorRulesElem m_vendorRules;
	/** handlers of the open elements; null for open elements outside "vendorRules" */
	private final Stack<XmlElementHandler> m_handlers = new Stack<XmlElementHandler>();

	public VendorRulesBuilder(Database.EVendorType vendorType)
	{
		this(vendorType, null);
	}

	public VendorRulesBuilder(Database.EVendorType vendorType, Database.ECatalogSupport catalogSupport)
	{
		m_vendorType = vendorType;
		m_catalogSupport = catalogSupport;
	}

	/**
	 * @return the rules read, or null when the document had no "vendorRules" element
	 */
	public VendorRules getRulesProvider()
	{
		return m_vendorRules;
	}

	@Override
	public EElementRule elementBegin(String tagName, XmlAttributeGroup attributeGroup)
	{
		// Until the first "vendorRules" element is seen, every element is accepted so the parser
		// descends to find it. A null handler is pushed so that each elementEnd still pops its own
		// entry.
		if (m_vendorRules == null)
		{
			if (TAGNAME_vendorRules.equals(tagName))
			{
				// Only the first "vendorRules" element builds rules; a later one goes through
				// createChild like any other element.
				m_vendorRules = (m_catalogSupport == null)
					? new VendorRulesElem(m_vendorType, attributeGroup)
					: new VendorRulesElem(m_vendorType, m_catalogSupport, attributeGroup);
				m_handlers.push(m_vendorRules);
			}
			else
				m_handlers.push(null);
			return EElementRule.accept;
		}
		// A null parent means the element lies outside "vendorRules", for example after it closed,
		// so it is rejected.
		XmlElementHandler parent = m_handlers.isEmpty() ? null : m_handlers.peek();
		XmlElementHandler child = (parent == null) ? null : parent.createChild(tagName, attributeGroup);
		// Nothing is pushed for a rejected element.
		if (child == null)
			return EElementRule.reject;
		m_handlers.push(child);
		return EElementRule.accept;
	}

	@Override
	public void elementText(String text)
	{
		XmlElementHandler current = m_handlers.isEmpty() ? null : m_handlers.peek();
		// Text of elements outside "vendorRules" is dropped.
		if (current != null)
			current.addText(text);
	}

	@Override
	public void elementEnd(String tagName)
	{
		// The emptiness check keeps an unmatched end tag from throwing EmptyStackException.
		if (!m_handlers.isEmpty())
			m_handlers.pop();
	}
}
