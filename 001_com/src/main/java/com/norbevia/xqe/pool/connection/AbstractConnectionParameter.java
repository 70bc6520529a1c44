/*
 * Base for connection parameters that carry a name, a typed value, and two flags: whether the
 * value may appear in logs and whether it counts when parameter sets are compared. Equality
 * delegates to matches, which needs the same concrete class and equal values but ignores the name.
 * The hash code mixes name and value and is computed once, then cached.
 */
package com.norbevia.xqe.pool.connection;

import com.norbevia.xqe.security.IEncryptedObject;

import org.apache.commons.lang.builder.HashCodeBuilder;

public abstract class AbstractConnectionParameter<T> implements IConnectionParameter<T> {

	private String name = null;
	protected T value = null;
	private boolean loggable = false;
	private boolean matchable = true;
	/**
	 * Integer.MIN_VALUE means no hash has been computed yet.
	 */
	protected int cachedHashCode = Integer.MIN_VALUE;


	private AbstractConnectionParameter() {
		// cannot instantiate
	}


	public AbstractConnectionParameter(String theName, T theValue, boolean isLoggable, boolean isMatchable) {
		name = theName;
		loggable = isLoggable;
		value = theValue;
		matchable = isMatchable;
	}


	public final String name() {
		return name;
	}


	public final T value() {
		return value;
	}


	public boolean isLoggable() {
		return loggable;
	}


	public boolean isMatchable() {
		return matchable;
	}


	public boolean matches(IConnectionParameter<?> other) {

		// Two parameters of different classes never match, even when their values are equal.
		if (getClass() != other.getClass())
			return false;

		Object thisValue = value();
		Object otherValue = other.value();

		if (thisValue == otherValue)
			return true;

		if (null == thisValue)
			return (null == otherValue);

		if (null == otherValue)
			return false;

		return thisValue.equals(otherValue);
	}


	@Override
	public String toString() {
		
		StringBuilder buffer = new StringBuilder();

		buffer.append(name).append('=');
		// A value that is not loggable is shown only as its identity hash between question marks,
		// for example "user=?12345?", so its text never reaches logs.
		if (isLoggable() || value instanceof IEncryptedObject) {
			buffer.append(value);
		} else {
			buffer.append('?').append(System.identityHashCode(value)).append('?');
		}

		return buffer.toString();
	}


	@Override
	public boolean equals(Object other) {
		if (other instanceof IConnectionParameter) {
			return matches((IConnectionParameter<?>) other);
		}
		return false;
	}


	@Override
	public int hashCode() {
		if (Integer.MIN_VALUE == cachedHashCode) {
			HashCodeBuilder hcb = new HashCodeBuilder();
			hcb.append(name);
			hcb.append(value);
			cachedHashCode = hcb.toHashCode();
			// A computed hash that happens to equal the sentinel is stored as 0, so it is not
			// mistaken for "not computed" and rebuilt on every call.
			if (Integer.MIN_VALUE == cachedHashCode) {
				cachedHashCode = 0;
			}
		}
		return cachedHashCode;
	}
}
