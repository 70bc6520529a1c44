package com.norbevia.xqe.util;

/**
 * Provides methods for casting array elements.
 * <p>
 * The elements of an array of one type can be cast to another type using
 * uncheckedCast (<B>SEE WARNING on uncheckedCast below</B>).
 * </p>
 * <p>
 * <B>WARNING ON uncheckedCast:</B> Using the uncheckedCast() method keeps a
 * reference to the cast object; the array is not copied and its contents are
 * not checked.
 * </p>
 * <p>
 * For example, Class.getInterfaces() returns Class<?>[]. After a call to
 * isInterface(), these can be cast to Class<? extends Object>[].
 * </p>
 */
public final class ArrayCast
{
	/**
	 * Promote elements of an array without checking their contents.
	 * 
	 * @param <A>
	 * @param <B>
	 * @param array
	 * 
	 * @return the uncheckedCast() array.
	 */
	@SuppressWarnings({ "cast", "unchecked" })
	public static <A, B> A[] uncheckedCast(final B[] array)
	{
		// The same array object is returned, so storing an element of the wrong type can still
		// fail later with an ArrayStoreException.
		final A[] aArray = (A[]) array;
		return aArray;
	}

	/**
	 * Promote elements of an array without checking their contents.
	 * 
	 * @param <A>
	 * @param <B>
	 * @param array
	 * 
	 * @return the uncheckedCast() array.
	 */
	@SuppressWarnings({ "unchecked" })
	public static <A, B> A[] uncheckedCast(final Object array)
	{
		// Fails with ClassCastException if the argument is not an array of a reference type, for
		// example an int array.
		final A[] aArray = (A[]) (Object[]) array;
		return aArray;
	}

	/**
	 * Cast elements of an array after checking their content is of a valid type.
	 * 
	 * @param <A>
	 * @param <B>
	 * @param array
	 * @param toType
	 * 
	 * @return the cast array, or null if {@code array} is null.
	 * @throws ClassCastException
	 *             if {@code array} is an array of a second type that is <i>not</i>
	 *             assignable to first type.
	 */
	@SuppressWarnings({ "unchecked" })
	public static <A, B> A[] checkedCast(final B[] array, final Class<A> toType) throws ClassCastException
	{
		if ( null == array )
		{
			return null;
		}
		// Only the runtime component type is checked, so the elements themselves are never
		// inspected.
		if ( !toType.isAssignableFrom(array.getClass().getComponentType()) )
		{
			throw new ClassCastException();
		}
		return (A[]) array;
	}

	/**
	 * Cast an object to an array after checking that it is an array whose
	 * element type is assignable to {@code toType}.
	 * 
	 * @param <A>
	 * @param <B>
	 * @param array
	 * @param toType
	 * 
	 * @return the cast array, or null if {@code array} is null.
	 * @throws ClassCastException
	 *             if {@code array} is not an array of a type assignable to {@code toType}.
	 */
	@SuppressWarnings({ "unchecked" })
	public static <A, B> A[] checkedCast(final Object array, final Class<A> toType) throws ClassCastException
	{
		if ( null == array )
		{
			return null;
		}
		// Both conditions are needed; a non-array object or a primitive array falls through to the
		// exception.
		if ( array.getClass().isArray() && toType.isAssignableFrom(array.getClass().getComponentType()) )
		{
			return (A[]) (Object[]) array;
		}
		throw new ClassCastException();
	}

	/**
	 * No Instances.
	 */
	private ArrayCast()
	{
		/* never used */
	}

}
