/*
 * Renders one configuration category as a tab body. draw writes the hidden page ID, a spacer and
 * section header, and a hidden input carrying the title. It then draws a two-column property table
 * built from the category's element beans, more spacing, and a Save/Reload button row.
 * XqeConfigurationPage creates one instance per category and passes the category name as both
 * title and page ID. It later matches the submitted category against getId to choose the active
 * tab.
 */
package com.norbevia.xqe.adminconsole.fragmentproducer.ui.page;

import com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen.HtmlBurner;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration.Action;
import com.norbevia.xqebifw.adminconsole.fragmentproducer.ui.configuration.RequestContext;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.control.ButtonControl;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.control.CommonPropertyTableEditorControl;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.control.ControlHelper;
import com.norbevia.xqebifw.adminconsole.server.XqeConfigurationElementBean;

import java.util.List;

import javax.xml.stream.XMLStreamException;

public class LightWeightConfigCategoryPage extends Page
{
	/**
	 * Default ID, replaced in the constructor by pageId; it is what setPageID writes and what
	 * getStateParameters reports.
	 */
	private String id = "LightWeightConfigCategoryPage";

	// For the vertical space
	private static final String STR_ELEVEN = "11";
	private static final String STR_ZERO = "0";

	/**
	 * Column-type keys passed to the property table editor; XqeConfigurationPage declares the same
	 * "label" and "other" values.
	 */
	public static final String LABEL = "label";
	
	public static final String OTHER = "other";

	protected RequestContext context;
	
	/**
	 * Element beans of this category, stored as passed in and handed to a new editor on every
	 * draw.
	 */
	List<XqeConfigurationElementBean> categoryList;
	
	public String getId() { return id; }

	/**
	 * pageId becomes the ID that XqeConfigurationPage compares with the submitted category name
	 * when it picks the active tab. If two tabs share an ID, the first one in the tab list wins.
	 */
	public LightWeightConfigCategoryPage(RequestContext requestContext, String title, String href, String pageId, List<XqeConfigurationElementBean> catList)
	{
		super(title, href);
		context = requestContext;
		id = pageId;
	    categoryList	= catList;	
	}

	// Build the html segment for the page. 
	public void draw(HtmlBurner burner) throws XMLStreamException
	{
		// Write out the ID of the page.
		setPageID(burner, id);
		
		addVerticalSpace(burner);
		addSectionHeader(burner,title);
		
		// Write out the title. Hidden field is used to pass this to the servlet
		// to indicate the active tab so that the appropriate category can
		// be selected to display 		
		burner.elementStart("input");
		burner.addAttribute("type", "hidden");
		burner.addAttribute("name", "xqeConfiguration_ConfigCategory");
		burner.addAttribute("value", title);
		burner.elementEnd("input");
		
		burner.elementStart("table");
		burner.addAttribute("border", "0");
		burner.addAttribute("width", "100%");
		burner.addAttribute("cellspacing", "0");
		burner.addAttribute("cellpadding", "0");
		burner.addAttribute("style", "padding-left:10px;");
			
		burner.elementStart("tr");
		burner.elementStart("td");	
		
		// Prepare the property table editor which will be used to display
		// a configuration category
		CommonPropertyTableEditorControl editor = new CommonPropertyTableEditorControl(categoryList, true, "xqeConfiguration");
		
		editor.addColumnHeader("Name",LABEL);
		editor.addColumnHeader("Value",OTHER);
		
		editor.draw(burner);
		
		burner.elementEnd("td");	
		burner.elementEnd("tr");	
		
		burner.elementEnd("table");
		
		// Three 11-pixel spacer tables separate the editor from the action buttons.
		addVerticalSpace(burner);
		addVerticalSpace(burner);
		addVerticalSpace(burner);
		
		drawActions(burner);
	}

	/**
	 * Yields "page=" plus the ID. For example, a tab built with pageId "Logging" gives
	 * "page=Logging"; XqeConfigurationPage.getReloadParameters returns this for the active tab.
	 */
	public String getStateParameters()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("page=").append(id);
		return buffer.toString();
	}
	
	/**
	 * Each call emits a borderless, full-width table of height 11 holding one line break, so
	 * stacked calls add fixed vertical gaps.
	 */
	public void addVerticalSpace(HtmlBurner burner) throws XMLStreamException
	{
		burner.elementStart("table");
		burner.addAttribute("width", "100%");
		burner.addAttribute("height", STR_ELEVEN);
		burner.addAttribute("cellspacing", STR_ZERO);
		burner.addAttribute("cellpadding",STR_ZERO);
		burner.addAttribute("border", STR_ZERO);
		burner.elementStart("tr");
		burner.elementStart("td");
		burner.addEmptyElement("br");
		burner.elementEnd("td");
		burner.elementEnd("tr");
		burner.elementEnd("table");
	}
	
	/**
	 * Draws a divider, then a single-row, 10%-wide table with two enabled buttons, Save and
	 * Reload. Each button's onclick calls a script function, submitadminform or reloadadminform,
	 * on the form element with id _THIS_pform.
	 */
	public void drawActions(HtmlBurner burner)
			throws XMLStreamException
	{
        ButtonControl buttonControl;
        
		ControlHelper.addDivider(burner);
		
		burner.elementStart("table");
		burner.addAttribute("width", "10%");
		burner.addAttribute("cellspacing", "0");
		burner.addAttribute("cellpadding", "0");
		burner.addAttribute("border", "0");
		
		burner.elementStart("tr");
		
        burner.elementStart("td");
        burner.addAttribute("align", "left");
        burner.addAttribute("nowrap", "true");
        burner.addAttribute("border", "0");
        buttonControl = new ButtonControl("btnSave", "Save");
        buttonControl.setEnabled(true);
        buttonControl.addAction(new Action("onclick",
                "javascript:submitadminform(document.getElementById('_THIS_pform'))"));
        buttonControl.draw(burner);
        burner.elementEnd("td");

        burner.elementStart("td");
        burner.addAttribute("align", "left");
        burner.addAttribute("nowrap", "true");
        burner.addAttribute("border", "0");
        buttonControl = new ButtonControl("btnReload", "Reload");
        buttonControl.setEnabled(true);
        buttonControl.addAction(new Action("onclick",
                "javascript:reloadadminform(document.getElementById('_THIS_pform'))"));
        buttonControl.draw(burner);
        burner.elementEnd("td");

        burner.elementEnd("tr");
        burner.elementEnd("table");
        
    }
}
