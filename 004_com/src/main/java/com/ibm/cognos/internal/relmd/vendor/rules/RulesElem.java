package com.ibm.cognos.internal.relmd.vendor.rules;

import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElementHandler;
import com.ibm.cognos.internal.relmd.xmlapi.attributes.RelmdElement;

/**
 * Base of the rule elements read from a vendor rules document: an element holding its attributes,
 * whose subclasses decide which child elements they build. Rule elements take no text.
 */
public abstract class RulesElem extends RelmdElement implements XmlElementHandler
{
	private static final long serialVersionUID = 1L;

	public RulesElem(String tagName, XmlAttributeGroup attributes)
	{
		super(tagName, attributes);
	}

	public void addText(String text)
	{
	}

	/**
	 * Returning null rejects the element, and VendorRulesBuilder then skips it with its content.
	 */
	public abstract XmlElementHandler createChild(String elemName, XmlAttributeGroup attributes);
}
