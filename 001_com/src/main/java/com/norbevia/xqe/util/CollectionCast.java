package com.norbevia.xqe.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Provides methods for casting internal parameter lists or sets.
 * <p>
 * Each Collection cast method has a unique name to ensure you that you are invoking the right method:<br/> E.g. upcast()
 * versus downcast(). downcast checks the given types at runtime.
 * </p>
 * <p>
 * "downcast" uses the type parameters to ensure that the resulting parameterised type is a subclass of the
 * parameter that the collection was called with.
 * </p>
 * <p>
 * You can also uncheckedCast an collection as follows:<br/>
 * <code> Collection<? extends X> xxx; Collection<X> x = uncheckedCast( xxx );</code> No value checking is done.
 * </p>
 * <p>
 * <B>WARNING ON uncheckedCast:</B> Using the uncheckedCast() method keeps a reference to the cast object; the
 * collection is not copied and its contents are not checked.
 * </p>
 */
public final class CollectionCast
{
	private CollectionCast()
	{
		/* no instances */
	}

	/**
	 * Cast a Collection <? extends X> to <X>.
	 * 
	 * @param <T>
	 *            The parameterizing type to promote parameters to.
	 * 
	 * @param theCollection
	 *            an normal collection .
	 * 
	 * @param theType
	 *            ignored
	 * 
	 * @return a collection of <X>.
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	public static <T> Collection<T> upcast(final Collection<? extends T> theCollection, final Class<T> theType)
	{
		// This cast is safe for reads, but adding elements through the result can put supertype
		// values into a collection of a narrower type.
		final Collection<T> fCollection = (Collection<T>) theCollection;
		return fCollection;

	}

	/**
	 * Downcast a collection from type {@code T} to one of {@code T}'s subclasses {@code S}.
	 * 
	 * @param <S>
	 *            The target type (subclass of theCollection's contained elements)
	 * @param <T>
	 *            The contained elements of theCollection.
	 * 
	 * @param theCollection
	 *            an normal Collection.
	 * @param fromType
	 *            a Class indicating the current elements of theCollection.
	 * @param toType
	 *            a Class indicating the second parameter type of the return value. Subtype of fromType.
	 * 
	 * @return a Collection of {@code S}.
	 * 
	 * @throws ClassCastException
	 *             if {@code toType} is <i>not</i> a subtype of {@code fromType}.
	 */
	@SuppressWarnings("unchecked")
	public static <S, T> Collection<S> downcast(final Collection<T> theCollection, final Class<T> fromType, final Class<S> toType)
	{
		// Only the two Class arguments are compared; the elements are not checked, so a wrong
		// element fails later when it is read as S.
		if (!fromType.isAssignableFrom(toType))
		{
			throw new ClassCastException();
		}
		// The same collection object is returned, so changes through either reference affect both.
		final Collection<S> fCollection = (Collection<S>) theCollection;
		return fCollection;
	}

	/**
	 * Promote parameters of a Collection without checking their contents.
	 * 
	 * @param <T>
	 *            The parameterizing type to promote parameters to.
	 * @param theCollection
	 *            the original collection .
	 * 
	 * @return a collection of <T>.
	 */
	@SuppressWarnings({ "unchecked" })
	public static <T> Collection<T> uncheckedCast(final Collection<?> theCollection)
	{
		// Nothing is checked, so a mismatched element causes a ClassCastException only when it is
		// read as T.
		final Collection<T> fCollection = (Collection<T>) theCollection;
		return fCollection;

	}

	/**
	 * Cast a List <? extends X> to List <X>.
	 * 
	 * @param <T>
	 * 
	 * @param theList
	 *            The list to cast
	 * @param theType
	 *            ignored
	 * 
	 * @return the resulting collection.
	 */
	@SuppressWarnings({ "unused" })
	public static <T> List<T> upcast(final List<? extends T> theList, final Class<T> theType)
	{
		// The type argument is not used; it only lets the caller fix T.
		@SuppressWarnings("unchecked")
		final List<T> fList = (List<T>) theList;
		return fList;
	}

	/**
	 * Downcast a List from type {@code T} to one of {@code T}'s subclasses {@code S}.
	 * 
	 * @param <S>
	 *            The target type (subclass of theList's contained elements)
	 * @param <T>
	 *            The current type of the elements in theList.
	 * 
	 * @param theList
	 *            an normal List.
	 * @param fromType
	 *            a Class indicating the current elements of theList.
	 * @param toType
	 *            a Class indicating the second parameter type of the return value. Subtype of fromType.
	 * 
	 * @return a List of {@code S}.
	 * 
	 * @throws ClassCastException
	 *             if {@code toType} is <i>not</i> a subtype of {@code fromType}.
	 */
	@SuppressWarnings("unchecked")
	public static <S, T> List<S> downcast(final List<T> theList, final Class<T> fromType, final Class<S> toType)
	{
		// toType must be fromType or one of its subtypes, and as with the other downcasts the list
		// elements themselves are not checked.
		if (!fromType.isAssignableFrom(toType))
		{
			throw new ClassCastException();
		}
		final List<S> fList = (List<S>) theList;
		return fList;
	}

	/**
	 * Cast a List without checking its contents.
	 * 
	 * @param <T>
	 * 
	 * @param theList
	 *            The list to cast
	 * 
	 * @return the resulting collection.
	 */
	@SuppressWarnings({ "unchecked" })
	public static <T> List<T> uncheckedCast(final List<?> theList)
	{
		// Returns the same list object, so changes through either reference affect both.
		final List<T> fList = (List<T>) theList;
		return fList;
	}

	/**
	 * Promote parameters of the Set without checking their contents.
	 * 
	 * @param <T>
	 *            The parameterizing type to promote parameters to.
	 * 
	 * @param theSet
	 *            The set cast
	 * @param theType
	 *            ignored
	 * 
	 * @return the cast set.
	 */
	@SuppressWarnings({ "unused" })
	public static <T> Set<T> upcast(final Set<? extends T> theSet, final Class<T> theType)
	{
		// Adding through the result can place supertype values into a set declared to hold a
		// narrower type.
		@SuppressWarnings("unchecked")
		final Set<T> fSet = (Set<T>) theSet;
		return fSet;
	}

	/**
	 * Downcast a Set from type {@code T} to one of {@code T}'s subclasses {@code S}.
	 * 
	 * @param <S>
	 *            The target type (subclass of theSet's contained elements)
	 * @param <T>
	 *            The current type of the elements in theSet.
	 * 
	 * @param theSet
	 *            an normal Set.
	 * @param fromType
	 *            a Class indicating the current elements of theSet.
	 * @param toType
	 *            a Class indicating the second parameter type of the return value. Subtype of fromType.
	 * 
	 * @return a Set of {@code S}.
	 * 
	 * @throws ClassCastException
	 *             if {@code toType} is <i>not</i> a subtype of {@code fromType}.
	 */
	@SuppressWarnings("unchecked")
	public static <S, T> Set<S> downcast(final Set<T> theSet, final Class<T> fromType, final Class<S> toType)
	{
		// The check covers only the declared classes, not the set's current contents.
		if (!fromType.isAssignableFrom(toType))
		{
			throw new ClassCastException();
		}
		final Set<S> fSet = (Set<S>) theSet;
		return fSet;
	}

	/**
	 * Promote parameters of the Set without checking their contents.
	 * 
	 * @param <T>
	 *            The parameterizing type to promote parameters to.
	 * 
	 * @param theSet
	 *            Set to cast
	 * 
	 * @return the cast Set.
	 */
	@SuppressWarnings({ "unchecked" })
	public static <T> Set<T> uncheckedCast(final Set<?> theSet)
	{
		// Nothing is checked; a wrong element fails when it is read as T.
		final Set<T> fSet = (Set<T>) theSet;
		return fSet;
	}

	/**
	 * Promote parameters of the Iterator WITHOUT checking their contents.
	 * 
	 * @param <T>
	 *            The parameterizing type to promote parameters to.
	 * 
	 * @param theIterator
	 *            field to cast
	 * 
	 * @return the cast field.
	 */
	@SuppressWarnings({ "unused" })
	public static <T> Iterator<T> upcast(final Iterator<? extends T> theIterator, final Class<T> theType)
	{
		// Iterators only read, except remove, so this upcast cannot insert a value of the wrong
		// type.
		@SuppressWarnings("unchecked")
		final Iterator<T> fIterator = (Iterator<T>) theIterator;
		return fIterator;
	}

	/**
	 * Downcast a Iterator from type {@code T} to one of {@code T}'s subclasses {@code S}.
	 * 
	 * @param <S>
	 *            The target type (subclass of theIterator's contained elements)
	 * @param <T>
	 *            The current type of the elements in theIterator.
	 * 
	 * @param theIterator
	 *            an normal Iterator.
	 * @param fromType
	 *            a Class indicating the current elements of theIterator.
	 * @param toType
	 *            a Class indicating the second parameter type of the return value. Subtype of fromType.
	 * 
	 * @return an Iterator of {@code S}.
	 * 
	 * @throws ClassCastException
	 *             if {@code toType} is <i>not</i> a subtype of {@code fromType}.
	 */
	@SuppressWarnings("unchecked")
	public static <S, T> Iterator<S> downcast(final Iterator<T> theIterator, final Class<T> fromType, final Class<S> toType)
	{
		// Elements are not checked; a wrong element fails at the caller when next() returns it as
		// S.
		if (!fromType.isAssignableFrom(toType))
		{
			throw new ClassCastException();
		}
		final Iterator<S> fIterator = (Iterator<S>) theIterator;
		return fIterator;
	}

	/**
	 * Promote parameters of the Iterator without checking their contents.
	 * 
	 * @param <T>
	 *            The parameterizing type to promote parameters to.
	 * 
	 * @param theIterator
	 *            Iterator to cast
	 * 
	 * @return the cast Iterator.
	 */
	@SuppressWarnings({ "unchecked" })
	public static <T> Iterator<T> uncheckedCast(final Iterator<?> theIterator)
	{
		// Returns the same iterator object, so advancing either reference advances both.
		final Iterator<T> fIterator = (Iterator<T>) theIterator;
		return fIterator;
	}

	/**
	 * Promote parameters of the ListIterator WITHOUT checking their contents.
	 * 
	 * @param <T>
	 *            The parameterizing type to promote parameters to.
	 * 
	 * @param theIterator
	 *            field to cast
	 * 
	 * @return the cast field.
	 */
	@SuppressWarnings({ "unused" })
	public static <T> ListIterator<T> upcast(final ListIterator<? extends T> theIterator, final Class<T> theType)
	{
		// Unlike an Iterator, a ListIterator can set and add, so writing through the result can
		// store supertype values.
		@SuppressWarnings("unchecked")
		final ListIterator<T> fIterator = (ListIterator<T>) theIterator;
		return fIterator;
	}

	/**
	 * Downcast a ListIterator from type {@code T} to one of {@code T}'s subclasses {@code S}.
	 * 
	 * @param <S>
	 *            The target type (subclass of theIterator's contained elements)
	 * @param <T>
	 *            The current type of the elements in theIterator.
	 * 
	 * @param theIterator
	 *            an normal ListIterator.
	 * @param fromType
	 *            a Class indicating the current elements of theIterator.
	 * @param toType
	 *            a Class indicating the second parameter type of the return value. Subtype of fromType.
	 * 
	 * @return a ListIterator of {@code S}.
	 * 
	 * @throws ClassCastException
	 *             if {@code toType} is <i>not</i> a subtype of {@code fromType}.
	 */
	@SuppressWarnings("unchecked")
	public static <S, T> ListIterator<S> downcast(final ListIterator<T> theIterator, final Class<T> fromType, final Class<S> toType)
	{
		// Only the declared classes are compared; elements reached by next or previous are not
		// checked.
		if (!fromType.isAssignableFrom(toType))
		{
			throw new ClassCastException();
		}
		final ListIterator<S> fIterator = (ListIterator<S>) theIterator;
		return fIterator;
	}

	/**
	 * Promote parameters of the ListIterator without checking their contents.
	 * 
	 * @param <T>
	 *            The parameterizing type to promote parameters to.
	 * 
	 * @param theIterator
	 *            ListIterator to cast
	 * 
	 * @return the cast ListIterator.
	 */
	@SuppressWarnings({ "unchecked" })
	public static <T> ListIterator<T> uncheckedCast(final ListIterator<?> theIterator)
	{
		// No check is done; a mismatched element fails when it is read as T.
		final ListIterator<T> fIterator = (ListIterator<T>) theIterator;
		return fIterator;
	}
}
