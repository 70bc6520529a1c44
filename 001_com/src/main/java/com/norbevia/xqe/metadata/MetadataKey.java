package com.norbevia.xqe.metadata;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A MetadataKey is a key to uniquely identify an object in the metadata service Internally an array of Objects is used
 * to store each component of the key MetadataKey's can be ordered. To compare two MetadataKey's the key components are
 * compared individually until a difference is found or the end of the shorter key is reached.
 * 
 * 
 */
public final class MetadataKey implements Comparable<MetadataKey> {
    /** array of Objects representing the key **/
    private final Object[] components;
    
    /** The MetadataKey's hash code, calculated over all of the MetadataKey's components. **/
    private int cachedHashCode = Integer.MIN_VALUE;

    /**
     * Constructor
     * 
     * @param theComponents array of Objects representing the key
     */
    public MetadataKey(final Object theComponents[]) {
	// The array is kept by reference, not copied. Changing its elements later changes equality and
	// ordering, and leaves the cached hash code stale.
	components = theComponents;
    }

    /**
     * Returns the number of components in the key
     * 
     * @return the number of components in the key
     */
    public int getNumComponents() {
	// A null component array throws NullPointerException here and in toString.
	return components.length;
    }

    /**
     * Returns the numbered key component
     * 
     * @param index index of the key component to return (first component is 0)
     */
    public Object getComponent(final int index) {
	return components[index];
    }

    /**
     * Return all components contained in the key
     * 
     * @return all components contained in the key
     */
    private Object[] getComponents() {

	return components;
    }

    /**
     * Two MetadataKey's are determined to be equal if they refer to the same object or their components are equal.
     * 
     * @param other compare this key against
     * 
     * @return true if they refer to the same object or their components are equal, otherwise false
     */
    @Override
    public boolean equals(final Object other) {
	if (null == other) {

	    return false;
	}
	if (this == other) {

	    return true;
	}
	if (other instanceof MetadataKey == false) {

	    return false;
	}
	final MetadataKey otherKey = (MetadataKey) other;

	// Assemble the collective result of equality to all key components and
	// return it.
	final EqualsBuilder eb = new EqualsBuilder();
	// EqualsBuilder compares the arrays element by element, so two distinct arrays with equal
	// contents give equal keys.
	eb.append(this.getComponents(), otherKey.getComponents());

	return eb.isEquals();
    }

    /**
     * HashCode computes the hash code based on all MetadataKey components. The calculated hash code is cached against
     * the MetadataKey.
     * 
     * @return the hash code of this key
     */
    @Override
    public int hashCode() {
	// if the object's hash code is already computed and cached, return
	// that.
	if (cachedHashCode != Integer.MIN_VALUE) {
	    // Integer.MIN_VALUE marks "not yet computed", so the hash is calculated only once per key.
	    return cachedHashCode;
	}

	// The object hash is not computed yet, needs to be computed now.
	final HashCodeBuilder hcb = new HashCodeBuilder();

	// The hash is built from the element values, which keeps it consistent with equals.
	hcb.append(this.getComponents());

	// Store the computed hash code against MetadataKey.
	cachedHashCode = hcb.toHashCode();

	// The hash code should never be returned as MIN_VALUE.
	if (cachedHashCode == Integer.MIN_VALUE) {
	    // A computed hash equal to the sentinel is changed to 0. Otherwise it would be
	    // recalculated on every call.
	    cachedHashCode = 0;
	}

	return cachedHashCode;
    }

    /**
     * Compares two MetadataKeys. A MetadataKey is considered to be lower in sort order than another. If their
     * components are lower in value or if they are the same and the first key has the lesser number of components.
     * 
     * @param otherKey MetadataKey to compare with
     * 
     * @return -1 if otherKey is greater than this, 0 if otherKey is equal to this, +1 if otherKey is less than this
     */
    @Override
    public int compareTo(final MetadataKey otherKey) {
	if (null == otherKey) {
	    return -1; // null is lowest possible key
	}
	if (this == otherKey) {
	    return 0;
	}
	// Assemble the collective result of comparability for all key
	// components and return it.

	final CompareToBuilder ctb = new CompareToBuilder();
	// CompareToBuilder compares array lengths first, so a shorter key sorts before a longer one
	// whatever the contents. Components at the same index must be Comparable with each other, or a
	// ClassCastException is thrown.
	ctb.append(this.getComponents(), otherKey.getComponents());

	return ctb.toComparison();
    }

    /**
     * Returns a String representation of all of the components of this MetadataKey.
     * @return the components of this key, comma separated and enclosed in braces
     */
    @Override
    public String toString() {
	final StringBuilder buffer = new StringBuilder();

	buffer.append("{");
	if (getNumComponents() > 0) {
	    // Every component must be non-null here, since toString is called on each one.
	    buffer.append(getComponent(0).toString());
	}
	for (int i = 1; i < getNumComponents(); ++i) {
	    buffer.append(", ");
	    buffer.append(getComponent(i).toString());
	}
	buffer.append("}");

	return buffer.toString();
    }
}
