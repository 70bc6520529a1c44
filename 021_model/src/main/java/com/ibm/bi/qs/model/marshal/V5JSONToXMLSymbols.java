/*
 * Holds the string keys that V5JSONNodeDeserializer compares against while condensing v5 JSON:
 * keys collected into arrays, keys kept as elements, and the prefixes used for renamed keys.
 */
package com.ibm.bi.qs.model.marshal;

/**
 * Symbols used for converting v5 model JSON to XML
 * 
 */
public class V5JSONToXMLSymbols {

	/**
	 * Prefixed to a scalar key to mark it as an XML attribute, so "name": "x" is stored under
	 * "attr:name".
	 */
	public static final String ATTR_KEYWORD = "attr:";
	/**
	 * Key under which the value of an empty JSON key is stored.
	 */
	public static final String CONTENT_KEYWORD = "content:";
	/**
	 * Already carries the attr: prefix because the deserializer compares it with the prefixed key,
	 * so a scalar forREST is dropped.
	 */
	public static final String FOR_REST_PROPERTY_KEY = ATTR_KEYWORD + "forREST";
	/**
	 * A querySet key is stored under JSON_V5QUERYSET_KEY instead.
	 */
	public static final String XML_QUERYSET_KEY = "querySet";
	public static final String JSON_V5QUERYSET_KEY = "v5QuerySet";
	public static final String QUERY_KEY = "query";
	public static final String DATA_ITEM_KEY = "dataItem";
	public static final String EXPRESSION_KEY = "expression";
	public static final String SLICER_MEMBER_SET_KEY = "slicerMemberSet";
	public static final String DETAIL_FILTER_KEY = "detailFilter";
	public static final String FILTER_EXPRESSION_KEY = "filterExpression";
	public static final String MEMBER_SET_KEY = "memberSet";
	public static final String QRDS_KEY = "queryResultDefinitions";
	public static final String QRD_KEY = "queryResultDefinition";
	public static final String TOPNROWS_KEY = ATTR_KEYWORD + "topNRows";
	public static final String EDGE_KEY = "edge";
	public static final String EDGE_GROUP_KEY = "edgeGroup";
	public static final String VALUE_SET_KEY = "valueSet";
	public static final String GROUP_BODY_KEY = "groupBody";
	public static final String DATA_ITEM_REF_KEY = "dataItemRef";
	public static final String PROPERTY_EXPRESSION_KEY = "propertyExpression";
	public static final String GROUP_SORT_KEY = "groupSort";
	public static final String SORT_ITEM_KEY = "sortItem";
	public static final String MODEL_PATH_KEY = "modelPath";	// used to refer to some path properties
	public static final String MODEL_PATH_TYPE_PROPERTY_KEY = ATTR_KEYWORD + "type";	// used to refer to some path type properties

}
