/*
 * Int-valued collection operations implemented by HashSetInt, with iteration through IteratorInt
 * and bulk copying through toArray.
 */
package com.norbevia.xqe.util.primitive;

/**
 * ICollectionInt is int based Collection interface.
 */
public interface ICollectionInt {
	public boolean add(int value);
	public boolean contains(int value);
	public boolean isEmpty();
	public int size();
	public void clear();
	public boolean remove(int entry);
  public IteratorInt iterator();
  public int[] toArray(int[] array);
}
