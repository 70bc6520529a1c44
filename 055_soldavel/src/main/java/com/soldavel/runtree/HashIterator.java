package com.soldavel.runtree;

import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.runtree.XDataContext;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Probes a hashed input for the rows whose key columns equal those of a caller-supplied compare
 * row. setCompareRow sets the probe and re-runs prepare; nextImpl then returns matching rows until
 * it returns null. In memory, the compare row's values fill a reused HashKey that looks up a row
 * list in the hash map. On disk, the compare row's hash opens a row-position iterator in every
 * file map, and each candidate row is read back and its key columns compared, so rows that only
 * share the hash are skipped.
 */
public class HashIterator extends AbstractHashIterator {
	private int[] compareKeyColumns;
	private RowValue compareRow;
	private HashKey hashKey;

	private PreparedDynamicMapIterator[] mapIterators;
	private int current;
	private Iterator<RowValue> rowIterator;

	public HashIterator(XDataContext context, IRowsetInfo rowsetInfo, ITabularIterator tabIt, int[] inKeyColumns,
			int[] theCompareKeyColumns, boolean fastHash) {
		super(context, rowsetInfo, tabIt, inKeyColumns, context.force2Disk(), context.useThreads());
		compareKeyColumns = theCompareKeyColumns;
		compareRow = null;
		useFastHash = fastHash;
		hashKey = new HashKey(compareKeyColumns);
		initialize();
		if (context.useThreads()) {
			backgroundHash();
		}
	}

	@Override
	protected void initialize() {
		super.initialize();
		// Key columns are compared pairwise by index, input column keyColumns[i] against
		// compareKeyColumns[i], so both lists need the same length.
		if (compareKeyColumns != null && keyColumns.length != compareKeyColumns.length) {
			throw new IllegalArgumentException(
					"The number of key columns must be the same for the input cursor and compare row.");
		}
	}

	public void setCompareRow(RowValue theCompareRow) {
		compareRow = theCompareRow;

		// If one of the compare row's columns is null then that means the row
		// can't be found.
		for (int i = 0; i < compareKeyColumns.length; ++i) {
			IValue value = compareRow.getColumn(compareKeyColumns[i]);
			if (value.isNull()) {
				if (isPrepared == false) {
					prepare();
				}
				rowIterator = null;
				mapIterators = null;
				return;
			}
		}

		// The shared hashKey takes the compare row's key values before prepare uses it for the
		// in-memory lookup.
		hashKey.set(compareRow);
		prepare();
	}

	/**
	 * Get next available row in the current matched group
	 * 
	 * @return One of the rows that is in the current match or <code>null</code>
	 *         at the end of the match.
	 */
	public Object nextImpl() {
		if (isPrepared == false) {
			prepare();
		}

		try {
			if (memoryOnly == true) {
				if (rowIterator != null && rowIterator.hasNext()) {
					return rowIterator.next();
				} else {
					return null;
				}
			} else {
				if (mapIterators == null) {
					return null;
				}

				while (true) {
					if (current < mapIterators.length && mapIterators[current] != null
							&& mapIterators[current].hasNext()) {
						// The file index goes in the high 32 bits and the map value in the low 32
						// bits, the packed form seekToRow expects.
						long position = ((long) current & 0xffffffffL) << 32;
						position |= mapIterators[current].getValue() & 0xffffffffL;
						seekToRow(position);

						if (!iStream.readValue(context, rowValue)) {
							current = mapIterators.length;
							return null;
						}

						// A row that only shares the hash fails this comparison and is skipped,
						// and the loop moves on to the next candidate position.
						boolean matches = true;
						for (int i = 0; i < compareKeyColumns.length; ++i) {
							if (rowValue.getColumn(keyColumns[i]).compareTo(compareRow.getColumn(compareKeyColumns[i])) != 0) {
								matches = false;
								break;
							}
						}
						if (matches) {
							return rowValue;
						}
					} else {
						if (current < mapIterators.length) {
							current++;
						} else {
							return null;
						}
					}
				}
			}
		} catch (IOException ioEx) {
			throw new XQERuntimeException(ioEx);
		}
	}

	/**
	 * Not implemented.
	 * 
	 * @return always 0
	 */
	public long getIndex() {
		return 0;
	}

	@Override
	protected void prepare() {
		super.prepare();
		if (memoryOnly == false) {
			if (mapIterators == null) {
				mapIterators = new PreparedDynamicMapIterator[fileMaps.length];
			}
			// Calculate hash first.
			int hashkey = DataTypeComparator.hashRowValue(compareRow, compareKeyColumns, useFastHash);
			for (int i = 0; i < fileMaps.length; ++i)
	 {
				mapIterators[i] = fileMaps[i].iterator(hashkey);
			}
			current = 0;
		} else {
			try {
				List<RowValue> l = hashMap.get(hashKey);
				if (l != null) {
					rowIterator = l.iterator();
				} else {
					rowIterator = null;
				}
			} catch (RuntimeException e) {
				throw e;
			}
		}

		isPrepared = true;
	}

	/**
	 * Release any temporary resources scheduled for deletion.
	 */
	@Override
	public void release() {
		try {
			super.release();
		} finally {
			hashMap = null;
			rowIterator = null;
			memManager.releaseMemory(memAvailable);
		}
	}
}
