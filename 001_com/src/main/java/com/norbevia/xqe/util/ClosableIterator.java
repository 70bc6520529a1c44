package com.norbevia.xqe.util;

import java.util.Iterator;

/**
 * Adds close to Iterator so the iteration can be ended explicitly.
 */
public interface ClosableIterator<E> extends Iterator<E> {
  public void close();
}
