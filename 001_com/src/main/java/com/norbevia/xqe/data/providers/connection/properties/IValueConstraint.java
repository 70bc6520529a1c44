package com.norbevia.xqe.data.providers.connection.properties;

/**
 * A constraint for the value of a property.  Only limited constraints of the
 * value itself are possible, since constraints that describe the relationship
 * with another property are not known from within the constraint object.
 */
public interface IValueConstraint {
	
	/**
	 * Tests whether a value meets this constrant.
	 * 
	 * @param value    the value to test
	 * 
	 * @return    true if the value meets the constraint; false otherwise
	 */
	public boolean isValid(String value);
}
