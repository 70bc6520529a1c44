/*
 * Reinterprets a map's generic key and value types as the same map object, either unchecked or
 * after comparing class tokens.
 */
package com.norbevia.xqe.util;

import java.util.Map;

public final class MapCast
{
	@SuppressWarnings ("unchecked")
	public static <K,V> Map<K,V> uncheckedCast (Map<?,?> map)
	{
		return (Map<K,V>) map;
	}

	@SuppressWarnings ("unchecked")
	public static <K1,V1,K2,V2> Map<K1,V1> checkedCast (Map<K2,V2> map,
														Class<K1> fromKey,
														Class<V1> fromValue,
														Class<K2> toKey,
														Class<V2> toValue)
	throws ClassCastException
	{
		// A null map returns null before any class argument is read.
		if (null==map) return null;
		
		// Passes only when the K1 class equals or subclasses the K2 class; the entries themselves
		// are never inspected.
		if (!toKey.isAssignableFrom (fromKey)) throw new ClassCastException ();
		if (!toValue.isAssignableFrom (fromValue)) throw new ClassCastException ();
		return (Map<K1,V1>) map;
	}
	
	private MapCast () {}
}
