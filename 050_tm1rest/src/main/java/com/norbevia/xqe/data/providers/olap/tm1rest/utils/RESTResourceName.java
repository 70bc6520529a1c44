/*
 * Holds the string constants used to talk to the TM1 REST API: resource and path segments, JSON
 * property keys, media types, header names and values, and punctuation for building URLs and MDX.
 * Other classes read them directly, for example OAuth2Utils sends MEDIATYPE_APPLICATION_JSON as
 * its Accept header and JsonAttributeFilter looks up member attributes under ATTRIBUTES. Apart
 * from the constructor, every member is a public static final String, so the class carries no
 * state.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.utils;

/**
 * Contains common resource and property names used by TM1 REST API entities
 * (as URL components)
 *
 */
public final class RESTResourceName {
  /**
   * Private so the constant holder is never instantiated; together with the final class it cannot
   * be extended either.
   */
  private RESTResourceName() {
  }

  public static final String CUBES = "Cubes";
  public static final String CATALOG_NAME = "CATALOG";
  public static final String DIMENSIONS = "Dimensions";
  public static final String HIERARCHIES = "Hierarchies";
  public static final String DEFAULT_HIERARCHY = "DefaultHierarchy";
  public static final String LEVELS = "Levels";
  public static final String PPDS_KEY = "PPDS_KEY";
  public static final String NAME = "Name";
  public static final String UNIQUE_NAME = "UniqueName";

  public static final String MEDIATYPE_APPLICATION_JSON = "application/json";
  /**
   * The odata.metadata=none parameter asks an OData service to leave metadata annotations out of
   * the JSON response, giving a smaller body than plain MEDIATYPE_APPLICATION_JSON.
   */
  public static final String MEDIATYPE_APPLICATION_JSON_NO_METADATA = "application/json;odata.metadata=none";
  public static final String MEDIATYPE_TEXT_PLAIN = "text/plain";
  public static final String VALUE = "value";
  /**
   * PARAM_BEGIN and PARAM_END wrap a key in parentheses and single quotes, so joining CUBES,
   * PARAM_BEGIN, "Sales" and PARAM_END gives Cubes('Sales').
   */
  public static final String PARAM_BEGIN = "('";
  public static final String PARAM_END = "')";
  public static final String CELL_SETS = "Cellsets";
  public static final String CELLS = "Cells";
  public static final String TUPLES = "Tuples";
  public static final String AXES = "Axes";
  public static final String ODATA_CONTEXT = "@odata.context";
  public static final String MEMBERS = "Members";
  public static final String TYPE = "Type";
  public static final String ORDINAL = "Ordinal";
  /**
   * JsonAttributeFilter.matches reads this object from each member's JSON, and a member without it
   * passes the filter.
   */
  public static final String ATTRIBUTES = "Attributes";
  public static final String COMMA = ",";
  public static final String EQUALS = "=";
  public static final String SPACE = " ";
  public static final String HYPHEN = "-";
  public static final String CLOSE_PARENTHESES = ")";
  public static final String OPEN_PARENTHESES = "(";
  public static final String CLOSE_BRACE = "}";
  public static final String OPEN_BRACE = "{";
  public static final String NEW_LINE = "\n";
  public static final String NULL = "NULL";
  public static final String SERVER_NAME = "ServerName";
  public static final String ADMIN_HOST = "AdminHost";
  public static final String PRODUCT_VERSION = "ProductVersion";
  /**
   * A prebuilt body shaped like a response error object: the top-level key equals ERROR_JSON_KEY
   * and the code is 204.
   */
  public static final String NO_CONTENT_JSON = "{\"error\":{\"code\":\"204\",\"message\":\"No Content\"}}";
  public static final String STATUS = "Status";
  public static final String FORMAT_STRING = "FormatString";
  public static final String FORMATTED_VALUE = "FormattedValue";
  /**
   * VVALUE ("Value") differs from VALUE ("value") only by case, and JSON keys are case-sensitive,
   * so the two are not interchangeable.
   */
  public static final String VVALUE = "Value";
  public static final String RULE_DERIVED = "RuleDerived";
  public static final String PARENT = "Parent";
  public static final String ODATA_NAVIGATION_LINK = "@odata.navigationLink";
  public static final String NUMBER = "Number";
  public static final String DIMENSION = "Dimension";
  public static final String HIERARCHY = "Hierarchy";
  public static final String LEVEL = "Level";
  public static final String DESCRIPTION = "DESCRIPTION";
  public static final String CAPTION = "Caption";

  public static final String CHILDREN = "Children";
  public static final String DESCENDANTS = "Descendants";
  public static final String CARDINALITY = "Cardinality";
  public static final String VISIBLE = "Visible";
  public static final String STRUCTURE = "Structure";
  public static final String DEFAULT_MEMBER = "DefaultMember";
  public static final String ALL_MEMBER = "AllMember";
  public static final String EXECUTE_MDX = "ExecuteMDX";
  public static final String ELEMENT_ATTRIBUTES = "ElementAttributes";
  public static final String UTF_8 = "UTF-8";
  /**
   * CHILDREN_COUNT is a path segment that requests only the child count, while
   * CHILDREN_ODATA_COUNT is the property name under which an inline count appears in a response.
   */
  public static final String CHILDREN_COUNT = "Children/$count";
  public static final String ODATA_COUNT_ATTR = "$count";
  public static final String CHILDREN_ODATA_COUNT = "Children@odata.count";
  public static final String ODATA_COUNT = "@odata.count";
  public static final String LOCALIZED_ATTRIBUTES = "LocalizedAttributes";
  public static final String LOCALE_ID = "LocaleID";
  public static final String DEFAULT_LOCALE_ID = "Default";
  public static final String SUBSETS = "Subsets";
  public static final String PRIVATE_SUBSETS = "PrivateSubsets";
  public static final String EXPRESSION = "Expression";
  public static final String ELEMENTS = "Elements";
  public static final String ELEMENT = "Element";
  public static final String SESSIONS = "Sessions";
  public static final String ACTIVE_SESSION = "ActiveSession";
  public static final String ID = "ID";
  public static final String CLOSE = "Close";
  public static final String ERROR_JSON_KEY = "error";
  public static final String INDEX = "Index";
  public static final String ALL_LEAVES_HIERARCHY_NAME = "AllLeavesHierarchyName";
  public static final String ODATA_ETAG = "@odata.etag";
  public static final String EXECUTE_MDX_SET_EXPRESSION = "ExecuteMDXSetExpression";
  /**
   * PREFER is the standard HTTP Prefer header, and RESPOND_ASYNC is the value that asks the server
   * to process a request asynchronously.
   */
  public static final String PREFER = "Prefer";
  public static final String RESPOND_ASYNC = "respond-async";
  public static final String CONFIGURATION = "Configuration";

}
