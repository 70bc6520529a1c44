package com.norbevia.xqe.data.providers.olap.cache;

import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionParameter;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * <p>
 * This class represents a set of property name and value pairs. This
 * object is primarily used to describe cache parameters. The parameters
 * may be interrogated individually or serialized as a whole.
 * <p>
 * This class is not thread-safe.
 */
public final class CacheParameters implements Serializable {
	/**
	 * Special property name used to store the name of the cache factory.
	 */
	public static final String FACTORY_NAME = "FACTORY_NAME";
	
	/**
	 * Special property name used to store the number of milliseconds that can
	 * occur between flushes.
	 */
	public static final String FLUSH_INTERVAL = "FLUSH_INTERVAL";
	
	/**
	 * Special property name used to store the cache timeout.
	 */
	public static final String CACHE_TIMEOUT = "CACHE_TIMEOUT";
	
	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = 1L;
	
	/*
	 * This object is backed by a sorted map, so that the parameter
	 * order is guaranteed and repeatable in toString(). The string
	 * form is used as an identifier for cache uniqueness, for example
	 * as the member storage name. Sorting ensures that semantically
	 * equivalent cache parameter combinations are resolved as equivalent.
	 */
	private final Map<String, Object> params = new TreeMap<String, Object>();
	
	/*
	 * The cached hash code once it's been calculated for the first
	 * time. MIN_VALUE marks it as not computed; a computed MIN_VALUE
	 * is stored as 0 instead. It is reset whenever the params are
	 * modified due to a put, remove or clear.
	 */
	private int cachedHashCode = Integer.MIN_VALUE;
	
	/**
	 * Returns the number of cache parameters defined in the instance.
	 * @return
	 * The total number of cache parameters.
	 */
	public int size() {
		return this.params.size();
	}
	
	/**
	 * Checks if the cache parameters are empty (uninitialized).
	 * @return
	 * <code>true</code> if the cache parameters have not been initialized
	 * with any values, <code>false</code> otherwise.
	 */
	public boolean isEmpty() {
		return 0 == this.size();
	}
	
	/**
	 * Checks if a specific name-value pair has been defined.
	 * @param name
	 * The name to check for.
	 * @return
	 * <code>true</code> if the name (and a value) is defined, <code>false</code>
	 * otherwise.
	 */
	public boolean contains(final String name) {
		return this.params.containsKey(name);
	}
	
	/**
	 * Retrieves an object given a name. The method returns <code>null</code>
	 * if the name wasn't defined.
	 * @param name
	 * The name of the value to fetch
	 * @return
	 * The value set as a result of the previous put.
	 */
	public Object get(final String name) {
		return this.params.get(name);
	}
	
	public String getString(final String name) {
		final Object value = this.get(name);
		if ( null == value ) return null;
		return value.toString();
	}
	
	public String getString(final String name, final String defaultValue) {
		final Object value = this.get(name);
		if ( null == value ) return defaultValue;
		return value.toString();
	}
	
	public boolean getBoolean(final String name, final boolean defaultValue) {
		final Object value = this.get(name);
		if ( null == value ) return defaultValue;
		// Strings are parsed; "yes" or any text other than "true" (ignoring case) gives false.
		// Other non-Boolean types throw ClassCastException.
		if ( value instanceof String ) return Boolean.valueOf((String) value);
		return ((Boolean) value).booleanValue();
	}
	
	public int getInt(final String name, final int defaultValue) {
		final Object value = this.get(name);
		if ( null == value ) return defaultValue;
		// String values must parse, or NumberFormatException is thrown; Numbers are narrowed, so a
		// Long of 2^32 returns 0.
		if ( value instanceof String ) return Integer.valueOf((String) value).intValue();
		return ((Number) value).intValue();
	}
	
	public long getLong(final String name, final long defaultValue) {
		final Object value = this.get(name);
		if ( null == value ) return defaultValue;
		if ( value instanceof String ) return Long.valueOf((String) value).longValue();
		return ((Number) value).longValue();
	}
	
	public float getFloat(final String name, final float defaultValue) {
		final Object value = this.get(name);
		if ( null == value ) return defaultValue;
		if ( value instanceof String ) return Float.valueOf((String) value).floatValue();
		return ((Number) value).floatValue();
	}
	
	public double getDouble(final String name, final double defaultValue) {
		final Object value = this.get(name);
		if ( null == value ) return defaultValue;
		if ( value instanceof String ) return Double.valueOf((String) value).doubleValue();
		return ((Number) value).doubleValue();
	}
	
	/**
	 * Stores a value given a name. The value provided replaces any
	 * existing value in case the name was already defined.
	 * @param name
	 * The name of the value to set. Cannot be null.
	 * @param value
	 * The value of the argument to set.
	 * @return
	 * The previous value. <code>null</code> if there was none.
	 */
	public Object put(final String name, final Object value) {
	    // Invalidated before the put because the new entry changes the hash; a null name throws
	    // NullPointerException from the TreeMap.
	    this.cachedHashCode = Integer.MIN_VALUE;
		return this.params.put(name, value);
	}
	
	/**
	 * Stores a name/value pair for a connection parameter.
	 * @param param
	 * Connection parameter from which the name/value is extracted and put into
	 * the map.
	 */
	public void put(final IConnectionParameter<?> param) {
		this.put(param.name(), param.value());
	}
	
	/**
	 * Stores the set of matchable connection parameters into this map. All
	 * non-matchable properties are ignored.
	 * @param connParams
	 * Connection parameters from which to extract name/value pairs.
	 */
	public void put(final ConnectionParameters connParams) {
		for ( IConnectionParameter<?> param : connParams ) {
			// Only matchable connection parameters become part of the cache identity.
			if ( param.isMatchable() ) {
				this.put(param);
			}
		}
	}
	
	/**
	 * Removes a value from the arguments collection given its name.
	 * @param name
	 * Name of the value to remove.
	 * @return
	 * The removed value, or <code>null</code> if there wasn't any.
	 */
	public Object remove(final String name) {
		final Object removedObj = this.params.remove(name);
		// A key mapped to null is still removed, but the cached hash is kept; it stays correct
		// only if a null value contributed the same as an absent key.
		if ( null != removedObj ) {
		    this.cachedHashCode = Integer.MIN_VALUE;
		}
		return removedObj;
	}
	
	/**
	 * Removes all parameters from the set.
	 */
	public void clear() {
	    this.cachedHashCode = Integer.MIN_VALUE;
		this.params.clear();
	}
	
	@Override
	public String toString() {
		final StringBuilder buffer = new StringBuilder();
		boolean first = true;
		buffer.append('{');
		for ( Map.Entry<String, Object> param : this.params.entrySet() ) {
			if ( first ) {
				first = false;
			} else {
				buffer.append(", ");
			}
			// Each entry prints as key=value, giving e.g. {A=1, B=x}.
			buffer.append(param.toString());
		}
		buffer.append('}');
		return buffer.toString();
	}
	
	@Override
	public boolean equals(final Object o) {
		// Sanity check
		if ( this == o ) return true;
		// Equality compares the maps only, consistent with hashCode built from the same entries.
		if ( ! (o instanceof CacheParameters) ) return false;
		final CacheParameters otherCacheParams = (CacheParameters) o;
		
		// Compare parameter lists.
		return this.params.equals(otherCacheParams.params);
	}
	
	@Override
	public int hashCode() {
		// Return cached hash code if it was calculated.
		if ( Integer.MIN_VALUE != this.cachedHashCode ) {
			// Mutating the parameters while used as a hash key still breaks lookups; the cache
			// only avoids recomputation.
			return this.cachedHashCode;
		}
		
	    final HashCodeBuilder hcb = new HashCodeBuilder();
	    // Iteration follows sorted key order, so equal maps always produce equal hashes.
	    for ( Map.Entry<String, Object> entry : this.params.entrySet() ) {
    	    hcb.append(entry.getKey());
    	    hcb.append(entry.getValue());
    	}
        this.cachedHashCode = hcb.toHashCode();
        
        // MIN_VALUE is reserved to mark the hash code as not computed.
        if ( Integer.MIN_VALUE == this.cachedHashCode ) {
            // Remapping MIN_VALUE to 0 keeps the sentinel meaning "not computed" without ever
            // recomputing on every call.
            this.cachedHashCode = 0;
        }
        return this.cachedHashCode;
	}
}
