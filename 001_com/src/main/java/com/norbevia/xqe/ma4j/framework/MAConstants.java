/*
 * Holds package-private string constants: attribute and element names, plus fragments that are
 * joined into XPath-style expressions. The private constructor keeps the class from being
 * instantiated, and package-private access limits use to this package.
 */
package com.norbevia.xqe.ma4j.framework;

public final class MAConstants {
    private MAConstants(){}
    
    /* <= Transformer constants => */
    static final String ROOT_MUN = "rootMUN";
    static final String REFOBJ = "refobj";
    static final String DATASOURCE_REF = "dataSourceRef";
    static final String ID = "ID";
    static final String HIERARCHIES = "hierarchies";
    static final String DIMENSIONS = "dimensions";
    /**
     * Zero and one are kept as strings so they can be compared with attribute text directly.
     */
    static final String ZERO = "0";
    static final String ONE = "1";
    static final String PACKAGE = "package";
    static final String IS_ACCESS_TO_NULL_SUPPRESSION_OPTIONS_ALLOWED = "isAccessToNullSuppressionOptionsAllowed";
    static final String IS_MULTI_EDGE_NULL_SUPPRESSION_ALLOWED = "isMultiEdgeNullSuppressionAllowed";
    static final String IS_NULL_SUPPRESSION_ALLOWED = "isNullSuppressionAllowed";
    static final String CLOSE_SQUARE_BRACKET = "]";
    /**
     * Used with CLOSE_SQUARE_BRACKET to wrap a name, for example "a" + ".[" + "b" + "]" gives
     * "a.[b]".
     */
    static final String DOT_OPEN_SQUARE_BRACKET = ".[";
    static final String DOT = ".";
    static final String OPEN_SQUARE_BRACKET = "[";
    static final String ID_START = "//*[ID=\'";
    static final String SINGLE_QUOTE_CLOSE_BRACKET = "\']";
    static final String PATH = "_path";
    static final String FOLDER = "folder";
    static final String NAMESPACE = "namespace";
    static final String VISIBLE_AND_ACCESSIBLE = "visibleAndAccessible";
    static final String HIDDEN_AND_ACCESSIBLE = "hiddenAndAccessible";
    static final String IS_NAMESPACE = "isNamespace";
    static final String REF = "_ref";
    static final String ROLE = "role";
    static final String VALUE = "value";
    static final String NAME = "name";
    static final String DECIMAL_SEPARATOR = "decimalSeparator";
    static final String LIST_SEPARATOR = "listSeparator";
    static final String DEFAULT_LOCALE = "defaultLocale";
    static final String LOCALES = "locales";
    static final String EFFECTIVE_LOCALE = "effectiveLocale";
    static final String MODEL_SEARCH_PATH = "modelSearchPath";
    static final String SCREEN_TIP = "screenTip";
    static final String DESCRIPTION = "description";
    static final String DEFAULT_NAME = "defaultName";
    static final String DEFAULT_DESCRIPTION = "defaultDescription";
    static final String DEFAULT_SCREEN_TIP = "defaultScreenTip";
    static final String QUERY_ITEM = "queryItem";
    /**
     * This fragment closes one quoted value and opens another local-name() test, so joining "a"
     * and "b" with it gives "a' or local-name()='b".
     */
    static final String LOCAL_NAME_EXPRESSION = "\' or local-name()=\'";
    static final String FUNCTION_SET = "functionSet";
    static final String FUNCTION_SETS = "functionSets";
    static final String FUNCTION_SET_ID = "functionSetID";
    static final String FUNCTION_SET_NAME = "functionSetName";
    static final String FUNCTIONS_ROOT = "functionsRoot";
    static final String PARAMETERMAP = "parameterMap";
    static final String PARAMETERMAPENTRY = "parameterMapEntry";
    static final String QUERYITEMMAP = "queryItemMap";
    static final String QUERYITEMMAPENTRY = "queryItemMapEntry";
    static final String HIDDDEN = "hidden";
    static final String DEFAULTVALUE = "defaultValue";
    static final String KEY = "key";
    static final String DYNAMIC = "dynamic";
    static final String DATASOURCE = "dataSource";
    
 
   
}
