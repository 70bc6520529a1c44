/*
 * Buffers rows into a temporary CSV file and, on finish(), passes that file and its row count to
 * the table's CSV import. Calls must run begin(), then any number of addRow(), then finish(). A
 * non-null mCSVWriter marks an open batch and is what each method checks. The temporary file is
 * deleted once the import has been attempted, even if it throws.
 */
package com.ibm.cognos.aurora.qls.storage.data.tabular.monetdb;

import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.query.IQueryLogicalStorage;
import com.ibm.cognos.aurora.api.storage.StorageException;
import com.ibm.cognos.aurora.api.storage.data.tabular.IBatchRowInsert;
import com.ibm.cognos.aurora.api.storage.data.tabular.ILocalTabularStorage;
import com.ibm.cognos.aurora.api.storage.data.tabular.ITable;
import com.ibm.cognos.aurora.core.io.CSVWriter;
import com.ibm.cognos.aurora.core.io.TempFile;

import java.io.File;
import java.io.IOException;

public class MonetDBBatchInsert implements IBatchRowInsert {

	private static final String CSV_FIELD_SEP = ",";
	private static final String CSV_RECORD_SEP = "\n";
	private static final String CSV_ENCAPSULATOR = "\"";
	/**
	 * The same separators, encapsulator and null marker are passed to importCSV, so the import
	 * reads the file with the rules it was written with.
	 */
	private static final String CSV_NULL = "\03";

	private final IQueryLogicalStorage mQLS;
	private final ITable mTable;

	private File mTempFile;
	private CSVWriter mCSVWriter = null;
	private int mRowCount = 0;

	public MonetDBBatchInsert(IQueryLogicalStorage qls, ITable table) {
		mQLS = qls;
		mTable = table;
	}

	@Override
	public void begin() throws StorageException {
		if (null != mCSVWriter) {
			throw new IllegalStateException("begin() called twice without matching finish()");
		}
		// Resets the count so that a batch started after an earlier finish() counts from zero.
		mRowCount = 0;
		try {
			mTempFile = TempFile.createTempFile(new File(mQLS.getTempDirPath()), "importTable_", "csv");
			mCSVWriter = new CSVWriter(mTempFile, CSV_FIELD_SEP, CSV_RECORD_SEP, CSV_ENCAPSULATOR, CSV_NULL);
		} catch (IOException ex) {
			throw new StorageException(ex);
		}
	}

	@Override
	public void addRow(IValue[] row) throws StorageException {
		if (null == mCSVWriter) {
			throw new IllegalStateException("addRow() was called before begin()");
		}
		ILocalTabularStorage storage = mTable.getStorage();

		//from the database driver perspective null and a zero-length value are same thing,
		//so we always want to pass a null so that it shows up as a null.
		String[] formattedValues = new String[row.length];
		for (int i = 0; i < row.length; i++) {
			if (null != row[i]) {
				formattedValues[i] = storage.formatValueForCSV(row[i]);
			}
		}
		mCSVWriter.writeRecord(formattedValues);
		mRowCount++;
	}

	@Override
	public void addRow(Object[] row) throws StorageException {
		if (null == mCSVWriter) {
			throw new IllegalStateException("addRow() was called before begin()");
		}
		// These values are written as given, without the storage formatting that the IValue
		// overload applies.
		mCSVWriter.writeRecord(row);
		mRowCount++;
	}

	@Override
	public void finish() throws StorageException {
		if (null == mCSVWriter) {
			throw new IllegalStateException("finish() called before begin()");
		}
		mCSVWriter.close();
		// Cleared before the import so that begin() can start a new batch even if importCSV
		// throws.
		mCSVWriter = null;
		try {
			mTable.importCSV(mTempFile, mRowCount, CSV_FIELD_SEP, CSV_RECORD_SEP, CSV_ENCAPSULATOR, CSV_NULL);
		} finally {
			mTempFile.delete();
		}
	}

}
