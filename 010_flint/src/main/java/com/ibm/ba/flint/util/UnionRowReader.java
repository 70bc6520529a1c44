/*
 * Reads rows from a sequence of RowReaders one after another. Each reader is taken from its
 * supplier only after the one before it runs out. The exhausted reader is closed before the next
 * one is fetched. hasMoreKnown remembers a true result from hasMore, so repeated checks do not
 * query the reader again, and every read clears it.
 */
package com.ibm.ba.flint.util;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A list of row readers to be read in sequence.
 *
 */
public class UnionRowReader implements RowReader {

	private final Iterator<RowReaderSupplier> supplierIter;
	/**
	 * Placeholder that keeps current non-null before the first supplier is used and after close.
	 */
	private RowReader current = EmptyRowReader.INSTANCE;
	private boolean hasMoreKnown = false;

	public UnionRowReader(Collection<RowReader> readers) {
		// These readers are already open; each supplier just hands back its reader.
		this(readers.stream().<RowReaderSupplier>map(r -> () -> r).iterator());
	}

	public UnionRowReader(Iterator<RowReaderSupplier> supplierIter) {
		this.supplierIter = supplierIter;
	}


	@Override
	public boolean hasMore() throws IOException {
		if (hasMoreKnown) return true;
		// Loops past readers that have no rows. For example, if the second of three readers is
		// empty, it is closed and the third is fetched within the same call.
		while (current.hasMore()==false) {
			// we're done reading current reader
			if (supplierIter.hasNext()) {
				// there is another reader to deal with
				current.close();
				current = supplierIter.next().get();
			} else {
				// we've processed all readers
				return false;
			}
		}
		hasMoreKnown = true;
		return true;
	}


	@Override
	public Object[] readArray(Object[] reuse) throws IOException {
		if (hasMore()) {
			// Cleared before reading, so the next call to hasMore asks the current reader again.
			hasMoreKnown = false;
			return current.readArray(reuse);
		} else {
			throw new NoSuchElementException();
		}
	}

	@Override
	public ReadableRow readRow() throws IOException {
		if (hasMore()) {
			hasMoreKnown = false;
			return current.readRow();
		} else {
			throw new NoSuchElementException();
		}
	}

	@Override
	public void readRow(WritableRow target) throws IOException {
		if (hasMore()) {
			hasMoreKnown = false;
			current.readRow(target);
		} else {
			throw new NoSuchElementException();
		}
	}

	@Override
	public void close() throws IOException {
		try {
		current.close();
		} finally {
			// The finally block resets the state even if closing the current reader throws.
			current = EmptyRowReader.INSTANCE;
			hasMoreKnown = false;
		}
	}
	

	@FunctionalInterface
	public static interface RowReaderSupplier {
		RowReader get() throws IOException;
	}

}
