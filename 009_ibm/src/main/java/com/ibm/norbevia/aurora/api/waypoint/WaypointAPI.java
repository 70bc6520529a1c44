/*
 * Reflectively loads a service implementation by class name, calling its static no-argument
 * factory to get an instance and a static release method on the default class.
 */
package com.ibm.norbevia.aurora.api.waypoint;

import java.lang.reflect.Method;
import java.util.Properties;

public final class WaypointAPI {

	private static final String DEFAULT_IMPL_CLASSNAME = "com.ibm.norbevia.wps.service.WaypointService";
	private static final String DEFAULT_IMPL_INST_METHOD = "getInstance";
	private static final String DEFAULT_REL_INST_METHOD = "releaseInstance";

	public static IWaypointService getInstance(Properties props)
	{
		return getInstance(DEFAULT_IMPL_CLASSNAME, props);
	}

	public static IWaypointService getInstance(String implClassName, Properties props)
	{
		try {
			Class<?> implClass = Class.forName(implClassName);
			// A null parameter-type array selects the public no-argument method; invoke gets a
			// null target, so the method must be static.
			Method method = implClass.getMethod(DEFAULT_IMPL_INST_METHOD, (Class<?>[])null);
			IWaypointService instance = (IWaypointService) method.invoke(null, (Object[])null);

			return instance;
		} catch (Exception ex) {
			// Any failure is wrapped in an unchecked exception, including a missing class or
			// method, or a result that is not an IWaypointService.
			throw new RuntimeException("Failed to load implementation class.", ex);
		}
	}

	public static void releaseInstance() {
		try {
			// Always targets the default class, whichever class name getInstance was given.
			Class<?> implClass =
				Class.forName(DEFAULT_IMPL_CLASSNAME);
			Method method =
				implClass.getMethod(DEFAULT_REL_INST_METHOD, (Class<?>[])null);
			method.invoke(null, (Object[])null);

			return;
		} catch (Exception ex) {
			throw new RuntimeException("Failed to release the instance.", ex);
		}
	}

	private WaypointAPI(){}
}
