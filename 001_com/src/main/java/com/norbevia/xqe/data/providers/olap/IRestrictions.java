/*
 * Defines a changeable set of values keyed by RestrictionType. Values can be added, replaced,
 * removed or cleared, the set can be copied whole or for chosen types, and values can be read with
 * a type check or with a default.
 */
package com.norbevia.xqe.data.providers.olap;

import java.util.EnumSet;

public interface IRestrictions {

	void add(RestrictionType type, Object value);

	void remove(RestrictionType type);

	void replace(RestrictionType type, Object value);

	void clear();
	
	IRestrictions duplicate();
	
	IRestrictions duplicate(RestrictionType ...types);
	
	<T> T getValueOf(RestrictionType type, T defaultValue);
	
	<T> T getValueOf(RestrictionType type);

	<T> T getTypedValueOf(RestrictionType type, Class<T> valueClass);

	 boolean contains(RestrictionType type);
	 EnumSet<RestrictionType> contains(EnumSet<RestrictionType> types); // returns which elements in {types} are actually present

}
