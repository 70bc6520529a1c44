package com.norbevia.xqe.runtree.olap.mdx.interpreter;

/**
 * Maps tuples to double values. increment adds to whatever value is already stored under the key,
 * and get throws AggregationNotFoundException rather than returning a default when no value is
 * stored.
 */
public interface TupleStorage {
	/**
	 * Gets the data value identified by the Tuple <code>key</code>.
         * If no value exists for this tuple, an AggregationNotFoundException
         * is thrown.
	 * @param key the Tuple whose associated data value is to be returned
	 * @return the value to which the specified key is mapped
     * @throws AggregationNotFoundException if there are is no value for this tuple
	 */
	public double get(Tuple key) throws AggregationNotFoundException;

	/**
	 * Associates the specified data value with the specified Tuple key in the
	 * cache.  If the map previously contained a mapping for 
	 * the key, the old value is replaced.
	 * @param key the Tuple with which the specified value is to be associated
	 * @param value the value to store
	 */
	public void put(Tuple key, double value);
        
	/**
	 * Associates the specified data value with the specified key in the
	 * cache.  If the map previously contained a mapping for 
	 * the key, the old value is replaced.
	 * @param key the key with which the specified value is to be associated
	 * @param value the value to store
	 */
	public void put(String[] key, double value);
    /**
     * Puts the value of the double into the index given by the key tuple plus the value at, which 
     * is added
     * @param key
     * @param toAdd
     */
    public void increment(Tuple key, double toAdd);
    /**
     * Puts the value of the double into the index given by the key tuple plus the value at, which 
     * is added and multiplied by multiplier
     * @param key
     * @param toAdd
     */
    public void increment(Tuple key, double toAdd, int multiplier);
	/**
	 * Returns true if this map contains a mapping for the specified
	 * key.
	 * @param key key whose presence in this map is to be tested
	 * @return <tt>true</tt> if this map contains a mapping for the specified
	 * key.
	 */
	public boolean contains(Tuple key);

	/**
	 * Closes the storage.
	 */
	public void close();
	
	/**
	 * Returns the unique name of the file where the cube data will be stored.
	 * @return fileName
	 */
	public String getDataFileName();
	
}
