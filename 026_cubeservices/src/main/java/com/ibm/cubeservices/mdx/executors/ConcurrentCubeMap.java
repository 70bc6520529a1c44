package com.ibm.cubeservices.mdx.executors;

import com.zalnenex.mdx.ICubeMap;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cube property storage that query threads read while loaders write: a concurrent hash map
 * (no null keys or values; CubePropertyMap stores a sentinel for null). A clone is an independent
 * copy.
 */
public class ConcurrentCubeMap implements ICubeMap, Cloneable {
	/**
	 * ConcurrentHashMap refuses null keys and values with NullPointerException.
	 */
	private ConcurrentHashMap map = new ConcurrentHashMap();

	public Map getMap() {
		return map;
	}

	public void clear() {
		map.clear();
	}

	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	public boolean containsValue(Object value) {
		return map.containsValue(value);
	}

	/**
	 * Views are live and weakly consistent, so iterating while loaders write never throws
	 * ConcurrentModificationException.
	 */
	public Set entrySet() {
		return map.entrySet();
	}

	public Object get(Object key) {
		return map.get(key);
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	public Set keySet() {
		return map.keySet();
	}

	public Object put(Object key, Object value) {
		return map.put(key, value);
	}

	/**
	 * A null key or value in m throws partway; entries put before it stay in the map.
	 */
	public void putAll(Map m) throws NullPointerException {
		map.putAll(m);
	}

	public Object remove(Object key) {
		return map.remove(key);
	}

	public int size() {
		return map.size();
	}

	public Collection values() {
		return map.values();
	}

	public Object clone() {
		try {
			ConcurrentCubeMap copy = (ConcurrentCubeMap) super.clone();
			// super.clone would share the map. A new map copies the entries, while the key and
			// value objects themselves are shared.
			copy.map = new ConcurrentHashMap(map);
			return copy;
		} catch (CloneNotSupportedException e) {
			// Cannot happen, as the class implements Cloneable.
			throw new InternalError(e.toString());
		}
	}
}
