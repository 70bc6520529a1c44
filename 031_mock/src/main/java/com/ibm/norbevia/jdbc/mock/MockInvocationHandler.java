package com.ibm.norbevia.jdbc.mock;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.regex.Pattern;

/**
 * An InvocationHandler for JDBC objects.
 * 
 * Gets the return value of a called method from the trace.
 * 
 */
public class MockInvocationHandler implements InvocationHandler {

	private static final String FINER_THROW = "FINER: THROW";

	private static final String FINER_RETURN = "FINER: RETURN";

	private static final String NULL = "null";

	private static final String EXCEPTION_SPLITTER = "(SQLstate:|, ErrorCode:|\\))";

	private static final String THROWABLE_OCCURRED = "Throwable occurred: ";

	private static final Pattern JDBC_INTERFACES_FILTER = Pattern
			.compile("^(java\\.sql\\..+)|(javax\\.sql\\..+)");

	private static final Pattern INT_MATCHER = Pattern.compile("^\\d+$");

	private static final Pattern DOUBLE_MATCHER = Pattern
			.compile("^\\d+\\.\\d+$");

	private static final Pattern BOOLEAN_MATCHER = Pattern
			.compile("(true|false)");

	/** used to cache the interfaces */
	private static final IdentityHashMap<Class<?>, Class<?>[]> interfaceCache = new IdentityHashMap<Class<?>, Class<?>[]>();

	private static final IdentityHashMap<Class<?>, Class<?>> wrapperMap = initializeWrapperMap();

	private final HashMap<String, String> infoCache;

	/** The reader that reads the trace file */
	BufferedReader traceReader;

	/** Flag to tell if trace is paused */
	public boolean paused = false;

	public MockInvocationHandler(BufferedReader reader,
			HashMap<String, String> infoCache) {
		this.traceReader = reader;
		this.infoCache = infoCache;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		String methodName = method.getName();

		// Special Case: don't need a return value for this one
		if (methodName.equals("setTransactionIsolation")) {
			int transactionLevel = (Integer) args[0];
			if (transactionLevel == 0) {
				paused = !paused;
				return null;
			}
		}

		// Header values win over the trace, so such methods never advance the reader.
		String returnValueText = infoCache.get(methodName);
		if (returnValueText == null) {
			returnValueText = getReturnValueText(methodName);
		}

		return convertToObject(method.getReturnType(), returnValueText);
	}

	/**
	 * Searches the trace to find the next return value Walks line by line in
	 * the trace to find the result If the result is an exception, the exception
	 * is thrown
	 * 
	 * @param methodName
	 *            the method for which to find the return value
	 * @return
	 * @throws SQLException
	 */
	private String getReturnValueText(String methodName) throws SQLException {
		String text = "";
		if (!paused) {
			// State counts lines ending in the method name: the value is read only after the
			// second such line; a throw is honored at state 2, a return at state 3.
			int state = 0;
			try {
				while ((text = traceReader.readLine()) != null) {
					// TODO trace can have equivalent method names in
					// subclasses.
					if (text.endsWith(methodName)) {
						// found entry for this method
						state++;
						continue;
					}
					switch (state) {
					case 2:
						// Seen entry for method, now want the value
						if (text.startsWith(FINER_THROW)) {
							makeException(text);
						}
						break;
					case 3:
						// found the return value
						return (text.substring(FINER_RETURN.length())).trim();
					default:
						// keep going
						break;
					}
				}
				// if no values left, return empty text
				// TODO should we pause?
				text = "";
				// Once the trace runs out, every later call gets empty text without reading;
				// convertToObject then fails for most types.
				paused = true;
			} catch (IOException e) {
				// should an IO exception cause us to pause?
				paused = true;
			}
		}
		return text;
	}

	/**
	 * Creates an SQLException from a line of trace Expects a trace line of the
	 * form: FINER: THROW SQLstate:96351, ErrorCode:-1234)
	 * 
	 * @param text
	 *            line of trace
	 * @throws SQLException
	 *             the exception made out of the traceline
	 */
	private void makeException(String text) throws SQLException {
		// Parse text line
		String[] parts = text.split(EXCEPTION_SPLITTER);
		String state = parts[1];
		int code = Integer.valueOf(parts[2]);

		// Read next line for message
		try {
			text = traceReader.readLine();
		} catch (IOException e) {
			// should an IO exception cause us to pause?
			// something has gone wrong. What state to finish in?
		}
		// The message is taken from the following line; if reading fails the throw line itself
		// becomes the message.
		String reason = text.replace(THROWABLE_OCCURRED, "");
		throw new SQLException(reason, state, code);
	}

	/**
	 * converts a string into an object of the class <code> type </code>
	 * 
	 * If type is an interface, creates a dynamic proxy. If type is primitive,
	 * converts to Wrapper and returns a corresponding wrapper with the value.
	 * 
	 * Otherwise uses a type constructor that takes a string to construct a new
	 * object. If there is no string constructor, falls back on trying the
	 * static valueOf method.
	 * 
	 * @param type
	 *            the class of the object to be constructed
	 * @param objectAsText
	 *            the text of the object to be constructed
	 * @return an instance of type constructed from objectAsText
	 * @throws SQLException
	 *             if can't construct object
	 */
	public Object convertToObject(Class<?> type, String objectAsText)
			throws SQLException {

		// The literal text "null" and void methods both yield null.
		if (!objectAsText.equals(NULL) && type != void.class) {
			// return value is a JDBC interface, need a proxy for it
			if (JDBC_INTERFACES_FILTER.matcher(type.getName()).matches()) {
				// Child proxies share this reader, so all JDBC objects from one connection consume
				// a single trace in call order.
				MockInvocationHandler handler = new MockInvocationHandler(
						traceReader, infoCache);
				return Proxy.newProxyInstance(getClass().getClassLoader(),
						getInterfaces(type), handler);
			} else {

				// Primitive wrappers keep callers from unboxing a String into int or boolean.
				if (type.isPrimitive()) {
					// Convert primitive type to Wrapper
					type = wrapperMap.get(type);
				} else if (type == Object.class) { // If return type is
													// Object.. try to figure
													// out
													// what this object should
													// be
					if (INT_MATCHER.matcher(objectAsText).matches()) {
						// if it is an integer
						type = Integer.class;
					} else if (DOUBLE_MATCHER.matcher(objectAsText).matches()) {
						// if it is a decimal number
						type = Double.class;
					} else if (BOOLEAN_MATCHER.matcher(objectAsText).matches()) {
						type = Boolean.class;
					} else {
						// otherwise give up and call it a String
						type = String.class;
					}
				}

				// Fix process for reading formatted numbers
				// This code should really check the locale and do the
				// appropriate
				// number format conversion for the current locale.
				// basically need to replace the locale dependant thousands
				// operator
				// with ""
				if (type == Integer.class || type == Short.class
						|| type == Double.class) {
					// Thousands separators are dropped only for these three types, e.g. "1,234"
					// becomes 1234; Long and Float keep commas and fail to parse.
					objectAsText = objectAsText.replace(",", "");
				}

				// First attempt: try to construct an object of the class
				// from a string
				try {
					Constructor<?> constructor = type
							.getConstructor(String.class);
					// Character has no String constructor and no valueOf(String), so char results
					// always end in SQLException.
					return constructor.newInstance(objectAsText);
				} catch (Exception e) {
					try {
						// Second chance: try to use a static valueOf method to
						// construct
						Method method = type.getMethod("valueOf", String.class);
						return method.invoke(null, objectAsText);
					} catch (Exception e1) {
						throw new SQLException("Cannot create "
								+ type.getCanonicalName() + " from string "
								+ objectAsText);
					}
				}
			}
		} else {
			return null;
		}
	}

	/**
	 * Builds an Array of interfaces a class implements.
	 * 
	 * getInterfaces() does not report itself if it is an interface, so this
	 * will add the class as interface 0 if the class is an interface
	 * 
	 * @param c
	 *            the class
	 * @return <code>class</code>'s interfaces
	 */
	public static Class<?>[] getInterfaces(Class<?> c) {

		// The cache is a static unsynchronized map; concurrent first calls for one class may both
		// build the array, and entries are never evicted.
		Class<?>[] list = interfaceCache.get(c);

		if (list == null) {
			if (c.isInterface()) {
				list = new Class[c.getInterfaces().length + 1];
				// Proxies need the type itself listed, otherwise a cast to that interface would
				// fail.
				list[0] = c;
				int i = 1;
				for (Class<?> k : c.getInterfaces()) {
					list[i] = k;
					i++;
				}
			} else {
				list = c.getInterfaces();
			}

			interfaceCache.put(c, list);
		}
		return list;
	}

	/**
	 * Initialize the wrapper map class->wrapper
	 * 
	 * @return the map of all primitive classes to their wrappers
	 */
	private static final IdentityHashMap<Class<?>, Class<?>> initializeWrapperMap() {
		IdentityHashMap<Class<?>, Class<?>> map = new IdentityHashMap<Class<?>, Class<?>>();
		map.put(boolean.class, Boolean.class);
		map.put(byte.class, Byte.class);
		map.put(char.class, Character.class);
		map.put(short.class, Short.class);
		map.put(int.class, Integer.class);
		map.put(long.class, Long.class);
		map.put(float.class, Float.class);
		map.put(double.class, Double.class);
		return map;
	}
}
