/*
 * Declares java.util.Map-style operations on raw Object keys and values; CubePropertyMap keeps its
 * properties behind this interface.
 */
package com.zalnenex.mdx;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface ICubeMap {
	
	void clear();
	
	boolean containsKey(Object key);
	
	boolean containsValue(Object value);
	
	Set entrySet();
	
	Object get(Object key);
	
	boolean isEmpty();
	
	Set keySet();
	
	Object put(Object key, Object value);
	
	void putAll(Map map) throws NullPointerException;
	
	Object remove(Object key);
	
	int size();
	
	Collection values();
	

}
