package com.norbevia.xqe.resultsets.caching;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.ResultSetValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.TransformationEngine;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.ScrollableIterator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.util.io.BufferedDataInputStream;
import com.norbevia.xqe.util.io.BufferedDataOutputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Copies every row of a tabular iterator into a temporary file as soon as it is built. Each
 * iterator taken from it then reads that file from the start with its own input stream.
 */
public final class SimpleTabularCache extends ResultSetValue implements
		ITabularResultSet {
	public static final long serialVersionUID = -1L;

	private ITabularIterator tableIt;

	private File tempFile;

	private IRowsetInfo rowsetInfo;

	private long rowCount;

	private SimpleTabularCache(XDataContext context, IRowsetInfo theRowsetInfo,
			ITabularIterator tabIt) {

		super(context, TransformationEngine.DUMMY_NODEID, context
				.getEnvironment().getMultiRequestContext().getResourceTracker());

		try {
			rowsetInfo = theRowsetInfo;

			tableIt = tabIt;

			XQEConfiguration configuration = XQEConfigurationManager
					.getInstance().getConfiguration(ServiceEnumeration.XQE);

			// The file name comes from the source iterator's toString(). Any file left behind with
			// the same name is deleted first, so it is overwritten rather than appended to.
			String fName = configuration.getXqeTempDirectory()
					+ File.separator + tableIt.toString() + ".cache";
			tempFile = new File(fName);
			tempFile.delete();

			BufferedDataOutputStream outputStream = null;
			try {
				outputStream = new BufferedDataOutputStream(tempFile);
			} catch (FileNotFoundException e) {
				throw new XQERuntimeException(e);
			}

			try {
				// The source is read to its end here. Rows are stored back to back with no offset
				// index, so they can only be read in sequence.
				while (true) {
					RowValue row = (RowValue) tableIt.next();
					if (row == null)
						break;
					row.encode(context, outputStream);
					rowCount++;
				}
				outputStream.flush();
				outputStream.close();
			} catch (IOException e) {
				throw new XQERuntimeException(e);
			}

		} catch (RuntimeException e) {
			release();
			throw e;
		}
	}

	public static SimpleTabularCache decorate(XDataContext context,
			IRowsetInfo theRowsetInfo, ITabularIterator tabIt) {
		return new SimpleTabularCache(context, theRowsetInfo, tabIt);
	}

	/**
	 * @return the rowset info composing the resultset
	 */
	public IRowsetInfo getTabularRowsetInfo() {
		return rowsetInfo;
	}

	/**
	 * Iterates over the set of rows in the tabular result set.
	 * 
	 * @return an iterator over the rows in the result set
	 */
	public ITabularIterator getTabularIterator() {
		return this.new SimpleTabularCacheIterator();
	}

	/**
	 * Iterates over the set of rows in the tabular result set.
	 * 
	 * @return an iterator over the rows in the result set
	 */
	public IScrollableIterator getScrollableTabularIterator() {
		// Scrolling is supplied by wrapping a plain forward iterator. The file itself offers only
		// sequential access.
		return new ScrollableIterator(getDataContext(),
				getTabularIterator(), TransformationEngine.DUMMY_NODEID);
	}

	public boolean isVectorized() {
		return false;
	}

	/**
	 * Implementation of the release method
	 */

	@Override
	public void releaseImpl() {

		if (tableIt != null) {
			tableIt.release();
			tableIt = null;
		}

		if (tempFile != null) {
			tempFile.delete();
			tempFile = null;
		}

	}

	/** Tabular Cache iterator */
	private class SimpleTabularCacheIterator extends XTabularIterator {

		private BufferedDataInputStream inputStream;

		private IRowsetInfo rowsetInfo = SimpleTabularCache.this.rowsetInfo;

		private long index = -1;

		private RowValue result = DataValueFactory.createRowValue(
				context.getLocalCollator(), rowsetInfo);

		SimpleTabularCacheIterator() {

			// The cache's context is passed to the superclass. decode in nextImpl uses the context
			// field inherited from it.
			super(SimpleTabularCache.this.getDataContext(), TransformationEngine.DUMMY_NODEID);
			try {
				inputStream = new BufferedDataInputStream(tempFile);
			} catch (IOException e1) {
				throw new XQERuntimeException(e1);
			}
		}

		/**
		 * Decodes the next row from the cache file.
		 */

		@Override
		public Object nextImpl() {

			if (index + 1 >= rowCount)
				return null;

			try {
				result.decode(context, inputStream);
			} catch (IOException e) {
				throw new XQERuntimeException(e);
			}

			index++;
			return result;
		}

		/**
		 * Resets the iterator.
		 */
		@Override
		public void reset() {

			// The index goes back to -1 and the stream rewinds to offset 0, so the next call to
			// nextImpl decodes the first row again.
			index = -1;

			try {
				inputStream.seek(0);
			} catch (IOException e) {
				throw new XQERuntimeException(e);
			}

		}

		/**
		 * Returns the current 0 based index into the items in the sequence
		 * 
		 * @return the current 0 based index into the items in the sequence
		 */
		public long getIndex() {
			return index;
		}

		/**
		 * Closes the input stream on the cache file.
		 */
		@Override
		public void release() {

			// inputStream becomes null whether or not closing succeeds. A failure to close is only
			// logged.
			try {
				inputStream.close();
			} catch (IOException e) {
				mErrorLogger.log(e);
				inputStream = null;
			}

			inputStream = null;

		}
	}
}
