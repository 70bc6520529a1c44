package com.ibm.ba.flint.util;

import java.util.NoSuchElementException;

/**
 * An empty row reader that contains no rows.
 */
public class EmptyRowReader implements RowReader {
  /**
   * The class has no state, so this shared instance can be reused.
   */
  public static final EmptyRowReader INSTANCE = new EmptyRowReader();

  /** {@inheritDoc} Always returns false. */
  @Override
  public boolean hasMore() {
    return false;
  }

  /** {@inheritDoc} Always throws NoSuchElementException. */
  @Override
  public ReadableRow readRow() {
    throw new NoSuchElementException();
  }

  /** {@inheritDoc} Always throws NoSuchElementException. */
  @Override
  public Object[] readArray(Object[] reuse) {
    throw new NoSuchElementException();
  }

  /** {@inheritDoc} Always throws NoSuchElementException. */
  @Override
  public void readRow(WritableRow target) {
    throw new NoSuchElementException();
  }

  /** {@inheritDoc} No-op */
  @Override
  public void close() {
    // no-op
  }

}
