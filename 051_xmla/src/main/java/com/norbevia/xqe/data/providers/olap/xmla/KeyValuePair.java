package com.norbevia.xqe.data.providers.olap.xmla;

import java.io.Serializable;

import org.apache.commons.lang.builder.CompareToBuilder;

/**
 * The KeyValuePair class holding a pair of elements (key and value).
 *
 * @param <K>   Type of key
 * @param <V>   Type of value
 */
public final class KeyValuePair<K, V> implements Serializable, Cloneable, Comparable<KeyValuePair<?, ?>> {

    /**
     * Changing this breaks deserialization of pairs serialized earlier.
     */
    private static final long serialVersionUID = 2731081853635828909L;

    private final K key;
    private final V value;

    /**
     * Constructs a key-value pair.
     *
     * @param aKey Key
     * @param aValue Value
     */
    public KeyValuePair(K aKey, V aValue) {
        key = aKey;
        value = aValue;
    }

    /**
     * Provides the key portion from the key-value pair object.
     * @return key
     */
    public K getKey() {
        return key;
    }

    /**
     * Provides the value portion from the key-value pair object.
     * @return value
     */
    public V getValue() {
        return value;
    }


    /**
     * Tests for equality.
     * @param obj Another object to compare for equality
     * @return true if the keys are the same; false otherwise.
     */
    @Override
    public boolean equals(Object obj) {

        // Test if it's a KeyValuePair
        if (!(obj instanceof KeyValuePair)) {
            return false;
        }

        // Continue testing
        KeyValuePair<?, ?> otherPair = (KeyValuePair<?, ?>) obj;
        // Equality looks only at the key, so pairs with equal keys and different values are equal;
        // a null key equals only another null key.
        if (null == this.key) {
            return (null == otherPair.key);
        }
        return this.key.equals(otherPair.key);
    }

    /**
     * Compares the key-value pair with another KeyValuePair of possibly different types.
     * Uses <code>CompareToBuilder</code> in order to establish
     * lexicographical natural ordering.
     * @param another  KeyValuePair.
     * @return a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object.  First uses the
     * key to perform the comparison, and then uses the value if the key are equal.
     */
    @Override
    public int compareTo(final KeyValuePair<?, ?> another) {

        if ( null == another ) {
            // A null argument sorts before this pair.
            return 1;
        }

        CompareToBuilder ctb = new CompareToBuilder();
        ctb.append(this.getKey(), another.getKey());
        // Value breaks ties only when keys compare equal, so compareTo can be nonzero while equals
        // is true.
        ctb.append(this.getValue(), another.getValue());
        return ctb.toComparison();
    }


    /**
     * The Hash code is calculated based on the contents of the key.
     * @return hash code for the key, or zero if the key is null
     */
    @Override
    public int hashCode() {
        if (null == this.key) {
            // Matches equals, which ignores the value, so equal pairs share a hash code.
            return 0;
        }
        return this.key.hashCode();
    }


    /**
     * Converts the KeyValuePair object into a human-readable representation.
     * @return string in form "&lt;Key, Value&gt;".
     */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append('<').append(key).append(", ").append(value).append('>');
        return buffer.toString();
    }

    /**
     * Creates a shallow copy of KeyValuePair.
     * @return a shallow copy.
     */
    public Object copy() {
        // Key and value objects are shared, not copied.
        return new KeyValuePair<>(key, value);
    }
}
