/*
 * Presents a set of node ids as a list of the nodes stored under those ids in a
 * QTEDynamicNodeArray. Positional get walks one shared iterator forward from the last position
 * read, so reading positions in increasing order costs little, while reading backwards restarts
 * from the first id.
 */
package com.norbevia.xqeqte;

import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class QTENodeCollection<N extends QTEQueryNode> extends AbstractList<N> {

  private QTEDynamicNodeArray<N> mNodeArray;

  private Set<Integer> mIndexes;

  private Iterator<Integer> mIt;
  private int mIndex;

  /**
   * Copies only ids whose slot holds a node now, so size() leaves out removed ids and positions
   * follow ascending id order.
   */
  public QTENodeCollection(Set<Integer> indexes, QTEDynamicNodeArray<N> nodeArray) {
    mNodeArray = nodeArray;
    mIndexes = new TreeSet<Integer>();

    for (Integer index : indexes) {
      if (null != mNodeArray.get(index)) {
        mIndexes.add(index);
      }
    }

    mIt = mIndexes.iterator();
    mIndex = -1;
  }

  /**
   * Uses the caller's set itself, unfiltered, so get may return null for removed ids and that
   * set's order decides positions.
   */
  public QTENodeCollection(boolean keepNulls, Set<Integer> indexes, QTEDynamicNodeArray<N> nodeArray) {
    mNodeArray = nodeArray;
    mIndexes = indexes;

    mIt = mIndexes.iterator();
    mIndex = -1;
  }

  public QTENodeCollection(QTEDynamicNodeArray<N> nodeArray) {
    mNodeArray = nodeArray;
    mIndexes = new TreeSet<Integer>();

    // Checks every slot of the array, for example 32768 when no cap is set.
    for (int index = 0; index < mNodeArray.size(); ++index) {
      if (null != mNodeArray.get(index)) {
        mIndexes.add(index);
      }
    }

    mIt = mIndexes.iterator();
    mIndex = -1;
  }

  @Override
  public N get(int index) {
    // Restart the iteration when moving backwards or reading the same index again.
    if (mIndex >= index) {
      // Resets mIndex along with mIt, since mIndex counts the ids already taken from mIt.
      mIndex = -1;
      mIt = mIndexes.iterator();
    }

    Integer ind = -1;
    while (mIndex != index && mIt.hasNext()) {
      ind = mIt.next();
      ++mIndex;
    }

    return mNodeArray.get(ind);
  }

  @Override
  public int size() {
    return mIndexes.size();
  }

  @Override
  public <T> T[] toArray(T[] array) {
    Iterator<Integer> it = mIndexes.iterator();

    if (array.length < mIndexes.size()) {
      array = (T[]) Array.newInstance(array.getClass().getComponentType(), mIndexes.size());
    }

    int i = 0;
    while (it.hasNext()) {
      // Writes into the caller's array, or into a new array of the same type when the given one
      // is shorter than size().
      array[i++] = (T) mNodeArray.get(it.next());
    }

    return array;
  }
}
