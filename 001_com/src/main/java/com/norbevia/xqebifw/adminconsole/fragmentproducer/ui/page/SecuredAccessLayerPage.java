/*
 * Renders an admin page that lists server groups with checkboxes. On a follow-up request it runs a
 * clear-cache or write-cache-state command against the dispatchers of the ticked groups and shows
 * a result table. The constructor does this work before anything is drawn. It fetches
 * dispatcher-to-group and dispatcher-to-path maps through a configuration query and recovers the
 * selected group names from the submitted hidden fields. In "flush" or "dump" mode it then calls
 * the REST admin operation for each dispatcher whose path is among the active dispatchers,
 * recording every group with a failed call. draw then branches on mode: listing mode builds the
 * sorted group table and two action links, while flush and dump build the result dialog from the
 * recorded failures. The hidden-field name written by drawTableEntry is the checkbox name plus
 * "HIDDEN", and the constructor rebuilds exactly that name, so both sides must change together.
 */
package com.norbevia.xqebifw.adminconsole.fragmentproducer.ui.page;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen.HtmlBurner;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration.Parameter;
import com.norbevia.xqebifw.adminconsole.fragmentproducer.ui.configuration.RequestContext;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.control.CheckBoxControl;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.control.ControlHelper;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.control.DropdownList;
import com.norbevia.xqebifw.adminconsole.fragmentproducer.utilities.Utils;
import com.norbevia.xqebifw.adminconsole.qsat.server.OptionsXMLProcessor;
import com.norbevia.xqe.adminconsole.server.JmxUtils;
import com.norbevia.xqebifw.adminconsole.server.QueryServerGroupCMCommand;
import com.norbevia.xqebifw.management.XqeRESTAdminOperations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.page.Page;

/**
 * Each instance serves one request in one mode: the constructor fills the request-derived fields,
 * and draw only reads them afterwards.
 */
public class SecuredAccessLayerPage extends Page {
	/**
	 * Passed as the status to drawCommandResponse, which compares it against the literal text
	 * "Failed", so the two strings must stay identical.
	 */
	private static final String MSG_FAILURE = "Failed";

	private static final String MSG_SUCCESS = "Succeeded";

	private static final String COMMA = ", ";

	/**
	 * Groups for which at least one flush or dump call returned false; a group appears once
	 * however many of its dispatchers failed, and an empty set makes the result dialog report
	 * success.
	 */
	private Set<String> commandFailedForServerGroups = new HashSet<String>();

	/**
	 * Set from mode in the constructor; drawCommandResponse compares it with "Write cache state"
	 * to pick the command label, and in any other mode it stays empty.
	 */
	private String lastCommandExecuted = "";

	private static final String EMPTY_STRING = " ";

	/**
	 * Replaced by the constructor argument: "flush" and "dump" run a command and show the result,
	 * while any other value shows the listing and runs no command.
	 */
	private String mode = "display";

	private static final int INT_TEN = 10;

	private static final int INT_ONE = 1;

	private static final int INT_HUNDRED = 100;

	private static final String STR_SIXTEEN = "16";

	private static final String STR_TWO = "2";

	private static final String STR_ASTRIK = "*";

	/**
	 * Compared case-insensitively; shown through a localized label, and pre-ticked when it is the
	 * only group in the list.
	 */
	public static final String DEFAULT_SERVER_GROUP = "Default Server Group";

	/**
	 * Keyed by dispatcher default name, valued by server group name; filled in the constructor and
	 * left null if the configuration query throws.
	 */
	private Map<String, String> dispatcherToServerGroupMap = null;

	/**
	 * Maps dispatcher default name to dispatcher path, the form in which the active-dispatcher set
	 * from JmxUtils is compared.
	 */
	private Map<String, String> dispatcherDefaultnameToDispatcherPathMap = null;

	/**
	 * Hidden-input names paired with each submitted checkbox, e.g. a submitted
	 * xqe_servergroup_checkbox3 gives xqe_servergroup_checkbox3HIDDEN.
	 */
	private List<String> selectedServerGroupsFormFieldNames = new ArrayList<String>();

	/**
	 * Group names read from those hidden inputs; used to choose target dispatchers and to re-tick
	 * the matching boxes when the listing is drawn.
	 */
	private List<String> selectedServerGroups = new ArrayList<String>();

	/**
	 * XPath given to the configuration query to select every dispatcher element at any depth of
	 * the configuration.
	 */
	private static final String ALL_DISPATCHER_XPATH = "/configuration/descendant::dispatcher";

	/**
	 * Checkbox names are this prefix plus a 1-based row index; it is also the prefix handed to the
	 * select-all script and the marker searched for in request parameter names.
	 */
	private static final String XQE_SERVERGROUP_CHECKBOX = "xqe_servergroup_checkbox";

	/**
	 * Localization keys for the listing's data columns; drawTable divides 100 by their count, and
	 * the constructor adds one key, so that column gets 100 / 1 = 100%.
	 */
	protected List<String> columnHeaders = new ArrayList<String>();

	/**
	 * Localization keys for the result table; drawResponseDialog gives positions 0, 1 and 2 fixed
	 * widths of 30%, 5% and 65%.
	 */
	protected List<String> responseColumnHeaders = new ArrayList<String>();

	private static final int INT_FIFTY = 50;

	private static final String STR_TEN = "10";

	private static final String STR_FIFTEEN = "15";

	private static final String STR_ZERO = "0";

	private static final String STR_ELEVEN = "11";

	private static final String STR_ONE = "1";

	public static final String ID = "xqeSecuredAccessLayer";

	public static final String LABEL = "label";

	public static final String CHECKBOX = "checkbox";

	public static final String EDIT_BOX = "editBox";

	public static final String ACTION = "action";

	public static final String COLUMN_ID_PREFIX = "col";

	/**
	 * Every failure path in this class writes its messages through this error-level logger.
	 */
	XQELogger errorLogger = XQELog.getLogger(ServiceEnumeration.XQE,
			"XQE", "Exception", LogLevel.ERROR);

	private static final String ERR_MSG_MESSAGE = "ERROR: Message is ";

	/**
	 * Sorted group names produced by loadServerGroups and passed to drawTable; reset to null at
	 * the start of each load.
	 */
	String[] serverGroups = null;

	private static final String ERR_MSG_SALPAGE_SERVERGROUPS_LOAD = "ERROR: Failure while loading list of server groups on SecuredAccessLayerPage ";

	/**
	 * Source of the request parameters, the CAM passport passed to the admin calls and the product
	 * locale used for messages.
	 */
	protected RequestContext context;

	DropdownList ddlist = null;

	String activePage = null;

	/**
	 * Building the page for a flush or dump request already runs the command against the
	 * dispatchers, before draw is called.
	 */
	public SecuredAccessLayerPage(RequestContext ctxt, String title,
			String href, String md) {
		super(title, href);

		// md must be non-null, because the comparisons below call equals on it.
		mode = md;
		if (mode.equals("flush")) {
			lastCommandExecuted = "Clear cache";
		} else if (mode.equals("dump")) {
			lastCommandExecuted = "Write cache state";
		}

		// A failure here is only logged and leaves both maps null; in listing mode
		// loadServerGroups then fails on the null map and reports the error on the page.
		try {
			QueryServerGroupCMCommand command = new QueryServerGroupCMCommand(
					SecuredAccessLayerPage.ALL_DISPATCHER_XPATH);
			command.setDoTrustedRequest(true);
			command.execute();
			dispatcherToServerGroupMap = command
					.getDispatcherDefaultNameToServerGroupMap();
			dispatcherDefaultnameToDispatcherPathMap = command
					.getDispatcherDefaultNameToPathMap();
		} catch (Exception e) {
			errorLogger.log(SecuredAccessLayerPage.ERR_MSG_SALPAGE_SERVERGROUPS_LOAD);
			// An exception without a message is logged with the literal text NullPointerException
			// instead of a null message.
			if (e.getMessage() == null) {
				errorLogger.log(SecuredAccessLayerPage.ERR_MSG_MESSAGE
						+ "NullPointerException");
			} else {
				errorLogger.log(SecuredAccessLayerPage.ERR_MSG_MESSAGE
						+ e.getMessage());
			}
		}

		context = ctxt;
		// Only ticked checkboxes count here: a browser submits a checkbox only when it is checked,
		// and the HIDDEN test drops the paired hidden inputs, which are submitted for every row.
		List<Parameter> params = context.getRequestParameters();
		for (Parameter param : params) {
			if (param.getName().indexOf(
					SecuredAccessLayerPage.XQE_SERVERGROUP_CHECKBOX) >= 0
					&& param.getName().indexOf("HIDDEN") < 0) {
				// The checkbox value holds the XML-encoded name, so the raw group name is read
				// instead from the hidden input named after this checkbox plus HIDDEN.
				selectedServerGroupsFormFieldNames.add(param.getName()
						+ "HIDDEN");
			}
		}

		params = null;

		// Each collected hidden-field name resolves to the raw group name that drawTableEntry
		// wrote into it.
		for (String serverGroupCheckBoxFormField : selectedServerGroupsFormFieldNames) {
			selectedServerGroups.add(context
					.getParameter(serverGroupCheckBoxFormField));
		}

		String tempDispatcherPath = null;

		// This runs in every mode; in listing mode the loops still walk the dispatchers, but
		// neither command branch below is taken.
		if (selectedServerGroups != null && selectedServerGroups.size() > 0) {
			for (String serverGroup : selectedServerGroups) {
				Set<String> dispatcherNames = getDispatchersUnderServerGroup(serverGroup);
				// Fetched once per selected group; a dispatcher is targeted only when its
				// configured path is in this set, and the others are skipped without counting as
				// failures.
				Set<String> currentActiveDispatcherPaths = JmxUtils
						.getDispatcherNames();
				for (String dispatcherName : dispatcherNames) {
					tempDispatcherPath = dispatcherDefaultnameToDispatcherPathMap
							.get(dispatcherName);
					if (currentActiveDispatcherPaths
							.contains(tempDispatcherPath)) {
						String camPassport = context.getCAMPassport();
						// Check if it is a flush operation
						if (mode.equals("flush")) {
							// The three asterisk arguments are passed unchanged to the REST call;
							// a false result marks the whole group failed, but the group's
							// remaining dispatchers are still tried.
							if (!XqeRESTAdminOperations.flush(dispatcherName,
									camPassport,
									SecuredAccessLayerPage.STR_ASTRIK,
									SecuredAccessLayerPage.STR_ASTRIK,
									SecuredAccessLayerPage.STR_ASTRIK)) {
								commandFailedForServerGroups.add(serverGroup);
							}
							// Check if it is a dump operation
						} else if (mode.equals("dump")) {
							// Handled like flush: any false return from a dispatcher adds its
							// group to the failed set.
							if (!XqeRESTAdminOperations.dump(dispatcherName,
									camPassport,
									SecuredAccessLayerPage.STR_ASTRIK,
									SecuredAccessLayerPage.STR_ASTRIK,
									SecuredAccessLayerPage.STR_ASTRIK)) {
								commandFailedForServerGroups.add(serverGroup);
							}
						}
					}
				}
			}
		}

		// The header keys are added after the commands have run; only the drawing methods read
		// them.
		columnHeaders.add("XQE_UI_xqeSALServerGroupColumnHeader");

		responseColumnHeaders.add("XQE_UI_xqeSALCommandColumnHeader");
		responseColumnHeaders.add("XQE_UI_xqeSALStatusColumnHeader");
		responseColumnHeaders.add("XQE_UI_xqeSALMessageColumnHeader");
	}

	/**
	 * Writes the title bar and the page id, then either the result dialog or the header, group
	 * table and action links.
	 */
	@Override
	public void draw(HtmlBurner burner) throws XMLStreamException {
		boolean serverGroupsLoadSucceeded = false;

		drawTitleBar(burner);

		setPageID(burner, ID);

		// Flush and dump requests show only the outcome recorded in the constructor; the group
		// list and action links appear only in other modes.
		if (mode.equals("flush") || mode.equals("dump")) {
			addVerticalSpace(burner);
			drawResponseDialog(burner);
		} else {
			setPageHeader(burner, "XQE_UI_xqeSALHeaderText");

			addVerticalSpace(burner);

			// On failure loadServerGroups has already written an error message, so the table and
			// actions are left out.
			serverGroupsLoadSucceeded = loadServerGroups(burner);

			if (serverGroupsLoadSucceeded) {
				drawTable(burner, serverGroups);

				addVerticalSpace(burner);

				drawActions(burner);
			}
		}

	}

	@Override
	public String getStateParameters() {
		StringBuilder buffer = new StringBuilder();

		// Only the page id is encoded; the mode and the selected groups are not part of the
		// returned state.
		buffer.append("page=").append(ID);

		return buffer.toString();
	}

	/**
	 * Adds vertical space in between elements
	 * 
	 * 
	 * @param burner
	 * @throws XMLStreamException
	 */
	private void addVerticalSpace(HtmlBurner burner) throws XMLStreamException {
		// An 11-pixel-high, full-width layout table holding one line break, marked as presentation
		// for assistive technology.
		burner.elementStart("table");
		burner.addAttribute("width", "100%");
		burner.addAttribute("height", "11");
		burner.addAttribute("cellspacing", "0");
		burner.addAttribute("cellpadding", "0");
		burner.addAttribute("border", "0");
		burner.addAttribute("role", "presentation");

		burner.elementStart("tr");
		burner.elementStart("td");
		burner.addEmptyElement("br");
		burner.elementEnd("td");
		burner.elementEnd("tr");
		burner.elementEnd("table");

	}

	/**
	 * Loads the set of server groups
	 * 
	 * @param burner
	 * @return
	 * @throws XMLStreamException
	 */
	private boolean loadServerGroups(HtmlBurner burner)
			throws XMLStreamException {
		try {
			// Cleared first so that a failed load cannot leave a list from an earlier call in
			// place.
			serverGroups = null;
			Set<String> serverGroupSet = getServerGroups();
			// Sorted by natural String order, which is case-sensitive: "east", "West" and "Default
			// Server Group" come out as "Default Server Group", "West", "east".
			serverGroups = serverGroupSet.toArray(new String[] {});
			Arrays.sort(serverGroups);
			return true;
		} catch (Exception e) {
			errorLogger
					.log(SecuredAccessLayerPage.ERR_MSG_SALPAGE_SERVERGROUPS_LOAD);
			if (e.getMessage() == null) {
				errorLogger.log(SecuredAccessLayerPage.ERR_MSG_MESSAGE
						+ "NullPointerException");
			} else {
				errorLogger.log(SecuredAccessLayerPage.ERR_MSG_MESSAGE
						+ e.getMessage());
			}
			// The same fixed text and the exception message go onto the page, so the failure is
			// visible to the user as well as logged.
			burner.errorMessage(
					SecuredAccessLayerPage.ERR_MSG_SALPAGE_SERVERGROUPS_LOAD,
					e.getMessage());
			return false;
		}

	}

	/**
	 * Draws table that displays list of available server groups
	 * 
	 * @param burner
	 * @param sg
	 * @throws XMLStreamException
	 */
	private void drawTable(HtmlBurner burner, String[] sg)
			throws XMLStreamException {
		// Running column index used to build the ids col0, col1 and onward, which the body cells
		// reference through their headers attribute.
		int col = 0;

		addVerticalSpace(burner);

		burner.elementStart("table");
		burner.addAttribute("border", STR_ZERO);
		burner.addAttribute("cellpadding", STR_ONE);
		burner.addAttribute("cellspacing", STR_ZERO);
		burner.addAttribute("width", "100%");
		burner.addAttribute("role", "presentation");

		burner.elementStart("tr");
		burner.elementStart("td");
		burner.addAttribute("valign", "top");
		burner.addAttribute("width", "100%");
		burner.addAttribute("colspan", STR_TWO);
		burner.addEmptyElement("div");

		burner.elementStart("table");
		burner.addAttribute("width", "100%");
		burner.addAttribute("border", STR_ZERO);
		burner.addAttribute("cellpadding", STR_TWO);
		burner.addAttribute("cellspacing", STR_ZERO);
		burner.addAttribute("class", "cogstyle-xqe-table");
		burner
				.addAttribute(
						"summary",
						XQEMessages.getMessage(
								XQEMessageKeys.UI_xqeSALHeaderText, context
										.getProductLocale()));

		burner.elementStart("thead");
		burner.addAttribute("id", "Header");

		burner.elementStart("tr");
		burner.addAttribute("class", "dialogHeader");
		burner.elementStart("th");
		burner.addAttribute("height", STR_TEN);
		burner.addAttribute("class", "dialogHeader");
		burner.addAttribute("style", "padding-left:2px;padding-top:2px;");
		burner.addAttribute("width", SecuredAccessLayerPage.STR_SIXTEEN);
		burner.addAttribute("valign", "center");
		// col0 is the select-all checkbox column.
		burner.addAttribute("id", SecuredAccessLayerPage.COLUMN_ID_PREFIX
				+ col++);// Action
		// checkbox
		
		
		burner.elementStart("input");
		burner.addAttribute("type", CHECKBOX);
		burner.addAttribute("id", "control_checkbox");
		burner.addAttribute("title", XQEMessages.getMessage(
				XQEMessageKeys.UI_xqeROLAPQSATSelectAllCubes, context
						.getProductLocale()));
		// The client-side toggleChecks function receives the page form, the row checkbox prefix
		// and this box's checked state.
		burner.addAttribute("onclick", "toggleChecks(document._THIS_pform, '"
				+ SecuredAccessLayerPage.XQE_SERVERGROUP_CHECKBOX
				+ "', checked)");
		
		burner.elementEnd("input");

		burner.elementEnd("th");// Action checkbox

		burner.elementStart("th");
		burner.addAttribute("height", "15");
		burner.addAttribute("width", STR_ONE);
		burner.addAttribute("class", "dialogHeader");
		// col1 is a narrow divider column drawn as a 1-pixel spacer image on each side of a small
		// gap.
		burner.addAttribute("id", SecuredAccessLayerPage.COLUMN_ID_PREFIX
				+ col++);// Action
		burner.elementStart("table");
		burner.addAttribute("cellpadding", STR_ZERO);
		burner.addAttribute("cellspacing", STR_ZERO);
		burner.addAttribute("border", STR_ZERO);
		burner.addAttribute("role", "presentation");

		burner.elementStart("tr");
		burner.elementStart("td");
		burner.addAttribute("class", "tableHeaderDivider");
		burner.elementStart("img");
		burner.addAttribute("width", "1");
		burner.addAttribute("height", STR_FIFTEEN);
		burner.addAttribute("src", "$WEB$/ps/images/space.gif");
		burner.addAttribute("alt", "");
		burner.elementEnd("img");
		burner.elementEnd("td");// Table cell
		burner.elementStart("td");
		burner.addAttribute("height", STR_FIFTEEN);
		burner.addAttribute("width", STR_ONE);
		ControlHelper.addSpace(burner, 1, 10);
		burner.elementEnd("td");
		burner.elementStart("td");
		burner.addAttribute("class", "tableHeaderDivider");
		burner.elementStart("img");
		burner.addAttribute("width", STR_ONE);
		burner.addAttribute("height", STR_FIFTEEN);
		burner.addAttribute("src", "$WEB$/ps/images/space.gif");
		burner.addAttribute("alt", "");
		burner.elementEnd("img");
		burner.elementEnd("td");// Table cell
		burner.elementEnd("tr");// Table row
		burner.elementEnd("table");// Table

		burner.elementEnd("th");// Action row/column

		// Integer division: one header gives 100%, and three headers would give 33% each, leaving
		// 1% unassigned.
		int width = SecuredAccessLayerPage.INT_HUNDRED / columnHeaders
				.size();
		for (int i = 0; i < columnHeaders.size(); i++) {
			String columnHeader = columnHeaders.get(i);
			burner.elementStart("th");
			burner.addAttribute("height", STR_TEN);
			burner.addAttribute("class", "dialogHeader");
			burner.addAttribute("style", "padding-left:2px;padding-top:2px;text-align:left");
			burner.addAttribute("width", width + "%");
			burner.addAttribute("id", SecuredAccessLayerPage.COLUMN_ID_PREFIX
					+ col++);// Action
			ControlHelper.addLocalizedString(burner, columnHeader);
			burner.elementEnd("th");
			// A divider header is written only between two data headers, never after the last one.
			if (i + 1 < columnHeaders.size()) {
				burner.elementStart("th");
				burner.addAttribute("height", STR_FIFTEEN);
				burner.addAttribute("width", STR_ONE);
				burner.elementStart("table");
				burner.addAttribute("cellpadding", STR_ZERO);
				burner.addAttribute("cellspacing", STR_ZERO);
				burner.addAttribute("border", STR_ZERO);
				burner.addAttribute("role", "presentation");

				burner.elementStart("tr");
				burner.elementStart("td");
				burner.addAttribute("class", "tableHeaderDivider");
				burner.elementStart("img");
				burner.addAttribute("width", STR_ONE);
				burner.addAttribute("height", STR_FIFTEEN);
				burner.addAttribute("src", "$WEB$/ps/images/space.gif");
				burner.addAttribute("alt", "");
				burner.elementEnd("img");
				burner.elementEnd("td");// Table cell
				burner.elementEnd("tr");// Table row
				burner.elementEnd("table");// Table
				burner.elementEnd("th");
			}
		}

		// header for action - upcoming
		burner.elementStart("th");
		// This last header takes the next col id, so each of the four cells in a body row has a
		// header to point at.
		burner.addAttribute("height", STR_TEN);
		burner.addAttribute("class", "dialogHeader");
		burner.addAttribute("style", "padding-left:2px;padding-top:2px;");
		burner.addAttribute("width", SecuredAccessLayerPage.STR_SIXTEEN);
		burner.addAttribute("valign", "center");
		burner.addAttribute("id", SecuredAccessLayerPage.COLUMN_ID_PREFIX
				+ col++);// Action
		ControlHelper.addLocalizedString(burner, "");
		burner.elementEnd("th");

		burner.elementEnd("tr");// Table row
		burner.elementEnd("thead");// Table header

		burner.elementStart("tbody");

		// loadServerGroups always leaves a non-null array on success, so from draw an empty list
		// gives no rows; the blank row appears only when null is passed.
		if (sg != null) {
			int iplusone = 0; // i+1 (incremented value of i)
			String groupName = null;
			for (int i = 0; i < sg.length; i++) {
				groupName = sg[i];
				// Row numbers start at 1, so in sorted order the checkboxes are named
				// xqe_servergroup_checkbox1, xqe_servergroup_checkbox2 and so on.
				iplusone = i + 1;
				drawTableEntry(burner, groupName, iplusone,
						containsOnlyDefaultServerGroup(groupName, sg));
			}
		} else {
			drawEmptyMessage(burner);
		}
		burner.elementEnd("tbody");// Table body

		burner.elementStart("tfoot");
		burner.addAttribute("id", "Footer");
		burner.elementEnd("tfoot");

		burner.elementEnd("table");// Table
		burner.elementEnd("td");// Table cell
		burner.elementEnd("tr");// Table row
		burner.elementEnd("table");// Table

	}

	/**
	 * Draws rows of various server group names
	 * 
	 * @param burner
	 * @param bean
	 * @param rowIndex
	 * @param setChecked
	 * @throws XMLStreamException
	 */
	private void drawTableEntry(HtmlBurner burner, String bean, int rowIndex,
			boolean setChecked) throws XMLStreamException {
		// Each row cell takes the next id through col, in the same order the header ids were
		// assigned.
		boolean isChecked = false;
		int col = 0;

		burner.elementStart("tr");

		// Checkbox column
		burner.elementStart("td");
		burner.addAttribute("height", STR_TEN);
		burner.addAttribute("class", "tableText");
		burner.addAttribute("halign", "right");
		burner.addAttribute("valign", "right");
		burner.addAttribute("align", "right");
		burner.addAttribute("headers", SecuredAccessLayerPage.COLUMN_ID_PREFIX + col++);
		// A box is ticked when its group name equals, case-sensitively, a name submitted with this
		// request.
		for (String selectedServerGroupName : selectedServerGroups) {
			if (selectedServerGroupName.equals(bean)) {
				isChecked = true;
				break;
			}
		}

		// have default server group checked by default
		if (setChecked && !isChecked)
			isChecked = true;

		
		// The checkbox value is XML-encoded, while the paired hidden field below carries the raw
		// name that the constructor reads.
		CheckBoxControl checkBox = new CheckBoxControl(XQE_SERVERGROUP_CHECKBOX
				+ rowIndex, OptionsXMLProcessor.xmlEncode(bean), isChecked);
		checkBox.setEnabled(true);
		checkBox.draw(burner);

		
		burner.elementEnd("td");

		// Icon column
		burner.elementStart("td");
		burner.addAttribute("height", STR_TEN);
		burner.addAttribute("width", STR_SIXTEEN);
		burner.addAttribute("valign", "center");
		// Icon cell; the group name is also used as the image's alt text.
		burner.addAttribute("headers", SecuredAccessLayerPage.COLUMN_ID_PREFIX + col++);
		
		burner.elementStart("img");
		burner.addAttribute("src", "$WEB$/ps/cogadmin/images/icon_server_group.gif");
		burner.addAttribute("alt", bean);
		burner.elementEnd("img");

		burner.elementEnd("td");



		// Server group name column
		burner.elementStart("td");
		burner.addAttribute("height", STR_TEN);
		burner.addAttribute("class", "portlet-form-field");
		burner.addAttribute("style", "padding-left:2px;padding-top:2px;");
		burner.addAttribute("width", "50%");
		burner.addAttribute("valign", "left");
		burner.addAttribute("halign", "left");
		burner.addAttribute("headers", SecuredAccessLayerPage.COLUMN_ID_PREFIX + col++);

		// The default group shows a localized label in place of its configured name; the hidden
		// field still holds the real name.
		if (bean.equalsIgnoreCase(SecuredAccessLayerPage.DEFAULT_SERVER_GROUP)) {
			ControlHelper.addLocalizedString(burner, "XQE_UI_xqeSALDefaultServerGroup");
		} else {
			ControlHelper.addLocalizedString(burner, bean);
		}
		
		burner.elementEnd("td");

		// Hidden field carrying the server group name
		burner.elementStart("td");
		burner.addAttribute("headers", SecuredAccessLayerPage.COLUMN_ID_PREFIX + col++);
		burner.elementStart("input");
		burner.addAttribute("type", "hidden");
		// This name is the checkbox name plus HIDDEN, exactly the name the constructor builds from
		// a submitted checkbox, so renaming either side breaks the lookup.
		burner.addAttribute("name", SecuredAccessLayerPage.XQE_SERVERGROUP_CHECKBOX
				+ rowIndex + "HIDDEN");
		burner.addAttribute("value", bean);
		burner.elementEnd("input");
		

		

		burner.elementEnd("td");

		burner.elementEnd("tr");

	}

	/**
	 * Draws the "Clear cache..." and "Write cache state..." links
	 * 
	 * @param burner
	 * @throws XMLStreamException
	 */
	private void drawActions(HtmlBurner burner) throws XMLStreamException {
		burner.elementStart("table");
		burner.addAttribute("border", STR_ZERO);
		burner.addAttribute("cellpadding", STR_ZERO);
		burner.addAttribute("cellspacing", STR_ZERO);
		burner.addAttribute("role", "presentation");
		burner.addAttribute("width", "100%");

		burner.elementStart("tr");
		burner.elementStart("td");
		burner.addAttribute("width", "90%");
		burner.elementEnd("td");

		burner.elementStart("td");
		burner.addAttribute("align", "right");
		burner.addAttribute("class", "portlet-form-field");
		burner.addAttribute("nowrap", "true");
		burner.elementStart("a");
		// Both links are javascript: URLs that differ only in the function named, flushadminform
		// here and dumpadminform below.
		String addRowStr = getJSFunctionScript("flushadminform");
		burner.addAttribute("href", addRowStr);
		ControlHelper.addLocalizedString(burner, "XQE_UI_xqeClearCacheLink");
		burner.elementEnd("a");// anchor
		burner.elementEnd("td");

		ControlHelper.addSpace(burner, 1, 10);

		burner.elementStart("td");
		burner.addAttribute("align", "right");
		burner.addAttribute("class", "portlet-form-field");
		burner.addAttribute("nowrap", "true");
		burner.elementStart("a");
		addRowStr = getJSFunctionScript("dumpadminform");
		burner.addAttribute("href", addRowStr);
		ControlHelper.addLocalizedString(burner,
				"XQE_UI_xqeWriteCacheStateLink");
		burner.elementEnd("a");// anchor

		burner.elementEnd("td");

		burner.elementEnd("tr");
		burner.elementEnd("table");

	}

	/**
	 * Returns Javascript function that is called upon clicking "Clear cache..."
	 * and "Write cache state..." links.
	 * 
	 * @param functionName
	 * @return
	 */
	private String getJSFunctionScript(String functionName) {
		// The product locale is converted to a string and back to a Locale before the lookup, and
		// the message is JavaScript-encoded because it sits inside a single-quoted literal.
		String alertMsg = Utils.javascriptencode(XQEMessages.getMessage(
				XQEMessageKeys.UI_xqeCubeMsgChooseCacheEntry, LocaleConverter
						.strToLocale(context.getProductLocale().toString())));
		StringBuilder addRowStr = new StringBuilder();
		// Produces, for flushadminform,
		// javascript:flushadminform(document.getElementById('_THIS_pform'),'<encoded message>').
		addRowStr.append("javascript:").append(functionName).append(
				"(document.getElementById('_THIS_pform'),'").append(alertMsg)
				.append("')");
		return addRowStr.toString();
	}

	private Set<String> getServerGroups() {
		// Collects the distinct group names among the map values; the HashSet removes duplicates
		// case-sensitively, so "West" and "west" would both be listed, and a null map makes this
		// throw.
		Set<String> sgs = new HashSet<String>();

		Set<String> dispPaths = dispatcherToServerGroupMap.keySet();

		for (String dispPath : dispPaths) {
			sgs.add(dispatcherToServerGroupMap.get(dispPath));
		}
		return sgs;
	}

	private Set<String> getDispatchersUnderServerGroup(String sg) {

		Set<String> associatedDispatchers = new HashSet<String>();

		Set<String> allDispatchers = dispatcherToServerGroupMap.keySet();

		String sgMappedToDispatcher = null;

		// Compares case-insensitively, unlike getServerGroups, so a selected "west" also matches
		// dispatchers mapped to "West".
		for (String dispatcher : allDispatchers) {
			sgMappedToDispatcher = dispatcherToServerGroupMap.get(dispatcher);

			if (sgMappedToDispatcher.equalsIgnoreCase(sg)) {
				associatedDispatchers.add(dispatcher);
			}
		}

		return associatedDispatchers;
	}

	private boolean containsOnlyDefaultServerGroup(String currentSg,
			String[] sgArray) {
		// Returns true only when the whole list is that single group, e.g. ["Default Server
		// Group"]; with any second group it returns false for every row.
		if (sgArray.length == 1
				&& currentSg.equalsIgnoreCase(DEFAULT_SERVER_GROUP)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Draws an empty row if there were no server groups available
	 * 
	 * @param burner
	 * @throws XMLStreamException
	 */
	private void drawEmptyMessage(HtmlBurner burner) throws XMLStreamException {
		// Writes five blank cells, each except the second padded with a spacer table.
		burner.elementStart("tr");

		// Checkbox column
		burner.elementStart("td");
		burner.addAttribute("height", STR_TEN);
		burner.addAttribute("class", "tableText");
		burner.addAttribute("halign", "right");
		burner.addAttribute("valign", "right");
		burner.addAttribute("align", "right");
		ControlHelper.addLocalizedString(burner, "");
		addVerticalSpace(burner);
		burner.elementEnd("td");

		// Column
		burner.elementStart("td");
		burner.addAttribute("height", "15");
		burner.addAttribute("width", STR_ONE);
		burner.elementEnd("td");

		// Column
		burner.elementStart("td");
		burner.addAttribute("height", STR_TEN);
		burner.addAttribute("width", STR_SIXTEEN);
		burner.addAttribute("valign", "center");
		ControlHelper.addLocalizedString(burner, "");
		addVerticalSpace(burner);
		burner.elementEnd("td");

		// servergroup text column
		burner.elementStart("td");
		burner.addAttribute("height", STR_TEN);
		burner.addAttribute("class", "portlet-form-field-label");
		burner.addAttribute("style", "padding-left:2px;padding-top:2px;");
		burner.addAttribute("width", "50%");
		burner.addAttribute("valign", "center");
		burner.addAttribute("halign", "center");
		ControlHelper.addLocalizedString(burner, "");
		addVerticalSpace(burner);
		burner.elementEnd("td");

		// Column - upcoming
		burner.elementStart("td");
		ControlHelper.addLocalizedString(burner, "");
		addVerticalSpace(burner);
		burner.elementEnd("td");

		burner.elementEnd("tr");
	}

	/**
	 * Draws command response
	 * 
	 * @param burner
	 * @throws XMLStreamException
	 */
	private void drawResponseDialog(HtmlBurner burner)
			throws XMLStreamException {
		// Uses the same nested-table frame as the listing, with the header section given the id
		// Header2.
		addVerticalSpace(burner);
		burner.elementStart("table");
		burner.addAttribute("border", STR_ZERO);
		burner.addAttribute("cellpadding", STR_ONE);
		burner.addAttribute("cellspacing", STR_ZERO);
		burner.addAttribute("role", "presentation");
		burner.addAttribute("width", "100%");

		burner.elementStart("tr");
		burner.elementStart("td");
		burner.addAttribute("valign", "top");
		burner.addAttribute("width", "100%");
		burner.addAttribute("colspan", STR_TWO);
		burner.addEmptyElement("div");

		burner.elementStart("table");
		burner.addAttribute("width", "100%");
		burner.addAttribute("border", STR_ZERO);
		burner.addAttribute("cellpadding", STR_TWO);
		burner.addAttribute("cellspacing", STR_ZERO);
		burner.addAttribute("class", "cogstyle-xqe-table");

		burner.elementStart("thead");
		burner.addAttribute("id", "Header2");

		burner.elementStart("tr");
		burner.addAttribute("class", "dialogHeader");
		//
		// First row for icons
		//
		burner.elementStart("td");
		// The leading header cell holds two blank strings and no icon.
		burner.addAttribute("class", "dialogHeader");
		burner.addAttribute("height", "15");
		burner.addAttribute("width", STR_ONE);
		ControlHelper.addLocalizedString(burner,
				SecuredAccessLayerPage.EMPTY_STRING);

		ControlHelper.addLocalizedString(burner,
				SecuredAccessLayerPage.EMPTY_STRING);
		burner.elementEnd("td");

		burner.elementStart("td");
		burner.addAttribute("height", "15");
		burner.addAttribute("width", STR_ONE);
		burner.addAttribute("class", "dialogHeader");
		burner.elementStart("table");
		burner.addAttribute("cellpadding", STR_ZERO);
		burner.addAttribute("cellspacing", STR_ZERO);
		burner.addAttribute("border", STR_ZERO);
		burner.addAttribute("role", "presentation");

		burner.elementStart("tr");
		burner.elementStart("td");
		ControlHelper.addSpace(burner, 1, 10);
		burner.elementEnd("td");
		burner.elementStart("td");
		burner.addAttribute("class", "tableHeaderDivider");
		burner.elementStart("img");
		burner.addAttribute("width", STR_ONE);
		burner.addAttribute("height", STR_FIFTEEN);
		burner.addAttribute("src", "$WEB$/ps/images/space.gif");
		burner.addAttribute("alt", "");
		burner.elementEnd("img");
		burner.elementEnd("td");// Table cell
		burner.elementEnd("tr");// Table row
		burner.elementEnd("table");// Table
		burner.elementEnd("td");// TD

		//
		// second row for output
		//

		int width = 0;
		// Widths are fixed by position: 30% for command, 5% for status and 65% for message,
		// totalling 100%; any further header would get 33%.
		for (int i = 0; i < responseColumnHeaders.size(); i++) {

			String columnHeader = responseColumnHeaders.get(i);
			burner.elementStart("td");
			burner.addAttribute("height", "10");
			burner.addAttribute("class", "dialogHeader");
			burner.addAttribute("style", "padding-left:2px;padding-top:2px;");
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
			}
			burner.addAttribute("width", width + "%");
			ControlHelper.addLocalizedString(burner, columnHeader);
			burner.elementEnd("td");
			// As in the listing, a divider cell goes only between two headers.
			if (i + 1 < responseColumnHeaders.size()) {
				burner.elementStart("td");
				burner.addAttribute("height", "15");
				burner.addAttribute("width", STR_ONE);
				burner.addAttribute("class", "dialogHeader");
				burner.elementStart("table");
				burner.addAttribute("cellpadding", STR_ZERO);
				burner.addAttribute("cellspacing", STR_ZERO);
				burner.addAttribute("border", STR_ZERO);
				burner.addAttribute("role", "presentation");

				burner.elementStart("tr");
				burner.elementStart("td");
				burner.addAttribute("class", "tableHeaderDivider");
				burner.elementStart("img");
				burner.addAttribute("width", STR_ONE);
				burner.addAttribute("height", STR_FIFTEEN);
				burner.addAttribute("src", "$WEB$/ps/images/space.gif");
				burner.addAttribute("alt", "");
				burner.elementEnd("img");
				burner.elementEnd("td");// Table cell
				burner.elementEnd("tr");// Table row
				burner.elementEnd("table");// Table
				burner.elementEnd("td");
			}
		}

		// header for action - upcoming
		burner.elementStart("td");
		burner.addAttribute("height", "10");
		burner.addAttribute("class", "dialogHeader");
		burner.addAttribute("style", "padding-left:2px;padding-top:2px;");
		burner.addAttribute("width", "16");
		burner.addAttribute("valign", "center");
		ControlHelper.addLocalizedString(burner, "");
		burner.elementEnd("td");

		burner.elementEnd("tr");// Table row
		burner.elementEnd("thead");// Table header

		burner.elementStart("tbody");

		// Reports failure when any group recorded a false return; otherwise reports success with
		// an empty message.
		if (commandFailedForServerGroups != null
				&& commandFailedForServerGroups.size() > 0) {
			String commaSeparatedListOfErrServergroups = "";
			// Appends ", " after every name and then trims the final one: {"A","B"} gives "A, B, "
			// and then "A, B"; the order follows HashSet iteration and is not defined.
			for (String erroneousServerGroup : commandFailedForServerGroups) {
				commaSeparatedListOfErrServergroups += erroneousServerGroup
						+ SecuredAccessLayerPage.COMMA;
			}

			// This always holds here, since the set is non-empty and every name is followed by the
			// separator; lastIndexOf finds that final separator.
			if (commaSeparatedListOfErrServergroups
					.endsWith(SecuredAccessLayerPage.COMMA)) {
				int lastIndex = commaSeparatedListOfErrServergroups
						.lastIndexOf(SecuredAccessLayerPage.COMMA);
				commaSeparatedListOfErrServergroups = commaSeparatedListOfErrServergroups
						.substring(0, lastIndex);
			}

			drawCommandResponse(burner, lastCommandExecuted,
					SecuredAccessLayerPage.MSG_FAILURE,
					commaSeparatedListOfErrServergroups);
		} else {
			drawCommandResponse(burner, lastCommandExecuted,
					SecuredAccessLayerPage.MSG_SUCCESS, "");
		}

		burner.elementEnd("tbody");
		burner.elementStart("tfoot");
		burner.addAttribute("id", "Footer");
		burner.elementEnd("tfoot");

		burner.elementEnd("table");
		burner.elementEnd("td");
		burner.elementEnd("tr");
		burner.elementEnd("table");

		// Add white space after table drawing
		addVerticalSpace(burner);

		addVerticalSpace(burner);

		// Close button div start
		burner.elementStart("div");
		burner.addAttribute("class", "cogstyle-dialog-commandbar");

		burner.elementStart("table");
		burner.addAttribute("cellspacing", 0);
		burner.addAttribute("cellpadding", 0);
		burner.addAttribute("width", "100%");
		burner.addAttribute("border", 0);

		burner.elementStart("tbody");
		burner.elementStart("tr");

		burner.elementStart("td");
		burner.addAttribute("align", "left");
		burner.elementStart("button");
		burner.addAttribute("type", "button");
		burner.addAttribute("width", "73");
		burner.addAttribute("height", "18");
		burner.addAttribute("class", "cogstyle-dialog-button");
		burner
				.addAttribute("onclick",
						"javascript:performClose(document.getElementById('_THIS_pform'))");
		// Add close button caption message
		ControlHelper.addLocalizedString(burner,
				"XQE_UI_xqeCloseButtonCaption");
		burner.elementEnd("button");
		burner.elementEnd("td");
		burner.elementEnd("tr");

		burner.elementEnd("tbody");
		burner.elementEnd("table");
		burner.elementEnd("div");
		// Close button div end
	}

	/**
	 * Draw rows for response table with the command name, status and message in
	 * the columns
	 * 
	 * @param burner
	 * @param commandName
	 * @param status
	 * @param message
	 * @throws XMLStreamException
	 */
	private void drawCommandResponse(HtmlBurner burner, String commandName,
			String status, String message) throws XMLStreamException {
		// The result row sits between one blank row above it and one below it.
		burner.elementStart("tr");
		burner.elementStart("td");
		ControlHelper.addLocalizedString(burner,
				SecuredAccessLayerPage.EMPTY_STRING);
		burner.elementEnd("td");

		burner.elementEnd("tr");

		burner.elementStart("tr");
		burner.elementStart("td");
		burner.addAttribute("height", STR_TEN);
		burner.addAttribute("class", "tableText");
		burner.addAttribute("halign", "right");
		burner.addAttribute("valign", "right");
		burner.addAttribute("align", "right");
		ControlHelper.addLocalizedString(burner, " ");
		burner.elementEnd("td");

		// Column
		burner.elementStart("td");
		burner.addAttribute("height", STR_FIFTEEN);
		burner.addAttribute("width", STR_ONE);
		burner.elementStart("table");
		burner.addAttribute("cellpadding", STR_ZERO);
		burner.addAttribute("cellspacing", STR_ZERO);
		burner.addAttribute("border", STR_ZERO);
		burner.elementStart("tr");
		burner.elementStart("td");
		ControlHelper.addSpace(burner, 1, 10);
		burner.elementEnd("td");
		burner.elementStart("td");
		burner.addAttribute("width", STR_ONE);
		burner.addAttribute("height", STR_FIFTEEN);
		burner.elementEnd("td");
		burner.elementEnd("tr");
		burner.elementEnd("table");
		burner.elementEnd("td");

		// Command column
		burner.elementStart("td");
		burner.addAttribute("height", STR_TEN);
		burner.addAttribute("valign", "center");
		burner.addAttribute("halign", "center");
		// The command cell is chosen from lastCommandExecuted, not from commandName: "Write cache
		// state" gets the write-cache label, and any other value gets the clear-cache label.
		if (lastCommandExecuted.equals("Write cache state")) {
			ControlHelper
					.addLocalizedString(burner, "XQE_UI_xqeWriteCacheResponse");
		} else {
			ControlHelper
					.addLocalizedString(burner, "XQE_UI_xqeClearCacheResponse");
		}
		burner.elementEnd("td");

		// Column
		burner.elementStart("td");
		burner.addAttribute("height", STR_FIFTEEN);
		burner.addAttribute("width", STR_ONE);
		burner.elementStart("table");
		burner.addAttribute("cellpadding", STR_ZERO);
		burner.addAttribute("cellspacing", STR_ZERO);
		burner.addAttribute("border", STR_ZERO);
		burner.elementStart("tr");
		burner.elementStart("td");
		burner.addAttribute("width", STR_ONE);
		burner.addAttribute("height", STR_FIFTEEN);
		burner.elementEnd("td");
		burner.elementEnd("tr");
		burner.elementEnd("table");
		burner.elementEnd("td");

		// Status column
		burner.elementStart("td");
		burner.addAttribute("height", STR_TEN);
		burner.addAttribute("valign", "center");
		burner.addAttribute("halign", "center");
		// Matches MSG_FAILURE by its literal text; any other status shows the success label.
		if (status.equals("Failed")) {
			ControlHelper
					.addLocalizedString(burner, "XQE_UI_xqeFailureResponse");
		} else {
			ControlHelper
					.addLocalizedString(burner, "XQE_UI_xqeSuccessResponse");
		}
		burner.elementEnd("td");

		// Column
		burner.elementStart("td");
		burner.addAttribute("height", STR_FIFTEEN);
		burner.addAttribute("width", STR_ONE);
		burner.elementStart("table");
		burner.addAttribute("cellpadding", STR_ZERO);
		burner.addAttribute("cellspacing", STR_ZERO);
		burner.addAttribute("border", STR_ZERO);
		burner.elementStart("tr");
		burner.elementStart("td");
		burner.addAttribute("width", STR_ONE);
		burner.addAttribute("height", STR_FIFTEEN);
		burner.elementEnd("td");
		burner.elementEnd("tr");
		burner.elementEnd("table");
		burner.elementEnd("td");

		// Message column
		burner.elementStart("td");
		burner.addAttribute("height", STR_TEN);
		burner.addAttribute("valign", "center");
		burner.addAttribute("halign", "center");
		// A non-empty message is preceded by a localized failure prefix and a blank, e.g. the
		// prefix followed by "A, B"; on success only the empty message is written.
		if (message != null && !message.equals("")) {
			ControlHelper.addLocalizedString(burner,
					"XQE_UI_xqeFailureMessage");
			ControlHelper.addLocalizedString(burner,
					SecuredAccessLayerPage.EMPTY_STRING);
		}

		ControlHelper.addLocalizedString(burner, message);
		burner.elementEnd("td");

		burner.elementEnd("tr");

		burner.elementStart("tr");
		burner.elementStart("td");
		ControlHelper.addLocalizedString(burner,
				SecuredAccessLayerPage.EMPTY_STRING);
		burner.elementEnd("td");

		burner.elementEnd("tr");

	}

	/**
	 * Draws title bar at the top of the page
	 * 
	 * @param burner
	 * @throws XMLStreamException
	 */
	private void drawTitleBar(HtmlBurner burner) throws XMLStreamException {
		burner.elementStart("table");
		burner.addAttribute("border", "0");
		burner.addAttribute("cellspacing", "0");
		burner.addAttribute("cellpadding", "0");
		burner.addAttribute("width", "100%");

		burner.elementStart("tr");
		burner.elementStart("td");
		burner.addAttribute("valign", "top");
		burner.addAttribute("width", "100%");
		burner.addAttribute("class", "cogstyle-fragmentHeader-title");
		burner.elementStart("span");
		burner.addAttribute("width", "100%");
		burner.addAttribute("class", "cogstyle-breadcrumbs-pathLeafNode");
		// Result modes get the result title and every other mode gets the dialog title, matching
		// the branch taken in draw.
		if (mode.equals("flush") || mode.equals("dump")) {
			ControlHelper.addLocalizedString(burner,
					"XQE_UI_xqeDialogResultTitleText");
		} else {
			ControlHelper.addLocalizedString(burner,
					"XQE_UI_xqeDialogTitleText");
		}
		burner.elementEnd("span");
		burner.elementEnd("td");
		burner.elementEnd("tr");
		burner.elementEnd("table");
	}

}
