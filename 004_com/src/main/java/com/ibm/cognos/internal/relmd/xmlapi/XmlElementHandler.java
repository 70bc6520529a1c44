package com.ibm.cognos.internal.relmd.xmlapi;

/**
 * An element that is built while a document is read: it receives its text and makes the handlers of
 * its child elements.
 */
public interface XmlElementHandler
{
	/**
	 * Each child's handler is made by its parent's createChild, so the handlers form the same tree
	 * as the elements read.
	 */
	public String getTagName();

	/**
	 * Called with the element's text in document order; text may arrive in several pieces.
	 */
	public void addText(String text);

	/**
	 * @return the handler of the child element, or null when the child and its content are ignored
	 */
	public XmlElementHandler createChild(String elemName, XmlAttributeGroup attributes);
}
