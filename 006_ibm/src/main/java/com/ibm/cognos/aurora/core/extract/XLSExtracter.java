package com.ibm.cognos.aurora.core.extract;

import com.ibm.cognos.aurora.api.importer.ImportException;
import com.ibm.cognos.aurora.api.model.datatype.DataTypes;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.ValueFactory;
import com.ibm.cognos.aurora.api.model.value.decor.ValueDecorations;
import com.ibm.icu.util.Currency;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.eventusermodel.HSSFEventFactory;
import org.apache.poi.hssf.eventusermodel.HSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFRequest;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.BoundSheetRecord;
import org.apache.poi.hssf.record.CellRecord;
import org.apache.poi.hssf.record.ExtendedFormatRecord;
import org.apache.poi.hssf.record.FormatRecord;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.SSTRecord;
import org.apache.poi.hssf.record.StringRecord;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * A tabular extracter for Excel 97 workbooks (.xls), read with the HSSF event model.
 */
public class XLSExtracter extends TabularExtracter {

	private final File mLocalDataFile;
	private Map<Integer, String> mFormatIdToString = new HashMap<Integer, String>();

	public XLSExtracter(String filename) {
		mLocalDataFile = new File(filename);
		cacheBuiltinFormats();
	}

	public XLSExtracter(File localDataFile) {
		mLocalDataFile = localDataFile;
		cacheBuiltinFormats();
	}

	private void cacheBuiltinFormats() {
		int fid;
		// Pre-fills built-in format ids; FormatRecords read from the workbook later overwrite or
		// add ids in the same map.
		for (fid = 0; fid < HSSFDataFormat.getNumberOfBuiltinBuiltinFormats(); fid++) {
			String formatStr = HSSFDataFormat.getBuiltinFormat((short) fid);
			mFormatIdToString.put(fid, formatStr);
		}
	}

	@Override
	public void extractDatasets(ExtractionContext context) {
		context.setDataSourceType("Excel97File");
		Listener listener = new Listener(context);
		FileInputStream fis = null;
		try {

			fis = new FileInputStream(mLocalDataFile);
			POIFSFileSystem poifs = new POIFSFileSystem(fis);

			InputStream din = poifs.createDocumentInputStream("Workbook");

			try {
				// construct out HSSFRequest object
				HSSFRequest req = new HSSFRequest();

				// listen for ALL records with our listener
				req.addListenerForAllRecords(listener);

				// create our event factory
				HSSFEventFactory factory = new HSSFEventFactory();

				// process our events based on the document input stream
				factory.processEvents(req, din);

			} finally {
				din.close();
			}

		} catch (IOException ex) {
			throw new ImportException(ex);
		} finally {

			// Runs even when parsing fails, so any buffered row is flushed and the open appender
			// is closed.
			listener.endOfData();

			if (null != fis) {
				try {
					fis.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}

		}

	}

	@Override
	// n/a
	public void close() {
	}

	private final class Listener implements HSSFListener {

		private final ExtractionContext mContext;
		private TabularDataset mCurrentDataset;
		private TabularDatasetAppender mCurrentAppender;
		private IValue[] mCurrentRow;
		private boolean mRowDataRead = false;

		private final List<String> mSheetNames = new ArrayList<String>();
		private int mSheetRefIdx = 0;

		private SSTRecord mStringPool;
		private int mLastRowIdx = -1;
		private int mLastSID;
		private FormulaRecord mStringFormulaRecord;
		private int mColumnCount = 0;
		private Map<Integer, Integer> mXFormatIdToFormatId = new HashMap<Integer, Integer>();
		private short mXFormatRecCount = 0;
		private XLSExtracterCommon mHelper;

		Listener(ExtractionContext context) {
			mHelper = new XLSExtracterCommon();
			mContext = context;
		}

		@Override
		public void processRecord(Record record) {

			switch (record.getSid()) {
			case BoundSheetRecord.sid:

				BoundSheetRecord bsr = (BoundSheetRecord) record;
				mSheetNames.add(bsr.getSheetname());
				// record the WorkSheet name as a data set name
				mContext.createDataset(bsr.getSheetname(), "WorkSheet");
				break;

			case ExtendedFormatRecord.sid: // extended Format info;

				ExtendedFormatRecord xformrec = (ExtendedFormatRecord) record;
				// we put in a map so that we can then convert from
				// XFormatRecordId to FormatRecordId (getXFindex() to getFormatIndex())
				int xformId = mXFormatRecCount++;
				// ExtendedFormatRecords carry no index, so their position in the stream is their
				// XF id: the first is 0, the next 1, and so on. Cells refer to them through
				// getXFIndex.
				mXFormatIdToFormatId.put(xformId, (int) xformrec.getFormatIndex());
				break;

			case FormatRecord.sid: // Format information

				FormatRecord formrec = (FormatRecord) record;
				// save to map so that any referencing cell can get the right format
				mFormatIdToString.put(formrec.getIndexCode(), formrec.getFormatString());
				break;

			case SSTRecord.sid: // String table

				mStringPool = (SSTRecord) record;
				break;

			case BOFRecord.sid: // Begin of file
				// A new "Sheet" starts with a BOF record, which is worksheet
				// subtype == 0x10
				BOFRecord bof = (BOFRecord) record;
				// Sheets pair with BoundSheetRecord names by order: the n-th worksheet BOF takes
				// the n-th name. The workbook-level BOF is not a worksheet, so it is skipped.
				if (bof.getType() == bof.TYPE_WORKSHEET) {
					// first copy any residual content in the pipeline
					if (null != mCurrentRow && mRowDataRead) {
						if (null == mCurrentAppender) {
							mCurrentAppender = mCurrentDataset.openAppender();
						}
						mCurrentAppender.appendRow(mCurrentRow);
					}
					if (null != mCurrentAppender) {
						mCurrentAppender.close();
						mCurrentAppender = null;
					}
					// then switch to the dataset of the new worksheet
					mCurrentDataset = mContext.getDataset(mSheetNames.get(mSheetRefIdx));

					// reset datastructure for the new worksheet
					mColumnCount = 0;
					mCurrentRow = null;
					// reset data read flag
					mRowDataRead = false;
					// set position to read for next warkosheet name
					mSheetRefIdx++;
					// reset worksheet tracking data
					mLastRowIdx = -1;
					mHelper.clearNames();
				}
				break;

			case NumberRecord.sid: // Number cell record
				NumberRecord numrec = (NumberRecord) record;
				double numValue = numrec.getValue();

				// the number can either be a date or not, just pass the number and exract the value later if needed
				if (numrec.getRow() == 0) {
					// it's a column title
					addDataItem(numrec.getColumn(), Long.toString((long) numValue));
				} else {
					addRowIfRequired(numrec);
					IValue value = makeValue(numValue, numrec);
					recordDataPoint(numrec.getColumn(), value);
				}

				break;

			case FormulaRecord.sid: // Numeric Formula
				FormulaRecord frec = (FormulaRecord) record;
				double formValue = frec.getValue();

				// the number can either be a date or not, just pass the number and exract the value later if needed
				if (frec.getRow() == 0) {
					// it's a column title
					addDataItem(frec.getColumn(), Double.toString(formValue));
				} else {
					// A formula with a string result stores the text in the following
					// StringRecord, so the record is kept until then.
					if (frec.hasCachedResultString()) {
						// processing value string in next sub-record
						mStringFormulaRecord = frec;
					} else {
						// a real number value
						addRowIfRequired(frec);
						IValue value = makeValue(formValue, frec);
						recordDataPoint(frec.getColumn(), value);
					}
				}
				break;

			case StringRecord.sid:// String within Formula
				// A StringRecord is used only directly after a formula; otherwise there is no
				// formula to attach it to.
				if (mLastSID == FormulaRecord.sid) {

					StringRecord srec = (StringRecord) record;
					String vFormula = srec.getString();

					addRowIfRequired(mStringFormulaRecord);

					// check for null values
					if (mContext.isNullValue(vFormula)) {
						recordDataPoint(mStringFormulaRecord.getColumn(), ValueFactory.createString(null));
					} else {
						recordDataPoint(mStringFormulaRecord.getColumn(), ValueFactory.createString(vFormula));
					}

				}
				break;

			case LabelSSTRecord.sid:// String cell
				LabelSSTRecord lrec = (LabelSSTRecord) record;
				String columnValue = mStringPool.getString(lrec.getSSTIndex()).getString();

				//
				// Remove problems from the string
				//
				columnValue = ExtractionContext.sanitizeDataText(columnValue);

				if (lrec.getRow() == 0) {
					// is column title
					addDataItem(lrec.getColumn(), columnValue);
				} else {
					// if there is less title than columns drop the data
					if (lrec.getColumn() < mColumnCount) {
						addRowIfRequired(lrec);
						// check for null values
						if (mContext.isNullValue(columnValue)) {
							recordDataPoint(lrec.getColumn(), ValueFactory.createString(null));
						} else {
							recordDataPoint(lrec.getColumn(), ValueFactory.createString(columnValue));
						}
					}
				}
				break;
			}
			// save the record to know where we came from
			mLastSID = record.getSid();
		}

		private IValue makeValue(double dValue, CellRecord record) {
			TabularDataset.ColumnInfo colInfo = mCurrentDataset.getColumn(record.getColumn());
			Integer formId = mXFormatIdToFormatId.get((int) record.getXFIndex());
			String formStr = mFormatIdToString.get(formId);
			// its a date value and the formatting is a date;
			boolean isValidDate = HSSFDateUtil.isValidExcelDate(dValue);
			boolean hasDate = isValidDate && XLSExtracterCommon.hasDateFormatting(formStr);
			boolean hasTime = isValidDate && XLSExtracterCommon.hasTimeFormatting(formStr);

			IValue converted = null;

			if (hasDate) {
				if (hasTime) {
					converted = ValueFactory.createTimestamp(HSSFDateUtil.getJavaDate(dValue));
				} else {
					converted = ValueFactory.createDate(HSSFDateUtil.getJavaDate(dValue));
				}
			} else if (hasTime) {
				converted = ValueFactory.createTime(HSSFDateUtil.getJavaDate(dValue));
			} else // only number
			if (XLSExtracterCommon.hasCurrencyFormatting(formStr)) {
				BigDecimal bd = BigDecimal.valueOf(dValue);
				// extend precision by 4 and ignore the remaining decimals to show additional in zoom-in
				int wholeDigits = bd.precision() - bd.scale();
				int newPrecision = wholeDigits + 4;
				converted = ValueFactory.createDecimal(newPrecision > 0
					? bd.round(new MathContext(newPrecision))
					: bd.setScale(4, RoundingMode.HALF_UP));
				// now add the currency decoration w/ it's name
				// there can be mostly 1 but potentially more in Excel
				for (Currency curr : XLSExtracterCommon.extractCurrenciesFromFormat(formStr, mContext.getLocale())) {
					colInfo.addValueDecoration(ValueDecorations.getCurrencyDecoration(curr));
				}
			} else {
				if (XLSExtracterCommon.hasDecimalPortion(dValue)) {
					converted = ValueFactory.createDouble(dValue);
				} else {
					converted = ValueFactory.createLong((long) dValue);
				}
				if (XLSExtracterCommon.hasPercentFormatting(formStr)) {
					colInfo.addValueDecoration(ValueDecorations.getPercentDecoration('%'));
				}
			}

			// if it's a number type and has ordering format and not a date, then decorate column
			if (converted.getType().isNumeric() && XLSExtracterCommon.hasThousandsGroupedFormatting(formStr)) {
				colInfo.addValueDecoration(ValueDecorations.geThousandsSeparatorDecoration(','));
			}

			return converted;
		}

		// add the data set column item
		private void addDataItem(int columnIdx, String heading) {
			// index of the first data column; missing leading headings are filled with generated names
			int firstColIdx = 0;
			String uniqueHeading = null;

			// Missing headings to the left of this column get generated unique names, so column
			// indexes stay aligned with cell indexes.
			for (int i = mColumnCount; i < (columnIdx - firstColIdx); i++) {
				uniqueHeading = mHelper.makeNameUnique("Column");
				mCurrentDataset.addColumn(uniqueHeading, DataTypes.getUnknownType());
				mColumnCount++;
			}

			// now add the real column
			heading = ExtractionContext.sanitizeLabelText(heading);
			uniqueHeading = mHelper.makeNameUnique(heading);
			mCurrentDataset.addColumn(uniqueHeading, DataTypes.getUnknownType());
			mColumnCount++;
		}

		// add rows as needed if the rownumber skips
		private void addRowIfRequired(CellRecord rec) {
			if (null == mCurrentRow) {
				// The row width is fixed at the column count when the first data row starts, so
				// headings must all precede data.
				mCurrentRow = new IValue[mColumnCount];
				mLastRowIdx = rec.getRow();
			}

			// A jump of n rows writes the pending row, then n-1 empty rows. Example: data at row 2
			// and then at row 5 writes row 2 plus two empty rows.
			int rowsSkipped = rec.getRow() - mLastRowIdx;

			if (rowsSkipped > 0) {
				// first copy any residual content in the pipeline
				if (mRowDataRead) {
					if (null == mCurrentAppender) {
						mCurrentAppender = mCurrentDataset.openAppender();
					}
					mCurrentAppender.appendRow(mCurrentRow);

					// do this to reuse the row but really deplete it existing data
					for (int i = 0; i < mCurrentRow.length; i++) {
						mCurrentRow[i] = null;
					}

					mRowDataRead = false;
					rowsSkipped--;
				}

				// and now copy any requires rows in between as empty
				while (rowsSkipped > 0) {
					if (null == mCurrentAppender) {
						mCurrentAppender = mCurrentDataset.openAppender();
					}
					mCurrentAppender.appendRow(mCurrentRow);

					// do this to reuse the row but really deplete it existing data
					for (int i = 0; i < mCurrentRow.length; i++) {
						mCurrentRow[i] = null;
					}

					rowsSkipped--;
				}

				mLastRowIdx = rec.getRow();
			}
		}

		private void recordDataPoint(short colIdx, IValue dataValue) {
			// A cell beyond the row width means the data is wider than the heading row, so it is
			// rejected.
			if (colIdx >= (mCurrentRow.length)) {
				throw new ImportException("The data format currently supported is limited to a "
						+ "single table per sheet, and the column heading must appear on the first row. "
						+ "Please check you dataset!");
			} else {
				mCurrentRow[colIdx] = dataValue;
			}
			mRowDataRead = true;
		}

		/**
		 * Clears the row and appender even if writing fails, so a second call does nothing.
		 */
		public void endOfData() {
			try {
				if (mRowDataRead) {
					if (null == mCurrentAppender) {
						mCurrentAppender = mCurrentDataset.openAppender();
					}
					mCurrentAppender.appendRow(mCurrentRow);
					mRowDataRead = false;
				}
			} finally {
				mCurrentRow = null;
				try {
					if (null != mCurrentAppender) {
						mCurrentAppender.close();
					}
				} finally {
					mCurrentAppender = null;
				}
			}
		}
	}

}
