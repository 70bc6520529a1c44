/*
 * Turns an axis iterator of tuples into rows. Each call pulls the next tuple from the wrapped
 * iterator, copies its members into one shared value array and returns the single row built over
 * that array. Every call returns the same row object with its contents overwritten, so callers
 * must read a row before advancing.
 */
package com.norbevia.xqe.resultsets.md;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

public class TabularAxisIterator extends XIterator {
	private XIterator sourceAxisIterator;
	private IRow aRow;
	private IValue[] values;

	private static XQELogger mErrorLogger = XQELog.getLogger(
			ServiceEnumeration.XQE,
			"XQE",
			"Exception",
			LogLevel.ERROR);

	public TabularAxisIterator(XIterator axisIterator,
			Integer id) {
		super(axisIterator.getDataContext(), id);
		this.sourceAxisIterator = axisIterator;
	}

	public Object nextImpl() {
		ITuple aTuple = (ITuple) this.sourceAxisIterator.next();
		if (aTuple == null) {
			return null;
		}

		IMember[] members = aTuple.getMembers();
		// The array and row are built on the first tuple, sized to its member count, then reused.
		if (this.values == null) {
			this.values = new IValue[members.length];
			this.aRow = DataValueFactory.createRowValue(this.values);
		}
		System.arraycopy(members, 0, this.values, 0, members.length);

		return aRow;
	}

	public void release() {
		if (this.sourceAxisIterator != null) {
			try {
				this.sourceAxisIterator.release();
			} catch (Exception ex) {
				mErrorLogger.log(ex);
			} finally {
				// This is cleared even when release fails, so a repeated release skips the source.
				this.sourceAxisIterator = null;
			}
		}

	}

}
