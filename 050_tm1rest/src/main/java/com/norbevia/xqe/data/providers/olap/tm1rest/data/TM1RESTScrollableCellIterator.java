/*
 * Walks a TM1 REST cellset forward and returns only cells that hold a value, fetching the cells
 * from the server in chunks of 65536 as needed. The constructor loads chunk 0, which also sets the
 * total cell count. moveToNext scans ahead past Null cells and empty strings, and readCell turns
 * the JSON cell at sourceOrdinal into a typed, formatted value. Three ordinals track position:
 * sourceOrdinal is the scan point, cellsetOrdinal is the next cell found, and logicalOrdinal is
 * the cell last returned. mCellNumber doubles as the end marker, and moving backward is not
 * supported.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.data;

import com.norbevia.xqe.data.providers.ProviderCellBase;
import com.norbevia.xqe.data.providers.ProviderScrollableCellIteratorBase;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonArray;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonObject;
import com.norbevia.xqe.data.providers.olap.tm1rest.restclient.ODataUriBuilder;
import com.norbevia.xqe.data.providers.olap.tm1rest.restclient.RESTClient;
import com.norbevia.xqe.data.providers.olap.tm1rest.utils.RESTUriBuilder;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.runtree.XDataContext;

public class TM1RESTScrollableCellIterator extends ProviderScrollableCellIteratorBase {
	/**
	 * Cached result of the last nextImpl or current call, cleared whenever the position changes.
	 */
	private ICell	  currentCell		    = null;
	/**
	 * Ordinal of the cell found by the last look-ahead; it runs ahead of logicalOrdinal after
	 * hasNext and equals mCellNumber once the end is reached.
	 */
	private long	  cellsetOrdinal	    = -1;
	private long	  logicalOrdinal	    = -1;
	private long	  sourceOrdinal		    = -1;
	private final String      mCellSetId;
	private long      mCellNumber;
	private IJsonArray mJsonCellChunk;
	/**
	 * Ordinal of the chunk now held in mJsonCellChunk; it starts at 0 to match the chunk the
	 * constructor loads.
	 */
	private long      mChunkOrdinal		    = 0;
	/**
	 * chunkSize, chunkIndexMask and chunkOrdinalShift must stay in step: size is 1 << shift and
	 * mask is size - 1, so ordinal 70000 lies in chunk 70000 >> 16 = 1 at index 70000 & 0xFFFF =
	 * 4464.
	 */
	private static int	  chunkSize			    = 65536;			// number of cells fetched per chunk
	private static int	  chunkIndexMask		   = 0xFFFF;
	private static int	  chunkOrdinalShift		   = 16;
	private final RESTClient mRestClient;
	private final ExecutionEnvironment mExecutionEnvironment;

	public TM1RESTScrollableCellIterator(TM1RESTCubeResultSet rs, String cellSetId, XDataContext xDataContext, Integer nodeId,
			RESTClient restClient) {
		super(rs, xDataContext, nodeId);
		mCellSetId = cellSetId;
		mRestClient = restClient;
		if ((xDataContext.getEnvironment() != null)
				&& (xDataContext.getEnvironment() instanceof ExecutionEnvironment)) {
			mExecutionEnvironment =
					(ExecutionEnvironment) xDataContext.getEnvironment();
		} else {
			mExecutionEnvironment = null;
		}
		// Loads the first chunk up front so mCellNumber is known before hasNext or nextImpl
		// compare against it.
		mJsonCellChunk = this.getCellChunk(0);
	}

	public ICell nextImpl() {
		currentCell = null;
		// An earlier look-ahead already reached the end marker.
		if (cellsetOrdinal == mCellNumber) {
			updateOrdinals(mCellNumber);
			return null;
		}
		// Equal ordinals mean no look-ahead is pending, so scan forward now; otherwise hasNext has
		// already left sourceOrdinal on the next cell.
		if ((cellsetOrdinal == logicalOrdinal) && (!moveToNext())) {
			updateOrdinals(mCellNumber);
			return null;
		}
		currentCell = readCell();
		// Puts all three ordinals on the returned cell so the next hasNext scans on from here.
		updateOrdinals(currentCell.getOrdinal());
		return currentCell;
	}
	/**
	 * Get the current cell
	 */
	public ICell current() {
		// if the current cell is cached
		if (currentCell != null) {
			return currentCell;
		}
		// we should only be able to get here if a call was made to reset() or absolute()
		if ((logicalOrdinal == -1) || (logicalOrdinal >= mCellNumber) || (cellsetOrdinal > logicalOrdinal)) {
			return null;
		}
		currentCell = readCell();
		return currentCell;
	}

	public boolean hasPrevious() {
		throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
				"com.norbevia.xqe.data.providers.olap.tm1.data.TM1ScrollableCellIterator.hasPrevious()");
	}

	public ICell previous() {
		throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
				"com.norbevia.xqe.data.providers.olap.tm1.data.TM1ScrollableCellIterator.previous()");
	}

	public boolean reset() {
		sourceOrdinal = -1;
		updateOrdinals(sourceOrdinal);
		currentCell = null;
		return true;
	}

	public boolean hasNext() {
		// After construction or reset every ordinal is -1, so the first scan starts at ordinal 0.
		if ((logicalOrdinal == -1) && (cellsetOrdinal == -1)) {
			return moveToNext();
		}
		if (cellsetOrdinal == mCellNumber) {
			return false;
		}
		// A look-ahead already found a cell that nextImpl has not returned, and scanning again
		// would skip it.
		if (cellsetOrdinal > logicalOrdinal) {
			return true;
		}
		return moveToNext();
	}

	public void releaseImpl() {
		return;
	}

	public long getIndex() {
		return logicalOrdinal;
	}

	private void updateOrdinals(long ordinal) {
		cellsetOrdinal = ordinal;
		logicalOrdinal = ordinal;
		sourceOrdinal = ordinal;
	}

	private boolean moveToNext() {
		boolean hasNext = false;

		// Each pass advances one ordinal; the inner loop skips Null cells and the continue skips
		// Data cells holding an empty string, the same cells readCell would return as null.
		while (!hasNext && sourceOrdinal < mCellNumber) {
			sourceOrdinal++;
			if (sourceOrdinal >= mCellNumber) {
				// Running off the end sets the marker that nextImpl and hasNext test.
				cellsetOrdinal = mCellNumber;
				return false;
			}
			long chunkOrdinal = sourceOrdinal >> chunkOrdinalShift;
			// Crossing a chunk boundary fetches the chunk that holds the new ordinal, replacing
			// the one held.
			if (chunkOrdinal != mChunkOrdinal) {
				mJsonCellChunk = getCellChunk(chunkOrdinal);
			}
			long index = sourceOrdinal&chunkIndexMask;
			IJsonObject jsonCell = (IJsonObject)mJsonCellChunk.get((int)index);
			TM1RESTCellIterator.CellStatus status = TM1RESTCellIterator.CellStatus.strToCellStatus(jsonCell.getStringValue("Status"));
			while (status.equals(TM1RESTCellIterator.CellStatus.Null)) {
				sourceOrdinal++;
				if (sourceOrdinal >= mCellNumber) {
					cellsetOrdinal = mCellNumber;
					return false;
				}
				chunkOrdinal = sourceOrdinal >> chunkOrdinalShift;
				if (chunkOrdinal != mChunkOrdinal) {
					mJsonCellChunk = getCellChunk(chunkOrdinal);
				}
				index = sourceOrdinal&chunkIndexMask;
				jsonCell =  (IJsonObject)mJsonCellChunk.get((int)index);
				status = TM1RESTCellIterator.CellStatus.strToCellStatus(jsonCell.getStringValue("Status"));
			}
			if(status == TM1RESTCellIterator.CellStatus.Data){
				Object tm1Value = jsonCell.getObject("Value");
				if(tm1Value instanceof String && ((String)tm1Value).isEmpty()){
					continue;
				}
			}
			hasNext = true;
			// Only cellsetOrdinal moves; logicalOrdinal stays on the last returned cell, which is
			// how a pending look-ahead is recognised.
			cellsetOrdinal = sourceOrdinal;
			break;
		}
		return hasNext;
	}

	private ICell readCell() {
		// Refetches the chunk when sourceOrdinal was moved by absolute into a different chunk.
		long chunkOrdinal = sourceOrdinal >> chunkOrdinalShift;
		if (chunkOrdinal != mChunkOrdinal) {
			mJsonCellChunk = getCellChunk(chunkOrdinal);
		}
		long index = sourceOrdinal&chunkIndexMask;
		IJsonObject jsonCell = (IJsonObject)mJsonCellChunk.get((int)index);
		TM1RESTCellIterator.CellStatus status = TM1RESTCellIterator.CellStatus.strToCellStatus(jsonCell.getStringValue("Status"));
		FormatId formatId = FormatId.INVALID_FORMAT_FID;
		TMRFormatInfo info ;
		String formatString = jsonCell.getStringValue("FormatString");
		Boolean ruleDerived = jsonCell.getBooleanValue("RuleDerived");
		IValue value = null;
		FormatService service = FormatService.getInstance();
		// Registers the cell's format string to get a format id whose type name decides how a
		// Double is read; with no service the id stays invalid.
		if (null != service) {
			info = new TMRFormatInfo(formatString);
			formatId =
					service.registerTMRCellFormat(info, getFormatLocale());
		}
		Object tm1Value = jsonCell.getObject("Value");
		if (status == TM1RESTCellIterator.CellStatus.Data) {
			if (tm1Value instanceof Boolean) {
				value = DataValueFactory.createBooleanValue();
				((Value) value).set(tm1Value);
			} else if (tm1Value instanceof Double) {

				String formatTypeName = null;
				if (null != service) {
					formatTypeName = service.getFormatTypeName(formatId);
				}
				// A Double under a date or time format becomes an integer rather than a serial
				// number, so a time serial of 0.75 becomes 180000.
				if ((formatId != null)
						&& (formatTypeName != null)
						&& (formatTypeName.compareTo("dateFormat") == 0)) {
					int date = TMRCellFormatParser.convertTM1DateTimeToNumericDate(getFormatLocale(),(Double)tm1Value);
					value = DataValueFactory.createIntegerValue(date);
				} else if (formatId != null
						&& (formatTypeName != null)
						&& (formatTypeName.compareTo("timeFormat") == 0)) {
					int time = TMRCellFormatParser.convertTM1DateTimeToNumericTime((Double)tm1Value);
					value = DataValueFactory.createIntegerValue(time);
				} else {
					value = DataValueFactory.createDoubleValue();
					((Value) value).set(tm1Value);
				}
			} else if (tm1Value instanceof Long || tm1Value instanceof Integer) {
				value = DataValueFactory.createLongValue();
				((Value) value).set(tm1Value);
			} else if (tm1Value instanceof String) {
				// Empty strings yield no cell, consistent with moveToNext skipping them.
				if(((String)tm1Value).isEmpty()){
					return null;
				}
				value = DataValueFactory.createStringValue();
				((Value) value).set(tm1Value );
			} else {
				// Any other Data value type yields an error-state string value.
				value = DataValueFactory.createStringValue();
				((Value)value).setState(ValueState.ERROR);
			}
		} else if (status == TM1RESTCellIterator.CellStatus.Null) {
			return null;
		} else {
			// Any status other than Data or Null also yields an error value.
			value = DataValueFactory.createStringValue();
			((Value) value).setState(ValueState.ERROR);
		}
		((Value)value).setFormatId(formatId);
		ICell nextCell = new ProviderCellBase(sourceOrdinal, value);
		// Rule-derived values are marked CALC only when isOK holds, so error states are kept.
		if (ruleDerived && ((Value)value).isOK()) {
			((Value)value).setState(ValueState.CALC);
		}
		return nextCell;
	}

	public boolean absolute(long index) {

		if (index == -1) {
			return reset();
		}
		// Only ordinals 0 to mCellNumber - 1 are accepted; with 100 cells, absolute(100) returns
		// false and leaves the position unchanged.
		if (mCellNumber - 1 < index) {
			return false;
		}
		// Leaves no look-ahead pending, so current reads this cell directly and nextImpl scans on
		// from it.
		updateOrdinals(index);
		currentCell = null;
		return true;
	}
	/**
	 * Requests the cells starting at chunkOrdinal * chunkSize, such as offset 131072 for chunk 2,
	 * and records the chunk ordinal and the server's total count as side effects.
	 */
	private IJsonArray getCellChunk(long chunkOrdinal) {
		mChunkOrdinal = chunkOrdinal;
		ODataUriBuilder uriBuilder = mRestClient.getUriBuilder();
		String cellSetChunkUri = RESTUriBuilder.getCellSetChunkUri(
				mCellSetId, chunkOrdinal * chunkSize, chunkSize, uriBuilder);
		IJsonObject jsonTupleChunk = mRestClient
				.getJsonResource(cellSetChunkUri, mExecutionEnvironment);
		IJsonArray jsonTupleArray = jsonTupleChunk.getArray("value");
		mCellNumber = jsonTupleChunk.getLongValue("@odata.count");
		return jsonTupleArray;
	}

}
