/*
 * Result set for the metadata queries. It hands a list of column names and a row queue to
 * AsyncJdbcResultSet, and the metadata code fills that queue from a worker thread. It also exposes
 * the partner API field type names as string constants, each taken from the matching FieldType
 * value through toString, so other code can compare a field's native type text against them.
 */
package com.norbevia.jdbc.driver.sfdc;

import com.norbevia.jdbc.driver.AsyncJdbcResultSet;
import com.norbevia.jdbc.driver.Row;
import com.sforce.soap.partner.FieldType;

import java.util.List;
import java.util.concurrent.BlockingQueue;

public class SFDCJdbcResultSet extends AsyncJdbcResultSet {

	final static public  String SFORCE_DATATYPE_ID              = FieldType.id.toString();
	final static public  String SFORCE_DATATYPE_REFERENCE       = FieldType.reference.toString();
	final static public  String SFORCE_DATATYPE_STRING          = FieldType.string.toString();
	final static public  String SFORCE_DATATYPE_PHONE           = FieldType.phone.toString();
	final static public  String SFORCE_DATATYPE_URL             = FieldType.url.toString();
	final static public  String SFORCE_DATATYPE_EMAIL           = FieldType.email.toString();
	final static public  String SFORCE_DATATYPE_COMBOBOX        = FieldType.combobox.toString();
	final static public  String SFORCE_DATATYPE_MULTIPICKLIST   = FieldType.multipicklist.toString();
	final static public  String SFORCE_DATATYPE_PICKLIST        = FieldType.picklist.toString();
	final static public  String SFORCE_DATATYPE_ANYTYPE         = FieldType.anyType.toString();
	final static public  String SFORCE_DATATYPE_TIME            = FieldType.time.toString();
	final static public  String SFORCE_DATATYPE_BASE64          = FieldType.base64.toString();
	/**
	 * Boolean, double and int use the underscore-prefixed enum constants because those words are
	 * Java keywords and cannot be constant names.
	 */
	final static public  String SFORCE_DATATYPE_BOOLEAN         = FieldType._boolean.toString();
	final static public  String SFORCE_DATATYPE_DOUBLE          = FieldType._double.toString();
	final static public  String SFORCE_DATATYPE_CURRENCY        = FieldType.currency.toString();
	final static public  String SFORCE_DATATYPE_PERCENT         = FieldType.percent.toString();
	final static public  String SFORCE_DATATYPE_INT             = FieldType._int.toString();
	final static public  String SFORCE_DATATYPE_DATETIME        = FieldType.datetime.toString();
	final static public  String SFORCE_DATATYPE_DATE            = FieldType.date.toString();
	final static public  String SFORCE_DATATYPE_TEXTAREA        = FieldType.textarea.toString();

	/**
	 * Both arguments pass straight to the asynchronous base class. The queue must be the same one
	 * the producer thread fills.
	 */
	public SFDCJdbcResultSet(List<String> columnNames, BlockingQueue<Row> queue) {
		super(columnNames, queue);
	}
}
