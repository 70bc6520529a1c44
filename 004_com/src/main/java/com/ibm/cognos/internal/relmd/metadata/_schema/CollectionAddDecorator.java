/*
 * Wraps a caller-supplied collection and forwards each operation to it unchanged. Every change
 * made through the wrapper lands in that same collection, and every query reads from it. The class
 * does not itself implement Collection, so it cannot be passed where one is expected.
 */
package com.ibm.cognos.internal.relmd.metadata._schema;

import java.util.Collection;
import java.util.Iterator;

/**
 * Delegates collection operations to a wrapped source collection.
 */
public class CollectionAddDecorator<T>
{
	private final Collection<T> m_sourceCollection;

	public CollectionAddDecorator(Collection<T> sourceCollection)
	{
		m_sourceCollection = sourceCollection;
	}

	public boolean add(T e)
	{
		return m_sourceCollection.add(e);
	}

	public boolean addAll(Collection<? extends T> c)
	{
		return m_sourceCollection.addAll(c);
	}

	public void clear()
	{
		m_sourceCollection.clear();

	}

	public boolean contains(Object o)
	{
		return m_sourceCollection.contains(o);
	}

	public boolean containsAll(Collection<?> c)
	{
		return m_sourceCollection.containsAll(c);
	}

	public boolean isEmpty()
	{
		return m_sourceCollection.isEmpty();
	}

	public Iterator<T> iterator()
	{
		return m_sourceCollection.iterator();
	}

	public boolean remove(Object o)
	{
		return m_sourceCollection.remove(o);
	}

	public boolean removeAll(Collection<?> c)
	{
		return m_sourceCollection.removeAll(c);
	}

	public boolean retainAll(Collection<?> c)
	{
		return m_sourceCollection.retainAll(c);
	}

	public int size()
	{
		return m_sourceCollection.size();
	}

	public Object[] toArray()
	{
		return m_sourceCollection.toArray();
	}

	/**
	 * This method's type parameter T is its own and shadows the class's T, so the array type is
	 * chosen by the argument, as in Collection.toArray.
	 */
	public <T> T[] toArray(T[] a)
	{
		return m_sourceCollection.toArray(a);
	}
}
