/*
 * Gathers the fixed strings used as model property and element names, the XPath fragments built
 * from them, and the short resource IDs resolved through the MFWModelRes singleton when the class
 * is loaded. Two unmodifiable lookup tables turn model type names into engine data types and
 * suppression names into cube suppression values. constructDatatype builds on convertDataType: it
 * first finds the shared default type for a name and then swaps it for a sized or scaled type
 * using the given precision and scale. The class holds no mutable state, and its static fields
 * initialize in textual order during class load.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.data.types.BinaryType;
import com.norbevia.xqe.data.types.BlobType;
import com.norbevia.xqe.data.types.BooleanType;
import com.norbevia.xqe.data.types.CharType;
import com.norbevia.xqe.data.types.ClobType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.DateType;
import com.norbevia.xqe.data.types.DecimalType;
import com.norbevia.xqe.data.types.DoubleType;
import com.norbevia.xqe.data.types.FloatType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.data.types.IntervalDayTimeType;
import com.norbevia.xqe.data.types.IntervalYearMonthType;
import com.norbevia.xqe.data.types.LongType;
import com.norbevia.xqe.data.types.NCharType;
import com.norbevia.xqe.data.types.NVarcharType;
import com.norbevia.xqe.data.types.SmallintType;
import com.norbevia.xqe.data.types.TimeType;
import com.norbevia.xqe.data.types.TimeWithTZType;
import com.norbevia.xqe.data.types.TimestampType;
import com.norbevia.xqe.data.types.TimestampWithTZType;
import com.norbevia.xqe.data.types.VarcharType;
import com.norbevia.xqe.data.types.VariantType;
import com.norbevia.xqe.data.types.XmlType;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Constant holder only: the class is final and its constructor is private, so it is never
 * instantiated or subclassed.
 */
public final class MFWConstant {
	/**
	 * Read once at class initialization from the JVM system property, so it follows the running
	 * platform, for example "\n" on Unix-like systems and "\r\n" on Windows.
	 */
	public static final String LINE_SEPARATOR = System
			.getProperty("line.separator");
	public static final String LIST_SEPARATOR = ";";

	public static final String MULTIDIMENSIONAL = "multidimensional";
	public static final String RELATIONAL = "relational";

	public static final String SCHEMA = "schema";
	public static final String CUBE = "cube";
	public static final String CATALOG = "catalog";

	public static final String CALCULATION = "calculation";

	public static final String MEASURE_FOLDER = "measureFolder";
	public static final String DIMENSION_FOLDER = "dimensionFolder";
	public static final String HIERARCHY_FOLDER = "hierarchyFolder";
	public static final String ROOT_CAPTION = "rootCaption";
	public static final String DATASOURCE = "dataSource";
	public static final String MEMBER = "member";

	public static final String LEVEL = "level";
	public static final String HIERARCHY = "hierarchy";
	public static final String DEFAULT_HIERARCHY = "defaultHierarchy";
	public static final String DIMENSION = "dimension";
	public static final String MEASURE = "measure";
	public static final String VALUE_NODE = "__Value";
	public static final String NAME = "name";
	public static final String NAMESPACE = "namespace";
	public static final String PROJECT = "project";
	public static final String LOCALE = "locale";
	public static final String FOLDER = "folder";
	public static final String EMBEDDED_FILTER = "filterDefinition";
	public static final String PREVIEW_FILTER = "previewFilter";
	public static final String SECURITY_FILTER = "securityFilterDefinition";
	public static final String FILTER = "filter";
	public static final String RELATIONSHIP = "relationship";
	public static final String SCOPERELATIONSHIP = "scopeRelationship";
	public static final String QUERYITEM = "queryItem";
	public static final String QUERYITEMFOLDER = "queryItemFolder";
	public static final String QUERYSUBJECT = "querySubject";
	public static final String UPDATESUBJECT = "updateSubject";
	public static final String ROLE = "role";
	public static final String SHORTCUT = "shortcut";
	public static final String INTERFACE = "interface";//modelinterface
	public static final String CMDATASOURCE = "cmDataSource";
	public static final String PROPERTY = "property";
	public static final String DETERMINANT = "determinant";
	public static final String PROCPROCEDURE = "procParameter";
	
	//SAP Variables for MFW folder/ UDM sub folder
	public static final String VARIABLES = "SAP BW Variables";
	public static final String DUALSTRUCTURES = "DualStructures";
	/**
	 * Looked up during class initialization through the MFWModelRes singleton; if that lookup
	 * throws, loading MFWConstant fails with ExceptionInInitializerError and every constant here
	 * becomes unusable. The ID is stored as a short, and each RID_ field pairs with the string key
	 * declared just before it.
	 */
	public static final short RID_DUALSTRUCTURES = MFWModelRes.getInstance().getResourceID(DUALSTRUCTURES);
	public static final String CALC_TYPE = "calcType";
	public static final String NAMEDSET = "namedSet";
	public static final String EXTERNAL_NAME = "externalName";
	public static final String EXTERNAL_ORDINAL = "externalOrdinal";
	public static final String EXTERNAL_CUBE_NAME = "externalCubeName";
	public static final String TRUE = "true";
	public static final String TYPE = "type";
	public static final String BASE_ATTRIBUTE_HIERARCHY_REF = "baseAttributeHierarchyRef";
	public static final String DEFAULT_MEMBER_EXTERNAL_NAME = "defaultMemberExternalName";
	/**
	 * Resolved at class load from the same key string as the field above, so renaming that string
	 * changes which resource ID is fetched.
	 */
	public static final short RID_DEFAULT_MEMBER_EXTERNAL_NAME = MFWModelRes.getInstance().getResourceID(DEFAULT_MEMBER_EXTERNAL_NAME);

	
	public static final String QUERYTYPE = "queryType";
	public static final String VISIBLE = "visible";
	public static final String HIDDEN = "hidden";
	public static final String VISIBLE_AND_ACCESSIBLE = "visibleAndAccessible";
	public static final String HIDDEN_AND_ACCESSIBLE = "hiddenAndAccessible";
	
	public static final String MULTIROOT = "multiRoot";
	public static final String BALANCED = "balanced";
	public static final String RAGGED = "ragged";
	public static final String SORTEDHIERARCHY = "sortedHierarchy";
	public static final String SORTITEM = "sortItem";
	public static final String SORT = "sort";
	public static final String NULLPLACEMENT = "nullPlacement";
	/**
	 * Resource ID for the null-placement property, resolved at class load like the other RID_
	 * fields.
	 */
	public static final short RID_NULLPLACEMENT = MFWModelRes.getInstance().getResourceID(NULLPLACEMENT);
	public static final String PARENTCHILD = "parentChild";
	public static final String ROOT_MUN = "rootMUN";
	public static final String ROOT_MEMBER = "rootMember";
	public static final String ROOTMEMBERROLLUP = "rootMemberRollup";
	
	public static final String DATATYPE = "datatype";
	public static final String DEFAULTHIGH = "defaultHigh";
	public static final String DEFAULTLOW = "defaultLow";
	public static final String ENTRYTYPE = "entryType";
	public static final String HIGHCAPTION = "highCaption";
	public static final String LOWCAPTION = "lowCaption";
	public static final String FIXEDVALUE = "fixedValue";
	public static final String ISKEYDATE = "isKeyDate";//SAP BW BEX property

	public static final String PARAMETERMAPS = "parameterMaps";
	public static final String PARAMETERMAP = "parameterMap";
	public static final String PARAMETERMAPSMAPENTRY = "parameterMapEntry";

	public static final String ID = "ID";
	public static final String SLASH = "/";
	public static final String APOSENDBRACKET = "']";
	public static final String OPEN_QUERY_STRING_XPATH = "//*[";
	public static final String EQUAL_APOS = "='";
	public static final String SEARCH_BY_ID_XPATH_START = OPEN_QUERY_STRING_XPATH
			+ ID + EQUAL_APOS;
	/**
	 * Evaluates to "/project/namespace", an absolute path from the root project element.
	 */
	public static final String PROJECT_NAMESPACE = SLASH + PROJECT + SLASH
			+ NAMESPACE;
	public static final String DATASOURCE_PROPERTIES = SLASH + PROJECT + SLASH
			+ DATASOURCE + "/*";
	public static final String PROJECT_DATA_SOURCE = SLASH + PROJECT + SLASH
			+ DATASOURCE;

	public static final String CONTENT_PACKAGE_NAME = "/content/package[@name='";
	public static final String MODEL_NAME_MODEL = "']/model[last()]";

	/**
	 * Typed as Object, not String, so it works with equals and string concatenation but needs a
	 * cast wherever a String parameter is required; FACT below is declared the same way.
	 */
	public static final Object DESCRIPTION = "description";
	public static final String INVALID_OBJECT = "An attempt to construct invalid metadata object";
	public static final String NOT_IMPLEMENTED = "not implemented";
	public static final String NOT_SUPPORTED = "not supported";
	public static final String INTERNAL_ERROR = "internal error";

	public static final String QUERYPROCESSING = "queryProcessing";
	public static final String ROLLUPPROCESSING = "rollupProcessing";
	public static final String LIMITEDLOCALSCOPE = "limitedLocalScope";
	public static final String CUBEDATAUPDATEDON = "cubeDataUpdatedOn";
	public static final String CUBESCHEMAUPDATEDON = "cubeSchemaUpdatedOn";
	public static final String CUBEISOPTIMIZED = "cubeIsOptimized";
	public static final String CUBEDEFAULTMEASURE = "cubeDefaultMeasure";
	public static final String SUPPRESSION = "suppression";
	public static final String ATTRIBUTEDIMENSIONSASPROPERTIES = "attributeDimensionsAsProperties";
	/**
	 * Resource ID for the attributeDimensionsAsProperties key, fetched once at class load.
	 */
	public static final short RID_ATTRIBUTEDIMENSIONSASPROPERTIES = MFWModelRes.getInstance().getResourceID(ATTRIBUTEDIMENSIONSASPROPERTIES);
	public static final String NONE = "none";
	/**
	 * The four-character word "null" used as a suppression name, not a null reference; it is a key
	 * in SUPPRESSION_TYPE_MAP.
	 */
	public static final String NULL = "null";
	public static final String ZERO = "zero";
	public static final String NULLANDZERO = "nullAndZero";
	public static final String CARDINALITY = "cardinality";
	public static final String PPDS_CODE = "PPDS_CODE";
	public static final String MEMBERSROLLUP = "membersRollup";
	public static final String PHYSICAL_SOURCE = "physicalSource";
	public static final String PHYSICAL_TABLE = "table";
	public static final String PHYSICAL_COLUMN = "column";
	public static final String PHYSICAL_SUBROUTINE = "subroutine";
	public static final String PHYSICAL_PROCARGUMENT = "procArgument";
	public static final String PHYSICAL_PROCRESULT = "procResult";

	public static final String MODE = "mode";
	/**
	 * MODE and PARAMETER_NAME each get a resource ID at class load, in declaration order.
	 */
	public static final short RID_MODE = MFWModelRes.getInstance().getResourceID(MODE);
	public static final String PARAMETER_NAME  = "parameterName";
	public static final short RID_PARAMETER_NAME = MFWModelRes.getInstance().getResourceID(PARAMETER_NAME);
	public static final String MEMBER_UNIQUE_NAME = "[MEMBER_UNIQUE_NAME]";
	public static final String SAP_BUSINESS_KEY = "SAP_BUSINESS_KEY";
	public static final String XQE_CUSTOM_PROPERTY_NAME = "XQE_CUSTOM_PROPERTY_NAME";

	public static final String FUNCTION = "function";
	
	/**
	 * Filled by an anonymous HashMap subclass whose instance initializer runs the put calls, then
	 * wrapped as unmodifiable, so any later put or remove throws UnsupportedOperationException.
	 * Keys are case-sensitive, so "Int32" finds nothing. Several names share one instance:
	 * "binaryLength16" maps like "binary", "numeric" like "decimal", and "float32" like "float".
	 * Both "characterLength" names map to the default varchar type, not the char type. Because
	 * constructDatatype compares results by identity, these entries must be the exact shared
	 * default instances.
	 */
	private static final Map<String, IDataType> DATA_TYPE_MAP = Collections
	        .unmodifiableMap(new HashMap<String, IDataType>() {
	            {
	            	put("binary", BinaryType.BINARYTYPE);
	            	put("binaryLength16", BinaryType.BINARYTYPE);
	            	put("blob", BlobType.BLOBTYPE);
	            	put("boolean", BooleanType.BOOLEANTYPE);
	            	put("character", CharType.DEFAULTCHARTYPE);
	            	put("characterLength16", VarcharType.DEFAULTVARCHARTYPE);
	            	put("characterLength32", VarcharType.DEFAULTVARCHARTYPE);
	            	put("date", DateType.DATETYPE);
	            	put("dateTime", TimestampType.TIMESTAMPTYPE);
	            	put("decimal", DecimalType.DEFAULT_DECIMALTYPE);
	            	put("float", FloatType.FLOATTYPE);
	            	put("float32", FloatType.FLOATTYPE);
	            	put("float64", DoubleType.DOUBLETYPE);
	            	put("intervalYM", IntervalYearMonthType.DEFAULT_INTERVALYEARMONTHTYPE);
	            	put("int16", SmallintType.SMALLINTTYPE);
	            	put("int32", IntegerType.INTEGERTYPE);
	            	put("int64", LongType.LONGTYPE);
	            	put("nChar", NCharType.DEFAULTNCHARTYPE);
	            	put("nVarChar", NVarcharType.DEFAULTNVARCHARTYPE);
	                put("numeric", DecimalType.DEFAULT_DECIMALTYPE);
	                put("textBlob", ClobType.CLOBTYPE);
	                put("time", TimeType.TIMETYPE);
	                put("timeInterval", IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE);
	                put("timeStampTZ", TimestampWithTZType.TIMESTAMPWITHTZTYPE);
	                put("timeTZ", TimeWithTZType.TIMEWITHTZTYPE);
	                put("xml", XmlType.XMLTYPE);
	                // The same string as UNKNOWN, so convertDataType(UNKNOWN) yields
	                // VariantType.VARIANT.
	                put("unknown", VariantType.VARIANT);
	            }
	        });

	/**
	 * Keys reuse the NONE, NULL, ZERO and NULLANDZERO constants, so those four strings are the
	 * only names convertSuppressionType recognizes; the map is unmodifiable like DATA_TYPE_MAP.
	 */
	private static final Map<String, ICube.CubeSuppressionTypeEnum> SUPPRESSION_TYPE_MAP = Collections
	        .unmodifiableMap(new HashMap<String, ICube.CubeSuppressionTypeEnum>() {
	            {
	                put(NONE, ICube.CubeSuppressionTypeEnum.NONE);
	                put(NULL, ICube.CubeSuppressionTypeEnum.NULL);
	                put(ZERO, ICube.CubeSuppressionTypeEnum.ZERO);
	                put(NULLANDZERO, ICube.CubeSuppressionTypeEnum.NULL_AND_ZERO);
	            }
	        });

	public static final String DATASOURCEREF = "dataSourceRef";
	public static final String ISUNIQUE = "isUnique";
	public static final String EXPRESSION = "expression";
	public static final String REFOBJ = "refobj";
	public static final String DIMENSIONS = "dimensions";
	public static final String HIERARCHIES = "hierarchies";

	public static final String REGULAR_AGGREGATE = "regularAggregate";
	public static final String AGGREGATE_UNSUPPORTED = "UNSUPPORTED";
	public static final String USAGE = "usage";
	public static final Object FACT = "fact";
	public static final String PRECISION = "precision";
	public static final String SCALE = "scale";
	public static final String SEMI_AGGREGATE = "semiAggregate";
	public static final String NULLABLE = "nullable";
	public static final String SIZE = "size";


	public static final String FORMAT = "format";

	public static final String IDENTIFIER = "identifier";
	public static final String ATTRIBUTE = "attribute";
	public static final String AGGREGATION_RULE = "aggregationRule";
	public static final String LEFTREFOBJ = "leftrefobj";
	public static final String RIGHTREFOBJ = "rightrefobj";

	public static final String SQL = "sql";

	public static final String LEFTMINCARD = "leftmincard";
	public static final String LEFTMAXCARD = "leftmaxcard";
	public static final String RIGHTMINCARD = "rightmincard";
	public static final String RIGHTMAXCARD = "rightmaxcard";
	public static final String APPLY = "apply";

	public static final String KEY = "key";
	public static final String VALUE = "value";

	public static final String SELECTIONTYPE = "selectionType";
	public static final String PROMPTTYPE = "promptType";
	/**
	 * Its text matches the "unknown" key in DATA_TYPE_MAP, so it converts to the variant type.
	 */
	public static final String UNKNOWN = "unknown";
	public static final String MACROS = "macros";
	public static final String ALIASTABLEMAPREF = "aliasTableMapRef";
	public static final String RELATIONSHIPREF = "relationshipRef";
	public static final String RELATIONSHIPSHORTCUT = "relationshipShortcut";
	public static final String ATTRIBUTES = "attributes";

	public static final String CANGROUP = "canGroup";
	public static final String IDENTIFIESROW = "identifiesRow";
	public static final String SECURITYOBJECT = "securityObject";
	public static final String SECURITYFILTERBASEDON = "basedOn";
	public static final String SECURITYFILTERSEARCHPATH = "cmSearchPath";
	public static final String LEVELCARDINALITY = "levelCardinality";
	/**
	 * Resource ID for the cmSearchPath key of a security filter, resolved at class load.
	 */
	public static final short RID_SECURITYFILTERSEARCHPATH = MFWModelRes.getInstance().getResourceID(SECURITYFILTERSEARCHPATH);

	public static final String PARENTCHILDLEVELINFO = "parentChildLevelInfo";
	public static final String MEASUREHIERARCHYINFO = "measureHierarchyInfo";
	public static final String ISATTRIBUTEDIMENSION = "isAttributeDimension";
	public static final String SPACE = " ";
	public static final String DOUBLEQUOTE = "\"";
	/**
	 * Reuses the NULLABLE key "nullable" instead of a string of its own, so this ID changes if
	 * NULLABLE does.
	 */
	public static final short RID_PHYSICAL_ISNULLABLE = MFWModelRes.getInstance().getResourceID(NULLABLE);

	public static final String LEVELS = "levels";
	public static final String SORTMEMBERSMETADATA = "sortMembersMetadata";
	public static final String SORTMEMBERSDATA = "sortMembersData";
	public static final String SORTMEMBERSANDENABLEMRF = "sortMembersAndEnableMrf";

	public static final String VALID_FROM = "Valid_From";
	public static final String VALID_TO = "Valid_To";
	public static final String UNIQUE = "unique";
	
	private MFWConstant() {
	}

	/**
	 * Returns the shared default type stored for the name, or null when the name is not a key,
	 * including a null argument; no sizing is applied here, so "decimal" always gives
	 * DEFAULT_DECIMALTYPE.
	 */
	public static IDataType convertDataType(String mfwType) {
		IDataType type = DATA_TYPE_MAP.get(mfwType);
		return type;
	}


	/**
	 * Plain table lookup: "nullAndZero" gives NULL_AND_ZERO, and any other unlisted string, or
	 * null, gives null rather than an exception.
	 */
	public static ICube.CubeSuppressionTypeEnum convertSuppressionType(String mfwType) {
		return SUPPRESSION_TYPE_MAP.get(mfwType);
	}

	/**
	 * Unlike convertDataType, an unrecognized name raises XQERuntimeException with no message
	 * instead of returning null. Note the parameter order is scale then precision, while the
	 * decimal factory call takes precision then scale. Types outside the branches below, such as
	 * date, float or blob, come back as the shared default and ignore both numbers.
	 */
	public static IDataType constructDatatype(String mfwDatatype, int scale,
			int precision) {
		IDataType dataType = convertDataType(mfwDatatype);
		if (dataType == null) {
			throw new XQERuntimeException();
		}

		// Identity comparison works only because DATA_TYPE_MAP stores these exact singletons; both
		// "decimal" and "numeric" reach this branch. For example, constructDatatype("numeric", 2,
		// 10) calls getDecimalType(10, 2).
		if (dataType == DecimalType.DEFAULT_DECIMALTYPE) {
			dataType = DataTypeFactory.getDecimalType(precision, scale);
		} else if (dataType == SmallintType.SMALLINTTYPE) {
			// The integer branches pass only scale to the factory; precision is ignored for int16,
			// int32 and int64.
			dataType = DataTypeFactory.getSmallintType(scale);
		} else if (dataType == IntegerType.INTEGERTYPE) {
			dataType = DataTypeFactory.getIntegerType(scale);
		} else if (dataType == LongType.LONGTYPE) {
			dataType = DataTypeFactory.getLongType(scale);
		} else if (dataType == NVarcharType.DEFAULTNVARCHARTYPE) {
			// A precision of zero keeps the unsized default instance; otherwise precision becomes
			// the length, so ("nVarChar", 0, 50) yields getNVarcharType(50) while ("nVarChar", 0,
			// 0) returns DEFAULTNVARCHARTYPE.
			if (precision != 0) {
				dataType = DataTypeFactory.getNVarcharType(precision);
			}
		}else if (dataType == NCharType.DEFAULTNCHARTYPE) {
			if (precision != 0) {
				dataType = DataTypeFactory.getNCharType(precision);
			}
		} else if (dataType == CharType.DEFAULTCHARTYPE) {
			if (precision != 0) {
				dataType = DataTypeFactory.getCharType(precision);
			}
		} else if (dataType == VarcharType.DEFAULTVARCHARTYPE) {
			// Also reached for "characterLength16" and "characterLength32", because both map to
			// the default varchar instance; ("characterLength32", 0, 32) therefore yields
			// getVarcharType(32).
			if (precision != 0) {
				dataType = DataTypeFactory.getVarcharType(precision);
			}
		}
		return dataType;
	}
}
