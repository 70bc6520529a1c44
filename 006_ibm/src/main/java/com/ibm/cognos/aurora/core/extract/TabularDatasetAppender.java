package com.ibm.cognos.aurora.core.extract;

import com.ibm.cognos.aurora.api.importer.ImportException;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.core.bvt.IBVColumnAppender;

import java.io.IOException;

/**
 * Adds rows to a data set: one value per column (a missing value is stored as a null value of the
 * column's type). Each value also widens its column's type and counts as null or not null.
 */
public class TabularDatasetAppender {

	private final TabularDataset mDataset;
	private final IBVColumnAppender[] mAppenders;

	TabularDatasetAppender(TabularDataset dataset) throws IOException {
		mDataset = dataset;
		// Sized when opened: columns added later get no values through this appender, so it must
		// be closed and reopened.
		mAppenders = new IBVColumnAppender[dataset.numColumns()];
		try {
			for (int i = 0; i < mAppenders.length; i++) {
				mAppenders[i] = dataset.getColumn(i).getColumnData().openAppender();
			}
		} catch (IOException ex) {
			// Appenders opened before the failure are closed; entries still null are skipped
			// there.
			close();
			throw ex;
		}
	}

	public void appendRow(IValue[] row) {
		try {
			for (int i = 0; i < mAppenders.length; i++) {
				TabularDataset.ColumnInfo colInfo = mDataset.getColumn(i);
				// A null row or one shorter than the column count stores null values of the column
				// type in the rest.
				IValue v = (row != null && i < row.length) ? row[i] : null;
				if (v == null) {
					v = colInfo.getDataType().newValue();
				}
				// The type widens before the value is written, so it always covers every value
				// stored.
				colInfo.update(v);
				mAppenders[i].append(v);
			}
			mDataset.incrementRowCount();
		} catch (IOException ex) {
			throw new ImportException(ex);
		}
	}

	public void close() {
		ImportException error = null;
		// Every appender is closed even after a failure; only the first error is thrown.
		for (IBVColumnAppender a : mAppenders) {
			if (a != null) {
				try {
					a.close();
				} catch (IOException ex) {
					if (error == null) {
						error = new ImportException(ex);
					}
				}
			}
		}
		if (error != null) {
			throw error;
		}
	}
}
