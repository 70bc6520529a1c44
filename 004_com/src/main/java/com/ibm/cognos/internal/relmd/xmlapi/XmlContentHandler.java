package com.ibm.cognos.internal.relmd.xmlapi;

/**
 * Receives the elements of a document read by XmlReader, with namespace prefixes removed from tag
 * and attribute names.
 */
public interface XmlContentHandler
{
	/**
	 * What the reader does with the content of an element that begins.
	 */
	public enum EElementRule
	{
		/** read the element's content and report its end */
		accept,
		/** skip the element's content; its end is not reported */
		reject
	}

	/**
	 * On reject, nothing inside the element reaches this handler: no child begins, no text, and no
	 * elementEnd for the element itself.
	 */
	public EElementRule elementBegin(String tagName, XmlAttributeGroup attributeGroup);

	/**
	 * Text of the element currently open, in document order; it may arrive in several pieces.
	 */
	public void elementText(String text);

	public void elementEnd(String tagName);
}
