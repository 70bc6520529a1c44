/*
 * Walks one native result iterator row by row and turns the current row's columns into engine
 * values. Column types and names are read on first use from the query's dataset metadata and
 * cached in two parallel arrays indexed by rowset, then column. The metadata comes either from
 * every rowset of one edge or from the single cell rowset. Each column's native state picks the
 * path: zero reads a typed value, a positive state fetches a string kept by the query, and a
 * negative one marks a missing value. Callers position with next() or goTo() before reading a row
 * through getResultRow() or a cell through getResultCell(), and toArrayList() drains the remaining
 * rows.
 */
package com.norbevia.xqe.data.providers.qfwbridge;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.data.types.LongType;
import com.norbevia.xqe.data.types.SmallintType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.data.values.FloatValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.IntegerValue;
import com.norbevia.xqe.data.values.LongValue;
import com.norbevia.xqe.data.values.SmallintValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.format.string.QFWResultFormatInfo;
import com.norbevia.xqe.util.StringSubstitutionEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class QFWResultIterator extends QFWObject {

	/**
	 * Counts calls to next() and is raised by goTo() when it jumps forward; its only job is to
	 * decide whether next() must ask the native side to advance.
	 */
	private int rowsFetched;

	/**
	 * Which edge of the dataset this iterator walks; fixupTypeArrays() reads it only when
	 * isEdgeIterator is true.
	 */
	private final int indexInParent;

	/**
	 * True for an edge iterator, whose metadata can span several rowsets; false for the cell
	 * iterator, which always has exactly one rowset at index 0.
	 */
	private final boolean isEdgeIterator;

	/**
	 * Removed from numeric values that getResultRow converts to text.
	 */
	private static final String COMMA = ",";

	/**
	 * Query item model id that marks a cell as calculated; getResultCell compares column 0's id
	 * against it.
	 */
	private static final String CELL_STATE_CALC_FLAG = "calc";
	/**
	 * Native datatype codes per [rowset][column], built by fixupTypeArrays(). Stays null until
	 * then, and also when the dataset index is negative or the edge has no rowsets.
	 */
	private int[][] columnTypes = null;

	// ^ user has the opportunity to define more than one set of axis members on the row and columns of the cube
	// ^ each of these separate 'edges' of a dimension is represented by a rowset
	// ^ for each rowset, assume 0 or more columns
	private String[][] columnName = null;

	// norbevia specific
	private Map<String, FormatId> cellFormatInfoMap = new HashMap<String, FormatId>();

	/**
	 * Keeps the native iterator handle in the base object under its parent result part; edge and
	 * index choose which metadata fixupTypeArrays() reads later.
	 */
	QFWResultIterator(QFWResultPart parent, boolean edge, int index, long handle, Locale errorLocale) {
		super(parent, (byte) 4, handle, errorLocale);

		indexInParent = index;

		isEdgeIterator = edge;

		// number of rows fetched so far; the first next() needs no native call
		rowsFetched = 0;
	}

	/**
	 * Gives access to the dataset index and the query, which the metadata lookups and the shared
	 * string store go through.
	 */
	public QFWResultPart getResult() {
		return (QFWResultPart) getParent();
	}

	/**
	 * Fills columnTypes and columnName from the query's DatasetInfo on the first call. Later calls
	 * do nothing because columnTypes is no longer null.
	 */
	private void fixupTypeArrays() {
		if (columnTypes == null) {

			int datasetIndex = getResult().getIndex();
			// A negative dataset index leaves both arrays null, so getNumberOfColumns() reports 0.
			if (datasetIndex < 0) {
				return;
			}
			QFWQuery query = getResult().getQuery();

			DatasetInfo dsi = query.getDatasetInfo(datasetIndex);

			RowsetInfo ri = null;

			int colCount = 0;

			// Edge rowsets can differ in width, so each gets its own row in both arrays and
			// colCount keeps the widest.
			if (isEdgeIterator) {
				EdgeInfo ei = dsi.getEdgeInfo(indexInParent);
				int rowsets = ei.getNumRowsets();
				if (rowsets < 1) {
					return;
				}
				columnTypes = new int[rowsets][];
				columnName = new String[rowsets][];

				for (int j = 0; j < rowsets; j++) {
					ri = ei.getRowsetInfo(j);

					columnTypes[j] = new int[ri.getNumColumns()];
					columnName[j] = new String[ri.getNumColumns()];

					if (ri.getNumColumns() > colCount) {
						colCount = ri.getNumColumns();
					}

					for (int i = 0; i < ri.getNumColumns(); i++) {
						ColumnInfo ci = ri.getColumnInfo(i);

						columnTypes[j][i] = ci.getDatatype();

						columnName[j][i] = ci.getName();
					}
				}
			} else {
				// Cells come from a single rowset, which is stored at index 0.
				ri = dsi.getCellRowsetInfo();
				colCount = ri.getNumColumns();

				columnTypes = new int[1][];
				columnName = new String[1][];
				columnTypes[0] = new int[ri.getNumColumns()];
				columnName[0] = new String[ri.getNumColumns()];
				for (int i = 0; i < colCount; i++) {
					ColumnInfo ci = ri.getColumnInfo(i);
					columnTypes[0][i] = ci.getDatatype();
					columnName[0][i] = ci.getName();
				}
			}
			if (colCount < 1) {
				return;
			}
		}
	}

	/**
	 * Returns the widest rowset's column count, building metadata first if needed. For example, an
	 * edge with rowsets of 3 and 5 columns gives 5, so an array sized with it fits any rowset.
	 */
	public int getNumberOfColumns() {
		if (columnTypes == null) {
			fixupTypeArrays();
		}
		if (columnTypes == null) {
			return 0;
		}

		int maxColumns = 0;

		// will probably just be one of these
		// but take the biggest count
		for (int i = 0; i < columnTypes.length; i++) {
			if (columnTypes[i].length > maxColumns) {
				maxColumns = columnTypes[i].length;
			}
		}
		return maxColumns;
	}

	/**
	 * After the first call, each call asks cNext to advance and returns true only when it reports
	 * 1. The counter rises whether or not the move succeeded.
	 */
	public boolean next() {
		boolean result = false;

		if (rowsFetched == 0) {
			rowsFetched++;
			result = true;
		} else if (rowsFetched > 0) {
			result = cNext(getNativeHandle()) == 1;
			rowsFetched++;
		} else {
			int nop = 0;
			nop++;
		}
		return result;
	}

	/**
	 * Moves the native iterator to an absolute position that is taken as a long but passed on as
	 * an int. A value above Integer.MAX_VALUE throws, and a value below zero returns false without
	 * a native call.
	 */
	public boolean goTo(long to) {
		if (to > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("The iterator position greater than 2147483647 is not supported");
		}

		if (to < 0) {
			return false;
		} else {

			int intTo = (int) to;

			if (cGoto(getNativeHandle(), intTo) == 1) {

				// Only a forward jump raises rowsFetched. For example, goTo(5) on a fresh iterator
				// sets it to 5, so the following next() calls cNext. goTo(0) at the start leaves
				// it at 0, so the following next() returns true without moving.
				if (to > rowsFetched) {

					rowsFetched = intTo;
				}
				return true;
			} else {
				return false;
			}

		}
	}

	// fills row with the current row's column values; a positive state refers to a cached string
	public void getResultRow(Object[] row, int rowsetId, boolean asStrings) {

		// Builds metadata on first use. rowsetId must index into columnTypes, and row must have at
		// least as many slots as that rowset has columns.
		if (columnTypes == null) {
			fixupTypeArrays();
		}
		int[] colTypes = columnTypes[rowsetId];
		int columnCount = colTypes.length;
		for (int i = 0; i < columnCount; i++) {

			// State 0 means a present value to read by its type; a negative state leaves the slot
			// null.
			int state = cGetColumnState(getNativeHandle(), i);
			Object value = null;
			if (state == 0) {

				switch (colTypes[i]) {
				// Signed and unsigned 8- and 16-bit columns are all read as shorts into a
				// SmallintValue whose type carries the column scale.
				case QFWTypes.CCLDTYPEINT8:
				case QFWTypes.CCLDTYPEUINT8:
				case QFWTypes.CCLDTYPEINT16:
				case QFWTypes.CCLDTYPEUINT16: {

					int scale = cGetColumnScale(getNativeHandle(), i);
					SmallintType shortType = DataTypeFactory.getSmallintType(scale);
					SmallintValue shortValue = DataValueFactory.createSmallintValue(shortType);
					shortValue.set(cGetShort(getNativeHandle(), i));
					value = shortValue;
				}
					break;

				case QFWTypes.CCLDTYPEINT32:
				case QFWTypes.CCLDTYPEUINT32: {
					int scale = cGetColumnScale(getNativeHandle(), i);
					IntegerType intType = DataTypeFactory.getIntegerType(scale);
					IntegerValue intValue = DataValueFactory.createIntegerValue(intType);
					intValue.set(cGetInt(getNativeHandle(), i));
					value = intValue;
				}
					break;

				case QFWTypes.CCLDTYPEFLOAT: {
					FloatValue fValue = DataValueFactory.createFloatValue();
					fValue.set(cGetFloat(getNativeHandle(), i));
					value = fValue;
				}
					break;

				case QFWTypes.CCLDTYPEDOUBLE: {
					DoubleValue dValue = DataValueFactory.createDoubleValue();
					dValue.set(cGetDouble(getNativeHandle(), i));
					value = dValue;
				}
					break;

				// Decimal columns are read as doubles, the same way as CCLDTYPEDOUBLE.
				case QFWTypes.CCLDTYPEDECIMAL: {
					DoubleValue dValue = DataValueFactory.createDoubleValue();
					dValue.set(cGetDouble(getNativeHandle(), i));
					value = dValue;
				}
					break;

				case QFWTypes.CCLDTYPEINT64: {
					int scale = cGetColumnScale(getNativeHandle(), i);
					LongType longType = DataTypeFactory.getLongType(scale);
					LongValue longValue = DataValueFactory.createLongValue(longType);
					longValue.set(cGetLong(getNativeHandle(), i));
					value = longValue;
				}
					break;

				// Any other type is read as text and also added to the query's string store.
				default:
					// we return the value directly
					value = cGetString(getNativeHandle(), i);
					getResult().getQuery().addString((String) value);
				}
			} else if (state > 0) {

				value = getResult().getQuery().getString(state);

			}

			// With asStrings, typed values become their toString() text with every comma removed,
			// so "1,234" becomes "1234". Strings and nulls pass through unchanged.
			if (asStrings) {
				if (value != null) {
					if (!(value instanceof String)) {
						value = value.toString();
						// substitute out any commas
						HashMap<String, String> toSub = new HashMap<String, String>();
						toSub.put(COMMA, "");
						value = StringSubstitutionEngine.substitute((String) value, toSub);
					}
				}

			}
			row[i] = value;
		}
	}

	/**
	 * Reads column 0 of the current row as one cell. Unlike getResultRow, it asks the native side
	 * for the type on each call instead of using cached metadata. Every integer width up to 32
	 * bits becomes an IntegerValue.
	 */
	public IValue getResultCell() {

		// check for missing values
		int state = cGetColumnState(getNativeHandle(), 0);
		Value cellValue = null;
		if (state == 0) {

			int cellDataType = cGetColumnDataType(getNativeHandle(), 0);

			switch (cellDataType) {
			case QFWTypes.CCLDTYPEINT8:
			case QFWTypes.CCLDTYPEUINT8:
			case QFWTypes.CCLDTYPEINT16:
			case QFWTypes.CCLDTYPEUINT16:
			case QFWTypes.CCLDTYPEINT32:
			case QFWTypes.CCLDTYPEUINT32: {
				int scale = cGetColumnScale(getNativeHandle(), 0);
				IntegerType intType = DataTypeFactory.getIntegerType(scale);
				IntegerValue iv = DataValueFactory.createIntegerValue(intType);
				iv.set(cGetInt(getNativeHandle(), 0));

				cellValue = iv;
			}
				break;

			case QFWTypes.CCLDTYPEINT64: {
				int scale = cGetColumnScale(getNativeHandle(), 0);
				LongType longType = DataTypeFactory.getLongType(scale);

				LongValue l = DataValueFactory.createLongValue(longType);
				l.set(cGetLong(getNativeHandle(), 0));

				cellValue = l;
			}
				break;

			case QFWTypes.CCLDTYPEFLOAT: {
				FloatValue f = DataValueFactory.createFloatValue();
				f.set(cGetFloat(getNativeHandle(), 0));

				cellValue = f;
			}
				break;
			case QFWTypes.CCLDTYPEDOUBLE:
			case QFWTypes.CCLDTYPEDECIMAL: {
				DoubleValue d = DataValueFactory.createDoubleValue();
				d.set(cGetDouble(getNativeHandle(), 0));

				cellValue = d;
			}
				break;

			case QFWTypes.CCLDTYPEVARIANT: {
				// The variant is released right after handleVariantValue has read its value
				// through the variant's getters.
				QFVariant variant = new QFVariant(this, cGetVariant(getNativeHandle(), 0), getErrorLocale());
				cellValue = handleVariantValue(variant);
				variant.release();
			}
				break;

			default: {
				StringValue vc = DataValueFactory.createStringValue();
				String value = cGetString(getNativeHandle(), 0);
				vc.set(value);
				cellValue = vc;

				getResult().getQuery().addString(value);
			}
			}
		} else if (state > 0) {
			StringValue vc = DataValueFactory.createStringValue();
			vc.set(getResult().getQuery().getString(state));
			cellValue = vc;
		} else if (state < 0) {
			// Missing states arrive negated, so the sign is flipped before matching ValueState
			// codes. NULL returns null, and any other state returns a DoubleValue holding just
			// that state, skipping the format and calc steps below.
			int cclState = state * -1;

			if (cclState == ValueState.NULL.getCCLDBState()) {
				return null;
			}

			DoubleValue dv = DataValueFactory.createDoubleValue();
			dv.setState(ValueState.getValueStateFromCCLState(cclState));
			return dv;
		}

		// Only values read above get a format id and the calc check. A cell whose model id is the
		// calc flag becomes CALC only while its state is still OK.
		if (cellValue != null) {
			assignCellFormatId(cellValue);

			if (cellValue.isOK()) {
				if(getColumnQueryItemModelID(0).equals(CELL_STATE_CALC_FLAG)){
					cellValue.setState(ValueState.CALC);
				}
			}
		}
		
		return cellValue;
	}

	/**
	 * Sets the cell's format id, keyed by column 0's native format-id string. On the first miss it
	 * registers a format built from column 0's currency code, format and unit of measure, then
	 * caches it for this iterator. With no FormatService, nothing is cached or assigned.
	 */
	private void assignCellFormatId(Value cellValue) {
		// handle formatID
		String formatIDStr = cGetColumnFormatID(getNativeHandle(), 0);
		FormatId formatID = cellFormatInfoMap.get(formatIDStr);

		if (formatID == null) {
			FormatService service = FormatService.getInstance();
			if (service != null) {
				QFWResultFormatInfo formatInfo = new QFWResultFormatInfo(getColumnCurrencyCode(0), getFormat(0),
						getColumnUnitOfMeasure(0));

				formatID = service.registerQFWResultFormat(formatInfo, null);

				cellFormatInfoMap.put(formatIDStr, formatID);
			}
		}

		if (formatID != null) {
			cellValue.setFormatId(formatID);
		}
	}

	/**
	 * Converts a variant by its own datatype, following getResultCell's mapping but creating
	 * values without a scale-bearing type.
	 */
	private Value handleVariantValue(QFVariant variant) {
		Value cellValue = null;
		int dataType = variant.getDataType();
		switch (dataType) {
		case QFWTypes.CCLDTYPEINT8:
		case QFWTypes.CCLDTYPEUINT8:
		case QFWTypes.CCLDTYPEINT16:
		case QFWTypes.CCLDTYPEUINT16:
		case QFWTypes.CCLDTYPEINT32:
		case QFWTypes.CCLDTYPEUINT32: {
			IntegerValue iv = DataValueFactory.createIntegerValue();
			iv.set(variant.getInt());
			cellValue = iv;
		}
			break;

		case QFWTypes.CCLDTYPEINT64: {
			LongValue l = DataValueFactory.createLongValue();
			l.set(variant.getLong());

			cellValue = l;
		}
			break;

		case QFWTypes.CCLDTYPEFLOAT: {
			FloatValue f = DataValueFactory.createFloatValue();
			f.set(variant.getFloat());

			cellValue = f;
		}
			break;

		case QFWTypes.CCLDTYPEDOUBLE:
		case QFWTypes.CCLDTYPEDECIMAL: {
			DoubleValue d = DataValueFactory.createDoubleValue();
			d.set(variant.getDouble());

			cellValue = d;
		}
			break;

		default: {
			StringValue vc = DataValueFactory.createStringValue();
			String value = variant.getString();
			vc.set(value);
			cellValue = vc;
		}
		}
		return cellValue;
	}

	/**
	 * This accessor and the ones below it read column metadata straight from the native iterator
	 * on every call, with no caching.
	 */
	public String getFormat(int columnIndex) {
		return cGetColumnFormat(getNativeHandle(), columnIndex);
	}

	public String getFormatID(int columnIndex) {
		return cGetColumnFormatID(getNativeHandle(), columnIndex);
	}

	public String getColumnCurrencyCode(int columnIndex) {
		return cGetColumnCurrencyCode(getNativeHandle(), columnIndex);
	}

	public String getColumnUnitOfMeasure(int columnIndex) {
		return cGetColumnUnitOfMeasure(getNativeHandle(), columnIndex);
	}

	public String getColumnQueryItemModelID(int columnIndex) {
		return cGetColumnQueryItemModelID(getNativeHandle(), columnIndex);
	}

	/**
	 * Coordinate of the current cell along the given edge, read live from the native side.
	 */
	public int getCellCoordinate(int edge) {

		return cGetCurrentCellCoordinate(getNativeHandle(), edge);

	}

	public int getDetailRowNumber() {

		return cGetCurrentEdgeDetailRowNumber(getNativeHandle());

	}

	public int getRowsetId() {

		return cGetCurrentEdgeOrdinalRowsetID(getNativeHandle());

	}

	/**
	 * Drains the iterator from its current position into a list. Entry 0 holds the column names
	 * from rowset 0, and each following entry is one row read as rowset 0 with typed values rather
	 * than strings.
	 */
	public ArrayList<Object[]> toArrayList() {

		ArrayList<Object[]> result = null;
		result = new ArrayList<Object[]>();

		fixupTypeArrays();
		int numCols = getNumberOfColumns();
		String[] headers = new String[numCols];
		// Headers are as wide as the widest rowset; slots beyond rowset 0's columns stay null.
		for (int i = 0; i < numCols && i < columnName[0].length; i++) {
			headers[i] = columnName[0][i];
		}
		result.add(headers);

		// add all rows to arraylist
		int rowCount = 0;
		while (next()) {
			// Each row array has numCols slots, but getResultRow fills only rowset 0's columns.
			Object[] row = new Object[numCols];
			getResultRow(row, 0, false);
			result.add(row);
			rowCount++;
		}
		return result;
	}

	// native methods

	private native int cNext(long iteratorHandle) throws QFWException;

	private native int cGoto(long iteratorHandle, int to) throws QFWException;

	// get the values into the column
	private native byte cGetByte(long iteratorHandle, int columnID) throws QFWException;

	private native short cGetShort(long iteratorHandle, int columnID) throws QFWException;

	private native int cGetInt(long iteratorHandle, int columnID) throws QFWException;

	private native long cGetLong(long iteratorHandle, int columnID) throws QFWException;

	private native float cGetFloat(long iteratorHandle, int columnID) throws QFWException;

	private native double cGetDouble(long iteratorHandle, int columnID) throws QFWException;

	private native String cGetString(long iteratorHandle, int columnID) throws QFWException;

	private native long cGetVariant(long iteratorHandle, int columnID) throws QFWException;

	private native int cGetByteArraySize(long iteratorHandle, int columnID) throws QFWException;

	private native int cGetByteArray(long iteratorHandle, int columnID, byte[] buf) throws QFWException;

	// get the state information for each column
	private native int cGetColumnState(long iteratorHandle, int columnID) throws QFWException;

	private native int cGetColumnDataType(long iteratorHandle, int columnID) throws QFWException;

	private native int cGetColumnPrecision(long iteratorHandle, int columnID) throws QFWException;

	private native int cGetColumnScale(long iteratorHandle, int columnID) throws QFWException;

	private native int cGetCurrentCellCoordinate(long iteratorHandle, int slicerIndex) throws QFWException;

	private native int cGetCurrentEdgeRowRowsetId(long iteratorHandle) throws QFWException;

	private native int cGetCurrentEdgeDetailRowNumber(long iteratorHandle) throws QFWException;

	private native int cGetCurrentEdgeOrdinalRowsetID(long iteratorHandle) throws QFWException;

	private native int cGetCurrentEdgeOrdinalRowNumber(long iteratorHandle) throws QFWException;

	private native int cGetCurrentEdgeAncestorOrdinalRowsetID(long iteratorHandle) throws QFWException;

	private native int cGetCurrentEdgeAncestorOrdinalRowNumber(long iteratorHandle) throws QFWException;

	private native int cGetCurrentEdgeCellCoordinate(long iteratorHandle) throws QFWException;

	// Norbevia-specific
	private native String cGetColumnCurrencyCode(long iteratorHandle, int columnID) throws QFWException;

	private native String cGetColumnFormat(long iteratorHandle, int columnID) throws QFWException;

	private native String cGetColumnFormatID(long iteratorHandle, int columnID) throws QFWException;

	private native String cGetColumnUnitOfMeasure(long iteratorHandle, int columnID) throws QFWException;

	private native String cGetColumnQueryItemModelID(long iteratorHandle, int columnID) throws QFWException;
}
