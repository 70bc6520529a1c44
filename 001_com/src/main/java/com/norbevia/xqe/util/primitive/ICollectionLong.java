/*
 * Long-valued collection operations implemented by HashSetLong; addAll accepts any other
 * ICollectionLong.
 */
package com.norbevia.xqe.util.primitive;

/**
 * ICollectionLong is long based Collection interface.
 */
public interface ICollectionLong {
	public boolean add(long value);
	public boolean addAll(ICollectionLong longCollection);
	public boolean contains(long value);
	public boolean isEmpty();
	public int size();
	public void clear();
	public boolean remove(long entry);
	public IteratorLong iterator();
}
