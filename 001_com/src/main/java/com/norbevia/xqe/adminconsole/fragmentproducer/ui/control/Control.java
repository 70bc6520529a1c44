package com.norbevia.xqe.adminconsole.fragmentproducer.ui.control;

import com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen.HtmlBurner;

import javax.xml.stream.XMLStreamException;

/**
 * Interface that all controls must implement.
 */
public interface Control
{

	/**
	 * Draws the control to the HTML stream.
	 * 
	 * @param burner
	 *            html burner.
	 * @throws XMLStreamException
	 *             if an error occurs while writing xml to the stream
	 */
	public void draw(HtmlBurner burner) throws XMLStreamException;

}
