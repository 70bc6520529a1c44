/*
 * Builds a data set over a column table. Each ColumnInfo pairs one table column with its name, a
 * type that widens as values arrive, its decorations and its null and non-null counts. mRowCount
 * is the length shared by all columns. Rows come in through openAppender(): the appender passes
 * each value to ColumnInfo.update and raises the row count once a row is complete. addColumn pads
 * a new column with nulls up to that count, so every column keeps the same length. An appender
 * holds appenders only for the columns there when it was opened, so callers close it before adding
 * a column.
 */
package com.ibm.cognos.aurora.core.extract;

import com.ibm.cognos.aurora.api.importer.ImportException;
import com.ibm.cognos.aurora.api.model.datatype.DataTypes;
import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.decor.IValueDecoration;
import com.ibm.cognos.aurora.core.bvt.IBVColumn;
import com.ibm.cognos.aurora.core.bvt.IBVTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A data set read from a document: named, typed columns (with the decorations their values were
 * written with and their null counts) over a column table.
 */
public class TabularDataset {

	/**
	 * A column of the data set. Its type starts as given (often unknown) and widens to fit each
	 * value appended.
	 */
	public final class ColumnInfo {
		private final String mName;
		private IDataType mDataType;
		private final IBVColumn mColumnData;
		/**
		 * The LinkedHashSet keeps decorations in the order first added and drops duplicates.
		 */
		private final Set<IValueDecoration> mDecorations = new LinkedHashSet<IValueDecoration>();
		/**
		 * Counts values that went through update, plus the padding nulls that addColumn sets
		 * directly.
		 */
		private long mNullCount;
		private long mNonNullCount;

		ColumnInfo(String name, IDataType dataType, IBVColumn columnData) {
			mName = name;
			mDataType = dataType;
			mColumnData = columnData;
		}

		public String getName() {
			return mName;
		}

		public IDataType getDataType() {
			return mDataType;
		}

		public void setDataType(IDataType dataType) {
			mDataType = dataType;
		}

		public IBVColumn getColumnData() {
			return mColumnData;
		}

		public void addValueDecoration(IValueDecoration decoration) {
			mDecorations.add(decoration);
		}

		public Set<IValueDecoration> getValueDecorations() {
			return Collections.unmodifiableSet(mDecorations);
		}

		public long getNullCount() {
			return mNullCount;
		}

		public void setNullCount(long nullCount) {
			mNullCount = nullCount;
		}

		public long getNonNullCount() {
			return mNonNullCount;
		}

		public void setNonNullCount(long nonNullCount) {
			mNonNullCount = nonNullCount;
		}

		/**
		 * Every appended value passes through here. Nulls only raise the null count and leave the
		 * type alone, so a column holding only nulls keeps the type it started with.
		 */
		void update(IValue value) {
			if (value.isNull()) {
				mNullCount++;
			} else {
				mNonNullCount++;
				mDataType = DataTypes.widestCompatibleType(mDataType, value.getType());
			}
		}
	}

	private final IBVTable mTable;
	private final String mDatasetName;
	private final String mDatasetType;
	private final List<ColumnInfo> mColumns = new ArrayList<ColumnInfo>();
	/**
	 * Rows appended so far; the appender raises it only after every column of a row got its value.
	 */
	private long mRowCount;

	public TabularDataset(IBVTable table, String datasetName, String datasetType) {
		mTable = table;
		mDatasetName = datasetName;
		mDatasetType = datasetType;
	}

	public String getDatasetName() {
		return mDatasetName;
	}

	public String getDatasetType() {
		return mDatasetType;
	}

	public IBVTable getTableData() {
		return mTable;
	}

	public int numColumns() {
		return mColumns.size();
	}

	public long getRowCount() {
		return mRowCount;
	}

	void incrementRowCount() {
		mRowCount++;
	}

	public List<ColumnInfo> getColumns() {
		return Collections.unmodifiableList(mColumns);
	}

	public ColumnInfo getColumn(int index) {
		return mColumns.get(index);
	}

	/**
	 * Adds a column; rows appended before it get null values in it.
	 */
	public ColumnInfo addColumn(String name, IDataType dataType) {
		try {
			IBVColumn data = mTable.newColumn();
			// Example: with 10 rows already appended, the new column gets 10 null values of its
			// type and starts with a null count of 10, so it lines up with the other columns.
			if (mRowCount > 0) {
				IValue nullValue = dataType.newValue();
				com.ibm.cognos.aurora.core.bvt.IBVColumnAppender a = data.openAppender();
				try {
					for (long i = 0; i < mRowCount; i++) {
						a.append(nullValue);
					}
				} finally {
					// Closed in finally, so the column appender is released even when an append
					// fails.
					a.close();
				}
			}
			ColumnInfo info = new ColumnInfo(name, dataType, data);
			// Set directly because the padding values never go through update.
			info.mNullCount = mRowCount;
			mColumns.add(info);
			return info;
		} catch (IOException ex) {
			// I/O failures from the table are rethrown as ImportException, so callers need no
			// throws clause.
			throw new ImportException(ex);
		}
	}

	public TabularDatasetAppender openAppender() {
		try {
			// The appender opens one column appender for each current column; an IOException while
			// opening them becomes an ImportException.
			return new TabularDatasetAppender(this);
		} catch (IOException ex) {
			throw new ImportException(ex);
		}
	}

	/**
	 * Frees the table data.
	 */
	public void dispose() {
		// Drops the column infos, whose data belongs to the table, before the table is disposed.
		mColumns.clear();
		mTable.dispose();
	}
}
