package com.norbevia.xqe.adminconsole.fragmentproducer.ui.page;

import com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen.HtmlBurner;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration.Action;
import com.norbevia.xqebifw.adminconsole.fragmentproducer.ui.configuration.RequestContext;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.control.ButtonControl;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.control.CommonPropertyTableEditorControl;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.control.ControlHelper;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.control.DropdownList;
import com.norbevia.xqebifw.adminconsole.server.XqeAdministrator;
import com.norbevia.xqe.adminconsole.server.XqeMetricsElementBean;
import com.norbevia.xqebifw.adminconsole.server.XqeService;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

/**
 * 
 * XQE Metrics page presentation layer implementation
 * 
 */
public class XqeMetricPage extends Page {
    private static final String GENERAL_VALUE = "General";
    private static final String ZERO_VALUE = "0";
    private static final String ELEVEN_VALUE = "11";
    private static final String ONE_VALUE = "1";

    // Constants used in request parameters producing the page context
    private static final String DISPATCHER_HTML_DDLIST_NAME = "xqeConfiguration_dispatchers";

    // Constants used as page and controls ids and general purpose value
    public final static String ID = "xqeMetric";
    public final static String LABEL = "label";
    public final static String EDIT_BOX = "editBox";
    public final static String ACTION = "action";

    // request context
    protected RequestContext context;

    // metric elements per dispatcher
    private Map<String, List<XqeMetricsElementBean>> metricData = new LinkedHashMap<String, List<XqeMetricsElementBean>>();

    // dispatcher selection
    String[] dispatchers = null;
    DropdownList ddlist = null;
    String activePage = null;

    // exception logger
    XQELogger errorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
            "Exception", LogLevel.ERROR);

    // Constants used as error message for logging
    private static final String ERR_MSG_DISP_NAME = "ERROR: Dispatcher is ";
    private static final String ERR_MSG_MODE = "ERROR: Mode/Action is ";
    private static final String ERR_MSG_MESSAGE = "ERROR: Message is ";
    private static final String ERR_MSG_METRICPAGE = "ERROR: Failure occurred on XqeMetricPage ";
    private static final String ERR_MSG_METRICPAGE_METRIC_LOAD = "ERROR: Failure while loading metrics counter on XqeMetricsPage ";
    private static final String ERR_MSG_METRICPAGE_DISP_LOAD = "ERROR: Failure while loading list of dispatchers on XqeMetricsPage ";

    /**
     * Get metric data
     * 
     * @return Map<String, List<XqeMetricsElementBean>>
     */
    public Map<String, List<XqeMetricsElementBean>> getMetricData() {
        return metricData;
    };

    /**
     * Constructor
     * 
     * @param ctxt
     *            the RequestContext
     */
    public XqeMetricPage(RequestContext ctxt, String title, String href,
            String mode) {
        super(title, href);
        context = ctxt;

        // Get the dispatcher from the request context
        String disp = context
                .getParameter(DISPATCHER_HTML_DDLIST_NAME);

        try {
            // A reset runs in the constructor, before draw loads metrics, so the page rendered
            // afterwards shows the counters already reset.
            if (mode.equals("reset")) {
                String resetCounterName = context
                        .getParameter("xqeMetric_resetfield");

                XQEDebugLog.out.println("RESET DispatcherNAAM1 is " + disp
                        + " ResetCounterName is " + resetCounterName);
                // A missing xqeMetric_resetfield parameter makes this throw; the catch below only
                // logs it, and the page is still built without any reset.
                if (resetCounterName.equals("All")) {
                    XQEDebugLog.out.println("Reseting All..");
                    // The value "All" matches the literal passed by the Reset All link in
                    // drawResetAllAction; any other value is handed on as a single counter name.
                    XqeAdministrator.getInstance().getXqeService(disp)
                            .getMetrics().reset();
                }
                else {
                    XqeAdministrator.getInstance().getXqeService(disp)
                            .getMetrics().reset(
                                    resetCounterName);
                }
            }
        }
        catch (Exception e) {
            errorLogger.log(ERR_MSG_METRICPAGE);
            errorLogger.log(ERR_MSG_DISP_NAME + disp);
            errorLogger.log(ERR_MSG_MODE + mode);
            errorLogger.log(ERR_MSG_MESSAGE + e.getMessage());
        }
    }

    /**
     * Draw the Metrics page
     * 
     * @param burner
     *            the HtmlBurner
     */
    public void draw(HtmlBurner burner) throws XMLStreamException {

        // init
        boolean dispatchersLoadSucceeded = false;
        boolean metricsCountersLoadSucceeded = false;

        // page drawing

        setPageID(burner, ID);
        setPageHeader(burner, "XQE_ADMIN_UI_xqeMetricHeaderText");

        // pass the category to the http pages
        burner.elementStart("input");
        burner.addAttribute("type",
                "hidden");
        burner.addAttribute("name",
                "xqeConfiguration_ConfigCategory");
        // Posts the configuration category "General" with the form, alongside the dispatcher
        // selection.
        burner.addAttribute("value", GENERAL_VALUE);
        burner.elementEnd("input");

        // Load the list of xqe dispatchers
        dispatchersLoadSucceeded = loadDispatchers(burner);

        // Get active page name from the context
        activePage = getActivePage();

        if (dispatchersLoadSucceeded) {
            // Draw dispatcher drop down list

            drawDispatcherDropdownList(burner, dispatchers);

            addVerticalSpace(burner);
            addVerticalSpace(burner);
            addVerticalSpace(burner);

            // Load the list of metrics
            metricsCountersLoadSucceeded = loadMetrics(activePage, burner);

            if (metricsCountersLoadSucceeded) {

                // Draw metrics list - sorted
                List<XqeMetricsElementBean> tableList = null;
                // The list comes from the map entry just stored by loadMetrics under the same key,
                // so it is not null here.
                tableList = metricData.get(activePage);
                // Sorts the list returned by the service in place using the beans' natural
                // ordering, so the caller's list is reordered too.
                Collections.sort(tableList);
                drawTable(burner, tableList);

                // Draw the Reset All option
                drawResetAllAction(burner);

                addVerticalSpace(burner);
                addVerticalSpace(burner);
                addVerticalSpace(burner);

                // Draw the Refresh button
                drawRefreshAction(burner);

            }

        }

    }

    /**
     * Override the page state parameters
     * 
     * @return getStateParameters
     */
    @Override
    public String getStateParameters() {
        StringBuffer buffer = new StringBuffer();
        // The state is only the page id; the selected dispatcher travels as a separate request
        // parameter.
        buffer.append("page=").append(ID);
        return buffer.toString();
    }

    /**
     * Add vertical space to the UI
     * 
     * @param burner
     */
    public void addVerticalSpace(HtmlBurner burner) throws XMLStreamException {
        // Add some empty space
        burner.elementStart("table");
        burner.addAttribute("width", "100%");
        // A fixed 11 pixel tall, full width, borderless row holding a single line break; draw
        // stacks three of these to make larger gaps.
        burner.addAttribute("height", ELEVEN_VALUE);
        burner.addAttribute("cellspacing",
                ZERO_VALUE);
        burner.addAttribute("cellpadding", ZERO_VALUE);
        burner.addAttribute("border", ZERO_VALUE);
        burner.elementStart("tr");
        burner.elementStart("td");
        burner.addEmptyElement("br");
        burner.elementEnd("td");
        burner.elementEnd("tr");
        burner.elementEnd("table");
    }

    /**
     * Draw table (3 columns, name, value and action)
     * 
     * @param burner
     *            the HtmlBurner
     */
    public void drawTable(HtmlBurner burner, List<XqeMetricsElementBean> table)
            throws XMLStreamException {
        // add section header
        addVerticalSpace(burner);
        addSectionHeader(burner, "Metrics");

        // add a table inside a table to create some space from the left edge
        burner.elementStart("table");
        burner.addAttribute("border", ZERO_VALUE);
        burner.addAttribute("width", "100%");
        burner.addAttribute("cellspacing",
                ZERO_VALUE);
        burner.addAttribute("cellpadding", ZERO_VALUE);
        burner.addAttribute("style", "padding-left:10px;");
        burner.elementStart("tr");
        burner.elementStart("td");

        // The table is drawn in the list's current order, which draw has already sorted.
        CommonPropertyTableEditorControl editor = new CommonPropertyTableEditorControl(
                table, true, ID);

        editor.addColumnHeader("Name", LABEL);
        editor.addColumnHeader("Value", LABEL);
        // The third column has a blank header and holds the per-row action.
        editor.addColumnHeader(" ", ACTION);

        editor.draw(burner);

        burner.elementEnd("td");
        burner.elementEnd("tr");
        burner.elementEnd("table");
    }

    /**
     * drawDispatcherDropdownList a new table containing the dispatcher
     * dropdownlist
     * 
     * @param burner
     *            to add children element to
     */
    public void drawDispatcherDropdownList(HtmlBurner burner, String[] disps)
            throws XMLStreamException {
        // this is a drop down list drawing order

        // 1. table containing the dispatcher dropdownlist
        burner.elementStart("table");
        burner.addAttribute("border", ZERO_VALUE);
        burner.addAttribute("width", "100%");
        burner.addAttribute("cellspacing",
                ZERO_VALUE);
        burner.addAttribute("cellpadding", ZERO_VALUE);
        burner.addAttribute("style", "padding-left:10px;");

        // 2. for Dispatcher label
        burner.elementStart("tr");
        burner.elementStart("td");
        burner.addAttribute("class",
                "portlet-form-label");
        burner.addAttribute("align", "left");
        ControlHelper.addLocalizedString(burner, "XQE_ADMIN_UI_xqeInstances");
        burner.elementEnd("td");
        burner.elementEnd("tr");

        // 3. for adding vertical space between label and dropdownlist
        burner.elementStart("tr");
        burner.elementStart("td");
        burner.addAttribute("width", ONE_VALUE);
        burner.addAttribute("height", ONE_VALUE);
        burner.elementStart("img");
        burner.addAttribute("height", ONE_VALUE);
        burner.addAttribute("src", "$WEB$/ps/images/space.gif");
        burner.elementEnd("img");
        burner.elementEnd("td");
        burner.elementEnd("tr");

        // 4. dispatcher dropdown list
        burner.elementStart("tr");
        burner.elementStart("td");
        // Kept in a field so the last drawn dropdown stays available after draw returns; it
        // depends on activePage being set beforehand for the right entry to be selected.
        ddlist = getDropdownlist(disps);
        ddlist.draw(burner);
        burner.elementEnd("td");

        burner.elementEnd("tr");

        // 5. for some vertical space after the dropdownlist
        burner.elementStart("tr");
        burner.elementStart("td");
        burner.addAttribute("width", ONE_VALUE);
        burner.addAttribute("height", ONE_VALUE);
        burner.elementStart("img");
        // The spacer below the dropdown is 10 pixels tall, unlike the 1 pixel spacer between the
        // label and the list.
        burner.addAttribute("height", "10");
        burner.addAttribute("src", "$WEB$/ps/images/space.gif");
        burner.elementEnd("img");
        burner.elementEnd("td");
        burner.elementEnd("tr");

        // now can end the dispatcher dropdownlist table
        burner.elementEnd("table");
    }

    /**
     * The method to create an drop down list with the current available
     * dispatchers
     * 
     * @return ddlst return the finished dropdownlist
     */
    protected DropdownList getDropdownlist(String[] disps) {

        DropdownList ddlst = new DropdownList(DISPATCHER_HTML_DDLIST_NAME);
        ddlst.addAction("onchange",
                "javascript:changeDispatcher(document.getElementById('_THIS_pform'))");

        boolean setSelected = false;

        for (int i = 0; i < disps.length; i++) {
            String value = disps[i];
            // Each entry's link reloads this page with the dispatcher name as a query value; the
            // name is inserted unescaped, so characters such as & or = in it would split the
            // query.
            BlankPage page = new BlankPage(value, value,
                    "_THIS?page=" + ID + "&" + DISPATCHER_HTML_DDLIST_NAME
                            + "=" + value + "/THIS_");
            ddlst.add(page);
            // With no active dispatcher the first entry becomes selected; setSelected ensures at
            // most one entry is selected even if the array holds the same name twice.
            if (activePage == null && !setSelected) {
                setSelected = true;
                ddlst.setSelected(page);
            }
            else if (activePage != null && !setSelected
                    && activePage.equals(value)) {
                setSelected = true;
                ddlst.setSelected(page);
            }
        }

        return ddlst;
    }

    /**
     * Get active page name from the request context
     * 
     * @return active page name
     */
    protected String getActivePage() {

        // The leading "amp;" variant matches parameters whose names arrive with the ampersand
        // entity left undecoded, as can happen with hrefs like the dropdown entries built in
        // getDropdownlist; it is tried before the plain name so either form selects the
        // dispatcher.
        String aPage = context.getParameter("amp;"
                + DISPATCHER_HTML_DDLIST_NAME);
        if (aPage == null) {
            aPage = context.getParameter(DISPATCHER_HTML_DDLIST_NAME);
            if (aPage == null) {
                aPage = context.getParameter("dispatcher");
                if (aPage == null) {
                    aPage = context.getParameter("amp;dispatcher");
                    // fall back to the first dispatcher, if any were loaded
                    if (aPage == null && dispatchers != null
                            && dispatchers.length > 0) {
                        // Only reached when none of the four parameter names is present; it
                        // depends on loadDispatchers having run first, so calling this before draw
                        // loads the list returns null instead of the first dispatcher.
                        aPage = dispatchers[0];
                    }
                }
            }
        }

        return aPage;
    }

    /**
     * Draw Reset All action at the footer of the page
     * 
     * @param burner
     *            the HtmlBurner
     */
    public void drawResetAllAction(HtmlBurner burner) throws XMLStreamException {
        burner.elementStart("table");
        burner.addAttribute("border", ZERO_VALUE);
        burner.addAttribute("cellpadding", ZERO_VALUE);
        burner.addAttribute("cellspacing", ZERO_VALUE);
        burner.addAttribute("width", "100%");

        burner.elementStart("tr");
        burner.elementStart("td");
        burner.addAttribute("width", "90%");
        burner.elementEnd("td");

        burner.elementStart("td");
        burner.addAttribute("align",
                "right");
        burner.addAttribute("class",
                "tableText");
        burner.addAttribute("nowrap", "true");

        burner.elementStart("a");
        // Calls the page script with 'All', which the constructor's reset branch treats as "reset
        // every counter".
        String resetAllHref = "javascript:"
                + "resetadminform(document.getElementById('_THIS_pform'), 'All')";

        burner.addAttribute("href", resetAllHref);
        ControlHelper
                .addLocalizedString(burner, "XQE_ADMIN_UI_xqeMetricResetAllTitle");
        burner.elementEnd("a");
        burner.elementEnd("td");

        burner.elementEnd("tr");
        burner.elementEnd("table");
    }

    /**
     * Add Refresh button at the leftmost footer of the page
     * 
     * @param burner
     *            the HtmlBurner
     */
    public void drawRefreshAction(HtmlBurner burner) throws XMLStreamException {

        ControlHelper.addDivider(burner);
        // create the table
        burner.elementStart("table");
        // Kept to 10% width so the Refresh button stays at the left of the footer.
        burner.addAttribute("width", "10%");
        burner.addAttribute("cellspacing", ZERO_VALUE);
        burner.addAttribute("cellpadding", ZERO_VALUE);
        burner.addAttribute("border", ZERO_VALUE);
        burner.elementStart("tr");
        burner.elementStart("td");
        burner.addAttribute("align", "left");
        burner.addAttribute("nowrap", "true");
        burner.addAttribute("border", ZERO_VALUE);

        ButtonControl buttonControl = new ButtonControl(
                "btnRefresh", "Refresh");
        buttonControl.setEnabled(true);

        buttonControl.addAction(new Action("onclick",
                "javascript:reloadadminform(document.getElementById('_THIS_pform'))"));

        buttonControl.draw(burner);
        burner.elementEnd("td");
        burner.elementEnd("tr");
        burner.elementEnd("table");
    }

    /**
     * Load the metric counters
     * 
     * Write the exception message to the ui if exception occur
     * 
     * @param dispatcher
     *            name
     * 
     * @param burner
     *            the HtmlBurner
     * 
     * @return bool status of result (true=success, false=fail)
     */
    private boolean loadMetrics(String dispatcher, HtmlBurner burner)
            throws XMLStreamException {
        try {

            XqeService service = null;

            // Call XqeService to get metrics counter list
            service = XqeAdministrator.getInstance().getXqeService(dispatcher);
            // Replaces any earlier entry for this dispatcher, so each draw shows freshly fetched
            // counters.
            metricData.put(dispatcher, service.getMetrics().getMetricElements());

            return true;
        }
        catch (Exception e) {
            errorLogger.log(ERR_MSG_METRICPAGE_METRIC_LOAD);
            errorLogger.log(ERR_MSG_DISP_NAME + dispatcher);
            errorLogger.log(ERR_MSG_MESSAGE + e.getMessage());

            // The error is written into the page as well as logged, and false tells draw to skip
            // the table and actions.
            burner.errorMessage(ERR_MSG_METRICPAGE_METRIC_LOAD,
                    e.getMessage());
            return false;
        }
    }

    /**
     * Load the dispatchers
     * 
     * Write the exception message to the ui if exception occur
     * 
     * @param burner
     *            the HtmlBurner
     * 
     * @return bool status of result (true=success, false=fail)
     */
    private boolean loadDispatchers(HtmlBurner burner)
            throws XMLStreamException {
        try {
            // Cleared first so that a failure partway through leaves no list from an earlier call;
            // getActivePage then finds nothing to fall back to.
            dispatchers = null;
            Set<String> dispatcherSet = XqeAdministrator.getInstance()
                    .getDispatchers();

            // The array is sized from the set and filled in iteration order, so the dropdown order
            // follows whatever order the set returns; an empty set gives an empty array and an
            // empty dropdown.
            dispatchers = new String[dispatcherSet.size()];
            Iterator<String> iter = dispatcherSet.iterator();
            int i = 0;
            while (iter.hasNext()) {
                dispatchers[i] = iter.next();
                i++;
            }

            return true;
        }
        catch (Exception e) {
            errorLogger.log(ERR_MSG_METRICPAGE_DISP_LOAD);
            errorLogger.log(ERR_MSG_MESSAGE + e.getMessage());

            burner.errorMessage(ERR_MSG_METRICPAGE_DISP_LOAD,
                    e.getMessage());
            return false;
        }
    }

}
