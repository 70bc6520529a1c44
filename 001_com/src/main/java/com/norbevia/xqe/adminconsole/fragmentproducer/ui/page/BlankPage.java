/*
 * Marks a rendered fragment as the "blank" page: draw only writes the hidden page-ID input, and
 * the state string is always "page=blank". XqeConfigurationPage uses these as dispatcher dropdown
 * entries, with the dispatcher name as both title and value.
 */
package com.norbevia.xqe.adminconsole.fragmentproducer.ui.page;

import com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen.HtmlBurner;

import javax.xml.stream.XMLStreamException;

public class BlankPage extends Page
{
	public static final String ID = "blank";
	
	public BlankPage(String title, String href)
	{
		super(title, href);
	}

	/**
	 * The argument order differs from Page's constructor: value comes second here but is passed
	 * third to super.
	 */
	public BlankPage(String title, String value,String href)
	{
		super(title, href, value);
	}


	// Simply set the page ID in the html.
	public void draw(HtmlBurner burner) throws XMLStreamException
	{
		setPageID(burner,ID);
	}

	public String getStateParameters()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("page=").append(ID);
		return buffer.toString();
	}
}
