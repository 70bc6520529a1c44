package com.norbevia.xqe.pool.connection;

/**
 * This interface can be used to describe a connection parameter needed when
 * creating a provider connection.
 * <p>
 * <code>ConnectionParameters</code> is a container class
 * for a number of <code>IConnectionParameter</code>.
 * <p>
 * If it is desired that the value of a connection parameter should not 
 * participate in the comparison of parameters, the <i>isMatchable()</i> method should return 
 * <i>false</i>.
 * <p>
 * If it is desired to ensure some parameters are not logged due to security concerns, the
 * <i>isLoggable()</i> method should return <i>false</i>.
 * 
 * @see com.norbevia.xqe.pool.connection.ConnectionParameters
 */
public interface IConnectionParameter<T> {
	/**
	 * Entry point for returning the key name of the connection parameter.
	 *
	 * @return the key name
	 */
	public String name();

	/**
	 * Entry point for requesting this connection parameter's value as an object.
	 *
	 * @return the value
	 */
	public T value();

	/**
	 * Indicates whether it is ok or not to write this parameter value to trace messages.
	 * 
	 * @return true if it is ok to write the value to trace messages
	 */
	public boolean isLoggable();

	/**
	 * Indicates whether or not connection parameter values should be compared.
	 * 
	 * @return true if connection parameter is matchable, false otherwise
	 */
	public boolean isMatchable();

	/**
	 * Returns true if the provided connection parameter is deemed to be an
	 * equivalent to this parameter.
	 *
	 * @param connectParam to be tested for suitability
	 * @return true if the connection parameter is suitable
	 */
	public boolean matches(IConnectionParameter<?> connectParam);
}
