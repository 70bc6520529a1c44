/*
 * Reads a local XML file into one tabular dataset in two XQuery passes that share the same session
 * and contexts. The first pass reads the metadata items and turns each one into a column, using
 * its name, its XSD type and its precision or length. It also records each column's base type
 * under its position. The second pass reads every data row and converts the row's value elements
 * by position, using those recorded types. The field maps are filled only by the first pass, so
 * the row pass depends on it having run first.
 */
package com.ibm.cognos.aurora.core.extract;

import com.ibm.cognos.aurora.api.model.datatype.BaseDataType;
import com.ibm.cognos.aurora.api.model.datatype.DataTypes;
import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.TimestampValue;
import com.ibm.cognos.aurora.api.model.value.ValueFactory;
import com.ibm.cognos.aurora.core.util.UniqueNameSet;
import com.ibm.xml.xapi.XMessageHandler;
import com.ibm.xml.xci.Cursor;
import com.ibm.xml.xci.RequestInfo;
import com.ibm.xml.xci.SessionContext;
import com.ibm.xml.xci.exec.BasicMutableDynamicContext;
import com.ibm.xml.xci.exec.BasicStaticContext;
import com.ibm.xml.xci.exec.DynamicContext;
import com.ibm.xml.xci.exec.ErrorHandler;
import com.ibm.xml.xci.exec.Executable;
import com.ibm.xml.xci.exec.SourceLocation;
import com.ibm.xml.xci.exec.StaticContext;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class XMLExtracter extends TabularExtracter {

	
	/**
	 * Path of the file the queries read; close does nothing with it.
	 */
	private File mLocalDataFile;
	
	// java map of field names by position
	private Map<Integer, String> fieldNames = new HashMap<Integer, String>();

	// java map of field types by position
	private Map<Integer, BaseDataType> fieldTypes = new HashMap<Integer, BaseDataType>();

	/**
	 * The session, error handler, static context and prepared query are held as fields but are
	 * created anew on each extractDatasets call.
	 */
	private SessionContext session;

	private ErrorHandler eHandler;

	private StaticContext staticCxt;

	private Executable qExpr;
	
	public XMLExtracter(File localDataFile)
	{
		mLocalDataFile = localDataFile;
	}
	
	@Override
	public void extractDatasets(ExtractionContext context)
	{
		context.setDataSourceType("XMLFile");
		
		UniqueNameSet uniqueFieldNames = new UniqueNameSet();
		// Create context objects
		session = new SessionContext(getClass().getClassLoader());

		// This handler turns every terminating report from the XML processor into a
		// RuntimeException, so a failing query ends the extraction.
		eHandler = new XMLErrorHandler();
		staticCxt = new BasicStaticContext(session.getTypeRegistry());
		staticCxt.setBaseURI(System.getProperty("user.dir"));
		staticCxt.setErrorHandler(eHandler);
		// Both queries and the per-row XPath use the prefix "ns", so elements outside this
		// namespace are not selected and give no columns or rows.
		staticCxt.declareNamespace("ns", "http://developer.norbevia.com/schemas/xmldata/1/");
		staticCxt.setLanguageTypeAndVersion(1);
		DynamicContext dynamicCxt = new BasicMutableDynamicContext(session, staticCxt);
		dynamicCxt.setErrorHandler(eHandler);
		// The absolute path is placed inside double quotes in the query text exactly as it is,
		// without escaping.
		String uri = "file:///" + mLocalDataFile.getAbsolutePath();

		String xQuery = String.format("for $r in doc(\"%1$s\")/ns:dataset/ns:metadata/ns:item return $r", uri);

		qExpr = session.getPreparer(RequestInfo.XQuery)
				.prepare(xQuery, staticCxt, -1);

		Cursor result = qExpr.execute(null, dynamicCxt, Cursor.RANDOM_ACCESS, null);
		TabularDataset ds = context.createDataset("DataTable", "Unknown");
		int fieldIndex = 0;
		// The body runs on the current metadata item before toNext is checked, so the first item
		// is handled without a prior move.
		do {
			// The forked cursor is moved onto the item's attributes, while result stays on the
			// item itself so that toNext can advance to the next item.
			Cursor cursor = result.fork(true);
			cursor.toAttributes(null);
			String itemName = null;
			String itemType = null;
			String itemPrecision = null;
			// Attributes other than name, type, precision and length are ignored; a repeated
			// attribute overwrites the earlier value.
			do {
				String name = cursor.itemName().toString();
				String value = cursor.itemStringValue().toString();
				if (name.equals("name")) {
					itemName = ExtractionContext.sanitizeLabelText(value);
				} else if (name.equals("type")) {
					itemType = value;
				} else if (name.equals("length") || name.equals("precision")) {
					itemPrecision = value;
				}
			} while (cursor.toNext());
			// An item with neither a precision nor a length attribute is given a precision of 0.
			IDataType dType = DataTypes.fromXSDType(itemType,
					itemPrecision == null ? 0 : Integer.valueOf(itemPrecision), 0);
			// The name returned by the UniqueNameSet, not the raw attribute, is what gets stored
			// and used as the column name.
			String fieldName = uniqueFieldNames
					.insert(itemName);
			// Positions count up in the same order as addColumn, so position n in both maps
			// describes dataset column n.
			fieldNames.put(Integer.valueOf(fieldIndex), fieldName);
			fieldTypes.put(Integer
					.valueOf(fieldIndex), dType.getBaseType());
			ds.addColumn(fieldName, dType);

			cursor.release();
			fieldIndex++;
		} while (result.toNext());

		xQuery = String.format("for $r in doc(\"%1$s\")/ns:dataset/ns:data/ns:row return $r", uri);
		qExpr = session.getPreparer(RequestInfo.XQuery)
				.prepare(xQuery, staticCxt, -1);
		// The version is changed only after the row query is prepared and before the "ns:value"
		// XPath is prepared, so the change affects just the XPath.
		staticCxt.setLanguageTypeAndVersion(3);
		Executable xPathExpr = session.getPreparer(RequestInfo.XPath2)
				.prepare("ns:value", staticCxt, -1);

		result = qExpr.execute(null, dynamicCxt, Cursor.RANDOM_ACCESS, null);
		TabularDatasetAppender appender = ds.openAppender();
		// A single array is reused for every row and set to null before each row is filled, so a
		// row with fewer values than columns leaves the trailing columns null.
		IValue[] row = new IValue[ds.numColumns()];
		try {
			for (;;) {
				Cursor cursor = result.fork(true);
				if (cursor == null)
					break; // reached end
				cursor.toSelf();

				// The XPath is evaluated with the row as its context item, so it yields that row's
				// value children in document order; the nth value fills the nth column.
				Cursor c = xPathExpr.execute(cursor, dynamicCxt,
						Cursor.RANDOM_ACCESS, null);
				for (int i = 0; i < row.length; i++) {
					row[i] = null;
				}

				fieldIndex = 0;
				do {
					String data = c.itemStringValue().toString();
					data = ExtractionContext
							.sanitizeDataText(data);
					BaseDataType baseDataType = fieldTypes
							.get(fieldIndex);
					Object o = null;
					// Empty text gives an empty value of the column's type without parsing it.
					// Numeric text goes through Integer.valueOf, Long.valueOf or Double.valueOf,
					// and a malformed number throws, which stops the extraction. Dates, times and
					// timestamps start as empty values and take non-empty text through assignFrom.
					switch (baseDataType) {
					case STRING:
						if (data.length() == 0) {
							o = ValueFactory.createString(1);
						} else {
							o = ValueFactory.createString(data);
						}
						break;
					case INTEGER:
						if (data.length() == 0) {
							o = ValueFactory.createInteger();
						} else {
							o = ValueFactory
									.createInteger(Integer.valueOf(data));
						}
						break;
					case LONG:
						if (data.length() == 0) {
							o = ValueFactory.createLong();
						} else {
							o = ValueFactory.createLong(Long.valueOf(data));
						}
						break;
					case DOUBLE:
						if (data.length() == 0) {
							o = ValueFactory.createDouble();
						} else {
							o = ValueFactory.createDouble(Double.valueOf(data));
						}
						break;
					case DATE:
						o = ValueFactory.createDate();
						if (data.length() != 0) {
							((IValue) o).assignFrom(data);
						}
						break;
					case TIME:
						o = ValueFactory.createTime();
						if (data.length() != 0) {
							((IValue) o).assignFrom(data);
						}
						break;
					case TIMESTAMP:
						o = new TimestampValue();
						if (data.length() != 0) {
							((IValue) o).assignFrom(data);
						}
						break;
					}

					((Object[]) row)[fieldIndex] = o;
					fieldIndex++;
				} while (c.toNext());
				// The row is appended only after every value element of the row has been
				// converted.
				appender.appendRow(row);

				c.release();

				cursor.release();
				// The outer loop ends when the row cursor cannot advance.
				if (!result.toNext()) {
					break;
				}
			}
		} finally {
			// The appender is closed even when a conversion or query error ends the loop.
			appender.close();
		}
	}
	
	
	/**
	 * Reports that do not terminate are ignored, so warnings never interrupt the extraction.
	 */
	private class XMLErrorHandler implements ErrorHandler {

		@Override
		public void report(int id, XMessageHandler.MsgType level, String message,
				SourceLocation location, boolean terminate) {
			if (terminate) 
				throw new RuntimeException(message);
		}

		@Override
		public void report(int id, XMessageHandler.MsgType level, Throwable error,
				SourceLocation location, boolean terminate) {
			if (terminate)
				throw new RuntimeException(error);
		}
		
	}

	/**
	 * Nothing stays open between calls, so there is nothing to release here.
	 */
	@Override
	public void close()
	{
		// don't do anything for local file
	}

}
