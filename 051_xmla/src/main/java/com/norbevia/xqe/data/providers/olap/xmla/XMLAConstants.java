/*
 * Holds the fixed strings that the XMLA provider uses to build requests and read responses:
 * element and attribute names, namespace URIs and prefixes, request and rowset names, property
 * names and their default values. The class has only static final fields and a private
 * constructor, so it is never instantiated. Every initializer is a compile-time constant, so its
 * value is inlined wherever it is used. The public constants can be used from any package. The
 * package-private ones from DISCOVER_DATASOURCES onward can only be used by classes in this
 * package.
 */
package com.norbevia.xqe.data.providers.olap.xmla;

public final class XMLAConstants {

    /**
     * Private so that no instance can be created; the class only carries constants.
     */
    private XMLAConstants() {
    }
    
    public final static String SSL = "SSL";

    public final static String BEGIN_SESSION = "BeginSession";
    public final static String SESSION = "Session";
    public final static String END_SESSION = "EndSession";
    
    /**
     * The attribute form ends in "Id" and the element form in "ID". XML names are case-sensitive,
     * so the two constants cannot be used in place of each other.
     */
    public final static String ATTR_SESSION_ID = "SessionId";
    public final static String ELEM_SESSION_ID = "SessionID";
    
    public final static String BUS = "bus";
    public final static String BIBUSHEADER = "biBusHeader";
    /**
     * Joined with a colon to form a prefixed qualified name, giving "bus:biBusHeader". Changing
     * BUS changes every name built from it.
     */
    public final static String BUS_BIBUSHEADER = BUS + ':' + BIBUSHEADER;
    public final static String CAM = "CAM";
    public final static String BUS_CAM = BUS + ':' + CAM;
    /**
     * Concatenated without a separator, so this is "bus:CAMPassport", while CAM_PASSPORT below is
     * the unprefixed "CAMPassport".
     */
    public final static String BUS_CAM_PASSPORT = BUS_CAM + "Passport";
    public final static String CAM_PASSPORT = CAM + "Passport";
    public final static String CAM_CANCALLLOGON = "canCallLogon";
    public final static String CAM_GENERATION = "generation";
    public final static String CAM_LOGENABLED = "logEnabled";
    public final static String CAM_ISANONYMOUS = "isAnonymous";
    public final static String CAM_ID = "id";
    public final static String CAM_SHAREABLE = "shareable";

    public final static String PROVIDER_NAME_PARAM = "providerName";

    public final static String NAMESPACE_URI_BUS = "http://developer.norbevia.com/schemas/bibus/3/";

    public final static String NAMESPACE_PREFIX_XA = "XA";

    /**
     * Namespace URIs for the XML for Analysis envelope and its exception, rowset, multidimensional
     * dataset and empty result sections. A response element is recognised by its namespace URI
     * together with its local name, so these strings must match the server's output exactly.
     */
    public final static String NAMESPACE_URI_XMLA        =
        "urn:schemas-microsoft-com:xml-analysis";
    public final static String NAMESPACE_URI_MS_AS_2003_ENGINE =
        "http://schemas.microsoft.com/analysisservices/2003/engine";
    public final static String NAMESPACE_URI_XMLA_EXCEPTION =
        "urn:schemas-microsoft-com:xml-analysis:exception";
    public final static String NAMESPACE_URI_XMLA_ROWSET =
        "urn:schemas-microsoft-com:xml-analysis:rowset";

    public final static String NAMESPACE_URI_XMLA_MDDATASET =
        "urn:schemas-microsoft-com:xml-analysis:mddataset";

    public final static String NAMESPACE_URI_XMLA_EMPTY =
        "urn:schemas-microsoft-com:xml-analysis:empty";
    
    public final static String NAMESPACE_URI_XMLA_EMPTY_CSTYPO =
    	"urn:scshemas-microsoft-com:xml-analysis:empty";

    public final static String NAMESPACE_URI_MONDRIAN =
    	"http://mondrian.sourceforge.net";

    public final static String NAMESPACE_PREFIX_MD = "MD";

    /**
     * Element names of the exception and message sections of a response. Each error or warning is
     * read through its code, description and source names below.
     */
    public final static String EXCEPTION      = "Exception";
    public final static String MESSAGES       = "Messages";
    public final static String ERROR          = "Error";
    public final static String WARNING        = "Warning";
    public final static String WARNING_CODE   = "WarningCode";
    public final static String ERROR_CODE     = "ErrorCode";
    public final static String DESCRIPTION    = "Description";
    public final static String SOURCE         = "Source";
    /**
     * Lower-case names of the error element, its code and its description in the namespace given
     * by NAMESPACE_URI_MONDRIAN. They differ in case and spelling from the Error, ErrorCode and
     * Description names above, so each set only matches its own format.
     */
    public final static String MONDRIAN_ERROR = "error";
    public final static String MONDRIAN_CODE  = "code";
    public final static String MONDRIAN_DESC  = "desc";


    public final static String MONDRIAN_REPORT_PATH = "ReportPath";
    public final static String HELP_FILE            = "HelpFile";

    /**
     * Names of the request methods. Each reply element at EXECUTE_RESPONSE and below is the
     * matching method name followed by "Response".
     */
    public final static String EXECUTE  = "Execute";
    public final static String DISCOVER = "Discover";
    public final static String PREPARE  = "Prepare";
    public final static String CANCEL   = "Cancel";

    /**
     * Each container name pairs with a list element: Properties wraps PropertyList, and
     * Restrictions wraps RestrictionList.
     */
    public final static String PROPERTIES = "Properties";
    public final static String PROPERTY_LIST = "PropertyList";

    public final static String RESTRICTIONS = "Restrictions";
    public final static String RESTRICTION_LIST = "RestrictionList";

    public final static String REQUEST_TYPE    = "RequestType";
    public final static String COMMAND         = "Command";
    public final static String STATEMENT       = "Statement";
    public final static String REQUEST_ID      = "RequestId";

    public final static String EXECUTE_RESPONSE  = "ExecuteResponse";
    public final static String DISCOVER_RESPONSE = "DiscoverResponse";
    public final static String PREPARE_RESPONSE  = "PrepareResponse";
    public final static String CANCEL_RESPONSE   = "CancelResponse";

    public final static String RETURN = "return";
    public final static String ROOT = "root";
    public final static String ROW = "row";

    /**
     * Element names in the multidimensional dataset: OlapInfo describes the cube, the axes with
     * their hierarchies and the cell properties. The Axes, Tuples, Members and CellData names that
     * follow carry the actual values.
     */
    public final static String OLAP_INFO  = "OlapInfo";
    public final static String CUBE_INFO  = "CubeInfo";
    public final static String CUBE       = "Cube";
    public final static String CUBE_NAME  = "CubeName";
    public final static String AXES_INFO  = "AxesInfo";
    public final static String AXIS_INFO  = "AxisInfo";
    public final static String HIERACHY_INFO = "HierarchyInfo";
    public final static String CELL_INFO  = "CellInfo";
    public final static String VALUE      = "Value";

    public final static String AXES           = "Axes";
    public final static String AXIS           = "Axis";
    public final static String CROSS_PRODUCT  = "CrossProduct";
    public final static String UNION          = "Union";
    public final static String TUPLES         = "Tuples";
    public final static String TUPLE          = "Tuple";
    public final static String MEMBERS        = "Members";
    public final static String MEMBER         = "Member";
    public final static String CELL_DATA      = "CellData";
    public final static String CELL           = "Cell";
    public final static String DEFAULT        = "Default";
    public final static String HIERARCHY      = "Hierarchy";
    public final static String CELL_ORDINAL   = "CellOrdinal";
    /**
     * Lower-case "name", unlike the capitalised element names around it, so it only matches a
     * lower-case name in the document.
     */
    public final static String NAME           = "name";

    /**
     * Request type values sent with a Discover call to choose which rowset the server returns.
     */
    static final String DISCOVER_DATASOURCES = "DISCOVER_DATASOURCES";
    static final String DISCOVER_PROPERTIES= "DISCOVER_PROPERTIES";
    static final String DISCOVER_SCHEMA_ROWSETS = "DISCOVER_SCHEMA_ROWSETS";

    /**
     * Column names read from the rows returned by DISCOVER_PROPERTIES: the property name, its
     * value and the provider version property.
     */
    static final String DISCOVERPROP_PROPERTY_NAME = "PropertyName";
    static final String DISCOVERPROP_VALUE = "Value";
    static final String DISCOVERPROP_PROVIDER_VERSION = "ProviderVersion";

    static final String XMLA_MEMBER_ORDINAL = "MEMBER_ORDINAL";
    static final String XMLA_TREE_OP = "TREE_OP";

    static final String XMLA_SCHEMA = "Schema";
    static final String XMLA_DATA = "Data";
    static final String XMLA_SCHEMA_DATA = "SchemaData";
    static final String XMLA_CONTENT = "Content";
    static final String XMLA_LOCALE_IDENTIFIER = "LocaleIdentifier";
    /**
     * Each property name here is paired with a default that follows it. Defaults are held as
     * strings because they are written as element text in the property list, not as numbers.
     */
    static final String XMLA_MDX_COMPATIBILITY_MODE = "DbpropMsmdMDXCompatibility";
    static final String XMLA_DEFAULT_MDX_COMPATIBILITY_MODE = "2";
    static final String XMLA_MDX_UNIQUE_NAME_STYLE = "DbpropMsmdMDXUniqueNameStyle";
    
    static final String XMLA_MDX_MISSING_MEMBER_MODE = "MDXMissingMemberMode";
    static final String XMLA_TIMEOUT = "Timeout";
    static final String XMLA_APPLICATION_NAME = "SspropInitAppName";

    static final String XMLA_DEFAULT_UNIQUE_NAME_STYLE = "0";
    
    static final String XMLA_DISABLE_PREFETCH_FACTS = "DisablePrefetchFacts";
    static final String XMLA_DEFAULT_DISABLE_PREFETCH_FACTS = "false";

    /**
     * The two values that can be sent for the Format property, named by XMLA_FORMAT.
     */
    static final String XMLA_TABULAR = "Tabular";
    static final String XMLA_MULTIDIMENSIONAL = "Multidimensional";
    static final String XMLA_FORMAT = "Format";
    static final String XMLA_CATALOG = "Catalog";
    static final String XMLA_AXIS_FORMAT = "AxisFormat";
    static final String XMLA_TUPLE_FORMAT = "TupleFormat";
    static final String XMLA_CLUSTER_FORMAT = "ClusterFormat";
    static final String XMLA_DATA_SOURCE_NAME = "DataSourceName";
    static final String XMLA_DATA_SOURCE_INFO = "DataSourceInfo";
    /**
     * The only int constant in the class, so it is compared as a number rather than as text.
     */
    static final int XMLA_MDDIMENSIONS_MEMBER_NAME_UNIQUE = 2;

    static final String XMLA_HIERARCHY_PARENT_CHILD = "PARENT_CHILD";

    static final String XMLA_MEASUREGROUP_NAME = "MEASUREGROUP_NAME";

    /**
     * Upper-case cell property names, distinct from the mixed-case Value element name at VALUE.
     */
    static final String XMLA_VALUE = "VALUE";
    static final String XMLA_FORMAT_STRING = "FORMAT_STRING";
    static final String XMLA_FORMATTED_VALUE = "FORMATTED_VALUE";
    static final String XMLA_LANGUAGE_STRING = "LANGUAGE";

}
