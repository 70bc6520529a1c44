package com.norbevia.xqe.metadata;

/**
 * Constants used by metadata classes
 */
public final class MetadataConstants {
    /** Platform line separator */
    public final static String LINE_SEPARATOR = System.getProperty("line.separator"); //$NON-NLS-1$
    
    /** List separator */
    public final static String LIST_SEPARATOR = ";"; //$NON-NLS-1$

    /** Multidimensional branch of project file */
    public final static String MULTIDIMENSIONAL = "multidimensional";

    /** Relational branch of project file */
    public final static String RELATIONAL = "relational";

    /** Schema branch of package file */
    public final static String SCHEMA = "schema";

    /** model/cube in project file */
    public final static String CUBE = "cube"; //$NON-NLS-1$

    /** Catalog branch of project file, or schema branch catalog reference */
    public final static String CATALOG = "catalog";

    /** calculation tag */
    public final static String CALCULATION = "calculation";

    /** tag that specifies that folders are measure folders */
    public final static String MEASURE_FOLDER = "measureFolder";

    /** tag that specifies that folders are dimension folders */
    public final static String DIMENSION_FOLDER = "dimensionFolder";

    /** tag that specifies that folders are hierarchy folders */
    public final static String HIERARCHY_FOLDER = "hierarchyFolder";

    /** property to specify a level hierarchy's root caption */
    public final static String ROOT_CAPTION = "rootCaption";

    /** Data source branch of project file */
    public final static String DATASOURCE = "dataSource";

    /** member node */
    public final static String MEMBER = "member";

    /** level node */
    public final static String LEVEL = "level";

    /** hierarchy node */
    public final static String HIERARCHY = "hierarchy";

    /** Default hierarchy node */
    public final static String DEFAULT_HIERARCHY = "defaultHierarchy";

    /** Dimension node */
    public final static String DIMENSION = "dimension";

    /** measure node */
    public final static String MEASURE = "measure";

    /** Value node */
    public final static String VALUE_NODE = "__Value";

    /** Name node */
    public final static String NAME = "name";

    /** Property is key or DB value to identify the namespace */
    public final static String NAMESPACE = "namespace";

    /** project node */
    public final static String PROJECT = "project";

    /** locale node */
    public final static String LOCALE = "locale";

    /** folder node */
    public final static String FOLDER = "folder";

    /** filterDefinition node */
    public final static String EMBEDDED_FILTER = "filterDefinition";

    /** previewFilter node */
    public final static String PREVIEW_FILTER = "previewFilter";

    /** securityFilterDefinition node */
    public final static String SECURITY_FILTER = "securityFilterDefinition";

    /** filter node */
    public final static String FILTER = "filter";

    /** relationship node */
    public final static String RELATIONSHIP = "relationship";

    /** Scope relationship */
    public final static String SCOPERELATIONSHIP = "scopeRelationship";

    /** query item */
    public final static String QUERYITEM = "queryItem";

    /** query item folder */
    public final static String QUERYITEMFOLDER = "queryItemFolder";

    /** querysubject node */
    public final static String QUERYSUBJECT = "querySubject";

    /** updatesubject node */
    public final static String UPDATESUBJECT = "updateSubject";

    /** role node */
    public final static String ROLE = "role";

    /** shortcut node */
    public final static String SHORTCUT = "shortcut";

    /** interface node */
    public final static String INTERFACE = "interface";

    /** cmDataSource node */
    public final static String CMDATASOURCE = "cmDataSource";

    /** property node */
    public final static String PROPERTY = "property";
    
    /** determinant */
    public final static String DETERMINANT = "determinant";
    
    /** proc procedure node */
    public final static String PROCPROCEDURE = "procParameter";

    /** Variables node */
    public final static String VARIABLES = "SAP BW Variables";

    /** DualStructures node */
    public final static String DUALSTRUCTURES = "DualStructures";

    /** calcType node */
    public final static String CALC_TYPE = "calcType";

    /** namedSet node */
    public final static String NAMEDSET = "namedSet";

    /** externalName node */
    public final static String EXTERNAL_NAME = "externalName";

    /** externalOrdinal node */
    public final static String EXTERNAL_ORDINAL = "externalOrdinal";

    /** Cube node attribute which specifies the external name to be passed to mdsource */
    public final static String EXTERNAL_CUBE_NAME = "externalCubeName";

    /** boolean value true */
    public final static String TRUE = "true"; //$NON-NLS-1$

    /** Type attribute for cube node */
    public final static String TYPE = "type";

    /** baseAttributeHierarchyRef node */
    public final static String BASE_ATTRIBUTE_HIERARCHY_REF = "baseAttributeHierarchyRef";

    /** defaultMemberExternalName node */
    public final static String DEFAULT_MEMBER_EXTERNAL_NAME = "defaultMemberExternalName";

    /** QueryType node */
    public final static String QUERYTYPE = "queryType";

    /** Visible hierarchy Visibility */
    public final static String VISIBLE = "visible";

    /** Hidden hierarchy Visibility */
    public final static String HIDDEN = "hidden";

    /** Visible and Accessible Hierarchy */
    public final static String VISIBLE_AND_ACCESSIBLE = "visibleAndAccessible";

    /** Hidden and Accessible hierarchy. */
    public final static String HIDDEN_AND_ACCESSIBLE = "hiddenAndAccessible";

    /** Multi Root hierarchy displayOwnRoot. */
    public final static String MULTIROOT = "multiRoot";
    
    /** Balaned hierarchy period alignment. */
    public final static String BALANCED = "balanced";

    /** Ragged hierarchy period alignment. */
    public final static String RAGGED = "ragged";

    /** Sorted Hierarchy Sort Type. */
    public final static String SORTEDHIERARCHY = "sortedHierarchy";

    /** Sorted Hierarchy Sort Item. */
    public final static String SORTITEM = "sortItem";

    /** Sorted Hierarchy Sorting Property. */
    public final static String SORT = "sort";

    /** Sorted Hierarchy null placement. */
    public final static String NULLPLACEMENT = "nullPlacement";

    /** parentChild Hierarchy Type. */
    public final static String PARENTCHILD = "parentChild";

    /** rootMUN property for Parent-Child hierarchy type. */
    public final static String ROOT_MUN = "rootMUN";
    
    /** rootMember property for Parent-Child hierarchy type. */
    public final static String ROOT_MEMBER = "rootMember";
    
    /** rootMemberRollUp property for Parent-Child hierarchy type. */
    public final static String ROOTMEMBERROLLUP = "rootMemberRollup";

    /** datatype */
    public final static String DATATYPE = "datatype";

    /** defaultHigh */
    public final static String DEFAULTHIGH = "defaultHigh";

    /** defaultLow */
    public final static String DEFAULTLOW = "defaultLow";

    /** entryType */
    public final static String ENTRYTYPE = "entryType";

    /** highCaption */
    public final static String HIGHCAPTION = "highCaption";

    /** lowCaption */
    public final static String LOWCAPTION = "lowCaption";

    /** fixedValue */
    public final static String FIXEDVALUE = "fixedValue";

    /** isKeyDate */
    public final static String ISKEYDATE = "isKeyDate";

    /**
     * Element name for the collection of parameter maps.
     */
    public final static String PARAMETERMAPS = "parameterMaps";

    /**
     * Element name for a single parameter map.
     */
    public final static String PARAMETERMAP = "parameterMap";

    /**
     * Element name for one entry inside a parameter map.
     */
    public final static String PARAMETERMAPSMAPENTRY = "parameterMapEntry";

    /**
     * Attribute name used by the ID search XPath below.
     */
    public final static String ID = "ID";
    
    public final static String SLASH = "/";

    /**
     * Closes the quoted value that EQUAL_APOS opens, followed by the predicate bracket.
     */
    public final static String APOSENDBRACKET = "']";

    /**
     * Selects elements at any depth, followed by a predicate.
     */
    public final static String OPEN_QUERY_STRING_XPATH = "//*[";
    
    public final static String EQUAL_APOS = "='";

    public final static String SEARCH_BY_ID_XPATH_START = OPEN_QUERY_STRING_XPATH + ID + EQUAL_APOS;

    /**
     * The Xpath query to navigate to the namespace element
     */
    public final static String PROJECT_NAMESPACE="/project/namespace"; //$NON-NLS-1$
    
    /**
     * The Xpath query to navigate to the dataSource element
     */
    public final static String DATASOURCE_PROPERTIES = "/project/dataSource/*";

    /**
     * Unlike DATASOURCE_PROPERTIES, this selects the dataSource element itself, not its children.
     */
    public final static String PROJECT_DATA_SOURCE = "/project/dataSource";

    /**
     * Prefix of the package lookup. A package name and MODEL_NAME_MODEL go after it.
     */
    public final static String CONTENT_PACKAGE_NAME = "/content/package[@name='";

    public final static String MODEL_NAME_MODEL = "']/model[last()]";
    /**
     * The description element
     */
    public final static Object DESCRIPTION = "description"; //$NON-NLS-1$
    
    /**  
     *  'This object is invalid.'
     */
    public final static String INVALID_OBJECT = "An attempt to construct invalid metadata object"; //$NON-NLS-1$

        /**  
     *  'This datatype is invalid.'
     */
    public final static String INVALID_DATATYPE = "An attempt to construct invalid datatype"; //$NON-NLS-1$

    /** Error message for a query feature not implemented.
     */
    public static final String NOT_IMPLEMENTED = "not implemented"; //$NON-NLS-1$

    /** Error message for a query feature not supported.
     */
    public static final String NOT_SUPPORTED = "not supported"; //$NON-NLS-1$

    /** Error message for an internal error.
     */
    public static final String INTERNAL_ERROR = "internal error"; //$NON-NLS-1$
    
    /** queryProcessing element in Relational model */
    public final static String QUERYPROCESSING = "queryProcessing";

    /** rollupProcessing element in the Relational tree */
    public final static String ROLLUPPROCESSING = "rollupProcessing";

    /** limitedLocalScope element in the Relational tree */
    public final static String LIMITEDLOCALSCOPE = "limitedLocalScope";

    /** cubeDataUpdatedOn element in the Relational tree */
    public final static String CUBEDATAUPDATEDON = "cubeDataUpdatedOn";

    /** cubeSchemaUpdatedOn element in the Relational tree */
    public final static String CUBESCHEMAUPDATEDON = "cubeSchemaUpdatedOn";

    /** cubeIsOptimized element in the Relational tree */
    public final static String CUBEISOPTIMIZED = "cubeIsOptimized";

    /** cubeDefaultMeasure element in the Relational tree */
    public final static String CUBEDEFAULTMEASURE = "cubeDefaultMeasure";

    /** suppression element in $u12 of the Relational tree */
    public final static String SUPPRESSION = "suppression";

    /** attributeDimensionsAsProperties element in $u12 of the Relational tree */
    public final static String ATTRIBUTEDIMENSIONSASPROPERTIES = "attributeDimensionsAsProperties";

    /** none element in $u12 of the Relational tree */
    public final static String NONE = "none";

    /** null element in $u12 of the Relational tree */
    public final static String NULL = "null";

    /** zero element in $u12 of the Relational tree */
    public final static String ZERO = "zero";

    /** nullAndZero element in $u12 of the Relational tree */
    public final static String NULLANDZERO = "nullAndZero";

    /** cardinality property */
    public final static String CARDINALITY = "cardinality";

    /** Property name used for validation purposes. */
    public final static String PPDS_CODE = "PPDS_CODE";

    /** membersRollup element in the Relational tree */
    public final static String MEMBERSROLLUP = "membersRollup";

    /** physicalSource node */
    public final static String PHYSICAL_SOURCE = "physicalSource";
        
    /** physicalSource table node */
    public final static String PHYSICAL_TABLE = "table";
        
    /** physicalSource column node */
    public final static String PHYSICAL_COLUMN = "column";
        
    /** physicalSource subroutine node */
    public final static String PHYSICAL_SUBROUTINE = "subroutine";
        
    /** physicalSource procArgument node */
    public final static String PHYSICAL_PROCARGUMENT = "procArgument";
        
    /** physicalSource procResult node */
    public final static String PHYSICAL_PROCRESULT = "procResult";
        
    /** Argument type node */
    public final static String MODE = "mode";
        
    /** Argument name node */
    public final static String PARAMETER_NAME = "parameterName";
    
    /** __Caption level that is converted to query item with member unique name expression */
    public final static String MEMBER_UNIQUE_NAME = "[MEMBER_UNIQUE_NAME]";
    
    /** dataSource property identifying SAP source as oDBO (supporting SAP_BUSINESS_KEY) */
    public final static String SAP_BUSINESS_KEY = "SAP_BUSINESS_KEY";
    
    /** dataSource property name to store custom property names */
    public final static String XQE_CUSTOM_PROPERTY_NAME = "XQE_CUSTOM_PROPERTY_NAME";
    
    /** Function tag */
    public final static String FUNCTION = "function";
    
    /** Name of the property we look for to determine transaction access mode */
    public final static String TRANSACTION_ACCESS_MODE = "transactionAccessMode";
    
    /** Default value of the transaction access mode property indicating its read only */
    public final static String TRANSACTION_ACCESS_MODE_READ_ONLY_VALUE = "read";
    
    /** Default value of the transaction access mode property indicating its read/write */
    public final static String TRANSACTION_ACCESS_MODE_READ_WRITE_VALUE = "write";
    
    /** Name of the property we look in query subject to determine the transaction statement mode */
    public final static String TRANSACTION_STATEMENT_MODE = "transactionStatementMode";
    
    /** xPath id of report object */
    public final static String SLASH_REPORT = "/report";
    
    /** dataSourceRef node */
    public final static String DATASOURCEREF = "dataSourceRef";
    
    /** Attribute in hierarchy that indicates if it is unique attribute hierarchy */
    public final static String ISUNIQUE = "isUnique";

    /** Expression attribute */
    public final static String EXPRESSION = "expression";

    /** refobj attribute */
    public final static String REFOBJ = "refobj";

    /** Dimensions node */
    public final static String DIMENSIONS = "dimensions";

    /** Hierarchies node */
    public final static String HIERARCHIES = "hierarchies";

    /** regularAggregate */
    public final static String REGULAR_AGGREGATE = "regularAggregate";

    /** aggregate unsupported */
    public final static String AGGREGATE_UNSUPPORTED = "UNSUPPORTED";

    /** usage attribute */
    public final static String USAGE = "usage";

    /** fact attribute */
    public final static Object FACT = "fact";

    /** precision attribute */
    public final static String PRECISION = "precision";

    /** scale attribute */
    public final static String SCALE = "scale";

    /** semiAggregate attribute */
    public final static String SEMI_AGGREGATE = "semiAggregate";

    /** nullable attribute */
    public final static String NULLABLE = "nullable";

    /** size attribute */
    public final static String SIZE = "size";

    /** format attribute */
    public final static String FORMAT = "format";

    /** Identifier node */
    public final static String IDENTIFIER = "identifier";

    /** Attribute node */
    public final static String ATTRIBUTE = "attribute";

    /** attribute */
    public final static String AGGREGATION_RULE = "aggregationRule";

    /** Left Refobject Attribute for Relationship */
    public final static String LEFTREFOBJ = "leftrefobj";

    /** Right Refobject Attribute for Relationship */
    public final static String RIGHTREFOBJ = "rightrefobj";

    /** SQL attribute for Relationship */
    public final static String SQL = "sql";

    /** Left Min Cardinatlity */
    public final static String LEFTMINCARD = "leftmincard";

    /** Left Max Cardinatlity */
    public final static String LEFTMAXCARD = "leftmaxcard";

    /** Right Min Cardinatlity */
    public final static String RIGHTMINCARD = "rightmincard";

    /** Right Max Cardinatlity */
    public final static String RIGHTMAXCARD = "rightmaxcard";

    /** Apply */
    public final static String APPLY = "apply";

    /** key */
    public final static String KEY = "key";

    /** value */
    public final static String VALUE = "value";

    /** selectionType */
    public final static String SELECTIONTYPE = "selectionType";

    /** promptType */
    public final static String PROMPTTYPE = "promptType";

    /** showKeyAndCaption */
    public final static String SHOWKEYANDCAPTION = "showKeyAndCaption";

    /** unknown */
    public final static String UNKNOWN = "unknown";

    /** Macros */
    public final static String MACROS = "macros";

    /** aliasTableMapRef */
    public final static String ALIASTABLEMAPREF = "aliasTableMapRef";

    /** relationshipRef */
    public final static String RELATIONSHIPREF = "relationshipRef";

    /** relationshipShortcut */
    public final static String RELATIONSHIPSHORTCUT = "relationshipShortcut";

    /** Level attributes */
    public final static String ATTRIBUTES = "attributes";

    /** Level canGroup */
    public final static String CANGROUP = "canGroup";

    /** Level identifies row */
    public final static String IDENTIFIESROW = "identifiesRow";

    /** Security object */
    public final static String SECURITYOBJECT = "securityObject";

    /** Security filter base on an object. Value would be a unique name of an object */
    public final static String SECURITYFILTERBASEDON = "basedOn";

    /** Security filter search path for an object. */
    public final static String SECURITYFILTERSEARCHPATH = "cmSearchPath";

    /** Level cardinality returned by IM */
    public final static String LEVELCARDINALITY = "levelCardinality";

    /** Node containing parent Child level info. */
    public final static String PARENTCHILDLEVELINFO = "parentChildLevelInfo";

    /** Node containing measure hierarchy info. */
    public final static String MEASUREHIERARCHYINFO = "measureHierarchyInfo";

    /** Flag marking an attribute dimension. */
    public final static String ISATTRIBUTEDIMENSION = "isAttributeDimension";

    /** SPACE */
    public final static String SPACE = " ";

    /** DOUBLEQUOTE */
    public final static String DOUBLEQUOTE = "\"";

    /** Levels */
    public final static String LEVELS = "levels";

    /** Sort members metadata */
    public final static String SORTMEMBERSMETADATA = "sortMembersMetadata";

    /** Sort members data */
    public final static String SORTMEMBERSDATA = "sortMembersData";
    
    /** Sort MEmbers & enable MRF */
    public final static String SORTMEMBERSANDENABLEMRF = "sortMembersAndEnableMrf";
    
    /** "Valid_From" attribute */
    public final static String VALID_FROM = "Valid_From";
    
    /** "Valid_To" attribute */
    public final static String VALID_TO = "Valid_To";
    
    /** annotation for unique level attributes on level */
    public final static String UNIQUE = "unique";

    /** treatAs node */
    public final static String TREATAS = "treatAs";

    /** Property of data source denoting whether the use design locale property should be used to compute referenced object id */
    public final static String USE_DESIGN_LOCALE_FOR_REFERENCE_ID = "fixIdsToDefaultLocale";
    
    /** Shorctut property to denote whether to use this shortcut in joinPath when there are no matches */
    public final static String USE_IN_JOIN_PATH = "useInJoinPath";   
    
    /** orderOfMagnitude node */
    public final static String ORDER_OF_MAGNTUDE = "orderOfMagnitude";
    
    /** for nullValueSorting */
    public final static String NULL_VALUE_SORTING = "nullValueSorting";
    
    
    /**
     * private constructor this class is for constants only, not intended to be created
     */
    private MetadataConstants() {

    }
}
