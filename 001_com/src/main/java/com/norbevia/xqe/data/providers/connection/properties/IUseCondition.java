package com.norbevia.xqe.data.providers.connection.properties;

/**
 * Determines whether a conditionally-used connection property is required based
 * on whether a condition is met, where the condition is generally that another
 * property is set to a certain value.  This condition is completely external to
 * the property in question, so the condition-implementing object has a
 * connection property provided for the condition evaluation.
 */
public interface IUseCondition {

	/**
	 * Determines whether this connection property is required.
	 * 
	 * @param propertyName         the name of the property being evaluated
	 * @param parentProperties     the connection property list associated with
	 *                             this property
	 * 
	 * @return    true if the property is required; false if optional
	 */
	public boolean isRequired(
			String propertyName, ConnectionProperties parentProperties);
}
