package com.ibm.datatools.dwe.dsfacade;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Properties;

/**
 * Facade over the data tools' shared database resources (the metadata database's connection
 * profiles). The cube server does not link against those libraries: the resource manager and its
 * resources are handled as plain objects and reached by name, so the server runs without them
 * when no metadata database is configured.
 */
public class DSFacade {
	private static final String STANDALONE_MANAGER =
			"com.ibm.datatools.common.resources.database.impl.StandAloneDBResourcesManager";

	/** Creates the stand-alone resource manager over the metadata database the properties name. */
	public Object getStandAloneDBResourceManager(Properties metaDBProperties) throws Exception {
		try {
			// Found by name at run time, so a missing library shows up as ClassNotFoundException
			// only when a manager is requested.
			return Class.forName(STANDALONE_MANAGER).getConstructor(Properties.class).newInstance(metaDBProperties);
		} catch (InvocationTargetException e) {
			// Unwraps the constructor's own failure so callers see the real exception; a cause
			// that is an Error stays wrapped.
			Throwable cause = e.getCause();
			throw cause instanceof Exception ? (Exception) cause : e;
		}
	}

	public Collection getAllResources(Object dbResourceManager) {
		return (Collection) call(dbResourceManager, "getAllResources", new Class[0], new Object[0]);
	}

	public Object getResource(Object dbResourceManager, String resourceId) {
		return call(dbResourceManager, "getResource", new Class[] { String.class }, new Object[] { resourceId });
	}

	public String getResourceId(Object dbResource) {
		return (String) call(dbResource, "getResourceId", new Class[0], new Object[0]);
	}

	public String getDbName(Object dbResource) {
		return (String) call(dbResource, "getDbName", new Class[0], new Object[0]);
	}

	public String getUser(Object dbResource) {
		return (String) call(dbResource, "getUser", new Class[0], new Object[0]);
	}

	public String getPassword(Object dbResource) {
		return (String) call(dbResource, "getPassword", new Class[0], new Object[0]);
	}

	public String getDbURL(Object dbResource) {
		return (String) call(dbResource, "getDbURL", new Class[0], new Object[0]);
	}

	public String getDbVendor(Object dbResource) {
		return (String) call(dbResource, "getDbVendor", new Class[0], new Object[0]);
	}

	private static Object call(Object target, String method, Class[] types, Object[] args) {
		try {
			// A null target fails with NullPointerException. getMethod finds only public methods,
			// by exact parameter types, on the run-time class.
			return target.getClass().getMethod(method, types).invoke(target, args);
		} catch (InvocationTargetException e) {
			// A failure inside the called method is reported under the method's name, with its
			// cause attached.
			throw new IllegalStateException(method + ": " + e.getCause(), e.getCause());
		} catch (ReflectiveOperationException e) {
			// A missing or inaccessible method is reported with the target's class name.
			throw new IllegalStateException(method + " is not available on " + target.getClass().getName(), e);
		}
	}
}
