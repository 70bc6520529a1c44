/*
 * Abstract base for the admin console pages. It holds the title, href and value that together
 * define a page's identity for equals and hashCode, plus a settable display size. It also offers
 * HTML helpers that subclasses call from draw. Each subclass shown here starts draw with setPageID
 * so the submitted form names its page, and implements getStateParameters to return a "page="
 * string. The helpers only append elements to the HtmlBurner passed in and keep no state of their
 * own.
 */
package com.norbevia.xqe.adminconsole.fragmentproducer.ui.page;

import com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen.HtmlBurner;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.control.Control;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.control.ControlHelper;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.control.StaticTextLabel;

import javax.xml.stream.XMLStreamException;
import java.util.Objects;

/**
 *  Base class for all pages in XQE Admin 
 * 
 */
public abstract class Page implements Control
{
	protected final String title;
	protected final String href;
	/**
	 * Default 80; XqeConfigurationPage sets 100 on each category tab it builds.
	 */
	protected int size = INT_EIGHTY;
	/**
	 *  Property provided for the subclass extensions.
	 */
	protected final String value;
	
	private static final String STR_ONE = "1";
	private static final String STR_ZERO = "0";
	
	// Define constants
	// INT_EIGHTY = 80
	private static final int INT_EIGHTY = 80;	
	
	/**
	 * With two arguments the title doubles as the value. So a page with title "A" and href h
	 * equals one with title "A", href h and value "A".
	 */
	protected Page(String title, String href)
	{
		this(title, href, title);
	}
	
	protected Page(String title, String href, String value)
	{
		this.title = title;
		this.href = href;
		this.value = value;
	}

	public String getTitle()
	{
		return title;
	}
	
	public String getValue()
	{
		return value;
	}
	
	public int getSize()
	{
		return size;
	}
	
	public void setSize(int size)
	{
		this.size = size;
	}
	
	public String getHref()
	{
		return href;
	}
	
	/**
	 * Writes a hidden input named "page" whose value is the given ID, so the submitted form tells
	 * the server which page produced it.
	 */
	protected void setPageID(HtmlBurner burner, String id) throws XMLStreamException
	{
		burner.elementStart("input");
		burner.addAttribute("type", "hidden");
		burner.addAttribute("name", "page");
		burner.addAttribute("value", id);
		burner.elementEnd("input");
	}
	
	/**
	 * strID is passed to ControlHelper.addLocalizedString. The 40%-wide table holds a 1-pixel
	 * spacer image row, then a row with that string in the portlet-msg-info style.
	 */
	protected void setPageHeader(HtmlBurner burner, String strID) throws XMLStreamException
	{	
		burner.elementStart("table");
		burner.addAttribute("border", "0");
		burner.addAttribute("width", "40%");
		burner.addAttribute("cellspacing", "0");
		burner.addAttribute("cellpadding", "0");
		burner.addAttribute("style", "padding-left:10px;");
		
		burner.elementStart("tr");
		burner.elementStart("td");
		burner.addAttribute("width", STR_ONE);
		burner.addAttribute("height", STR_ONE);
		burner.elementStart("img");
		burner.addAttribute("height", STR_ONE);
		burner.addAttribute("src", "$WEB$/ps/images/space.gif");
		burner.elementEnd("img");
		burner.elementEnd("td");
		burner.elementEnd("tr");
	
		burner.elementStart("tr");
		burner.elementStart("td");
		burner.addAttribute("class", "portlet-msg-info");
		burner.addAttribute("align", "left");
		ControlHelper.addLocalizedString(burner, strID);	
		burner.elementEnd("td");
		burner.elementEnd("tr");
		
		burner.elementEnd("table");
	}

	/**
	 * Emits two line breaks, then a full-width table with one left-aligned label row holding
	 * headerText, then a divider below the table.
	 */
	protected void addSectionHeader(HtmlBurner burner, String headerText)
		throws XMLStreamException
	{
		burner.addEmptyElement("br");
		burner.addEmptyElement("br");
		burner.elementStart("table");
		burner.addAttribute("border", "0");
		burner.addAttribute("width", "100%");
		burner.addAttribute("cellspacing", "0");
		burner.addAttribute("cellpadding", "0");
		burner.addAttribute("style", "padding-left:10px;");
			
		burner.elementStart("tr");
		StaticTextLabel label = new StaticTextLabel(headerText);
		label.setClassType("portlet-form-field-label");
		label.setHAlign("left");
		ControlHelper.addLabelText(burner, label);
		burner.elementEnd("tr");		
		
		burner.elementEnd("table");
		ControlHelper.addDivider(burner);
	}

	/**
	 * Subclasses return the request parameters that reproduce their state; each implementation
	 * shown returns "page=" followed by its ID.
	 */
	abstract public String getStateParameters();
	
	@Override
	public boolean equals(Object obj) 
	{
		if(obj == null)
		{
			return false;
		}
		if(!(obj instanceof Page))
		{
			return false;
		}
		Page other = (Page)obj;
		// Identity is href, title and value together; size takes no part, so two pages that differ
		// only in size are equal.
		boolean flag = other.href.equals(href) && other.title.equals(title) && other.value.equals(value);
		return flag;
	}

	@Override
	public int hashCode() 
	{
		// Hashes the same fields that equals() compares, so equal pages hash alike.
		return Objects.hash(href, title, value);
	}
	
	/**
	 * Create a page header for multiple lines
	 */	
	protected void setMultiLinePageHeader(HtmlBurner burner, String[] strID) throws XMLStreamException
	{	
		// Same table layout as setPageHeader but without the spacer row: each array entry goes
		// through addLocalizedString into its own row, and an empty array yields an empty table.
		burner.elementStart("table");
		burner.addAttribute("border", "0");
		burner.addAttribute("width", "40%");
		burner.addAttribute("cellspacing", "0");
		burner.addAttribute("cellpadding", "0");
		burner.addAttribute("style", "padding-left:10px;");
	
		for(String lineItem : strID)
		{
			burner.elementStart("tr");
			burner.elementStart("td");
			burner.addAttribute("nowrap", "false");
			burner.addAttribute("class", "portlet-msg-info");
			burner.addAttribute("align", "left");
			ControlHelper.addLocalizedString(burner, lineItem);	
			burner.elementEnd("td");
			burner.elementEnd("tr");
		}
		
		burner.elementEnd("table");
	}
}
