package com.norbevia.xqe.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DumpCreator
	{
	/**
	 * Attempts to create a system dump of the JVM. IBM JVM has a class called {@code com.ibm.jvm.Dump}
	 * which has a method {@code SystemDump()} that is used here. If this class is not present in the JVM,
	 * no dump is made and this method returns false.
	 * @return true if a dump was created, otherwise false.
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 */
	public static boolean createSystemDump() throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, SecurityException, NoSuchMethodException {
		boolean result = false;
		try {
			// Only ClassNotFoundException means "no dump"; any failure to find or invoke
			// SystemDump propagates to the caller.
			final Class<?> clazz = Class.forName("com.ibm.jvm.Dump");
			final Method method = clazz.getMethod("SystemDump");
			// SystemDump is static, so no instance is needed for invoke.
			method.invoke(null);
			result = true;
		} catch (final ClassNotFoundException expected) {
			//The class is simply not there
			//result remains false.
		}
		return result;
	}
}
