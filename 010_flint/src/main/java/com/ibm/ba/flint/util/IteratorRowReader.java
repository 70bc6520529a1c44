package com.ibm.ba.flint.util;

import com.ibm.ba.flint.thrift.types.Schema;

import java.util.Iterator;

/**
 * Converts an Iterator over ReadableRow instances into a RowReader.
 */
public class IteratorRowReader extends AbstractRowReader {
  private final Iterator<? extends ReadableRow> rowIter;
  
  /**
   * Constructor
   * @param flintSchema The schema of the rows.
   * @param rowIter The rows that the RowReader will enumerate.
   */
  public IteratorRowReader(Schema flintSchema, Iterator<? extends ReadableRow> rowIter) {
    // A null iterator is not checked here; it fails on the first hasMore.
    super(flintSchema);
    this.rowIter = rowIter;
  }

  /** {@inheritDoc} */
  @Override
  public boolean hasMore() {
    return this.rowIter.hasNext();
  }

  /** {@inheritDoc} */
  @Override
  public ReadableRow readRow() {
    // Rows are returned as the iterator yields them, with no size check against the schema, and
    // next throws NoSuchElementException when the iterator is exhausted.
    return this.rowIter.next();
  }

  /** {@inheritDoc} */
  @Override
  public void close() { /* no-op */ }

}
