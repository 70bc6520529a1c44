package com.norbevia.xqe.adminconsole.fragmentproducer.ui.page;

import com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen.HtmlBurner;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration.Parameter;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration.RequestContext;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.control.CheckBoxControl;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.control.ControlHelper;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.control.DropdownList;
import com.norbevia.xqe.adminconsole.server.JmxUtils;
import com.norbevia.xqe.adminconsole.server.QueryServerGroupCMCommand;
import com.norbevia.xqe.adminconsole.server.XqeAdministrator;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

/**
 * Admin page for the secured access layer cache. It has two roles, chosen by the mode passed to
 * the constructor: "flush" or "dump" runs that cache command against the selected server groups
 * and shows a result dialog; any other mode shows the server group table with the action links.
 */
public class SecuredAccessLayerPage extends Page {
	
	private static final String MSG_FAILURE = "Failed";
	private static final String MSG_SUCCESS = "Succeeded";
	private static final String COMMA = ", ";
	
	private Set<String> commandFailedForServerGroups = new HashSet<String> ();
	private String lastCommandExecuted = "";
	private static final String EMPTY_STRING = " ";
	private String mode = "display";
	private static final int INT_TEN = 10;
	private static final int INT_ONE = 1;
	private static final int INT_HUNDRED = 100;
	private static final String STR_SIXTEEN = "16";
	private static final String STR_TWO = "2";
	private static final String STR_ASTRIK = "*"; 
	public static final String DEFAULT_SERVER_GROUP = "Default Server Group";
	private Map<String,String> dispatcherToServerGroupMap = null;
	
	private List <String> selectedServerGroupsFormFieldNames = new ArrayList<String>();
	private List <String> selectedServerGroups = new ArrayList<String>();

	private static final String ALL_DISPATCHER_XPATH = "/configuration/descendant::dispatcher";
	
	private static final String XQE_SERVERGROUP_CHECKBOX = "xqe_servergroup_checkbox";
	
	/**
	 * The column headers of the server group table.
	 */
	protected List<String> columnHeaders = new ArrayList<String>();
	
	/**
	 * The column headers of the command response table.
	 */
	protected List<String> responseColumnHeaders = new ArrayList<String>();
	
	private static final int INT_FIFTY = 50;

	private static final String STR_TEN = "10";

	private static final String STR_FIFTEEN = "15";

	private static final String STR_ZERO = "0";

	private static final String STR_ELEVEN = "11";

	private static final String STR_ONE = "1";

	/**
	 * The ID of this page, as it appears in the query string.
	 */
	public static final String ID = "xqeSecuredAccessLayer";
	
	/**
	 * Localization key for label;
	 */
	public static final String LABEL = "label";
	
	/**
	 * Localization key for checkbox;
	 */
	public static final String CHECKBOX = "checkbox";
	
	/**
	 * Localization key for text box;
	 */
	public static final String EDIT_BOX = "editBox";
	
	/**
	 * Localization key for action;
	 */
	public static final String ACTION = "action";
	
	XQELogger errorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);
	private static final String ERR_MSG_MESSAGE = "ERROR: Message is ";
	
	String[] serverGroups = null;
	
	
	//Error message contants
	
	private static final String ERR_MSG_SALPAGE_SERVERGROUPS_LOAD =  "ERROR: Failure while loading list of server groups on SecuredAccessLayerPage ";
	
	protected RequestContext context;
	
	DropdownList ddlist = null;
	String activePage = null;
		
	/**
	 * Constructor.
	 * 
	 * @param ctxt the request context
	 * @param title the page title
	 * @param href the link to this page
	 * @param md the mode which will indicate what operation needs to be carried out
	 */
	public SecuredAccessLayerPage(RequestContext ctxt, String title, String href, String md) { 
		
		super(title, href);	
		mode = md;	
		if (mode.equals("flush")) {
			lastCommandExecuted = "Clear cache";
		} else if (mode.equals("dump")) {
			lastCommandExecuted = "Write cache state";
		}
	// This loads the dispatcher-to-server-group map once per page instance. A failure here is only
	// logged, and later lookups through the map then depend on it having been set.
	try {
			QueryServerGroupCMCommand command = new QueryServerGroupCMCommand(ALL_DISPATCHER_XPATH);
			command.setDoTrustedRequest(true);
			command.execute();
			dispatcherToServerGroupMap = command.getDispatcherToServerGroupMap();
		} catch (Exception e) {								
			errorLogger.log(ERR_MSG_SALPAGE_SERVERGROUPS_LOAD);
			
			// Some exceptions carry no message. That case is logged under a fixed label so the log
			// line is never "null".
			if (e.getMessage() == null) {
				errorLogger.log(ERR_MSG_MESSAGE + "NullPointerException");
			}
			else {
				errorLogger.log(ERR_MSG_MESSAGE + e.getMessage());
			}		
		}
			
		context = ctxt;
		
		// Get this servers selected state off the context
		List<Parameter> params = context.getRequestParameters();
		for (Parameter param : params) {
			// Each checkbox named xqe_servergroup_checkboxN has a hidden field named
			// xqe_servergroup_checkboxNHIDDEN that holds the group name. Names that already
			// contain "HIDDEN" are skipped so that each checked row is counted only once. Only
			// checked boxes reach the request, so the list holds only the selected rows.
			if (param.getName().indexOf(XQE_SERVERGROUP_CHECKBOX) >= 0 && param.getName().indexOf("HIDDEN") < 0) {
				selectedServerGroupsFormFieldNames.add(param.getName() + "HIDDEN");
			}
		}
		params = null; // Help the GC out...
		
		for (String serverGroupCheckBoxFormField : selectedServerGroupsFormFieldNames) {
			// This reads the group name from the hidden field that matches each checked box, e.g.
			// xqe_servergroup_checkbox3 leads to xqe_servergroup_checkbox3HIDDEN.
			selectedServerGroups.add(context.getParameter(serverGroupCheckBoxFormField));
		}
				 
		if (
				selectedServerGroups != null && 
				selectedServerGroups.size() > 0
			)
		{
						
			// The command runs during construction, before draw, so the failure set is complete by
			// the time drawResponseDialog reads it. A group goes into the failure set if any one
			// of its active dispatchers returns false.
			for (String serverGroup : selectedServerGroups) {								
				// If the server group query in the constructor threw, the map is still null and
				// this call fails.
				Set<String> dispatcherPaths = getDispatchersUnderServerGroup(serverGroup);
				Set<String> currentActiveDispatchers = JmxUtils.getDispatcherNames();
				for (String dispatcher : dispatcherPaths) {
					// Dispatchers that are configured but not currently registered are skipped
					// quietly. They count as neither success nor failure.
					if (
							currentActiveDispatchers.contains(dispatcher)
						)
					{
						if (mode.equals("flush")) {
							// "*" is passed for all three arguments.
							if (!XqeAdministrator.getInstance().getXqeService(dispatcher).getSALMetrics().flush(STR_ASTRIK, STR_ASTRIK, STR_ASTRIK)) {
								commandFailedForServerGroups.add(serverGroup);
							}						
						} else if (mode.equals("dump")) {
							if (!XqeAdministrator.getInstance().getXqeService(dispatcher).getSALMetrics().dump(STR_ASTRIK, STR_ASTRIK, STR_ASTRIK)) {
								commandFailedForServerGroups.add(serverGroup);
							}
						} 
					}
				}
			}		
		}
		
		// Keys to be localized, not literal text. drawTable divides 100 by the number of headers,
		// so this list must never be empty.
		columnHeaders.add("XQE_UI_xqeSALServerGroupColumnHeader");
		
		// The order matters: drawResponseDialog assigns widths by index, 30%, 5% and 65%.
		responseColumnHeaders.add("XQE_UI_xqeSALCommandColumnHeader");
		responseColumnHeaders.add("XQE_UI_xqeSALStatusColumnHeader");
		responseColumnHeaders.add("XQE_UI_xqeSALMessageColumnHeader");
	}
	
	/**
	 * Draw the page.
	 * 
	 * @param burner the html burner
	 * 
	 * @throws XMLStreamException if the stream fails.
	 */
	public void draw(HtmlBurner burner) throws XMLStreamException {
		
		boolean serverGroupsLoadSucceeded = false;
		
		drawTitleBar(burner);

		setPageID(burner, SecuredAccessLayerPage.ID);		

		// The page mode decides the output. Any value other than flush or dump draws the selection
		// form, and only then are the server groups loaded.
		if (!mode.equals("flush") && !mode.equals("dump")) {		
			setPageHeader(burner, "XQE_UI_xqeSALHeaderText");
			addVerticalSpace(burner);
						
			serverGroupsLoadSucceeded = loadServerGroups(burner);
			
			// If loading fails, the error has already been written by loadServerGroups, and the
			// table and actions are left out.
			if (serverGroupsLoadSucceeded) {
				drawTable(burner, serverGroups);
				addVerticalSpace(burner);
				
				drawActions(burner);				
			}
		} else {
			addVerticalSpace(burner);
			drawResponseDialog(burner);
		}
	}

	/**
	 * Get the parameters for this page
	 */
	@Override
	public String getStateParameters() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("page=").append(SecuredAccessLayerPage.ID);
		return buffer.toString();
	}
	
	private void addVerticalSpace(HtmlBurner burner) throws XMLStreamException
	{		
		// a one-row spacer table
		burner.elementStart("table");
		burner.addAttribute("width", "100%");
		burner.addAttribute("height", "11");
		burner.addAttribute("cellspacing", STR_ZERO);
		burner.addAttribute("cellpadding", STR_ZERO);
		burner.addAttribute("border", STR_ZERO);
		
		burner.elementStart("tr");
		
		burner.elementStart("td");
		
		burner.addEmptyElement("br");
				
		// close last cell
		burner.elementEnd("td");
		
		// close empty row
		burner.elementEnd("tr");
		
		// close the outer table
		burner.elementEnd("table");
	}
	
	/**
	 * Fills serverGroups with the distinct group names in sorted order. It returns false, after
	 * writing an error to the page, when loading throws, for example when the map was never
	 * loaded.
	 */
	private boolean loadServerGroups(HtmlBurner burner) throws XMLStreamException
	{		
		try
		{
			serverGroups = null;				
			Set<String> serverGroupSet = getServerGroups();
			// Sorting the names keeps the row order stable between requests. That matters because
			// the checkbox names carry the row number.
			serverGroups = serverGroupSet.toArray(new String[0]);
			Arrays.sort(serverGroups);	
		}
		catch (Exception e)
		{			
			errorLogger.log("ERROR: Failure while loading list of server groups on SecuredAccessLayerPage ");
	
			if (e.getMessage() == null) {
				errorLogger.log("ERROR: Message is NullPointerException");
			}
			else {
				errorLogger.log("ERROR: Message is " + e.getMessage());
			}
			burner.errorMessage(ERR_MSG_SALPAGE_SERVERGROUPS_LOAD, e.getMessage());
						
			return false;
		}
		
		return true;
	}
	
	/**
	 * The worker method that draws the html table of server groups. 
	 * 
	 * @param sg the server group names
	 * @throws XMLStreamException
	 */
	private void drawTable(HtmlBurner burner, String[] sg) throws XMLStreamException {

		addVerticalSpace(burner);
		
		// create the outer table
		burner.elementStart("table");
		burner.addAttribute("border", STR_ZERO);
		burner.addAttribute("cellpadding", STR_ONE);
		burner.addAttribute("cellspacing", STR_ZERO);
		burner.addAttribute("width", "100%");

		burner.elementStart("tr");
		burner.elementStart("td");
		burner.addAttribute("valign", "top");
		burner.addAttribute("width", "100%");
		burner.addAttribute("colspan", STR_TWO);

		burner.addEmptyElement("div");
		
		//start the table
		burner.elementStart("table");
			burner.addAttribute("width", "100%");
			burner.addAttribute("border", STR_ZERO);
			burner.addAttribute("cellpadding", STR_TWO);
			burner.addAttribute("cellspacing", STR_ZERO);
			burner.addAttribute("class", "cogstyle-table");
		
		//create table header
		burner.elementStart("thead");
		burner.addAttribute("id", "Header");
		burner.elementStart("tr");
		burner.addAttribute("class", "portlet-table-header");
		burner.elementStart("td");
		
		burner.addAttribute("height",STR_TEN);
		burner.addAttribute("class", "portlet-table-header");
		burner.addAttribute("style","padding-left:2px;padding-top:2px;");		
		burner.addAttribute("width", STR_SIXTEEN);
		burner.addAttribute("valign", "center");				
		
		//Add the control header. 
	    burner.elementStart("input");
	    burner.addAttribute("type", "checkbox");
	    burner.addAttribute("id", "control_checkbox");
	    burner.addAttribute("onclick", 
	    		"toggleChecks(document._THIS_pform, '" + XQE_SERVERGROUP_CHECKBOX + "', checked)");
		burner.elementEnd("input");
		
		burner.elementEnd("td");			

		//start cell
		burner.elementStart("td");
			burner.addAttribute("height",STR_FIFTEEN);
			burner.addAttribute("width",STR_ONE);
			//start text table
			burner.elementStart("table");
				burner.addAttribute("cellpadding",STR_ZERO);
				burner.addAttribute("cellspacing",STR_ZERO);
				burner.addAttribute("border",STR_ZERO);
			//start row
			burner.elementStart("tr");
				//create text cell
				burner.elementStart("td");
				burner.addAttribute("class", "tableHeaderDivider");
				//Add our spacer image
				burner.elementStart("img");
					burner.addAttribute("width", STR_ONE);
					burner.addAttribute("height", STR_FIFTEEN);
					burner.addAttribute("src", "$WEB$/ps/images/space.gif");
				burner.elementEnd("img");
				//close the cell
				burner.elementEnd("td");
			
				burner.elementStart("td");
				
				burner.addAttribute("height",STR_FIFTEEN);
				burner.addAttribute("width",STR_ONE);
		
				ControlHelper.addSpace(burner, INT_ONE, INT_TEN);
				burner.elementEnd("td");
		
				burner.elementStart("td");
				burner.addAttribute("class", "tableHeaderDivider");
				//Add our spacer image
				burner.elementStart("img");
					burner.addAttribute("width", STR_ONE);
					burner.addAttribute("height", STR_FIFTEEN);
					burner.addAttribute("src", "$WEB$/ps/images/space.gif");
				burner.elementEnd("img");
				//close the cell
				burner.elementEnd("td");
			burner.elementEnd("tr");
			//close the table
			burner.elementEnd("table");
		
		//close the cell
		burner.elementEnd("td");	

		//create the column headers
		int width = INT_HUNDRED / columnHeaders.size();
		for (int i = 0; i < columnHeaders.size(); i++) {
			String columnHeader = columnHeaders.get(i);
			
			burner.elementStart("td");
			
			burner.addAttribute("height",STR_TEN);
			burner.addAttribute("class", "portlet-table-header");
			burner.addAttribute("style","padding-left:2px;padding-top:2px;");
			burner.addAttribute("style", "text-align:left");
			
			burner.addAttribute("width", width + "%");
			
			ControlHelper.addLocalizedString(burner, columnHeader);
			burner.elementEnd("td");
			
			// Divider cells go only between headers, never after the last one.
			if (i + 1 < columnHeaders.size()) {		
				//start divider cell
				burner.elementStart("td");
					burner.addAttribute("height",STR_FIFTEEN);
					burner.addAttribute("width",STR_ONE);
					//start text table
					burner.elementStart("table");
						burner.addAttribute("cellpadding",STR_ZERO);
						burner.addAttribute("cellspacing",STR_ZERO);
						burner.addAttribute("border",STR_ZERO);
					//start row
					burner.elementStart("tr");
						//create text cell
						burner.elementStart("td");
						burner.addAttribute("class", "tableHeaderDivider");
						//Add our spacer image
						burner.elementStart("img");
							burner.addAttribute("width", STR_ONE);
							burner.addAttribute("height", STR_FIFTEEN);
							burner.addAttribute("src", "$WEB$/ps/images/space.gif");
						burner.elementEnd("img");
						//close the cell
						burner.elementEnd("td");
					burner.elementEnd("tr");
					//close the table
					burner.elementEnd("table");
				
				//close the cell
				burner.elementEnd("td");				
			}
		}
				
		//Empty trailing header cell
		burner.elementStart("td");
		
		burner.addAttribute("height",STR_TEN);
		burner.addAttribute("class", "portlet-table-header");
		burner.addAttribute("style","padding-left:2px;padding-top:2px;");		
		burner.addAttribute("width", STR_SIXTEEN);
		burner.addAttribute("valign", "center");				
		
		ControlHelper.addLocalizedString(burner, "");
		
						
		burner.elementEnd("td");
			
		//close header row
		burner.elementEnd("tr");
		
		//close the header
		burner.elementEnd("thead");
		
		//create table body
		burner.elementStart("tbody");
		
		//loop
		if (sg != null) {
						
			String groupName = null;
			for (int i=0; i < sg.length; i++) {
				
				groupName = sg[i];
				
				//draw data
				drawTableEntry(burner, groupName, i + 1, containsOnlyDefaultServerGroup(groupName, sg));
			}
		} else {
			//display no rows
			drawEmptyMessage(burner);
		}
		
		burner.elementEnd("tbody");
		
		//create table footer
		burner.elementStart("tfoot");
		
		burner.addAttribute("id", "Footer");
		
		//close the footer
		burner.elementEnd("tfoot");
		
		//close the table
		burner.elementEnd("table");
		
		//close the cell
		burner.elementEnd("td");
		
		//close the row
		//close the outer table
		burner.elementEnd("tr");
		burner.elementEnd("table");
	}

	
	
	/**
	 * Worker method that draws the html for a single row in the table of data.
	 * 
	 * @param bean the server group name
	 * @param rowIndex the one-based row number
	 * @param setChecked whether the row's check box is checked regardless of the request
	 * @throws XMLStreamException
	 */
	private void drawTableEntry(HtmlBurner burner, String bean, int rowIndex, boolean setChecked) throws XMLStreamException {
		
		boolean isChecked = false;
				
		//generate the html
		//start a row in the html table
		burner.elementStart("tr");
		
		//start the check box cell
		burner.elementStart("td");
		
		burner.addAttribute("height",STR_TEN);
		
		burner.addAttribute("class", "tableText");
		
		burner.addAttribute("halign", "right");
		burner.addAttribute("valign", "right");
		burner.addAttribute("align", "right");
		
		
		// Add the control
		
		for (String selectedServerGroupName : selectedServerGroups) {
			if (selectedServerGroupName.equals(bean)) {
				isChecked = true;
				break;
			}
		}
			
		// A lone Default Server Group row is always shown checked, even when the request did not
		// select it.
		if (setChecked && !isChecked) {
			isChecked = true;
		} 
			
		// The name must keep the xqe_servergroup_checkbox prefix. The constructor matches on it,
		// and the header's toggleChecks script uses it too.
		CheckBoxControl checkBox = new CheckBoxControl(
				XQE_SERVERGROUP_CHECKBOX + rowIndex, isChecked);
		
		checkBox.setEnabled(true);
		checkBox.draw(burner);

		burner.elementEnd("td");
		
		//start the icon cell
		burner.elementStart("td");
			
			burner.addAttribute("height",STR_TEN);
			
			burner.addAttribute("width",STR_SIXTEEN);
			burner.addAttribute("valign", "center");
						
			burner.elementStart("img");
				burner.addAttribute("src", "$WEB$/ps/cogadmin/images/icon_server_group.gif");
					
				//close the image
				burner.elementEnd("img");

			//close the data cell
			burner.elementEnd("td");
			
			//start the name cell
			burner.elementStart("td");
			
			burner.addAttribute("height",STR_TEN);
			burner.addAttribute("class", "portlet-form-field");
			burner.addAttribute("style", "padding-left:2px;padding-top:2px;");
			
			burner.addAttribute("width", INT_FIFTY + "%");
			
			burner.addAttribute("valign", "left");
			burner.addAttribute("halign", "left");
						
			// The default group is matched ignoring case and shown with a localized label. The
			// hidden field below still carries the raw name.
			if (bean.equalsIgnoreCase(DEFAULT_SERVER_GROUP))
			{
				//place entry in box
				ControlHelper.addLocalizedString(burner, "XQE_UI_xqeSALDefaultServerGroup");
			}
			else
			{
				//place entry in box
				ControlHelper.addLocalizedString(burner, bean);
			}
		
			//close cell
			burner.elementEnd("td");
			
			//create a new cell
			burner.elementStart("td");

			//create a hidden field
			burner.elementStart("input");
				burner.addAttribute("type", "hidden" );
				burner.addAttribute("name", XQE_SERVERGROUP_CHECKBOX + rowIndex + "HIDDEN");
				burner.addAttribute("value", bean);
			burner.elementEnd("input");
	
			//close the cell
			burner.elementEnd("td");
		
			//close the row
			burner.elementEnd("tr");
	}
	
	/**
	 * Worker method that draws the clear cache and write cache state links.
	 * 
	 * @throws XMLStreamException
	 */
	private void drawActions(HtmlBurner burner) throws XMLStreamException {
				
		//draw the cache action links
		burner.elementStart("table");
		burner.addAttribute("border", STR_ZERO);
		burner.addAttribute("cellpadding", STR_ZERO);
		burner.addAttribute("cellspacing", STR_ZERO);
		burner.addAttribute("width", "100%");
		burner.elementStart("tr");
			burner.elementStart("td");
			burner.addAttribute("width", INT_HUNDRED - INT_TEN + "%"); 
			burner.elementEnd("td");
			burner.elementStart("td");
			burner.addAttribute("align", "right");
			burner.addAttribute("class", "portlet-form-field");
			burner.addAttribute("nowrap", "true");
				burner.elementStart("a");
					//generate the href
					String addRowStr = "javascript:" + "flushadminform"+"(document.getElementById('_THIS_pform'))";
					burner.addAttribute("href", addRowStr);
				
					//put the link text into the a element
					ControlHelper.addLocalizedString(burner,"XQE_UI_xqeClearCacheLink");
						
					//close the a element
					burner.elementEnd("a");
				burner.elementEnd("td");
				ControlHelper.addSpace(burner, INT_ONE, INT_TEN);
				burner.elementStart("td");
				burner.addAttribute("align", "right");
				burner.addAttribute("class", "portlet-form-field");
				burner.addAttribute("nowrap", "true");
				burner.elementStart("a");
					//generate the href
					addRowStr = "javascript:" + "dumpadminform"+"(document.getElementById('_THIS_pform'))";
					burner.addAttribute("href", addRowStr);
					
					//put the link text into the a element
					ControlHelper.addLocalizedString(burner,"XQE_UI_xqeWriteCacheStateLink");
					
					//close the a element
					burner.elementEnd("a");
				burner.elementEnd("td");
			burner.elementEnd("tr");
		burner.elementEnd("table");
	}
		
	
	private Set<String> getServerGroups() {
						
		Set<String> sgs = new HashSet<String>();

		Set<String> dispPaths = dispatcherToServerGroupMap.keySet();
		
		for (String dispPath : dispPaths) {
			sgs.add(dispatcherToServerGroupMap.get(dispPath));						
		}
		
		return sgs;
	}
	
	private Set<String> getDispatchersUnderServerGroup(String sg) {
		
		Set<String> associatedDispatchers = new HashSet<String> ();
		
		Set<String> allDispatchers = dispatcherToServerGroupMap.keySet();
		
		String sgMappedToDispatcher = null;
		
		for (String dispatcher : allDispatchers) {	
			
			sgMappedToDispatcher = dispatcherToServerGroupMap.get(dispatcher);
			
			// The server group names are compared ignoring case. A null group in the map would
			// throw here.
			if (sgMappedToDispatcher.equalsIgnoreCase(sg)) {
				associatedDispatchers.add(dispatcher);
			}												
		}	
		
		return associatedDispatchers;
		
	}
		
	/**
	 * True only when the table has exactly one group and that group is Default Server Group,
	 * ignoring case.
	 */
	private boolean containsOnlyDefaultServerGroup(String currentSg, String[] sgArray) {
		if (sgArray.length == 1 && 
				currentSg.equalsIgnoreCase(DEFAULT_SERVER_GROUP)
				)
		{
			return true;
		} else {
			return false;
		}		
	}
	
	private void drawEmptyMessage(HtmlBurner burner) throws XMLStreamException
	{
		//generate the html
		//start a row in the html table
		burner.elementStart("tr");
				
		//start the first cell
		burner.elementStart("td");
		
		burner.addAttribute("height",STR_TEN);
		
		burner.addAttribute("class", "tableText");
		
		burner.addAttribute("halign", "right");
		burner.addAttribute("valign", "right");
		burner.addAttribute("align", "right");
				
		ControlHelper.addLocalizedString(burner, "");

		// add vertical space for empty message
		this.addVerticalSpace(burner);

		burner.elementEnd("td");
		
		//start the spacer cell
		burner.elementStart("td");
			
			burner.addAttribute("height",STR_FIFTEEN);
			burner.addAttribute("width",STR_ONE);
		
			burner.elementEnd("td");
			
			//create a new cell
			burner.elementStart("td");

			burner.addAttribute("height",STR_TEN);
			burner.addAttribute("width",STR_SIXTEEN);
			
			burner.addAttribute("valign", "center");

			ControlHelper.addLocalizedString(burner, "");

			// add vertical space for empty message
			this.addVerticalSpace(burner);
		
			//close the cell
			burner.elementEnd("td");
			
			//start the name cell
			burner.elementStart("td");
			
			burner.addAttribute("height",STR_TEN);
			
			burner.addAttribute("class", "portlet-form-label");
			
			burner.addAttribute("style", "padding-left:2px;padding-top:2px;");
			
			burner.addAttribute("width",INT_FIFTY + "%");
			burner.addAttribute("valign", "center");
			burner.addAttribute("halign", "center");
			
			ControlHelper.addLocalizedString(burner, "");
			
			// add vertical space for empty message
			this.addVerticalSpace(burner);

			//close cell
			burner.elementEnd("td");
			
			//create a new cell
			burner.elementStart("td");

			ControlHelper.addLocalizedString(burner, "");

			// add vertical space for empty message
			this.addVerticalSpace(burner);
			
			//close cell
			
			burner.elementEnd("td");
		
		
			//close the row
			burner.elementEnd("tr");

	}

private void drawResponseDialog(HtmlBurner burner) throws XMLStreamException {
		
		// create vertical space before start of response grid
		this.addVerticalSpace(burner);

		//Draw response grid
		// create the outer table
		burner.elementStart("table");
		burner.addAttribute("border", STR_ZERO);
		burner.addAttribute("cellpadding", STR_ONE);
		burner.addAttribute("cellspacing", STR_ZERO);
		burner.addAttribute("width", "100%");

		burner.elementStart("tr");
		burner.elementStart("td");
		burner.addAttribute("valign", "top");
		burner.addAttribute("width", "100%");
		burner.addAttribute("colspan", STR_TWO);

		burner.addEmptyElement("div");
		
		//start the table
		burner.elementStart("table");
			burner.addAttribute("width", "100%");
			burner.addAttribute("border", STR_ZERO);
			burner.addAttribute("cellpadding", STR_TWO);
			burner.addAttribute("cellspacing", STR_ZERO);
			burner.addAttribute("class", "cogstyle-table");
		
		//create table header
		burner.elementStart("thead");
		burner.addAttribute("id", "Header");
		burner.elementStart("tr");
		burner.addAttribute("class", "portlet-table-header");
		
		//Add cell for the empty column
		burner.elementStart("td");
		
		burner.addAttribute("height",STR_FIFTEEN);		
		burner.addAttribute("width",STR_ONE);
				
		ControlHelper.addLocalizedString(burner, EMPTY_STRING);
		ControlHelper.addLocalizedString(burner, EMPTY_STRING);
		burner.elementEnd("td");
		
		//start divider cell
		burner.elementStart("td");
			burner.addAttribute("height",STR_FIFTEEN);
			burner.addAttribute("width",STR_ONE);
			//start text table
			burner.elementStart("table");
				burner.addAttribute("cellpadding",STR_ZERO);
				burner.addAttribute("cellspacing",STR_ZERO);
				burner.addAttribute("border",STR_ZERO);
			//start row
			burner.elementStart("tr");
				burner.elementStart("td");
				ControlHelper.addSpace(burner, INT_ONE, INT_TEN);
				//close the cell
				burner.elementEnd("td");

				//create text cell
				burner.elementStart("td");
				burner.addAttribute("class", "tableHeaderDivider");
				//Add our spacer image
				burner.elementStart("img");
					burner.addAttribute("width", STR_ONE);
					burner.addAttribute("height", STR_FIFTEEN);
					burner.addAttribute("src", "$WEB$/ps/images/space.gif");
				burner.elementEnd("img");
				//close the cell
				burner.elementEnd("td");
			burner.elementEnd("tr");
			//close the table
			burner.elementEnd("table");
		
		//close the cell
		burner.elementEnd("td");	

		//create the column headers
		int width = 0;
		for (int i = 0; i < responseColumnHeaders.size(); i++) {
			String columnHeader = responseColumnHeaders.get(i);
			
			burner.elementStart("td");
			
			burner.addAttribute("height",STR_TEN);
			burner.addAttribute("class", "portlet-table-header");
			burner.addAttribute("style","padding-left:2px;padding-top:2px;");
			
			// The widths match responseColumnHeaders by index. 33 covers any headers added later.
			switch (i) {
			case 0:
				width = 30;
				break;
			case 1:
				width = 5;
				break;
			case 2: 
				width = 65;
				break;
			default:
				width = 33;
				break;
			}		
			
			burner.addAttribute("width", width + "%");		
						
			ControlHelper.addLocalizedString(burner, columnHeader);
			burner.elementEnd("td");
			
			if (i + 1 < responseColumnHeaders.size()) {		
				//start divider cell
				burner.elementStart("td");
					burner.addAttribute("height",STR_FIFTEEN);
					burner.addAttribute("width",STR_ONE);
					//start text table
					burner.elementStart("table");
						burner.addAttribute("cellpadding",STR_ZERO);
						burner.addAttribute("cellspacing",STR_ZERO);
						burner.addAttribute("border",STR_ZERO);
					//start row
					burner.elementStart("tr");
						//create text cell
						burner.elementStart("td");
						burner.addAttribute("class", "tableHeaderDivider");
						//Add our spacer image
						burner.elementStart("img");
							burner.addAttribute("width", STR_ONE);
							burner.addAttribute("height", STR_FIFTEEN);
							burner.addAttribute("src", "$WEB$/ps/images/space.gif");
						burner.elementEnd("img");
						//close the cell
						burner.elementEnd("td");
					burner.elementEnd("tr");
					//close the table
					burner.elementEnd("table");
				
				//close the cell
				burner.elementEnd("td");				
			}
		}
				
		//Empty trailing header cell
		burner.elementStart("td");
				
		burner.addAttribute("height",STR_TEN);
		burner.addAttribute("class", "portlet-table-header");
		burner.addAttribute("style","padding-left:2px;padding-top:2px;");		
		burner.addAttribute("width", STR_SIXTEEN);
		burner.addAttribute("valign", "center");
		
		ControlHelper.addLocalizedString(burner, "");
								
		burner.elementEnd("td");
			
		//close header row
		burner.elementEnd("tr");
		
		//close the header
		burner.elementEnd("thead");
		
		//create table body
		burner.elementStart("tbody");
		
		// place the response values in row
	
		if (
			commandFailedForServerGroups != null && 
			commandFailedForServerGroups.size() > 0
		) {
			
			String commaSeparatedListOfErrServergroups = "";
			int lastIndex;
			
			for (String erroneousServerGroup : commandFailedForServerGroups) {
				commaSeparatedListOfErrServergroups = commaSeparatedListOfErrServergroups + erroneousServerGroup +
					COMMA;
			}
			
			// This trims the trailing ", ". For example, "A, B, " becomes "A, B". The order
			// follows the HashSet, so it is not sorted.
			if (commaSeparatedListOfErrServergroups.endsWith(COMMA)) {
				lastIndex = commaSeparatedListOfErrServergroups.lastIndexOf(COMMA);
				commaSeparatedListOfErrServergroups = commaSeparatedListOfErrServergroups.substring(0, lastIndex);
			}
			
			drawCommandResponse(burner, lastCommandExecuted, MSG_FAILURE, commaSeparatedListOfErrServergroups);
		} else {
			// When no group failed, the result shows success. That includes the case where nothing
			// was selected or no dispatcher was active.
			drawCommandResponse(burner, lastCommandExecuted, MSG_SUCCESS, "");
		}
		
		burner.elementEnd("tbody");
		
		//create table footer
		burner.elementStart("tfoot");
		
		burner.addAttribute("id", "Footer");
		
		//close the footer
		burner.elementEnd("tfoot");
		
		//close the table
		burner.elementEnd("table");
		
		//close the cell
		burner.elementEnd("td");
		
		//close the row
		//close the outer table
		burner.elementEnd("tr");
		burner.elementEnd("table");
					
		
		addVerticalSpace(burner);
		addVerticalSpace(burner);

		//create the commandbar container
		burner.elementStart("div");
			burner.addAttribute("class", "cogstyle-dialog-commandbar");
		
			//create a table for widgets on the command bar
			burner.elementStart("table");
				burner.addAttribute("cellspacing", 0);
				burner.addAttribute("cellpadding", 0);
				burner.addAttribute("width", "100%");
				burner.addAttribute("border", 0);
				
			//create the body
			burner.elementStart("tbody");
				//start the row
				burner.elementStart("tr");
					//create a cell
					burner.elementStart("td");
						burner.addAttribute("align", "left" );
						//create button
						burner.elementStart("button");
							burner.addAttribute("type", "button");
							burner.addAttribute("width", "73");
							burner.addAttribute("height", "18");
							burner.addAttribute("class", "cogstyle-dialog-button");
							burner.addAttribute("onclick", "javascript:" + "performClose" +
									"(document.getElementById('_THIS_pform'))");
							
							ControlHelper.addLocalizedString(burner,"XQE_UI_xqeCloseButtonCaption");
						//close the button
						burner.elementEnd("button");
					burner.elementEnd("td");
				//close the row
				burner.elementEnd("tr");
			//close the body
			burner.elementEnd("tbody");
		//close table
		burner.elementEnd("table");
							
		//close the command bar container
		burner.elementEnd("div");
	}


private void drawCommandResponse(HtmlBurner burner, String commandName, 
		String status, String message) throws XMLStreamException {
	
	burner.elementStart("tr");
	
	burner.elementStart("td");

	ControlHelper.addLocalizedString(burner, EMPTY_STRING);
	
	burner.elementEnd("td");
	
	burner.elementEnd("tr");
	
	//start a row in the html table
	burner.elementStart("tr");
		
			//start the first cell
			burner.elementStart("td");
			
			burner.addAttribute("height",STR_TEN);
			
			burner.addAttribute("class", "tableText");
			
			burner.addAttribute("halign", "right");
			burner.addAttribute("valign", "right");
			burner.addAttribute("align", "right");
							
			ControlHelper.addLocalizedString(burner, EMPTY_STRING);
			
			burner.elementEnd("td");
			
			//start the spacer cell
			burner.elementStart("td");
				
				burner.addAttribute("height",STR_FIFTEEN);
				burner.addAttribute("width",STR_ONE);
						
					//start a table
					burner.elementStart("table");
					burner.addAttribute("cellpadding", STR_ZERO);
					burner.addAttribute("cellspacing", STR_ZERO);
					burner.addAttribute("border", STR_ZERO);
						
						//start row and append the td to it
						burner.elementStart("tr");
							burner.elementStart("td");
							ControlHelper.addSpace(burner, INT_ONE, INT_TEN);				
							burner.elementEnd("td");
							burner.elementStart("td");	
								burner.addAttribute("width", STR_ONE);
								burner.addAttribute("height",STR_FIFTEEN);
								
							//close the td
							burner.elementEnd("td");
							
						//close the row
						burner.elementEnd("tr");
						
					//close the table
					burner.elementEnd("table");
								
			burner.elementEnd("td");	
		
		//create the next cell
		burner.elementStart("td");	
			burner.addAttribute("height",STR_TEN);
			burner.addAttribute("valign", "center");
			burner.addAttribute("halign", "center");
			// The response text depends on the command label set in the constructor. Anything
			// other than a write cache command is shown as the clear cache response.
			if (lastCommandExecuted.equals("Write cache state")) {
				ControlHelper.addLocalizedString(burner, "XQE_UI_xqeWriteCacheResponse");	
			} else {
				ControlHelper.addLocalizedString(burner, "XQE_UI_xqeClearCacheResponse");	
			}					
			
		burner.elementEnd("td");
			
			//start the spacer cell
		burner.elementStart("td");
		
			burner.addAttribute("height",STR_FIFTEEN);
			burner.addAttribute("width",STR_ONE);
				
					//start a table
					burner.elementStart("table");
					burner.addAttribute("cellpadding", STR_ZERO);
					burner.addAttribute("cellspacing", STR_ZERO);
					burner.addAttribute("border", STR_ZERO);
						
						//start row and append the td to it
						burner.elementStart("tr");
							burner.elementStart("td");
								burner.addAttribute("width", STR_ONE);
								burner.addAttribute("height",STR_FIFTEEN);
								
							//close the td
							burner.elementEnd("td");
							
						//close the row
						burner.elementEnd("tr");
						
					//close the table
					burner.elementEnd("table");
								
			burner.elementEnd("td");
				
			
		//create the next cell
		burner.elementStart("td");	
			burner.addAttribute("height",STR_TEN);
			burner.addAttribute("valign", "center");
			burner.addAttribute("halign", "center");
			if (status.equals(MSG_FAILURE)) {
				ControlHelper.addLocalizedString(burner, "XQE_UI_xqeFailureResponse");	
			} else {
				ControlHelper.addLocalizedString(burner, "XQE_UI_xqeSuccessResponse");
			}					
			
		burner.elementEnd("td");
			
			//start the spacer cell
		burner.elementStart("td");
		
			burner.addAttribute("height",STR_FIFTEEN);
			burner.addAttribute("width",STR_ONE);
				
					//start a table
					burner.elementStart("table");
					burner.addAttribute("cellpadding", STR_ZERO);
					burner.addAttribute("cellspacing", STR_ZERO);
					burner.addAttribute("border", STR_ZERO);
						
						//start row and append the td to it
						burner.elementStart("tr");
							burner.elementStart("td");
								burner.addAttribute("width", STR_ONE);
								burner.addAttribute("height",STR_FIFTEEN);
								
							//close the td
							burner.elementEnd("td");
							
						//close the row
						burner.elementEnd("tr");
						
					//close the table
					burner.elementEnd("table");
								
			burner.elementEnd("td");
				
			
		//create the next cell
		burner.elementStart("td");	
			burner.addAttribute("height",STR_TEN);
			burner.addAttribute("valign", "center");
			burner.addAttribute("halign", "center");
			
			// The failure prefix is added only when there is a list of groups to show. The message
			// itself is always passed to the localizer, even when it is empty.
			if (message != null && !message.equals("")) {
				ControlHelper.addLocalizedString(burner, "XQE_UI_xqeFailureMessage");
				ControlHelper.addLocalizedString(burner, EMPTY_STRING);
			}
			
			ControlHelper.addLocalizedString(burner, message);
			
		burner.elementEnd("td");
			
		
	burner.elementEnd("tr");
	
	burner.elementStart("tr");
		
		burner.elementStart("td");
		
		ControlHelper.addLocalizedString(burner, EMPTY_STRING);
		
		burner.elementEnd("td");
			
		
	burner.elementEnd("tr");
}

	private void drawTitleBar(HtmlBurner burner) throws XMLStreamException {
		// create the title bar table
		burner.elementStart("table");
		burner.addAttribute("border", STR_ZERO);
		burner.addAttribute("cellspacing", STR_ZERO);
		burner.addAttribute("cellpadding", STR_ZERO);
		burner.addAttribute("width", "100%");
		burner.addAttribute("class", "cogstyle-portlet-caption-bar");
		
		burner.elementStart("tr");
		
		burner.elementStart("td");
		burner.addAttribute("valign", "top");
		burner.addAttribute("width", "100%");
		burner.addAttribute("class", "cogstyle-portlet-caption");
		
		burner.elementStart("span");
		burner.addAttribute("width", "100%");
		
		// The title follows the same mode test as draw, so the result dialog gets the result
		// title.
		if (!mode.equals("flush") && !mode.equals("dump")) {
			ControlHelper.addLocalizedString(burner, "XQE_UI_xqeDialogTitleText");
		} else {
			ControlHelper.addLocalizedString(burner, "XQE_UI_xqeDialogResultTitleText");
		}
		burner.elementEnd("span");		
				
		// close the caption cell and row
		burner.elementEnd("td");
		burner.elementEnd("tr");
		// close the title bar table
		burner.elementEnd("table");
	}


}
