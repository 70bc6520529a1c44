/*
 * Renders one administration task form for query-service cache and cube operations, with a layout
 * chosen by data source type. ROLAP gets operation, server group, dispatcher and cube-checkbox
 * sections. DMR gets an operation list plus a package/data-source radio choice. LOLAP, ESSBASE,
 * SAPBW and any other type get an operation list with data source, catalog and cube boxes. The
 * constructor gathers all state first: locale, options XML, data source type and write access come
 * from request parameters, with hidden-field fallbacks, and then the type-specific values and, for
 * ROLAP, the dispatcher maps are loaded. draw() emits client-script arrays, a hidden type field
 * and the chosen layout, and the page posts back to itself through hidden inputs that the
 * constructor reads again.
 */
package com.norbevia.xqebifw.adminconsole.qsat.fragmentproducer.ui.page;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.contentmanager.CMClass;
import com.norbevia.pogo.contentmanager.ContentManagerMultipleQueryCommand;
import com.norbevia.pogo.contentmanager.ContentManagerQueryCommand;
import com.norbevia.portal.fragment.producer.stage.StageContext;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.utils.XMLString;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.xml.XMLUtils;
import com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen.HtmlBurner;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.control.CheckBoxControl;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.control.ControlHelper;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.control.DropdownList;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.page.BlankPage;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.page.Page;
import com.norbevia.xqebifw.adminconsole.fragmentproducer.utilities.Utils;
import com.norbevia.xqebifw.adminconsole.qsat.fragmentproducer.ui.control.StringOnlyDDList;
import com.norbevia.xqebifw.adminconsole.qsat.rolap.server.QueryROLAPCubesCMCommand;
import com.norbevia.xqebifw.adminconsole.qsat.server.OptionsXMLProcessor;
import com.norbevia.xqebifw.adminconsole.server.QueryServerGroupCMCommand;
import com.norbevia.xqebifw.management.XqeSALMetrics;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/*
 * Query service administration task page for the ROLAP, DMR and LOLAP (also ESSBASE and SAPBW) data source types.
 */
public class XqeQSATPage extends Page {

    /* Some static data */
    private static final String FLUSH = "FLUSH";
    /**
     * FLUSH and DUMP only build the names of two hidden inputs, xqeQSATPage_FLUSH_Hidden and
     * xqeQSATPage_DUMP_Hidden, whose values are the literal operation keys used by
     * cacheOperationsMap.
     */
    private static final String DUMP = "DUMP";
    public static final String ROLAP_DATASOURCE_TYPE = "ROLAP";
    public static final String LOLAP_DATASOURCE_TYPE = "LOLAP";

    public static final String DMR_DATASOURCE_TYPE = "DMR";
    public static final String ESSBASE_DATASOURCE_TYPE = "ESSBASE";
    public static final String SAPBW_DATASOURCE_TYPE = "SAPBW";

    private static final String STR_TRUE = "true";
    private static final String UTF8 = "UTF-8";

    /**
     * Prefix of every cube checkbox name; rows append a 1-based index (xqe_cubes_checkbox1,
     * xqe_cubes_checkbox2, ...) and the matching hidden inputs add "HIDDEN". The request loader
     * relies on this prefix to collect checked cubes, and the select-all header passes it to
     * toggleChecks.
     */
    private static final String XQE_CUBES_CHECKBOX = "xqe_cubes_checkbox";
    // some constants for rolap cube management

    XQELogger errorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);
    // column headers of the cubes table
    protected List<String> columnHeaders = new ArrayList<String>();

    /**
     * XPath handed to QueryServerGroupCMCommand to list every dispatcher in the configuration,
     * whatever its depth.
     */
    private static final String ALL_DISPATCHER_XPATH = "/configuration/descendant::dispatcher";
    /**
     * PAGEURL and THISPAGEURL wrap a name=value pair into the link each dropdown option carries,
     * for example "_THIS?page=xqeQSATPage&xqeROLAPQSATPage_selectedSG=Default/THIS_".
     */
    private static final String PAGEURL = "_THIS?page=xqeQSATPage&";
    private static final String EQUALS = "=";
    private static final String THISPAGEURL = "/THIS_";

    /**
     * Cubes of the selected dispatcher, filled during the ROLAP draw; it stays empty, or becomes
     * null when the CM fetch fails, in which case the cube table shows only an empty row.
     */
    private List<Cube> cubeList = new ArrayList<Cube>();
    /**
     * Cube defaultName to its "hidden" property text, as returned by CM; consulted only while
     * drawing cube rows, and built in the same step that fetches cubeList.
     */
    private Map<String, String> rolapCubeDatasourceNameToHiddenStatusMap = null;
    /**
     * Both dispatcher maps are keyed by dispatcher default name and are filled together by
     * loadDispatcherToServerGroupMap; after a failed query both stay null.
     */
    private Map<String, String> rolapDispatcherDefaultNameToServerGroupMap = null;
    private Map<String, String> rolapDispatcherDefaultNameToIDMap = null;
    /**
     * Current ROLAP selections: the dispatcher holds a dispatcher ID (not its name), the server
     * group a group name, and the operation a fully qualified operation key.
     */
    private String selectedROLAPDispatcher = "";
    private String selectedROLAPServerGroup = "";
    private String selectedROLAPOperation = "";

    /**
     * Hidden inputs that echo the incoming options XML and write flag into the ROLAP form, so a
     * self-posted request still finds them when ui.options and ui.canWrite are absent.
     */
    private static final String SAVED_OPTIONS_FIELD_NAME = "xqeROLAPQSATPage_savedOptions";
    private static final String SAVED_CANWRITE_FIELD_NAME = "xqeROLAPQSATPage_savedCanWrite";

    /**
     * These names serve as the dropdown control names, as the request parameters read back in the
     * ROLAP loader, and as the targets of the caption labels.
     */
    private static final String SELECTED_OPERATION_FIELD_NAME = "xqeROLAPQSATPage_selectedOperation";
    private static final String SELECTED_SG_FIELD_NAME = "xqeROLAPQSATPage_selectedSG";
    private static final String SELECTED_DISPATCHER_FIELD_NAME = "xqeROLAPQSATPage_selectedDispatcher";

    // constants for datasource types
    private static final String DATASOURCE_TYPE = "DATASOURCE_TYPE";
    public static final String LOCALIZED_DS_CAPTION = "XQE_UI_xqeDatasourceCaption";
    public static final String LOCALIZED_TYPE_CAPTION = "XQE_UI_xqeDMRType";
    public static final String LOCALIZED_CATALOG_CAPTION = "XQE_UI_xqeCatalogCaption";
    public static final String LOCALIZED_PACKAGE_CAPTION = "XQE_UI_xqePackageCaption";
    public static final String LOCALIZED_CUBE_CAPTION = "XQE_UI_xqeCubeCaption";
    public static final String LOCALIZED_OPERATION_CAPTION = "XQE_UI_xqeOperationCaption";

    // ROLAP Operations Prefix for Options XML to be passed to OM
    public static final String ROLAP_OM_OPERATIONS_PREFIX =
            "http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#";
    /**
     * Full operation identifiers built on the shared prefix, for example the prefix followed by
     * "clearCache".
     */
    public static final String CLEARCACHE_CM_INTERNAL_CODE = ROLAP_OM_OPERATIONS_PREFIX + "clearCache";
    public static final String DUMPCACHE_CM_INTERNAL_CODE = ROLAP_OM_OPERATIONS_PREFIX + "DumpCacheState";

    /**
     * ROLAP cube operations offered in the operation dropdown; each pairs the identifier sent in
     * the options with the message key of its display label. Declaration order fixes the order of
     * the dropdown and of both generated script arrays.
     */
    public enum OMOperation {
        ClearCubeWorkload("clearROLAPCubeWorkloadLog",
                XQEMessageKeys.UI_xqeROLAPQSATClearWorkloadLogOperation),
        RefreshCubeDataCache("refreshROLAPCubeDataCache",
                XQEMessageKeys.UI_xqeROLAPQSATRefreshDataCacheOperation),
        RefreshCubeMemberCache("refreshROLAPCubeMemberCache",
                XQEMessageKeys.UI_xqeROLAPQSATRefreshMemberCacheOperation),
        RefreshCubeSecurity("refreshROLAPCubeSecurity",
                XQEMessageKeys.UI_xqeROLAPQSATRefreshSecuritySettingsOperation),
        RestartCubes("restartROLAPCubes", XQEMessageKeys.UI_xqeROLAPQSATRestartOperation),
        StartCubes("startROLAPCubes", XQEMessageKeys.UI_xqeROLAPQSATStartOperation),
        StartCubesAndSourceCubes("startROLAPCubesAndSourceCubes",
                XQEMessageKeys.UI_xqeROLAPQSATStartCubesAndSourceCubesOperation),
        StopCubes("stopROLAPCubes", XQEMessageKeys.UI_xqeROLAPQSATStopOperation),
        StopCubesImmediately("stopROLAPCubesImmediately",
                XQEMessageKeys.UI_xqeROLAPQSATStopImmediatelyOperation),
        IncrementallyLoadCubes("incrementallyLoadROLAPCubes",
                XQEMessageKeys.UI_xqeROLAPQSATIncrementallyLoadOperation),
        PauseCubes("pauseROLAPCubes", XQEMessageKeys.UI_xqeROLAPQSATPauseOperation);

        /**
         * mName is the bare operation identifier that getFullyQualifiedOMCubeOperation prefixes;
         * mLabel is looked up in XQEMessages for the product locale.
         */
        private final String mName;
        private final IMessageKey.Param0 mLabel;

        OMOperation(String name, IMessageKey.Param0 label) {
            mName = name;
            mLabel = label;
        }

        public String getName() {
            return mName;
        }

        public IMessageKey.Param0 getLabel() {
            return mLabel;
        }
    }

    /*
     * Helper method to get cube operation in the form that is understood by OM
     */
    public static String getFullyQualifiedOMCubeOperation(String operation) {
        // Accepts an operation with or without the prefix and in any letter case, and returns the
        // prefix plus the enum's own spelling; null input or a name matching no constant returns
        // null.
        if (operation != null) {
            // Example: "STARTROLAPCUBES" is left as it is by the replace, then matches StartCubes
            // case-insensitively, so the result is the prefix plus "startROLAPCubes".
            operation = operation.replace(ROLAP_OM_OPERATIONS_PREFIX, "");
            for (OMOperation cubeOperation : OMOperation.values()) {
                if (operation.equalsIgnoreCase(cubeOperation.getName())) {
                    return ROLAP_OM_OPERATIONS_PREFIX + cubeOperation.getName();
                }
            }
        }
        return null;
    }

    /* Script array with the names of the hidden operation fields */
    private static String hiddenCubeOperationFieldsArrayJavaScript() {
        // Builds a script line such as "_THIS_.hiddenOperationFields =
        // ['xqeROLAPQSATPage_selectedOperationclearROLAPCubeWorkloadLoghidden',...];" whose
        // entries are exactly the ids drawOperationInput writes, in enum order. The separator is
        // added before each entry after the first, so no trailing comma is produced.
        StringBuilder script = new StringBuilder();
        for (OMOperation op : OMOperation.values()) {
            if (script.length() != 0) {
                script.append(',');
            }
            script.append("'").append(SELECTED_OPERATION_FIELD_NAME).append(op.getName()).append("hidden").append("'");
        }
        script.insert(0, "_THIS_.hiddenOperationFields = [");
        script.append("];");
        return script.toString();
    }

    /* Script array with the names of the cube operations */
    private static String cubeOptionNamesArrayJavaScript() {
        // Same pattern as the hidden-field array but lists the bare operation names, for example
        // ['clearROLAPCubeWorkloadLog','refreshROLAPCubeDataCache',...], assigned to
        // _THIS_.optionNames.
        StringBuilder script = new StringBuilder();
        for (OMOperation op : OMOperation.values()) {
            if (script.length() != 0) {
                script.append(',');
            }
            script.append("'").append(op.getName()).append("'");
        }
        script.insert(0, "_THIS_.optionNames = [");
        script.append("];");
        return script.toString();
    }

    private String i18nJavaScript() {
        // Builds a JavaScript object literal of three localized validation messages keyed by
        // message-key name; only the last entry is created with lastOne set, so the literal has
        // commas between entries and none after the last.
        String script = "_THIS_.i18n = {";
        script += createJSONElement(XQEMessageKeys.UI_xqeCubeMsgEnterValidDataSourceCatalogCube, false);
        script += createJSONElement(XQEMessageKeys.UI_xqeCubeMsgEnterValidDataSourceOrPackageName, false);
        script += createJSONElement(XQEMessageKeys.UI_xqeCubeMsgSelectAtleastOneCube, true);
        script += "};";
        return script;
    }

    /**
     * creates a localized json element to be used in the i18n block
     * 
     * @param param message to localize
     * @param lastOne true if this is the last entry in the i18n block
     */
    private String createJSONElement(IMessageKey.Param0 param, boolean lastOne) {
        // The message text is fetched for the page's converted product locale and then escaped by
        // Utils.javascriptencode before being wrapped in single quotes.
        String encodedMsg =
                Utils.javascriptencode(XQEMessages.getMessage(param,
                        LocaleConverter.strToLocale(getProductLocale())));
        // Example shape of the result: 'UI_xqeCubeMsgSelectAtleastOneCube' : 'escaped text',
        // followed by a comma unless lastOne is true.
        String element = new StringBuilder().append("'").append(param.getName()).append("'")
                .append(" : ").append("'").append(encodedMsg).append("'").toString();
        if (!lastOne) {
            element += ',';
        }
        return element;
    }

    // List to store selectedROLAPCubes
    private List<String> selectedROLAPCubes = new ArrayList<String>();

    // data source type might be : ROLAP, LOLAP, DMR, ESSBASE or SAPBW
    private String dataSourceType = null;

    // request parameter values

    String inputDs = null;
    /**
     * The input* fields hold values read from the options XML by the load methods; when no options
     * arrive they are set to "" (null for inputCubeNames) so the draw methods can write them into
     * form fields.
     */
    String inputPackage = null;
    String inputCtlg = null;
    String inputCube = null;
    String inputOperation = null;
    String inputDispatcherForROLAPType = null;
    String[] inputCubeNames = null;
    String options = null;

    private static final String COLON = ":";
    private static final String UNDERSCORE = "_";
    private static final String HIDDEN = "Hidden";

    public static final String DATASOURCE = "Datasource";
    public static final String CATALOG = "Catalog";
    public static final String PACKAGE = "Package";
    public static final String CUBE = "Cube";
    public static final String OPERATION = "Operation";

    public static final String DS_HTML_DDLIST_NAME = "DataSources";
    public static final String CATALOGS_HTML_DDLIST_NAME = "Catalogs";
    public static final String PACKAGE_HTML_DDLIST_NAME = "Package";
    public static final String CUBES_HTML_DDLIST_NAME = "Cubes";
    public static final String OPERATION_HTML_DDLIST_NAME = "Operations";

    private static final String STR_PORTAL_TABLE_HEADER = "portlet-form-field-label";

    /**
     * Page id used for setPageID, as the prefix of most form field names, and in
     * getStateParameters.
     */
    public static final String ID = "xqeQSATPage";

    private static final String STR_ZERO = "0";

    /*
     * Whether the user has WRITE access ("true" or "false").
     * It is set to false by default.
     */
    private String canWrite = "false";

    /**
     * The operation list used by the DMR and default layouts is kept in ddlistOperations by
     * drawDDList; the other three stay null in this class.
     */
    StringOnlyDDList ddlistDatasources = null;
    StringOnlyDDList ddlistCatalogs = null;
    StringOnlyDDList ddlistCubes = null;
    StringOnlyDDList ddlistOperations = null;

    /*
     * String[] variables meant for storing values of the different lists, when the user
     * has modified any of the text boxes.
     */
    String[] cachedDs = null;
    String[] cachedCatalogs = null;
    String[] cachedCubes = null;
    private String productLocale="";

    /**
     * Supplies request parameters, the environment's product locale and the bus header that the CM
     * queries send.
     */
    protected StageContext context; // this is the context for the Page
    // fully qualified ROLAP operation to its localized label
    Map<String, String> rolapOperationsMap = new LinkedHashMap<String, String>();
    // cache operation to its localized label
    Map<String, String> cacheOperationsMap = new HashMap<String,String>();

    /**
     * The order of steps matters: options must be read before setDatasourceType, which may take
     * the type from them, and the type must be set before the load dispatch, which calls equals on
     * it. Write access is resolved last and is only read while drawing.
     */
    public XqeQSATPage(StageContext ctxt, String title, String href) {
        super(title, href);
        this.context = ctxt;
        this.productLocale = context.getEnv().getProductLocale();
        // Converts a hyphenated locale such as "de-at" into "de_AT" before any message lookup uses
        // it.
        this.productLocale = tweakInputProductLocaleString(productLocale);
        // Check if the options has been passed from the calling MM page
        options = context.getRequestParameters().getValue("ui.options");

        // An empty ui.options means the request came from this page itself, so the copy saved in
        // the hidden options field is used instead.
        if (options == null || options.equals("")) {
            // in case the previous page was also same, options are stored in a hidden field
            options = context.getRequestParameters().getValue(SAVED_OPTIONS_FIELD_NAME);
        }

        dataSourceType = context.getRequestParameters().getValue("ui.dataSourceType");

        // The fallback name equals ID + "_DATASOURCE_TYPE_Hidden", the hidden input that draw()
        // writes, so the type survives a post back.
        if (dataSourceType == null || dataSourceType.equals("")) {
            dataSourceType = context.getRequestParameters().getValue("xqeQSATPage_DATASOURCE_TYPE_Hidden");
        }

        // If the type is still empty it is read from the options XML, or defaults to LOLAP when
        // there are no options, so dataSourceType is set before the next call.
        setDatasourceType(); // set the datasourceType
        loadDatasourceSpecificFormFieldData(dataSourceType); // load initial field data for the given datasource

        // Write access is kept as the string "true" or "false" and compared case-insensitively
        // with STR_TRUE wherever controls are disabled.
        canWrite = context.getRequestParameters().getValue("ui.canWrite");
        if (canWrite == null || canWrite.equals("")) {
            canWrite = context.getRequestParameters().getValue(SAVED_CANWRITE_FIELD_NAME);
            if (canWrite == null || canWrite.equals("")) {
                canWrite = "true"; // when invoked from MM, if ui.canWrite is not defined, set it to true
            }
        }

        // build the first column heading for the OLAP page
        columnHeaders.add("XQE_UI_xqeROLAPQSATNameCaption");

    }

    @Override
    public void draw(HtmlBurner burner) throws XMLStreamException {
        // The script block goes first so the arrays and messages exist before any of the controls
        // that use them are rendered.
        setPageID(burner, ID);

        burner.elementStart("script");
        burner.addAttribute("type", "text/javascript");
        // use addText to keep the javascript unescaped
        String javaScript = cubeOptionNamesArrayJavaScript();
        javaScript += hiddenCubeOperationFieldsArrayJavaScript();
        javaScript += i18nJavaScript();
        burner.addText(javaScript);
        burner.elementEnd("script");

        // a hidden input with the selected data source type
        burner.elementStart("input");
        burner.addAttribute("type", "hidden");
        burner.addAttribute("name", ID + "_" + DATASOURCE_TYPE + "_" + HIDDEN);
        // Echoes the resolved type so the constructor's fallback can restore it on the next
        // request.
        burner.addAttribute("value", dataSourceType);
        burner.elementEnd("input");

        // ESSBASE, SAPBW, LOLAP and any unrecognised type all get the default layout; only ROLAP
        // and DMR have their own layouts.
        if (dataSourceType.equals(ROLAP_DATASOURCE_TYPE)) {
            drawROLAPQSATPage(burner);
        } else if (dataSourceType.equals(DMR_DATASOURCE_TYPE)) {
            drawDMRQSATPage(burner);

        } else if (dataSourceType.equals(ESSBASE_DATASOURCE_TYPE)) {
            drawLOLAPQSATPage(burner);

        } else if (dataSourceType.equals(SAPBW_DATASOURCE_TYPE)) {
            drawLOLAPQSATPage(burner);
        } else if (dataSourceType.equals(LOLAP_DATASOURCE_TYPE)) {
            drawLOLAPQSATPage(burner);
        } else {
            drawLOLAPQSATPage(burner);
        }
    }

    /*
     * Returns the state of the page as request parameters.
     */
    @Override
    public String getStateParameters() {
        // Only the page id is encoded here; the rest of the page state travels in the hidden
        // inputs the layouts write.
        StringBuilder buffer = new StringBuilder();
        buffer.append("page=");
        buffer.append(ID);

        return buffer.toString();
    }

    /**
     * Spacer between sections: a borderless 98%-wide table whose single cell holds a line break.
     */
    public void addVerticalSpace(HtmlBurner burner) throws XMLStreamException {
        burner.elementStart("table");
        burner.addAttribute("width", "98%");
        burner.addAttribute("height", "5");
        burner.addAttribute("cellspacing", "0");
        burner.addAttribute("cellpadding", "0");
        burner.addAttribute("border", "0");
        burner.elementStart("tr");
        burner.elementStart("td");
        burner.addEmptyElement("br");
        burner.elementEnd("td");
        burner.elementEnd("tr");
        burner.elementEnd("table");
    }

    public void drawDDList(HtmlBurner burner, String inputted, String categoryName) throws XMLStreamException {

        // The control name becomes ID plus the category, for example "xqeQSATPage_Operations",
        // which is also what the caption label's "for" attribute targets.
        String componentName = ID + "_" + categoryName;
        ddlistOperations = getDropdownlist(inputted, componentName);
        ddlistOperations.draw(burner);
    }

    protected StringOnlyDDList getDropdownlist(String inputFetched, String name) {
        // The list holds the localized labels of cacheOperationsMap and is disabled when the user
        // lacks write access.
        StringOnlyDDList ddlst = new StringOnlyDDList(name, canWrite);

        if (!canWrite.equalsIgnoreCase(STR_TRUE)) {
            ddlst.setDisabled(true);
        }

        // Sorting the keys fixes the option order: "Clear cache" sorts before "Write cache state",
        // so index 0 is clear and index 1 is dump. The setSelected indexes below depend on this
        // order, so adding a key that sorts between them would shift them.
        String[] objects = cacheOperationsMap.keySet().toArray(new String[0]);
        Arrays.sort(objects);
        String localizedName = "";
        for (int i = 0; i < objects.length; i++) {
            localizedName =cacheOperationsMap.get(objects[i]);
            ddlst.add(localizedName);
        }
        // Matching is a case-insensitive substring test on the incoming operation: "write cache
        // state" selects index 1, while "clear cache", "" or anything else selects index 0.
        if (inputFetched.toLowerCase().indexOf("Clear cache".toLowerCase()) >= 0) {
            ddlst.setSelected(0);
        } else if (inputFetched.toLowerCase().indexOf("Write cache state".toLowerCase()) >= 0) {
            ddlst.setSelected(1);
        } else {
            ddlst.setSelected(0);
        }

        return ddlst;
    }

    private void addEditBox(HtmlBurner burner, String identifierName, String textValue, String displayName,
            boolean isDisabled) throws XMLStreamException {
        // The same identifier serves as both name and id, so a box drawn for DataSources is
        // submitted as "xqeQSATPage_DataSources".
        burner.elementStart("input");
        burner.addAttribute("type", "text");
        burner.addAttribute("style", "width:95%");
        burner.addAttribute("name", identifierName);
        burner.addAttribute("id", identifierName);
        burner.addAttribute("value", textValue);
        // Read-only users always get a disabled box; otherwise isDisabled decides, which the DMR
        // layout uses to grey out the radio choice that is not selected.
        if (!canWrite.equalsIgnoreCase(STR_TRUE)) {
            burner.addAttribute("disabled", STR_TRUE);
        } else if (isDisabled) {
            burner.addAttribute("disabled", STR_TRUE);
        }
        burner.addAttribute("height", "20");
        burner.elementEnd("input");
    }

    private void drawCachedObject(HtmlBurner burner, String cachedObjectType, String value)
            throws XMLStreamException {

        String formFieldId = null;
        String formFieldName = null;
        String formFieldWidth = null;
        String cachedObjectDisplayCaption = null;

        // The object type string (for example "Datasource:") selects the field id, width and
        // caption. Data source, catalog and cube use a 40% table; an operation uses 25% and leaves
        // id and name null because it is drawn as a dropdown.
        if (cachedObjectType.equals(DATASOURCE + COLON)) {
            formFieldId = ID + "_" + DS_HTML_DDLIST_NAME;
            formFieldName = DS_HTML_DDLIST_NAME;
            formFieldWidth = "40%";
            cachedObjectDisplayCaption = LOCALIZED_DS_CAPTION;
        } else if (cachedObjectType.equals(CATALOG + COLON)) {
            formFieldId = ID + "_" + CATALOGS_HTML_DDLIST_NAME;
            formFieldName = CATALOGS_HTML_DDLIST_NAME;
            formFieldWidth = "40%";
            cachedObjectDisplayCaption = LOCALIZED_CATALOG_CAPTION;
        } else if (cachedObjectType.equals(CUBE + COLON)) {
            formFieldId = ID + "_" + CUBES_HTML_DDLIST_NAME;
            formFieldName = CUBES_HTML_DDLIST_NAME;
            formFieldWidth = "40%";
            cachedObjectDisplayCaption = LOCALIZED_CUBE_CAPTION;
        } else if (cachedObjectType.equals(OPERATION + COLON)) {
            // Operations have no edit box id, so the caption label below points at the dropdown's
            // name instead.
            formFieldWidth = "25%";
            cachedObjectDisplayCaption = LOCALIZED_OPERATION_CAPTION;
        }

        burner.elementStart("table");
        burner.addAttribute("border", "0");
        // Set the Width
        burner.addAttribute("width", formFieldWidth);
        burner.addAttribute("cellspacing", "0");
        burner.addAttribute("cellpadding", "0");
        burner.addAttribute("style", "padding-left:10px;");
        burner.addAttribute("role", "presentation");
        // Layout the cell for the caption
        burner.elementStart("tr");
        burner.elementStart("td");
        burner.addAttribute("align", "left");
        burner.addAttribute("class", STR_PORTAL_TABLE_HEADER);
        burner.addAttribute("nowrap", "true");
        burner.elementStart("label");

        String fieldNameSuffix = formFieldName;
        // Without this override the label's "for" would be "xqeQSATPage_null" for operations,
        // because formFieldName is still null.
        if (cachedObjectType.equals(OPERATION + COLON)) {
            fieldNameSuffix = OPERATION_HTML_DDLIST_NAME;
        }
        burner.addAttribute("for", ID + "_" + fieldNameSuffix);
        ControlHelper.addLocalizedString(burner, cachedObjectDisplayCaption);
        burner.elementEnd("label");
        burner.elementEnd("td");
        // caption row ends here
        burner.elementEnd("tr");

        // Layout the Cell for the field
        burner.elementStart("tr");
        burner.elementStart("td");

        burner.addAttribute("align", "left");
        burner.addAttribute("class", "tableText");
        burner.addAttribute("nowrap", "true");

        /*
         * Operations get a dropdown list with localized names, the other objects an edit box
         */
        if (cachedObjectType.equals(OPERATION + COLON)) {
            drawDDList(burner, value, OPERATION_HTML_DDLIST_NAME);
        } else {
            addEditBox(burner, formFieldId, value, formFieldName, false);
        }
        burner.elementEnd("td");
        burner.elementEnd("tr");
        burner.elementEnd("table");
    }

    /*
     * Here the following fields are drawn -
     * DataSources - editablebox
     * Catalogs - editablebox
     * Cubes - editablebox
     * Operations - dropdownlist
     */
    private void drawLOLAPQSATPage(HtmlBurner burner) throws XMLStreamException {
        // The four hidden inputs mirror the values loaded from the options XML so the client
        // script can see the original request even after the user edits the visible boxes.
        setPageHeader(burner, "XQE_UI_xqeQSATIntroductionText");
        addVerticalSpace(burner);

        // a hidden select Data Source
        burner.elementStart("input");
        burner.addAttribute("type", "hidden");
        burner.addAttribute("name", ID + "_" + DS_HTML_DDLIST_NAME + "_" + HIDDEN);
        burner.addAttribute("value", inputDs);
        burner.elementEnd("input");

        // a hidden select Catalog
        burner.elementStart("input");
        burner.addAttribute("type", "hidden");
        burner.addAttribute("name", ID + "_" + CATALOGS_HTML_DDLIST_NAME + "_" + HIDDEN);
        burner.addAttribute("value", inputCtlg);
        burner.elementEnd("input");

        // a hidden select Cubes
        burner.elementStart("input");
        burner.addAttribute("type", "hidden");
        burner.addAttribute("name", ID + "_" + CUBES_HTML_DDLIST_NAME + "_" + HIDDEN);
        burner.addAttribute("value", inputCube);
        burner.elementEnd("input");

        // a hidden select Operation
        burner.elementStart("input");
        burner.addAttribute("type", "hidden");
        burner.addAttribute("name", ID + "_" + OPERATION_HTML_DDLIST_NAME + "_" + HIDDEN);
        burner.addAttribute("value", inputOperation);
        burner.elementEnd("input");

        // Hidden field for clear cache operation
        burner.elementStart("input");
        // These two hidden values are the same literal keys that loadCacheOperationsMap and
        // getDropdownlist use, giving the client script the operation identifiers alongside the
        // localized dropdown labels.
        burner.addAttribute("type", "hidden");
        burner.addAttribute("name", ID + "_" + FLUSH + "_" + HIDDEN);
        burner.addAttribute("value", "Clear cache");
        burner.elementEnd("input");

        // Hidden field for dump cache state operation
        burner.elementStart("input");
        burner.addAttribute("type", "hidden");
        burner.addAttribute("name", ID + "_" + DUMP + "_" + HIDDEN);
        burner.addAttribute("value", "Write cache state");
        burner.elementEnd("input");

        // Draw the operations

        drawCachedObject(burner, OPERATION + COLON, inputOperation);

        addVerticalSpace(burner);
        // Sections are drawn in the order operation, data source, catalog, cube, with a spacer
        // after each one.
        drawCachedObject(burner, DATASOURCE + COLON, inputDs);
        addVerticalSpace(burner);
        drawCachedObject(burner, CATALOG + COLON, inputCtlg);
        addVerticalSpace(burner);
        drawCachedObject(burner, CUBE + COLON, inputCube);
        addVerticalSpace(burner);
    }

    private void drawDMRQSATPage(HtmlBurner burner) throws XMLStreamException {

        // The DMR layout writes hidden data source, package and operation fields, then an
        // operation list and a two-way radio choice between a package name and a data source name.
        setPageHeader(burner, "XQE_UI_xqeDMRQSATIntroductionText");
        addVerticalSpace(burner);

        // Initializing the Hidden fields
        burner.elementStart("input");
        burner.addAttribute("type", "hidden");
        burner.addAttribute("name", ID + "_" + DS_HTML_DDLIST_NAME + "_" + HIDDEN);
        burner.addAttribute("value", inputDs);
        burner.elementEnd("input");

        // a hidden select Package
        burner.elementStart("input");
        burner.addAttribute("type", "hidden");
        burner.addAttribute("name", ID + "_" + PACKAGE_HTML_DDLIST_NAME + "_" + HIDDEN);
        burner.addAttribute("value", inputPackage);
        burner.elementEnd("input");

        // a hidden select Operation
        burner.elementStart("input");
        burner.addAttribute("type", "hidden");
        burner.addAttribute("name", ID + "_" + OPERATION_HTML_DDLIST_NAME + "_" + HIDDEN);
        burner.addAttribute("value", inputOperation);
        burner.elementEnd("input");

        // Hidden field for clear cache operation
        burner.elementStart("input");
        burner.addAttribute("type", "hidden");
        burner.addAttribute("name", ID + "_" + FLUSH + "_" + HIDDEN);
        burner.addAttribute("value", "Clear cache");
        burner.elementEnd("input");

        // Hidden field for dump cache state operation
        burner.elementStart("input");
        burner.addAttribute("type", "hidden");
        burner.addAttribute("name", ID + "_" + DUMP + "_" + HIDDEN);
        burner.addAttribute("value", "Write cache state");
        burner.elementEnd("input");

        // Operation Table

        String formFieldWidth = "25%";
        // The operation table is built inline here rather than through drawCachedObject, with a
        // plain caption cell and no label element.
        String cachedObjectDisplayCaption = LOCALIZED_OPERATION_CAPTION;

        burner.elementStart("table");
        burner.addAttribute("border", "0");
        // Set the Width
        burner.addAttribute("width", formFieldWidth);
        burner.addAttribute("cellspacing", "0");
        burner.addAttribute("cellpadding", "0");
        burner.addAttribute("style", "padding-left:10px;");
        // Layout the cell for the operation
        burner.elementStart("tr");
        burner.elementStart("td");
        burner.addAttribute("align", "left");
        burner.addAttribute("class", STR_PORTAL_TABLE_HEADER);
        burner.addAttribute("nowrap", "true");
        ControlHelper.addLocalizedString(burner, cachedObjectDisplayCaption);
        // Operation row ends here
        burner.elementEnd("td");
        burner.elementEnd("tr");

        // Layout the Cell for the OperationDropdown
        burner.elementStart("tr");
        burner.elementStart("td");

        burner.addAttribute("align", "left");
        burner.addAttribute("class", "tableText");
        burner.addAttribute("nowrap", "true");

        // Create a dropdownlist for Operations here(both for db and package)
        drawDDList(burner, inputOperation, OPERATION_HTML_DDLIST_NAME);
        burner.elementEnd("td");
        burner.elementEnd("tr");

        burner.elementEnd("table");
        addVerticalSpace(burner);

        // Datasource Optionbox

        formFieldWidth = "40%";
        burner.elementStart("table");
        burner.addAttribute("border", "0");
        // Set the Width
        burner.addAttribute("width", formFieldWidth);
        burner.addAttribute("cellspacing", "0");
        burner.addAttribute("cellpadding", "0");
        burner.addAttribute("style", "padding-left:10px;");
        // Layout the cell for the Type
        burner.elementStart("tr");
        burner.elementStart("td");
        burner.addAttribute("align", "left");
        burner.addAttribute("class", STR_PORTAL_TABLE_HEADER);
        burner.addAttribute("nowrap", "true");

        String formFieldId = null;
        String formFieldName = null;
        cachedObjectDisplayCaption = LOCALIZED_TYPE_CAPTION;
        ControlHelper.addLocalizedString(burner, cachedObjectDisplayCaption);

        burner.elementEnd("td");
        burner.elementEnd("tr");

        // Layout the Cell for the package
        formFieldId = ID + "_" + PACKAGE_HTML_DDLIST_NAME;
        formFieldName = PACKAGE_HTML_DDLIST_NAME;
        cachedObjectDisplayCaption = LOCALIZED_PACKAGE_CAPTION;

        burner.elementStart("tr");
        burner.addAttribute("style", "padding-left:20px;");
        burner.elementStart("td");
        burner.addAttribute("class", STR_PORTAL_TABLE_HEADER);
        burner.addAttribute("align", "left");

        // PACKAGE::Display the radio button for the Package first.
        // It is checked when a package is given or no data source is given
        burner.elementStart("input");
        burner.addAttribute("type", "radio");
        burner.addAttribute("class", STR_PORTAL_TABLE_HEADER);
        // Both radio buttons share this name so the browser treats them as one group; their values
        // "Package" and "DataSources" tell the client handler which choice is active.
        burner.addAttribute("name", ID + "_DMR" + "_Radio_Button_Group");
        burner.addAttribute("id", ID + "_DMR" + "_Radio_Button_Group");
        burner.addAttribute("value", formFieldName);
        burner.addAttribute("onclick", "javascript:dmrRadioButtonSelection(document.getElementById('_THIS_pform'))");

        // Package is checked when a package was given, or when neither a package nor a data source
        // was given, so an empty form defaults to the package choice.
        if (inputPackage != null && !inputPackage.equals("")) {
            burner.addAttribute("checked", "checked");
        } else if (inputDs == null || inputDs.equals("")) {
            burner.addAttribute("checked", "checked");
        }

        ControlHelper.addLocalizedString(burner, cachedObjectDisplayCaption);
        burner.elementEnd("input");
        burner.elementEnd("td");
        burner.elementEnd("tr");

        // Layout the Cell for the package edit box
        burner.elementStart("tr");
        burner.elementStart("td");

        burner.addAttribute("align", "left");
        burner.addAttribute("class", "tableText");
        burner.addAttribute("nowrap", "true");

        // Create an edit box for the package here

        burner.elementStart("table");
        burner.addAttribute("border", "0");
        // Set the Width
        burner.addAttribute("width", "98%");
        burner.addAttribute("cellspacing", "0");
        burner.addAttribute("cellpadding", "0");
        burner.addAttribute("style", "padding-left:25px;");
        burner.elementStart("tr");
        burner.elementStart("td");

        // PACKAGE::the edit box is disabled when only a data source is given
        if (inputPackage != null && !inputPackage.equals("")) {
            // Package box states: a given package leaves it enabled; only a data source given
            // disables it; nothing given leaves it enabled. With neither value the form therefore
            // starts with the package box usable and the data source box disabled.
            addEditBox(burner, formFieldId, inputPackage, formFieldName, false);
        } else if (inputDs != null && !inputDs.equals("")) {
            addEditBox(burner, formFieldId, inputPackage, formFieldName, true);

        } else {
            addEditBox(burner, formFieldId, inputPackage, formFieldName, false);
        }

        burner.elementEnd("td");
        burner.elementEnd("tr");

        burner.elementEnd("table");

        burner.elementEnd("td");
        burner.elementEnd("tr");

        // spacer row before the DS radio button
        burner.elementStart("tr");
        burner.elementStart("td");

        addVerticalSpace(burner);
        burner.elementEnd("td");
        burner.elementEnd("tr");

        formFieldId = ID + "_" + DS_HTML_DDLIST_NAME;
        formFieldName = DS_HTML_DDLIST_NAME;
        cachedObjectDisplayCaption = LOCALIZED_DS_CAPTION;

        // DS::Layout the radio button for DS cells for the DMR radio button
        burner.elementStart("tr");
        burner.addAttribute("style", "padding-left:20px;");
        burner.elementStart("td");
        burner.addAttribute("class", STR_PORTAL_TABLE_HEADER);
        burner.addAttribute("align", "left");
        // Radio button, checked when a data source is given
        burner.elementStart("input");
        burner.addAttribute("type", "radio");
        burner.addAttribute("name", ID + "_DMR" + "_Radio_Button_Group");
        burner.addAttribute("id", ID + "_DMR" + "_Radio_Button_Group");
        burner.addAttribute("value", formFieldName);
        burner.addAttribute("onclick", "javascript:dmrRadioButtonSelection(document.getElementById('_THIS_pform'))");
        // The data source radio is checked only when a data source name came in through the
        // options.
        if (inputDs != null && !inputDs.equals("")) {
            burner.addAttribute("checked", "checked");
        }
        ControlHelper.addLocalizedString(burner, cachedObjectDisplayCaption);
        burner.elementEnd("input");
        burner.elementEnd("td");
        burner.elementEnd("tr");

        // Layout the Cell for the DS edit box. second radio button
        burner.elementStart("tr");
        burner.elementStart("td");

        burner.addAttribute("align", "left");
        burner.addAttribute("class", "tableText");
        burner.addAttribute("nowrap", "true");

        // Create an edit box for the data source here
        burner.elementStart("table");
        burner.addAttribute("border", "0");
        // Set the Width
        burner.addAttribute("width", "98%");
        burner.addAttribute("cellspacing", "0");
        burner.addAttribute("cellpadding", "0");
        burner.addAttribute("style", "padding-left:25px;"); // DS::Display the edit box for the DS below the
                                                            // radio button.
        // First row
        burner.elementStart("tr");
        burner.elementStart("td");

        // Mirrors the radio choice: the data source box is enabled only when a data source name
        // was supplied, and is otherwise disabled with an empty value.
        if (inputDs != null && !inputDs.equals("")) {
            addEditBox(burner, formFieldId, inputDs, formFieldName, false);
        } else {
            addEditBox(burner, formFieldId, inputDs, formFieldName, true);

        }
        burner.elementEnd("td");
        burner.elementEnd("tr");
        burner.elementEnd("table");

        burner.elementEnd("td");
        burner.elementEnd("tr");
        burner.elementEnd("table");
        addVerticalSpace(burner);
    }

    private void drawROLAPQSATPage(HtmlBurner burner) throws XMLStreamException {

        // Unlike the other layouts, this one stores the raw options XML and write flag in hidden
        // fields, because its dropdown changes reload the page and would otherwise lose them.
        setPageHeader(burner, "XQE_UI_xqeROLAPQSATIntroductionText");
        addVerticalSpace(burner);

        // a hidden field for the input options
        burner.elementStart("input");
        burner.addAttribute("type", "hidden");
        burner.addAttribute("name", SAVED_OPTIONS_FIELD_NAME);
        burner.addAttribute("id", SAVED_OPTIONS_FIELD_NAME);
        // This value is what the constructor reads back from SAVED_OPTIONS_FIELD_NAME when
        // ui.options is missing.
        burner.addAttribute("value", options);
        burner.elementEnd("input");

        // a hidden field for the input canWrite
        burner.elementStart("input");
        burner.addAttribute("type", "hidden");
        burner.addAttribute("name", SAVED_CANWRITE_FIELD_NAME);
        burner.addAttribute("id", SAVED_CANWRITE_FIELD_NAME);
        burner.addAttribute("value", canWrite);
        burner.elementEnd("input");

        // Static - fetch operation text from enum & render as hidden input

        for (OMOperation op : OMOperation.values()) {
            // One hidden input per operation, named to match the entries of the
            // hiddenOperationFields script array.
            drawOperationInput(burner, op.getName());
        }

        // Render the Operations dropdownlist

        drawOperationsDDL(burner, selectedROLAPOperation);

        // Section order matters: getAllServerGroupsFromMap picks a default group before the
        // dispatcher list is filtered by it, and drawDispatcherDDL may set selectedROLAPDispatcher
        // before the cube query below reads it.
        addVerticalSpace(burner);

        // Render Server Groups section

        drawServerGroupsDDL(burner, this.getAllServerGroupsFromMap(rolapDispatcherDefaultNameToServerGroupMap),
                selectedROLAPServerGroup);

        addVerticalSpace(burner);

        // Render Dispatchers section

        drawDispatcherDDL(burner,
                this.getAllDispatchersForSpecificSGFromMap(rolapDispatcherDefaultNameToServerGroupMap,
                        selectedROLAPServerGroup));

        addVerticalSpace(burner);

        // Render cubes section
        String dispatcherPath = null;

        // The dispatcher selection holds an ID; it is turned back into a default name, because the
        // CM query path matches dispatchers by name. The hidden-status map is fetched at the same
        // time so each drawn cube can be looked up in it.
        if (selectedROLAPDispatcher != null && !selectedROLAPDispatcher.equals("")) {
            // fetch the latest list of cubes from CM
            dispatcherPath = getDispatcherDefaultNameFromNameToIDMap(selectedROLAPDispatcher);
            cubeList = fetchROLAPCubesFromCM(dispatcherPath);
            rolapCubeDatasourceNameToHiddenStatusMap = fetchAllROLAPCubeNamesAndHiddenStatusMapping();
        }
        if (cubeList != null && cubeList.size() != 0) {
            if (cubeList.size() == 1 && cubeList.get(0).equals("No Cube Found")) {
                drawCubesArea(burner, null);
            } else {
                // Cube.compareTo compares labels, so rows appear in String order of their display
                // labels, with uppercase letters before lowercase.
                Cube[] cubes = cubeList.toArray(new Cube[0]);
                Arrays.sort(cubes);
                drawCubesArea(burner, cubes);
            }
        } else {
            drawCubesArea(burner, null);
        }
    }

    private void drawOperationInput(HtmlBurner burner, String operationName) throws XMLStreamException {
        // Example: for startROLAPCubes the input is named
        // "xqeROLAPQSATPage_selectedOperationstartROLAPCubeshidden" and its value is
        // "startROLAPCubes".
        burner.elementStart("input");
        burner.addAttribute("type", "hidden");
        burner.addAttribute("name", SELECTED_OPERATION_FIELD_NAME + operationName + "hidden");
        burner.addAttribute("id", SELECTED_OPERATION_FIELD_NAME + operationName + "hidden");
        burner.addAttribute("value", operationName);
        burner.elementEnd("input");
    }

    private boolean drawServerGroupsDDL(HtmlBurner burner, String[] entries, String selectedValue)
            throws XMLStreamException {
        // First the dropdownlist header
        burner.elementStart("table");
        burner.addAttribute("border", "0");
        // Set the Width
        burner.addAttribute("width", "98%");
        burner.addAttribute("cellspacing", "0");
        burner.addAttribute("cellpadding", "0");
        burner.addAttribute("style", "padding-left:10px;");
        burner.addAttribute("role", "presentation");
        // First row
        burner.elementStart("tr");

        burner.elementStart("td");
        burner.addAttribute("class", STR_PORTAL_TABLE_HEADER);
        burner.addAttribute("align", "left");
        // SERVER GROUP dropdownlist caption
        burner.elementStart("label");
        burner.addAttribute("for", SELECTED_SG_FIELD_NAME);
        ControlHelper.addLocalizedString(burner, "XQE_UI_xqeROLAPQSATServerGroupDDLCaption");
        burner.elementEnd("label");
        burner.elementEnd("td");
        burner.elementEnd("tr");

        // draw the actual dropdownlist now

        burner.elementStart("tr");
        burner.elementStart("td");

        // Changing the group calls changeROLAPServerGroup, the client function that resubmits the
        // form; each option also carries a self link with the group in the query string.
        DropdownList ddl = new DropdownList(SELECTED_SG_FIELD_NAME);

        ddl.addAction("onchange", "javascript:changeROLAPServerGroup(document.getElementById('_THIS_pform'))");

        if (!canWrite.equalsIgnoreCase(STR_TRUE)) {
            ddl.setDisabled(true);
        }

        boolean setSelected = false;
        for (int i = 0; i < entries.length; i++) {
            String value = entries[i];
            String urlEncodedValue = null;
            try {
                // The group name is URL-encoded in UTF-8 so spaces and reserved characters survive
                // in the link, for example "Group A" becomes "Group+A". The checked exception is
                // wrapped because the method may only throw XMLStreamException.
                urlEncodedValue = URLEncoder.encode(value, UTF8);
            } catch (UnsupportedEncodingException e) {
                throw new XMLStreamException(e);
            }

            // The option shows the group name and uses it as its value; the link ends in "/THIS_".
            BlankPage page = new BlankPage(value, value, PAGEURL + SELECTED_SG_FIELD_NAME + EQUALS
                    + urlEncodedValue + THISPAGEURL);
            ddl.add(page);
            // The first entry that equals the current group ignoring case is selected; with no
            // current group the first entry is taken. Only one entry is ever marked, because of
            // the setSelected flag.
            if (!setSelected) {
                if (selectedROLAPServerGroup != null && !selectedROLAPServerGroup.equals("")) {
                    if (selectedROLAPServerGroup.equalsIgnoreCase(value)) {
                        ddl.setSelected(page);
                        setSelected = true;
                    }
                } else {
                    ddl.setSelected(page);
                    setSelected = true;
                }
            }
        }
        ddl.draw(burner);

        burner.elementEnd("td");
        burner.elementEnd("tr");

        burner.elementEnd("table");

        // The result is always true.
        return true;
    }

    private boolean drawOperationsDDL(HtmlBurner burner, String selectedValue)
            throws XMLStreamException {
        // First the dropdownlist header
        burner.elementStart("table");
        burner.addAttribute("border", "0");
        // Set the Width
        burner.addAttribute("width", "98%");
        burner.addAttribute("cellspacing", "0");
        burner.addAttribute("cellpadding", "0");
        burner.addAttribute("style", "padding-left:10px;");
        burner.addAttribute("role", "presentation");
        burner.elementStart("tr");

        burner.elementStart("td");
        burner.addAttribute("class", STR_PORTAL_TABLE_HEADER);
        burner.addAttribute("align", "left");
        // OPERATION dropdownlist caption
        burner.elementStart("label");
        burner.addAttribute("for", SELECTED_OPERATION_FIELD_NAME);
        ControlHelper.addLocalizedString(burner, "XQE_UI_xqeROLAPQSATOperationDDLCaption");
        burner.elementEnd("label");
        burner.elementEnd("td");
        burner.elementEnd("tr");

        // draw the actual dropdownlist now

        burner.elementStart("tr");
        burner.elementStart("td");

        DropdownList ddl = new DropdownList(SELECTED_OPERATION_FIELD_NAME);
        ddl.addAction("onchange", "javascript:changeROLAPOperation(document.getElementById('_THIS_pform'))");

        // Disable the operation ddl if the user has no write access.
        if (!canWrite.equalsIgnoreCase(STR_TRUE)) {
            ddl.setDisabled(true);
        }

        boolean setSelected = false;
        // rolapOperationsMap is a LinkedHashMap, so entries come out in enum order with fully
        // qualified keys as option values and localized labels as option text.
        String[] entries = rolapOperationsMap.keySet().toArray(new String[0]);
        String value = "";
        String title = "";

        for (int i = 0; i < entries.length; i++) {
            value = entries[i];
            title = rolapOperationsMap.get(value);
            // Unlike the server group link, the operation key is appended without URL encoding.
            BlankPage page =
                    new BlankPage(title, value, PAGEURL + SELECTED_OPERATION_FIELD_NAME + EQUALS + value
                            + THISPAGEURL);
            ddl.add(page);

            // An empty selection selects the first operation (the workload-log clear); a selection
            // that matches no key leaves no entry marked here.
            if (!setSelected) {
                if (selectedROLAPOperation != null && !selectedROLAPOperation.equals("")) {
                    if (selectedROLAPOperation.equalsIgnoreCase(value)) {
                        ddl.setSelected(page);
                        setSelected = true;
                    }
                } else {
                    ddl.setSelected(page);
                    setSelected = true;
                }
            }
        }
        ddl.draw(burner);

        burner.elementEnd("td");
        burner.elementEnd("tr");

        burner.elementEnd("table");

        return true;
    }

    private void drawDispatcherDDL(HtmlBurner burner, String[] entries) throws XMLStreamException {
        // First the dropdownlist header
        burner.elementStart("table");
        burner.addAttribute("border", "0");
        // Set the Width
        burner.addAttribute("width", "98%");
        burner.addAttribute("cellspacing", "0");
        burner.addAttribute("cellpadding", "0");
        burner.addAttribute("style", "padding-left:10px;");
        burner.addAttribute("role", "presentation");
        // First row
        burner.elementStart("tr");

        burner.elementStart("td");
        burner.addAttribute("class", STR_PORTAL_TABLE_HEADER);
        burner.addAttribute("align", "left");
        // DISPATCHER dropdownlist caption
        burner.elementStart("label");
        burner.addAttribute("for", SELECTED_DISPATCHER_FIELD_NAME);
        ControlHelper.addLocalizedString(burner, "XQE_UI_xqeROLAPQSATDispatcherDDLCaption");
        burner.elementEnd("label");
        burner.elementEnd("td");
        burner.elementEnd("tr");

        // draw the actual dropdownlist now

        burner.elementStart("tr");
        burner.elementStart("td");

        DropdownList ddl = new DropdownList(SELECTED_DISPATCHER_FIELD_NAME);

        ddl.addAction("onchange", "javascript:changeROLAPDispatcher(document.getElementById('_THIS_pform'))");

        if (!canWrite.equalsIgnoreCase(STR_TRUE)) {
            ddl.setDisabled(true);
        }

        boolean setSelected = false;
        BlankPage page = null;
        Page firstPage = null;
        String value;
        String dispatcherGUID;
        for (int i = 0; i < entries.length; i++) {
            value = entries[i];
            // Options show the dispatcher's default name, but their value and link carry its ID
            // from the name-to-ID map, which is why selections are compared against IDs.
            dispatcherGUID = rolapDispatcherDefaultNameToIDMap.get(value);
            page =
                    new BlankPage(value, dispatcherGUID, PAGEURL + SELECTED_DISPATCHER_FIELD_NAME + EQUALS
                            + dispatcherGUID + THISPAGEURL);
            ddl.add(page);

            // When nothing was selected the first dispatcher is both marked and stored in
            // selectedROLAPDispatcher, which makes the cube section query it.
            if (!setSelected) {
                if (selectedROLAPDispatcher != null && !selectedROLAPDispatcher.equals("")) {
                    if (selectedROLAPDispatcher.equalsIgnoreCase(dispatcherGUID)) {
                        ddl.setSelected(page);
                        setSelected = true;
                    }
                } else {
                    ddl.setSelected(page);
                    selectedROLAPDispatcher = page.getValue();
                    setSelected = true;
                }
            }
            if (i == 0) {
                firstPage = page;
            }
        }
        // if no selected dispatcher was found then select the first one
        if (!setSelected) {
            // Reached when the requested dispatcher ID is not among this group's dispatchers, for
            // example after the user switches server group: the first dispatcher of the new group
            // is taken and stored, so the cubes shown match the visible selection.
            ddl.setSelected(firstPage);
            setSelected = true;
            selectedROLAPDispatcher = firstPage.getValue();
        }

        ddl.draw(burner);

        burner.elementEnd("td");
        burner.elementEnd("tr");

        burner.elementEnd("table");
    }

    private void drawCubesArea(HtmlBurner burner, Cube[] cubes) throws XMLStreamException {
        // Draws a caption table, then a bordered table whose header holds a select-all checkbox, a
        // narrow spacer, one column per columnHeaders entry and a 16-pixel trailing column; the
        // body holds one row per visible cube or a single empty row.
        burner.elementStart("table");
        burner.addAttribute("border", "0");
        // Set the Width
        burner.addAttribute("width", "98%");

        burner.addAttribute("cellspacing", "0");
        burner.addAttribute("cellpadding", "0");
        burner.addAttribute("style", "padding-left:10px;");
        burner.addAttribute("role", "presentation");
        // First row
        burner.elementStart("tr");

        burner.elementStart("td");
        burner.addAttribute("class", STR_PORTAL_TABLE_HEADER);

        burner.addAttribute("align", "left");
        // cubes area caption
        ControlHelper.addLocalizedString(burner, "XQE_UI_xqeROLAPQSATCubesAreaCaption");
        burner.elementEnd("td");
        burner.elementEnd("tr");

        burner.elementEnd("table");

        // Add the actual list

        burner.elementStart("table");
        burner.addAttribute("border", "0");
        burner.addAttribute("cellpadding", "0");
        burner.addAttribute("cellspacing", "0");
        String formFieldWidth = "40%";
        burner.addAttribute("width", formFieldWidth);
        burner.addAttribute("style", "padding-left:10px;");
        burner.addAttribute("role", "presentation");

        burner.elementStart("tr");
        burner.elementStart("td");
        burner.addAttribute("valign", "top");
        burner.addAttribute("width", "100%");

        burner.addAttribute("colspan", "2");

        // borders. Spacing and table headers. Layout table cells

        burner.addEmptyElement("div");
        burner.elementStart("table");
        burner.addAttribute("width", "100%");
        burner.addAttribute("border", "1");
        burner.addAttribute("cellpadding", "0");
        burner.addAttribute("cellspacing", "0");
        burner.addAttribute("role", "presentation");

        // Row 1 for cube checkbox, Icon and name
        burner.elementStart("tr");
        burner.elementStart("td");
        burner.elementStart("table");
        burner.addAttribute("width", "100%");
        burner.addAttribute("border", "0");
        burner.addAttribute("cellpadding", "2");
        burner.addAttribute("cellspacing", "0");

        // Style class for table header
        burner.addAttribute("class", "cogstyle-xqe-table");

        burner.elementStart("thead");
        burner.addAttribute("id", "Header");
        // Column heading
        burner.elementStart("tr");
        burner.addAttribute("class", "dialogHeader");

        // Select-all checkbox header
        burner.elementStart("th");
        burner.addAttribute("height", "10");
        burner.addAttribute("class", "dialogHeader");
        burner.addAttribute("style", "padding-left:2px;padding-top:2px;");
        burner.addAttribute("width", "16");
        burner.addAttribute("valign", "center");

        burner.elementStart("input");
        burner.addAttribute("type", "checkbox");
        burner.addAttribute("id", "control_checkbox");
        // The select-all box passes the cube checkbox prefix to toggleChecks, so it only affects
        // the row checkboxes named with that prefix.
        burner.addAttribute("onclick", "toggleChecks(document._THIS_pform, '" + XQE_CUBES_CHECKBOX
                + "', checked)");
        burner.addAttribute("title", XQEMessages.getMessage(XQEMessageKeys.UI_xqeROLAPQSATSelectAllCubes, LocaleConverter
                .strToLocale(getProductLocale())));

        burner.elementEnd("input");
        burner.elementEnd("th");

        burner.elementStart("th");
        burner.addAttribute("height", "15");
        burner.addAttribute("width", "1");
        burner.elementEnd();

        // Integer division spreads 100% over the header columns: one header gives 100%, three
        // would give 33% each. An empty columnHeaders list would divide by zero, but the
        // constructor always adds one header.
        int width = (100 / columnHeaders.size());
        for (int i = 0; i < columnHeaders.size(); i++) {
            String columnHeader = columnHeaders.get(i);
            burner.elementStart("th");
            burner.addAttribute("height", "10");
            burner.addAttribute("class", "dialogHeader");
            burner.addAttribute("style", "padding-left:2px;padding-top:2px;text-align:left");
            burner.addAttribute("width", width + "%");

            ControlHelper.addLocalizedString(burner, columnHeader);
            burner.elementEnd("th");
        }

        // Empty trailing header above the cells that hold each row's hidden cube-name input.
        burner.elementStart("th");
        burner.addAttribute("height", "10");
        burner.addAttribute("class", "dialogHeader");
        burner.addAttribute("style", "padding-left:2px;padding-top:2px;");
        burner.addAttribute("width", "16");
        burner.addAttribute("valign", "center");
        burner.elementEnd("th");

        burner.elementEnd("tr");
        burner.elementEnd("thead");

        // Cube detail here
        burner.elementStart("tbody");

        // Lookup by label, which is the CM defaultName that keys the hidden-status map. A status
        // of "true" draws the cube greyed; a cube missing from the map is skipped; any other
        // status draws it normally.
        if (cubes != null) {
            String command = null;
            String cubeName = null;
            for (int i = 0; i < cubes.length; i++) {
                cubeName = (cubes[i]).label;
                // hidden cubes are shown greyed when marked hidden, otherwise skipped
                if (isROLAPCubeHidden(cubeName)) {
                    if (isROLAPCubeGreyed(cubeName)) {
                        command = "Hidden";
                    } else {
                        continue;
                    }
                }
                // The index is the position in the sorted array plus one, so skipped cubes leave
                // gaps in the checkbox numbering; the request loader scans every name containing
                // the prefix and does not depend on the numbers being consecutive.
                drawCubeEntry(burner, cubes[i], i + 1, (command != null));
                command = null;
            }
        } else {
            // no cube found. Display an empty row.
            drawEmptyMessage(burner);
        }

        burner.elementEnd("tbody");
        burner.elementEnd("table");

        burner.elementEnd("td");
        burner.elementEnd("tr");

        burner.elementEnd("table");

        burner.elementEnd("td");
        burner.elementEnd("tr");

        burner.elementEnd("table");
    }

    private void drawEmptyMessage(HtmlBurner burner) throws XMLStreamException {

        // An empty 100-pixel-high row keeps the table its usual size when there are no cubes to
        // list.
        burner.elementStart("tr");
        burner.elementStart("td");
        burner.addAttribute("height", "100");
        burner.addAttribute("width", "16");
        burner.addAttribute("class", "tableText");
        burner.addAttribute("halign", "right");
        burner.addAttribute("valign", "right");
        burner.addAttribute("align", "right");
        burner.elementEnd("td");
        burner.elementEnd("tr");
    }

    private void drawCubeEntry(HtmlBurner burner, Cube cube, int rowIndex, boolean isHidden) throws XMLStreamException {

        boolean isChecked = false;
        burner.elementStart("tr");
        burner.elementStart("td");

        // Render the checkbox cell
        burner.addAttribute("height", "10");
        burner.addAttribute("width", "16");
        burner.addAttribute("class", "tableText");
        burner.addAttribute("halign", "right");
        burner.addAttribute("valign", "right");
        burner.addAttribute("align", "right");

        // Checkboxes ticked in the current request take precedence; only when none came in are the
        // cube names from the options XML used to pre-check rows. Matching uses the cube's name,
        // not its label.
        if (selectedROLAPCubes != null && selectedROLAPCubes.size() > 0) {
            for (int i = 0; i < selectedROLAPCubes.size(); i++) {
                if ((cube.name).equals(selectedROLAPCubes.get(i))) {
                    isChecked = true;
                    break;
                } else {
                    isChecked = false;
                }
            }
        } else if (inputCubeNames != null && inputCubeNames.length != 0) {
            // inputCubeNames is null whenever no options XML was supplied, so in that case no row
            // starts checked.
            for (int i = 0; i < inputCubeNames.length; i++) {
                if ((cube.name).equals(inputCubeNames[i])) {
                    isChecked = true;
                    break;
                } else {
                    isChecked = false;
                }
            }
        }

        // The checkbox value is the XML-encoded cube name, and this value is what the request
        // loader collects into selectedROLAPCubes when the box is ticked.
        CheckBoxControl checkBox = new CheckBoxControl(XQE_CUBES_CHECKBOX + rowIndex, OptionsXMLProcessor.xmlEncode(cube.name),
                isChecked);

        if (!canWrite.equalsIgnoreCase(STR_TRUE)) {
            checkBox.setEnabled(false);
        } else {
            checkBox.setEnabled(true);
        }

        checkBox.draw(burner);

        // Draw the cell for the icon here

        burner.elementEnd("td");
        burner.elementStart("td");

        burner.addAttribute("height", "10");
        burner.addAttribute("width", "16");
        burner.addAttribute("valign", "center");
        // Render the cube icon
        burner.elementStart("img");
        if (isHidden) {
            burner.addAttribute("class", "hiddenEntryIcon");
        }

        String img;
        String alt;
        // Virtual cubes, whose CM type ends in rolapVirtualDataSource, get a separate icon and alt
        // text; the hiddenEntryIcon class set above marks cubes whose hidden status is "true".
        if (cube.isVirtual) {
            img = "$WEB$/ps/portal/images/icon_rolapVirtualDataSource.gif";
            alt =
                XQEMessages.getMessage(XQEMessageKeys.UI_xqeROLAPQSATVirtualCube, LocaleConverter
                        .strToLocale(getProductLocale()));
        } else {
            img = "$WEB$/ps/portal/images/icon_rolapDataSource.gif";
            alt =
                XQEMessages.getMessage(XQEMessageKeys.UI_xqeROLAPQSATCube, LocaleConverter.strToLocale(getProductLocale()));
        }
        burner.addAttribute("src", img);
        burner.addAttribute("alt", alt);
        burner.elementEnd("img");

        burner.elementEnd("td");

        // Render the cell for the cube caption

        burner.elementStart("td");

        burner.addAttribute("height", "10");
        burner.addAttribute("class", "portlet-form-field");
        burner.addAttribute("style", "padding-left:2px;padding-top:2px;");
        burner.addAttribute("width", "50%");
        burner.addAttribute("valign", "left");
        burner.addAttribute("halign", "left");
        ControlHelper.addLocalizedString(burner, cube.label);

        burner.elementEnd("td");

        burner.elementStart("td");
        // Hidden field to store the cube name
        burner.elementStart("input");
        // The name ends in "HIDDEN" so the request loader can tell these raw-name fields apart
        // from the checkboxes that share the prefix.
        burner.addAttribute("type", "hidden");
        burner.addAttribute("name", XQE_CUBES_CHECKBOX + rowIndex + "HIDDEN");
        burner.addAttribute("id", XQE_CUBES_CHECKBOX + rowIndex + "HIDDEN");
        burner.addAttribute("value", cube.name);
        burner.elementEnd("input");

        burner.elementEnd("td");

        burner.elementEnd("tr");
    }

    /**
     * Fetch list of all cubes of the dispatcher from Content Manager,
     * with their localized labels.
     */
    private List<Cube> fetchROLAPCubesFromCM(String dispatcher) {
        QueryROLAPCubesCMCommand command;
        try {
            // Queries the queryService under the named dispatcher, sending the current bus header
            // as XML, then resolves the returned cube names to labels. Any exception is logged and
            // yields null, which drawROLAPQSATPage renders as an empty cube table.
            command = new QueryROLAPCubesCMCommand(getCMQueryPathForROLAPCubes(dispatcher));
            XMLString str = context.getBusHeader();
            String str1 = str.toString();
            Element element = null;
            try {
                SAXReader reader = new SAXReader();
                // Turning on disallow-doctype-decl makes the parser reject a header that contains
                // a DOCTYPE; parse failures are logged and leave element null.
                reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Document doc = reader.read(new ByteArrayInputStream(str1.getBytes(UTF8)));
                element = doc.getRootElement();

            } catch (Exception e) {
                errorLogger.log(e.getMessage());
            }

            // The command is run as a trusted request even when parsing failed and the header
            // element is null.
            command.setBIBusHeader(element);
            command.setDoTrustedRequest(true);
            command.execute();

            return getLocalizedCubeList(command.getCubeList(), element);
        } catch (Exception e) {
            errorLogger.log(e.getMessage());
            // When the exception carries no message, the fixed text "NullPointerException" is
            // logged in its place.
            if (e.getMessage() == null) {
                errorLogger.log("NullPointerException");
            } else {
                errorLogger.log(e.getMessage());
            }
        }
        return null;
    }

    private List<Cube> getLocalizedCubeList(List<String> cubeNames, Element biBusElement)
            throws CommandExecutionException {
        // Adds one search per cube name to a single multiple-query command, looking under
        // CAMID(":") for regular or virtual ROLAP data sources with that name. Each name is quoted
        // with XMLUtils.xPathLiteral so names containing quotes still form a valid XPath.
        ContentManagerMultipleQueryCommand query = new ContentManagerMultipleQueryCommand("/");

        for (String cube : cubeNames) {
            query.addSearchProperties(
                    "CAMID(\":\")/*[(@objectClass='rolapDataSource' or @objectClass='rolapVirtualDataSource') and @name="
                            + XMLUtils.xPathLiteral(cube) + "]",
                    new String[] { "defaultName", "name" });
        }

        // detach() unlinks the header element from the document it was parsed into before it is
        // handed to this second query; dom4j refuses to add an element that still has a parent.
        biBusElement.detach();
        query.setBIBusHeader(biBusElement);
        query.execute();

        // Result items are matched by local name only, so the lookup works whatever namespace
        // prefixes the response uses.
        List<Node> cubeNodeList =
                query.getResponseEnvelope().getBody().selectNodes(
                        "//*[local-name()='queryResult']/*[local-name()='item']");
        List<Cube> cubeObjList = new ArrayList<Cube>();

        // the first item is skipped
        for (int i = 1; i < cubeNodeList.size(); i++) {
            Node cubeNode = cubeNodeList.get(i);
            Node type = cubeNode.selectSingleNode("@*[local-name()='type']");
            Node defaultName = cubeNode.selectSingleNode("*[local-name()='defaultName']/*[local-name()='value']");
            List<Node> nameNodes =
                    cubeNode.selectNodes("*[local-name()='name']/*[local-name()='value']/*[local-name()='item']/*[local-name()='value']");

            // An item becomes a Cube only if one of its name values equals a requested cube name;
            // the first such value wins and the item contributes at most one Cube. Items with no
            // matching name are dropped.
            for (int j = 0; j < nameNodes.size(); j++) {
                boolean found = false;
                String name = nameNodes.get(j).getText();
                for (String cubeName : cubeNames) {
                    if (name.equals(cubeName)) {
                        // Example: for the requested name "SalesCube", an item with name values
                        // ["SalesCube", "Ventes"], defaultName "Sales" and a type ending in
                        // rolapDataSource yields a non-virtual Cube named "SalesCube" and labelled
                        // "Sales".
                        Cube myCube = new Cube(cubeName, type.getText(), defaultName.getText());
                        cubeObjList.add(myCube);
                        found = true;
                        break;
                    }
                }

                if (found) {
                    break;
                }
            }
        }

        return cubeObjList;
    }

    private String getCMQueryPathForROLAPCubes(String disp) {
        // Example: dispatcher "node1" gives //dispatcher[@name='node1']/queryService.
        return "//dispatcher[@name=" + XMLUtils.xPathLiteral(disp) + "]/queryService";
    }

    /**
     * Return an array of all ServerGroups from the given Dispatcher to
     * ServerGroup map
     * 
     * @param dispatcherToSGMap
     *            The map from which ServerGroups to be extracted
     * @return The String array of serverGroups
     */
    private String[] getAllServerGroupsFromMap(Map<String, String> dispatcherToSGMap) {
        // Extract the values from the map
        Collection<String> collection = dispatcherToSGMap.values();
        // The HashSet removes duplicate groups: {d1→SG1, d2→SG1, d3→Default} gives the sorted
        // array ["Default", "SG1"].
        Set<String> serverGroupSet = new HashSet<String>(collection);

        // Convert to an String array
        String[] serverGroups = serverGroupSet.toArray(new String[0]);
        Arrays.sort(serverGroups);
        // Side effect: with no group chosen yet, the alphabetically first group becomes the
        // selection, which the following dispatcher filtering and dropdown selection rely on.
        if (selectedROLAPServerGroup == null || selectedROLAPServerGroup.equals("")) {
            // no server group selected yet, take the first one
            selectedROLAPServerGroup = serverGroups[0];
        }
        return serverGroups;
    }

    /**
     * Return an array of all Dispatchers from the given Dispatcher to ServerGroup
     * map, which belong to specified ServerGroup
     * 
     * @param dispatcherToSGMap
     *            The map from which ServerGroups to be extracted
     * @param serverGroup
     *            Specific serverGroup for which dispatchers must be returned
     * @return The String array of dispatchers
     */
    private String[] getAllDispatchersForSpecificSGFromMap(Map<String, String> dispatcherToSGMap,
            String serverGroup) {
        String[] dispatchers = null;

        List<String> matchingDispatchersList = new ArrayList<String>();
        // Extract the keys from the map
        Set<String> keys = dispatcherToSGMap.keySet();

        String[] keySetArray = keys.toArray(new String[0]);

        for (int i = 0; i < keySetArray.length; i++) {
            // The group match here is exact and case-sensitive, and a null group yields an empty
            // array; the result is sorted by dispatcher name.
            if (serverGroup != null && dispatcherToSGMap.get(keySetArray[i]).equals(serverGroup)) {
                matchingDispatchersList.add(keySetArray[i]);
            }
        }
        // Convert to an String array
        dispatchers = matchingDispatchersList.toArray(new String[0]);
        Arrays.sort(dispatchers);
        return dispatchers;
    }

    private void loadDispatcherToServerGroupMap() {
        QueryServerGroupCMCommand command;
        try {
            // One trusted CM query fills both dispatcher maps, keyed by default name: one gives
            // the server group and the other the dispatcher ID.
            command = new QueryServerGroupCMCommand(ALL_DISPATCHER_XPATH);
            command.setDoTrustedRequest(true);
            command.execute();
            // List of all dispatchers with their server groups
            rolapDispatcherDefaultNameToServerGroupMap = command.getDispatcherDefaultNameToServerGroupMap();
            // Get map of dispatcher name to id.
            rolapDispatcherDefaultNameToIDMap = command.getDispatcherDefaultNameToIDMap();
        } catch (Exception e) {
            // On failure both maps keep their previous value, null on a fresh page, and the error
            // is only logged.
            errorLogger.log(e.getMessage());
            if (e.getMessage() == null) {
                errorLogger.log("NullPointerException");
            } else {
                errorLogger.log(e.getMessage());
            }
        }
    }

    // Get the Dispatcher Default Name for the given dispatcher id.
    public String getDispatcherDefaultNameFromNameToIDMap(String selectedDispatcherID) {
        // get the name of dispatcher from the id
        Set<String> keySet = rolapDispatcherDefaultNameToIDMap.keySet();
        // Reverse lookup by linear scan: returns the first dispatcher name whose ID equals the
        // given one ignoring case, or null when none does. Example: {"node1"→"ABC"} with "abc"
        // returns "node1".
        Iterator<String> iter = keySet.iterator();
        String dispatcherName = null;
        String dispatcherID = null;
        while (iter.hasNext()) {
            dispatcherName = iter.next();
            dispatcherID = rolapDispatcherDefaultNameToIDMap.get(dispatcherName);
            if (dispatcherID.equalsIgnoreCase(selectedDispatcherID)) {
                // Found the dispatcher name
                return dispatcherName;
            }
        }
        return null;
    }

    private void loadDatasourceSpecificFormFieldData(String dataSource) {
        // just a method to redirect to the appropriate function, depending on the datasource type

        if (dataSourceType.equals(ROLAP_DATASOURCE_TYPE)) {
            // The choice is made from the dataSourceType field, which the constructor has already
            // set; ESSBASE, SAPBW and unknown types all load the default layout's fields.
            loadROLAPDatasourceSpecificFormFieldData();
        } else if (dataSourceType.equals(DMR_DATASOURCE_TYPE)) {
            loadDMRDatasourceSpecificFormFieldData();
        } else if (dataSourceType.equals(SAPBW_DATASOURCE_TYPE)) {
            loadLOLAPDatasourceSpecificFormFieldData();
        } else if (dataSourceType.equals(LOLAP_DATASOURCE_TYPE)) {
            loadLOLAPDatasourceSpecificFormFieldData();
        } else {
            loadLOLAPDatasourceSpecificFormFieldData();
        }
    }

    /**
     * Loads the dispatcher maps and operation labels, then resolves each ROLAP selection with the
     * request parameter first and the options XML as fallback. Finally it collects the cubes
     * checked in the current request.
     */
    private void loadROLAPDatasourceSpecificFormFieldData() {
        // load options map for rolapOperations
        loadDispatcherToServerGroupMap();
        loadRolapOperationsMap();

        OptionsXMLProcessor inputOptionsProcessor;

        // Without options XML, the operation and dispatcher become "" and no cube names are
        // preset.
        if (options != null && !options.equals("")) {
            inputOptionsProcessor = new OptionsXMLProcessor();
            inputOptionsProcessor.initializeInputOptionsXML(options);
            inputOptionsProcessor.getInputTaskParameters();
            inputOperation = inputOptionsProcessor.getInputTaskType();
            inputCubeNames = inputOptionsProcessor.getROLAPCubes();
            inputDispatcherForROLAPType = inputOptionsProcessor.getROLAPDispatcher();
        } else {
            inputOperation = "";
            inputDispatcherForROLAPType = "";
            inputCubeNames = null;
        }
        // Get the selected Server Group and Dispatcher , if defined , from request or input options

        selectedROLAPServerGroup = context.getRequestParameters().getValue(SELECTED_SG_FIELD_NAME);

        // With no group in the request, the group is derived from the options' dispatcher ID: ID
        // to default name through the ID map, then name to server group.
        if ((selectedROLAPServerGroup == null || selectedROLAPServerGroup.equals(""))
                && (inputDispatcherForROLAPType != null && !inputDispatcherForROLAPType.equals(""))) {
            selectedROLAPServerGroup =
                    rolapDispatcherDefaultNameToServerGroupMap.get(getDispatcherDefaultNameFromNameToIDMap(inputDispatcherForROLAPType));
        }

        // The dispatcher selection is kept as an ID; the options value is also an ID, so both
        // sources can be compared with the dropdown's option values.
        selectedROLAPDispatcher = context.getRequestParameters().getValue(SELECTED_DISPATCHER_FIELD_NAME);

        if ((selectedROLAPDispatcher == null || selectedROLAPDispatcher.equals(""))
                && (inputDispatcherForROLAPType != null && !inputDispatcherForROLAPType.equals(""))) {
            selectedROLAPDispatcher = inputDispatcherForROLAPType;
        }

        // The request value comes from the operation dropdown; otherwise the options' task type is
        // used, which matches a dropdown entry only when it is in the fully qualified form.
        selectedROLAPOperation = context.getRequestParameters().getValue(SELECTED_OPERATION_FIELD_NAME);
        if ((selectedROLAPOperation == null || selectedROLAPOperation.equals(""))
                && (inputOperation != null && !inputOperation.equals(""))) {
            selectedROLAPOperation = inputOperation;
        }

        // Get all selected cubes and place in list
        Parameters params = context.getRequestParameters();
        // Only checked checkboxes are submitted by the browser, so collecting every parameter that
        // has the cube prefix gives the set of selected cubes.
        Iterator<Parameters.NameValuePair> iter = params.iterator();
        Parameters.NameValuePair param = null;
        while (iter.hasNext()) {
            param = iter.next();
            // indexOf is case-sensitive: the hidden name fields end in uppercase "HIDDEN" and are
            // excluded, while the checkbox names never contain it.
            if (param.getName().indexOf(XQE_CUBES_CHECKBOX) >= 0 && param.getName().indexOf("HIDDEN") < 0) {
                // Add checkbox values, not the hidden cube name fields
                selectedROLAPCubes.add(param.getValue());
            }
        }
        return;
    }

    /**
     * Reads the operation, data source, catalog and cube from the options XML, using the
     * DataSources, Catalogs and Cubes element names.
     */
    private void loadLOLAPDatasourceSpecificFormFieldData() {
        // load options map for cacheOperations
        loadCacheOperationsMap();

        OptionsXMLProcessor inputOptionsProcessor;

        if (options != null && !options.equals("")) {
            inputOptionsProcessor = new OptionsXMLProcessor();
            inputOptionsProcessor.initializeInputOptionsXML(options);
            inputOptionsProcessor.getInputTaskParameters();
            inputOperation = inputOptionsProcessor.getInputTaskType();
            inputDs = inputOptionsProcessor.getInputElement(DS_HTML_DDLIST_NAME);
            inputCtlg = inputOptionsProcessor.getInputElement(CATALOGS_HTML_DDLIST_NAME);
            inputCube = inputOptionsProcessor.getInputElement(CUBES_HTML_DDLIST_NAME);
        } else {
            // Empty strings rather than nulls keep the hidden inputs and edit boxes blank, and
            // keep getDropdownlist's toLowerCase call on the operation from failing.
            inputOperation = "";
            inputDs = "";
            inputCtlg = "";
            inputCube = "";
        }
    }

    /**
     * Same pattern as the default layout, but reads a package name in place of catalog and cube.
     */
    private void loadDMRDatasourceSpecificFormFieldData() {
        loadCacheOperationsMap();

        OptionsXMLProcessor inputOptionsProcessor;

        if (options != null && !options.equals("")) {
            inputOptionsProcessor = new OptionsXMLProcessor();
            inputOptionsProcessor.initializeInputOptionsXML(options);
            inputOptionsProcessor.getInputTaskParameters();
            inputOperation = inputOptionsProcessor.getInputTaskType();
            inputDs = inputOptionsProcessor.getInputElement(DS_HTML_DDLIST_NAME);
            inputPackage = inputOptionsProcessor.getInputElement(PACKAGE_HTML_DDLIST_NAME);
        } else {
            inputOperation = "";
            inputDs = "";
            inputPackage = "";
        }
    }

    /**
     * Sets the datasource type from the input options when it was not passed,
     * LOLAP when there are no options.
     */
    private void setDatasourceType() {
        // Acts only when no type arrived in the request; the options XML is parsed just for its
        // type here, and the load methods parse it again.
        OptionsXMLProcessor inputOptionsProcessor = null;
        if (dataSourceType == null || dataSourceType.equals("")) {
            if (options != null && !options.equals("")) {
                inputOptionsProcessor = new OptionsXMLProcessor();
                inputOptionsProcessor.initializeInputOptionsXML(options);
                dataSourceType = inputOptionsProcessor.getDatasourceType();
            } else {
                dataSourceType = LOLAP_DATASOURCE_TYPE;
            }
        }
    }

    /**
     * Pairs a cube's CM name with its display label; sorting, hidden-status lookup and the visible
     * caption use the label, while checkbox values and selection matching use the name.
     */
    private class Cube implements Comparable<Object> {
        private String name;
        private boolean isVirtual = false;
        private String label;

        Cube(String cubeName, String type, String cubeLabel) {
            name = cubeName;
            // The type text comes from the item's type attribute; only a value ending in
            // rolapVirtualDataSource counts as virtual.
            isVirtual = type.endsWith("rolapVirtualDataSource");
            label = cubeLabel;
        }

        @Override
        public String toString() {
            return label;
        }

        @Override
        public int compareTo(Object cubeName) {
            // Compares against the other object's toString, which for a Cube is its label, so
            // Arrays.sort orders cubes by label using case-sensitive String order.
            return label.compareTo(cubeName.toString());
        }
    }

    /**
     * Three outcomes: "true" (any case) means hidden; a non-empty other value means visible; a
     * missing or empty entry also counts as hidden, so drawCubesArea skips such cubes unless they
     * are greyed.
     */
    private boolean isROLAPCubeHidden(String rolapCubeName) {
        boolean isHidden = false;
        String hiddenStatus = null;

        hiddenStatus = rolapCubeDatasourceNameToHiddenStatusMap.get(rolapCubeName);
        if (hiddenStatus != null && !hiddenStatus.equals("")) {
            if (hiddenStatus.equalsIgnoreCase(STR_TRUE)) {
                isHidden = true;
            } else {
                isHidden = false;
            }
        } else {
            // cube name not found in map: treated as hidden
            isHidden = true;
        }
        return isHidden;
    }

    /**
     * Greyed only when the stored status is "true" ignoring case; together with isROLAPCubeHidden
     * this means hidden cubes are drawn dimmed and unknown cubes are not drawn.
     */
    private boolean isROLAPCubeGreyed(String rolapCubeName) {
        boolean isGreyed = false;
        String grayedStatus = null;

        grayedStatus = rolapCubeDatasourceNameToHiddenStatusMap.get(rolapCubeName);
        if (grayedStatus != null && grayedStatus.equalsIgnoreCase(STR_TRUE)) {
            isGreyed = true;
        } else {
            isGreyed = false;
        }
        return isGreyed;
    }

    /** Get the Default names and hidden statuses of all rolapDataSources **/
    private Map<String, String> fetchAllROLAPCubeNamesAndHiddenStatusMapping() {
        // Queries every ROLAP and virtual ROLAP data source, not just those of the selected
        // dispatcher, and maps trimmed defaultName to trimmed hidden text. If the header parse or
        // the query fails, the result is empty and every cube counts as missing.
        Map<String, String> rolapCubeNameToHiddenStatusMap = new HashMap<String, String>();

        // Single quotes inside the Java string are escaped needlessly; the XPath sees plain
        // 'rolapDataSource'.
        ContentManagerQueryCommand query =
            new ContentManagerQueryCommand(
                    "CAMID(\":\")/*[@objectClass=\'rolapDataSource\' or"
                        + "@objectClass=\'rolapVirtualDataSource\']");

        XMLString str = context.getBusHeader();
        String str1 = str.toString();
        Element element = null;
        List<CMClass> resultList = null;

        try {
            SAXReader reader = new SAXReader();
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = reader.read(new ByteArrayInputStream(str1.getBytes(UTF8)));
            element = doc.getRootElement();
        } catch (Exception e) {
            this.errorLogger.log(LogLevel.ERROR, e);
        }
        // As in fetchROLAPCubesFromCM, a header that failed to parse is passed on as null.
        query.setBIBusHeader(element);
        query.addQueryPropertyName("defaultName");
        query.addQueryPropertyName("hidden");
        query.addQueryPropertyName("objectClass");

        resultList = null;

        try {
            query.execute();
            resultList = query.getResultList();
        } catch (CommandExecutionException ce) {
            this.errorLogger.log(LogLevel.ERROR, ce);
        }

        Element nextItemElement = null;
        Element defaultNameElement = null;
        Element hiddenStatusElement = null;
        Element defaultNameValueElement = null;
        Element hiddenStatusValueElement = null;
        String rolapCubeName = null;
        String rolapCubeHiddenStatus = null;

        // Each item is read defensively: a missing defaultName or hidden element, or a missing
        // value child, leaves that field null instead of throwing.
        if (resultList != null) {
            for (CMClass cmResult : resultList) {
                defaultNameElement = null;
                hiddenStatusElement = null;
                defaultNameValueElement = null;
                hiddenStatusValueElement = null;
                rolapCubeName = null;
                rolapCubeHiddenStatus = null;

                nextItemElement = cmResult.getItemElement();
                if (nextItemElement != null) {
                    // Get the Default Name
                    defaultNameElement = nextItemElement.element("defaultName");
                    if (defaultNameElement != null) {
                        defaultNameValueElement = defaultNameElement.element("value");
                        if (defaultNameValueElement != null) {
                            rolapCubeName = defaultNameValueElement.getTextTrim();
                        }
                    }

                    // Get the hiddenStatus
                    hiddenStatusElement = nextItemElement.element("hidden");
                    if (hiddenStatusElement != null) {
                        hiddenStatusValueElement = hiddenStatusElement.element("value");
                        if (hiddenStatusValueElement != null) {
                            rolapCubeHiddenStatus = hiddenStatusValueElement.getTextTrim();
                        }
                    }

                    // Items lacking either value are skipped; a repeated defaultName overwrites
                    // the earlier entry, so the last item returned wins.
                    if (rolapCubeName != null && rolapCubeHiddenStatus != null) {
                        // We Found the rolapCubeName and its Hidden status. Put them into the Map
                        rolapCubeNameToHiddenStatusMap.put(rolapCubeName, rolapCubeHiddenStatus);
                    }
                }
            }
        }

        // A fresh map is returned on every call, so status changes in CM show up on the next draw.
        return rolapCubeNameToHiddenStatusMap;
    }

    /*
     * This method will return the Product Locale from Stage Context
     */
    private String getProductLocale() {
        // Returns the locale already converted by tweakInputProductLocaleString in the
        // constructor, for example "fr_CA".
        return productLocale;
    }

    /**
     * Load the RolapOperation names map for further localization.
     */
    private void loadRolapOperationsMap() {
        // getFullyQualifiedOMCubeOperation always finds the constant's own name, so every key is
        // the prefix plus that name and the map ends up with eleven entries in enum order.
        for (OMOperation op : OMOperation.values()) {
            rolapOperationsMap.put(
                    getFullyQualifiedOMCubeOperation(op.getName()),
                    XQEMessages.getMessage(op.getLabel(), LocaleConverter.strToLocale(getProductLocale())));
        }
    }

    /**
     * Load the cacheOperations names map for further localization.
     */
    private void loadCacheOperationsMap() {
        // Keys are the fixed English identifiers that the hidden FLUSH and DUMP fields carry;
        // values are the localized labels shown in the dropdown.
        cacheOperationsMap.put("Clear cache", XqeSALMetrics.getFlushOperationLocalizedName(getProductLocale()));
        cacheOperationsMap.put("Write cache state", XqeSALMetrics.getDumpOperationLocalizedName(getProductLocale()));
    }

    /**
     * Convert input Locale String in to stripped Locale String
     * e.g. eh-ch will be converted to eh_CH
     * 
     * @param locale Locale string
     * @return string of converted Locale
     */
    private String tweakInputProductLocaleString(String locale) {
        // Only a hyphen after the first character triggers conversion; null, a string without a
        // hyphen, or one that starts with a hyphen is returned unchanged.
        int firstIndexOfHyphen = -1;

        if (locale != null) {
            // Get the index of the hyphen
            firstIndexOfHyphen = locale.indexOf("-");
        } else {
            firstIndexOfHyphen = -1;
        }

        // Strip whatever is around the first occurence of the hyphen
        if (firstIndexOfHyphen > 0) {
            // Only the first hyphen is replaced and the rest is uppercased: "zh-hant-tw" becomes
            // "zh_HANT-TW".
            String localePrefix = locale.substring(0, firstIndexOfHyphen);
            String localeSuffix = locale.substring(firstIndexOfHyphen + 1);

            // Convert the Country/Region string to upper case
            localeSuffix = localeSuffix.toUpperCase();

            // Assemble the String to be returned
            return localePrefix + UNDERSCORE + localeSuffix;
        } else {
            return locale;
        }
    }
}
