/*
 * Holds the XML Schema names used when reading XMLA data and maps the local name of an xsd type to
 * a ValueTypeEnum. convertXSDType strips any prefix up to the first colon and looks the rest up in
 * a static table that is filled once, when the class loads. Names that are not in the table give
 * UNKNOWN.
 */
package com.norbevia.xqe.data.providers.olap.xmla;

import com.norbevia.xqe.data.providers.olap.xmla.resultsets.ValueTypeEnum;

import java.util.HashMap;
import java.util.Map;

public class XMLSchemaConstants
{
	/**
	 * Keys are unprefixed local names such as "int". Only the static block below puts entries, so
	 * after class load the table does not change.
	 */
	private static final Map<String, ValueTypeEnum> XSD_TYPE_MAP = new HashMap<String, ValueTypeEnum>();

	public static final String NAMESPACE_PREFIX_XSI = "xsi"; //$NON-NLS-1$
	public static final String NAMESPACE_PREFIX_XSD = "xsd"; //$NON-NLS-1$
	public static final String NAMESPACE_URI_XSI = "http://www.w3.org/2001/XMLSchema-instance"; //$NON-NLS-1$
	public static final String NAMESPACE_URI_XSD = "http://www.w3.org/2001/XMLSchema"; //$NON-NLS-1$

	public static final String XML_SPACE = "xml:space"; //$NON-NLS-1$
	public static final String PRESERVE = "preserve"; //$NON-NLS-1$

	public static final String TYPE = "type"; //$NON-NLS-1$
	public static final String NIL = "nil"; //$NON-NLS-1$
	public static final String TRUE = "true"; //$NON-NLS-1$
	public static final String FALSE = "false"; //$NON-NLS-1$

	public static final String DATE = "date"; //$NON-NLS-1$
	public static final String TIME = "time"; //$NON-NLS-1$
	public static final String DATE_TIME = "dateTime"; //$NON-NLS-1$
	public static final String BOOLEAN = "boolean"; //$NON-NLS-1$
	/**
	 * These prefixed forms use the literal "xsd" prefix, the same text as NAMESPACE_PREFIX_XSD.
	 */
	public static final String XSD_BOOLEAN = "xsd:" + BOOLEAN; //$NON-NLS-1$

	public static final String FLOAT = "float"; //$NON-NLS-1$
	public static final String DOUBLE = "double"; //$NON-NLS-1$

	public static final String STRING = "string"; //$NON-NLS-1$
	public static final String XSD_STRING = "xsd:" + STRING; //$NON-NLS-1$

	public static final String DECIMAL = "decimal"; //$NON-NLS-1$
	public static final String INTEGER = "integer"; //$NON-NLS-1$

	public static final String LONG = "long"; //$NON-NLS-1$
	public static final String UNSIGNED_LONG = "unsignedLong"; //$NON-NLS-1$

	public static final String INT = "int"; //$NON-NLS-1$
	public static final String XSD_INT = "xsd:" + INT; //$NON-NLS-1$
	public static final String UNSIGNED_INT = "unsignedInt"; //$NON-NLS-1$

	public static final String SHORT = "short"; //$NON-NLS-1$
	public static final String UNSIGNED_SHORT = "unsignedShort"; //$NON-NLS-1$

	public static final String BYTE = "byte"; //$NON-NLS-1$
	public static final String UNSIGNED_BYTE = "unsignedByte"; //$NON-NLS-1$

	static
	{
		XSD_TYPE_MAP.put(BOOLEAN, ValueTypeEnum.BOOLEAN);
		XSD_TYPE_MAP.put(STRING, ValueTypeEnum.STRING);
		XSD_TYPE_MAP.put(DATE, ValueTypeEnum.DATE_WITH_TZ);
		XSD_TYPE_MAP.put(TIME, ValueTypeEnum.TIME_WITH_TZ);
		XSD_TYPE_MAP.put(DATE_TIME, ValueTypeEnum.DATETIME_WITH_TZ);
		// Byte, unsigned byte, short and unsigned short all map to INT16, and each unsigned int or
		// long type maps to the signed type of the same size.
		XSD_TYPE_MAP.put(SHORT, ValueTypeEnum.INT16);
		XSD_TYPE_MAP.put(UNSIGNED_SHORT, ValueTypeEnum.INT16);
		XSD_TYPE_MAP.put(BYTE, ValueTypeEnum.INT16);
		XSD_TYPE_MAP.put(UNSIGNED_BYTE, ValueTypeEnum.INT16);
		XSD_TYPE_MAP.put(INT, ValueTypeEnum.INT32);
		XSD_TYPE_MAP.put(UNSIGNED_INT, ValueTypeEnum.INT32);
		XSD_TYPE_MAP.put(LONG, ValueTypeEnum.INT64);
		XSD_TYPE_MAP.put(UNSIGNED_LONG, ValueTypeEnum.INT64);
		XSD_TYPE_MAP.put(FLOAT, ValueTypeEnum.FLOAT32);
		XSD_TYPE_MAP.put(DOUBLE, ValueTypeEnum.FLOAT64);
		// decimal and integer map to the arbitrary-precision kinds, which XMLAValueConverter turns
		// into a decimal whose precision and scale are taken from the value itself.
		XSD_TYPE_MAP.put(DECIMAL, ValueTypeEnum.BIG_DECIMAL);
		XSD_TYPE_MAP.put(INTEGER, ValueTypeEnum.BIG_INTEGER);
	}

	public static ValueTypeEnum convertXSDType(String xsdType)
	{
		// Only the first colon counts: "xsd:int" leaves "int", which gives INT32, while "a:b:int"
		// leaves "b:int", which gives UNKNOWN. A null argument throws NullPointerException here.
		int colonPos = xsdType.indexOf(':');
		if (colonPos >= 0)
			xsdType = xsdType.substring(colonPos + 1);

		ValueTypeEnum result = XSD_TYPE_MAP.get(xsdType);
		// Unlisted names such as "duration" give UNKNOWN rather than null, so callers never have
		// to check for null.
		if (null == result)
			result = ValueTypeEnum.UNKNOWN;
		return result;
	}

}
