package com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen;

import java.io.Writer;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Adds an HTML-styled error block on top of the generic StAX writer.
 */
public class HtmlBurner extends StaxBurner
{
	/**
	 * HtmlBurner
	 * @param stream
	 * @param locale
	 * @throws XMLStreamException
	 */
	public HtmlBurner(Writer stream, Locale locale) throws XMLStreamException
	{
		super(stream, locale);
	}

	/**
	 * HtmlBurner
	 * @param xmlStreamWriter
	 * @param locale
	 * @throws XMLStreamException
	 */
	public HtmlBurner(XMLStreamWriter xmlStreamWriter, Locale locale) throws XMLStreamException
	{
		super(xmlStreamWriter, locale);
	}

	/**
	 * errorMessage
	 * @param sTitle
	 * @param sSummary
	 * @throws XMLStreamException
	 */
	public void errorMessage(String sTitle, String sSummary) throws XMLStreamException
	{
		// Uses the no-name elementEnd, so the name stack is popped without checking the tag name.
		elementStart("div");
			addEmptyElement("br");
			addSimpleElement("h2", sTitle);
			addSimpleElement("h3", sSummary);
			addEmptyElement("br");		
		elementEnd();
	}
}
