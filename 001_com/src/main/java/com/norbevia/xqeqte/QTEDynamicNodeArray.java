package com.norbevia.xqeqte;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Growable array of nodes indexed by node id. It starts with 32768 slots, or the cap when that is
 * smaller, and, when the multiplier is positive, is capped at multiplier times 1024 slots.
 */
public class QTEDynamicNodeArray<N extends QTEQueryNode> {
  private static final int GROWTH_FACTOR_NUMERATOR = 3;
  private static final int GROWTH_FACTOR_DENUMERATOR = 2;

  private static final int DEFAULT_ARRAY_SIZE = 1024 * 32;

  private static final int ARRAY_BLOCK_SIZE = 1024;

  private int mMaxArraySize = 0;

  private static final String EXCEPTION_FORMAT = "Index [%d] out of range for the list size %d";

  private N[] mData;
  private int mSize = DEFAULT_ARRAY_SIZE;

  @SuppressWarnings("unchecked")
  public QTEDynamicNodeArray(int multiplier) {
    // A multiplier of 0 or below gives a cap of 0 or below, which inflate treats as unlimited.
    mMaxArraySize = multiplier * ARRAY_BLOCK_SIZE;
    // The array starts at 32768 slots, or at the cap when the cap is smaller, so it never exceeds
    // the cap.
    if (mMaxArraySize > 0) {
      mSize = Math.min(DEFAULT_ARRAY_SIZE, mMaxArraySize);
    }
    mData = (N[]) Array.newInstance(QTEQueryNode.class, mSize);
  }

  private void inflate(int index) throws IndexOutOfBoundsException {
    // If within bound return
    if (index < mSize) {
      return;
    }

    // If we have a max cap that is declared and have reached we have an out of bound condition (we are full up).
    if (mMaxArraySize > 0 && mMaxArraySize == mSize) {
      throw new IndexOutOfBoundsException(String.format(EXCEPTION_FORMAT, index, mMaxArraySize));
    }

    // Otherwise see if we need to increase by enough to get in bounds and then set up the new size.
    int newSize = mSize;

    // Each round multiplies by 1.5 and rounds up to even: 32768 grows to 49152, then 73728, and
    // repeats until the index fits or the cap is reached.
    do {
      // Bump the Size using the growth formula
      newSize *= GROWTH_FACTOR_NUMERATOR;

      newSize /= GROWTH_FACTOR_DENUMERATOR;

      // Round to next even number if odd.
      newSize += newSize % 2;

      // If we have a max cap that is declared, do not grow beyond it.
      if (mMaxArraySize > 0) {
        newSize = Math.min(newSize, mMaxArraySize);
      }

      // Now inflate and reset the size.
      if (index < newSize) {
        mSize = newSize;
        mData = Arrays.copyOf(mData, mSize);
        return;
      }

      // The cap has been reached without covering the index, so the index is out of bound.
      if (mMaxArraySize > 0 && mMaxArraySize == newSize) {
        throw new IndexOutOfBoundsException(String.format(EXCEPTION_FORMAT, index, mMaxArraySize));
      }

    } while (true);
  }

  /**
   * Indexes past the current size return null instead of throwing, and a negative index throws
   * ArrayIndexOutOfBoundsException.
   */
  public N get(int index) throws IndexOutOfBoundsException {
    if (index < mSize) {
      return mData[index];
    } else {
      return null;
    }
  }

  /**
   * Setting grows the array as needed, so ids past the current size are accepted until the cap is
   * reached.
   */
  public void set(int index, N node) {
    inflate(index);
    mData[index] = node;
  }

  public int size() {
    // Returns the allocated capacity, not the number of non-null entries.
    return mSize;
  }
}
