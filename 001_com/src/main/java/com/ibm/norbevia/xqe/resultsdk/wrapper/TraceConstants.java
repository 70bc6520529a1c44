/*
 * Holds the string names used in trace output: element names passed to beginElement and attribute
 * keys passed to attribute. The cell, edge and iterator wrappers all take their names from here,
 * so they write matching elements and attributes.
 */
package com.ibm.norbevia.xqe.resultsdk.wrapper;

/**
 * Constant values used in tracing and the corresponding tracer type
 */
public class TraceConstants
{
	// Tracer node types
	public static final String CELL = "Cell";

	public static final String CELL_ITERATOR = "CellIterator";

	public static final String DATA_ITEM = "DataItem";

	public static final String EDGE = "Edge";

	public static final String PROPERTY = "Property";

	public static final String PROPERTY_VALUE = "PropertyValue";

	/**
	 * Although it sits among the node types, it is used as an attribute key on DataItem elements,
	 * where it carries the data item's measure flag.
	 */
	public static final String IS_MEASURE = "isMeasure";

	public static final String RESULT_SET = "ResultSet";

	public static final String ROW = "Row";

	public static final String ROWSET_INFO = "RowsetInfo";

	public static final String VALUE = "Value";

	// Attribute keys
	public static final String CONVERSATION_ID = "conversationID";

	/**
	 * Key for a property's data type, while VALUE_DATA_TYPE keys the value type of a data item.
	 */
	public static final String DATA_TYPE = "dataType";

	public static final String ORDINAL = "ordinal";

	public static final String IS_INTRINSIC = "isIntrinsic";

	public static final String NAME = "name";

	public static final String QUERY_NAME = "queryName";

	public static final String ROWSET_ID = "rowsetId";

	public static final String SIZE = "size";

	public static final String STATE = "state";

	public static final String VALUE_ATTR = "value";

	public static final String VALUE_DATA_TYPE = "valueDataType";

}
