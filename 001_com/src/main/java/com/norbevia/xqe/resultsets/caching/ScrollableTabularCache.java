/*
 * Caches a tabular result set in a temporary file so its rows can be revisited in any order, while
 * reading the source only as far as needed. Iterators call fetchRow, which pulls source rows up to
 * the requested index, encodes each one into the file and records its byte offset in map. Indexes
 * that are already cached are answered by seeking and decoding. All iterators share the streams,
 * the offset list and the last-row buffer.
 */
package com.norbevia.xqe.resultsets.caching;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.TransformationEngine;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.IReleasable;
import com.norbevia.xqe.util.io.BufferedDataInputStream;
import com.norbevia.xqe.util.io.BufferedDataOutputStream;
import com.norbevia.xqe.util.io.TempFileUtil;
import com.norbevia.xqe.util.primitive.LongArrayList;

import java.io.File;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class ScrollableTabularCache implements IReleasable {

	private IIterator tableIterator;

	private IRowsetInfo rowsetInfo;

	/**
	 * Index of the highest cached row, so -1 means nothing is cached yet and the count of cached
	 * rows is rowCount + 1.
	 */
	private long rowCount = -1;

	private ReadWriteLock lock = new ReentrantReadWriteLock();

	private File tempFile;

	private BufferedDataInputStream inputStream;

	private BufferedDataOutputStream outputStream;

	private static final int INITIAL_CAPACITY = 5000;

	/**
	 * File offset for each cached row index; consecutive equal rows share one offset, e.g. source
	 * rows A, A, B give [0, 0, n] where n is A's encoded size.
	 */
	private LongArrayList map = new LongArrayList(INITIAL_CAPACITY);

	private long indexOfLastRowAccessed = -1;

	/**
	 * Copy of the row at indexOfLastRowAccessed, just written or just read, used to skip encoding
	 * duplicates and to avoid decoding repeats.
	 */
	private IRow lastRowAccessed;

	private static XQELogger mErrorLogger = XQELog.getLogger(
			ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

	// constructors and initialization methods

	public ScrollableTabularCache(XDataContext xDataContext,
			ITabularResultSet resultSet) {
		this(xDataContext, resultSet, false);
	}

	public ScrollableTabularCache(XDataContext xDataContext,
			ITabularResultSet resultSet, boolean fetchAll) {
		try {
			tempFile = TempFileUtil.createTempFile(getClass().getSimpleName(),
					".cache");
			outputStream = new BufferedDataOutputStream(tempFile);
			// Both streams use the same file: new rows are appended through one, cached rows read
			// back through the other.
			inputStream = new BufferedDataInputStream(tempFile);
		} catch (Exception e) {
			// Closes whichever stream was opened and deletes the file before rethrowing.
			release();
			throw new XQERuntimeException(e);
		}

		this.rowsetInfo = resultSet.getTabularRowsetInfo();
		this.lastRowAccessed = DataValueFactory.createRowValue(
				xDataContext.getLocalCollator(), rowsetInfo);

		tableIterator = resultSet.getTabularIterator();

		// Draining a throwaway iterator caches every row; reaching the end also closes the output
		// stream and releases the source.
		if (fetchAll) {
			ITabularIterator tabIt = getTabularIterator(xDataContext);
			while (tabIt.next() != null)
				;
			tabIt.release();
		}
	}

	// public methods

	public IRowsetInfo getTabularRowsetInfo() {
		return rowsetInfo;
	}

	public ITabularIterator getTabularIterator(XDataContext xDataContext) {
		return new TabularCacheIterator(xDataContext,
				TransformationEngine.DUMMY_NODEID, rowsetInfo);
	}

	public IScrollableIterator getScrollableTabularIterator(
			XDataContext xDataContext) {
		return new TabularCacheIterator(xDataContext,
				TransformationEngine.DUMMY_NODEID, rowsetInfo);
	}

	/**
	 * Release any system resources associated with the receiver object
	 */
	public void release() {

		// Each resource is closed in its own try block, so a failure is logged and the rest are
		// still released.
		if (tableIterator != null) {
			try {
				tableIterator.release();
				tableIterator = null;
			} catch (Exception e) {
				mErrorLogger.log(e);
			} finally {
				tableIterator = null;
			}
		}

		if (inputStream != null) {
			try {
				inputStream.close();
				inputStream = null;
			} catch (Exception e) {
				mErrorLogger.log(e);
			} finally {
				inputStream = null;
			}
		}

		if (outputStream != null) {
			try {
				outputStream.close();
				outputStream = null;
			} catch (Exception e) {
				mErrorLogger.log(e);
			} finally {
				outputStream = null;
			}
		}

		if (tempFile != null) {
			try {
				TempFileUtil.deleteTempFile(tempFile);
				tempFile = null;
			} catch (Exception e) {
				mErrorLogger.log(e);
			} finally {
				tempFile = null;
			}
		}

		lastRowAccessed = null;
		map = null;
		rowsetInfo = null;
	}

	// private implementation

	/**
	 * Fetch the row at the given index, reading further rows from the source
	 * iterator into the cache file when the index has not been cached yet.
	 * 
	 * @param context
	 *            the data context for this operation
	 * @param index
	 *            the 0 based index of the row to return
	 * @param row
	 *            the row object to use while fetching the row
	 * 
	 * @return the row at index, or null when the index is past the end
	 */
	private IRow fetchRow(XDataContext context, long index, IRow row) {

		IRow result = row;

		// Serializes all iterators, since each fetch moves the shared streams and updates map and
		// lastRowAccessed.
		lock.writeLock().lock();
		try {
			if (index > rowCount) {
				// A null output stream means the source was exhausted earlier, so this index is
				// past the end.
				if (outputStream == null)
					return null;

				while (index > rowCount) {
					try {
						result = (IRow) tableIterator.next();

						// End of source: the file is finished and later calls see a null output
						// stream.
						if (result == null) {
							outputStream.close();
							outputStream = null;
							tableIterator.release();
							tableIterator = null;
							return result;
						}

						rowCount++;

						// a row equal to the previous one shares its offset in the file
						if (rowCount == 0
								|| indexOfLastRowAccessed != rowCount - 1
								|| !lastRowAccessed.equals((Object) result)) {

							// A new offset is recorded unless this row follows the last cached row
							// and equals it; size() is where its encoding starts.
							map.add(outputStream.size());

							row.copyFrom(result);

							row.encode(context, outputStream);
							lastRowAccessed.copyFrom(result);
						} else {
							// Duplicate row: the previous offset is reused and nothing is written.
							map.add(map.get((int) rowCount - 1));
						}

						indexOfLastRowAccessed = rowCount;

					} catch (IOException e) {
						throw new XQERuntimeException(
								XQEMessageKeys.GEN_UnexpectedException, e);
					}
				}
				// Returns the source iterator's row object for the requested index.
				return result;

			}

			// Pushes buffered writes to the file so the input stream can read rows just encoded.
			if (outputStream != null)
				outputStream.flush();

			// An equal offset means identical data, so the buffered row is copied instead of
			// decoded.
			if (map.get((int) index) == map
					.get((int) indexOfLastRowAccessed)) {
				row.copyFrom(lastRowAccessed);
			} else {
				// Skips the seek for the index after the last one accessed, relying on the input
				// stream sitting where the previous decode ended.
				if (indexOfLastRowAccessed + 1 != index)
					inputStream.seek(map.get((int) index));
				row.decode(context, inputStream);
			}

			indexOfLastRowAccessed = index;
			if (!lastRowAccessed.equals((Object) row))
				lastRowAccessed.copyFrom(row);
		} catch (IOException e) {
			throw new XQERuntimeException(e);
		} finally {
			lock.writeLock().unlock();
		}
		return result;
	}

	/**
	 * cache iterator implementation
	 */

	protected class TabularCacheIterator extends XTabularIterator implements
			IScrollableIterator {

		/**
		 * Row value owned by this iterator that fetchRow fills with decoded rows.
		 */
		private IRow row;

		private long index = -1;

		private IRow current = null;

		public TabularCacheIterator(XDataContext xDataContext, Integer id,
				IRowsetInfo theRowsetInfo) {
			super(xDataContext, id);

			rowsetInfo = theRowsetInfo;

			row = DataValueFactory.createRowValue(
					xDataContext.getLocalCollator(), rowsetInfo);
		}

		/**
		 * @return - the next item in the scrollable table
		 */

		@Override
		public Object nextImpl() {

			// Pre-increment makes the first call fetch row 0; at the end null is returned but
			// index still advances.
			current = fetchRow(context, ++index, row);
			return current;
		}

		public boolean hasPrevious() {

			if (index > -1) {
				return true;
			} else
				return false;

		}

		public Object previous() {

			// Post-decrement fetches the row at the current index, then moves the position back
			// one.
			current = fetchRow(context, index--, row);
			return current;
		}

		public boolean absolute(long rowIndex) {

			// Asking for the current position fetches nothing; an index past the end throws and
			// leaves the position unchanged.
			if (rowIndex != index) {

				IRow tmpRow = fetchRow(context, rowIndex, row);

				if (tmpRow == null) {
					throw new NoSuchElementException();
				}

				index = rowIndex;
				current = tmpRow;
			}

			return true;

		}

		@Override
		// goes back to -1
		public void reset() {

			// Only the position resets; cached rows stay in the file, so the next call reads row 0
			// back.
			index = -1;
			current = null;
		}

		public long getIndex() {
			return index;
		}

		/**
		 * Return the current contents of the iterator
		 * 
		 * @return the current contents of the iterator
		 */

		public Object current() {
			return current;
		}

		public void release() {
			// Drops only this iterator's buffer; the file and streams stay open until the cache is
			// released.
			row = null;
		}
	}

}
