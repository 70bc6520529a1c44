package com.norbevia.xqe.adminconsole.fragmentproducer.ui.page;

import com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen.HtmlBurner;
import com.norbevia.xqebifw.adminconsole.fragmentproducer.ui.configuration.RequestContext;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.control.ControlHelper;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.control.DropdownList;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.control.TabControl;
import com.norbevia.xqebifw.adminconsole.server.XqeAdministrator;
import com.norbevia.xqebifw.adminconsole.server.XqeConfigEnum;
import com.norbevia.xqebifw.adminconsole.server.XqeConfigurationBean;
import com.norbevia.xqebifw.adminconsole.server.XqeConfigurationCategoryBean;
import com.norbevia.xqebifw.adminconsole.server.XqeConfigurationElementBean;
import com.norbevia.xqebifw.adminconsole.server.XqeService;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

public class XqeConfigurationPage extends Page
{
	private static final String SINGLE_QUOTE = "'";
	private static final String COMMA = ",";
	private static final String EMPTY_STRING = "";
	private static final int PAGE_SIZE = 100;
	/**
	 * Created at the end of the constructor, so it is always present when draw runs.
	 */
	private TabControl tabControl = null;
	
	/**
	 * Set when saving in "save" mode fails, so draw can report it.
	 */
	private Exception saveError = null;

	// For the vertical space
	private static final String STR_ELEVEN = "11";
	private static final String STR_ZERO = "0";
	private static final String STR_ONE = "1";
	private static final String STR_DISP_DDL_NAME = "xqeConfiguration_dispatchers";

	// Initialising the properties to be used in Property Table Editor.
	public static final String ID = "xqeConfiguration";
	public static final String LABEL = "label";
	public static final String EDIT_BOX = "editBox";
	public static final String OTHER = "other";
	
    /**
     * Log message prefixes; the variable part is appended after the trailing space.
     */
    private static final String ERR_MSG_DISP_NAME = "ERROR: Dispatcher is ";
    private static final String ERR_MSG_MODE = "ERROR: Mode/Action is ";
    private static final String ERR_MSG_MESSAGE = "ERROR: Message is ";
    private static final String ERR_MSG_CONFIGPAGE = "ERROR: Failure occurred on XqeConfigurationPage ";
    private static final String ERR_MSG_CONFIGPAGE_CONFIG_LOAD = "ERROR: Failure while loading configuration parameters on XqeConfigurationPage ";
    private static final String ERR_MSG_CONFIGPAGE_DISP_LOAD = "ERROR: Failure while loading list of dispatchers on XqeConfigurationPage ";
   
    XQELogger errorLogger = XQELog.getLogger(ServiceEnumeration.XQE,"XQE","Exception", LogLevel.ERROR);
    		
	protected RequestContext context;
	
	/**
	 * LinkedHashMap keeps categories in load order, which is the order tabs appear.
	 */
	protected Map<String, Map<String, List<XqeConfigurationElementBean>>> configData = new LinkedHashMap<String, Map<String, List<XqeConfigurationElementBean>>>();

	DropdownList ddlist = null;
	
	String activePage = null;
	
	String[] dispatchers = null;
	
	/**
	 * In "save" mode the submitted form values are written to the chosen dispatcher before
	 * drawing; a failure is logged and reported when the page draws. A null mode throws at
	 * mode.equals and is only logged.
	 */
	public XqeConfigurationPage(RequestContext context, String title, String href, String mode)
	{
		super(title, href);
		
		this.context = context;
		XqeService service = null;
		XqeConfigurationBean configBean = null;
		String disp = null;

		try
		{
			disp = this.context.getParameter(STR_DISP_DDL_NAME);
			
			// disp may be null here if the dropdown was not submitted; getXqeService then decides
			// the outcome and any exception ends up in the catch.
			if(mode.equals("save"))
			{
				XQEDebugLog.out.println("save DispatcherNAAM is " + disp);
				// Retrieve the configuration bean from the configuration.
				service = XqeAdministrator.getInstance().getXqeService(disp);
				configBean = service.getConfiguration();
				updateSettings(configBean);				
			}
			else
			// else if the mode = RELOAD, do nothing here. 
			// The data will be read again for the page later. 
			//ie., below the loadConfigurations method will be called again. 
			if(mode.equals("reload"))
			{
				XQEDebugLog.out.println("RELOAD");
			}
		}
		catch(Exception e)
		{
	        errorLogger.log(ERR_MSG_CONFIGPAGE);
	        errorLogger.log(ERR_MSG_DISP_NAME + disp);
	        errorLogger.log(ERR_MSG_MODE + mode);
	        errorLogger.log(ERR_MSG_MESSAGE + e.getMessage());
	        if("save".equals(mode))
	        {
	        	saveError = e;
	        }
		}
		
		// Create the tabcontrol to hold each tab
		tabControl = new TabControl();	
	}
	
	public void draw(HtmlBurner burner) throws XMLStreamException
	{		
		boolean dispatchersLoadSucceeded = false;
		boolean configParamsLoadSucceeded = false;
		
		// Draw the page identifier
		setPageID(burner, XqeConfigurationPage.ID);
		setPageHeader(burner,"XQE_ADMIN_UI_xqeConfigurationHeaderText");
		
		if(saveError != null)
		{
			// errorMessage closes the writer, so nothing more is drawn after it.
			burner.errorMessage(ERR_MSG_CONFIGPAGE, saveError.getMessage());
			return;
		}

		addVerticalSpace(burner);
		addVerticalSpace(burner);
		addVerticalSpace(burner);

		// Dispatchers must be loaded before getActivePage, since it falls back to dispatchers[0].
		dispatchersLoadSucceeded = loadDispatchers(burner);
		// If the active page is null then just set it to the first available dispatcher. 
		activePage = getActivePage();
		
		if(dispatchersLoadSucceeded)
		{
			drawDispatcherDropdownList(burner, dispatchers);
			
			addVerticalSpace(burner);
			addVerticalSpace(burner);
			addVerticalSpace(burner);
	
			// activePage may still be null when no dispatcher exists and no parameter names one.
			configParamsLoadSucceeded = loadConfigurations(activePage, burner);
	
			if(configParamsLoadSucceeded)
			{
				// Retrieve the dispatcher map for a specific dispatcher.
				// There is no need of a two level loop as of now. 
				// We get a a map of category name in respective of 
				// the list of elements in that category. 
				
				// Iterate on the map of the categories and their elements 
				// to create a tab for each of the categories.
				// Create the category page and pass it to the tabControl.
				Map<String,List<XqeConfigurationElementBean>> categoryMap = null;
				List<XqeConfigurationElementBean> categoryList = null;
				String categoryName = null;
				
				// Present after a successful load, because loadConfigurations stores the map under
				// this same key.
				categoryMap = configData.get(activePage);
				Set<String> categorySet = categoryMap.keySet();
				for(Iterator<String> iter1 = categorySet.iterator(); iter1.hasNext(); )
				{
					categoryName = iter1.next();
					categoryList = categoryMap.get(categoryName);
					// Names go into single-quoted JavaScript arguments, so they are escaped first;
					// the category name is used as the title, the page ID and the tab key.
					LightWeightConfigCategoryPage page = new LightWeightConfigCategoryPage(context,categoryName,
							"javascript:changeConfigurationSubCategory(document.getElementById('_THIS_pform'),'"+ toJavaScriptStringContent(categoryName) +"'" + COMMA + "'" + toJavaScriptStringContent(activePage) + "'" + ")",
							categoryName,categoryList);
				    page.setSize(PAGE_SIZE);
				    tabControl.addPage(page);
				}
				
				List<Page> list = tabControl.getAllPages();
				// Now get the active page.
				String aPage = context.getParameter("configurationcategory");
				// Order of precedence: configurationcategory, then the hidden
				// xqeConfiguration_ConfigCategory, then the first tab.
				if(aPage == null || aPage.equals("")) 
				{
					aPage = context.getParameter("xqeConfiguration_ConfigCategory");
					// Throws if the configuration had no categories, since the list is then empty.
					if(aPage == null || aPage.equals("")) tabControl.setActivePage((LightWeightConfigCategoryPage)list.get(0));
				}
	
				// A name that matches no tab leaves the tab control's own choice of active page
				// unchanged.
				if(aPage != null && aPage.equals("") == false)
				{
					for(int i = 0; i < list.size(); i++)
					{
						LightWeightConfigCategoryPage pg = (LightWeightConfigCategoryPage)list.get(i);
						if(pg.getId().equals(aPage))
						{
							tabControl.setActivePage(pg);
							break;
						}
					}
				}
				
				tabControl.draw(burner);
			}		
			
		}
				
		addVerticalSpace(burner);
		addVerticalSpace(burner);
		addVerticalSpace(burner);
	}

	public String getStateParameters()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("page=").append(XqeConfigurationPage.ID);
		
		return buffer.toString();
	}
	
	/**
	 * Escapes text for a single-quoted JavaScript string inside an HTML attribute; quotes, angle
	 * brackets, percent and ampersand become hex escapes. Example: O'Neil becomes O\x27Neil. A
	 * null input becomes the text "null" via String.valueOf.
	 */
	private static String toJavaScriptStringContent(String text)
	{
		String s = String.valueOf(text);
		StringBuilder sb = new StringBuilder(s.length());
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch(c)
			{
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\x27"); break;
				case '"': sb.append("\\x22"); break;
				case '%': sb.append("\\x25"); break;
				case '<': sb.append("\\x3c"); break;
				case '>': sb.append("\\x3e"); break;
				case '&': sb.append("\\x26"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	public String getReloadParameters()
	{
		// Depends on the tab control having an active page; with no tabs drawn this may be null.
		Page page = tabControl.getActivePage();
		String stateParameters = page.getStateParameters();
		return stateParameters;
	}
	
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
					
	public void drawDispatcherDropdownList(HtmlBurner burner, String[] disps) throws XMLStreamException
	{
		// Write out the table
		// Define the table the attributes for the page table
		burner.elementStart("table");
		burner.addAttribute("border", STR_ZERO);
		burner.addAttribute("width", "100%");
		burner.addAttribute("cellspacing", STR_ZERO);
		burner.addAttribute("cellpadding", STR_ZERO);
		burner.addAttribute("style", "padding-left:10px;");
		// Write out the column headers
		burner.elementStart("tr");
		burner.elementStart("td");
		burner.addAttribute("class", "portlet-form-label");
		burner.addAttribute("align", "left");
		ControlHelper.addLocalizedString(burner, "XQE_ADMIN_UI_xqeInstances");
		burner.elementEnd("td");
		burner.elementEnd("tr");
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
		
		ddlist = getDropdownlist(disps);
		ddlist.draw(burner);
		
		burner.elementEnd("td");
		burner.elementEnd("tr");
		
		burner.elementStart("tr");
		burner.elementStart("td");
		burner.addAttribute("width", STR_ONE);
		burner.addAttribute("height", STR_ONE);
		burner.elementStart("img");
		burner.addAttribute("height", "10");
		burner.addAttribute("src", "$WEB$/ps/images/space.gif");
		burner.elementEnd("img");		
		burner.elementEnd("td");
		burner.elementEnd("tr");			
		
		// Now close the table we've been drawing
		burner.elementEnd("table");
	}
			
	protected DropdownList getDropdownlist(String[] disps)
	{
		DropdownList ddlst = new DropdownList(STR_DISP_DDL_NAME);
		ddlst.addAction("onchange", "javascript:changeDispatcher(document.getElementById('_THIS_pform'))");
		// Only the first match is selected; with no active page the first dispatcher is chosen.
		boolean setSelected = false;
		for(int i=0; i<disps.length; i++)
		{
			String value = disps[i];
			// The dispatcher name is put into the href without escaping.
			BlankPage page = new BlankPage(value, value, "_THIS?page=xqeConfiguration&xqeConfiguration_dispatchers="+value+"/THIS_");
			ddlst.add(page);
			if(activePage == null && !setSelected)
			{
				setSelected = true;
				ddlst.setSelected(page);
			}
			else if(activePage != null && !setSelected)
			{
				if(activePage.equals(value))
				{
					setSelected = true;
					ddlst.setSelected(page);
				}
			}
		}
		return ddlst;
	}
	
	/**
	 * Parameter names are tried in a fixed order; the "amp;" forms catch query strings where
	 * "&amp;" was split on '&' alone.
	 */
	protected String getActivePage()
	{
		String aPage = null;
		aPage = context.getParameter("dispatcher");
		if( aPage == null )
		{
			aPage = context.getParameter("amp;dispatcher");
			if( aPage == null )
			{
				aPage= context.getParameter("amp;" + STR_DISP_DDL_NAME);
				if( aPage == null )
				{
					aPage= context.getParameter(STR_DISP_DDL_NAME);
					// Fall back to the first dispatcher, if any were loaded
					if( aPage == null && dispatchers != null && dispatchers.length > 0 )
					{
						aPage = dispatchers[0];
					}
				}
			}
		}
		return aPage;
	}
	
	public void updateSettings(XqeConfigurationBean bean)
	{	
		List<XqeConfigurationCategoryBean> categories = bean.getCategories();
		for(Iterator<XqeConfigurationCategoryBean> catIter = categories.iterator(); catIter.hasNext();)
		{
			XqeConfigurationCategoryBean catg = catIter.next();
			List<XqeConfigurationElementBean> list = catg.getConfigElements();
			String parameterName = EMPTY_STRING;
			String parameterValue = EMPTY_STRING;
						
			for(int i1 = 0; i1 < list.size(); i1++)
			{
				XqeConfigurationElementBean element = list.get(i1);
				parameterName = ID + "_" + element.getName();
				parameterValue = context.getParameter(parameterName);
			
				// Check if the value of an enumeration was returned instead of a string.
				List<XqeConfigEnum> enums = element.getEnumerations();
				// Elements not present in the request keep their current value.
				if(parameterValue != null)
				{
					// Enumerated elements receive their display name from the form; it is mapped
					// back to the stored value, and an unmatched name leaves the value unchanged.
					if(enums != null && enums.size() > 0)
					{
						for(int i = 0; i < enums.size(); i++)
						{
							XqeConfigEnum en = enums.get(i);
							if(en.getDisplayName().equals(parameterValue))
								element.setValue(en.getValue());
						}
					}
					else 
					{
						// For names containing "pwd" after the first character, the mask
						// "**********" or blank input is stored as an empty string.
						if(element.getName().toLowerCase().indexOf("pwd") > 0 && (parameterValue == null || parameterValue.equals("**********") || parameterValue.trim().equals("")))
						{
							parameterValue = "";
						}					
						element.setValue(parameterValue);
					}
				}
			}
		}
		
		// Saved once after all categories, never per element.
		bean.save();
	}
	
	private boolean loadConfigurations(String dispatcher, HtmlBurner burner) throws XMLStreamException
	{
		try
		{
			XqeService service = null;
			XqeConfigurationBean configBean = null;
	    	Map<String,List<XqeConfigurationElementBean>> map = null;
	    	map = new LinkedHashMap<String,List<XqeConfigurationElementBean>>();
	    	
	    	// Retrieve the configuration bean from the configuration.
	    	service = XqeAdministrator.getInstance().getXqeService(dispatcher);
	    	configBean = service.getConfiguration();
	    	List<XqeConfigurationCategoryBean> cats = configBean.getCategories();
	    	XqeConfigurationCategoryBean catBean = null;
	    	List<XqeConfigurationElementBean> list = null;
	    	
	    	for(int ii = 0; ii < cats.size(); ii++)
	    	{
	    		catBean = cats.get(ii);
	    		list = catBean.getConfigElements();
	    		// Keyed by label; duplicate labels keep only the last category's elements, in the
	    		// first one's position.
	    		map.put(catBean.getLabel(), list);
	    	}
	    		    	
	    	this.configData.put(dispatcher, map);    		    	
		}
		catch(Exception e)
		{
			// Log the error as well.
	        errorLogger.log(ERR_MSG_CONFIGPAGE_CONFIG_LOAD);
	        errorLogger.log(ERR_MSG_DISP_NAME + dispatcher);
	        errorLogger.log(ERR_MSG_MESSAGE + e.getMessage());			
			burner.errorMessage(ERR_MSG_CONFIGPAGE_CONFIG_LOAD, e.getMessage());
			return false;
		}
				
		return true;
	}
	
	private boolean loadDispatchers(HtmlBurner burner) throws XMLStreamException
	{
		try
		{
			// Cleared first so a failed load leaves no stale list for getActivePage.
			dispatchers = null;
	    	Set<String> dispatcherSet = XqeAdministrator.getInstance().getDispatchers();
	    	// Copied in the set's own iteration order, which sets the dropdown order and the
	    	// default dispatcher.
	    	dispatchers = new String[dispatcherSet.size()];
	    	Iterator<String> iter = dispatcherSet.iterator();
	    	int i = 0;
	    	while(iter.hasNext())
	    	{
	    		dispatchers[i] = iter.next();
	    		i = i + 1;
	    	}
	    	
		}
		catch(Exception e)
		{
			// Log the error as well.
	        errorLogger.log(ERR_MSG_CONFIGPAGE_DISP_LOAD);
	        errorLogger.log(ERR_MSG_MESSAGE + e.getMessage());
	        
			burner.errorMessage(ERR_MSG_CONFIGPAGE_DISP_LOAD, e.getMessage());			
			return false;
		}

		return true;
	}
	
}
