/*
 * Holds at most one parameter per concrete parameter class, keyed by class name, plus a queue of
 * only the matchable ones, so that comparison and hashing ignore the rest. put, remove and clear
 * update both collections and reset the cached hash to the MIN_VALUE sentinel, and hashCode
 * recomputes it lazily. Typed accessors return a default when the parameter is absent and throw
 * ClassCastException when the stored value has the wrong kind. valueOf decrypts encrypted values
 * on the way out.
 */
package com.norbevia.xqe.pool.connection;

import com.norbevia.xqe.security.IEncryptedObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.builder.HashCodeBuilder;

public final class ConnectionParameters implements Iterable<IConnectionParameter<?>> {

	/**
	 * Keyed by getClass().getName(), so a second instance of the same parameter class replaces the
	 * first.
	 */
	private final ConcurrentMap<String, IConnectionParameter<?>> parameterMap;
	/**
	 * Only parameters whose isMatchable was true at put time are held here, and matches compares
	 * only this queue.
	 */
	private final ConcurrentLinkedQueue<IConnectionParameter<?>> matchableParameters;
	private final AtomicInteger cachedHashCode = new AtomicInteger(Integer.MIN_VALUE);


	public ConnectionParameters() {
		this.parameterMap = new ConcurrentHashMap<String, IConnectionParameter<?>>();
		this.matchableParameters = new ConcurrentLinkedQueue<IConnectionParameter<?>>();
	}


	public int size() {
		return parameterMap.size();
	}


	public boolean contains(IConnectionParameter<?> parameter) {

		// The lookup uses the argument's class, then the stored parameter's matches decides. A
		// parameter of the same class with a different value gives false.
		IConnectionParameter<?> p = parameterMap.get(parameter.getClass().getName());
		if (null == p) {
			return false;
		}

		return p.matches(parameter);
	}


	public boolean contains(Class<? extends IConnectionParameter<?>> parameterType) {
		return parameterMap.containsKey(parameterType.getName());
	}


	public IConnectionParameter<?> put(IConnectionParameter<?> parameter) {

		Class<?> parameterType = parameter.getClass();

		IConnectionParameter<?> previous = parameterMap.put(parameterType.getName(), parameter);
		// The replaced parameter leaves the matchable queue before the new one is added, so the
		// queue never holds two parameters of one class.
		if (previous != null && previous.isMatchable()) {
			matchableParameters.remove(previous);
		}
		if (parameter.isMatchable()) {
			matchableParameters.add(parameter);
		}

		cachedHashCode.set(Integer.MIN_VALUE);
		return previous;
	}


	@SuppressWarnings({"unchecked"})
	public <T extends IConnectionParameter<?>> T get(Class<T> parameterType) {
		// The lookup uses the exact class name asked for, so a parameter stored under a subclass
		// name is not found by asking for its superclass.
		T parameter = (T) parameterMap.get(parameterType.getName());
		return parameter;
	}


	public IConnectionParameter<?> remove(Class<? extends IConnectionParameter<?>> parameterType) {
		IConnectionParameter<?> param = parameterMap.remove(parameterType.getName());
		matchableParameters.remove(param);
		cachedHashCode.set(Integer.MIN_VALUE);
		return param;
	}


	public void clear() {
		parameterMap.clear();
		matchableParameters.clear();
		cachedHashCode.set(Integer.MIN_VALUE);
	}


	public Iterator<IConnectionParameter<?>> iterator() {
		return parameterMap.values().iterator();
	}


	public Object valueOf(Class<? extends IConnectionParameter<?>> parameterType) {

		IConnectionParameter<?> p = parameterMap.get(parameterType.getName());
		if (null == p) {
			return null;
		}

		// Decryption runs on every call, and the stored value stays encrypted.
		if (p.value() instanceof IEncryptedObject) {
			return ((IEncryptedObject) p.value()).decrypt();
		} else {
			return p.value();
		}
	}


	@SuppressWarnings({"unchecked"})
	public <T> T valueOf(Class<? extends IConnectionParameter<?>> parameterType, Class<T> returnType) {
		// returnType only drives type inference, so a mismatch shows up as a ClassCastException
		// where the caller uses the result.
		T value = (T) valueOf(parameterType);
		return value;
	}


	public boolean booleanValueOf(Class<? extends IConnectionParameter<?>> parameterType, boolean defaultValue) {

		IConnectionParameter<?> p = parameterMap.get(parameterType.getName());
		if (null == p) {
			return defaultValue;
		}

		Object value = p.value();
		if (value instanceof Boolean) {
			return (Boolean) value;
		}

		// A present value of the wrong type throws instead of falling back to the default, for
		// example a String stored where booleanValueOf expects a Boolean.
		throw new ClassCastException();
	}


	public int intValueOf(Class<? extends IConnectionParameter<?>> parameterType, int defaultValue) {

		IConnectionParameter<?> p = parameterMap.get(parameterType.getName());
		if (null == p) {
			return defaultValue;
		}

		Object value = p.value();
		if (value instanceof Number) {
			// Any Number is narrowed. A Double of 3.9 yields 3, and a Long above the int range
			// wraps.
			return ((Number) value).intValue();
		}

		throw new ClassCastException();
	}


	public long longValueOf(Class<? extends IConnectionParameter<?>> parameterType, long defaultValue) {

		IConnectionParameter<?> p = parameterMap.get(parameterType.getName());
		if (null == p) {
			return defaultValue;
		}

		Object value = p.value();
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}

		throw new ClassCastException();
	}


	public double doubleValueOf(Class<? extends IConnectionParameter<?>> parameterType, double defaultValue) {

		IConnectionParameter<?> p = parameterMap.get(parameterType.getName());
		if (null == p) {
			return defaultValue;
		}

		Object value = p.value();
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}

		throw new ClassCastException();
	}


	public boolean matches(ConnectionParameters other) {

		if (this == other) {
			return true;
		}

		//
		// Only the matchable connection parameters take part in the comparison
		//
		if (matchableParameters.size() != other.matchableParameters.size()) {
			// Equal counts plus every one of ours being contained in theirs means the two sets
			// match. For example, {A=1, B=x} against {A=1, B=y} fails on B.
			return false;
		}

		for (IConnectionParameter<?> param : matchableParameters) {

			if (param.isMatchable()) {
				// The queue's contains uses equals, which for AbstractConnectionParameter means
				// same class and equal value.
				if (!other.matchableParameters.contains(param)) {
					return false;
				}
			}
		}

		return true;
	}


	@Override
	public boolean equals(Object other) {

		if (this == other)
			return true;

		if (!(other instanceof ConnectionParameters))
			return false;

		ConnectionParameters otherParams = (ConnectionParameters) other;
		return matches(otherParams);
	}


	@Override
	public int hashCode() {

		int hashCode = cachedHashCode.get();

		if (Integer.MIN_VALUE == hashCode) {

			int prevHashCode;

			// Snapshots the cache, builds the hash, and retries until the result is stored over
			// that snapshot.
			do {

				prevHashCode = cachedHashCode.get();

				HashCodeBuilder hcb = new HashCodeBuilder();

				//
				// Only matchable connection parameters contribute to the hash code,
				// consistent with matches().
				//

				for (IConnectionParameter<?> param : this) {
					// The loop walks every stored parameter and keeps only the matchable ones,
					// matching what matches() compares.
					if (param.isMatchable()) {
						hcb.append(param);
					}
				}

				hashCode = hcb.toHashCode();

				// A real hash equal to the sentinel is stored as 0 so it is not recomputed on
				// every call.
				if (Integer.MIN_VALUE == hashCode) {
					hashCode = 0;
				}
			} while (!cachedHashCode.compareAndSet(prevHashCode, hashCode));
		}

		return hashCode;
	}


	@Override
	public String toString() {

		StringBuilder buffer = new StringBuilder();

		boolean first = true;

		List <String> sortedParamValues = new ArrayList<String>();

		for (IConnectionParameter<?> param : this) {

			// Non-loggable parameters are left out entirely. Sorting the rest gives output such as
			// "{a=1, b=2}" regardless of map order.
			if (!param.isLoggable()) {
				continue;
			}

			sortedParamValues.add(param.toString());
		}

		Collections.sort(sortedParamValues);

		buffer.append('{');

		for (String param : sortedParamValues) {

			if (first) {
				first = false;
			}
			else {
				buffer.append(", ");
			}

			buffer.append(param.toString());
		}

		buffer.append('}');

		return buffer.toString();
	}


	public ConnectionParameters duplicate() {
		ConnectionParameters copy = new ConnectionParameters();
		for (IConnectionParameter<?> param : this) {
			// The same parameter objects go into the new container, and put rebuilds its matchable
			// queue.
			copy.put(param);
		}
		return copy;
	}
}
